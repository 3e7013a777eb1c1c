// Stand-in for the EWT lightweight menu item, written only from what this project's AutomatableLWMenuItem
// reads (not from Oracle's code).
package oracle.ewt.lwAWT.lwMenu;

import java.awt.Component;
import java.awt.Graphics;

public class LWMenuItem extends Component
{
	private final String label;

	public LWMenuItem(String label)
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	@Override
	public void paint(Graphics g)
	{
		g.drawString(label, 14, getHeight() - 5);
	}
}
