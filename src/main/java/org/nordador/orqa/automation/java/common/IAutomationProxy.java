package org.nordador.orqa.automation.java.common;

import java.awt.Rectangle;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.xpath.XPathWaitType;

/**
 * The remote interface the agent exports into the host's registry as "ORQA_RMI_CLASS". Targets are
 * XPaths evaluated relative to the given node reference (the document when it is null). Calls with
 * an operation id can be cancelled with cancelOperation; a timeout in milliseconds ends them with
 * an OperationTimeoutException. Failures arrive as JavaAppExceptions.
 */
public interface IAutomationProxy extends Remote {

	/**
	 * Element names whose text identifies them in generated XPaths: tree nodes, tabs, combo entries
	 * and table headers.
	 */
	String[] PREFERRED_TEXT_ELEMENTS = { "Node", "Tab", "Entry", "Header" };

	/**
	 * Attributes tried in order to tell same-named siblings apart in generated XPaths. Positions,
	 * sizes, colours and states change too easily to identify an element.
	 */
	String[] PREFERRED_ATTRIBUTES = { "name", "title", "label", "text" };

	/**
	 * PREFERRED_ATTRIBUTES without "text", for elements whose text changes.
	 */
	String[] PREFERRED_ATTRIBUTES_NO_TEXT = { "name", "title", "label" };

	void terminate(int exitStatus) throws RemoteException;

	void blockUntilAppCloses() throws RemoteException;

	boolean isSessionAlive() throws RemoteException;

	String getWorkingDirectory() throws RemoteException;

	void cancelOperation(UUID operationId) throws RemoteException;

	List<String> getWindowNames() throws RemoteException;

	boolean hasWindow(String windowName) throws RemoteException;

	int getPid() throws RemoteException;

	void bringWindowsToFront() throws RemoteException;

	void blockUserInput() throws RemoteException;

	void unblockUserInput() throws RemoteException;

	/**
	 * element and target together name the node: target is evaluated from element, or from the
	 * document when element is null. timeout is boxed, so callers may pass null.
	 */
	void sendKey(ProxyNodeReference element, String target, AutomatableKey key, boolean shift, boolean alt,
			boolean ctrl, UUID operationId, Long timeout) throws RemoteException;

	/**
	 * A DOUBLE_CLICK clickType is a left double click, as AutomatableClick defines.
	 */
	void click(ProxyNodeReference element, String target, AutomatableClick clickType, boolean shift, boolean alt,
			boolean ctrl, int x, int y, UUID operationId, Long timeout) throws RemoteException;

	/**
	 * dragTarget and dropTarget are both evaluated from the same element.
	 */
	void drag(ProxyNodeReference element, String dragTarget, String dropTarget, int xOffset, int yOffset,
			UUID operationId, Long timeout) throws RemoteException;

	void select(ProxyNodeReference element, String target, boolean replace, UUID operationId, Long timeout)
			throws RemoteException;

	/**
	 * Returns a list because target may match more than one node.
	 */
	List<byte[]> captureImages(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	byte[] captureNodeImage(ProxyNodeReference node, UUID operationId, Long timeout) throws RemoteException;

	ProxyNodeReference getSubNodeFromLocation(ProxyNodeReference element, int xOffset, int yOffset,
			UUID operationId, Long timeout) throws RemoteException;

	void setWindowSize(ProxyNodeReference element, String target, int width, int height, UUID operationId,
			Long timeout) throws RemoteException;

	void setWindowPosition(ProxyNodeReference element, String target, int x, int y, UUID operationId, Long timeout)
			throws RemoteException;

	void maximiseWindow(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	Map<String, Object> getAttributes(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	/**
	 * Unless allowZeroResults is set, a target matching nothing ends in a TargetNotFoundException.
	 */
	List<ProxyNodeReference> getNodesFromXPath(ProxyNodeReference element, String target, boolean allowZeroResults,
			UUID operationId, Long timeout) throws RemoteException;

	ProxyNodeReference getRootNode() throws RemoteException;

	ProxyNodeReference[] getNodePath(ProxyNodeReference node) throws RemoteException;

	List<ProxyNodeReference> getNodeChildren(ProxyNodeReference parent) throws RemoteException;

	/**
	 * References are handles into the agent's session; pass each one here once it is no longer
	 * needed.
	 */
	void freeNodeReference(ProxyNodeReference nodeReference) throws RemoteException;

	/**
	 * ProxyNodeReference does not override equals, so nodes must be compared through this call.
	 */
	boolean isSameNode(ProxyNodeReference n1, ProxyNodeReference n2) throws RemoteException;

	/**
	 * The arrays are normally PREFERRED_TEXT_ELEMENTS and PREFERRED_ATTRIBUTES, or
	 * PREFERRED_ATTRIBUTES_NO_TEXT when the element's text changes.
	 */
	String getNodeXPath(ProxyNodeReference node, String[] preferredTextElements, String[] preferredAttributes,
			boolean optimize) throws RemoteException;

	String getComponentClassHeirarchy(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	Rectangle getNodeWindowRelativeBounds(ProxyNodeReference node, UUID operationId) throws RemoteException;

	String[] getNodeAttributeNames(ProxyNodeReference node) throws RemoteException;

	String getNodeAttribute(ProxyNodeReference node, String attributeName) throws RemoteException;

	String getNodeTextValue(ProxyNodeReference node) throws RemoteException;

	void setPreferredXPathVersion(Integer preferredVersion) throws RemoteException;

	String getNodeXml(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	/**
	 * This overload takes no target and no timeout; it works on node itself.
	 */
	String getNodeXml(ProxyNodeReference node) throws RemoteException;

	/**
	 * With append the existing text is kept; AUTOMATIC does nothing afterwards, as
	 * SetTextPostAction defines.
	 */
	void setTextValue(ProxyNodeReference element, String target, String text, boolean append,
			SetTextPostAction postAction, UUID operationId, Long timeout) throws RemoteException;

	/**
	 * Here AUTOMATIC acts as LOSE_FOCUS, unlike in setTextValue.
	 */
	void typeText(ProxyNodeReference element, String target, String text, boolean clear, int keystrokeDelay,
			SetTextPostAction postAction, UUID operationId, Long timeout) throws RemoteException;

	Object getValue(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	boolean checkTargetExists(ProxyNodeReference element, String target, UUID operationId, Long timeout)
			throws RemoteException;

	/**
	 * maxWait is a float and there is no separate timeout, unlike the Long millisecond timeouts of
	 * the other calls.
	 */
	void waitForTarget(ProxyNodeReference element, String target, float maxWait, XPathWaitType waitType,
			String targetValue, UUID operationId) throws RemoteException;

	/**
	 * Receivers are matched by getId(), so unregistering needs a receiver that returns the same
	 * id.
	 */
	void registerNodeCaptureReceiver(INodeCaptureReceiver receiver, boolean captureXPaths,
			boolean optimizeCapturedXPaths, boolean suppressGlassPanes) throws RemoteException;

	void unregisterNodeCaptureReceiver(INodeCaptureReceiver receiver) throws RemoteException;

	/**
	 * Receivers are matched by getId(), as with node capture receivers.
	 */
	void registerEventRecever(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots,
			boolean suppressGlassPanes) throws RemoteException;

	void unregisterEventReceiver(IRemoteEventReceiver receiver) throws RemoteException;
}
