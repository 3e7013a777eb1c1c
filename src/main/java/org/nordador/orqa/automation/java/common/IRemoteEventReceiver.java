package org.nordador.orqa.automation.java.common;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.UUID;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;

/**
 * The host's receiver for recorded user events. Times are epoch milliseconds; the XML snapshots
 * are null unless snapshots were requested.
 */
public interface IRemoteEventReceiver extends Remote {

	/**
	 * Receivers are registered by this id, not by identity.
	 */
	UUID getId() throws RemoteException;

	/**
	 * The modifiers come as ctrl, alt, shift, the reverse of sendKey's shift, alt, ctrl; swapping
	 * these booleans compiles without complaint, so keep the order when calling or implementing.
	 */
	void newKeyEvent(long time, ProxyNodeReference node, String postValue, String preValue, String xPath,
			boolean textEditable, AutomatableKey key, boolean ctrl, boolean alt, boolean shift,
			boolean isPasswordField, String preXmlSnapshot, String postXmlSnapshot) throws RemoteException;

	/**
	 * x and y are the click offset within the node.
	 */
	void newMouseEvent(long time, ProxyNodeReference node, String postValue, String preValue, String xPath,
			boolean textEditable, AutomatableClick click, int x, int y, boolean ctrl, boolean alt, boolean shift,
			boolean isPasswordField, String preXmlSnapshot, String postXmlSnapshot) throws RemoteException;

	/**
	 * Reports that the progress indicator matched by activeXPath completed after waitSeconds. No
	 * snapshot exists from before the wait, so preXmlSnapshot is null.
	 */
	void newProgressEvent(long time, String activeXPath, int waitSeconds, String preXmlSnapshot,
			String postXmlSnapshot) throws RemoteException;
}
