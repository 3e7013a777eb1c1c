/*
 * Models one tab of a tab bar as a child node that shares the bar's component and is told apart by
 * its zero-based index. Each lookup fetches the tab item again through getTabItemAtIndex, so
 * bounds, label, colours and selection reflect the bar at the time of the call. It inherits the
 * bar's key and click target mapping, and equality requires the same index on top of the base
 * comparison.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * A tab is a pseudo-component.
 * Does not override getKeyEventTarget() or getClickEventTarget().
 */
public class AutomatableTabBarTab extends AutomatableTabBar {

    public static final String XNODE_NAME = "Tab";

    private final int index;

    public AutomatableTabBarTab(Component tabBar, AutomatableAwtComponent<?> parent, int index) {
        super(tabBar, parent);
        this.index = index;
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() {
        // Do not return children
        return new ArrayList<AutomatableAwtComponent<?>>();
    }


    @Override
    public Rectangle getComponentRelativeBounds() throws JavaAppException {
        return uiSafeExecute(new Callable<Rectangle>() {
            @Override
            public Rectangle call() throws Exception {
                // Bounds come from the item's "bounds" property. When none are obtained,
                // component.getBounds() gives the whole bar's bounds in its parent's coordinates.
                Rectangle bounds = (Rectangle)Reflection.getPropertyWithReflection(getTabItemAtIndex(index), "bounds", true, null);

                if (bounds == null) {
                    bounds = component.getBounds();
                }
                return bounds;
            }
        });
    }

    @Override
    public void select(boolean replace) throws JavaAppException {
        assertNotUIThread();
        getFocus();

        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Object tabItem = getTabItemAtIndex(index);
                    // An index past the last tab yields no item. Like any reflective failure, that
                    // reaches the caller as an UnsupportedOperationException wrapping the original
                    // exception.
                    if (tabItem == null) {
                        throw new ArrayIndexOutOfBoundsException();
                    }
                    Reflection.call(tabItem, "setSelected", boolean.class, true);
                    return null;
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        });
    }

    @Override
    public String getName() {
        return XNODE_NAME;
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_INDEX_POSITION_SIZE_COLORS;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (name.equals("index")) {
                    // The index attribute is one-based: the tab at index 0 reports "1".
                    return Integer.toString(index+1);
                } else {
                    try {
                        // Colours are read from the item's paint colours and returned as hex. If
                        // reading them throws, the error is logged and the name falls through to
                        // the bar's own attribute handling.
                        if (name.equals("background")) {
                            return AutomatableAwtComponent.colorToHex(
                                    (Color)Reflection.getPropertyWithReflection(getTabItemAtIndex(index), "paintBackground", true, null));
                        } else if (name.equals("foreground")) {
                            return AutomatableAwtComponent.colorToHex(
                                    (Color)Reflection.getPropertyWithReflection(getTabItemAtIndex(index), "paintForeground", true, null));
                        }
                    } catch (Exception e) { RemoteLogger.error(e); }
                    return AutomatableTabBarTab.super.getAttributeValue(name);
                }
            }
        });
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    @Override
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return Reflection.getPropertyWithReflection(getTabItemAtIndex(index), "label", true, "");
            }
        });
    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object) && object instanceof AutomatableTabBarTab) {
            // Two tabs of the same bar with different indexes are different nodes even if their
            // labels match.
            return((AutomatableTabBarTab)object).index == index;
        } else {
            return false;
        }
    }
}
