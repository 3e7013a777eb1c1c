// Stand-in for the EWT tab bar, written only from what this project's AutomatableTabBar and
// AutomatableTabBarTab read and call (not from Oracle's code): equal-width tabs in a row, one selected;
// pressing a tab selects it.
package oracle.ewt.tabBar;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class TabBar extends Component
{
	static final int TAB_WIDTH = 80;

	private final List<TabBarItem> items = new ArrayList<TabBarItem>();
	TabBarItem selectedItem;

	public TabBar(String... labels)
	{
		for (String label : labels)
			items.add(new TabBarItem(this, label));
		selectedItem = items.get(0);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public int getItemCount()
	{
		return items.size();
	}

	public TabBarItem getItem(int index)
	{
		return items.get(index);
	}

	public int getIndexOf(TabBarItem item)
	{
		return items.indexOf(item);
	}

	public TabBarItem getItemAt(int x, int y)
	{
		for (TabBarItem item : items)
			if (item.getBounds().contains(x, y))
				return item;
		return null;
	}

	public TabBarItem getSelectedItem()
	{
		return selectedItem;
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		TabBarItem item = getItemAt(e.getX(), e.getY());
		if (e.getID() == MouseEvent.MOUSE_PRESSED && item != null)
			item.setSelected(true);
		super.processMouseEvent(e);
	}

	@Override
	public void paint(Graphics g)
	{
		for (TabBarItem item : items)
		{
			Rectangle bounds = item.getBounds();
			g.setColor(item.getPaintBackground());
			g.fillRect(bounds.x, bounds.y, bounds.width - 1, bounds.height);
			g.setColor(item.getPaintForeground());
			g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			g.drawString(item.getLabel(), bounds.x + 6, bounds.y + bounds.height - 7);
		}
	}
}
