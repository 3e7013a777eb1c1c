/*
 * Part of the stand-in for the host IDE of XPathPreferences (see EclipseHost): the IDE's code that opens a
 * preference page in a dialog.
 */
package org.nordador.orqa.eclipsehost;

import java.util.function.Predicate;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Runs inside the page bundle: what the IDE does to show XPathPreferences, loaded from that bundle (the page
 * and its store are the project's own). Prints the state when the dialog opens and the stored value after it closes.
 */
public final class PageDialog {

	public static void open(boolean toggleAndOk) throws Exception {
		Class<?> pageClass = Class.forName("org.nordador.orqa.xpath.XPathPreferences");
		String key = (String) pageClass.getField("OPTIMIZE_XPATH").get(null);
		IPreferenceStore store = (IPreferenceStore) pageClass.getMethod("getStore").invoke(null);
		IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) pageClass.getConstructor().newInstance();
		// The IDE passes its running workbench to init; this stub passes null.
		page.init(null);
		page.setTitle("XPath"); // the IDE takes the title from the page's extension

		Display display = new Display();
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("xpath", page));
		PreferenceDialog dialog = new PreferenceDialog(null, manager);
		dialog.create();
		Button check = find(dialog.getShell(), b -> (b.getStyle() & SWT.CHECK) != 0);
		System.out.println("opened: " + key + "=" + store.getBoolean(key) + " checkbox=" + check.getSelection());
		// The IDE's dialog blocks; with toggleAndOk this one does not.
		dialog.setBlockOnOpen(!toggleAndOk);
		dialog.open();
		if (toggleAndOk) {
			check.setSelection(!check.getSelection());
			check.notifyListeners(SWT.Selection, new Event());
			find(dialog.getShell(), b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))
					.notifyListeners(SWT.Selection, new Event());
		}
		System.out.println("closed: " + key + "=" + store.getBoolean(key));
		display.dispose();
	}

	private static Button find(Control control, Predicate<Button> test) {
		if (control instanceof Button && test.test((Button) control)) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button found = find(child, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

}
