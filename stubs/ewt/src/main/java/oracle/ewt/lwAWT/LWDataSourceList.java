// Stand-in for the EWT data source list, written only from what this project's
// AutomatableLWDataSourceListContent reads (not from Oracle's code): the list holds the items and the
// selection, its inner Content shows them in rows of equal height, and clicking a row selects it.
package oracle.ewt.lwAWT;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class LWDataSourceList extends Container
{
	private final String[] items;
	private int selectedIndex = -1;

	public LWDataSourceList(String... items)
	{
		this.items = items;
		setLayout(new BorderLayout());
		add(new Content());
	}

	public int getItemCount()
	{
		return items.length;
	}

	public String getItem(int index)
	{
		return items[index];
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	class Content extends Component
	{
		Content()
		{
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		}

		@Override
		protected void processMouseEvent(MouseEvent e)
		{
			int index = e.getY() / (getHeight() / items.length);
			if (e.getID() == MouseEvent.MOUSE_CLICKED && index < items.length)
			{
				selectedIndex = index;
				repaint();
			}
			super.processMouseEvent(e);
		}

		@Override
		public void paint(Graphics g)
		{
			int rowHeight = getHeight() / items.length;
			for (int i = 0; i < items.length; i++)
			{
				g.setColor(i == selectedIndex ? Color.LIGHT_GRAY : Color.WHITE);
				g.fillRect(0, i * rowHeight, getWidth(), rowHeight);
				g.setColor(Color.BLACK);
				g.drawString(items[i], 4, (i + 1) * rowHeight - 5);
			}
		}
	}
}
