package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;

import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Lightweight menu item: like a push button, its "label" property is its "text" attribute and
 * value, and it also reports whether it is enabled.
 */
public class AutomatableLWMenuItem extends AutomatablePushButton {

    /**
     * Built once and shared by every menu item: the text control attributes with the enabled
     * attribute appended.
     */
    private static final String[] XATTR_NAMES = appendAttributes(XATTR_TEXT_CONTROLS, XATTR_ENABLED);

    public AutomatableLWMenuItem(Component menuItem, AutomatableAwtComponent<?> parent) {
        super(menuItem, parent);
    }

    /**
     * Every call returns the same shared array, so callers must not modify it.
     */
    @Override
    public String[] getAttributeNames() {
        return XATTR_NAMES;
    }
}
