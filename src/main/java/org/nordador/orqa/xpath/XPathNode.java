/*
 * Provides a read-only base for DOM nodes. It lets subclasses supply names, values and parents
 * while this class handles sibling navigation, document-order comparison and text content. A
 * node's index among its parent's children is cached in a shared position field, which the parent
 * sets when it builds its child list or which is found later by scanning. Document order comes
 * from comparing the root-to-node paths of two nodes. Every mutating DOM call throws
 * ReadOnlyException, and the namespace lookup and user-data calls throw NotSupportedException.
 */
package org.nordador.orqa.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

public abstract class XPathNode implements Node {

	/**
	 * Index of this node in its parent's child list; stays null until the parent assigns it or
	 * getPosition finds it.
	 */
	private Integer position;

	void setPosition(int position) {
		this.position = position;
	}

	/**
	 * When the position is unset and there is a parent, scans the parent's children by identity
	 * and caches the match; a node with no parent, or one not found among the children, reports 0
	 * without caching.
	 */
	private int getPosition() {
		if (position == null && getParentNode() != null) {
			NodeList siblings = getParentNode().getChildNodes();
			for (int i = 0; i < siblings.getLength(); i++) {
				if (isSameNode(siblings.item(i))) {
					position = i;
					break;
				}
			}
		}
		return position != null ? position : 0;
	}

	/**
	 * Looks up position - 1 in the parent, so the first child asks for index -1, which
	 * XPathParentNode.item answers with null; a parent of any other type also gives null.
	 */
	@Override
	public Node getPreviousSibling() {
		Node parentNode = getParentNode();
		if (parentNode instanceof XPathParentNode)
			return ((XPathParentNode) parentNode).item(getPosition() - 1);
		return null;
	}

