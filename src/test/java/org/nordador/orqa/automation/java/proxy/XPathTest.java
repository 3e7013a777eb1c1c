package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.nordador.orqa.automation.java.common.IAutomationProxy.PREFERRED_ATTRIBUTES;
import static org.nordador.orqa.automation.java.common.IAutomationProxy.PREFERRED_TEXT_ELEMENTS;
import static org.nordador.orqa.xpath.XPathExpression.XPATH_V1;
import static org.nordador.orqa.xpath.XPathExpression.XPATH_V2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;

/** Generated XPaths and the XPath version. */
class XPathTest extends SwingSession {

	/**
	 * Empty preference lists leave only positional steps.
	 */
	private static final String[] NONE = new String[0];

	@AfterEach
	void defaultVersion() throws Exception {
		// A null version puts back the fallback, so later tests do not inherit V1 or V2.
		proxy.setPreferredXPathVersion(null);
	}

	@Test
	void pathsPreferNamesAndTextsOverPositions() throws Exception {
		ProxyNodeReference button = node("//JButton");
		// With optimize the path becomes a single // step on the name. Without it, the path runs
		// from the root frame.
		assertEquals("//JButton[@name=\"pressButton\"]", proxy.getNodeXPath(button, PREFERRED_TEXT_ELEMENTS, PREFERRED_ATTRIBUTES, true));
		assertEquals("/JFrame/JRootPane/JLayeredPane/JPanel/JPanel[1]/JButton[@name=\"pressButton\"]",
				proxy.getNodeXPath(button, PREFERRED_TEXT_ELEMENTS, PREFERRED_ATTRIBUTES, false));
		ProxyNodeReference vegetables = node("//JTree/Node/Node[2]");
		assertEquals("//JTree/Node/Node[text()=\"Vegetables\"]", proxy.getNodeXPath(vegetables, PREFERRED_TEXT_ELEMENTS, PREFERRED_ATTRIBUTES, true));
		// With no preferred texts or attributes, the node can only be told apart by its position.
		assertEquals("//JTree/Node/Node[2]", proxy.getNodeXPath(vegetables, NONE, NONE, true));
	}

	@ParameterizedTest
	@ValueSource(strings = { "//JButton", "//JTable/Row[2]/Cell[3]", "//JTableHeader/Header[2]", "//JTree/Node/Node[2]",
			"//JLabel[@name='firstPage']", "//JMenu" })
	void generatedPathsFindTheSameNodeAgain(String target) throws Exception {
		ProxyNodeReference node = node(target);
		// Every optimize and preference combination must lead back to the same node. node() also
		// checks that the path matches only one node.
		for (boolean optimize : new boolean[] { true, false }) {
			for (String[][] preferred : new String[][][] { { PREFERRED_TEXT_ELEMENTS, PREFERRED_ATTRIBUTES }, { NONE, NONE } }) {
				String path = proxy.getNodeXPath(node, preferred[0], preferred[1], optimize);
				assertTrue(proxy.isSameNode(node, node(path)), path);
			}
		}
	}

	@Test
	void xpath2FunctionsNeedVersion2OrTheFallback() throws Exception {
		String target = "//JButton[lower-case(@text)='press']";
		proxy.setPreferredXPathVersion(XPATH_V2);
		// lower-case is an XPath 2.0 function. V1 rejects it, and null falls back to a version
		// that accepts it.
		assertEquals(1, proxy.getNodesFromXPath(null, target, true, null, null).size());
		proxy.setPreferredXPathVersion(XPATH_V1);
		assertWraps("RuntimeException", () -> proxy.getNodesFromXPath(null, target, true, null, null));
		proxy.setPreferredXPathVersion(null);
		assertEquals(1, proxy.getNodesFromXPath(null, target, true, null, null).size());
	}
}
