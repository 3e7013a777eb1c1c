package org.nordador.orqa.automation.java.proxy.automatable.awt;

import javax.swing.text.JTextComponent;

/**
 * Text field or area. The base class already reads and writes the text through getText/setText,
 * reports editability through isEditable and detects password fields, so nothing is overridden.
 */
public class AutomatableTextComponent extends AutomatableAwtComponent<JTextComponent>
{
	/**
	 * It takes any JTextComponent, so fields, areas and editor panes all share this wrapper.
	 */
	public AutomatableTextComponent(JTextComponent component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}
}
