// Stand-in for an EWT status bar text item, written only from what this project's
// AutomatableStatusBarTextItem reads (not from Oracle's code); the bar sets its bounds when it lays out.
package oracle.ewt.statusBar;

import java.awt.Rectangle;

public class StatusBarTextItem
{
	private final String text;
	Rectangle bounds;

	public StatusBarTextItem(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	/** A copy, as AWT's getBounds gives; null until the bar is laid out. */
	public Rectangle getBounds()
	{
		return bounds != null ? new Rectangle(bounds) : null;
	}
}
