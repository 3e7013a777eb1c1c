/*
 * Exposes a push button to automation with a text attribute whose value is read by reflection from
 * the component's "label" property. Every other attribute name is answered by the AWT base class,
 * and the lookup runs through uiSafeExecute.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

public class AutomatablePushButton extends AutomatableAwtComponent<Component> {

    public AutomatablePushButton(Component button, AutomatableAwtComponent<?> parent) {
        super(button, parent);
    }

    @Override
    public boolean hasTextAttribute() {
        return true;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                // Only the exact, case-sensitive name "text" is mapped to the label; a null name
                // throws here before the base class is consulted.
                if (name.equals("text")) {
                    return (String)Reflection.getPropertyWithReflection(component, "label", true, "");
                } else {
                    return AutomatablePushButton.super.getAttributeValue(name);
                }
            }
        });
    }
}
