/*
 * Holds DOM nodes as an ArrayList that also answers the NodeList interface. It is built by copying
 * from a single node, a NodeList, a NodeIterator or any Iterable of nodes. The static helpers
 * decide whether an arbitrary value counts as a node set and convert it into this list.
 */
package org.nordador.orqa.xpath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class XPathNodeList extends ArrayList<Node> implements NodeList {
	private static final long serialVersionUID = 1L;

	public static XPathNodeList fromNodes(Object nodes) {
		return fromNodes(nodes, false);
	}

	/**
	 * Without force, a value that is not a node set yields null. Node is tested before NodeList,
	 * so an XPathParentNode, which is both, becomes a one-element list holding the node itself,
	 * not its children.
	 */
	private static XPathNodeList fromNodes(Object nodes, boolean force) {
		if (force || isNodeSet(nodes)) {
			if (nodes instanceof Node)
				return new XPathNodeList((Node) nodes);

			if (nodes instanceof Iterable<?>)
				return new XPathNodeList((Iterable<Node>) nodes);

			if (nodes instanceof NodeList)
				return new XPathNodeList((NodeList) nodes);

			if (nodes instanceof NodeIterator)
				return new XPathNodeList((NodeIterator) nodes);

			// When forced, null throws NullPointerException, and any other value fails the cast
			// with ClassCastException.
			if (nodes == null)
				throw new NullPointerException();

			NodeList.class.cast(nodes);
		}
		return null;
	}

	public XPathNodeList() {
	}

	public XPathNodeList(final Iterable<Node> nodes) {
		super(fromIterable(nodes));
	}

	public XPathNodeList(final NodeList nodes) {
		this(fromNodeList(nodes));
	}

	public XPathNodeList(final NodeIterator nodes) {
		this(fromNodeIterator(nodes));
	}

	public XPathNodeList(final Node node) {
		this(Arrays.asList(new Node[] { node }));
	}

	@Override
	public Node item(final int index) {
		return get(index);
	}

	@Override
	public int getLength() {
		return size();
	}

	/**
	 * Throws ClassCastException when the value, or any element of an Iterable, is not a Node.
	 */
	public static void assertNodeSet(Object nodes) {
		for (Node node : fromNodes(nodes, true))
			Node.class.cast(node);
	}

	/**
	 * An Iterable is walked completely, so an empty one counts as a node set; one non-Node element
	 * makes it false.
	 */
	public static boolean isNodeSet(Object o) {
		if (o instanceof Node)
			return true;

		if (o instanceof NodeIterator)
			return true;

		if (o instanceof NodeList)
			return true;

		if (o instanceof Iterable<?>) {
			for (Iterator<?> nodes = ((Iterable<?>) o).iterator(); nodes.hasNext();) {
				if (!(nodes.next() instanceof Node))
					return false;
			}
			return true;
		}

		return false;
	}

	private static List<Node> fromNodeList(final NodeList nodes) {
		final List<Node> result = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(nodes.item(i));
		}
		return result;
	}

	/**
	 * Drains the iterator; it is left at its end afterwards.
	 */
	private static List<Node> fromNodeIterator(final NodeIterator nodes) {
		final List<Node> result = new ArrayList<Node>();
		Node next = null;
		while ((next = nodes.nextNode()) != null) {
			result.add(next);
		}
		return result;
	}

	private static List<Node> fromIterable(final Iterable<Node> nodes) {
		final List<Node> result = new ArrayList<Node>();
		for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
			result.add(iterator.next());
		}
		return result;
	}
}
