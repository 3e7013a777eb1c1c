// Stand-in for an EWT status bar component item, written only from what this project's
// AutomatableStatusBar reads (not from Oracle's code): it holds the component it shows.
package oracle.ewt.statusBar;

import java.awt.Component;

public class StatusBarComponentItem
{
	final Component _comp;

	public StatusBarComponentItem(Component component)
	{
		_comp = component;
	}
}
