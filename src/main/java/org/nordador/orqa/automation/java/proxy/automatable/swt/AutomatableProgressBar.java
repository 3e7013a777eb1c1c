/*
 * Exposes a progress bar whose attributes are the position and size set plus "complete". The
 * "complete" attribute is read through reflection on the bar's style, selection and maximum. Any
 * other name goes to the inherited attribute lookup.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;

public class AutomatableProgressBar extends AutomatableSwtComponent {

	/**
	 * The base position and size names with "complete" appended.
	 */
	private static final String[] XATTR_NAMES = appendAttributes(XATTR_NAME_POSITION_SIZE, "complete");

	public AutomatableProgressBar(Object progressBar, AutomatableSwtComponent parent) {
		super(progressBar, parent);
	}

	@Override
	public String[] getAttributeNames() {
		return XATTR_NAMES;
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				if (name.equals("complete")) {
					boolean complete = false;
					// These Reflection.call results are unboxed directly into ints.
					int style = (Integer) Reflection.call(component, "getStyle");
					// An indeterminate bar is never complete. Otherwise a selection of 100 with a
					// maximum of 100 gives "true", and 99 gives "false".
					if ((style & Swt.INDETERMINATE) == 0) {
						int progress = (Integer) Reflection.call(component, "getSelection");
						int max = (Integer) Reflection.call(component, "getMaximum");
						complete = progress == max;
					}
					return Boolean.toString(complete);
				} else
					return AutomatableProgressBar.super.getAttributeValue(name);
			}
		});
	}

}
