package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Radio button menu item: a menu item whose "state" property is the "selected" attribute.
 */
public class AutomatableLWRadioButtonMenuItem extends AutomatableLWMenuItem {

    public AutomatableLWRadioButtonMenuItem(Component menuItem, AutomatableAwtComponent<?> parent) {
        super(menuItem, parent);
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_BUTTONS;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                if (name.equals("selected")) {
                    return Reflection.getPropertyWithReflection(component, "state", true, Boolean.FALSE).toString();
                } else {
                    return AutomatableLWRadioButtonMenuItem.super.getAttributeValue(name);
                }
            }
        });
    }
}
