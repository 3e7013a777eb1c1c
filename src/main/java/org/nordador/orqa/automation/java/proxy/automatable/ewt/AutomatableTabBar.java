/*
 * Presents a tab bar to automation and maps keyboard and click targets to individual tabs. Tabs
 * have no AWT component of their own, so each is an AutomatableTabBarTab built from the bar's
 * component, this bar as parent and a zero-based tab index. Selected or clicked tab items are
 * turned into indexes with the bar's getIndexOf method. Failures there are logged and treated as
 * index -1, which leaves the bar itself as the target.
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

public class AutomatableTabBar extends AutomatableAwtComponent<Component> {

    public AutomatableTabBar(Component tabBar, AutomatableAwtComponent<?> parent) {
        super(tabBar, parent);
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
        return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
            @Override
            public List<AutomatableAwtComponent<?>> call() throws Exception {
                // Tabs are appended after the bar's regular AWT children, so tab nodes sit at the
                // end of the list.
                List<AutomatableAwtComponent<?>> children = AutomatableTabBar.super.getChildren();
                // With an itemCount of 3 the loop adds tabs with indexes 0, 1 and 2.
                int tabCount = (Integer)Reflection.getPropertyWithReflection(component, "itemCount", true, 0);

                for (int tabIndex = 0 ; tabIndex < tabCount ; tabIndex++) {
                    children.add(new AutomatableTabBarTab(component, AutomatableTabBar.this, tabIndex));
                }
                return children;
            }
        });
    }

    @Override
    public AutomationTarget getKeyEventTarget() throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {
                Object tabItem = Reflection.getPropertyWithReflection(component, "selectedItem", true, null);
                int index = getTabItemIndex(tabItem);
                // With no selected item, or when its index can't be found, key events go to the
                // bar itself.
                if (index != -1) {
                    return new AutomationTarget(new AutomatableTabBarTab(component, AutomatableTabBar.this, index));
                } else {
                    return new AutomationTarget(AutomatableTabBar.this);
                }
            }
        });
    }

    @Override
    public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {

                try {
                    Object tabItem = Reflection.call(component, "getItemAt", int.class, clickOffset.x, int.class, clickOffset.y);
                    int index = getTabItemIndex(tabItem);
                    if (index != -1) {
                        AutomatableTabBarTab tab = new AutomatableTabBarTab(component, AutomatableTabBar.this, index);
                        // The click offset is rebased onto the tab: a click at (50, 10) on a tab
                        // whose bounds start at (40, 0) becomes offset (10, 10) within that tab.
                        Rectangle tabBounds = tab.getComponentRelativeBounds();
                        return new AutomationTarget(tab, clickOffset.x-tabBounds.x, clickOffset.y-tabBounds.y);
                    }
                } catch (Exception e) {
                    RemoteLogger.error(e);
                }
                // Reached when no tab is under the point or a reflective step threw; the base
                // class then picks the target.
                return AutomatableTabBar.super.getClickEventTarget(clickOffset);
            }
        });
    }

    protected Class<?> getTabItemClass(Object tabItem) {
        // Returns the TabBarItem class itself rather than the item's concrete subclass, and
        // getIndexOf is called with it as parameter type. Returns null if the item doesn't descend
        // from it.
        for (Class<?> c = tabItem.getClass() ; c != null ; c = c.getSuperclass()) {
            if (c.getName().equals("oracle.ewt.tabBar.TabBarItem")) {
                return c;
            }
        }
        return null;
    }

    private int getTabItemIndex(Object tabItem) {
        int index = -1;

        try {
            if (tabItem != null) {
                index = (Integer)Reflection.call(component, "getIndexOf", getTabItemClass(tabItem), tabItem);
            }
        } catch (Exception e) {
            RemoteLogger.error(e);
        }
        return index;
    }

    protected Object getTabItemAtIndex(int index) {
        return Reflection.safeCall(component, "getItem", int.class, index);
    }
}
