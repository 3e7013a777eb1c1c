package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

/**
 * Tree whose children are its root-level nodes: the root itself when it is shown, otherwise the
 * root's shown children. AutomatableTreeNode inherits the key and click targets.
 */
public class AutomatableTree extends AutomatableAwtComponent<JTree>
{
	public AutomatableTree(JTree component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override public List<AutomatableAwtComponent<?>> call() throws Exception
			{
				// Components from the superclass, such as an active editor, come first.
				List<AutomatableAwtComponent<?>> children = AutomatableTree.super.getChildren();
				TreeModel model = component.getModel();
				Object root = model.getRoot();
				// An empty model gives no node children.
				if (root == null)
					return children;
				TreePath rootPath = new TreePath(root);
				// A shown root is the only node child. The rest of the tree hangs below it.
				if (component.isRootVisible())
				{
					children.add(new AutomatableTreeNode(component, AutomatableTree.this, rootPath));
					return children;
				}
				for (int i = 0; i < model.getChildCount(root); i++)
				{
					Object child = model.getChild(root, i);
					if (component.isVisible(rootPath.pathByAddingChild(child)))
						children.add(new AutomatableTreeNode(component, AutomatableTree.this, child, i));
				}
				return children;
			}});
	}

	/**
	 * The wrapper of the tree itself, reached from a node through its parents.
	 */
	private AutomatableTree getTree()
	{
		AutomatableAwtComponent<?> tree = this;
		// This walks up past nested nodes. The cast assumes the first parent that is not a node is
		// the tree wrapper.
		while (tree instanceof AutomatableTreeNode)
			tree = tree.getParent();
		return (AutomatableTree)tree;
	}

	@Override
	public AutomationTarget getKeyEventTarget() throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override public AutomationTarget call() throws Exception
			{
				// Keys go to the first selected node, or to this wrapper when nothing is selected.
				TreePath selection = component.getSelectionPath();
				if (selection == null)
					return new AutomationTarget(AutomatableTree.this);
				// The node is attached to the tree wrapper, even when this is a node, so it has
				// the same parent as one built by getChildren.
				return new AutomationTarget(new AutomatableTreeNode(component, getTree(), selection));
			}});
	}

	@Override
	public AutomationTarget getClickEventTarget(final Point offset) throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override public AutomationTarget call() throws Exception
			{
				// The offset is relative to this wrapper, which for a node is the node's own
				// rectangle, so it is moved into tree coordinates first.
				Rectangle bounds = getComponentRelativeBounds();
				TreePath path = component.getPathForLocation(bounds.x + offset.x, bounds.y + offset.y);
				if (path == null)
					return new AutomationTarget(AutomatableTree.this, offset.x, offset.y);
				AutomatableTreeNode node = new AutomatableTreeNode(component, getTree(), path);
				Rectangle nodeBounds = node.getComponentRelativeBounds();
				// The offset is made relative to the hit node, e.g. (50, 40) on a node at (20, 30)
				// gives (30, 10).
				return new AutomationTarget(node, bounds.x + offset.x - nodeBounds.x, bounds.y + offset.y - nodeBounds.y);
			}});
	}
}
