// Stand-in for the EWT radio button menu item, written only from what this project's
// AutomatableLWRadioButtonMenuItem reads (not from Oracle's code): a click turns it on.
package oracle.ewt.lwAWT.lwMenu;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class LWRadioButtonMenuItem extends LWMenuItem
{
	private boolean state;

	public LWRadioButtonMenuItem(String label)
	{
		super(label);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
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
			state = true;
			repaint();
		}
		super.processMouseEvent(e);
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		if (state)
			g.fillOval(3, getHeight() / 2 - 3, 6, 6);
	}
}
