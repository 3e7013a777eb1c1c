package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.util.concurrent.Callable;

import javax.swing.JProgressBar;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * Progress bar with a "complete" attribute, which progress monitoring queries.
 */
public class AutomatableProgressBar extends AutomatableAwtComponent<JProgressBar>
{
	/**
	 * "complete" is added to the position and size attributes, so those still come from the base
	 * class.
	 */
	private static final String[] XATTR_NAMES = appendAttributes(XATTR_NAME_POSITION_SIZE, "complete");

	public AutomatableProgressBar(JProgressBar component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	@Override
	public String[] getAttributeNames()
	{
		return XATTR_NAMES;
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException
	{
		if (!name.equals("complete"))
			return super.getAttributeValue(name);
		return uiSafeExecute(new Callable<String>() {
			@Override public String call() throws Exception
			{
				// An indeterminate bar is never complete; otherwise the value must reach the maximum.
				return Boolean.toString(!component.isIndeterminate() && component.getValue() == component.getMaximum());
			}});
	}
}
