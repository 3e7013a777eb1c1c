/*
 * Wraps one tree item as an automatable node while the inherited component stays the tree.
 * Selection calls go to the tree, while bounds, colours, text and children are read from the item.
 * The parent component is the parent item, or the tree for a top-level item, and the index is
 * looked up there with indexOf; a failed lookup is logged and reported as -1. Children are listed
 * only while the item is expanded, and each child item becomes another node. Two nodes are equal
 * when they share the tree and the item by reference.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

/**
 * Wrapper for a tree node.
 */
public class AutomatableTreeNode extends AutomatableTree implements IAutomatableItem {

    /**
     * XML node name for this type of {@link AutomatableSwtComponent}.
     */
    public static final String XNODE_NAME = "Node";

    /**
     * Tree item wrapped by this node; item-level reflective calls target it, while component
     * remains the tree.
     */
    private final Object treeItem;

    /**
     * @param component tree reference
     * @param treeItem tree node item reference
     * @param parent parent {@link AutomatableSwtComponent}
     */
    public AutomatableTreeNode(final Object component, final Object treeItem, final AutomatableSwtComponent parent) {
        super(component, parent);
        this.treeItem = treeItem;
    }

    ///CLOVER:OFF
    /**
     * @param treeItem tree node item reference
     * @param parent parent {@link AutomatableSwtComponent}
     */
    public AutomatableTreeNode(final Object treeItem, final AutomatableSwtComponent parent) {
        // Derives the tree from the item through getTree, which must be static because it runs
        // inside the super call. If the lookup throws, the error is logged and the tree reference
        // is null.
        super(getTree(treeItem), parent);
        this.treeItem = treeItem;
    }
    ///CLOVER:ON

    @Override
    protected Object getParentComponent() throws JavaAppException {
        // Yields the parent item or, for a top-level item, the tree; getItemIndex relies on both
        // of these answering indexOf.
        return getTreeItemParent(treeItem);
    }

    @Override
    public Object getItem() {
        return this.treeItem;
    }

    @Override
    public int getItemIndex() {
        try {
            return uiSafeExecute(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // indexOf runs on the parent item or the tree, so the index is the item's
                    // position among its siblings.
                    return (Integer) Reflection.safeCall(getParentComponent(), "indexOf", Swt.TREE_ITEM_CLASS,
                            treeItem);
                }
            }).intValue();
        } catch (JavaAppException e) {
            RemoteLogger.error(e);
            // A failed lookup is logged and turned into -1, so callers get an int rather than an
            // exception.
            return -1;
        }
    }

    private static Object getTree(final Object treeItem) {
        try {
            return uiSafeExecute(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return Reflection.safeCall(treeItem, "getParent");
                }
            });
        } catch (Exception e) {
            RemoteLogger.error(e);
            return null;
        }
    }

    @Override
    protected Object[] getItems() {
        // A collapsed item reports no children, so traversal covers only expanded branches; a null
        // or non-array result also gives an empty array.
        if (((Boolean) Reflection.safeCall(treeItem, "getExpanded")).booleanValue()) {
            final Object items = Reflection.safeCall(treeItem, "getItems");

            if ((items != null) && items.getClass().isArray()) {
                return (Object[]) items;
            }
        }

        return new Object[0];
    }

    @Override
    protected AutomatableSwtComponent getChildFromItem(final Object item, final int itemIndex) {
        if (Swt.TREE_ITEM_CLASS.isInstance(item)) {
            // Child nodes share this node's tree and take this node as their parent.
            return new AutomatableTreeNode(super.component, item, this);
        }

        return AutomatableSwtComponent.automatableFromComponent(item, this);
    }

    @Override
    ///CLOVER:OFF
    public Rectangle getComponentRelativeBounds() throws JavaAppException {
        return uiSafeExecute(new Callable<Rectangle>() {

            @Override
            public Rectangle call() throws Exception {
                // Bounds come from the item itself, not from the whole tree widget.
                return Swt.convertBounds(Reflection.safeCall(treeItem, "getBounds"));
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    protected String getBackground() throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                final Object background = Reflection.safeCall(treeItem, "getBackground");

                // When the item returns no Color, for example null, the colour is reported as
                // null.
                if (Swt.COLOR_CLASS.isInstance(background)) {
                    return colorToHex(background);
                }

                return null;
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    protected String getForeground() throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                final Object foreground = Reflection.safeCall(treeItem, "getForeground");

                if (Swt.COLOR_CLASS.isInstance(foreground)) {
                    return colorToHex(foreground);
                }

                return null;
            }
        });
    }
    ///CLOVER:ON

    @Override
    public boolean isMultiSelectable() {
        return true;
    }

    @Override
    ///CLOVER:OFF
    public boolean isSelected() throws JavaAppException {
        return uiSafeExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Membership in the tree's getSelection array decides selection; List.contains
                // compares items with equals.
                return Arrays.asList((Object[]) Reflection.safeCall(component, "getSelection")).contains(treeItem);
            }
        }).booleanValue();
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public void select(final boolean replace) throws JavaAppException {
        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    // With replace, setSelection makes this item the only selected one; otherwise
                    // select adds it to the current selection.
                    if (replace) {
                        Reflection.safeCall(component, "setSelection", Swt.TREE_ITEM_CLASS, treeItem);
                    } else {
                        Reflection.safeCall(component, "select", Swt.TREE_ITEM_CLASS, treeItem);
                    }
                } catch (Exception e) {
                    // This call() declares no checked exceptions, so failures are rethrown as
                    // RuntimeException.
                    throw new RuntimeException(e);
                }

                return null;
            }
        });
        // The selection event is sent after the selection change, as for table rows.
        sendEvent(Swt.Selection);
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public void deselect() throws JavaAppException {
        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Reflection.safeCall(component, "deselect", Swt.TREE_ITEM_CLASS, treeItem);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                return null;
            }
        });
        // As in select, the event follows the change, so listeners see the item already
        // deselected.
        sendEvent(Swt.Selection);
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String getName() {
        return XNODE_NAME;
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String[] getAttributeNames() {
        // Adds colours to index, position and size. Only index is computed here; every other name
        // is passed on to the inherited implementation.
        return XATTR_INDEX_POSITION_SIZE_COLORS;
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (name.equals("index")) {
                    // An index of 0 is reported as "1", while a failed lookup stays "-1".
                    int index = getItemIndex();
                    /* Make the index 1-based, keeping -1 for an unknown index. */
                    if (index != -1) {
                        index++;
                    }

                    return Integer.toString(index);
                }

                // Every name other than index, including position, size and colours, is resolved
                // by the inherited AutomatableTree version.
                return AutomatableTreeNode.super.getAttributeValue(name);
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final String text = (String) Reflection.safeCall(treeItem, "getText");
                // An item without text has the value "" rather than null.
                return text == null ? "" : text;
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public boolean hasStringValue() {
        return true;
    }
    ///CLOVER:ON

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof AutomatableTreeNode)) {
            return false;
        }

        // The parent wrapper is not compared, so two nodes built through different parent chains
        // for the same item are equal.
        return ((AutomatableTreeNode) other).component == component
                && ((AutomatableTreeNode) other).treeItem == treeItem;
    }
}
