/*
 * Exposes a text field to automation with a string value, an editable check and an extra "label"
 * attribute. Editability reads the component's "editable" property inside uiSafeExecute. The label
 * is taken from the mAccessibleDesc field of the component's mHandler object.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

public class AutomatableVTextField extends AutomatableAwtComponent<Component> {

    public AutomatableVTextField(Component textComponent, AutomatableAwtComponent<?> parent) {
        super(textComponent, parent);
    }

    /**
     * Built with appendAttributes from the base name, position and size list and "label", so the
     * label appears among this field's attribute names.
     */
    private static final String[] XATTR_NAMES =
        appendAttributes(XATTR_NAME_POSITION_SIZE, "label");

    @Override
    public String[] getAttributeNames() {
        return XATTR_NAMES;
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    @Override
    public boolean isTextCurrentlyEditable() throws JavaAppException {
        return ((boolean)uiSafeExecute(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean)Reflection.getPropertyWithReflection(component, "editable", true, false);
            }
        }));
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                if (name.equals("label")) {
                    try {
                        // If either field can't be read, the error is logged and the label request
                        // falls through to the base class like any other name.
                        Object mHandler = Reflection.getPropertyWithReflection(component, "mHandler", false, null);
                        return (String)Reflection.getPropertyWithReflection(mHandler, "mAccessibleDesc", false, "");
                    } catch (Exception e) {
                        RemoteLogger.error(e);
                    }
                } 
                
                return AutomatableVTextField.super.getAttributeValue(name);
                
            }
        });
    }

}
