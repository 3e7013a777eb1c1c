package org.nordador.orqa.xpath;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small mutable tree on the library's abstract DOM classes. Child lists are read through
 * initChildren, so a change shows after the parent's normalize() (as the timed queries do on their root);
 * they are thread-safe so a test can change them while a wait polls.
 */
final class TestDom {

	private TestDom() {
	}

	/**
	 * doc/root with panel#p1 (button#ok kind=default "OK", button kind=push "Cancel"), panel#p2 (label "Name",
	 * field) and a panel without id (label "Age", label "Age").
	 */
	static TestDocument sample() {
		TestDocument doc = new TestDocument();
		TestElement root = doc.root("root");
		TestElement p1 = root.add("panel", "id", "p1");
		p1.add("button", "id", "ok", "kind", "default").text("OK");
		p1.add("button", "kind", "push").text("Cancel");
		TestElement p2 = root.add("panel", "id", "p2");
		p2.add("label").text("Name");
		p2.add("field");
		TestElement p3 = root.add("panel");
		p3.add("label").text("Age");
		p3.add("label").text("Age");
		return doc;
	}

	/** The element reached from root through the given child indexes; at(doc, 0, 1) is the Cancel button. */
	static TestElement at(TestDocument doc, int... indexes) {
		// The document's only child is the root element.
		XPathNode node = doc.children.get(0);
		for (int index : indexes) {
			// Every index must land on an element. A text child fails the cast.
			node = ((TestElement) node).children.get(index);
		}
		return (TestElement) node;
	}

	static final class TestDocument extends XPathDocument {
		final List<XPathNode> children = new CopyOnWriteArrayList<XPathNode>();

		/** Adds the document element. */
		TestElement root(String tag, String... attributes) {
			TestElement element = new TestElement(this, tag, attributes);
			children.add(element);
			return element;
		}

		@Override
		protected List<XPathNode> initChildren() {
			// The live list, not a copy, so elements added later show after normalize().
			return children;
		}
	}

	static final class TestElement extends XPathElement {
		final String tag;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		/**
		 * Copy-on-write lets a test add children while a wait is iterating over them, without a
		 * ConcurrentModificationException.
		 */
		final List<XPathNode> children = new CopyOnWriteArrayList<XPathNode>();

		/** attributes: alternating names and values. */
		TestElement(XPathParentNode parent, String tag, String... attributes) {
			super(parent);
			this.tag = tag;
			// An odd count leaves the last name without a value and throws
			// ArrayIndexOutOfBoundsException. For a repeated name the later value wins, but it
			// keeps the first position.
			for (int i = 0; i < attributes.length; i += 2) {
				this.attributes.put(attributes[i], attributes[i + 1]);
			}
		}

		/** Creates a child element but leaves adding it to the caller (see {@link #add}). */
		TestElement create(String tag, String... attributes) {
			// The parent is set, but the element is not in its children list until added.
			return new TestElement(this, tag, attributes);
		}

		TestElement add(String tag, String... attributes) {
			TestElement child = create(tag, attributes);
			children.add(child);
			return child;
		}

		TestElement text(final String data) {
			// Appended after any existing children. Returns this so a call can chain after add().
			children.add(new XPathText(this) {
				@Override
				protected String initCharacterData() {
					return data;
				}
			});
			return this;
		}

		@Override
		protected String initTagName() {
			return tag;
		}

		@Override
		protected String[] initAttributeNames() {
			// The LinkedHashMap keeps the attributes in the order they were given.
			return attributes.keySet().toArray(new String[0]);
		}

		@Override
		public String getAttribute(String name) {
			String value = attributes.get(name);
			// An absent attribute reads as an empty string, never null.
			return value == null ? "" : value;
		}

		@Override
		protected List<XPathNode> initChildren() {
			return children;
		}
	}
}
