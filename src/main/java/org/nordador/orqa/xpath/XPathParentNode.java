/*
 * Serves as a node with children that is also its own NodeList. The child list is built lazily
 * from initChildren on first access, and each child gets its index as its position. The list is
 * then cached until normalize clears it. Reads and appends lock on the cached list, while building
 * the list locks on the node.
 */
package org.nordador.orqa.xpath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XPathParentNode extends XPathNode implements NodeList {

	/**
	 * Built once by getChildren and cleared by normalize; null means it must be rebuilt.
	 */
	private List<XPathNode> childCache;

	@Override
	public boolean hasChildNodes() {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			return children.size() > 0;
		}
	}

	/**
	 * The node is its own child list, so every NodeList call goes through the same cache.
	 */
	@Override
	public NodeList getChildNodes() {
		return this;
	}

	@Override
	public Node getFirstChild() {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			if (children.size() == 0)
				return null;
			return children.get(0);
		}
	}

	@Override
	public Node getLastChild() {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			if (children.size() == 0)
				return null;
			return children.get(children.size() - 1);
		}
	}

	/**
	 * Dropping the cache makes the next access call initChildren again and renumber every child.
	 */
	@Override
	public void normalize() {
		super.normalize();
		childCache = null;
	}

	@Override
	public int getLength() {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			return children.size();
		}
	}

	/**
	 * Out-of-range indexes give null instead of throwing, which the sibling lookups in XPathNode
	 * rely on.
	 */
	@Override
	public Node item(int index) {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			if (index < 0 || index >= children.size())
				return null;
			return children.get(index);
		}
	}

	/**
	 * The new child's position is its index at the end; e.g. with two children already present it
	 * gets 2.
	 */
	public void addChild(XPathNode child) {
		List<XPathNode> children = getChildren();
		synchronized (children) {
			children.add(child);
			child.setPosition(children.size() - 1);
		}
	}

	/**
	 * Copies the subclass list into a fresh ArrayList, so later addChild calls change only the
	 * cache, and then numbers the children 0 to n-1.
	 */
	private synchronized List<XPathNode> getChildren() {
		List<XPathNode> children = childCache;
		if (children == null) {
			children = new ArrayList<XPathNode>(initChildren());

			for (int i = 0; i < children.size(); i++)
				children.get(i).setPosition(i);

			childCache = children;
			return children;
		} else {
			return children;
		}
	}

	/**
	 * Must never return <code>null</code>, instead it shall return an empty
	 * list, if there are no children.
	 */
	protected abstract List<XPathNode> initChildren();
}
