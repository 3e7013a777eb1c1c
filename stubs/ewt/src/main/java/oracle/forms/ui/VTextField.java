// Stand-in for the Oracle Forms text field, written only from what this project's AutomatableVTextField
// reads (not from Oracle's code): an AWT text field whose handler holds the accessible description.
package oracle.forms.ui;

import java.awt.TextField;

public class VTextField extends TextField
{
	/** Read by field name; its mAccessibleDesc is the "label" attribute. */
	private final Handler mHandler = new Handler();

	public VTextField(String text, String accessibleDescription)
	{
		super(text);
		mHandler.mAccessibleDesc = accessibleDescription;
	}

	static class Handler
	{
		String mAccessibleDesc;
	}
}
