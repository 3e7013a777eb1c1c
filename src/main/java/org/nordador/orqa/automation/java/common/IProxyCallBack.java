package org.nordador.orqa.automation.java.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The host's callback for an application it launched with the agent, bound as
 * "ORQA_RMI_HOST_CLASS".
 */
public interface IProxyCallBack extends Remote {

	/**
	 * Tells the host that the agent has bound its proxy.
	 */
	void registerAttachment() throws RemoteException;

	/**
	 * Returns when the host closes (or throws when the connection is lost).
	 */
	void blockUntilHostCloses() throws RemoteException;
}
