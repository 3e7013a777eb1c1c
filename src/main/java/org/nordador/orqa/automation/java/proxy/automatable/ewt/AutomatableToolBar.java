/*
 * Presents a toolbar to automation, adding its button items as child nodes after the regular AWT
 * children and routing clicks that land on a button to that button. Each button node is an
 * AutomatableToolBarButton holding the bar's component, this bar, the item object and an index.
 * For a click, getItemAt finds the item under the point and getItemIndex resolves its index, with
 * the ToolBarItem class from the item's superclass chain as parameter type. The base click target
 * is used when a step fails or the item is not a button.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

public class AutomatableToolBar extends AutomatableAwtComponent<Component> {

    public AutomatableToolBar(Component toolBar, AutomatableAwtComponent<?> parent) {
        super(toolBar, parent);
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
        return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
            @Override
            public List<AutomatableAwtComponent<?>> call() throws Exception {
                List<AutomatableAwtComponent<?>> children = AutomatableToolBar.super.getChildren();
                Object[] items = (Object[])Reflection.getPropertyWithReflection(component, "items", true, new Object[0]);

                // Only ToolBarButton items become children, but each keeps its position in the
                // full items array. With items [other, button, button] the button nodes get
                // indexes 1 and 2.
                for (int itemIndex = 0 ; itemIndex < items.length ; itemIndex++) {
                    Object item = items[itemIndex];
                    if (Reflection.instanceOfClass(item, "oracle.ewt.toolBar.ToolBarButton")) {
                        children.add(new AutomatableToolBarButton(component, AutomatableToolBar.this, item, itemIndex));
                    }
                }
                return children;
            }
        });
    }

    @Override
    public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {

                try {
                    Object toolBarItem = Reflection.call(component, "getItemAt", int.class, clickOffset.x, int.class, clickOffset.y);
                    int index = getToolBarItemIndex(toolBarItem);
                    // Here the index comes from getItemIndex, not from the position in the items
                    // array as in getChildren.
                    if (index != -1 && Reflection.instanceOfClass(toolBarItem, "oracle.ewt.toolBar.ToolBarButton")) {
                        AutomatableToolBarButton button = new AutomatableToolBarButton(component, AutomatableToolBar.this, toolBarItem, index);
                        Rectangle buttonBounds = button.getComponentRelativeBounds();
                        // The offset is rebased onto the button's bounds, so a click at (30, 5) on
                        // a button at (24, 2) lands at (6, 3) within it.
                        return new AutomationTarget(button, clickOffset.x-buttonBounds.x, clickOffset.y-buttonBounds.y);
                    }
                } catch (Exception e) {
                    RemoteLogger.error(e);
                }
                return AutomatableToolBar.super.getClickEventTarget(clickOffset);
            }
        });
    }

    protected Class<?> getToolBarItemClass(Object toolbarItem) {
        for (Class<?> c = toolbarItem.getClass() ; c != null ; c = c.getSuperclass()) {
            if (c.getName().equals("oracle.ewt.toolBar.ToolBarItem")) {
                return c;
            }
        }
        return null;
    }

    private int getToolBarItemIndex(Object toolbarItem) {
        int index = -1;
        try {
            if (toolbarItem != null) {
                index = (Integer)Reflection.call(component, "getItemIndex",
                        getToolBarItemClass(toolbarItem), toolbarItem);
            }
        } catch (Exception e) {
            RemoteLogger.error(e);
        }
        return index;
    }

    protected Object getToolBarItemAtIndex(int index) {
        return Reflection.safeCall(component, "getItem", int.class, index);
    }
}
