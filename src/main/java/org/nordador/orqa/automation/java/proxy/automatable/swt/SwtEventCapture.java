package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.INodeCaptureReceiver;
import org.nordador.orqa.automation.java.common.IRemoteEventReceiver;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationDocument;
import org.nordador.orqa.automation.java.proxy.AutomationElement;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.NodeManager;
import org.nordador.orqa.automation.java.proxy.UiThreadJobManager;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.automation.java.proxy.automatable.AutomationEventListener;

/**
 * SWT counterpart of AwtEventCapture, built on filters of the default Display. Events created by
 * ExtendedSwtObjectGenerator (InjectedEvent) are automation; every other event is user input.
 */
public class SwtEventCapture {
	
	/**
	 * Limit on how long the display thread stays paused while a node capture receiver is called.
	 */
	private static final long EVENT_CALLBACK_TIMEOUT = 10000;
	
	// SWT event types that Swt does not define
	private static final int TRAVERSE = 31;
	private static final int MOUSE_WHEEL = 37;
	
	// SWT on GTK posts mouse events once the widget has handled the press natively, so consuming them cannot stop
	// a click: the selection events that follow it are consumed too.
	private static final int[] USER_INPUT_EVENT_TYPES = { Swt.KeyDown, Swt.KeyUp, TRAVERSE, Swt.MouseDown, Swt.MouseUp, Swt.MouseDoubleClick, Swt.MouseMove, Swt.MouseEnter, Swt.MouseExit, MOUSE_WHEEL, Swt.MenuDetect, Swt.Selection, Swt.DefaultSelection };
	/**
	 * Presses start a capture. A key press is included only so that it clears pressCaptured.
	 * Selections are included only so they can be consumed after a captured press.
	 */
	private static final int[] NODE_CAPTURE_EVENT_TYPES = { Swt.MouseDown, Swt.KeyDown, Swt.Selection, Swt.DefaultSelection };
	/**
	 * Only presses are recorded; releases, moves and selections never reach the recorder.
	 */
	private static final int[] RECORDED_EVENT_TYPES = { Swt.KeyDown, Swt.MouseDown };
	
	/**
	 * The current input blocker listener, or null while user input is not blocked.
	 */
	private static final AtomicReference<Object> inputBlocker = new AtomicReference<>();
	
	/**
	 * Keyed by receiver id, so there is at most one handler, and one filter, per receiver.
	 */
	private static final ConcurrentHashMap<UUID, SwtNodeCaptureEventHandler> nodeCaptureReceivers = new ConcurrentHashMap<>();
	
	private static final ConcurrentHashMap<UUID, SwtAutomationEventHandler> eventReceivers = new ConcurrentHashMap<>();
	
	/**
	 * Stops all user input from reaching the application, while injected automation events are
	 * still processed. {@link #unblockUserInput()} restores regular event processing.
	 * 
	 * @throws RemoteException
	 */
	public static void blockUserInput() throws RemoteException {
		try {
			// The listener is created before the swap, so a failure here leaves the previous
			// blocker in place and input stays blocked.
			Object newListener = Swt.createEventListener(new InputBlocker());
			setFilters(true, newListener, USER_INPUT_EVENT_TYPES);
			
			// The new blocker is added before the previous one is removed, so input is never left
			// unblocked between the two steps.
			Object oldListener = inputBlocker.getAndSet(newListener);
			if(oldListener != null)
				setFilters(false, oldListener, USER_INPUT_EVENT_TYPES);
		} catch(Exception e) {
			throw JavaAppException.wrap(e);
		}
	}
	
	/**
	 * @see #blockUserInput()
	 * 
	 * @throws RemoteException
	 */
	public static void unblockUserInput() throws RemoteException {
		// getAndSet hands the listener to one caller only, so two unblock calls at once never
		// remove the same filter twice.
		Object listener = inputBlocker.getAndSet(null);
		if(listener != null)
			setFilters(false, listener, USER_INPUT_EVENT_TYPES);
	}
	
