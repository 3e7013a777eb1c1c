/*
 * Records real mouse and keyboard input in an AWT/Swing application for automation. Toolkit-wide
 * AWT event listeners, keyed by receiver id, turn each press into an automation target, element
 * and XPath. They then pass it to node-capture receivers or to remote event receivers. Both
 * listener kinds share glassPaneVisibilityCache through setGlassPaneVisibility, which hides glass
 * panes while any receiver is registered and restores their cached visibility once both receiver
 * maps are empty; dispose schedules that restore, so a listener's map entry is removed before
 * dispose is called. blockUserInput installs a separate listener that consumes system-generated
 * input while letting injected events through.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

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

public class AwtEventCapture {
	
	/**
	 * Timeout handed to pauseUiThreadForExternalJob while a node-capture receiver is called back.
	 */
	private static final long EVENT_CALLBACK_TIMEOUT = 10000;
	
	/**
	 * The installed input-blocking listener, or null while user input is not blocked.
	 */
	private static final AtomicReference<AWTEventListener> inputBlocker = new AtomicReference<>();
	
	/**
	 * Node capture listeners by receiver id; while this or eventReceivers is non-empty,
	 * setGlassPaneVisibility keeps glass panes hidden.
	 */
	private static final ConcurrentHashMap<UUID, AwtNodeCaptureEventListener> nodeCaptureReceivers = new ConcurrentHashMap<>();
	
	/**
	 * Event recording listeners by receiver id, replaced when a receiver with the same id
	 * registers again.
	 */
	private static final ConcurrentHashMap<UUID, AwtAutomationEventListener> eventReceivers = new ConcurrentHashMap<>();
	
	/**
	 * Each glass pane hidden by capture, mapped to the visibility it had before; read back and
	 * cleared once no receiver remains.
	 */
	private static final ConcurrentHashMap<Component, Boolean> glassPaneVisibilityCache = new ConcurrentHashMap<>();
	
	/**
	 * Reflective handles on non-public AWT fields: id is overwritten to neutralize blocked mouse
	 * events, isSystemGenerated separates real user input from injected events, and modifiers is
	 * edited to drop the ctrl flag.
	 */
	private static final Field ID_FIELD = Reflection.safeGetDeclaredField(AWTEvent.class, "id");
	private static final Field IS_SYSTEM_GENERATED_FIELD = Reflection.safeGetDeclaredField(AWTEvent.class, "isSystemGenerated");
	private static final Field MODIFIERS_FIELD = Reflection.safeGetDeclaredField(InputEvent.class, "modifiers");
	
	/**
	 * Consumes all "system generated" AWT input events, i.e. real user input.<br />
	 * So while this is active no user actions will affect the AWT/Swing event processing.<br />
	 * Automation events will still be processed, and you are safe to call Injection.* methods in this mode.<br />
	 * <br />
	 * You can use {@link #unblockUserInput()} to restore regular event processing.
	 * 
	 * @throws RemoteException
	 */
	public static void blockUserInput() throws RemoteException {
		try {
			AWTEventListener newListener = new AWTEventListener() {
				
				@Override
				public void eventDispatched(AWTEvent event) {
					try {
						// Matched by class name because the class is JDK-internal; on this event,
						// every other toolkit listener in the multicaster has its event mask
						// reduced to its low 31 bits.
						if(event.getClass().getName().equals("sun.awt.UngrabEvent")) {
							try {
								//Adjust the other toolkit event listeners that handle mouse event grabbing/ungrabbing
								AWTEventListener el = (AWTEventListener) Reflection.getPropertyWithReflection(Toolkit.getDefaultToolkit(), "eventListener", false, null);
								for (AWTEventListener listener : AWTEventMulticaster.getListeners(el, AWTEventListener.class)) {
									try {
										// Multicaster entries wrap the registered listeners, so
										// getListener unwraps them and the blocker itself is left
										// unchanged.
										AWTEventListener wrappedListener = (AWTEventListener) Reflection.call(listener, "getListener");
										if(wrappedListener != this) {
											//Strip the high bits from this listener's event mask
											long eventMask = (long) Reflection.getPropertyWithReflection(listener, "eventMask", false, null);
											eventMask &= 0x7fffffffL;
											Reflection.setPropertyWithReflection(listener, "eventMask", false, eventMask);
											
										}
									} catch (Exception e) {
										RemoteLogger.error(e);
									}
								}
								
							} catch (Exception e) {
								RemoteLogger.error(e);
							}
						}
						// Injected events pass untouched; system-generated input is consumed, and
						// mouse events also get id 0, which lies outside the
						// MOUSE_FIRST..MOUSE_LAST range.
						if(event instanceof InputEvent && IS_SYSTEM_GENERATED_FIELD.getBoolean(event)) {
							((java.awt.event.InputEvent)event).consume();
							if(event.getID() >= MouseEvent.MOUSE_FIRST && event.getID() <= MouseEvent.MOUSE_LAST)
								ID_FIELD.set(event, 0);
						}
					} catch (Exception e) {
						RemoteLogger.error(e);
					}
				}
			};
			
			//-1 listens to all events
			Toolkit.getDefaultToolkit().addAWTEventListener(newListener, -1L);

			// The new blocker is added before the old one is removed, so a repeated call never
			// leaves a moment with no blocker installed.
			AWTEventListener oldListener = inputBlocker.getAndSet(newListener);
			if(oldListener != null)
				Toolkit.getDefaultToolkit().removeAWTEventListener(oldListener);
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
		// getAndSet to null makes a second unblock call do nothing.
		AWTEventListener listener = inputBlocker.getAndSet(null);
		if(listener != null)
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
	}
	
	/**
	 * Runs on every captured event and on dispose. With both receiver maps empty it restores each
	 * cached pane and empties the cache. Otherwise it gathers the event target if it is a custom
	 * glass pane, every JFrame glass pane, and custom glass panes among each window's direct
	 * children, then hides them. logVerbose only adds debug output.
	 */
	private static void setGlassPaneVisibility(Component eventTarget, boolean logVerbose) {
		if(nodeCaptureReceivers.isEmpty() && eventReceivers.isEmpty()) {
			//Restore
			if(logVerbose)
				RemoteLogger.debug("Restoring glass panes");
			
			for (Map.Entry<Component, Boolean> entry : glassPaneVisibilityCache.entrySet()) {
				Component glassPane = entry.getKey();
				boolean cachedVisibility = entry.getValue();
				RemoteLogger.debug(String.format("Restoring glass pane '%s' with component path '%s' to visible status '%s'"
						, glassPane.getClass().getCanonicalName(), getLoggablePathForComponent(glassPane), cachedVisibility));
				if(glassPane.isVisible() != cachedVisibility)
					glassPane.setVisible(cachedVisibility);
			}
			glassPaneVisibilityCache.clear();
		}else {
			//Disable
			if(logVerbose)
				RemoteLogger.debug("Disabling glass panes for event capture");
			// The LinkedHashSet keeps a pane found both as event target and as a window child from
			// being handled twice.
			Set<Component> glassPanes = new LinkedHashSet<>();
			if(AutomatableAwtComponent.isCustomGlassPane(eventTarget))
				glassPanes.add(eventTarget);
			
			for (Window window : AwtTools.getWindows()) {
				if(window instanceof JFrame) {
					Component glassPane = ((JFrame) window).getGlassPane();
					if(glassPane != null)
						glassPanes.add(glassPane);
				}
				
				if(logVerbose)
					RemoteLogger.debug(String.format("Looking for custom glass panes in sub components of window (%s)", getLoggablePathForComponent(window)));
				
				// Only a window's direct children are checked for custom glass panes, not deeper
				// descendants.
				for (Component component : window.getComponents()) {
					boolean isCustomGlassPane = AutomatableAwtComponent.isCustomGlassPane(component);
					if(logVerbose) {
						String extendedSimpleClassName = Automatable.getExtendedSimpleClassName(component);
						RemoteLogger.debug(String.format("Checking subcomponent %s (%s); Glasspane: %s", extendedSimpleClassName, component.getClass().getCanonicalName(), isCustomGlassPane));
					}
					if(isCustomGlassPane)
						glassPanes.add(component);
				}
			}
			for (Component glassPane : glassPanes) {
				// A pane already cached while hidden keeps its first value, so the false set by
				// capture never overwrites its original state; a cached pane that is visible again
				// is re-cached as true before being hidden once more.
				boolean setCache = !glassPaneVisibilityCache.containsKey(glassPane) || glassPane.isVisible();
				if(logVerbose || setCache)
					RemoteLogger.debug(String.format("Found glass pane '%s' with component path '%s' and visible status '%s'", glassPane.getClass().getCanonicalName(), getLoggablePathForComponent(glassPane), glassPane.isVisible()));
				
				if(setCache)
					glassPaneVisibilityCache.put(glassPane, glassPane.isVisible());
				if(glassPane.isVisible())
					glassPane.setVisible(false);
			}
		}
	}
	
	/**
	 * Builds a slash-separated path from the outermost ancestor down to the component, one XPath
	 * node name per level; used only in log messages.
	 */
	private static String getLoggablePathForComponent(Component component) {
		List<Component> path = new LinkedList<>();
		for (Component current = component; current != null; current = current.getParent()) {
			path.add(0, current);
		}
		
		StringBuilder pathBuilder = new StringBuilder();
		for (Component segment : path) {
			pathBuilder.append("/").append(Automatable.getXPathNodeNameFromClass(segment.getClass()));
		}
		return pathBuilder.toString();
	}

	/**
	 * With glassPanesSuppressed false, the click is resolved from the root component, because a
	 * visible glass pane may be the one that received the event.
	 */
	private static AutomationTarget automationTargetFromClickEvent(Component clickedComponent, Point clickedPoint, boolean allowVirtualComponents, boolean glassPanesSuppressed) throws JavaAppException {
		//If glass panes are not suppressed, an active glass pane may receive the event.
		//So we move the event destination and the point to the root component
		//A press that is the first event after registering still lands on the glass pane it makes us hide
		if(!glassPanesSuppressed || glassPaneVisibilityCache.containsKey(clickedComponent)) {
			// A click on a cached glass pane is also moved to the root, so a press landing on a
			// pane that capture then hides still resolves against the content under it.
			Component rootComponent = AutomatableAwtComponent.getRootComponent(clickedComponent);
			// convertPoint keeps the click on the same screen spot, now in root coordinates.
			clickedPoint = SwingUtilities.convertPoint(clickedComponent, clickedPoint, rootComponent);
			clickedComponent = rootComponent;
		}
		
		Automatable clickedComponentAutomatable = AutomatableAwtComponent.automatableFromComponent(clickedComponent);
		// The target may be a virtual sub-component, with coordinates relative to it.
		AutomationTarget automationTarget = clickedComponentAutomatable.getClickEventTarget(clickedPoint);
		
		// The event recording listener always allows virtual targets; node capture allows them
		// unless shift is held.
		if(allowVirtualComponents)
			return automationTarget;
		
		
		//In order to recreate the click, we need to find the real root component and the actual location relative to that root component
		//Therefore we fly up in the automatable hierarchy for as long as we find virtual components				
		Automatable resultAutomatable = automationTarget.getAutomatable();
		Point clickOffset = new Point(automationTarget.getX(), automationTarget.getY());
		// Each virtual level adds its parent-relative offset: a click at (5,3) in a virtual cell
		// placed at (40,20) in a real table becomes (45,23) on the table.
		while(resultAutomatable.isVirtualComponent()) {
			Rectangle parentRelativeBounds = resultAutomatable.getParentRelativeBounds();
			resultAutomatable = resultAutomatable.getParent();
			clickOffset = new Point(clickOffset.x + parentRelativeBounds.x, clickOffset.y + parentRelativeBounds.y);
		}
		
		return new AutomationTarget(resultAutomatable, clickOffset.x, clickOffset.y);
	}
	
	/**
	 * Calls the given method with the reference to the AutomatableElement when you click on it, while pausing the event dispatch thread.
	 * 
	 * @param receiver
	 * @throws RemoteException
	 */
	public static void registerNodeCaptureReceiver(INodeCaptureReceiver receiver, boolean captureXPaths, boolean optimizeCapturedXPaths, boolean suppressGlassPanes) throws RemoteException {
		// A receiver with the same id replaces the earlier one, whose listener is removed.
		AwtNodeCaptureEventListener oldListener = nodeCaptureReceivers.put(receiver.getId(), new AwtNodeCaptureEventListener(receiver, captureXPaths, optimizeCapturedXPaths, suppressGlassPanes));
		if(oldListener != null)
			oldListener.dispose();
	}
	
	public static void unregisterNodeCaptureReceiver(INodeCaptureReceiver receiver) throws RemoteException {
		AwtNodeCaptureEventListener listener = nodeCaptureReceivers.remove(receiver.getId());
		if(listener != null)
			listener.dispose();
	}
	
	/**
	 * The new listener is put before the old one is disposed, so the old one's scheduled restore
	 * sees a non-empty map and keeps glass panes hidden.
	 */
	public static void registerEventRecever(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots, boolean suppressGlassPanes) throws RemoteException {
		AwtAutomationEventListener oldListener = eventReceivers.put(receiver.getId(), new AwtAutomationEventListener(receiver, optimizeXPaths, captureXmlSnapshots, suppressGlassPanes));
		if(oldListener != null)
			oldListener.dispose();
	}
	
	/**
	 * dispose schedules a restore that takes effect only if no receiver of either kind remains.
	 */
	public static void unregisterEventReceiver(IRemoteEventReceiver receiver) throws RemoteException {
		AwtAutomationEventListener listener = eventReceivers.remove(receiver.getId());
		if(listener != null)
			listener.dispose();
	}
	
	/**
	 * Takes over system-generated left presses made without ctrl and consumes them, so the
	 * application never sees them. It resolves the click to an element and, if requested, an
	 * XPath, and reports them with the click offset while the UI thread is paused.
	 */
	private static class AwtNodeCaptureEventListener implements AWTEventListener {
		
		private final INodeCaptureReceiver receiver;
		private final boolean captureXPaths;
		private final boolean optimizeCapturedXPaths;
		private final boolean suppressGlassPanes;
		/**
		 * Counts dispatched events; only the first one turns on verbose glass pane logging.
		 */
		private long eventCount = 0;

		public AwtNodeCaptureEventListener(INodeCaptureReceiver receiver, boolean captureXPaths, boolean optimizeCapturedXPaths, boolean suppressGlassPanes) {
			this.receiver = receiver;
			this.captureXPaths = captureXPaths;
			this.optimizeCapturedXPaths = optimizeCapturedXPaths;
			this.suppressGlassPanes = suppressGlassPanes;
			// Registered for mouse events only, which is why eventDispatched can cast to
			// MouseEvent unchecked.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
		}
		
		@Override
		public void eventDispatched(AWTEvent event) {
			eventCount++;
			try {
				MouseEvent mouseEvent = (MouseEvent)event;
				Component eventComponent = mouseEvent.getComponent();					
				if(suppressGlassPanes)
					setGlassPaneVisibility(eventComponent, eventCount == 1);
				
				// Injected presses, other buttons and other mouse events pass through unchanged.
				if(event.getID() == MouseEvent.MOUSE_PRESSED && mouseEvent.getButton() == MouseEvent.BUTTON1 && IS_SYSTEM_GENERATED_FIELD.getBoolean(event)) {
					if(mouseEvent.isControlDown()) {
						RemoteLogger.debug("Node Capture: Left click ignored due to ctrl key down");
						// Ctrl opts out of capture: the press reaches the application with both
						// ctrl bits cleared from its raw modifiers, so it acts as a plain left
						// click.
						MODIFIERS_FIELD.set(mouseEvent, ((int) MODIFIERS_FIELD.get(mouseEvent)) & ~MouseEvent.CTRL_DOWN_MASK & ~MouseEvent.CTRL_MASK);
					}else {
						mouseEvent.consume();
						RemoteLogger.debug(String.format("Node Capture: Left click on component %s (Simple class: %s Full class: %s) at %s, %s", Automatable.getXPathNodeNameFromClass(eventComponent.getClass()), Automatable.getExtendedSimpleClassName(eventComponent), eventComponent.getClass().getCanonicalName(), mouseEvent.getX(), mouseEvent.getY()));
						// Shift forces resolution up to the nearest real component, giving an
						// offset that can be replayed on it.
						boolean allowVirtualComponents = (mouseEvent.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == 0;
						AutomationTarget clickEventTarget = automationTargetFromClickEvent(eventComponent, mouseEvent.getPoint(), allowVirtualComponents, suppressGlassPanes);
												
						Automatable clickEventAutomatable = clickEventTarget.getAutomatable();
						// Logs only when the resolved target differs from the component that
						// received the event.
						if(!AutomatableAwtComponent.automatableFromComponent(eventComponent).equals(clickEventAutomatable))
							RemoteLogger.debug(String.format("Node Capture: Sub target %s", clickEventAutomatable.getName()));
						
						RemoteLogger.debug(String.format("Node Capture: Looking for component %s in automation document", clickEventAutomatable.getName()));
						AutomationDocument document = new AutomationDocument();
						final AutomationElement element = document.findAutomatableElement(clickEventAutomatable);
						final String xPath = captureXPaths ? AutomationDocument.getNodeXPath(element, IAutomationProxy.PREFERRED_TEXT_ELEMENTS, IAutomationProxy.PREFERRED_ATTRIBUTES, optimizeCapturedXPaths) : null;
						final Point clickOffset = new Point(clickEventTarget.getX(), clickEventTarget.getY());
		
						// The callback runs while the event dispatch thread is held, bounded by
						// EVENT_CALLBACK_TIMEOUT; its exceptions are logged so they never reach
						// the dispatcher.
						UiThreadJobManager.pauseUiThreadForExternalJob(new Runnable() {
							@Override
							public void run() {
								try {
									RemoteLogger.debug(String.format("Node Capture: Submitting xpath: %s", xPath));
									receiver.nodeCaptured(NodeManager.getNodeReference(element), xPath, clickOffset);
								}catch(Exception e) {
									RemoteLogger.error(e);
								}
							}
						}, EVENT_CALLBACK_TIMEOUT);
					}
				}
			} catch (Exception e) {
				// Any failure is logged and the event keeps dispatching.
				RemoteLogger.error(e);
			}
		}
		
		/**
		 * Removes the toolkit listener, then restores glass panes later on the UI thread; the
		 * restore only happens if both maps are already empty by then.
		 */
		public void dispose() {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			UiThreadJobManager.asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					setGlassPaneVisibility(null, true);
				}
			});
		}
		
	}
	
	/**
	 * Records presses and keys as automation events through the inherited newEvent, first adding
	 * synthetic left clicks for the menus that lead to a clicked menu item.
	 */
	private static class AwtAutomationEventListener extends AutomationEventListener implements AWTEventListener{

		private final boolean suppressGlassPanes;
		/**
		 * Last JMenu clicked, so that menus already reported are not emitted again for an item
		 * beneath them; reset by any click that is not on a menu item.
		 */
		private Automatable lastUsedMenu;
		/**
		 * KEY_PRESSED of a printable key, held until its KEY_TYPED arrives.
		 */
		private KeyEvent typingKey;
		private long eventCount = 0;
		
		public AwtAutomationEventListener(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots, boolean suppressGlassPanes) {
			super(receiver, optimizeXPaths, captureXmlSnapshots);
			this.suppressGlassPanes = suppressGlassPanes;
			// Both masks deliver only KeyEvent and MouseEvent, so the InputEvent cast in
			// eventDispatched holds.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		}
		
		@Override
		public void dispose() {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			UiThreadJobManager.asyncRunOnUiThread(new Runnable() {
				@Override
				public void run() {
					setGlassPaneVisibility(null, true);
				}
			});
			super.dispose();
		}

		@Override
		public void eventDispatched(AWTEvent event) {
			eventCount++;
			Component eventTarget = ((java.awt.event.InputEvent)event).getComponent();
			
			// Glass panes are adjusted for every mouse and key event, before ignored kinds are
			// filtered out.
			if(suppressGlassPanes)
				setGlassPaneVisibility(eventTarget, eventCount == 1);

			int eventID = event.getID();
			try {
				AutomationTarget automationTarget;
				AutomatableClick clickType = null;
				AutomatableKey key = null;
				if(eventID == KeyEvent.KEY_PRESSED || eventID == KeyEvent.KEY_TYPED) {
					KeyEvent keyEvent = (KeyEvent)event;
					// A key that types a character is reported at its KEY_TYPED, the event that inserts it: XToolkit
					// can queue that after the jobs queued at KEY_PRESSED, which would then read no post-event value.
					char keyChar = keyEvent.getKeyChar();
					// Printable keys wait for their KEY_TYPED; keys whose char is undefined or an
					// ISO control character, such as arrows or Enter, are reported at KEY_PRESSED.
					if(eventID == KeyEvent.KEY_PRESSED && keyChar != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(keyChar)) {
						typingKey = keyEvent;
						return;
					}
					// A KEY_TYPED with no stored press is dropped, e.g. Enter's, which was already
					// reported; otherwise the stored press supplies the key code, since KEY_TYPED
					// carries VK_UNDEFINED.
					if(eventID == KeyEvent.KEY_TYPED) {
						if(typingKey == null)
							return;
						keyEvent = typingKey;
						typingKey = null;
					}
					automationTarget = AutomatableAwtComponent.automatableFromComponent(eventTarget).getKeyEventTarget();
					AwtAutomatableKey awtKey = AwtAutomatableKey.getAutomatableKey(keyEvent.getKeyCode(), keyEvent.getKeyChar());
					// Keys without a mapping still produce an event, with key left null.
					if(awtKey != null)
						key = awtKey.toAutomatableKey();
				}else if(eventID == MouseEvent.MOUSE_PRESSED) {
					final MouseEvent mouseEvent = (MouseEvent)event;
					// Virtual components are always allowed when recording.
					automationTarget = automationTargetFromClickEvent(eventTarget, mouseEvent.getPoint(), true, suppressGlassPanes);
					switch (mouseEvent.getButton()) {
					case MouseEvent.BUTTON2:
						clickType = AutomatableClick.MIDDLE;
						break;
					case MouseEvent.BUTTON3:
						clickType = AutomatableClick.RIGHT;
						break;
					default:
						// Button 1 and any other button use the default case: the first press of a
						// double click has count 1 and gives LEFT, and the second has count 2 and
						// gives DOUBLE_CLICK.
						clickType = mouseEvent.getClickCount() > 1 ? AutomatableClick.DOUBLE_CLICK : AutomatableClick.LEFT;
						break;
					}
				}else
					return;
				
				// Menu clicks are emitted before this event, so recorded events keep the order of
				// the menu path.
				trackMenuUsage(automationTarget.getAutomatable());
				
				InputEvent inputEvent = (InputEvent)event;
				AutomationElement element = getElementFromAutomatable(automationTarget.getAutomatable());
				String xPath = xPathFromAutomationElement(element);
				// Modifier flags come from the dispatched event, which for a typed key is the
				// KEY_TYPED rather than the stored press.
				newEvent(automationTarget, element, xPath, clickType, key, inputEvent.isControlDown(), inputEvent.isAltDown(), inputEvent.isShiftDown());
			} catch (Exception e) {
				RemoteLogger.error(e);
			}
		}
		
		private boolean isMenu(Automatable automatable) {
			return automatable.getComponent() instanceof JMenu;
		}
		
		private boolean isMenuItem(Automatable automatable) {
			return automatable.getComponent() instanceof JMenuItem;
		}
		
		/**
		 * Walks up from an item and returns its menu-item ancestors, outermost first and without
		 * the item itself, crossing each popup menu to its invoker. For item Save under menu File
		 * in a menu bar, Save's popup leads to File, which is added; File's parent is the bar,
		 * which ends the walk, so the result is [File]. On failure the path found so far is
		 * returned.
		 */
		private List<Automatable> getMenuParents(Automatable menuItem){
			List<Automatable> path = new ArrayList<>();
			try {
				Automatable current = menuItem;
				while(isMenuItem(current)) {
					current = current.getParent();
					//A popup menu leads on to the component that opened it
					if(current.getComponent() instanceof JPopupMenu)
						current = AutomatableAwtComponent.automatableFromComponent(((JPopupMenu)current.getComponent()).getInvoker());
					if(isMenuItem(current))
						path.add(0, current);
				}
			} catch (JavaAppException e) {
				RemoteLogger.error(e);
			}
			return path;
		}
		
		/**
		 * For a clicked menu item, emits LEFT clicks for the menus on its path not yet reported;
		 * if the last clicked menu is on the path, only the entries after it are emitted. Clicking
		 * File and then Save emits nothing extra, while clicking Save with File never clicked
		 * emits File first.
		 */
		private void trackMenuUsage(Automatable automatable) {
			if(isMenuItem(automatable)) {
				List<Automatable> menuPath = getMenuParents(automatable);
				List<Automatable> missingMenuEntries;
				if(lastUsedMenu != null && menuPath.contains(lastUsedMenu)) {
					missingMenuEntries = new ArrayList<>();
					int startIndex = menuPath.indexOf(lastUsedMenu);
					for (int i = startIndex + 1; i< menuPath.size();i++)
						missingMenuEntries.add(menuPath.get(i));
				}else
					missingMenuEntries = menuPath;
				
				for (Automatable entry : missingMenuEntries){
					AutomationTarget automationTarget = new AutomationTarget(entry);
					AutomationElement element = getElementFromAutomatable(entry);
					String xPath = xPathFromAutomationElement(element);
					
					try {
						newEvent(automationTarget, element, xPath, AutomatableClick.LEFT, null, false, false, false);
					} catch (Exception e) {
						// A failure on one entry is logged and the remaining entries are still
						// emitted.
						RemoteLogger.error(JavaAppException.wrap(e));
					}
				}
				
				if(isMenu(automatable))
					lastUsedMenu = automatable;
			}else
				lastUsedMenu = null;
		}
	}
}
