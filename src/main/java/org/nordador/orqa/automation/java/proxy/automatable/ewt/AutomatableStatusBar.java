/*
 * Presents a status bar to automation as a node whose children are built from the bar's "items"
 * array plus its ordinary AWT children. Text items become AutomatableStatusBarTextItem nodes that
 * share the bar's component and hold the item object. Component items are unwrapped to their
 * embedded AWT component and wrapped through automatableFromComponent. The whole list is assembled
 * inside uiSafeExecute, and the bar reports only name, position and size attributes and no string
 * value.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

public class AutomatableStatusBar extends AutomatableAwtComponent<Component> {

    public AutomatableStatusBar(Component statusBar, AutomatableAwtComponent<?> parent) {
        super(statusBar, parent);
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_NAME_POSITION_SIZE;
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
        return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
            @Override
            public List<AutomatableAwtComponent<?>> call() throws Exception {
                List<AutomatableAwtComponent<?>> children = new ArrayList<AutomatableAwtComponent<?>>();

                // An empty array is supplied as the fallback argument for a bar whose items can't
                // be read.
                Object[] items = (Object[])Reflection.getPropertyWithReflection(
                        component, "items", true, new Object[0]);

                for (Object item : items) {
                    if (Reflection.instanceOfClass(item, "oracle.ewt.statusBar.StatusBarTextItem")) {
                        children.add(new AutomatableStatusBarTextItem(component, AutomatableStatusBar.this, item));
 
                    } else if (Reflection.instanceOfClass(item, "oracle.ewt.statusBar.StatusBarComponentItem")) {
                        // The embedded component is read from the item's "_comp" field; an item
                        // whose field holds null adds no child.
                        Component childComponent = (Component)Reflection.getPropertyWithReflection(item, "_comp", false, null);
                        if (childComponent != null) {
                            children.add(AutomatableAwtComponent.automatableFromComponent(childComponent));
                        }
                    }
                }
                // Item-derived children come first, followed by the regular AWT children, so item
                // order in the list is stable.
                // A component item's component is also an AWT child of the bar; it is listed once.
                for (AutomatableAwtComponent<?> child : AutomatableStatusBar.super.getChildren()) {
                    if (!children.contains(child)) {
                        children.add(child);
                    }
                }
                return children;
            }
        });
    }

    @Override
    public boolean hasStringValue() {
        // No string value here, because the bar's text is carried by its text item children, which
        // report it through their own getValue.
        return false;
    }
}