	/**
	 * Calls the receiver with the element the user left-clicks, instead of passing the click on,
	 * while pausing the display thread.
	 * 
	 * @throws RemoteException
	 */
	public static void registerNodeCaptureReceiver(INodeCaptureReceiver receiver, boolean captureXPaths, boolean optimizeCapturedXPaths) throws RemoteException {
		// A receiver with the same id replaces the earlier one, whose filter is removed.
		SwtNodeCaptureEventHandler oldHandler = nodeCaptureReceivers.put(receiver.getId(), new SwtNodeCaptureEventHandler(receiver, captureXPaths, optimizeCapturedXPaths));
		if(oldHandler != null)
			oldHandler.dispose();
	}
	
	public static void unregisterNodeCaptureReceiver(INodeCaptureReceiver receiver) throws RemoteException {
		// An id that is not registered is ignored.
		SwtNodeCaptureEventHandler handler = nodeCaptureReceivers.remove(receiver.getId());
		if(handler != null)
			handler.dispose();
	}
	
	public static void registerEventRecever(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots) throws RemoteException {
		SwtAutomationEventHandler oldHandler = eventReceivers.put(receiver.getId(), new SwtAutomationEventHandler(receiver, optimizeXPaths, captureXmlSnapshots));
		if(oldHandler != null)
			oldHandler.dispose();
	}
	
	public static void unregisterEventReceiver(IRemoteEventReceiver receiver) throws RemoteException {
		SwtAutomationEventHandler handler = eventReceivers.remove(receiver.getId());
		if(handler != null)
			handler.dispose();
	}
	
	/**
	 * Adds or removes the listener as a filter of the default Display; Display requires this on its
	 * own thread.
	 */
	private static void setFilters(final boolean add, final Object listener, final int[] eventTypes) throws JavaAppException {
		try {
			// The caller waits until the filters are changed, so input is already blocked or
			// unblocked when this returns.
			Swt.syncExecuteOnDisplayThread(new Runnable() {
				@Override
				public void run() {
					Object display = Swt.getDefaultDisplay();
					for(int eventType : eventTypes) {
						try {
							// Each event type is changed on its own. A failure is logged and the
							// remaining types are still processed.
							Reflection.call(display, add ? "addFilter" : "removeFilter", int.class, eventType, Swt.LISTENER_CLASS, listener);
						} catch(Exception e) {
							RemoteLogger.error(e);
						}
					}
				}
			});
		} catch(Exception e) {
			throw JavaAppException.wrap(e);
		}
	}
	
	/** Set while AutomatableSwtComponent.sendKey posts native key events. */
	static volatile boolean postingKeys;
	
	private static boolean isInjected(Object event) {
		// While postingKeys is set, every event counts as injected, including real user input that
		// arrives during that time.
		return postingKeys || Swt.INJECTED_EVENT_CLASS.isInstance(event);
	}
	
	private static int getIntField(Object event, String name) {
		return (Integer)Reflection.getPropertyWithReflection(event, name, false, 0);
	}
	
	/**
	 * Later filters and the widget's listeners skip an event of type None, and doit false cancels
	 * the native handling, e.g. typing into a text field.
	 */
	private static void consume(Object event) {
		Reflection.setPropertyWithReflection(event, "type", false, Swt.None);
		Reflection.setPropertyWithReflection(event, "doit", false, false);
	}
	
	/**
	 * The point is relative to the widget. Without virtual components the target climbs to the
	 * nearest real component, with the offset converted on the way.
	 */
	private static AutomationTarget automationTargetFromClickEvent(Object widget, Point clickedPoint, boolean allowVirtualComponents) throws JavaAppException {
		AutomationTarget automationTarget = AutomatableSwtComponent.automatableFromComponent(widget).getClickEventTarget(clickedPoint);
		
		if(allowVirtualComponents)
			return automationTarget;
		
		Automatable resultAutomatable = automationTarget.getAutomatable();
		Point clickOffset = new Point(automationTarget.getX(), automationTarget.getY());
		// Each step adds the virtual component's parent-relative origin, e.g. offset (3, 4) in a
		// child at (10, 20) becomes (13, 24) in the parent.
		while(resultAutomatable.isVirtualComponent()) {
			Rectangle parentRelativeBounds = resultAutomatable.getParentRelativeBounds();
			resultAutomatable = resultAutomatable.getParent();
			clickOffset = new Point(clickOffset.x + parentRelativeBounds.x, clickOffset.y + parentRelativeBounds.y);
		}
		
		return new AutomationTarget(resultAutomatable, clickOffset.x, clickOffset.y);
	}
	
