package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.util.concurrent.Callable;

import javax.swing.JTabbedPane;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * Tabbed pane whose value is the title of the selected tab. Its children are the shown tab's
 * components; a tab is chosen by clicking the pane at the tab's offset.
 */
public class AutomatableTabbedPane extends AutomatableAwtComponent<JTabbedPane>
{
	public AutomatableTabbedPane(JTabbedPane component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// getSelectedIndex returns -1 when there are no tabs or none is selected.
				int index = component.getSelectedIndex();
				// A tab may have a null title. It reads as "", like no selection.
				String title = (index != -1 ? component.getTitleAt(index) : null);
				return (title != null ? title : "");
			}});
	}

	@Override
	public boolean hasStringValue()
	{
		return true;
	}
}
