package org.nordador.orqa.automation.events.enums;

/**
 * What happens after text has been set or typed. AUTOMATIC does nothing after setTextValue;
 * typeText turns it into LOSE_FOCUS.
 */
public enum SetTextPostAction {
	/**
	 * setTextValue and typeText treat AUTOMATIC differently, so both need checking when a value is
	 * added.
	 */
	AUTOMATIC, PRESS_ENTER, PRESS_TAB, LOSE_FOCUS
}