	private static class InputBlocker implements SwtEventHandler {
		
		@Override
		public void handleEvent(Object event) {
			try {
				// Errors are logged, never thrown out of the filter.
				if(!isInjected(event))
					consume(event);
			} catch(Exception e) {
				RemoteLogger.error(e);
			}
		}
	}
	
	private static class SwtNodeCaptureEventHandler implements SwtEventHandler {
		
		private final INodeCaptureReceiver receiver;
		private final boolean captureXPaths;
		private final boolean optimizeCapturedXPaths;
		private final Object listener;
		/** Whether the last real press, of a button or a key, was captured, so the selection events that follow it are consumed. */
		private boolean pressCaptured;
		
		public SwtNodeCaptureEventHandler(INodeCaptureReceiver receiver, boolean captureXPaths, boolean optimizeCapturedXPaths) throws JavaAppException {
			this.receiver = receiver;
			this.captureXPaths = captureXPaths;
			this.optimizeCapturedXPaths = optimizeCapturedXPaths;
			// The handler is active from the moment it is created.
			listener = Swt.createEventListener(this);
			setFilters(true, listener, NODE_CAPTURE_EVENT_TYPES);
		}
		
		@Override
		public void handleEvent(Object event) {
			try {
				// Only real left presses are captured; injected automation clicks pass through
				// untouched.
				if(isInjected(event))
					return;
				int type = getIntField(event, "type");
				// Selections do not change pressCaptured, so every selection after a captured
				// press is consumed until the next real press.
				if(type == Swt.Selection || type == Swt.DefaultSelection) {
					if(pressCaptured)
						consume(event);
					return;
				}
				// Any other real press, of a key or a button, clears the flag before the capture
				// decision.
				pressCaptured = false;
				// Only button 1 is captured; other buttons and all key presses pass through.
				if(type != Swt.MouseDown || getIntField(event, "button") != 1)
					return;
				
				int stateMask = getIntField(event, "stateMask");
				pressCaptured = (stateMask & Swt.CTRL) == 0;
				if(!pressCaptured) {
					RemoteLogger.debug("Node Capture: Left click ignored due to ctrl key down");
					// A ctrl-click goes through to the application as a plain click.
					Reflection.setPropertyWithReflection(event, "stateMask", false, stateMask & ~Swt.CTRL);
					return;
				}
				
				// The click is consumed before the element is looked up, so the application never
				// sees it, even if the lookup fails.
				consume(event);
				Object widget = Reflection.getPropertyWithReflection(event, "widget", false, null);
				Point clickedPoint = new Point(getIntField(event, "x"), getIntField(event, "y"));
				RemoteLogger.debug(String.format("Node Capture: Left click on widget %s at %s, %s", widget.getClass().getCanonicalName(), clickedPoint.x, clickedPoint.y));
				// Holding shift resolves the click to the nearest real component instead of a
				// virtual sub-component.
				AutomationTarget clickEventTarget = automationTargetFromClickEvent(widget, clickedPoint, (stateMask & Swt.SHIFT) == 0);
				
				AutomationDocument document = new AutomationDocument();
				final AutomationElement element = document.findAutomatableElement(clickEventTarget.getAutomatable());
				// The receiver gets a null xPath when captureXPaths is false.
				final String xPath = captureXPaths ? AutomationDocument.getNodeXPath(element, IAutomationProxy.PREFERRED_TEXT_ELEMENTS, IAutomationProxy.PREFERRED_ATTRIBUTES, optimizeCapturedXPaths) : null;
				final Point clickOffset = new Point(clickEventTarget.getX(), clickEventTarget.getY());
				
				// The filter runs on the display thread, which stays paused while the receiver is
				// called, for at most EVENT_CALLBACK_TIMEOUT.
				UiThreadJobManager.pauseUiThreadForExternalJob(new Runnable() {
					@Override
					public void run() {
						try {
							RemoteLogger.debug(String.format("Node Capture: Submitting xpath: %s", xPath));
							// Receiver errors are logged, so a failing receiver does not stop
							// later captures.
							receiver.nodeCaptured(NodeManager.getNodeReference(element), xPath, clickOffset);
						} catch(Exception e) {
							RemoteLogger.error(e);
						}
					}
				}, EVENT_CALLBACK_TIMEOUT);
			} catch(Exception e) {
				RemoteLogger.error(e);
			}
		}
		
