/*
 * Read-only DOM Element base for XPath tree nodes, where subclasses supply only the tag name and
 * attribute names through initTagName and initAttributeNames. Attribute nodes are built on demand
 * as XPathAttribute objects from those names. Setters for plain attributes throw
 * ReadOnlyException, and most namespace-aware calls throw NotSupportedException. getIndexedPath
 * walks up through parent elements and tags each step with its position among same-named siblings.
 */
package org.nordador.orqa.xpath;

import java.util.Arrays;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * A super class for XPathDocument elements.
 */
public abstract class XPathElement extends XPathParentNode implements Element {
	private final Document ownerDocument;
	private final XPathParentNode parent;
	private String tagName;
	
	public XPathElement(XPathParentNode parent) {
		// A parent that is itself a Document becomes the owner, and a null parent leaves the owner
		// null; any other parent passes on its own owner document.
		this.ownerDocument = (parent instanceof Document) || (parent == null) ? (Document)parent : parent.getOwnerDocument();
		this.parent = parent;
	}

	/**
	 * The name is computed once and cached, and synchronization keeps concurrent callers from
	 * racing on it; if initTagName returns null, it is simply called again next time.
	 */
	public synchronized String getTagName() {
		if (tagName == null)
			tagName = initTagName();
		return tagName;
	}

	protected abstract String initTagName();

	public void setAttribute(String name, String value) throws DOMException {
		throw new ReadOnlyException();
	}

	public void removeAttribute(String name) throws DOMException {
		throw new ReadOnlyException();
	}

	/**
	 * Each call builds a new XPathAttribute, so two calls for the same name return distinct
	 * objects.
	 */
	public Attr getAttributeNode(String name) {
		if (!hasAttribute(name))
			return null;
		else
			return new XPathAttribute(name, this);
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		throw new ReadOnlyException();
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		throw new ReadOnlyException();
	}

	public NodeList getElementsByTagName(String name) {
		throw new NotSupportedException();
	}

	/**
	 * The namespace URI is ignored, so the value is looked up by local name alone.
	 */
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		return getAttribute(localName);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		throw new NotSupportedException();
	}

	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new NotSupportedException();
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		throw new NotSupportedException();
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		throw new NotSupportedException();
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		throw new NotSupportedException();
	}

	protected abstract String[] initAttributeNames();

	/**
	 * The name list is rebuilt on every check and searched linearly with exact, case-sensitive
	 * matching.
	 */
	public boolean hasAttribute(String name) {
		return Arrays.asList(initAttributeNames()).contains(name);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new NotSupportedException();
	}

	public TypeInfo getSchemaTypeInfo() {
		throw new NotSupportedException();
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new ReadOnlyException();
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new NotSupportedException();
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		throw new ReadOnlyException();
	}

	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	public String getNodeName() {
		return getTagName();
	}

	public String getNodeValue() throws DOMException {
		return null;
	}

	public Node getParentNode() {
		return this.parent;
	}

	public boolean hasAttributes() {
		return initAttributeNames().length > 0;
	}

	/**
	 * The returned map is a view that asks the element again on each call, and item() indexes
	 * straight into the array from initAttributeNames, so an index outside 0..getLength()-1 raises
	 * ArrayIndexOutOfBoundsException.
	 */
	public NamedNodeMap getAttributes() {
		return new NamedNodeMap() {
			public Node getNamedItem(String name) {
				return XPathElement.this.getAttributeNode(name);
			}

			public Node setNamedItem(Node arg) throws DOMException {
				throw new ReadOnlyException();
			}

			public Node removeNamedItem(String name) throws DOMException {
				throw new ReadOnlyException();
			}

			public Node item(int index) {
				return new XPathAttribute(initAttributeNames()[index], XPathElement.this);
			}

			public int getLength() {
				return initAttributeNames().length;
			}

			public Node getNamedItemNS(String namespaceURI, String localName)
					throws DOMException {
				throw new NotSupportedException();
			}

			public Node setNamedItemNS(Node arg) throws DOMException {
				throw new NotSupportedException();
			}

			public Node removeNamedItemNS(String namespaceURI, String localName)
					throws DOMException {
				throw new NotSupportedException();
			}
		};
	}

	public Document getOwnerDocument() {
		return this.ownerDocument;
	}
	
	public String toString() {
		// Builds a slash path from the ancestors' toString, for example a parent "/a" gives
		// "/a/b", and a node without a parent gives "/b".
		return (getParentNode() != null ? getParentNode().toString() : "") + "/" + getNodeName();
	}
	
	/**
	 * Returns the path of this node. Relative to the owner document,
	 * with each name qualified with an index.
	 */
	public String getIndexedPath() {
		// Below a document or null parent the path is a single unindexed step.
		if (!(getParentNode() instanceof Element))
			return "/" + getNodeName();
		
		StringBuilder result = new StringBuilder();
		Element parent = (Element)getParentNode();
		
		// Parents that are XPathElements add their own indexed path, and any other Element adds
		// its toString.
		result.append(parent instanceof XPathElement ? ((XPathElement)parent).getIndexedPath() : parent.toString());
		result.append("/").append(getNodeName());
		
		NodeList siblings = parent.getChildNodes();
		// The count includes this node because the equality test comes after counting, which makes
		// the index 1-based; siblings b, c, b with this as the last b give "[2]". If this node is
		// never found among the siblings, no index is appended.
		int sameNameSiblingCount = 0;
		for (int i=0; i<siblings.getLength(); i++) {
			Node sibling = siblings.item(i);
			if (sibling instanceof Element)
				if (getNodeName().equals(((Element)sibling).getNodeName()))
					sameNameSiblingCount++;
			
			if (sibling.equals(this)) {
				result.append("[").append(sameNameSiblingCount).append("]");
				break;
			}
		}
		
		return result.toString();
	}
}
