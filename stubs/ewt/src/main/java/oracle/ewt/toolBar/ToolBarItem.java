// Stand-in for an EWT tool bar item, written only from what this project's AutomatableToolBar and
// AutomatableToolBarButton read (not from Oracle's code). A plain item (a gap between buttons) has only
// a place in the bar, which the bar sets.
package oracle.ewt.toolBar;

import java.awt.Dimension;
import java.awt.Point;

public class ToolBarItem
{
	private final Point location = new Point();
	private final Dimension size;

	public ToolBarItem(int width)
	{
		size = new Dimension(width, 24);
	}

	public Point getLocation()
	{
		return new Point(location);
	}

	public Dimension getSize()
	{
		return new Dimension(size);
	}

	void setLocation(int x, int y)
	{
		location.setLocation(x, y);
	}
}
