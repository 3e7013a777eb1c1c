package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Forms panel that draws its own title, which is exposed as the "title" attribute.
 */
public class AutomatableDrawnPanel extends AutomatableAwtComponent<Component> {

    public AutomatableDrawnPanel(Component panel, AutomatableAwtComponent<?> parent) {
        super(panel, parent);
    }

    @Override
    public String[] getAttributeNames() {
        return XATTR_FRAMES;
    }

    @Override
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            public String call() throws Exception {
                if (name.equals("title")) {
                    // The cast requires the "title" property to be a String.
                    return (String)Reflection.getPropertyWithReflection(component, "title", true, "");
                } else {
                    // Both branches run inside uiSafeExecute, so base attributes are read the same
                    // way as the title.
                    return AutomatableDrawnPanel.super.getAttributeValue(name);
                }
            }
        });
    }
}
