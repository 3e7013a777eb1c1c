package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;

import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Radio button menu item: like the lightweight check box, its "state" property is the "selected"
 * attribute.
 */
public class AutomatableLWRadioButtonMenuItem extends AutomatableLWCheckbox {

    /**
     * Behaves exactly as the lightweight check box; only the class, and so its type, differs.
     */
    public AutomatableLWRadioButtonMenuItem(Component menuItem, AutomatableAwtComponent<?> parent) {
        super(menuItem, parent);
    }
}
