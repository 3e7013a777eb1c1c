package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Lightweight menu item whose "label" property is its "text" attribute and value.
 */
public class AutomatableLWMenuItem extends AutomatableAwtComponent<Component> {

    private static final String[] XATTR_NAMES = appendAttributes(XATTR_TEXT_CONTROLS, XATTR_ENABLED);

    public AutomatableLWMenuItem(Component menuItem, AutomatableAwtComponent<?> parent) {
        super(menuItem, parent);
    }

    @Override
    public boolean hasTextAttribute() {
        return true;
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_NAMES;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                if (name.equals("text")) {
                    return (String)Reflection.getPropertyWithReflection(component, "label", true, "");
                } else {
                    return AutomatableLWMenuItem.super.getAttributeValue(name);
                }
            }
        });
    }
}
