package org.nordador.orqa.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINED_BY;
import static org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINS;
import static org.w3c.dom.Node.DOCUMENT_POSITION_DISCONNECTED;
import static org.w3c.dom.Node.DOCUMENT_POSITION_FOLLOWING;
import static org.w3c.dom.Node.DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
import static org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.xpath.TestDom.TestDocument;
import org.nordador.orqa.xpath.TestDom.TestElement;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XPathNodeTest {

	private final TestDocument doc = TestDom.sample();
	private final TestElement root = TestDom.at(doc);
	private final TestElement p1 = TestDom.at(doc, 0);
	private final TestElement p2 = TestDom.at(doc, 1);
	private final TestElement ok = TestDom.at(doc, 0, 0);
	private final Node okId = ok.getAttributeNode("id");
	private final Node okKind = ok.getAttributeNode("kind");
	private final Node p1Id = p1.getAttributeNode("id");

	@AfterEach
	void resetPreferredVersion() {
		XPathExpression.setPreferredXPathVerion(null);
	}

	/** What b.compareDocumentPosition(a) must give when a.compareDocumentPosition(b) gives flags. */
	private static short mirror(short flags) {
		short[][] pairs = { { DOCUMENT_POSITION_PRECEDING, DOCUMENT_POSITION_FOLLOWING },
				{ DOCUMENT_POSITION_CONTAINS, DOCUMENT_POSITION_CONTAINED_BY } };
		short result = (short) (flags & (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC));
		for (short[] pair : pairs) {
			if ((flags & pair[0]) != 0) result |= pair[1];
			if ((flags & pair[1]) != 0) result |= pair[0];
		}
		return result;
	}

	@Test
	void sameNodeIncludingFreshAttributeViews() {
		assertEquals(0, ok.compareDocumentPosition(ok));
		// A second getAttributeNode call for the same attribute still counts as the same node and
		// gives 0.
		assertEquals(0, okId.compareDocumentPosition(ok.getAttributeNode("id")));
	}

	@Test
	void nodesOfDifferentTreesAreDisconnected() {
		// A second sample has the same shape but is a separate tree.
		assertEquals(DOCUMENT_POSITION_DISCONNECTED, ok.compareDocumentPosition(TestDom.at(TestDom.sample(), 0, 0)));
	}

	@Test
	void foreignNodesAreNotSupported() throws Exception {
		Node foreign = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// A node from another DOM implementation throws NOT_SUPPORTED_ERR instead of being
		// reported as disconnected.
		DOMException e = assertThrows(DOMException.class, () -> ok.compareDocumentPosition(foreign));
		assertEquals(DOMException.NOT_SUPPORTED_ERR, e.code);
	}

	@Test
	void attributesAgainstChildrenAreImplementationSpecific() {
		// DOM leaves the order of attributes, both among themselves and against children, to the
		// implementation, so this flag must be set.
		assertTrue((p1Id.compareDocumentPosition(ok) & DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC) != 0);
		assertTrue((okId.compareDocumentPosition(okKind) & DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC) != 0);
	}

	@Test
	void bothDirectionsAgree() {
		Node[][] pairs = { { p1, p2 }, { root, ok }, { p1Id, ok }, { okId, okKind }, { okId, p2 } };
		for (Node[] pair : pairs) {
			assertEquals(mirror(pair[0].compareDocumentPosition(pair[1])), pair[1].compareDocumentPosition(pair[0]),
					pair[0] + " / " + pair[1]);
		}
	}

	@Test
	void positionOfTheArgumentRelativeToThisNode() {
		assertEquals(DOCUMENT_POSITION_FOLLOWING, p1.compareDocumentPosition(p2));
		assertEquals(DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING, root.compareDocumentPosition(ok));
		assertEquals(DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING, ok.compareDocumentPosition(root));
		short attributeFirst = DOCUMENT_POSITION_FOLLOWING | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
		// Here an element's attributes count as coming before its children, and id counts as
		// coming before kind.
		assertEquals(attributeFirst, p1Id.compareDocumentPosition(ok));
		assertEquals(attributeFirst, okId.compareDocumentPosition(okKind));
	}

	@Test
	void documentHasNoNodeValue() {
		assertNull(doc.getNodeValue());
	}

	@Test
	void xpath2ResultsAreInDocumentOrder() {
		XPathExpression.setPreferredXPathVerion(XPathExpression.XPATH_V2);
		NodeList panels = XPath.queryNodeSet(doc, "//panel");
		assertEquals(p1, panels.item(0));
		assertEquals(p2, panels.item(1));
	}

	@Test
	void xpath1FindsTextNodesAtAnyDepth() {
		// With no preferred version set, this runs under XPath 1.
		assertEquals(5, XPath.queryNodeSet(doc, "//text()").getLength());
	}
}
