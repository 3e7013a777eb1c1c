// Stand-in for the EWT tool bar, written only from what this project's AutomatableToolBar reads and calls
// (not from Oracle's code): items laid out left to right; pressing an enabled button arms it until the
// mouse is released.
package oracle.ewt.toolBar;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;

public class ToolBar extends Component
{
	private final ToolBarItem[] items;

	public ToolBar(ToolBarItem... items)
	{
		this.items = items;
		int x = 2;
		for (ToolBarItem item : items)
		{
			item.setLocation(x, 2);
			x += item.getSize().width + 2;
		}
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public ToolBarItem[] getItems()
	{
		return items;
	}

	public int getItemIndex(ToolBarItem item)
	{
		return Arrays.asList(items).indexOf(item);
	}

	public ToolBarItem getItemAt(int x, int y)
	{
		for (ToolBarItem item : items)
			if (new Rectangle(item.getLocation(), item.getSize()).contains(x, y))
				return item;
		return null;
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		ToolBarItem item = getItemAt(e.getX(), e.getY());
		if (e.getID() == MouseEvent.MOUSE_PRESSED && item instanceof ToolBarButton && ((ToolBarButton)item).isEnabled())
			((ToolBarButton)item).armed = true;
		else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			for (ToolBarItem each : items)
				if (each instanceof ToolBarButton)
					((ToolBarButton)each).armed = false;
		repaint();
		super.processMouseEvent(e);
	}

	@Override
	public void paint(Graphics g)
	{
		for (ToolBarItem item : items)
		{
			if (!(item instanceof ToolBarButton))
				continue;
			ToolBarButton button = (ToolBarButton)item;
			Point location = button.getLocation();
			g.setColor(button.getPaintBackground());
			g.fillRect(location.x, location.y, button.getSize().width, button.getSize().height);
			g.setColor(button.getPaintForeground());
			g.drawString(button.getLabel() != null ? button.getLabel() : "[" + button.getHelpText() + "]", location.x + 6, location.y + 17);
		}
	}
}
