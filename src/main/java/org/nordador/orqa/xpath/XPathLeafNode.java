package org.nordador.orqa.xpath;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Leaf counterpart of XPathParentNode: a node that has no children and no attributes.
 */
public abstract class XPathLeafNode extends XPathNode {

	@Override
	public NodeList getChildNodes() {
		// A new empty list is returned on each call, never null, unlike the first and last child.
		return new XPathNodeList();
	}

	@Override
	public Node getFirstChild() {
		return null;
	}

	@Override
	public Node getLastChild() {
		return null;
	}

	@Override
	public NamedNodeMap getAttributes() {
		// Null, as DOM specifies for nodes that are not elements.
		return null;
	}

	@Override
	public boolean hasChildNodes() {
		return false;
	}

	@Override
	public boolean hasAttributes() {
		return false;
	}
}
