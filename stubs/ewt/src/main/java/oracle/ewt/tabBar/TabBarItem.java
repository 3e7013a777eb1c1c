// Stand-in for an EWT tab bar item, written only from what this project's AutomatableTabBarTab reads and
// calls (not from Oracle's code): its bounds come from its place in the bar, and the selected tab is
// painted white.
package oracle.ewt.tabBar;

import java.awt.Color;
import java.awt.Rectangle;

public class TabBarItem
{
	private final TabBar bar;
	private final String label;

	TabBarItem(TabBar bar, String label)
	{
		this.bar = bar;
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	public Rectangle getBounds()
	{
		return new Rectangle(bar.getIndexOf(this) * TabBar.TAB_WIDTH, 0, TabBar.TAB_WIDTH, bar.getHeight());
	}

	public void setSelected(boolean selected)
	{
		if (selected)
			bar.selectedItem = this;
		else if (bar.selectedItem == this)
			bar.selectedItem = null;
		bar.repaint();
	}

	public Color getPaintBackground()
	{
		return bar.selectedItem == this ? Color.WHITE : Color.LIGHT_GRAY;
	}

	public Color getPaintForeground()
	{
		return Color.BLACK;
	}
}