		public void dispose() throws JavaAppException {
			setFilters(false, listener, NODE_CAPTURE_EVENT_TYPES);
		}
	}
	
	private static class SwtAutomationEventHandler extends AutomationEventListener implements SwtEventHandler {
		
		private final Object listener;
		
		public SwtAutomationEventHandler(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots) throws JavaAppException {
			super(receiver, optimizeXPaths, captureXmlSnapshots);
			listener = Swt.createEventListener(this);
			setFilters(true, listener, RECORDED_EVENT_TYPES);
		}
		
		@Override
		public void dispose() {
			try {
				// Filters are removed before super.dispose, so no new event reaches the handler
				// once the listener is disposed.
				setFilters(false, listener, RECORDED_EVENT_TYPES);
			} catch(JavaAppException e) {
				RemoteLogger.error(e);
			}
			super.dispose();
		}
		
		@Override
		public void handleEvent(Object event) {
			// Only the user's own keys and clicks are recorded, not injected automation events.
			if(isInjected(event))
				return;
			
			try {
				int eventType = getIntField(event, "type");
				Object widget = Reflection.getPropertyWithReflection(event, "widget", false, null);
				AutomationTarget automationTarget;
				AutomatableClick clickType = null;
				AutomatableKey key = null;
				if(eventType == Swt.KeyDown) {
					automationTarget = AutomatableSwtComponent.automatableFromComponent(widget).getKeyEventTarget();
					char character = (Character)Reflection.getPropertyWithReflection(event, "character", false, (char)0);
					SwtAutomatableKey swtKey = SwtAutomatableKey.getAutomatableKey(getIntField(event, "keyCode"), character);
					// A key with no constant, e.g. a modifier pressed alone, is still recorded,
					// with a null key.
					if(swtKey != null)
						key = swtKey.toAutomatableKey();
				} else if(eventType == Swt.MouseDown) {
					automationTarget = automationTargetFromClickEvent(widget, new Point(getIntField(event, "x"), getIntField(event, "y")), true);
					// Button 1 and every button other than 2 and 3 count as left or double click.
					switch(getIntField(event, "button")) {
					case 2:
						clickType = AutomatableClick.MIDDLE;
						break;
					case 3:
						clickType = AutomatableClick.RIGHT;
						break;
					default:
						// SWT counts the presses of a double click: the second press has count 2.
						clickType = getIntField(event, "count") > 1 ? AutomatableClick.DOUBLE_CLICK : AutomatableClick.LEFT;
						break;
					}
				} else
					return;
				
				int stateMask = getIntField(event, "stateMask");
				AutomationElement element = getElementFromAutomatable(automationTarget.getAutomatable());
				String xPath = xPathFromAutomationElement(element);
				newEvent(automationTarget, element, xPath, clickType, key, (stateMask & Swt.CTRL) != 0, (stateMask & Swt.ALT) != 0, (stateMask & Swt.SHIFT) != 0);
			} catch(Exception e) {
				RemoteLogger.error(e);
			}
		}
	}
}
