package org.nordador.orqa.automation.java.common;

/**
 * Thrown when a remote operation does not finish within its timeout.
 */
public class OperationTimeoutException extends JavaAppException {

	private static final long serialVersionUID = 1L;

	public OperationTimeoutException() {
		// The message is fixed; it does not name the operation that timed out.
		super("The operation timed out");
	}
}
