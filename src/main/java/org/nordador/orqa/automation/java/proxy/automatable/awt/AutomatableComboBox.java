package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Point;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

/**
 * Combo box whose value is the text of the selected item.
 */
public class AutomatableComboBox extends AutomatableAwtComponent<JComboBox<?>>
{
	public AutomatableComboBox(JComboBox<?> component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	/**
	 * The target is always this combo at the offset given, whichever subcomponent was hit.
	 */
	@Override
	public AutomationTarget getClickEventTarget(Point offset) throws JavaAppException
	{
		// Clicks on the arrow button or editor belong to the combo itself.
		return new AutomationTarget(this, offset.x, offset.y);
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// No selection gives "", so the element still gets an (empty) text node.
				Object item = component.getSelectedItem();
				return (item != null ? item.toString() : "");
			}});
	}

	@Override
	public boolean hasStringValue()
	{
		// The value is always a String, so it is shown as the element's text.
		return true;
	}
}
