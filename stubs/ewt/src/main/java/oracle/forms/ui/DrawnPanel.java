// Stand-in for the Oracle Forms drawn panel, written only from what this project's AutomatableDrawnPanel
// reads (not from Oracle's code): a lightweight container that draws its own title.
package oracle.forms.ui;

import java.awt.Container;
import java.awt.Graphics;

public class DrawnPanel extends Container
{
	private final String title;

	public DrawnPanel(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	@Override
	public void paint(Graphics g)
	{
		g.drawString(title, 4, 14);
		super.paint(g);
	}
}
