// Stand-in for an EWT tool bar button, written only from what this project's AutomatableToolBarButton
// reads (not from Oracle's code): armed while the mouse is pressed on it; an icon-only button has help
// text but no label.
package oracle.ewt.toolBar;

import java.awt.Color;

public class ToolBarButton extends ToolBarItem
{
	private final String label;
	private final String helpText;
	private final boolean enabled;
	boolean armed;

	public ToolBarButton(String label, String helpText, boolean enabled)
	{
		super(60);
		this.label = label;
		this.helpText = helpText;
		this.enabled = enabled;
	}

	public String getLabel()
	{
		return label;
	}

	public String getHelpText()
	{
		return helpText;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isArmed()
	{
		return armed;
	}

	public Color getPaintBackground()
	{
		return armed ? Color.GRAY : Color.LIGHT_GRAY;
	}

	public Color getPaintForeground()
	{
		return enabled ? Color.BLACK : Color.GRAY;
	}
}
