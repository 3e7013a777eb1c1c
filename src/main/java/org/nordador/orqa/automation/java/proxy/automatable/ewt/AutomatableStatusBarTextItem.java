package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Pseudo-component for one status bar text item; it reuses the bar's component for focus and
 * position context.
 */
public class AutomatableStatusBarTextItem extends AutomatableAwtComponent<Component> {

    private final Object textItem;

    public AutomatableStatusBarTextItem(Component statusBar, AutomatableAwtComponent<?> parent, Object textItem) {
        super(statusBar, parent);
        this.textItem = textItem;
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_POSITION_SIZE;
    }

    @Override
    public String getName() {
        // The node name derives from the item's runtime class, not the enclosing status bar
        // component.
        return getXPathNodeNameFromClass(textItem.getClass());
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() {
        // The item shares the bar's component, whose AWT children belong to the bar, not the item.
        return new ArrayList<AutomatableAwtComponent<?>>();
    }

    @Override
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return (String)Reflection.getPropertyWithReflection(textItem, "text", true, "");
            }
        });
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    @Override
    public Rectangle getComponentRelativeBounds() throws JavaAppException {
        return uiSafeExecute(new Callable<Rectangle>() {
            @Override
            public Rectangle call() throws Exception {
                // Item bounds are taken as relative to the status bar; when the item reports none,
                // the whole bar is used instead.
                Rectangle bounds = (Rectangle)Reflection.getPropertyWithReflection(textItem, "bounds", true, null);

                if (bounds == null) {
                    bounds = new Rectangle(component.getSize());
                }
                return bounds;
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        // Items of the same bar are equal only when they hold the same item.
        return super.equals(other) && ((AutomatableStatusBarTextItem)other).textItem == textItem;
    }
}
