// Stand-in for the EWT lightweight check box, written only from what this project's AutomatableLWCheckbox
// reads (not from Oracle's code): a click toggles its state.
package oracle.ewt.lwAWT;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class LWCheckbox extends Component
{
	private final String label;
	private boolean state;

	public LWCheckbox(String label, boolean state)
	{
		this.label = label;
		this.state = state;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public String getLabel()
	{
		return label;
	}

	public boolean getState()
	{
		return state;
	}

	@Override
	protected void processMouseEvent(MouseEvent e)
	{
		if (e.getID() == MouseEvent.MOUSE_CLICKED)
		{
			state = !state;
			repaint();
		}
		super.processMouseEvent(e);
	}

	@Override
	public void paint(Graphics g)
	{
		g.drawRect(2, 4, 10, 10);
		if (state)
			g.fillRect(4, 6, 7, 7);
		g.drawString(label, 18, 14);
	}
}
