package org.nordador.orqa.automation.events.exceptions;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * Thrown when a target matches a node that is not a UI element (for example a text node).
 */
public class TargetNotValidException extends JavaAppException {

	private static final long serialVersionUID = 1L;

	public TargetNotValidException() {
		// The message is fixed, so it never names the target that matched.
		super("The target is not a UI element");
	}
}
