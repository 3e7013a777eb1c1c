// Stand-in for the EWT status bar, written only from what this project's AutomatableStatusBar reads (not
// from Oracle's code): items share the bar's width equally, left to right; a component item's component
// is a child of the bar.
package oracle.ewt.statusBar;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

public class StatusBar extends Container
{
	private final Object[] items;

	public StatusBar(Object... items)
	{
		this.items = items;
		for (Object item : items)
			if (item instanceof StatusBarComponentItem)
				add(((StatusBarComponentItem)item)._comp);
	}

	public Object[] getItems()
	{
		return items;
	}

	@Override
	public void doLayout()
	{
		int width = getWidth() / items.length;
		for (int i = 0; i < items.length; i++)
		{
			Rectangle bounds = new Rectangle(i * width, 0, width, getHeight());
			if (items[i] instanceof StatusBarTextItem)
				((StatusBarTextItem)items[i]).bounds = bounds;
			else
				((StatusBarComponentItem)items[i])._comp.setBounds(bounds);
		}
	}

	@Override
	public void paint(Graphics g)
	{
		for (Object item : items)
			if (item instanceof StatusBarTextItem)
			{
				Rectangle bounds = ((StatusBarTextItem)item).bounds;
				g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
				g.drawString(((StatusBarTextItem)item).getText(), bounds.x + 4, bounds.y + bounds.height - 6);
			}
		super.paint(g);
	}
}
