package org.nordador.orqa.automation.java.common;

import java.awt.Point;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

/**
 * The host's receiver for nodes the user picks by clicking on them.
 */
public interface INodeCaptureReceiver extends Remote {

	/**
	 * Receivers are registered by this id, not by identity.
	 */
	UUID getId() throws RemoteException;

	/**
	 * @param xPath null unless XPaths are captured
	 * @param clickOffset the click point relative to the node
	 */
	void nodeCaptured(ProxyNodeReference node, String xPath, Point clickOffset) throws RemoteException;
}
