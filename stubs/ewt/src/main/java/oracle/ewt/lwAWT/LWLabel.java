// Stand-in for the EWT lightweight label, written only from what this project's AutomatableLWLabel reads
// (not from Oracle's code).
package oracle.ewt.lwAWT;

import java.awt.Component;
import java.awt.Graphics;

public class LWLabel extends Component
{
	private String text;

	public LWLabel(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
		repaint();
	}

	@Override
	public void paint(Graphics g)
	{
		g.drawString(text, 2, getHeight() - 5);
	}
}
