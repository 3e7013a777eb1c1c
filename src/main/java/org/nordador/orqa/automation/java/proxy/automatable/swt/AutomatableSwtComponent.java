/*
 * Wraps a reflected SWT widget as an Automatable so automation code can walk the widget tree, read
 * attributes and geometry, capture images and replay input. Every SWT call goes through reflection
 * on the held component, and most reads run inside uiSafeExecute callables. Input methods instead
 * refuse to run on the display thread and hand events to it through Swt's async and sync
 * executors. The static automatableFromComponent factory picks the wrapper class for a widget;
 * getChildren and getParent build their wrappers through it, while getTopLevelElements wraps
 * shells directly. Geometry is layered: component bounds feed relative bounds, which feed the
 * parent-relative and window-relative bounds used by attributes, clicks and drags.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationDocument;
import org.nordador.orqa.automation.java.proxy.AutomationElement;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;

/**
 * Base wrapper for any SWT widget; automatableFromComponent at the end chooses the subclasses for
 * trees, tables, combos, progress bars and item groups.
 */
public class AutomatableSwtComponent extends Automatable {

	/**
	 * The wrapped SWT object, held as Object because all access is reflective; it is fixed at
	 * construction.
	 */
	protected final Object component;
	/**
	 * Cached wrapper of the parent; null means not yet resolved or constructed without one, so
	 * getParent resolves it on demand.
	 */
	protected AutomatableSwtComponent parent;

	public AutomatableSwtComponent(Object component, AutomatableSwtComponent parent) {
		this.component = component;
		this.parent = parent; 
	}

	/**
	 * Wraps each visible shell with no parent, then wraps those as AutomationElement objects under
	 * the given document. The shell list is built inside the uiSafeExecute callable, while the
	 * AutomationElement objects are created after it returns.
	 */
	static public List<AutomationElement> getTopLevelElements(final AutomationDocument parent) throws JavaAppException {

		List<AutomatableSwtComponent> automatables = uiSafeExecute(new Callable<List<AutomatableSwtComponent>>() {
			@Override
			public List<AutomatableSwtComponent> call() throws Exception {
				List<AutomatableSwtComponent> result = new ArrayList<AutomatableSwtComponent>();

				for (Object shell : Swt.getShells())
					if (isVisible(shell))
						result.add(new AutomatableSwtComponent(shell, null));

				return result;
			}
		});

		List<AutomationElement> topLevelElements = new ArrayList<AutomationElement>();

		for (Automatable automatable : automatables)
			topLevelElements.add(new AutomationElement(automatable, parent));

		return topLevelElements;
	}
	
	/**
	 * Static visibility probe used for filtering: only a Boolean.TRUE result counts as visible, so
	 * a null or non-Boolean result and a JavaAppException all yield false. The instance isVisible
	 * further down defaults the other way, to true.
	 */
	public static boolean isVisible(final Object control) {
		try {
			return uiSafeExecute(new Callable<Boolean>() {
	
				@Override
				public Boolean call() throws Exception {
					return Boolean.TRUE.equals(Reflection.safeCall(control, "isVisible"));
				}
			});
		}
		catch (JavaAppException e) {
			return false;
		}
	}

	/**
	 * Builds the parent wrapper through the factory with a null parent of its own, so each
	 * ancestor resolves its own parent lazily when asked; returns null for a component with no
	 * Widget parent.
	 */
	protected AutomatableSwtComponent initParent() throws JavaAppException {
		Object componentParent = getParentComponent();

		if (componentParent == null)
			return null;

		return automatableFromComponent(componentParent, null);
	}

	/**
	 * Returns the cached parent or resolves and caches it; synchronized so concurrent callers
	 * share one resolved wrapper. A null result is not cached, so a parentless component resolves
	 * again on each call.
	 */
	@Override
	public synchronized AutomatableSwtComponent getParent() throws JavaAppException {
		if (parent != null)
			return parent;

		parent = initParent();

		return parent;
	}

	protected Object getParentComponent() throws JavaAppException {
		return getComponentParent(component);
	}

	/**
	 * Calls getParent reflectively and keeps the result only when it is an SWT Widget; anything
	 * else, including null, becomes null, which ends the upward walks in getDragEventTarget and
	 * getWindowRelativeBounds.
	 */
	static Object getComponentParent(final Object component) throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Object result = Reflection.safeCall(component, "getParent"); 

				if (Swt.WIDGET_CLASS.isInstance(result))
					return result;

