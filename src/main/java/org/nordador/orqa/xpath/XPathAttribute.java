/*
 * Presents one named attribute of an XPathElement as a read-only DOM Attr. Only the name and the
 * owner are stored, and each read of the value asks the owner's getAttribute again, so it always
 * reflects the owner's current value. As with DOM attributes, it has no parent or siblings, and it
 * reports the owner's document.
 */
package org.nordador.orqa.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class XPathAttribute extends XPathLeafNode implements Attr {

	private final String name;
	private final XPathElement ownerElement;

	public XPathAttribute(String name, XPathElement ownerElement) {
		this.ownerElement = ownerElement;
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean getSpecified() {
		return true;
	}

	@Override
	public String getValue() {
		// Read live from the owner rather than cached, the same as getNodeValue.
		return this.ownerElement.getAttribute(name);
	}

	// MUTATORS

	@Override
	public void setValue(String value) throws DOMException {
		// Writes always fail; the value can only be read through the owner.
		throw new ReadOnlyException();
	}

	// ACCESSORS

	@Override
	public Element getOwnerElement() {
		return this.ownerElement;
	}

	// METHODS

	@Override
	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	@Override
	public boolean isId() {
		return false;
	}

	// ----------------------------------------------
	// INHERITED FROM org.w3c.dom.Node
	// ----------------------------------------------

	@Override
	public String getNodeName() {
		return this.name;
	}

	@Override
	public String getNodeValue() throws DOMException {
		return this.ownerElement.getAttribute(this.name);
	}

	@Override
	public short getNodeType() {
		return Node.ATTRIBUTE_NODE;
	}

	@Override
	public Node getParentNode() {
		return null;
	}

	@Override
	public Node getPreviousSibling() {
		return null;
	}

	@Override
	public Node getNextSibling() {
		return null;
	}

	@Override
	public Document getOwnerDocument() {
		return this.ownerElement.getOwnerDocument();
	}

	@Override
	public boolean isSameNode(Node other) {
		// Identity is based on owner and name, not on the object, so two separate instances made
		// with "id" and the same owner element count as the same node.
		if (!(other instanceof XPathAttribute)) {
			return false;
		}
		XPathAttribute otherAttr = (XPathAttribute) other;
		// An attribute without an owner never matches anything.
		if (this.ownerElement == null || !this.ownerElement.isSameNode(otherAttr.getOwnerElement())) {
			return false;
		}
		return this.name.equals(otherAttr.getName());
	}

	@Override
	public String toString() {
		// For example, an owner whose string is "X" and a name "id" give "X/@id".
		return this.ownerElement.toString() + "/@" + this.name;
	}

}
