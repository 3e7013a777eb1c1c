/*
 * Wraps one node object of a JTree's model as an automatable element placed below the owning
 * AutomatableTree. The node's path is rebuilt from the model on demand by getTreePath, either by
 * walking TreeNode parent links or by searching the model depth-first from the root. That path
 * drives bounds, selection, visibility checks and renderer lookup, and work that touches the Swing
 * component runs through uiSafeExecute. The parent is computed lazily and cached in the inherited
 * parent field. Children are the visible model children, plus a wrapper for the renderer's
 * component when a custom renderer is installed.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

public class AutomatableTreeNode extends AutomatableTree {
	public static final String XNODE_NAME = "Node";
	
	/**
	 * Owning tree wrapper; it is returned as the parent of top-level nodes and handed to every
	 * child node built here.
	 */
	private final AutomatableTree tree;
	/**
	 * Position among the parent's model children; it is 0 for the root or when the lookup failed,
	 * and is reported one-based and compared in equals.
	 */
	private final int index;
	private final Object nodeObject;
	
	/**
	 * Derives the index from the model: for the path [root, A, B] it asks the model for the index
	 * of B within A, and a one-element path yields 0. If the UI call fails, the error is logged
	 * and the index falls back to 0.
	 */
	public AutomatableTreeNode(JTree component, AutomatableTree tree, final TreePath treePath) {
		super(component, null);
		this.tree = tree;
		nodeObject = treePath.getLastPathComponent();
		int index;
		try {
			index = uiSafeExecute(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					return (treePath.getPathCount() == 1) ? 0 : component.getModel().getIndexOfChild(treePath.getPathComponent(treePath
							.getPathCount() - 2), nodeObject);
				}
			});
		} catch (JavaAppException e) {
			index = 0;
			RemoteLogger.error(e);
		}
		this.index = index;
	}

	/**
	 * Takes the index as given, so getChildren can pass its loop counter, which already equals the
	 * model index.
	 */
	public AutomatableTreeNode(JTree component, AutomatableTree tree, Object nodeObject, int nodeIndex) {
		super(component, null);
		this.tree = tree;
		this.index = nodeIndex;
		this.nodeObject = nodeObject;
	}

	@Override
	public synchronized AutomatableAwtComponent<?> getParent() {
		if (parent != null) {
			return parent;
		}
		TreePath treePath = getTreePath(nodeObject);
		if (treePath == null || treePath.getPathCount() <= (component.isRootVisible() ? 1 : 2)) {
			return parent = tree;
		} else {
			return parent = new AutomatableTreeNode(component, tree, treePath.getParentPath());
		}
	}
	
	/**
	 * Depth-first search by identity (==) that returns the nodes from currentNode down to
	 * targetNode, or null if the target is not below. Each level prepends itself on the way back
	 * up, so the list ends up ordered root first.
	 */
	private static LinkedList<Object> findNodePath(final TreeModel model, final Object currentNode, final Object targetNode) {
		int childCount = model.getChildCount(currentNode);
		
		if (currentNode == targetNode) {
			LinkedList<Object> result = new LinkedList<Object>();
			result.add(targetNode);
			return result;
		} else {
			LinkedList<Object> branchResult;
			
			for (int i = 0; i < childCount; i++) {
				branchResult = findNodePath(model, model.getChild(currentNode, i), targetNode);
				if (branchResult != null) {
					branchResult.add(0, currentNode);
					return branchResult;
				}
			}
			return null;
		}
	}
	
	/**
	 * For TreeNode objects the path starts at the topmost ancestor reached through getParent. For
	 * other objects it depends on the model search, which returns null when the object is no
	 * longer in the model.
	 */
	private TreePath getTreePath(Object nodeObject) {
		LinkedList<Object> path = new LinkedList<Object>();
		
		if (nodeObject instanceof TreeNode) {
			TreeNode currentNode = (TreeNode) nodeObject;
			
			while (currentNode != null) {
				path.add(0, currentNode);
				currentNode = currentNode.getParent();
			}
		} else {
			TreeModel model = component.getModel();
			
			path = findNodePath(model, model.getRoot(), nodeObject);
		}
		
		return path == null ? null : new TreePath(path.toArray(new Object[path.size()]));
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {

			@Override
			public List<AutomatableAwtComponent<?>> call() throws Exception {
				List<AutomatableAwtComponent<?>> children = new ArrayList<AutomatableAwtComponent<?>>();

				TreeModel model = component.getModel();

				int childCount = model.getChildCount(nodeObject);

				for (int i = 0; i < childCount; i++) {
					Object childObject = model.getChild(nodeObject, i);
					TreePath componentPath = getTreePath(childObject);
					if (componentPath == null) {
						continue;
					}
					if (component.isVisible(componentPath)) {
						children.add(new AutomatableTreeNode(component, tree, childObject, i));
					}
				}
				TreeCellRenderer renderer = component.getCellRenderer();
				// An exact class check, so a subclass of DefaultTreeCellRenderer counts as custom
				// and its component is exposed as an extra child below this node.
				if (renderer == null || renderer.getClass() == DefaultTreeCellRenderer.class) {
					return children;
				}
				Component childComponent = getCellComponent();
				if (childComponent == null || childComponent.getClass().equals(DefaultTreeCellRenderer.class)) {
					return children;
				}
				children.add(AutomatableAwtComponent.automatableFromComponent(childComponent, AutomatableTreeNode.this));
				return children;
			}
		});
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {

			@Override
			public Rectangle call() throws Exception {
				return component.getPathBounds(getTreePath(nodeObject));
			}
		});
	}

	@Override
	public void select(final boolean replace) throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() {
				int rowIndex = component.getRowForPath(getTreePath(nodeObject));
				if (replace) {
					component.setSelectionRow(rowIndex);
				} else {
					int[] currentSelection = component.getSelectionRows();
					if (currentSelection == null) {
						currentSelection = new int[0];
					}
					int[] newSelection = new int[currentSelection.length + 1];
					System.arraycopy(currentSelection, 0, newSelection, 0, currentSelection.length);
					newSelection[currentSelection.length] = rowIndex;
					component.setSelectionRows(newSelection);
				}
				return null;
			}
		});
	}

	@Override
	public String getName() {
		return XNODE_NAME;
	}

	@Override
	public String[] getAttributeNames() {
		return XATTR_INDEX_POSITION_SIZE_COLORS;
	}

	/**
	 * Asks the renderer for the component as it would paint this node now: focus counts only when
	 * the node is selected and the tree has focus. Any exception is logged and yields null, which
	 * callers replace with the tree itself.
	 */
	private Component getCellComponent() {
		try {
			TreeCellRenderer cellRenderer = component.getCellRenderer();

			TreePath treePath = getTreePath(nodeObject);
			boolean selected = component.isPathSelected(treePath);
			boolean hasFocus = (selected && component.hasFocus());
			boolean expanded = component.isExpanded(treePath);
			int rowIndex = component.getRowForPath(treePath);
			boolean leaf = component.getModel().isLeaf(nodeObject);

			return cellRenderer.getTreeCellRendererComponent(component, nodeObject, selected, expanded, leaf, rowIndex, hasFocus);
		} catch (Exception e) {
			RemoteLogger.error(e);
			return null;
		}
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				if (name.equals("index")) {
					return Integer.toString(index + 1);
				} else if (name.equals("x")) {
					return Integer.toString(getWindowRelativeBounds().x);
				} else if (name.equals("y")) {
					return Integer.toString(getWindowRelativeBounds().y);
				} else if (name.equals("width")) {
					return Integer.toString(getWindowRelativeBounds().width);
				} else if (name.equals("height")) {
					return Integer.toString(getWindowRelativeBounds().height);
				} else if (name.equals("background")) {
					Component cellComponent = getCellComponent();
					return AutomatableAwtComponent.colorToHex((cellComponent != null ? cellComponent : component).getBackground());
				} else if (name.equals("foreground")) {
					Component cellComponent = getCellComponent();
					return AutomatableAwtComponent.colorToHex((cellComponent != null ? cellComponent : component).getForeground());
				} else {
					return "";
				}
			}
		});
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				return nodeObject.toString();
			}
		});
	}

	@Override
	public boolean equals(final Object other) {
		if (super.equals(other) && other instanceof AutomatableTreeNode) {
			return ((AutomatableTreeNode) other).nodeObject == nodeObject && ((AutomatableTreeNode) other).index == index;
		}
		return false;
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}
	
}
