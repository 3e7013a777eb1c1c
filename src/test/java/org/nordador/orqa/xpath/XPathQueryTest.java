package org.nordador.orqa.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.nordador.orqa.xpath.TestDom.TestDocument;
import org.nordador.orqa.xpath.TestDom.TestElement;
import org.w3c.dom.NodeList;

class XPathQueryTest {

	/**
	 * An upper bound only: tests assert that they finish well before it, so running to the full
	 * wait means the change went unnoticed.
	 */
	private static final long LONG_WAIT = 5000;

	private TestDocument doc;
	private TestElement root;
	private TestElement msg;

	@BeforeEach
	void setUp() {
		// Tests change the children list directly, so each test builds its own document.
		doc = new TestDocument();
		root = doc.root("root");
		msg = root.add("msg").text("Hello World");
	}

	/** Runs change on a timer thread after 200 ms, while the caller is waiting. */
	private static void later(final Runnable change) {
		// A daemon timer cannot keep the JVM alive, and the 200 ms delay lets the waiting call
		// start first.
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				change.run();
			}
		}, 200);
	}

	@Nested
	class WithoutTimeout {

		@Test
		void evaluateGivesTheNaturalOrTheRequestedType() {
			// Without a requested type: count gives a Double, string() a String, a comparison a
			// Boolean and a path an XPathNodeList.
			assertEquals(1.0, XPath.evaluate(doc, "count(//msg)"));
			assertEquals("Hello World", XPath.evaluate(doc, "string(//msg)"));
			assertEquals(Boolean.TRUE, XPath.evaluate(doc, "//msg = 'Hello World'"));
			NodeList nodes = assertInstanceOf(XPathNodeList.class, XPath.evaluate(doc, "//msg"));
			assertSame(msg, nodes.item(0));
			// Asking for STRING turns the matched node into its text.
			assertEquals("Hello World", XPath.evaluate(doc, "//msg", XPathConstants.STRING));
		}

		@Test
		void queryNodeGivesTheMatchOrNull() {
			assertSame(msg, XPath.queryNode(doc, "/root/msg"));
			assertNull(XPath.queryNode(doc, "//missing"));
		}

		@Test
		void queryNodeSetIsRelativeToTheContextNodeAndNeverNull() {
			assertEquals(1, XPath.queryNodeSet(root, "msg").getLength());
			// Relative to msg there is no msg child; the result is an empty list, not null.
			assertEquals(0, XPath.queryNodeSet(msg, "msg").getLength());
		}

		@Test
		void invalidExpressionIsRethrownUnchecked() {
			// The checked XPathExpressionException arrives as the cause of an unchecked exception.
			RuntimeException e = assertThrows(RuntimeException.class, () -> XPath.evaluate(doc, "//["));
			assertInstanceOf(XPathExpressionException.class, e.getCause());
		}
	}

	@Nested
	class WithTimeout {

		@Test
		void queryNodeFindsANodeThatAppearsDuringTheWait() throws Exception {
			TestElement late = root.create("late").text("here");
			// The element is created detached and attached only after the call is waiting, so the
			// query must run again during the wait.
			later(() -> root.children.add(late));
			long start = System.currentTimeMillis();
			assertSame(late, XPath.queryNode(root, "late", LONG_WAIT));
			// Finishing under LONG_WAIT shows that the wait ended when the node appeared, not at
			// the timeout.
			assertTrue(System.currentTimeMillis() - start < LONG_WAIT);
		}

		@Test
		void queryNodeReturnsAChildlessMatchAtOnce() throws Exception {
			long start = System.currentTimeMillis();
			assertSame(root.add("empty"), XPath.queryNode(root, "empty", LONG_WAIT));
			assertTrue(System.currentTimeMillis() - start < LONG_WAIT);
		}

		@Test
		void queryNodeGivesNullAfterTheTimeout() throws Exception {
			long start = System.currentTimeMillis();
			assertNull(XPath.queryNode(root, "missing", 150));
			// No match gives null, and only after at least the full timeout.
			assertTrue(System.currentTimeMillis() - start >= 150);
		}

		@Test
		void queryNodeSetGivesAnEmptyListAfterTheTimeout() throws Exception {
			long start = System.currentTimeMillis();
			assertEquals(0, XPath.queryNodeSet(root, "missing", 150).getLength());
			assertTrue(System.currentTimeMillis() - start >= 150);
		}

		@Test
		void evaluateReturnsANonNodeResultAtOnce() throws Exception {
			long start = System.currentTimeMillis();
			// A non-node result such as count 0 is returned at once, without waiting.
			assertEquals(0.0, XPath.evaluate(root, "count(missing)", LONG_WAIT));
			assertTrue(System.currentTimeMillis() - start < LONG_WAIT);
		}
	}

	@Nested
	class WaitForNode {

		@Test
		void existReturnsWhenTheNodeAppears() throws Exception {
			later(() -> root.add("late"));
			XPath.waitForNode(root, "late", XPathWaitType.EXIST, null, LONG_WAIT);
		}

		@Test
		void notExistReturnsWhenTheNodeDisappears() throws Exception {
			later(() -> root.children.remove(msg));
			XPath.waitForNode(root, "msg", XPathWaitType.NOT_EXIST, null, LONG_WAIT);
		}

		@Test
		void textConditionCanBecomeTrueDuringTheWait() throws Exception {
			// Replaces msg with a new element whose text is "Done".
			later(() -> root.children.set(0, root.create("msg").text("Done")));
			XPath.waitForNode(root, "msg", XPathWaitType.EQUAL, "Done", LONG_WAIT);
		}

		@ParameterizedTest
		@CsvSource({ "EQUAL, Hello World", "NOT_EQUAL, Bye", "CONTAINS, lo Wo", "STARTS_WITH, Hello",
				"ENDS_WITH, World" })
		void textConditionsMetAtOnce(XPathWaitType type, String value) throws Exception {
			// A timeout of 0 checks once; each condition here already holds.
			XPath.waitForNode(doc, "//msg", type, value, 0);
		}

		@ParameterizedTest
		@CsvSource({ "//missing, EXIST, , appear", "//msg, NOT_EXIST, , disappear",
				"//msg, EQUAL, Hello, be equal to 'Hello'", "//msg, NOT_EQUAL, Hello World, be not equal to 'Hello World'",
				"//msg, CONTAINS, xyz, contain 'xyz'", "//msg, STARTS_WITH, World, start with 'World'",
				"//msg, ENDS_WITH, Hello, end with 'Hello'" })
		void timeoutMessageNamesTargetAndCondition(String target, XPathWaitType type, String value, String action) {
			TimeoutException e = assertThrows(TimeoutException.class,
					() -> XPath.waitForNode(doc, target, type, value, 50));
			// The target is quoted as given, followed by the action phrase for the condition.
			assertEquals("Timed out waiting for target '" + target + "' to " + action + ".", e.getMessage());
		}

		@Test
		void nodeWithoutTextNeverSatisfiesNotEqual() {
			root.add("empty");
			// An element without text never counts as unequal, even to "x".
			assertThrows(TimeoutException.class, () -> XPath.waitForNode(root, "empty", XPathWaitType.NOT_EQUAL, "x", 0));
		}

		@Test
		void textConditionNeedsAValue() {
			UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
					() -> XPath.waitForNode(doc, "//msg", XPathWaitType.CONTAINS, null, 0));
			// A text condition without a value fails at once instead of waiting; the message says
			// 'Contain'.
			assertEquals("Condition can't be null for 'Contain' operation", e.getMessage());
		}

		@Test
		void nodeFinderReplacesTheQueryAndItsFailureAbortsTheWait() {
			IllegalStateException failure = new IllegalStateException();
			// The node finder is used in place of the query, and what it throws comes back as the
			// cause of a RuntimeException.
			RuntimeException e = assertThrows(RuntimeException.class, () -> XPath.waitForNode(doc, "//msg",
					XPathWaitType.EXIST, null, LONG_WAIT, () -> {
						throw failure;
					}));
			assertSame(failure, e.getCause());
		}
	}
}
