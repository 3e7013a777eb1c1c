/*
 * Supplies the Document side of a read-only node tree. Document-level properties get fixed
 * answers, while creation, lookup, import, adoption, renaming and settings changes all throw
 * NotSupportedException. This class declares no child access of its own, and getDocumentElement
 * also throws, so the top element can only be reached through the node's children. The node
 * reports the name "#document" and type DOCUMENT_NODE, has no parent, siblings, attributes or
 * owner document, and prints its node name from toString.
 */
package org.nordador.orqa.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Read-only Document node; factory and mutating methods are not supported.
 */
public abstract class XPathDocument extends XPathParentNode implements Document {

	// METHODS

	@Override
	public DocumentType getDoctype() {
		// No DTD is modeled, so this returns null instead of throwing like the other lookups.
		return null;
	}

	@Override
	public DOMImplementation getImplementation() {
		throw new NotSupportedException();
	}

	@Override
	public Element getDocumentElement() {
		// Throws rather than returning null, so callers have to find the root element among the
		// child nodes.
		throw new NotSupportedException();
	}

	@Override
	public Element createElement(String tagName) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public DocumentFragment createDocumentFragment() {
		throw new NotSupportedException();
	}

	@Override
	public Text createTextNode(String data) {
		throw new NotSupportedException();
	}

	@Override
	public Comment createComment(String data) {
		throw new NotSupportedException();
	}

	@Override
	public CDATASection createCDATASection(String data) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public Attr createAttribute(String name) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public EntityReference createEntityReference(String name) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public NodeList getElementsByTagName(String tagname) {
		// Lookups by tag name, by namespace and by id all throw; this class keeps no index of
		// elements.
		throw new NotSupportedException();
	}

	@Override
	public Node importNode(Node importedNode, boolean deep) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		throw new NotSupportedException();
	}

	@Override
	public Element getElementById(String elementId) {
		throw new NotSupportedException();
	}

	// ACCESSORS

	@Override
	public String getInputEncoding() {
		// The encoding, version and URI getters return null and the boolean flags return false,
		// while their setters throw, so these values never change.
		return null;
	}

	@Override
	public String getXmlEncoding() {
		return null;
	}

	@Override
	public boolean getXmlStandalone() {
		return false;
	}

	@Override
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public String getXmlVersion() {
		return null;
	}

	@Override
	public void setXmlVersion(String xmlVersion) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public boolean getStrictErrorChecking() {
		return false;
	}

	@Override
	public void setStrictErrorChecking(boolean strictErrorChecking) {
		throw new NotSupportedException();
	}

	@Override
	public String getDocumentURI() {
		return null;
	}

	@Override
	public void setDocumentURI(String documentURI) {
		throw new NotSupportedException();
	}

	@Override
	public Node adoptNode(Node source) throws DOMException {
		throw new NotSupportedException();
	}

	@Override
	public DOMConfiguration getDomConfig() {
		throw new NotSupportedException();
	}

	/**
	 * A no-op rather than a throw, unlike the other mutators; a tree that cannot change has
	 * nothing to rewrite.
	 */
	@Override
	public void normalizeDocument() {
	}

	@Override
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
		throw new NotSupportedException();
	}

	/*
	 * ----------------------------------------------
	 * INHERITED FROM org.w3c.dom.Node
	 * ----------------------------------------------
	 */

	@Override
	public String getNodeName() {
		// The name the DOM assigns to document nodes; toString reuses it.
		return "#document";
	}

	@Override
	public String getNodeValue() throws DOMException {
		// A document has no node value, as the DOM defines.
		return null;
	}

	@Override
	public short getNodeType() {
		return Node.DOCUMENT_NODE;
	}

	@Override
	public Node getParentNode() {
		// The document is the top of the tree, so its parent and both siblings are null.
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
	public boolean hasAttributes() {
		return false;
	}

	@Override
	public NamedNodeMap getAttributes() {
		// Null, as the DOM requires for every non-element; this agrees with hasAttributes
		// returning false.
		return null;
	}

	@Override
	public Document getOwnerDocument() {
		// The DOM gives a Document a null owner document, since it owns itself.
		return null;
	}



	@Override
	public String toString() {
		return getNodeName();
	}

}
