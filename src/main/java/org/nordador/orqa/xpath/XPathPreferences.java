/*
 * Adds a workbench preference page with one checkbox, which controls whether generated XPaths are
 * optimized. The page and any static caller share one instance-scope store, created on first use
 * with the option on by default.
 */
package org.nordador.orqa.xpath;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class XPathPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String OPTIMIZE_XPATH = "xpath.optimize";

	/**
	 * Shared by the page and static callers; created lazily under the class lock so the default is
	 * registered only once.
	 */
	private static IPreferenceStore store;

	public static synchronized IPreferenceStore getStore() {
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.nordador.orqa.xpath");
			store.setDefault(OPTIMIZE_XPATH, true);
		}
		return store;
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(getStore());
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		// The ampersand marks the following letter as the keyboard mnemonic in the SWT label.
		addField(new BooleanFieldEditor(OPTIMIZE_XPATH, "&Optimize Generated XPaths.", parent));
	}

}
