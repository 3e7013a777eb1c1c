package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Content of an EWT data source list, shown as a "List" node whose rows are "Item" pseudo-children;
 * items and selection are read from the enclosing LWDataSourceList.
 */
public class AutomatableLWDataSourceListContent extends AutomatableAwtComponent<Component> {

    public AutomatableLWDataSourceListContent(Component content, AutomatableAwtComponent<?> parent) {
        super(content, parent);
    }

    @Override
    public String getName() {
        // The class's own simple name, "Content", would not say what the control is.
        return "List";
    }

    private static int getItemCount(Component content) throws Exception {
        return (Integer)Reflection.call(Reflection.getOuterObject(content), "getItemCount");
    }

    private static String getItemText(Component content, int index) throws Exception {
        Object item = Reflection.call(Reflection.getOuterObject(content), "getItem", int.class, index);
        return item != null ? item.toString() : "";
    }

    /**
     * The content holds every row, so the rows share its height equally.
     */
    private static int getItemHeight(Component content) throws Exception {
        int itemCount = getItemCount(content);
        return itemCount > 0 ? content.getHeight() / itemCount : 0;
    }

    @Override
    public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
        return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
            @Override
            public List<AutomatableAwtComponent<?>> call() throws Exception {
                List<AutomatableAwtComponent<?>> children = AutomatableLWDataSourceListContent.super.getChildren();
                try {
                    int itemCount = getItemCount(component);
                    for (int index = 0; index < itemCount; index++) {
                        children.add(new Item(component, AutomatableLWDataSourceListContent.this, index));
                    }
                } catch (Exception e) {
                    // Without readable items only the AWT children are returned.
                    RemoteLogger.error(e);
                }
                return children;
            }
        });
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
                // The selected item's text, or "" when nothing is selected.
                int selectedIndex = (Integer)Reflection.call(Reflection.getOuterObject(component), "getSelectedIndex");
                return selectedIndex >= 0 ? getItemText(component, selectedIndex) : "";
            }
        });
    }

    @Override
    public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {
                try {
                    int itemHeight = getItemHeight(component);
                    if (itemHeight > 0 && clickOffset.y >= 0) {
                        int index = clickOffset.y / itemHeight;
                        if (index < getItemCount(component)) {
                            // The offset is rebased onto the item, e.g. y=50 with 20-pixel rows is
                            // row index 2 at y=10.
                            return new AutomationTarget(new Item(component, AutomatableLWDataSourceListContent.this, index),
                                    clickOffset.x, clickOffset.y - index * itemHeight);
                        }
                    }
                } catch (Exception e) {
                    RemoteLogger.error(e);
                }
                return AutomatableLWDataSourceListContent.super.getClickEventTarget(clickOffset);
            }
        });
    }

    /**
     * One row of the list, told apart by its 1-based "index" attribute.
     */
    public static class Item extends AutomatableAwtComponent<Component> {

        private final int index;

        public Item(Component content, AutomatableLWDataSourceListContent parent, int index) {
            super(content, parent);
            this.index = index;
        }

        @Override
        public String getName() {
            return "Item";
        }

        @Override
        public List<AutomatableAwtComponent<?>> getChildren() {
            return new ArrayList<AutomatableAwtComponent<?>>();
        }

        @Override
        public Rectangle getComponentRelativeBounds() throws JavaAppException {
            return uiSafeExecute(new Callable<Rectangle>() {
                @Override
                public Rectangle call() throws Exception {
                    int itemHeight = getItemHeight(component);
                    return new Rectangle(0, index * itemHeight, component.getWidth(), itemHeight);
                }
            });
        }

        @Override
        public String[] getAttributeNames() {
            return XATTR_INDEX_POSITION_SIZE;
        }

        @Override
        public String getAttributeValue(final String name) throws JavaAppException {
            if (name.equals("index")) {
                return Integer.toString(index + 1);
            }
            return super.getAttributeValue(name);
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
                    return getItemText(component, index);
                }
            });
        }

        @Override
        public boolean equals(Object other) {
            // Items of the same list are equal only when their indices match.
            return super.equals(other) && ((Item)other).index == index;
        }
    }
}
