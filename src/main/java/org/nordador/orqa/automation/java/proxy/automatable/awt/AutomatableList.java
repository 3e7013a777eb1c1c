package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JList;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * List whose value is the text of its selected items. Items are not separate nodes: an item is
 * selected by clicking the list at the item's offset.
 */
public class AutomatableList extends AutomatableAwtComponent<JList<?>>
{
	public AutomatableList(JList<?> component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// Several selected items are joined one per line, in list order; no selection gives "".
				StringBuilder value = new StringBuilder();
				List<?> selected = component.getSelectedValuesList();
				for (Object item : selected)
				{
					if (value.length() > 0)
						value.append(System.getProperty("line.separator", "\n"));
					// append(Object) writes a null item as "null".
					value.append(item);
				}
				return value.toString();
			}});
	}

	@Override
	public boolean hasStringValue()
	{
		return true;
	}
}
