package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Content of an EWT data source list, whose value is the text of the enclosing list's selected item.
 * Items are not separate nodes: an item is selected by clicking the content at the item's offset.
 */
public class AutomatableLWDataSourceListContent extends AutomatableAwtComponent<Component> {

    public AutomatableLWDataSourceListContent(Component content, AutomatableAwtComponent<?> parent) {
        super(content, parent);
    }

    @Override
    public boolean hasStringValue() {
        return true;
    }

    @Override
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // "" when nothing is selected.
                Object list = Reflection.getOuterObject(component);
                // The reflective result is unboxed. A negative index means no selection.
                int selectedIndex = (Integer)Reflection.call(list, "getSelectedIndex");
                // String.valueOf turns a null item into "null".
                return selectedIndex >= 0 ? String.valueOf(Reflection.call(list, "getItem", int.class, selectedIndex)) : "";
            }
        });
    }
}
