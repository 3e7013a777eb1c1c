package org.nordador.orqa.automation.events.enums;

/**
 * The mouse clicks the host can request and the recorder reports. DOUBLE_CLICK is a left double
 * click.
 */
public enum AutomatableClick {
	/**
	 * The same values serve for click requests and for recorded mouse events.
	 */
	LEFT, DOUBLE_CLICK, MIDDLE, RIGHT
}
