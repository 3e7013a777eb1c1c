// Stand-in for the EWT push button, written only from what this project's AutomatablePushButton reads
// (not from Oracle's code).
package oracle.ewt.button;

import java.awt.Component;
import java.awt.Graphics;

public class PushButton extends Component
{
	private final String label;

	public PushButton(String label)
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
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		g.drawString(label, 6, getHeight() - 7);
	}
}
