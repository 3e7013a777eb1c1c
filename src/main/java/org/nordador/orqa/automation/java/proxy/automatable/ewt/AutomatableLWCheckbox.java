package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Lightweight check box: a push button whose "state" property is also the "selected" attribute.
 */
public class AutomatableLWCheckbox extends AutomatablePushButton {

    public AutomatableLWCheckbox(Component checkbox, AutomatableAwtComponent<?> parent) {
        super(checkbox, parent);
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
                    // The state is turned into text with toString, so a Boolean reads as "true" or
                    // "false".
                    return Reflection.getPropertyWithReflection(component, "state", true, Boolean.FALSE).toString();
                } else {
                    // Every other attribute comes from the push button.
                    return AutomatableLWCheckbox.super.getAttributeValue(name);
                }
            }
        });
    }
}
