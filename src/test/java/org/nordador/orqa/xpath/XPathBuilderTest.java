package org.nordador.orqa.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.xpath.TestDom.TestDocument;
import org.nordador.orqa.xpath.TestDom.TestElement;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XPathBuilderTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh document and a builder
	 * without settings left over from setRootNode or the preference setters.
	 */
	private final TestDocument doc = TestDom.sample();
	private final TestElement root = TestDom.at(doc);
	private final TestElement ok = TestDom.at(doc, 0, 0);
	private final TestElement cancel = TestDom.at(doc, 0, 1);
	private final TestElement nameLabel = TestDom.at(doc, 1, 0);
	private final TestElement field = TestDom.at(doc, 1, 1);
	private final TestElement secondAge = TestDom.at(doc, 2, 1);
	private final XPathBuilder builder = new XPathBuilder();

	/** Checks the generated path and that it selects exactly the node from context. */
	private void assertPath(String expected, Node node, boolean optimize, Node context) {
		String path = builder.getPathToNode(node, optimize);
		assertEquals(expected, path);
		NodeList matches = XPath.queryNodeSet(context, path);
		assertEquals(1, matches.getLength(), path);
		assertSame(node, matches.item(0), path);
	}

	@Test
	void documentIsSlashAndOtherNodeTypesAreRejected() {
		assertEquals("/", builder.getPathToNode(doc, true));
		// Only the document and elements get a path; the button's first child is rejected.
		assertThrows(IllegalArgumentException.class, () -> builder.getPathToNode(ok.getFirstChild(), true));
	}

	@Nested
	class Optimised {

		@Test
		void uniqueNameNeedsNoAncestor() {
			assertPath("//field", field, true, doc);
		}

		@Test
		void targetUsesAUniqueAttribute() {
			assertPath("//button[@id=\"ok\"]", ok, true, doc);
		}

		@Test
		void ancestorIsKeptWhereTheNameOccursElsewhere() {
			// label also occurs in other panels, so the parent step with its id is kept to make
			// the path unique.
			assertPath("//panel[@id=\"p2\"]/label", nameLabel, true, doc);
		}

		@Test
		void positionWhenNothingElseIdentifies() {
			// A position counts among siblings under each parent, so //button[2] is unique only
			// while no other parent has a second button; assertPath checks that.
			assertPath("//button[2]", cancel, true, doc);
		}

		@Test
		void pathsStartAtTheRootNode() {
			builder.setRootNode(root);
			// The root node itself is "."; paths below it start with "./" or ".//" and must be
			// evaluated from the root, not the document.
			assertEquals(".", builder.getPathToNode(root, true));
			assertPath(".//field", field, true, root);
		}
	}

	@Nested
	class Full {

		@Test
		void everyStepFromTheDocument() {
			assertPath("/root/panel[@id=\"p1\"]/button[@id=\"ok\"]", ok, false, doc);
		}

		@Test
		void ambiguousStepsWithoutAttributesUsePositions() {
			// The third panel and its labels carry no attribute, so both steps fall back to
			// positions.
			assertPath("/root/panel[3]/label[2]", secondAge, false, doc);
		}

		@Test
		void relativeToTheRootNode() {
			builder.setRootNode(root);
			assertPath("./panel[@id=\"p2\"]/field", field, false, root);
		}
	}

	@Nested
	class Preferences {

		@Test
		void firstUniquePreferredAttributeWins() {
			builder.setPreferredAttributes(new String[] { "kind", "id" });
			// kind comes first in the list, so it is used even though id would also be unique.
			assertPath("//button[@kind=\"default\"]", ok, true, doc);
		}

		@Test
		void textIdentifiesPreferredElements() {
			builder.setPreferredTextElements(new String[] { "button" });
			// Text predicates are used only for the element names given here.
			assertPath("//button[text()=\"Cancel\"]", cancel, true, doc);
		}

		@Test
		void sharedTextFallsBackToPosition() {
			builder.setPreferredTextElements(new String[] { "label" });
			// The two labels share their text, so text cannot tell them apart and positions are
			// used instead.
			assertPath("//panel[3]/label[2]", secondAge, true, doc);
		}
	}
}
