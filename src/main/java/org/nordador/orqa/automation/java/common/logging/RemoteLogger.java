package org.nordador.orqa.automation.java.common.logging;

import java.rmi.RemoteException;

/**
 * Log of the agent inside the application. Every message goes to the host's ILogCallback once one
 * is set, and always to the FileLogger. It works before any callback is set; nothing here throws.
 */
public class RemoteLogger {

	private static volatile ILogCallback logCallback;

	/**
	 * @param callback the host's log, or null to log locally only
	 */
	public static void setLogCallback(ILogCallback callback) {
		logCallback = callback;
	}

	public static void error(Throwable t) {
		log("ERROR", FileLogger.stackTrace(t));
	}

	public static void warning(Throwable t) {
		log("WARNING", FileLogger.stackTrace(t));
	}

	public static void debug(Throwable t) {
		log("DEBUG", FileLogger.stackTrace(t));
	}

	public static void debug(String message) {
		log("DEBUG", message);
	}

	private static void log(String level, String message) {
		// Read once into a local so that a concurrent setLogCallback(null) cannot clear it between
		// the check and the call.
		ILogCallback callback = logCallback;
		if (callback != null) {
			try {
				callback.log(level, message);
			} catch (RemoteException e) {
				// The host is unreachable; the local log below still gets the message.
			}
		}
		// Runs even after a successful remote call, so the local log holds every message.
		FileLogger.log(level, message);
	}
}
