package org.nordador.orqa.xpath;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds an XPath expression for a target Node relative to some root Node.
 *
 */
public class XPathBuilder {

	/**
	 * Path caches hold only results built with forceAttributeMatch false; forced results are never
	 * stored, so later calls may differ.
	 */
	private final Map<Node, String> pathCache = new HashMap<>();
	private final Map<Node, String> fullPathCache = new HashMap<>();
	private final Map<Node, Integer> descendentNodeFilters = new HashMap<>();
	private final Map<String, Integer> descendentNameFilters = new HashMap<>();

	private Node rootNode;
	/**
	 * Empty by default, so no element is identified by its text unless configured.
	 */
	private Set<String> textElementNames = Collections.emptySet();
	private String[] attributeNames = { "id" };

	public void setRootNode(Node rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * Declare that an elementName can have a certain set of descendent elements.
	 * Note that this does not <em>preclude</em> any other descendent elements - it simply improves the performance of
	 * {@link #getPathToNode(Node, boolean)}.
	 */
	public void setAllowedElementDescendents(String elementName, String[] descendentElementNames) {
		// The OR of name hashes is a lossy filter: a name whose hash bits are all set may be
		// present, any missing bit proves it is absent. OR-ing many names sets many bits, so false
		// positives grow.
		int descendentFilter = 0;
		for (String descendentElementName : descendentElementNames) {
			descendentFilter |= descendentElementName.hashCode();
		}
		// A declared filter for a tag name overrides the computed per-node filter for every
		// element with that name.
		this.descendentNameFilters.put(elementName, descendentFilter);
	}

	/**
	 * Add a set of element names of which you prefer to use the text() of, in order to identify the element.
	 *
	 * @see #attributeNames
	 */
	public void setPreferredTextElements(String[] elementNames) {
		this.textElementNames = new HashSet<>(Arrays.asList(elementNames));
	}

	/**
	 * Set a series of attribute names that should be preferred in the path.
	 * The default name is "id."
	 * <p>
	 * Note that the attribute names will be evaluated in the order they appear in the list.
	 */
	public void setPreferredAttributes(String[] attributeNames) {
		// The array is kept as given, not copied; earlier entries win when several are unique.
		this.attributeNames = attributeNames;
	}

	/**
	 * The target node should be-a Document or Element (only these two node types are supported).
	 *
	 * @return An XPath expression referencing the node relative to the root node (or <code>/</code> if the target
	 *         node is a Document).
	 */
	public String getPathToNode(Node node, boolean optimize) {
		if (node instanceof Document) {
			return "/";
		}
		if (node instanceof Element) {
			if (optimize) {
				return internalPathToNode(node, true);
			} else {
				return fullPathToNode(node, true);
			}
		}
		// Text, attribute and other node types are rejected.
		throw new IllegalArgumentException();
	}

	private String fullPathToNode(Node node, boolean forceAttributeMatch) {
		if (node instanceof Document) {
			return ""; // empty because we're going to concatenate to prev node.
		}
		// Comparison uses equals(), so the root is recognised by node equality.
		if (node.equals(rootNode)) {
			return ".";
		}
		if (!forceAttributeMatch && fullPathCache.containsKey(node)) {
			return fullPathCache.get(node);
		}
		Node parent = node.getParentNode();
		String path = fullPathToNode(parent, false) + "/"
				+ getElementReference((Element) node, parent.getChildNodes(), forceAttributeMatch);
		if (!forceAttributeMatch) {
			fullPathCache.put(node, path);
		}
		return path;
	}

	private String internalPathToNode(Node node, boolean forceAttributeMatch) {
		if (node instanceof Document) {
			return ""; // empty because we're going to concatenate to prev node.
		}
		if (node.equals(rootNode)) {
			return ".";
		}
		if (!forceAttributeMatch && pathCache.containsKey(node)) {
			return pathCache.get(node);
		}
		Element element = (Element) node;
		String elementName = element.getTagName();
		int elementNameHash = elementName.hashCode();
		Node parent = element.getParentNode();
		String bestAncestorPath = internalPathToNode(parent, false) + "/";
		// Walk up while no other element of this name lies below the ancestor, so "//" stays unambiguous
		Node possibleAncestor = getParent(parent);
		while (possibleAncestor != null) {
			if (isDescendentElement(elementName, elementNameHash, possibleAncestor, parent)) {
				break;
			}
			String possibleAncestorPath = internalPathToNode(possibleAncestor, false) + "//";
			// The shortest path is the best
			if (possibleAncestorPath.length() < bestAncestorPath.length()) {
				bestAncestorPath = possibleAncestorPath;
			}
			possibleAncestor = getParent(possibleAncestor);
		}
		String path = bestAncestorPath + getElementReference(element, parent.getChildNodes(), forceAttributeMatch);
		if (!forceAttributeMatch) {
			pathCache.put(node, path);
		}
		return path;
	}

	private Node getParent(Node node) {
		if (node.equals(rootNode)) {
			return null;
		}
		return node.getParentNode();
	}

	private String getElementReference(Element element, NodeList siblings, boolean forceAttributeMatch) {
		String tagName = element.getTagName();
		String textValue = (textElementNames.contains(tagName)) ? getElementText(element) : null;
		// Records for each preferredAttribute if it is unique to this element
		String[] attributeValues = new String[attributeNames.length];
		boolean[] attributeIsUnique = new boolean[attributeNames.length];
		for (int aindex = 0; aindex < attributeNames.length; aindex++) {
			attributeValues[aindex] = element.getAttribute(attributeNames[aindex]);
			// An empty attribute value counts as absent, so it can never identify the element.
			attributeIsUnique[aindex] = !attributeValues[aindex].isEmpty();
		}
		int tagCount = 0, position = 0;
		for (int i = 0; i < siblings.getLength(); i++) {
			if (siblings.item(i) instanceof Element) {
				Element sibling = (Element) siblings.item(i);
				String siblingTag = sibling.getTagName();
				if (siblingTag.equals(tagName)) {
					tagCount++;
					if (sibling.equals(element)) {
						position = tagCount;
					} else {
						for (int aindex = 0; aindex < attributeNames.length; aindex++) {
							if (attributeIsUnique[aindex]) {
								String attributeValue = sibling.getAttribute(attributeNames[aindex]);
								// One sibling of the same tag sharing the value rules that
								// attribute out for good.
								attributeIsUnique[aindex] = !attributeValues[aindex].equals(attributeValue);
							}
						}
						// Text also stops identifying once any same-tag sibling has identical
						// text.
						if (textValue != null && textValue.equals(getElementText(sibling))) {
							textValue = null;
						}
					}
				}
			}
		}
		// Attribute or text predicates are used only when the tag alone is ambiguous or matching
		// is forced; the first unique attribute beats text.
		if (tagCount > 1 || forceAttributeMatch) {
			for (int aindex = 0; aindex < attributeNames.length; aindex++) {
				if (attributeIsUnique[aindex]) {
					String attributeName = attributeNames[aindex];
					String attributeValue = toLiteral(attributeValues[aindex]);
					return String.format("%s[@%s=%s]", tagName, attributeName, attributeValue);
				}
			}
			if (textValue != null) {
				textValue = toLiteral(textValue);
				return String.format("%s[text()=%s]", tagName, textValue);
			}
		}
		if (tagCount == 1) {
			return tagName;
		}
		// Falls back to a 1-based position among same-tag siblings, e.g. the second of three "li"
		// elements gives "li[2]".
		return String.format("%s[%d]", tagName, position);
	}

	/**
	 * The value as an XPath string literal: in double quotes, in single quotes when it holds a double
	 * quote, and as a concat() of both kinds when it holds both.
	 */
	private static String toLiteral(String value) {
		if (!value.contains("\""))
			return "\"" + value + "\"";
		if (!value.contains("'"))
			return "'" + value + "'";
		return "concat(\"" + value.replace("\"", "\", '\"', \"") + "\")";
	}

	private static String getElementText(Element element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}
		return null;
	}

	private boolean isDescendentElement(String elementName, int elementNameHash, Node parent, Node ignoredParent) {
		if (!parent.hasChildNodes()) {
			return false;
		}
		// Quick reject: if any bit of the name's hash is missing from the filter, no descendant
		// can have that name.
		if ((getDescendentNameFilter(parent) & elementNameHash) != elementNameHash) {
			return false;
		}
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Direct children of ignoredParent are skipped, so the target and its own siblings
			// don't count as conflicts; their descendants are still searched.
			if ((!parent.equals(ignoredParent)) && child.getNodeName().equals(elementName)) {
				return true;
			}
			if (isDescendentElement(elementName, elementNameHash, child, ignoredParent)) {
				return true;
			}
		}
		return false;
	}

	private int getDescendentNameFilter(Node parent) {
		Integer cachedFilter = descendentNodeFilters.get(parent);
		if (cachedFilter != null) {
			return cachedFilter;
		}
		// A configured filter by tag name takes precedence and is not stored in the per-node
		// cache.
		cachedFilter = descendentNameFilters.get(parent.getNodeName());
		if (cachedFilter != null) {
			return cachedFilter;
		}
		int filter = 0;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				filter |= (child.getNodeName().hashCode());
				if (child.hasChildNodes()) {
					// Filters include all descendants, not only children, and each subtree's
					// result is cached per node.
					filter |= getDescendentNameFilter(child);
				}
			}
		}
		// Cached filters never expire, so the builder assumes the tree does not change while it is
		// in use.
		descendentNodeFilters.put(parent, filter);
		return filter;
	}

}
