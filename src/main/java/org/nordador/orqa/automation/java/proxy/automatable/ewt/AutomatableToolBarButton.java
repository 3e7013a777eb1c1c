/*
 * Represents one toolbar button item as a node that shares the toolbar's component and holds the
 * item object and its index. Its name is derived from the item's class, its bounds from the item's
 * location and size, and its attributes map enabled, selected, text and colours onto item
 * properties. It extends the toolbar class, so click targeting and the item helpers come from
 * there. Children are always empty, the value is always an empty string, and equality adds an
 * index match to the inherited comparison.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

public class AutomatableToolBarButton extends AutomatableToolBar {

    private final Object button;
    private final int index;

    public AutomatableToolBarButton(Component toolbar, AutomatableAwtComponent<?> parent, Object button, int index) {
        super(toolbar, parent);
        this.button = button;
        this.index = index;
    }

    @Override
    public String getName() {
        return getXPathNodeNameFromClass(button.getClass());
    }


    @Override
    public Rectangle getComponentRelativeBounds() throws JavaAppException {
        return uiSafeExecute(new Callable<Rectangle>() {
            @Override
            public Rectangle call() throws Exception {

                // Location and size are read with zero defaults supplied. With location (24, 2)
                // and size (20, 18) the bounds are x 24, y 2, width 20, height 18.
                Point location = (Point)Reflection.getPropertyWithReflection(button, "location", true, new Point(0,0));
                Dimension size = (Dimension)Reflection.getPropertyWithReflection(button, "size", true, new Dimension(0,0));

                return new Rectangle(location.x, location.y, size.width, size.height);
            }
        });
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() {
        return new ArrayList<AutomatableAwtComponent<?>>();
    }

    @Override
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return "";
            }
        });
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (name.equals("enabled")) {
                    return((Boolean)Reflection.getPropertyWithReflection(button, "enabled", true, Boolean.TRUE)).toString();
                } else if (name.equals("selected")) {
                    // The selected attribute reports the button's "armed" property, with false
                    // supplied as the fallback.
                    return((Boolean)Reflection.getPropertyWithReflection(button, "armed", true, Boolean.FALSE)).toString();
                } else if (name.equals("text")){
                    // Text prefers the label. A button with no label reports its help text
                    // instead, or an empty string when neither is available.
                    String text = (String)Reflection.getPropertyWithReflection(button, "label", true, null);
                    if (text == null) {
                        text = (String)Reflection.getPropertyWithReflection(button, "helpText", true, "");
                    }
                    return text;
                } else {
                    try {
                        if (name.equals("background")) {
                            return AutomatableAwtComponent.colorToHex(
                                    (Color)Reflection.getPropertyWithReflection(button, "paintBackground", true, null));
                        } else if (name.equals("foreground")) {
                            return AutomatableAwtComponent.colorToHex(
                                    (Color)Reflection.getPropertyWithReflection(button, "paintForeground", true, null));
                        }
                    } catch (Exception e) { RemoteLogger.error(e); }
                    return AutomatableToolBarButton.super.getAttributeValue(name);
                }
            }
        });
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_BUTTONS;
    }

    @Override
    public boolean equals(Object object) {
        if (super.equals(object) && object instanceof AutomatableToolBarButton) {
            return((AutomatableToolBarButton)object).index == index;
        } else {
            return false;
        }
    }
}