	/**
	 * For the last child, position + 1 equals the child count, which item maps to null.
	 */
	@Override
	public Node getNextSibling() {
		Node parentNode = getParentNode();
		if (parentNode instanceof XPathParentNode)
			return ((XPathParentNode) parentNode).item(getPosition() + 1);
		return null;
	}

	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		throw new ReadOnlyException();
	}

	@Override
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		throw new ReadOnlyException();
	}

	@Override
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		throw new ReadOnlyException();
	}

	@Override
	public Node removeChild(Node oldChild) throws DOMException {
		throw new ReadOnlyException();
	}

	@Override
	public Node appendChild(Node newChild) throws DOMException {
		throw new ReadOnlyException();
	}

	@Override
	public Node cloneNode(boolean deep) {
		throw new NotSupportedException();
	}

	/**
	 * No-op here; XPathParentNode overrides it to drop its cached children.
	 */
	@Override
	public void normalize() {
	}

	@Override
	public boolean isSupported(String feature, String version) {
		return false;
	}

	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public String getPrefix() {
		return null;
	}

	@Override
	public void setPrefix(String prefix) throws DOMException {
		throw new ReadOnlyException();
	}

	/**
	 * Only element and attribute nodes report a local name, and it is the full node name since no
	 * prefix is ever split off.
	 */
	@Override
	public String getLocalName() {
		short type = getNodeType();
		return type == ELEMENT_NODE || type == ATTRIBUTE_NODE ? getNodeName() : null;
	}

	@Override
	public String getBaseURI() {
		return null;
	}

	/**
	 * Climbs to the root, stepping from an attribute to its owner element instead of its parent
	 * node, then reverses the list so the root comes first; e.g. attribute a of element e under
	 * document d gives [d, e, a].
	 */
	public List<XPathNode> getPath() {
		List<XPathNode> result = new ArrayList<XPathNode>();
		XPathNode current = this;
		while (current != null) {
			result.add(current);
			current = (XPathNode) (current instanceof XPathAttribute ? ((XPathAttribute) current).getOwnerElement()
					: current.getParentNode());
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * Walks both root-first paths in step and returns the last index where they hold the same
	 * node; e.g. [d, e, x] and [d, e, y] give 1, and paths with different roots give -1.
	 */
	private static int getNearestCommonAncestorIndex(List<XPathNode> pathA, List<XPathNode> pathB) {
		int result = -1;
		for (int i = 0; i < pathA.size() && i < pathB.size(); i++) {
			XPathNode nodeA = pathA.get(i);
			XPathNode nodeB = pathB.get(i);
			if (nodeA.isSameNode(nodeB)) {
				result = i;
			} else {
				break;
			}
		}
		return result;
	}

	/**
	 * Works from the two root-first paths: the nodes just below their nearest common ancestor
	 * decide the order, and flags describe where the other node lies relative to this one.
	 */
	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		if (!(other instanceof XPathNode)) {
			throw new NotSupportedException();
		}

		XPathNode otherNode = (XPathNode) other;
		if (isSameNode(otherNode))
			return 0;

		List<XPathNode> thisPath = getPath();
		List<XPathNode> otherPath = otherNode.getPath();
		int commonAncestorIndex = getNearestCommonAncestorIndex(thisPath, otherPath);
		if (commonAncestorIndex == -1) {
			return DOCUMENT_POSITION_DISCONNECTED;
		}

		// The entries one level below the common ancestor are the ancestor's children, or
		// attributes, on each path; an entry is null when that path ends at the ancestor.
		XPathNode commonAncestor = thisPath.get(commonAncestorIndex);
		XPathNode thisSibling = thisPath.size() > commonAncestorIndex + 1 ? thisPath.get(commonAncestorIndex + 1)
				: null;
		XPathNode otherSibling = otherPath.size() > commonAncestorIndex + 1 ? otherPath.get(commonAncestorIndex + 1)
				: null;
		if (thisSibling == null && otherSibling == null) {
			// Both paths end at the common ancestor
			return 0;
		}

		if (thisSibling == null) {
			// This node is an ancestor of the other node
			return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
		}
		if (otherSibling == null) {
			// The other node is an ancestor of this node
			return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
		}

		// E.g. if the other branch sits at position 1 and this branch at position 3, the other
		// node precedes this one.
		if (!(thisSibling instanceof XPathAttribute) && !(otherSibling instanceof XPathAttribute)) {
			// Neither is an attribute, just compare position of both elements
			return otherSibling.getPosition() < thisSibling.getPosition() ? DOCUMENT_POSITION_PRECEDING
					: DOCUMENT_POSITION_FOLLOWING;
		}

		// An attribute of the common ancestor is ordered before that ancestor's child nodes.
		if (!(otherSibling instanceof XPathAttribute))
			// Other is not an attribute, means this must be an attribute
			return DOCUMENT_POSITION_FOLLOWING | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;

		if (!(thisSibling instanceof XPathAttribute))
			// This is not an attribute, means other must be an attribute
			return DOCUMENT_POSITION_PRECEDING | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;

		// Both are attributes
		NamedNodeMap attributes = commonAncestor.getAttributes();
		// Two attributes of the same element take the order of the element's attribute map;
		// whichever is met first comes first.
		for (int i = 0; i < attributes.getLength(); i++) {
			Node item = attributes.item(i);
			if (item.isSameNode(thisSibling))
				return DOCUMENT_POSITION_FOLLOWING | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
			if (item.isSameNode(otherSibling))
				return DOCUMENT_POSITION_PRECEDING | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
		}
		// Reached only when neither attribute appears in the ancestor's attribute map.
		return DOCUMENT_POSITION_DISCONNECTED;
	}

	@Override
	public String getTextContent() throws DOMException {
		// A text or attribute node gives its value, an element the text of its descendant text nodes.
		if (getNodeType() != ELEMENT_NODE)
			return getNodeType() == DOCUMENT_NODE ? null : getNodeValue();
		// Each child's getTextContent recurses in turn, so nested elements add their text in child
		// order.
		StringBuilder text = new StringBuilder();
		NodeList children = getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			text.append(children.item(i).getTextContent());
		return text.toString();
	}

	@Override
	public void setTextContent(String textContent) throws DOMException {
		throw new ReadOnlyException();
	}

	/**
	 * Identity only: two wrapper objects for the same underlying data count as different nodes.
	 */
	@Override
	public boolean isSameNode(Node other) {
		if (other == this) {
			return true;
		}
		return false;
	}

	@Override
	public String lookupPrefix(String namespaceURI) {
		throw new NotSupportedException();
	}

	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		throw new NotSupportedException();
	}

	@Override
	public String lookupNamespaceURI(String prefix) {
		throw new NotSupportedException();
	}

	/**
	 * Also identity only, so two structurally equal nodes compare unequal.
	 */
	@Override
	public boolean isEqualNode(Node arg) {
		if (arg == this) {
			return true;
		}
		return false;
	}

	@Override
	public Object getFeature(String feature, String version) {
		return null;
	}

	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new NotSupportedException();
	}

	@Override
	public Object getUserData(String key) {
		throw new NotSupportedException();
	}

	/**
	 * Thrown by the mutating methods with NO_MODIFICATION_ALLOWED_ERR.
	 */
	static protected class ReadOnlyException extends DOMException {
		private static final long serialVersionUID = 2342785925628192583L;

		public ReadOnlyException() {
			super(DOMException.NO_MODIFICATION_ALLOWED_ERR, "No modification allowed");
		}
	}

	/**
	 * Thrown for cloning, namespace lookups and user data, with NOT_SUPPORTED_ERR.
	 */
	static protected class NotSupportedException extends DOMException {

		private static final long serialVersionUID = -903934139100836709L;

		public NotSupportedException() {
			super(DOMException.NOT_SUPPORTED_ERR, "Operation not supported");
		}
	}
}
