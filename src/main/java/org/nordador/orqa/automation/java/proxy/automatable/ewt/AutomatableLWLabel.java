package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Lightweight label whose "text" attribute, and so its value, is read from its "text" property.
 */
public class AutomatableLWLabel extends AutomatableAwtComponent<Component> {

    public AutomatableLWLabel(Component label, AutomatableAwtComponent<?> parent) {
        super(label, parent);
    }

    @Override
    public boolean hasTextAttribute() {
        // The label reports a text attribute, which is read below from its "text" property.
        return true;
    }

    @Override
    public boolean isTextCurrentlyEditable() {
        // Read-only like a JLabel, although the label has a setText method.
        return false;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                if (name.equals("text")) {
                    // The cast requires the "text" property to be a String.
                    return (String)Reflection.getPropertyWithReflection(component, "text", true, "");
                } else {
                    // Every other attribute comes from the base class.
                    return AutomatableLWLabel.super.getAttributeValue(name);
                }
            }
        });
    }
}
