// Stand-in for the Oracle Forms text field, written only from what this project's AutomatableVTextField
// reads (not from Oracle's code): an AWT text field whose handler holds the accessible description.
package oracle.forms.ui;

import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class VTextField extends TextField
{
	/** Read by field name; its mAccessibleDesc is the "label" attribute. */
	private final Handler mHandler = new Handler();

	public VTextField(String text, String accessibleDescription)
	{
		super(text);
		mHandler.mAccessibleDesc = accessibleDescription;
		// Ctrl+A selects all, as in the lightweight Forms field; the Linux TextField peer does not.
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_A && e.isControlDown())
					selectAll();
			}
		});
	}

	static class Handler
	{
		String mAccessibleDesc;
	}
}
