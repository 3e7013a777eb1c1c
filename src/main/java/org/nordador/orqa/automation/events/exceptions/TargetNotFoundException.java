package org.nordador.orqa.automation.events.exceptions;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * Thrown when a target XPath or node reference matches nothing. The message is the target, if
 * known.
 */
public class TargetNotFoundException extends JavaAppException {

	private static final long serialVersionUID = 1L;

	public TargetNotFoundException() {
		// A null message means the target is unknown; toString then shows the class name alone.
		this(null);
	}

	public TargetNotFoundException(String target) {
		super(target);
	}
}
