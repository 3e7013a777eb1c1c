package org.nordador.orqa.automation.java.common;

import java.rmi.RemoteException;

/**
 * The form in which every failure inside the application reaches the host. A wrapped throwable is
 * kept only as its class's display name, its message and its stack trace, so the host can
 * deserialize it without the application's classes.
 */
public class JavaAppException extends RemoteException {

	private static final long serialVersionUID = 1L;

	private final String exceptionClassDisplayName;

	public JavaAppException(String message) {
		super(message);
		exceptionClassDisplayName = displayName(getClass());
	}

	/**
	 * Only the message, class name and stack trace are copied; the cause itself is not kept, so
	 * getCause() returns null here.
	 */
	private JavaAppException(Throwable cause) {
		super(cause.getMessage());
		exceptionClassDisplayName = displayName(cause.getClass());
		// The stack trace points into the wrapped throwable, so logs show where the failure began.
		setStackTrace(cause.getStackTrace());
	}

	/**
	 * A JavaAppException (including its subclasses) is returned unchanged, so callers still see
	 * timeouts, warnings and not-found targets as their own types.
	 */
	public static JavaAppException wrap(Throwable t) {
		if (t instanceof JavaAppException) {
			return (JavaAppException) t;
		}
		return new JavaAppException(t);
	}

	/**
	 * @return the simple class name of the wrapped throwable, or of this exception when nothing was
	 *         wrapped
	 */
	public String getExceptionClassDisplayName() {
		return exceptionClassDisplayName;
	}

	@Override
	public String toString() {
		String message = getLocalizedMessage();
		// With a null message no ": " is added, so the result is "OperationTimeoutException"
		// rather than "OperationTimeoutException: null".
		return message != null ? exceptionClassDisplayName + ": " + message : exceptionClassDisplayName;
	}

	private static String displayName(Class<?> clazz) {
		// Anonymous classes have an empty simple name.
		String simpleName = clazz.getSimpleName();
		return simpleName.isEmpty() ? clazz.getName() : simpleName;
	}

	/**
	 * Reports an operation that was cut short but whose result (possibly null) may still be used.
	 * The result must be serializable.
	 */
	public static class JavaAppWarning extends JavaAppException {

		private static final long serialVersionUID = 1L;

		private final Object result;

		public JavaAppWarning(String message, Object result) {
			super(message);
			this.result = result;
		}
	}
}
