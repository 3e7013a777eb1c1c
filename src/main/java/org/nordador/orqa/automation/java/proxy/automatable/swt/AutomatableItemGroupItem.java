/*
 * Represents one item of a tab folder, CTab folder, menu or tool bar, read entirely through
 * reflection. The item's type is fixed when it is built, from the first matching entry in a fixed
 * class list. The owning group is fetched lazily through getParent and cached. Index, selection
 * and attributes are worked out by querying the item or that group. select sets the tab selection
 * or arms a menu item, then always sends a Selection event.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

public class AutomatableItemGroupItem extends AutomatableSwtComponent implements IAutomatableItem {

	/**
	 * Order matters: getItemType returns the first class the widget is an instance of.
	 */
	private static final Class<?>[] ITEM_GROUP_ITEM_TYPES = { Swt.CTAB_ITEM_CLASS, Swt.TAB_ITEM_CLASS, Swt.MENU_ITEM_CLASS, Swt.TOOL_ITEM_CLASS };
	private final Class<?> itemType;
	/**
	 * Filled on the first getGroup call and reused afterwards.
	 */
	private Object group;

	public AutomatableItemGroupItem(Object item, AutomatableSwtComponent parent) {
		super(item, parent);
		// Null when the item matches none of the types; the tab and menu branches below are then
		// skipped.
		itemType = getItemType(item);
	}

	@Override
	public Object getItem() {
		return component;
	}

	@Override
	public int getItemIndex() {
		try {
			// A null or non-Integer result, or a failed call, is reported as -1.
			Object index = Reflection.safeCall(getGroup(), "indexOf", itemType, component);
			if (!(index instanceof Integer))
				return -1;
			return ((Integer) index).intValue();
		} catch (JavaAppException e) {
			RemoteLogger.error(e);
			return -1;
		}
	}

	public static Class<?> getItemType(Object widget) {
		for (Class<?> c : ITEM_GROUP_ITEM_TYPES) {
			if (c.isInstance(widget))
				return c;
		}
		return null;
	}

	public synchronized Object getGroup() throws JavaAppException {
		// Checked and filled under this object's lock, so concurrent first calls share one lookup;
		// a null parent is looked up again next time.
		if (group == null) {
			group = uiSafeExecute(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					return Reflection.safeCall(component, "getParent");
				}
			});
		}
		return group;
	}

	@Override
	public String getName() {
		return getXPathNodeNameFromClass(component.getClass());
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override
			public Rectangle call() throws Exception {
				Rectangle bounds = Swt.convertBounds(Reflection.safeCall(component, "getBounds"));
				// Only the size is kept and the origin is forced to 0,0. Callers that subtract x
				// and y from an offset therefore leave it unchanged.
				return new Rectangle(0, 0, bounds.width, bounds.height);
			}
		});
	}

	@Override
	public List<AutomatableSwtComponent> getChildren() {
		return new ArrayList<AutomatableSwtComponent>();
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				// Items carry no value and always report an empty string.
				return "";
			}

		});
	}

	@Override
	public boolean isSelected() throws JavaAppException {
		return uiSafeExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Only tab items carry a group-level selection; menu and tool items always report
				// false here. By index, since TabFolder.getSelection gives an array.
				if (itemType == Swt.CTAB_ITEM_CLASS || itemType == Swt.TAB_ITEM_CLASS) {
					return Integer.valueOf(getItemIndex()).equals(Reflection.safeCall(getGroup(), "getSelectionIndex"));
				} else
					return false;
			}
		}).booleanValue();
	}

	@Override
	public void select(boolean replace) throws JavaAppException {
		assertNotUIThread();
		super.getFocus();
		// Tabs are selected through their group, and menu items are armed. Every type, tool items
		// included, then gets a Selection event.
		if (itemType == Swt.CTAB_ITEM_CLASS || itemType == Swt.TAB_ITEM_CLASS) {
			uiSafeExecute(new Callable<Object>() {
				@Override
				public Object call() throws JavaAppException {
					Reflection.safeCall(getGroup(), "setSelection", itemType, component);
					return null;
				}
			});
		} else if (itemType == Swt.MENU_ITEM_CLASS) {
			sendEvent(Swt.Arm);
		}
		sendEvent(Swt.Selection);
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {
			@Override
			public String call() throws Exception {
				if (name.equals("enabled")) {
					Boolean enabled = (Boolean) Reflection.safeCall(component, "getEnabled");
					// A null getEnabled result counts as enabled.
					return Boolean.toString(enabled != null ? enabled.booleanValue() : true);
				} else if (name.equals("selected")) {
					Boolean selected = (Boolean) Reflection.safeCall(component, "getSelection");
					// When the item gives no selection flag, it counts as selected if its index
					// equals the group's selection index.
					if (selected == null)
						selected = Integer.valueOf(getItemIndex()).equals(Reflection.safeCall(getGroup(), "getSelectionIndex"));
					return Boolean.toString(selected != null ? selected.booleanValue() : false);
				} else if (name.equals("text")) {
					String text = (String) Reflection.safeCall(component, "getText");
					// Blank text falls back to the tooltip, and a missing tooltip becomes an empty
					// string.
					if (text == null || text.trim().isEmpty())
					text = (String) Reflection.safeCall(component, "getToolTipText");
					return text != null ? text : "";
				} else
					return AutomatableItemGroupItem.super.getAttributeValue(name);
			}
		});
	}

	@Override
	public String[] getAttributeNames() {
		// Tabs expose the tab attribute list, and every other item type exposes the button list.
		if (itemType == Swt.TAB_ITEM_CLASS || itemType == Swt.CTAB_ITEM_CLASS) {
			return XATTR_TABS;
		} else
			return XATTR_BUTTONS;
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}
}
