/*
 * Exposes a container whose children may be tab, CTab, menu or tool items, and maps a click point
 * to the item under it. Children of one of those item types become AutomatableItemGroupItem, and
 * any other child goes through automatableFromComponent. getClickEventTarget asks the widget for
 * the item at the point, confirms it with indexOf, and targets that item. Any failure is logged,
 * and the target then falls back to the inherited one.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

public class AutomatableItemGroup extends AutomatableSwtComponent {

	public AutomatableItemGroup(Object component, AutomatableSwtComponent parent) {
		super(component, parent);
	}

	@Override
	protected AutomatableSwtComponent getChildFromItem(Object item, int itemIndex) {
		if (AutomatableItemGroupItem.getItemType(item) != null) {
			return new AutomatableItemGroupItem(item, this);
		} else
			return AutomatableSwtComponent.automatableFromComponent(item, this);
	}

	@Override
	public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException {
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override
			public AutomationTarget call() throws Exception {
				try {
					// The widget resolves the point itself, so the offset must be relative to the
					// group.
					Object item = Reflection.safeCall(component, "getItem", Swt.POINT_CLASS, Swt.newPoint(clickOffset.x, clickOffset.y));
					Class<?> itemType = AutomatableItemGroupItem.getItemType(item);
					if (itemType != null) {
						Integer index = (Integer) Reflection.safeCall(component, "indexOf", itemType, item);
						// A null or -1 index means the group does not list the item, so the
						// inherited target is used.
						if (index != null && index != -1) {
							AutomatableItemGroupItem automatableItem = new AutomatableItemGroupItem(item, AutomatableItemGroup.this);
							Rectangle itemBounds = automatableItem.getComponentRelativeBounds();
							// getComponentRelativeBounds puts the item at 0,0, so the offset
							// carries over unchanged: a click at (40,12) targets the item at
							// (40,12).
							return new AutomationTarget(automatableItem, clickOffset.x - itemBounds.x, clickOffset.y - itemBounds.y);
						}
					}
				} catch (Exception e) {
					// Failed reflective calls and bad casts end here, and control falls through to
					// the inherited target.
					RemoteLogger.error(e);
				}
				return AutomatableItemGroup.super.getClickEventTarget(clickOffset);
			}
		});
	}

}