				return null;
			}
		});
	}

	protected Object getShell() throws JavaAppException {
		return getComponentShell(component);
	}

	private static Object getComponentShell(final Object component) throws JavaAppException {

		// A Shell is its own shell and returns without entering uiSafeExecute; other widgets are
		// asked through their shell field.
		if (Swt.SHELL_CLASS.isInstance(component))
			return component;

		return uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {

				Object shellComponent = component;

				// Items and similar widgets resolve their shell through their parent
				try {
					// The listed classes have their shell looked up on their parent rather than on
					// themselves; if the type test or the parent lookup throws, the error is
					// logged and the widget itself is used.
					if (Reflection.instanceOf(
						component, 
						Swt.CARET_CLASS, 
						Swt.SCROLL_BAR_CLASS, 
						Swt.TOOL_TIP_CLASS,
						Swt.COOL_ITEM_CLASS,
						Swt.CTAB_ITEM_CLASS,
						Swt.EXPAND_ITEM_CLASS,
						Swt.MENU_ITEM_CLASS,
						Swt.TAB_ITEM_CLASS,
						Swt.TABLE_COLUMN_CLASS,
						Swt.TABLE_ITEM_CLASS,
						Swt.TOOL_ITEM_CLASS,
						Swt.TREE_COLUMN_CLASS,
						Swt.TREE_ITEM_CLASS
					))
						shellComponent = getComponentParent(component);
				} catch (Exception e) {
					RemoteLogger.error(e);
				}
				
				// Reads the shell field by reflection; only a Shell instance is returned,
				// otherwise null, which transferFocus turns into UnsupportedOperationException.
				Object result = Reflection.getPropertyWithReflection(shellComponent, "shell", false, null);

				if (Swt.SHELL_CLASS.isInstance(result))
					return result;

				return null;
			}
		});
	}

	/**
	 * Maps the wrapped widget to the Control that receives focus and mouse events: an Item is
	 * replaced by its parent, and the result is returned only if it is a Control. A null result
	 * makes click and drag fall back to the raw component and makes getFocus do nothing.
	 */
	protected Object getControl() throws JavaAppException {
		Object controlComponent = component;

		if (Swt.ITEM_CLASS.isInstance(controlComponent)) {
			controlComponent = getParentComponent();
		}
		if (Swt.CONTROL_CLASS.isInstance(controlComponent))
			return controlComponent;

		return null;
	}

	/**
	 * A missing or non-Boolean getEnabled result counts as enabled.
	 */
	private boolean isEnabled() throws JavaAppException {
		return uiSafeExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				Object result = Reflection.safeCall(component, "getEnabled");
				
				if (result instanceof Boolean)
					return (Boolean) result;

				return true;
			}
		});
	}

	/**
	 * Returns the background as a "#RRGGBB" string via colorToHex, or an empty string when the
	 * widget yields no Color.
	 */
	protected String getBackground() throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {
			
			@Override
			public String call() throws Exception {

				Object background = Reflection.safeCall(component, "getBackground");
				
				if (Swt.COLOR_CLASS.isInstance(background))  
					return colorToHex(background);

				return "";
			}
		});
	}

	/**
	 * Same as getBackground, for the foreground color.
	 */
	protected String getForeground()  throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				Object foreground = Reflection.safeCall(component, "getForeground");
				if (Swt.COLOR_CLASS.isInstance(foreground)) {
					return colorToHex(foreground);
				}

				return "";
			}
		});
	}

	/**
	 * Builds an upper-case hex string from the reflected channel getters; masking each with 0xff
	 * keeps two digits per channel. For red 255, green 128, blue 0 the result is "#FF8000". A null
	 * color gives an empty string.
	 */
	protected static String colorToHex(Object color) {
		if (color == null)
			return "";

		int red = ((Integer)Reflection.safeCall(color, "getRed")).intValue(),
		green = ((Integer)Reflection.safeCall(color, "getGreen")).intValue(),
		blue = ((Integer)Reflection.safeCall(color, "getBlue")).intValue();

		return String.format("#%02X%02X%02X", red & 0xff, green & 0xff, blue & 0xff);
	}

	/**
	 * Shells report the fixed name "Window"; other widgets use the inherited naming.
	 */
	@Override
	public String getName()  {
		if (Swt.SHELL_CLASS.isInstance(component))
			return "Window";

		return super.getName();
	}

	/**
	 * Hook for getChildren that turns one item into a child wrapper, or null to skip it. This
	 * version ignores the index and wraps any Widget through the factory.
	 */
	protected AutomatableSwtComponent getChildFromItem(Object item, int itemIndex) {
		if(Swt.WIDGET_CLASS.isInstance(item))
			return automatableFromComponent(item);

		return null;
	}

	/**
	 * Reflectively calls getItems; a null or non-array result yields an empty array, so
	 * getChildren can loop without checks.
	 */
	protected Object[] getItems()  {
		Object items = Reflection.safeCall(component, "getItems");
		if (items == null || !items.getClass().isArray())
			return new Object[0];

		return (Object[])items; 
	}

	@Override
	public List<AutomatableSwtComponent> getChildren() throws JavaAppException {
		// Collects children from three sources in a fixed order: Composite children, then a
		// Decorations' menus, then items.
		return uiSafeExecute(new Callable<List<AutomatableSwtComponent>>() {

			@Override
			public List<AutomatableSwtComponent> call() throws Exception {

				List<AutomatableSwtComponent> result = new ArrayList<AutomatableSwtComponent>();

				// Standard children
				if (Swt.COMPOSITE_CLASS.isInstance(component)) {
					Object children = Reflection.safeCall(component, "getChildren");
					if (children instanceof Object[]) {
						for (Object child : (Object[])children) {
							// Non-Control children are always kept; Controls only when visible.
							if (!Swt.CONTROL_CLASS.isInstance(child) || isVisible(child))
								result.add(automatableFromComponent(child));
						}
					}
				}

				// Window children
				if (Swt.DECORATIONS_CLASS.isInstance(component)) {
					// Menus are read from the menus field with an empty array as default. A menu
					// is added when it is visible and its item count is not 0; a null count also
					// passes this test.
					Object[] menus = (Object[]) Reflection.getPropertyWithReflection(component, "menus", false, new Object[0]); 
					for (Object menu : menus) {
						if (isVisible(menu) && !Integer.valueOf(0).equals(Reflection.safeCall(menu, "getItemCount"))) {
							result.add(automatableFromComponent(menu));
						}
					}
				}

				// Item children
				Object[] items = getItems();
				// Each item goes through getChildFromItem with its index, and null results are
				// dropped.
				for (int i = 0; i < items.length; i++) {
					AutomatableSwtComponent itemChild = getChildFromItem(items[i], i);
					if (itemChild != null)
						result.add(itemChild);
				}

				return result;
			}
		});
	}

	@Override
	public Object getComponent() {
		return component;
	}

	/**
	 * True when the factory would wrap the same component in a different class than this wrapper's
	 * own class.
	 */
	@Override
	public boolean isVirtualComponent() {
		AutomatableSwtComponent rootAutomatable = automatableFromComponent(component);

		return !getClass().equals(rootAutomatable.getClass());
	}

	/**
	 * Returns getBounds converted by Swt.convertBounds. When getBounds yields null, the x, y,
	 * width and height fields are read with 0 defaults; if that fails, the error is logged and the
	 * null bounds go on to convertBounds.
	 */
	private Rectangle getComponentBounds() throws JavaAppException  {
		return uiSafeExecute(new Callable<Rectangle>() {

			@Override
			public Rectangle call() throws Exception {

				Object bounds = Reflection.safeCall(component, "getBounds");

				if (bounds == null) {
					try {
						int x = (Integer)Reflection.getPropertyWithReflection(component, "x", false, 0);
						int y = (Integer)Reflection.getPropertyWithReflection(component, "y", false, 0); 
						int width = (Integer)Reflection.getPropertyWithReflection(component, "width", false, 0); 
						int height = (Integer)Reflection.getPropertyWithReflection(component, "height", false, 0); 

						return new Rectangle(x, y, width, height);
					}
					catch(Exception e) {
						RemoteLogger.error(e);
					}
				}

				return Swt.convertBounds(bounds);
			}
		});
	}

	/**
	 * Relative to the component itself, so only the size is kept and the origin is (0,0); for
	 * example, bounds (15,30,100,20) give (0,0,100,20). Click, drag and captureImages add this
	 * origin to their coordinates, so it matters where an overriding class returns a nonzero
	 * origin.
	 */
	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		Rectangle componentBounds = getComponentBounds();

		return new Rectangle(0, 0, componentBounds.width, componentBounds.height);
	}

	/**
	 * Starts from the relative rectangle and shifts it by the parent position. When the parent
	 * wraps the same component, the parent's relative origin is subtracted; otherwise this
	 * component's own x and y from getComponentBounds are added. For example, a control at (15,30)
	 * of size 100x20 under a different parent yields (15,30,100,20). With no parent, the relative
	 * rectangle is returned unchanged.
	 */
	@Override
	public Rectangle getParentRelativeBounds() throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {

			@Override
			public Rectangle call() throws Exception {

				AutomatableSwtComponent parent = getParent();

				Rectangle bounds = getComponentRelativeBounds();

				if (parent != null) {
					if (parent.getComponent() == component) {
						Rectangle parentComponentRelativeBounds = parent.getComponentRelativeBounds();

						bounds.x -= parentComponentRelativeBounds.x;
						bounds.y -= parentComponentRelativeBounds.y;
					} else {
						Rectangle componentBounds = getComponentBounds();

						bounds.x += componentBounds.getX();
						bounds.y += componentBounds.getY();
					}
				}

				return bounds;
			}
		});
	}

	/**
	 * Sums parent-relative offsets up the wrapper chain until getParent returns null. For example,
	 * a button at (15,30) in a composite at (5,5) in a shell with no Widget parent gives 15+5+0
	 * and 30+5+0, so (20,35).
	 */
	@Override
	public Rectangle getWindowRelativeBounds() throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {

			@Override
			public Rectangle call() throws Exception {

				Rectangle bounds = getParentRelativeBounds();

				AutomatableSwtComponent current = getParent(); 

				while (current != null) {
					Rectangle currentBounds = current.getParentRelativeBounds();

					bounds.x += currentBounds.getX();
					bounds.y += currentBounds.getY();

					current = current.getParent();
				}

				return bounds;
			}
		});
	}

	// Automatable overrides

	@Override
	public String[] getAttributeNames() {
		// The first matching test decides the attribute set, checking Button, then text controls,
		// then shells. Since hasTextAttribute also matches Button, only a Label reaches the second
		// branch.
		if (Swt.BUTTON_CLASS.isInstance(component))
			return XATTR_BUTTONS;

		if (hasTextAttribute())
			return XATTR_TEXT_CONTROLS;

		if (Swt.SHELL_CLASS.isInstance(component))
			return XATTR_FRAMES;

		return XATTR_NAME_POSITION_SIZE;
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {

		// A name outside this component's attribute set gives an empty string without entering
		// uiSafeExecute.
		if (!hasAttribute(name))
			return "";

		return uiSafeExecute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// Each geometry attribute recomputes the window-relative bounds, so reading x and
				// then y walks the parent chain twice.
				if (name.equals("name")) {
					return getName();
				} else if (name.equals("x")) {
					return Integer.toString(getWindowRelativeBounds().x);
				} else if (name.equals("y")) {
					return Integer.toString(getWindowRelativeBounds().y);
				} else if (name.equals("width")) {
					return Integer.toString(getWindowRelativeBounds().width);
				} else if (name.equals("height")) {
					return Integer.toString(getWindowRelativeBounds().height);
				} else if (name.equals("enabled")) {
					return Boolean.toString(isEnabled());
				} else if (name.equals("background")) {
					return getBackground();
				} else if (name.equals("foreground")) {
					return getForeground();
				}

				String value = "";

				// Text is read from Buttons and Labels only; a null or empty getText falls back to
				// the tool tip text, and if that is null too, the value stays empty.
				if (name.equals("text")) {
					if (Swt.BUTTON_CLASS.isInstance(component) || Swt.LABEL_CLASS.isInstance(component)) {
						Object getTextResult = Reflection.safeCall(component, "getText");
						if (getTextResult == null || getTextResult.toString().isEmpty())
							getTextResult = Reflection.safeCall(component, "getToolTipText");

						if (getTextResult != null) {
							value = getTextResult.toString();
						}
					}
				} else if (name.equals("title")) {
					// Title applies to shells only and comes from getText.
					if (Swt.SHELL_CLASS.isInstance(component)) {
						Object getTextResult = Reflection.safeCall(component, "getText");

						if (getTextResult != null) {
							value = getTextResult.toString();
						}
					}
				} else if (name.equals("selected")) {
					// Selected applies to Buttons only and is the toString of getSelection, such
					// as "true".
					if (Swt.BUTTON_CLASS.isInstance(component)) {
						Object selection = Reflection.safeCall(component, "getSelection");  

						if (selection != null) {
							value = selection.toString();
						} 
					}
				}

				return value != null ? value : "";
			}
		});
	}

	/**
	 * Reads the style field with a default of 0; a non-Number result also gives 0, so
	 * isPasswordField then sees no flags.
	 */
	private int getStyle() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {

				Object style = Reflection.getPropertyWithReflection(component, "style", true, 0); 

				if (style instanceof Number)
					return ((Number)style).intValue();
				else
					return 0;
			}
		});
	}

	/**
	 * This wrapper never reports multiple selection, so a left click here always calls
	 * select(true); a true result from an overriding class enables the ctrl toggle and shift
	 * extend branches in click.
	 */
	public boolean isMultiSelectable() {
		return false;
	}

	@Override
	public boolean isPasswordField() throws JavaAppException {

		return uiSafeExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				try {
					// Tests the PASSWORD style bit. Any failure counts as not a password field.
					return (getStyle() & Swt.PASSWORD) != 0;
				} catch (Exception e) {
					return false;
				}
			}
		});
	}

	/**
	 * Only Buttons and Labels expose text; getAttributeNames and the text branch of
	 * getAttributeValue use the same pair.
	 */
	@Override
	protected boolean hasTextAttribute() {
		return Swt.BUTTON_CLASS.isInstance(component) || Swt.LABEL_CLASS.isInstance(component);
	}

	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException {

		return uiSafeExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// A Boolean getEditable result decides. Otherwise the component counts as editable
				// when its class has a setText(String) method, and as not editable when that
				// lookup throws, which is logged at debug level.
				Object callResult = Reflection.safeCall(component, "getEditable");
					
				if (callResult instanceof Boolean)
					return (Boolean) callResult;

				try {
					Reflection.getMethod(component.getClass(), "setText", String.class);
					return true;
				}
				catch (Exception e) {
					RemoteLogger.debug(e);
				}

				return false;
			}
		});
	}

	/**
	 * Unlike the static isVisible, a null or non-Boolean result counts as visible here.
	 */
	@Override
	public boolean isVisible() throws JavaAppException  {
		return uiSafeExecute(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {

				Object result = Reflection.safeCall(component, "isVisible");

				if (result instanceof Boolean)
					return (Boolean)result;

				return true;
			}
		});
	}

	@Override
	public AutomationTarget getDragEventTarget(final Point offset) throws JavaAppException {
		return uiSafeExecute(new Callable<AutomationTarget>() {

			@Override
			public AutomationTarget call() throws Exception {

				// An offset inside this component's relative size targets the component directly;
				// for example, (40,10) on a 100x20 component. An offset outside it, such as
				// (120,10), is rebased on the top-most Control reachable through Widget parents.
				Rectangle referenceAutomatableBounds = getComponentRelativeBounds();

				if (offset.x >= 0 && offset.x < referenceAutomatableBounds.width &&
						offset.y >= 0 && offset.y < referenceAutomatableBounds.height)
					return new AutomationTarget(AutomatableSwtComponent.this, offset.x, offset.y);

				// The point is outside the bounds of this component. We will need to resolve the target.
				// Walk up to the top-most control, converting the offset into its coordinates.

				Point absoluteOffset = new Point(referenceAutomatableBounds.x + offset.x, referenceAutomatableBounds.y + offset.y);
				Object currentComponent = getComponent();

				// Each step adds the current control's location in its parent, moving the offset
				// into the parent's coordinates; for example, (120,10) on a control at (30,40)
				// becomes (150,50). The walk stops at a non-Control or at a control with no Widget
				// parent, and that widget's wrapper resolves the click target.
				while (Swt.CONTROL_CLASS.isInstance(currentComponent) && getComponentParent(currentComponent) != null) {
					Object location = Reflection.safeCall(currentComponent, "getLocation");
					Integer x = (Integer)Reflection.getPropertyWithReflection(location, "x", false, null);
					Integer y = (Integer)Reflection.getPropertyWithReflection(location, "y", false, null);

					absoluteOffset.translate(x, y);

					currentComponent = getComponentParent(currentComponent);
				}

				return automatableFromComponent(currentComponent).getClickEventTarget(absoluteOffset);
			}
		});
	}

	/**
	 * Guards the input methods: calling them from the display thread throws RuntimeException,
	 * because they hand work to that thread and, in click and sendKey, wait on it.
	 */
	protected static void assertNotUIThread() {
		if (Swt.isDisplayThread())
			throw new RuntimeException("This action cannot be run from the UI thread.");
	}

	protected Object getDisplay() {
		return getDisplay(component);
	}
	protected static Object getDisplay(Object component) {
		return Reflection.safeCall(component, "getDisplay");
	}

	/**
	 * Sends a bare event of the given type to the wrapped component, with no confirmation flag.
	 */
	protected void sendEvent(int eventType) throws JavaAppException {
		sendEvent(component, null, eventType, null);
	}

	/**
	 * Notifies the widget's listeners on the display thread, asynchronously. A null event is
	 * replaced by one built for the widget with zero fields; the confirmation flag, if given, is
	 * set only after notifyListeners returns without throwing.
	 */
	private static void sendEvent(final Object widget, final Object event, final int eventType, final AtomicBoolean eventPushConfirmation) throws JavaAppException {

		assertNotUIThread();

		final AtomicReference<Throwable> error = new AtomicReference<Throwable>();

		try {
			final Object finalEvent = event != null ? event : Swt.createEvent(widget, widget, getDisplay(widget), eventType, 0, 0, (char)0, 0, 0, 0);

			// Thread.interrupted clears the flag and aborts before posting, so an interrupted
			// caller queues nothing.
			if (Thread.interrupted())
				throw new InterruptedException();

			Swt.asyncExecuteOnDisplayThread(new Runnable() {

				@Override
				public void run() {
					try {
						Reflection.call(widget, "notifyListeners", int.class, eventType, Swt.EVENT_CLASS, finalEvent);

						if (eventPushConfirmation != null)
							eventPushConfirmation.set(true);
					}
					catch (Throwable e) {
						error.set(e);
					}
				}
			});

			// The runnable's error is read once, right after posting; any Throwable caught here,
			// including this one, leaves wrapped as JavaAppException.
			if (error.get() != null)
				throw error.get();
		} catch (Throwable e) {
			throw JavaAppException.wrap(e);
		} 
	}

	/**
	 * Builds a key event whose stateMask, keyCode and keyChar fill the modifier and key positions
	 * of Swt.createEvent, with zero button and coordinates.
	 */
	private static Object newKeyEvent(Object widget, int type, int keyCode, char keyChar, int stateMask) throws Exception {
		return Swt.createEvent(widget, widget, getDisplay(widget), type, stateMask, keyCode, keyChar, 0, 0, 0);
	}


	@Override
	public void sendKey(AutomatableKey automatableKey, boolean shift, boolean alt, boolean ctrl, boolean forceFocus) throws JavaAppException {
		try {
			// Order: optionally focus, map the key, post modifier presses, then the key press and
			// release, then modifier releases, and finally wait for dispatch.
			assertNotUIThread();

			if (forceFocus)
				getFocus();

			SwtAutomatableKey swtKey = SwtAutomatableKey.fromAutomatableKey(automatableKey);
			final SwtAutomatableKey.KeyCombo keyCombo = swtKey.getKeyCombo();
			final Object display = getDisplay();
			final Method eventPost = Reflection.getMethod(Swt.DISPLAY_CLASS, "post", Swt.EVENT_CLASS);
			// Posted keys come back as native events, which count as injected until dispatched
			SwtEventCapture.postingKeys = true;

			// Display.post puts GDK events on the display's queue, which is safe only on its thread.
			uiSafeExecute(new Callable<Object>() { public Object call() throws Exception {
			// Modifiers are pressed in the order Ctrl, Alt, Shift, and each press carries only the
			// modifiers already down. With ctrl and shift, the Ctrl press has mask 0 and the Shift
			// press has mask CTRL. The key itself and all releases carry the full mask.
			int stateMask = 0;
			if (ctrl || keyCombo.isCtrl()) {
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyDown, Swt.CTRL, (char)0, stateMask));
		    	stateMask |= Swt.CTRL;
		    }
		    if (alt || keyCombo.isAlt()) {
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyDown, Swt.ALT, (char)0, stateMask));
		    	stateMask |= Swt.ALT;
		    }
		    if (shift || keyCombo.isShift()) {
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyDown, Swt.SHIFT, (char)0, stateMask));
		    	stateMask |= Swt.SHIFT;
		    }		    

		    // Only the shift argument upper-cases the char; a shift that comes from the key combo
		    // leaves the char as mapped.
		    char c = shift ? Character.toUpperCase(keyCombo.getKeyChar()) : keyCombo.getKeyChar();

		    eventPost.invoke(display, newKeyEvent(component, Swt.KeyDown, keyCombo.getKeyCode(), c, stateMask));
		    eventPost.invoke(display, newKeyEvent(component, Swt.KeyUp, keyCombo.getKeyCode(), c, stateMask));

		    if (ctrl || keyCombo.isCtrl())
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyUp, Swt.CTRL, (char)0, stateMask));
		    if (alt || keyCombo.isAlt())
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyUp, Swt.ALT, (char)0, stateMask));
		    if (shift || keyCombo.isShift())
		    	eventPost.invoke(display, newKeyEvent(component, Swt.KeyUp, Swt.SHIFT, (char)0, stateMask));
			return null;
			}});

		    // The display runs syncExec jobs only when no native event is pending, so the posted
		    // keys have been dispatched once this returns.
		    Swt.syncExecuteOnDisplayThread(new Runnable() { public void run() {} });
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		} finally {
			// The flag is cleared in finally, so a failed post does not leave later native events
			// counted as injected.
			SwtEventCapture.postingKeys = false;
		}	    
	}

	/**
	 * Builds a mouse event for the widget, carrying item, button, state mask and position, and
	 * sends it through sendEvent.
	 */
	private static void sendMouseEvent(Object widget, Object item, int button, int stateMask, int eventType, int x, int y, AtomicBoolean clickSentConfirmation) throws JavaAppException { 
		try {
			Object event = Swt.createEvent(widget, item, getDisplay(widget), eventType, stateMask, 0, (char)0, button, x, y);

			sendEvent(widget, event, eventType, clickSentConfirmation);
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		}
	}

	@Override
	public void click(AutomatableClick clickType, int x, int y, boolean shift, boolean alt, boolean ctrl, final AtomicBoolean clickSentConfirmation) throws JavaAppException {

		assertNotUIThread();

		final Rectangle bounds = getComponentRelativeBounds();

		// Clamps the point into the component, then adds the relative origin. With width 100, x
		// 150 becomes 99 and x -5 becomes 0; a zero width clamps any x to 0.
		final int componentRelativeX = Math.max(Math.min(x, bounds.width - 1), 0) + bounds.x;
		final int componentRelativeY = Math.max(Math.min(y, bounds.height - 1), 0) + bounds.y;

		// Left and double click use button 1, middle uses 2 and right uses 3; any other click type
		// leaves 0.
		int mouseButton = 0;

		if (clickType == AutomatableClick.LEFT)
			mouseButton = 1;
		else if (clickType == AutomatableClick.DOUBLE_CLICK)
			mouseButton = 1;
		else if (clickType == AutomatableClick.MIDDLE)
			mouseButton = 2;
		else if (clickType == AutomatableClick.RIGHT)
			mouseButton = 3;

		int stateMask = 0;

		if (shift)
			stateMask |= Swt.SHIFT;

		if (alt)
			stateMask |= Swt.ALT;

		if (ctrl)
			stateMask |= Swt.CTRL;

		// Events go to the Control with the item carried in the event when this wrapper is an
		// IAutomatableItem; with no Control, the raw component receives them.
		final Object control = getControl();
		final Object widget = control != null ? control : component;
		final Object item  = (this instanceof IAutomatableItem) ? ((IAutomatableItem)this).getItem() : null;

		// Enter and move precede the press, so listeners see the pointer arrive first.
		sendMouseEvent(widget, item, 0, 0, Swt.MouseEnter, componentRelativeX, componentRelativeY, null);

		sendMouseEvent(widget, item, 0, 0, Swt.MouseMove, componentRelativeX, componentRelativeY, null);

		// An Activate event is posted before focus is set and the button is pressed.
		sendEvent(Swt.Activate);

		// Focus is set synchronously on the display thread before the press, and only when the
		// widget does not already have it.
		Swt.syncExecuteOnDisplayThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!Boolean.TRUE.equals(Reflection.safeCall(widget, "isFocusControl")))
						Reflection.safeCall(widget, "setFocus");
				} catch (Throwable e) {
					RemoteLogger.error(e);
				}
			}
		});

		// MouseDown, and MouseDoubleClick for a double click, carry the caller's confirmation
		// flag, so it is set once a press reaches the listeners; MouseUp never sets it.
		sendMouseEvent(widget, item, mouseButton, stateMask, Swt.MouseDown, componentRelativeX, componentRelativeY, clickSentConfirmation);

		if (clickType == AutomatableClick.DOUBLE_CLICK)
			sendMouseEvent(widget, item, mouseButton, stateMask, Swt.MouseDoubleClick, componentRelativeX, componentRelativeY, clickSentConfirmation);

		sendMouseEvent(widget, item, mouseButton, stateMask, Swt.MouseUp, componentRelativeX, componentRelativeY, null);

		// After the button events, selection is applied. In multi-select, a left click with ctrl
		// toggles, and otherwise it selects and replaces unless shift is held; in single-select it
		// always replaces.
		if (clickType == AutomatableClick.LEFT) {
			if (isMultiSelectable()) {
				if (ctrl) {
					toggleSelected();
				} else {
					select(!shift); // Shift extends the selection instead of replacing it.
				}
			} else {
				select(true);
			}
		} else if (clickType == AutomatableClick.DOUBLE_CLICK){ 
			// Double and right clicks select only in multi-select without ctrl; a double click
			// then sends DefaultSelection at (0,0).
			if (isMultiSelectable() && !ctrl) {
				select(true);
			}

			// Default selection event, which triggers the double-click action for some components
			sendMouseEvent(widget, item, 0, 0, Swt.DefaultSelection, 0, 0, null);
			
		} else if (clickType == AutomatableClick.RIGHT) {
			if (isMultiSelectable() && !ctrl) {
				select(true);
			}

			Swt.syncExecuteOnDisplayThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Converts the clicked point to display coordinates with toDisplay and
						// opens the widget's menu there; failures are logged.
						Point screenCoordinates = Swt.convertPoint(Reflection.safeCall(widget, "toDisplay", int.class, componentRelativeX, int.class, componentRelativeY));

						Reflection.safeCall(widget, "showMenu", int.class, screenCoordinates.x, int.class, screenCoordinates.y);
					} catch (Throwable e) {
						RemoteLogger.error(e);
					}
				}
			});
		}

		// A final move and exit close the sequence, leaving the pointer outside the component.
		sendMouseEvent(widget, item, 0, 0, Swt.MouseMove, componentRelativeX, componentRelativeY, null);

		sendMouseEvent(widget, item, 0, 0, Swt.MouseExit, componentRelativeX, componentRelativeY, null);

	}

	@Override
	public void drag(AutomationTarget dropAutomationTarget) throws Exception {

		assertNotUIThread();

		// The press is at the centre of this component and the release at the drop target's
		// point; each goes to its control with its item, at a point relative to that control.
		AutomatableSwtComponent drop = (AutomatableSwtComponent) dropAutomationTarget.getAutomatable();
		// The press uses button 1 with no modifiers at the centre of the relative bounds; for
		// example, (0,0,80,20) gives (40,10). A drop target point of (5,7) on a component with
		// relative origin (0,0) gives a move and release at (5,7) on the drop widget.
		Rectangle bounds = getComponentRelativeBounds();
		Rectangle dropBounds = drop.getComponentRelativeBounds();
		int dropX = dropBounds.x + dropAutomationTarget.getX();
		int dropY = dropBounds.y + dropAutomationTarget.getY();

		Object control = getControl();
		Object widget = control != null ? control : component;
		Object item = (this instanceof IAutomatableItem) ? ((IAutomatableItem)this).getItem() : null;
		Object dropControl = drop.getControl();
		Object dropWidget = dropControl != null ? dropControl : drop.component;
		Object dropItem = (drop instanceof IAutomatableItem) ? ((IAutomatableItem)drop).getItem() : null;

		sendMouseEvent(widget, item, 1, 0, Swt.MouseDown, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, null);

		sendMouseEvent(dropWidget, dropItem, 0, 0, Swt.MouseMove, dropX, dropY, null);

		sendMouseEvent(dropWidget, dropItem, 1, 0, Swt.MouseUp, dropX, dropY, null);
	}

	// Actions

	@Override
	public void getFocus() throws JavaAppException {
		// Does nothing when there is no Control or when it already has focus. Otherwise it
		// activates the shell, focuses the shell and then forces focus on the control, in that
		// order.
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Object focusComponent = getControl();

				if (focusComponent != null) {
					boolean isFocusControl = (Boolean)Reflection.safeCall(focusComponent, "isFocusControl");

					if (isFocusControl)
						return null;

					Object shell = getShell();
					Reflection.safeCall(shell, "forceActive");
					Reflection.safeCall(shell, "forceFocus");
					Reflection.safeCall(focusComponent, "forceFocus");
				}

				return null;
			}
		});
	}

	@Override
	public void transferFocus() throws JavaAppException {
		// Moves focus from this component to its shell and throws UnsupportedOperationException
		// without a shell. If a Control exists but is not focused, nothing happens; with no
		// Control, the shell is still activated and focused.
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Object shell = getShell();

				if (shell == null)
					throw new UnsupportedOperationException();

				Object focusComponent = getControl();

				if (focusComponent != null) {
					boolean isFocusControl = (Boolean)Reflection.safeCall(focusComponent, "isFocusControl");

					if (!isFocusControl)
						return null;
				}

				Reflection.safeCall(shell, "forceActive");
				Reflection.safeCall(shell, "forceFocus");

				return null;
			}
		});
	}

	/**
	 * This wrapper always reports not selected, so toggleSelected here always selects.
	 */
	public boolean isSelected() throws JavaAppException {
		return false;
	}

	@Override
	public void select(boolean replace) throws JavaAppException {
		// Selection is reported by sending a bare Selection event; the replace flag is not used
		// here.
		assertNotUIThread();
		
		sendEvent(Swt.Selection);
	}

	/**
	 * Does nothing in this wrapper.
	 */
	public void deselect() throws JavaAppException {

	}

	public void toggleSelected() throws JavaAppException {
		// Chooses by current state: a selected component is deselected, otherwise it is selected
		// without replacing, which is how a ctrl click adds to a multi-selection.
		boolean selected = isSelected();

		if (selected)
			deselect();
		else
			select(false);
	}

	@Override
	public void setSize(final int width, final int height) throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// Only shells are resized; for other widgets the call does nothing.
				if (Swt.SHELL_CLASS.isInstance(component)) {
					Reflection.safeCall(component, "setSize", int.class, width, int.class, height);
				}

				return null;
			}
		});
	}

	@Override
	public void setLocation(final int x, final int y) throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// Only shells are moved; for other widgets the call does nothing.
				if (Swt.SHELL_CLASS.isInstance(component)) {
					Reflection.safeCall(component, "setLocation", int.class, x, int.class, y);
				}

				return null;
			}
		});
	}

	@Override
	public void maximise() throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// Only shells are maximised; for other widgets the call does nothing.
				if (Swt.SHELL_CLASS.isInstance(component)) {
					Reflection.safeCall(component, "setMaximized", boolean.class, true);
				}

				return null;
			}
		});
	}

	// Image capture

	static public List<byte[]> captureImages(final List<AutomatableSwtComponent> components) throws Exception {
		// Produces PNG bytes of each wrapper's area. Null entries and wrappers whose component is
		// not a Control are skipped, so the result can be shorter than the input and then no
		// longer matches it by position.
		return uiSafeExecute(new Callable<List<byte[]>>() {

			@Override
			public List<byte[]> call() throws Exception{

				// Obtain widget pixel data
				Map<Object, Object> cache = new HashMap<Object, Object>();
				ArrayList<byte[]> images = new ArrayList<byte[]>();

				try {
					for (AutomatableSwtComponent automatable : components) {

						if (!(automatable instanceof AutomatableSwtComponent))
							continue;

						Object widget = automatable.getComponent();

						if (!Swt.CONTROL_CLASS.isInstance(widget))
							continue;

						Rectangle componentBounds = automatable.getComponentBounds();
						Object image;

						// The cache holds one full-size capture per widget, so several wrappers of
						// the same control copy its screen area only once.
						if (cache.containsKey(widget)) {
							image = cache.get(widget);
						} else {
							// A GC on the widget copies its area from (0,0) into a new image of
							// the component's size; the GC is disposed even when copying fails.
							Object gc = Reflection.newObject(Swt.GC_CLASS, Swt.DRAWABLE_CLASS, widget);
							Object widgetDisplay = getDisplay(widget);

							try {
								image = Reflection.newObject(Swt.IMAGE_CLASS, Swt.DEVICE_CLASS, widgetDisplay, int.class, componentBounds.width, int.class, componentBounds.height);
								Reflection.safeCall(gc, "copyArea", Swt.IMAGE_CLASS, image, int.class, 0, int.class, 0);
							} finally {
								Reflection.safeCall(gc, "dispose");
							}

							cache.put(widget, image);
						}

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						Rectangle bounds = automatable.getComponentRelativeBounds();
						Object subimage = null;

						// When the relative bounds are not the whole component, the region at the
						// relative origin is copied into a subimage. For example, relative
						// (0,20,100,18) on a 100x200 control gives a 100x18 crop starting 20
						// pixels down.
						if (!(bounds.x == 0 && bounds.y == 0 && bounds.width == componentBounds.width && bounds.height == componentBounds.height)) {
							Object gc = Reflection.newObject(Swt.GC_CLASS, Swt.DRAWABLE_CLASS, image);
							Object widgetDisplay = getDisplay(widget);
							try {
								subimage = Reflection.newObject(Swt.IMAGE_CLASS, Swt.DEVICE_CLASS, widgetDisplay, int.class, bounds.width, int.class, bounds.height);

								Reflection.safeCall(gc, "copyArea", Swt.IMAGE_CLASS, subimage, int.class, bounds.x, int.class, bounds.y);
							} finally {
								Reflection.safeCall(gc, "dispose");
							}
						}

						Object croppedImage = subimage != null ? subimage : image;

						// Save the image to the output stream as PNG

						Object loader = Swt.IMAGE_LOADER_CLASS.newInstance();

						Object imageData = Reflection.safeCall(croppedImage, "getImageData");
						// The loader's data field holds an array of ImageData, so the single data
						// object is wrapped in a one-element array.
						Object imageDataArray = Reflection.newArray(Swt.IMAGE_DATA_CLASS, Arrays.asList(imageData));

						Reflection.setPropertyWithReflection(loader, "data", false, imageDataArray);

						// ImageLoader.save writes the encoded bytes into the stream.
						Reflection.safeCall(loader, "save", OutputStream.class, outputStream, int.class, Swt.IMAGE_PNG);
						outputStream.flush();

						images.add(outputStream.toByteArray());

						// Subimages belong to one wrapper and are disposed right away, while full
						// images stay cached until the finally block disposes them.
						if (subimage != null)
							Reflection.safeCall(subimage, "dispose");
					}
				} finally {
					// Clean up allocated images, also when an item fails

					for(Object image : cache.values())
						Reflection.safeCall(image, "dispose");
				}

				return images;
			}
		});
	}

	/**
	 * Factory entry with no known parent; the wrapper then resolves its parent lazily.
	 */
	static public AutomatableSwtComponent automatableFromComponent(Object component) {
		return automatableFromComponent(component, null);
	}

	static public AutomatableSwtComponent automatableFromComponent(Object component, AutomatableSwtComponent parent) {

		// The tests run in order and the first match wins: Tree, then item groups (ToolBar,
		// TabFolder, CTabFolder, Menu), Combo, Table, ProgressBar, then anything
		// AutomatableItemGroupItem.getItemType recognises, with this base wrapper as the fallback.
		if (Swt.TREE_CLASS.isInstance(component))
			return new AutomatableTree(component, parent);

		if (Swt.TOOLBAR_CLASS.isInstance(component) || Swt.TAB_FOLDER_CLASS.isInstance(component) || Swt.CTAB_FOLDER_CLASS.isInstance(component) || Swt.MENU_CLASS.isInstance(component))
			return new AutomatableItemGroup(component, parent);

		if (Swt.COMBO_CLASS.isInstance(component))
			return new AutomatableComboBox(component, parent);

		if (Swt.TABLE_CLASS.isInstance(component))
			return new AutomatableTable(component, parent);

		if (Swt.PROGRESS_BAR_CLASS.isInstance(component))
			return new AutomatableProgressBar(component, parent);

		if (AutomatableItemGroupItem.getItemType(component) != null)
			return new AutomatableItemGroupItem(component, parent);

		return new AutomatableSwtComponent(component, parent);
	}
}
