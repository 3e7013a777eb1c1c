package org.nordador.orqa.xpath;

import static org.nordador.orqa.xpath.XPathWaitType.CONTAINS;
import static org.nordador.orqa.xpath.XPathWaitType.ENDS_WITH;
import static org.nordador.orqa.xpath.XPathWaitType.EQUAL;
import static org.nordador.orqa.xpath.XPathWaitType.EXIST;
import static org.nordador.orqa.xpath.XPathWaitType.NOT_EQUAL;
import static org.nordador.orqa.xpath.XPathWaitType.NOT_EXIST;
import static org.nordador.orqa.xpath.XPathWaitType.STARTS_WITH;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPath {

	/**
	 * Evaluate to a single Node.
	 *
	 * @see XPath#evaluate(Node, String)
	 */
	public static Node queryNode(Node root, String xpath) {
		return (Node) evaluate(root, xpath, XPathConstants.NODE);
	}

	/**
	 * Evaluate to a single Node.
	 *
	 * @param timeout
	 *            Keep evaluating the xpath until a result is found or this many milliseconds have passed.
	 * @see XPath#evaluate(Node, String, long)
	 */
	public static Node queryNode(Node root, String xpath, long timeout) throws InterruptedException {
		return (Node) evaluate(root, xpath, XPathConstants.NODE, timeout);
	}

	/**
	 * Evaluate to a set of Nodes.
	 *
	 * @see XPath#evaluate(Node, String)
	 */
	public static NodeList queryNodeSet(Node root, String xpath) {
		return (NodeList) evaluate(root, xpath, XPathConstants.NODESET);
	}

	/**
	 * Evaluate to a set of Nodes.
	 *
	 * @param timeout
	 *            Keep evaluating the xpath until a result is found or this many milliseconds have passed.
	 * @see XPath#evaluate(Node, String, long)
	 */
	public static NodeList queryNodeSet(Node root, String xpath, long timeout) throws InterruptedException {
		return (NodeList) evaluate(root, xpath, XPathConstants.NODESET, timeout);
	}

	/**
	 * Evaluate to an undetermined type: a Boolean, a String (singular), a Number,
	 * or a Node or set of Nodes.
	 *
	 * @return The evaluation result: one of {@link Boolean}, {@link String}, {@link Double}, {@link Node}, or
	 *         {@link NodeList}.
	 * @see #evaluate(Node, String, javax.xml.namespace.QName)
	 */
	public static Object evaluate(Node root, String xpath) {
		return evaluate(root, xpath, null);
	}

	/**
	 * If the XPath "matches no nodes", as per the XPath spec - this method will return
	 * a NodeList containing zero Node elements, or NULL (depending on the requested type).
	 *
	 * @param timeout
	 *            Keep evaluating the xpath until a result is found or this many milliseconds have passed.
	 * @return The evaluation result: one of {@link Boolean}, {@link String}, {@link Double}, {@link Node}, or
	 *         {@link NodeList}.
	 * @see #evaluate(Node, String, javax.xml.namespace.QName, long)
	 */
	public static Object evaluate(Node root, String xpath, long timeout) throws InterruptedException {
		return evaluate(root, xpath, null, timeout);
	}

	/**
	 * If the XPath "matches no nodes", as per the XPath spec - this method will return
	 * a NodeList containing zero Node elements, or NULL (depending on the requested type).
	 *
	 * @param timeout
	 *            Keep evaluating the xpath until a result is found or this many milliseconds have passed.
	 * @param type
	 *            If not null, then cast the result to this type.
	 * @return The evaluation result:
	 *         If <code><i>type</i></code> is null, this will be one of {@link Boolean},
	 *         {@link String}, {@link Double}, {@link Node}, or {@link NodeList}.
	 *         Otherwise, the result will match <code><i>type</i></code> (if conversion is possible).
	 */
	public static Object evaluate(Node root, String xpath, QName type, long timeout) throws InterruptedException {
		// Deadline is fixed once up front, so a slow evaluate() consumes the budget rather than
		// extending it; a timeout of 0 or less still evaluates exactly once.
		long stopTime = System.currentTimeMillis() + timeout;
		while (true) {
			Object result = evaluate(root, xpath, type);
			// Remaining time is measured after evaluation, so a result found on the last attempt
			// is still returned rather than discarded.
			long remainingTime = stopTime - System.currentTimeMillis();
			// An empty NodeList counts as "no result yet" just like null; any other non-null value
			// (including Boolean false, an empty String or 0.0) is returned at once.
			if (result instanceof NodeList && !(result instanceof Node)) {
				if (((NodeList) result).getLength() > 0) {
					return result;
				}
			} else if (result != null) {
				return result;
			}
			if (remainingTime <= 0) {
				// On timeout the last (empty or null) result is returned rather than throwing.
				return result;
			}
			// Polls at most every 100 ms, and never sleeps past the deadline.
			Thread.sleep(Math.min(100, remainingTime));
			// Normalizing before the next attempt merges adjacent text nodes that may have been
			// added meanwhile, so text() tests see one node.
			root.normalize();
		}
	}

	/**
	 * If the XPath "matches no nodes", as per the XPath spec - this method will return
	 * a NodeList containing zero Node elements, or NULL (depending on the requested type).
	 *
	 * @return The evaluation result: one of {@link Boolean}, {@link String}, {@link Double}, {@link Node}, or
	 *         {@link NodeList}.
	 */
	public static Object evaluate(Node root, String xpath, QName type) {
		try {
			// A new expression is built on every call, including every poll iteration of the timed
			// overloads.
			return new XPathExpression(xpath).evaluate(root, type);
		} catch (XPathExpressionException e) {
			// Checked XPath errors are rethrown unchecked so callers of the untimed overloads need
			// not declare them.
			throw new RuntimeException(e);
		}
	}

	public static void waitForNode(Node root, String target, XPathWaitType waitType, String targetValue, long timeout)
			throws InterruptedException, TimeoutException {

		waitForNode(root, target, waitType, targetValue, timeout, null);
	}

	public static void waitForNode(Node root, String target, XPathWaitType waitType, String targetValue, long timeout,
			Callable<Node> nodeFinder) throws InterruptedException, TimeoutException {

		// Only EXIST and NOT_EXIST may take a null targetValue; every text comparison needs a
		// value to compare against.
		if (targetValue == null && waitType != NOT_EXIST && waitType != EXIST) {
			throw new UnsupportedOperationException(String.format("Condition can't be null for '%s' operation", waitType));
		}

		long stopTime = System.currentTimeMillis() + timeout;

		while (true) {
			Node result;
			try {
				// A supplied nodeFinder replaces the xpath query entirely; target is then only
				// used in the timeout message.
				result = (nodeFinder == null) ? queryNode(root, target) : nodeFinder.call();
			} catch (Exception e) {
				// Any failure from the finder aborts the wait immediately instead of being
				// retried.
				throw new RuntimeException(e);
			}
			long remainingTime = stopTime - System.currentTimeMillis();
			// NOT_EXIST succeeds only on a null result; a found node just waits and polls again.
			if (waitType == NOT_EXIST && result == null) {
				return;
			}
			if (waitType == EXIST) {
				if (result != null) {
					return;
				}
			} else if (result != null) {
				// Only the first direct text child is compared; text in nested elements or later
				// text nodes is ignored, and a node with no text child never matches.
				String text = null;
				NodeList children = result.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					if (children.item(i).getNodeType() == Node.TEXT_NODE) {
						text = children.item(i).getNodeValue();
						break;
					}
				}
				if (text != null) {
					if (waitType == CONTAINS && text.contains(targetValue)) {
						return;
					}
					if (waitType == STARTS_WITH && text.startsWith(targetValue)) {
						return;
					}
					if (waitType == ENDS_WITH && text.endsWith(targetValue)) {
						return;
					}
					if (waitType == EQUAL && text.equals(targetValue)) {
						return;
					}
					// NOT_EQUAL needs a node with text to exist; a missing node or one with no
					// text does not satisfy it.
					if (waitType == NOT_EQUAL && !text.equals(targetValue)) {
						return;
					}
				}
			}
			if (remainingTime <= 0) {
				String action = "";
				if (waitType == EXIST) {
					action = "appear";
				}
				if (waitType == NOT_EXIST) {
					action = "disappear";
				}
				if (waitType == CONTAINS) {
					action = "contain '%s'";
				}
				if (waitType == STARTS_WITH) {
					action = "start with '%s'";
				}
				if (waitType == ENDS_WITH) {
					action = "end with '%s'";
				}
				if (waitType == EQUAL) {
					action = "be equal to '%s'";
				}
				if (waitType == NOT_EQUAL) {
					action = "be not equal to '%s'";
				}
				// Formats with targetValue for every wait type; EXIST and NOT_EXIST messages
				// contain no placeholder, so a null value is harmless there.
				action = String.format(action, targetValue);
				throw new TimeoutException(String.format("Timed out waiting for target '%s' to %s.", target, action));
			} else {
				Thread.sleep(Math.min(100, remainingTime));
				root.normalize();
			}
		}
	}
}
