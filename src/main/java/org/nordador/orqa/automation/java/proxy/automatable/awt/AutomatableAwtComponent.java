/*
 * Wraps an AWT or Swing Component so automation code can read its attributes, work out its bounds
 * and drive it with synthetic focus, mouse, key and drag-and-drop events. The static
 * automatableFromComponent factory picks a wrapper for each component, first by Swing type and
 * then by class names in its hierarchy, and getParent links wrappers upward lazily. Bounds are
 * built by walking parent chains and summing offsets. Input is posted to the component's event
 * queue one event at a time, and each post waits briefly for dispatch. The public input methods
 * must be called off the UI thread, while most reads go through uiSafeExecute.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DropTargetContextPeer;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.UiThreadJobManager;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableDrawnPanel;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableLWCheckbox;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableLWDataSourceListContent;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableLWLabel;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableLWMenuItem;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableLWRadioButtonMenuItem;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableListView;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatablePushButton;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableStatusBar;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableTabBar;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableToolBar;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableVTextField;

public class AutomatableAwtComponent<T extends Component> extends Automatable
{
	/**
	 * Types whose text is treated as fixed, not editable: hasTextAttribute returns true for them
	 * and isTextCurrentlyEditable returns false. Subclasses match too, because both checks use
	 * isAssignableFrom.
	 */
	private static final Class<?>[] STATIC_TEXT_CONTROL_TYPES = new Class<?>[] { JLabel.class, Label.class, AbstractButton.class };
	protected final T component;
	/**
	 * May be null after construction; getParent fills it in on first use and reuses it afterwards.
	 */
	protected AutomatableAwtComponent<?> parent;
	
	/**
	 * A null parent is allowed, since getParent can resolve it later from the AWT hierarchy.
	 * getChildren passes the wrapper that listed the child, so that lookup is skipped.
	 */
	public AutomatableAwtComponent(T component, AutomatableAwtComponent<?> parent)
	{
		this.component = component;
		this.parent = parent;
	}
	
	/**
	 * Synchronized so that concurrent callers cannot race to build and store different parent
	 * wrappers. The parent is wrapped with a null parent of its own, so each step up the chain
	 * resolves itself on demand. It returns null only for a top-level component.
	 */
	@Override
	public synchronized AutomatableAwtComponent<?> getParent()
	{
		if(parent != null)
			return parent;
		
		Container componentParent = component.getParent();
		if(componentParent == null)
			return null;
		
		parent = automatableFromComponent(componentParent, null);
		return parent;
	}
	
	/**
	 * Compares this wrapper's class with the class the factory would choose for the same
	 * component. A wrapper built over a component that the factory would map to a different class
	 * counts as virtual.
	 */
	@Override
	public boolean isVirtualComponent()
	{
		AutomatableAwtComponent<?> rootAutomatable = automatableFromComponent(component, null);
		return !getClass().equals(rootAutomatable.getClass());
	}
	
	protected static void assertNotUIThread()
	{
		UiThreadJobManager.assertNotUIThread();
	}
	
	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException
	{
		// Lists only visible children and passes this wrapper as their parent. A JMenu's popup
		// items are also listed, but only while both the item and its parent are visible, so a
		// closed menu contributes none.
		return uiSafeExecute
		(
			new Callable<List<AutomatableAwtComponent<?>>>()
			{
				@Override
				public List<AutomatableAwtComponent<?>> call() throws Exception
				{
					List<AutomatableAwtComponent<?>> children = new ArrayList<>();
					if(component instanceof Container)
						for(Component child: ((Container)component).getComponents())
							if(child != null && child.isVisible())
								children.add(automatableFromComponent(child, AutomatableAwtComponent.this));
					if(component instanceof JMenu)
						for(Component child: ((JMenu)component).getMenuComponents())
							if(child != null && child.isVisible() && child.getParent().isVisible())
								children.add(automatableFromComponent(child, AutomatableAwtComponent.this));
					
					return children;
				}
			}
		);
	}
	
	@Override
	protected boolean hasTextAttribute()
	{
		for(Class<?> type: STATIC_TEXT_CONTROL_TYPES)
			if(type.isAssignableFrom(component.getClass()))
				return true;
		
		return false;
	}
	
	@Override
	public String[] getAttributeNames()
	{
		// AbstractButton is tested before hasTextAttribute because buttons would also pass that
		// test but carry the larger button attribute set.
		if(component instanceof AbstractButton)
			return XATTR_BUTTONS;
		
		if(hasTextAttribute())
			return XATTR_TEXT_CONTROLS;
		
		if((component instanceof JInternalFrame) || (component instanceof Frame) || (component instanceof Dialog))
			return XATTR_FRAMES;
		
		return XATTR_NAME_POSITION_SIZE;
	}
	
	/**
	 * Keeps the low 24 bits of the packed ARGB value, so alpha is dropped. For example, Color(255,
	 * 128, 0) gives getRGB 0xFFFF8000, which masks to 0xFF8000 and prints "#FF8000". A null color
	 * gives an empty string.
	 */
	public static String colorToHex(Color color)
	{
		if(color == null)
			return "";
		
		return String.format("#%06X", color.getRGB() & 0xFFFFFF);
	}
	
	@Override
	public String getAttributeValue(final String name) throws JavaAppException
	{
		// Names outside the set from getAttributeNames return an empty string without touching the
		// UI.
		if(!hasAttribute(name))
			return "";
		
		return uiSafeExecute
		(
			new Callable<String>()
			{
				@Override
				public String call() throws Exception
				{
					if(name.equals("name"))
					{
						// Hides names that NameCheck classes as system generated, so only names
						// set on purpose are reported.
						return ((!NameCheck.isNameSystemGenerated(component)) && (component.getName()) != null? component.getName(): "");
					}
					else if(name.equals("x"))
					{
						// The position and size attributes all come from getWindowRelativeBounds,
						// so x and y are offsets from the top of the wrapper chain, not from the
						// direct parent.
						return Integer.toString(getWindowRelativeBounds().x);
					}
					else if(name.equals("y"))
					{
						return Integer.toString(getWindowRelativeBounds().y);
					}
					else if(name.equals("width"))
					{
						return Integer.toString(getWindowRelativeBounds().width);
					}
					else if(name.equals("height"))
					{
						return Integer.toString(getWindowRelativeBounds().height);
					}
					else if(name.equals("enabled"))
					{
						return Boolean.toString(component.isEnabled());
					}
					else if(name.equals("background"))
					{
						return colorToHex(component.getBackground());
					}
					else if(name.equals("foreground"))
					{
						return colorToHex(component.getForeground());
					}
					else
					{
						String value = "";
						if(name.equals("text"))
						{
							// For buttons and Swing labels, an empty or null text falls back to
							// the tooltip. AWT Label has no tooltip, so it has no fallback.
							if(component instanceof AbstractButton)
							{
								value = ((AbstractButton)component).getText();
								if(value == null || value.isEmpty())
									value = ((AbstractButton)component).getToolTipText();
							}
							else if(component instanceof JLabel)
							{
								value = ((JLabel)component).getText();
								if(value == null || value.isEmpty())
									value = ((JLabel)component).getToolTipText();
							}
							else if(component instanceof Label)
							{
								value = ((Label)component).getText();
							}
						}
						else if(name.equals("title"))
						{
							if(component instanceof JInternalFrame)
								value = ((JInternalFrame)component).getTitle();
							else if(component instanceof Frame)
								value = ((Frame)component).getTitle();
							else if(component instanceof Dialog)
								value = ((Dialog)component).getTitle();
						}
						else
						{
							// "selected" has a value only for buttons. Any other case leaves the
							// empty default.
							if(name.equals("selected") && component instanceof AbstractButton)
								value = Boolean.toString(((AbstractButton)component).isSelected());
						}
						
						// Every path returns non-null, because null titles or texts become an
						// empty string here.
						return (value != null? value: "");
					}
				}
			}
		);
	}
	
	@Override
	public void setSize(int width, int height) throws JavaAppException
	{
		getComponent().setSize(width, height);
	}
	
	@Override
	public void setLocation(int x, int y) throws JavaAppException
	{
		getComponent().setLocation(x, y);
	}
	
	@Override
	public void maximise() throws JavaAppException
	{
		// Only Frame supports maximising. Dialogs and internal frames throw
		// UnsupportedOperationException.
		if(!(getComponent() instanceof Frame))
			throw new UnsupportedOperationException();
		
		Frame frame = (Frame)getComponent();
		// ORs MAXIMIZED_BOTH into the current state, so the other state bits stay as they were.
		frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
	}
	
	@Override
	public T getComponent()
	{
		return component;
	}
	
	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Rectangle>()
			{
				@Override
				public Rectangle call() throws Exception
				{
					// The origin is always 0,0 in this class. Subclasses that stand for a part of
					// a component can override this, and click, drag and captureImages all read
					// the origin from here.
					return new Rectangle(0, 0, component.getWidth(), component.getHeight());
				}
			}
		);
	}
	
	@Override
	public Rectangle getParentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Rectangle>()
			{
				@Override
				public Rectangle call() throws Exception
				{
					AutomatableAwtComponent<?> parent = getParent();
					Rectangle bounds = getComponentRelativeBounds();
					
					// Three cases. With no parent, the offset runs up to the very top. With a
					// parent over a different component, the offset is taken from their nearest
					// common ancestor. With a parent over the same component (a wrapped part of
					// it), the parent's own origin is subtracted.
					if(parent == null || parent.getComponent() != component)
					{
						Component commonRootComponent = parent != null ? getCommonRootComponent(parent.getComponent(), component) : null;
						if(commonRootComponent == null)
						{
							// With no common ancestor, getRelativeBounds climbs until null, so the
							// location of every ancestor, the top-level one included, is added.
							Rectangle componentWindowRelativeBounds = getRelativeBounds(null, component);
							bounds.x += componentWindowRelativeBounds.x;
							bounds.y += componentWindowRelativeBounds.y;
						}
						else
						{
							Rectangle parentComponentCommonBounds = getRelativeBounds(commonRootComponent, parent.getComponent());
							Rectangle componentCommonBounds = getRelativeBounds(commonRootComponent, component);
							// For example, with the parent at 10,10 and this component at 30,40,
							// both measured in the common root, the result is shifted by 20,30.
							bounds.x += (componentCommonBounds.x - parentComponentCommonBounds.x);
							bounds.y += (componentCommonBounds.y - parentComponentCommonBounds.y);
						}
					}
					else
					{
						Rectangle parentComponentRelativeBounds = parent.getComponentRelativeBounds();
						bounds.x -= parentComponentRelativeBounds.x;
						bounds.y -= parentComponentRelativeBounds.y;
					}
					
					return bounds;
				}
			}
		);
	}
	
	/**
	 * Adds the child's own location and that of each ancestor, stopping before the given parent.
	 * For example, a child at 3,4 inside a panel at 10,0 inside the root gives 13,4 relative to
	 * the root. If the parent is null or is not an ancestor, the climb runs to the top.
	 */
	private static Rectangle getRelativeBounds(Component parent, Component child)
	{
		Rectangle bounds = new Rectangle(0, 0, child.getWidth(), child.getHeight());
		Component current = child;
		
		while(current != parent && current != null)
		{
			Rectangle currentBounds = current.getBounds();
			bounds.x += currentBounds.x;
			bounds.y += currentBounds.y;
			current = current.getParent();
		}
		
		return bounds;
	}
	
	/**
	 * Climbs to the outermost ancestor. The component itself is returned when it has no parent.
	 */
	public static Component getRootComponent(Component component)
	{
		while(component.getParent() != null)
			component = component.getParent();

		return component;
	}
	
	/**
	 * Tries the parent and then each of its ancestors, returning the first that is the child or
	 * one of the child's ancestors, which is the nearest shared ancestor. It returns null when the
	 * two sit in separate trees. The cost grows with the product of both depths.
	 */
	private static Component getCommonRootComponent(Component parent, Component child)
	{
		Component rootCandidate = parent;
		while(rootCandidate != null)
		{
			Component childAncestor = child;
			while(childAncestor != null)
			{
				if(childAncestor ==  rootCandidate)
					return rootCandidate;
				childAncestor = childAncestor.getParent();
			}
			
			rootCandidate = rootCandidate.getParent();
		}
		
		return null;
	}
	
	@Override
	public Rectangle getWindowRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Rectangle>()
			{
				@Override
				public Rectangle call() throws Exception
				{
					// Starts from the offset within the direct parent and adds each ancestor
					// wrapper's parent-relative offset. For example, 5,5 inside a parent at 10,20
					// inside a root at 0,0 gives 15,25.
					Rectangle bounds = getParentRelativeBounds();
					AutomatableAwtComponent<?> current = getParent();
					while(current != null)
					{
						Rectangle currentBounds = current.getParentRelativeBounds();
						bounds.x += currentBounds.getX();
						bounds.y += currentBounds.getY();
						current = current.getParent();
					}
					
					return bounds;
				}
			}
		);
	}
	
	/**
	 * Static, so other wrappers can focus a component without an instance.
	 */
	protected static void getComponentFocus(final Component component) throws JavaAppException
	{
		uiSafeExecute
		(
			new Callable<Object>()
			{
				@Override
				public Object call()
				{
					component.requestFocus();
					return null;
				}
			}
		);
		
		// After the focus request, a FOCUS_GAINED event is also posted straight to the component's
		// queue. This does not wait for the request itself to complete.
		EventQueue queue = AwtTools.getApplicationEventQueue(component);
		queue.postEvent(new FocusEvent(component, FocusEvent.FOCUS_GAINED));
	}
	
	@Override
	public void getFocus() throws JavaAppException
	{
		assertNotUIThread();
		getComponentFocus(component);
	}
	
	@Override
	public void transferFocus() throws JavaAppException
	{
		assertNotUIThread();
		uiSafeExecute
		(
			new Callable<Object>()
			{
				@Override
				public Object call()
				{
					component.transferFocus();
					return null;
				}
			}
		);
	}
	
	@Override
	public void select(boolean replace) throws JavaAppException
	{
		assertNotUIThread();
		// Focuses first, then left-clicks at offset 0,0. click clamps that offset into the bounds,
		// so the click lands on the top-left pixel of the bounds.
		getFocus();
		click(AutomatableClick.LEFT, 0, 0, false, false, false, null);
	}
	
	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					try
					{
						// The superclass result is returned unchanged whenever it succeeds. Only
						// its unsupported-operation failure, identified by the display name of the
						// wrapped exception, leads to the fallback below.
						return AutomatableAwtComponent.super.getValue();
					}
					catch(JavaAppException e)
					{
						if(e.getExceptionClassDisplayName().equals(UnsupportedOperationException.class.getSimpleName()))
						{
							try
							{
								// For one class matched by name, the value is the left and right
								// text properties read by reflection and joined with a space. A
								// reflection failure is logged, then the operation is reported as
								// unsupported.
								if(Reflection.instanceOf(component, false, "murex.ui.components.fields.RoundCounter"))
									return Reflection.getPropertyWithReflection(component, "leftText", false, "") + " " + Reflection.getPropertyWithReflection(component, "rightText", false, "");
							}
							catch(Exception e1)
							{
								RemoteLogger.error(e1);					
							}
							
							throw new UnsupportedOperationException();
						}
						else
						{
							throw e;
						}
					}
				}
			}			
		);
	}
	
	@Override
	public boolean hasStringValue()
	{
		// Mirrors the getValue fallback, but here only the exact class name matches, because the
		// canonical name of the runtime class is compared.
		boolean hasStringValue = super.hasStringValue();
		if(!hasStringValue)
		{
			String className = component.getClass().getCanonicalName();
			if("murex.ui.components.fields.RoundCounter".equals(className))
				hasStringValue = true;
		}
		
		return hasStringValue;
	}
	
	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					try
					{
						// The checks run in order: fixed-text types say no; otherwise a reflective
						// isEditable is used when available; failing that, editability is inferred
						// from a public setText(String). Any other failure, such as a missing
						// setText, gives false.
						for(Class<?> type: STATIC_TEXT_CONTROL_TYPES)
							if(type.isAssignableFrom(component.getClass()))
								return false;
						
						try
						{
							return (boolean)Reflection.call(component, "isEditable");
						}
						catch(Exception e)
						{
							RemoteLogger.debug(e);
						}
						
						component.getClass().getMethod("setText", String.class);
						return true;
					}
					catch(Exception e)
					{
						return false;
					}
				}
			}
		);
	}

	@Override
	public boolean isVisible() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					// A component counts as visible only if it and every ancestor are visible. The
					// self-parent check stops a loop if a component reports itself as its own
					// parent.
					Component currentComponent = component;
					while(currentComponent != null)
					{
						if(!currentComponent.isVisible())
							return false;

						currentComponent = (currentComponent.getParent() != currentComponent? currentComponent.getParent(): null);
					}

					return true;
				}
			}
		);
	}

	@Override
	public boolean isPasswordField() throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					try
					{
						// A JPasswordField, or any component whose wrapper name contains
						// "password" in any case. If reading the name throws, the error is logged
						// and the result is false.
						return (component instanceof JPasswordField || getName().toLowerCase().contains("password"));
					}
					catch(Exception e)
					{
						RemoteLogger.error(e);
					}
					return false;
				}
			}
		);
	}
	
	private static void sendMouseEvent(Component component, int button, int modifiers, int action, int clickCount, int x, int y, boolean popupTrigger, final AtomicBoolean clickSentConfirmation) throws InterruptedException
	{
		// The event is stamped with the current time, and its coordinates are relative to the
		// component.
		MouseEvent event = new MouseEvent(component, action, System.currentTimeMillis(), modifiers, x, y, clickCount, popupTrigger, button);
		sendEvent(event, component, clickSentConfirmation);
	}
	
	@Override
	public void click(AutomatableClick clickType, int x, int y, boolean shift, boolean alt, boolean ctrl, final AtomicBoolean clickSentConfirmation) throws JavaAppException
	{
		assertNotUIThread();
		
		Rectangle bounds = getComponentRelativeBounds();
		// Clamps the offset into the bounds. With a width of 100, x = 150 becomes 99 and x = -5
		// becomes 0. The bounds origin is then added, which is 0,0 here but can be shifted by an
		// override.
		x = Math.max(Math.min(x, bounds.width - 1), 0);
		y = Math.max(Math.min(y, bounds.height - 1), 0);
		x += (int)bounds.getX();
		y += (int)bounds.getY();
		
		int clickCount = 0;
		int mouseButton = 0;
		int buttonMask = 0;
		int buttonDownMask = 0;
		boolean popupTrigger = false;
		
		// Each press carries the button mask plus the matching down mask. An unrecognised click
		// type leaves clickCount at 0, so only the move, enter and exit events are sent.
		if(clickType == AutomatableClick.LEFT)
		{
			mouseButton = MouseEvent.BUTTON1;
			buttonMask = MouseEvent.BUTTON1_MASK;
			buttonDownMask = MouseEvent.BUTTON1_DOWN_MASK;
			clickCount = 1;
		}
		else if(clickType == AutomatableClick.DOUBLE_CLICK)
		{
			mouseButton = MouseEvent.BUTTON1;
			buttonMask = MouseEvent.BUTTON1_MASK;
			buttonDownMask = MouseEvent.BUTTON1_DOWN_MASK;
			clickCount = 2;
		}
		else if(clickType == AutomatableClick.MIDDLE)
		{
			mouseButton = MouseEvent.BUTTON2;
			buttonMask = MouseEvent.BUTTON2_MASK;
			buttonDownMask = MouseEvent.BUTTON2_DOWN_MASK;
			clickCount = 1;
		}
		else if(clickType == AutomatableClick.RIGHT)
		{
			mouseButton = MouseEvent.BUTTON3;
			buttonMask = MouseEvent.BUTTON3_MASK;
			buttonDownMask = MouseEvent.BUTTON3_DOWN_MASK;
			// A right click flags the press and release as popup triggers, while its CLICKED event
			// is sent with the flag off.
			popupTrigger = true;
			clickCount = 1;
		}
		
		int modifiers = 0;
		// Each modifier sets both the old-style mask and the extended down mask.
		if(shift)
			modifiers |= (InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK);
		if(alt)
			modifiers |= (InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK);
		if(ctrl)
			modifiers |= InputEvent.CTRL_MASK | InputEvent.CTRL_DOWN_MASK;
		
		try
		{
			// Move the pointer over the component before pressing
			sendMouseEvent(component, MouseEvent.NOBUTTON, modifiers, MouseEvent.MOUSE_MOVED, 0, x, y, false, null);
			// The pointer is moved and entered before any press, and exited after the last click,
			// to frame the clicks with hover events.
			sendMouseEvent(component, MouseEvent.NOBUTTON, modifiers, MouseEvent.MOUSE_ENTERED, 0, x, y, false, null);
			
			for(int currentClick = 1; currentClick <= clickCount; currentClick++)
			{
				// The click count rises on each round, so a double click sends a second press with
				// count 2. The caller's confirmation flag is passed only with the final press, so
				// it is set once the last press has been posted.
				sendMouseEvent(component, mouseButton, modifiers | buttonMask | buttonDownMask, MouseEvent.MOUSE_PRESSED, currentClick, x, y, popupTrigger, currentClick == clickCount ? clickSentConfirmation : null);
				sendMouseEvent(component, mouseButton, modifiers | buttonMask, MouseEvent.MOUSE_RELEASED, currentClick, x, y, popupTrigger, null);
				// No CLICKED event is sent to menu items. They get only the press and release.
				if(!(component instanceof JMenuItem))
					sendMouseEvent(component, mouseButton, modifiers | buttonMask, MouseEvent.MOUSE_CLICKED, currentClick, x, y, false, null);
			}
			
			// The exit event carries no modifiers.
			sendMouseEvent(component, MouseEvent.NOBUTTON, 0, MouseEvent.MOUSE_EXITED, 0, x, y, false, null);
			
			component.repaint();
		}
		catch(InterruptedException e)
		{
			// An interrupt stops the remaining events, restores the thread's interrupt flag and
			// returns without an error.
			Thread.currentThread().interrupt();
		}
	}
	
	private static void sendEvent(AWTEvent event, Component eventTarget, AtomicBoolean eventPushConfirmation) throws InterruptedException
	{
		// Checks for a pending interrupt before posting, which also clears the flag. Interrupted
		// calls therefore surface as InterruptedException, which callers turn back into an
		// interrupt flag.
		assertNotUIThread();
		if(Thread.interrupted())
			throw new InterruptedException();
		
		final EventQueue queue = AwtTools.getApplicationEventQueue(eventTarget);
		final AtomicBoolean eventPushed = new AtomicBoolean();
		final CountDownLatch dispatchedLock = new CountDownLatch(1);
		// The wait ends when this exact event is dispatched, or when any later event arrives after
		// the post while no event with this ID is still queued. The listener removes itself on the
		// first match.
		final AWTEventListener eventListener = new AWTEventListener()
		{
			@Override
			public void eventDispatched(AWTEvent e)
			{
				if(e == event || (eventPushed.get() && queue.peekEvent(event.getID()) == null))
				{
					Toolkit.getDefaultToolkit().removeAWTEventListener(this);
					dispatchedLock.countDown();
				}
			}
		};
		// The listener is registered before posting so that a fast dispatch cannot be missed. The
		// Long.MAX_VALUE mask selects every event type.
		Toolkit.getDefaultToolkit().addAWTEventListener(eventListener, Long.MAX_VALUE);
		
		queue.postEvent(event);
		// Set only after posting, so the queue check in the listener cannot fire before this event
		// has been queued.
		eventPushed.set(true);
		if(eventPushConfirmation != null)
			eventPushConfirmation.set(true);
		
		try
		{
			// Waits at most one second. A timeout is not an error: the method returns and the
			// caller moves on to its next event.
			dispatchedLock.await(1000, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			throw new InterruptedException();
		}
		finally
		{
			// Runs even on timeout, so a listener that never matched is removed and does not build
			// up across sends.
			Toolkit.getDefaultToolkit().removeAWTEventListener(eventListener);
		}
	}
	
	private static void sendKeyEvent(Component component, int action, int modifiers, int keyCode, char keyChar) throws InterruptedException
	{
		KeyEvent event = new KeyEvent(component, action, System.currentTimeMillis(), modifiers, keyCode, keyChar);
		sendEvent(event, component, null);
	}
	
	@Override
	public void sendKey(AutomatableKey key, boolean shift, boolean alt, boolean ctrl, boolean forceFocus) throws JavaAppException
	{
		assertNotUIThread();
		AwtAutomatableKey awtKey = AwtAutomatableKey.fromAutomatableKey(key);
		
		int modifiers = 0;
		// The down masks are separate bits, so adding them gives the same result as OR-ing them.
		modifiers += shift ? KeyEvent.SHIFT_DOWN_MASK : 0;
		modifiers += alt ? KeyEvent.ALT_DOWN_MASK : 0;
		modifiers += ctrl ? KeyEvent.CTRL_DOWN_MASK : 0;
		
		if(forceFocus)
			getFocus();
		
		// Key events are sent to the top-level container
		Component parent = component;
		// The events target the outermost ancestor, not the component itself, so focus must
		// already be on the right component, or forceFocus must be set, for the keys to reach it.
		while(parent.getParent() != null)
			parent = parent.getParent();
		
		char keyChar = awtKey.getKeyChar();
		// Shift uppercases a defined character, so 'a' with shift is sent as 'A'.
		if(keyChar != KeyEvent.CHAR_UNDEFINED && (modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0)
			keyChar = Character.toUpperCase(keyChar);
		int keyCode = awtKey.getKeyCode();
		try
		{
			sendKeyEvent(parent, KeyEvent.KEY_PRESSED, modifiers, keyCode, keyChar);
			// A KEY_TYPED event is sent only for keys with a character and no ctrl or alt. It
			// carries VK_UNDEFINED, the code AWT requires on typed events.
			if(keyChar != KeyEvent.CHAR_UNDEFINED && !(ctrl || alt))
				sendKeyEvent(parent, KeyEvent.KEY_TYPED, modifiers, KeyEvent.VK_UNDEFINED, keyChar);
			sendKeyEvent(parent, KeyEvent.KEY_RELEASED, modifiers, keyCode, keyChar);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public void drag(AutomationTarget target) throws Exception
	{
		assertNotUIThread();
		
		// Built ahead of use because the checks below throw them, including from inside the UI
		// job.
		final Exception sourceError = new Exception("Source is not dragable");
		final Exception targetError = new Exception("Target won't accept drop");
		
		if(!(getComponent() instanceof JComponent))
			throw sourceError;
		final JComponent dragComponent = (JComponent)getComponent();
		
		if(!(target.getAutomatable() instanceof AutomatableAwtComponent<?>))
			throw targetError;
		@SuppressWarnings("unchecked")
		AutomatableAwtComponent<?> targetAutomatable = (AutomatableAwtComponent<?>)target.getAutomatable();
		if(!(targetAutomatable.getComponent() instanceof JComponent))
			throw targetError;
		JComponent dropComponent = (JComponent)targetAutomatable.getComponent();
		
		Rectangle dropAutomatableBounds = targetAutomatable.getComponentRelativeBounds();
		// The drop point is the target's bounds origin plus the target offset. The drag starts at
		// this component's bounds origin.
		final Point dropOffset = new Point(dropAutomatableBounds.x + target.getX(), dropAutomatableBounds.y + target.getY());
		Rectangle dragOffset = getComponentRelativeBounds();
		
		uiSafeExecute(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				// The source must have a transfer handler that allows at least one action, and the
				// target must have a DropTarget. Otherwise the drag fails before any event is
				// sent.
				if(dragComponent.getTransferHandler() == null || dragComponent.getTransferHandler().getSourceActions(dragComponent) == TransferHandler.NONE)
					throw sourceError;
				else if(dropComponent.getDropTarget() == null)
					throw targetError;
				return null;
			}
		});
		
		// Only a press is posted on the source. The rest of the drag is played directly through
		// the target's DropTarget below, with no motion events.
		sendMouseEvent(dragComponent, MouseEvent.BUTTON1, MouseEvent.BUTTON1_MASK | MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.MOUSE_PRESSED, 1, dragOffset.x, dragOffset.y, false, null);
		uiSafeExecute(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				final TransferHandler transferHandler = dragComponent.getTransferHandler();
				final int actions = transferHandler.getSourceActions(dragComponent);
				final DropTarget dropTarget = dropComponent.getDropTarget();
				
				final int action;
				// MOVE is preferred over COPY, then REFERENCE. For example, a handler offering
				// COPY_OR_MOVE yields ACTION_MOVE.
				if((actions & TransferHandler.MOVE) != 0)
					action = DnDConstants.ACTION_MOVE;
				else if((actions & TransferHandler.COPY) != 0)
					action = DnDConstants.ACTION_COPY;
				else
					action = DnDConstants.ACTION_REFERENCE;
			
				DropTargetContext dropTargetContext = dropTarget.getDropTargetContext();
			
				// createTransferable is protected on TransferHandler, so it is called by
				// reflection. A null result makes the peer throw InvalidDnDOperationException when
				// the target asks for data.
				final Transferable transferable = (Transferable)Reflection.call(transferHandler, "createTransferable", JComponent.class, dragComponent);
				// A minimal in-process peer: accept, reject and completion calls do nothing,
				// target actions are the drop target's defaults, and the data is always reported
				// as local to this JVM.
				DropTargetContextPeer dropContextPeer = new DropTargetContextPeer()
				{
					@Override
					public void setTargetActions(int actions) {}
					
					@Override
					public int getTargetActions()
					{
						return dropTarget.getDefaultActions();
					}
					
					@Override
					public DropTarget getDropTarget()
					{
						return dropTarget;
					}
					
					@Override
					public DataFlavor[] getTransferDataFlavors()
					{
						return getTransferable().getTransferDataFlavors();
					}
					
					@Override
					public Transferable getTransferable() throws InvalidDnDOperationException
					{
						if(transferable == null)
							throw new InvalidDnDOperationException();
						return transferable;
					}
					
					@Override
					public boolean isTransferableJVMLocal()
					{
						return true;
					}
					
					@Override
					public void acceptDrag(int dragAction) {}
					
					@Override
					public void rejectDrag() {}
					
					@Override
					public void acceptDrop(int dropAction) {}
					
					@Override
					public void rejectDrop() {}
					
					@Override
					public void dropComplete(boolean success) {}
				};
				
				// Attaches the peer to the drop context by reflection. If the first method name is
				// absent, the alternative name is tried.
				try
				{
					Reflection.call(dropTargetContext, "addNotify", DropTargetContextPeer.class, dropContextPeer);
				}
				catch(NoSuchMethodException e)
				{
					Reflection.call(dropTargetContext, "setDropTargetContextPeer", DropTargetContextPeer.class, dropContextPeer);
				}
				
				// dragEnter comes before drop, as in a real gesture, so the target sees the drag
				// begin before the drop. The drop event is marked local.
				dropTarget.dragEnter(new DropTargetDragEvent(dropTargetContext, dropOffset, action, actions));
				dropTarget.drop(new DropTargetDropEvent(dropTargetContext, dropOffset, action, actions, true));
				try
				{
					// Ends the drop as a real one ends, so the context lets go of this drag's
					// transferable; the method's name differs between runtimes, as above.
					Reflection.call(dropTargetContext, "removeNotify");
				}
				catch(NoSuchMethodException e)
				{
					Reflection.call(dropTargetContext, "reset");
				}
				// exportDone is called with the chosen action so the source handler finishes as
				// after a real drop, for example removing moved data.
				Reflection.call(transferHandler, "exportDone", JComponent.class, dragComponent, Transferable.class, transferable, int.class, action);
				
				return null;
			}
		});
	}
	
	private static class NameCheck
	{
		/**
		 * A JPanel's name always counts as generated. A non-Component object never does. Otherwise
		 * the reflected nameExplicitlySet flag decides, with a missing value read as false, that
		 * is, generated. A reflection error is logged and the name is treated as explicit.
		 */
		public static boolean isNameSystemGenerated(Object component)
		{
			try
			{
				if(component instanceof JPanel)
					return true;
				if(!(component instanceof Component))
					return false;
				return !((boolean)Reflection.getPropertyWithReflection(component, "nameExplicitlySet", false, false));
			}
			catch(Exception e)
			{
				RemoteLogger.error(e);
			}
			return false;
		}
	}
	
	@Override
	public boolean isClickable()
	{
		// Glass panes, whether standard or matched by class name, are reported as not clickable.
		if (isGlassPane(getComponent()))
			return false;
		return true;
	}
	
	public static JRootPane getJRootPane(Component component)
	{
		// A JFrame holds its root pane instead of sitting inside one, so it is asked for it
		// directly. Any other component climbs to the nearest JRootPane, itself included, or gets
		// null.
		if (component instanceof JFrame)
			return ((JFrame)component).getRootPane();

		while (component != null)
		{
			if (component instanceof JRootPane)
				return (JRootPane)component;
			else
				component = component.getParent();
		}
		return null;
	}
	
	public static boolean isGlassPane(Component component)
	{
		if (component == null)
			return false;

		JRootPane rootPane = getJRootPane(component);
		// A component is a glass pane when its own root pane names it as the glass pane, or when
		// it matches the custom check.
		if (rootPane != null
				&& rootPane.getGlassPane() == component)
			return true;
		return isCustomGlassPane(component);
	}
	
	public static boolean isCustomGlassPane(Component component)
	{
		if (component == null)
			return false;
		
		String extendedSimpleClassName = getExtendedSimpleClassName(component);
		// Matches on the start of the name from getExtendedSimpleClassName, so any suffix after
		// the prefix still counts.
		if (extendedSimpleClassName.startsWith("GlassMouseGrabProvider$Proxy"))
			return true;
		return false;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public AutomationTarget getDragEventTarget(final Point offset) throws JavaAppException
	{
		return uiSafeExecute
		(
			new Callable<AutomationTarget>()
			{
				@Override
				public AutomationTarget call() throws Exception
				{
					AutomatableAwtComponent<T> referenceAutomatable = AutomatableAwtComponent.this;
					Rectangle referenceAutomatableBounds = referenceAutomatable.getComponentRelativeBounds();
					// An offset inside this component's bounds targets this component directly.
					// For example, with a size of 50 by 20, 10,5 stays here while 60,5 is resolved
					// from the top level.
					if(offset.x >= 0 && offset.x < referenceAutomatableBounds.width && offset.y >= 0 && offset.y < referenceAutomatableBounds.height)
						return new AutomationTarget(referenceAutomatable, offset.x, offset.y);

					Point absoluteOffset = new Point(referenceAutomatableBounds.x + offset.x, referenceAutomatableBounds.y + offset.y);
					Component currentComponent = getComponent();
					// Converts the offset to top-level coordinates by adding the location of this
					// component and of each ancestor below the top level. For example, 60,5 in a
					// component at 100,40 inside a panel at 0,30 becomes 160,75.
					while(currentComponent.getParent() != null)
					{
						Point componentLocation = currentComponent.getLocation();
						absoluteOffset.translate(componentLocation.x, componentLocation.y);
						currentComponent = currentComponent.getParent();
					}

					return AutomatableAwtComponent.automatableFromComponent(currentComponent).getClickEventTarget(absoluteOffset);
				}
			}
		);
	}
	
	public static List<byte[]> captureImages(List<AutomatableAwtComponent<?>> awtNodes) throws Exception
	{
		// The cache is keyed by component, so several wrappers over one component, such as its
		// parts, render it once and are each cropped from the same image.
		Map<Component, BufferedImage> cache = new HashMap<Component, BufferedImage>();
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		
		for(AutomatableAwtComponent<?> automatable: awtNodes)
		{
			if(!(automatable instanceof AutomatableAwtComponent))
				continue;
			
			// A wrapper with this name and exactly one child is replaced by that child, so the
			// image is taken of the content, not the holder.
			if(automatable.getName().equals("PluginEmbeddedFrame"))
			{
				List<AutomatableAwtComponent<?>> frameChildren = automatable.getChildren();
				if(frameChildren.size() == 1)
					automatable = frameChildren.get(0);
			}
			
			Component component = automatable.getComponent();
			BufferedImage image;
			if(cache.containsKey(component))
				image = cache.get(component);
			else
			{
				// Paints the whole component into an ARGB image. A width or height of zero makes
				// the BufferedImage constructor throw IllegalArgumentException.
				image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
				component.printAll(image.createGraphics());
				cache.put(component, image);
			}
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Rectangle bounds = automatable.getComponentRelativeBounds();
			// Crops to the wrapper's component-relative bounds and encodes the result as PNG. The
			// output list keeps the input order, one entry per wrapper processed.
			ImageIO.write(image.getSubimage
			(
				bounds.x,
				bounds.y,
				bounds.width,
				bounds.height
			), "png", outputStream);
			outputStream.flush();
			images.add(outputStream.toByteArray());
		}
		
		return images;
	}
	
	public static Automatable getKeyboardFocusAutomatable() throws Exception
	{
		return uiSafeExecute
		(
			new Callable<Automatable>()
			{
				@Override
				public Automatable call() throws Exception
				{
					// getGlobalFocusOwner is protected on KeyboardFocusManager, hence the
					// reflective call. It can find a focus owner in any context, not only the
					// caller's.
					Component focusComponent = (Component)Reflection.safeCall(KeyboardFocusManager.getCurrentKeyboardFocusManager(), "getGlobalFocusOwner");
					if(focusComponent != null)
					{
						return automatableFromComponent(focusComponent);
					}
					
					// The fallbacks in order: the focus owner of the first window that has focus,
					// then the only window when exactly one exists, else null.
					List<Window> windows = AwtTools.getWindows();
					for(Window window: windows)
					{
						if(window.hasFocus())
						{
							return automatableFromComponent(window.getFocusOwner());
						}
					}
					
					if(windows.size() == 1)
					{
						return automatableFromComponent(windows.get(0));
					}
					
					return null;
				}
			}
		);
	}
	
	public static AutomatableAwtComponent<?> automatableFromComponent(Component component)
	{
		return automatableFromComponent(component, null);
	}
	
	public static AutomatableAwtComponent<?> automatableFromComponent(Component component, AutomatableAwtComponent<?> parent)
	{
		// Swing types are matched first by instanceof. Order matters only where one class could
		// match several checks, because the first match wins.
		if(component instanceof JProgressBar)
			return new AutomatableProgressBar((JProgressBar)component, parent);
		if(component instanceof JList)
			return new AutomatableList((JList)component, parent);
		if(component instanceof JTabbedPane)
			return new AutomatableTabbedPane((JTabbedPane)component, parent);
		if(component instanceof JTree)
			return new AutomatableTree((JTree)component, parent);
		if(component instanceof JTable)
			return new AutomatableTable((JTable)component, parent);
		if(component instanceof JTableHeader)
			return new AutomatableTableHeader((JTableHeader)component, parent);
		if(component instanceof JComboBox)
			return new AutomatableComboBox((JComboBox)component, parent);
		if(component instanceof JTextComponent)
			return new AutomatableTextComponent((JTextComponent)component, parent);
		
		// Components outside those Swing types are matched by fully qualified class names anywhere
		// in their hierarchy.
		List<String> classHierarchy = Reflection.getClassHeirarchy(component);
		
		if(classHierarchy.contains("oracle.forms.ui.VTextField"))
			return new AutomatableVTextField(component, parent);
		if(classHierarchy.contains("oracle.ewt.tabBar.TabBar"))
			return new AutomatableTabBar(component, parent);
		// Checked before the plain menu-item name, so a class whose hierarchy holds both names
		// gets the radio wrapper.
		if(classHierarchy.contains("oracle.ewt.lwAWT.lwMenu.LWRadioButtonMenuItem"))
			return new AutomatableLWRadioButtonMenuItem(component, parent);
		if(classHierarchy.contains("oracle.ewt.lwAWT.lwMenu.LWMenuItem"))
			return new AutomatableLWMenuItem(component, parent);
		if(classHierarchy.contains("oracle.ewt.statusBar.StatusBar"))
			return new AutomatableStatusBar(component, parent);
		if(classHierarchy.contains("oracle.ewt.lwAWT.LWLabel"))
			return new AutomatableLWLabel(component, parent);
		if(classHierarchy.contains("oracle.ewt.lwAWT.LWCheckbox"))
			return new AutomatableLWCheckbox(component, parent);
		if(classHierarchy.contains("oracle.ewt.button.PushButton"))
			return new AutomatablePushButton(component, parent);
		if(classHierarchy.contains("oracle.ewt.toolBar.ToolBar"))
			return new AutomatableToolBar(component, parent);
		if(classHierarchy.contains("oracle.ewt.lwAWT.LWDataSourceList.Content"))
			return new AutomatableLWDataSourceListContent(component, parent);
		if(classHierarchy.contains("oracle.forms.ui.DrawnPanel"))
			return new AutomatableDrawnPanel(component, parent);
		if(classHierarchy.contains("oracle.forms.ui.ListView"))
			return new AutomatableListView(component, parent);
				
		// Anything unmatched gets this generic wrapper, which is also the class isVirtualComponent
		// compares against for ordinary components.
		return new AutomatableAwtComponent<Component>(component, parent);
	}
}
