package org.nordador.orqa.automation.java.common.logging;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The host's log, bound on the host as "ORQA_RMI_LOG_CALLBACK".
 */
public interface ILogCallback extends Remote {

	/**
	 * @param level "ERROR", "WARNING" or "DEBUG"
	 * @param message the message, or a throwable's stack trace
	 */
	void log(String level, String message) throws RemoteException;
}
