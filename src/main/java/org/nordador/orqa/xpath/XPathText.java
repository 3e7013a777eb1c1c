/*
 * Acts as a read-only DOM text node under an XPathParentNode. Its characters come from
 * initCharacterData, which runs on first read, and the value is cached. Every read of data, value,
 * whole text or length goes through that cache. Every modifying call throws DOMException with
 * NO_MODIFICATION_ALLOWED_ERR.
 */
package org.nordador.orqa.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public abstract class XPathText extends XPathLeafNode implements Text {

	private static final String NO_MODIFICATION_ERROR = "No modification allowed";

	private final XPathParentNode parent;
	/**
	 * Lazily filled cache of the text; null means not yet loaded.
	 */
	private String characterData;

	public XPathText(XPathParentNode parent) {
		this.parent = parent;
	}

	@Override
	public String getNodeName() {
		return "#text";
	}

	@Override
	public String getNodeValue() throws DOMException {
		return getCharacterData();
	}

	@Override
	public short getNodeType() {
		return TEXT_NODE;
	}

	@Override
	public Node getParentNode() {
		return parent;
	}

	@Override
	public Document getOwnerDocument() {
		// Delegates to the parent, so the parent given to the constructor must not be null.
		return parent.getOwnerDocument();
	}

	/**
	 * Builds on the parent's string form, e.g. a parent shown as "/a/b" gives "/a/b/#text".
	 */
	@Override
	public String toString() {
		return getParentNode().toString() + "/" + getNodeName();
	}

	/**
	 * A null result from initCharacterData is not cached, so the next read calls it again.
	 */
	private String getCharacterData() {
		if (characterData == null) {
			characterData = initCharacterData();
		}
		return characterData;
	}

	protected abstract String initCharacterData();

	@Override
	public Text splitText(int offset) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	/**
	 * Always false, regardless of the text's content.
	 */
	@Override
	public boolean isElementContentWhitespace() {
		return false;
	}

	/**
	 * Returns only this node's text and does not join adjacent text siblings.
	 */
	@Override
	public String getWholeText() {
		return getCharacterData();
	}

	@Override
	public Text replaceWholeText(String content) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	@Override
	public String getData() throws DOMException {
		return getCharacterData();
	}

	@Override
	public void setData(String data) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	/**
	 * Counts UTF-16 chars of the text, not DOM child nodes.
	 */
	@Override
	public int getLength() {
		return getCharacterData().length();
	}

	/**
	 * E.g. for "hello", offset 1 and count 10 give min(10, 5 - 1) = 4 characters, so "ello".
	 */
	@Override
	public String substringData(int offset, int count) throws DOMException {
		try {
			// A negative offset or count, or an offset past the end, surfaces as INDEX_SIZE_ERR; a
			// count that runs past the end gives the rest of the text.
			return getCharacterData().substring(offset, offset + Math.min(count, getLength() - offset));
		} catch (Exception e) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, e.getLocalizedMessage());
		}
	}

	@Override
	public void appendData(String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	@Override
	public void insertData(int offset, String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	@Override
	public void deleteData(int offset, int count) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}

	@Override
	public void replaceData(int offset, int count, String arg) throws DOMException {
		throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, NO_MODIFICATION_ERROR);
	}
}
