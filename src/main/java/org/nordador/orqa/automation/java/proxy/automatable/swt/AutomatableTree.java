/*
 * Wraps a tree widget so that its items are exposed as nested AutomatableTreeNode wrappers. An
 * item is resolved to its chain of ancestors by following parent links up to the first object that
 * is not a tree item. That chain is then replayed from the root down, with each new node taking
 * the previous wrapper as its parent. Key events go to the first selected item and clicks go to
 * the item under the click point, with the click offset moved into that item's coordinates; either
 * falls back to the tree itself.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

/**
 * Tree wrapper.
 */
public class AutomatableTree extends AutomatableSwtComponent {

    /**
     * @param component tree reference
     * @param parent parent Automatable
     */
    public AutomatableTree(final Object component, final AutomatableSwtComponent parent) {
        super(component, parent);
    }

    @Override
    ///CLOVER:OFF
    protected AutomatableSwtComponent getChildFromItem(final Object treeItem, final int itemIndex) {
        // Tree items become nodes bound to this tree's widget; any other object goes through the
        // generic component factory.
        if (Swt.TREE_ITEM_CLASS.isInstance(treeItem)) {
            return new AutomatableTreeNode(component, treeItem, this);
        }

        return AutomatableSwtComponent.automatableFromComponent(treeItem, this);
    }
    ///CLOVER:ON

    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    protected static Object getTreeItemParent(final Object treeItem) throws JavaAppException {
        // Returns the parent item, or the owning tree for a top-level item whose getParentItem
        // yields null. That non-item result is what ends the walk in getTreeItemPath.
        return uiSafeExecute(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                Object result = Reflection.safeCall(treeItem, "getParentItem");
                if (result == null) {
                    result = Reflection.safeCall(treeItem, "getParent");
                }

                return result;
            }
        });
    }

    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    protected List<Object> getTreeItemPath(final Object treeItem) throws JavaAppException {
        final List<Object> path = new LinkedList<Object>();

        Object current = treeItem;

        // Each ancestor is inserted at the head, so the path is root-first: item C under B under A
        // gives [A, B, C]. An argument that is not a tree item gives an empty path.
        while (Swt.TREE_ITEM_CLASS.isInstance(current)) {
            path.add(0, current);
            current = getTreeItemParent(current);
        }

        return path;
    }

    @Override
    ///CLOVER:OFF
    public AutomationTarget getKeyEventTarget() throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {
                final Object[] selection = (Object[]) Reflection.safeCall(component, "getSelection");

                // Only the first selected item is used. An empty selection, or a first entry that
                // is not a tree item, falls back to the tree.
                if ((selection.length > 0) && Swt.TREE_ITEM_CLASS.isInstance(selection[0])) {
                    final List<Object> treeItemPath = getTreeItemPath(selection[0]);
                    AutomatableTree node = AutomatableTree.this;

                    // Chains the wrappers so that each node's parent is its ancestor's node: for
                    // [A, B, C], C's node has B's node as parent, and A's node has the tree.
                    for (Object treeItem : treeItemPath) {
                        node = new AutomatableTreeNode(component, treeItem, node);
                    }

                    return new AutomationTarget(node);
                }

                return new AutomationTarget(AutomatableTree.this);
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {
                // Asks the tree which item lies at the click point, converted to a toolkit point;
                // null means no item is there.
                final Object targetItem = Reflection.safeCall(component, "getItem", Swt.POINT_CLASS,
                        Swt.newPoint(clickOffset.x, clickOffset.y));

                if (targetItem != null) {
                    final List<Object> treeItemPath = getTreeItemPath(targetItem);
                    AutomatableTree node = AutomatableTree.this;

                    for (Object treeItem : treeItemPath) {
                        node = new AutomatableTreeNode(component, treeItem, node);
                    }

                    final Rectangle nodeBounds = node.getComponentRelativeBounds();

                    // The offset is made relative to the node's bounds: a click at (50, 70) on a
                    // node at x=20, y=60 becomes (30, 10).
                    return new AutomationTarget(node, clickOffset.x - nodeBounds.x, clickOffset.y
                            - nodeBounds.y);
                }

                // With no item under the point, the tree itself is the target and the offset is
                // left unchanged.
                return new AutomationTarget(AutomatableTree.this, clickOffset.x, clickOffset.y);
            }
        });
    }
    ///CLOVER:ON
}
