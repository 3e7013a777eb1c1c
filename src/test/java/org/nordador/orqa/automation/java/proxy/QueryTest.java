package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.exceptions.TargetNotFoundException;
import org.nordador.orqa.automation.events.exceptions.TargetNotValidException;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;

/** Querying the live UI, and the DOM it rests on. */
class QueryTest extends SwingSession {

	@Test
	void hostWalksAndReadsTheLiveUi() throws Exception {
		ProxyNodeReference root = proxy.getRootNode();
		List<ProxyNodeReference> windows = proxy.getNodeChildren(root);
		assertEquals(1, windows.size());
		assertTrue(proxy.isSameNode(node("/JFrame"), windows.get(0)));

		ProxyNodeReference button = node("//JButton");
		assertTrue(proxy.isSameNode(button, node("//*[@name='pressButton']")));
		ProxyNodeReference[] path = proxy.getNodePath(button);
		// The path's first reference has no ID, and its last is the node itself.
		assertNull(path[0].getID());
		assertTrue(proxy.isSameNode(button, path[path.length - 1]));
		assertTrue(proxy.getNodeXml(button).startsWith("<JButton name=\"pressButton\""));
		assertTrue(Arrays.asList(proxy.getNodeAttributeNames(button)).containsAll(Arrays.asList("name", "text", "enabled")));
		assertEquals("Press", proxy.getNodeAttribute(button, "text"));
		assertEquals("Press", proxy.getNodeTextValue(button));
		assertTrue(proxy.getComponentClassHeirarchy(null, "//JButton", null, null).startsWith("javax.swing.JButton implements"));

		Map<String, Object> attributes = proxy.getAttributes(null, "//JButton", null, null);
		assertEquals("pressButton", attributes.get("name"));
		assertEquals(Boolean.TRUE, attributes.get("enabled"));
		assertInstanceOf(Integer.class, attributes.get("width"));

		JButton component = component("pressButton");
		// Converting on the EDT gives the button's bounds relative to the frame, which is what the
		// proxy must report.
		Rectangle bounds = onEdt(() -> SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), frame));
		assertEquals(bounds, proxy.getNodeWindowRelativeBounds(button, null));

		JTable table = component("table");
		Rectangle cell = onEdt(() -> table.getCellRect(1, 1, false));
		// Swing's getCellRect is 0-based, so (1, 1) is Bob's Age. Two pixels in keeps the point
		// off the cell border.
		ProxyNodeReference hit = proxy.getSubNodeFromLocation(node("//JTable"), cell.x + 2, cell.y + 2, null, null);
		assertEquals("25", proxy.getNodeTextValue(hit));
	}

	@Test
	void tableValueIsTheHeadingsThenOneListPerRow() throws Exception {
		// The first list holds the headings. After it come the rows in model order.
		assertEquals(Arrays.asList(Arrays.asList("Name", "Age", "City"), Arrays.asList("Alice", "30", "London"),
				Arrays.asList("Bob", "25", "Paris"), Arrays.asList("Carol", "35", "Rome")), proxy.getValue(null, "//JTable", null, null));
		// scalar and attribute results pass through
		assertEquals(3.0, proxy.getValue(null, "count(//JTable/Row)", null, null));
		assertEquals("Press", proxy.getValue(null, "//JButton/@text", null, null));
	}

	@Nested
	class Dom {

		@Test
		void documentReferencesAreTheSameNode() throws Exception {
			assertTrue(proxy.isSameNode(proxy.getRootNode(), proxy.getRootNode()));
		}

		@Test
		void rowAndCellReferencesTakeAnyRelativeTargetAfterTheTableIsRebuilt() throws Exception {
			ProxyNodeReference table = node("//JTable");
			// Child 0 is Alice's row and child 1 is Bob's. The second getNodeChildren rebuilds the
			// table's children, and the old row and cell references must still resolve.
			ProxyNodeReference row = proxy.getNodeChildren(table).get(1);
			ProxyNodeReference cell = proxy.getNodeChildren(row).get(0);
			proxy.getNodeChildren(table);
			assertTrue(proxy.getNodeXml(row, ".", null, null).contains(">Bob</Cell>"));
			// From Bob's first cell, ../.. is the table. XPath positions are 1-based, so Row[1] is
			// Alice's.
			assertEquals("Alice", proxy.getNodeTextValue(proxy.getNodesFromXPath(cell, "../../Row[1]/Cell[1]", false, null, null).get(0)));
		}

		@Test
		void windowXmlHoldsTheWholeTree() throws Exception {
			String xml = proxy.getNodeXml(null, "/JFrame", null, null);
			assertTrue(xml.startsWith("<JFrame name=\"mainFrame\""), xml);
			assertTrue(xml.contains("title=\"Swing Example\""), xml);
			assertTrue(xml.contains("<JLabel name=\"label\""), xml);
			assertTrue(xml.endsWith("</JFrame>"), xml);
		}

		@Test
		void tableHasHeaderCellsAndRowsOfCells() throws Exception {
			assertEquals(3, proxy.getNodesFromXPath(null, "//JTable/Row", false, null, null).size());
			assertEquals("Paris", proxy.getNodeTextValue(node("//JTable/Row[2]/Cell[3]")));
			// @index is a string and matches the row's 1-based position: Carol is third, so "3".
			assertEquals("3", proxy.getValue(null, "//Row[Cell[1]='Carol']/@index", null, null));
			assertEquals(Arrays.asList("Carol", "35", "Rome"), proxy.getValue(node("//JTable"), "Row[3]", null, null));
			assertEquals("Age", proxy.getNodeTextValue(node("//JTableHeader/Header[2]")));
		}

		@Test
		void cellColoursComeFromTheRowShownWhenSorted() throws Exception {
			final JTable table = component("table");
			// Kept so the finally block can restore the renderer for the other tests.
			final TableCellRenderer renderer = table.getDefaultRenderer(Object.class);
			onEdt(() -> {
				table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
					@Override
					public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
						super.getTableCellRendererComponent(t, value, selected, focus, row, column);
						setBackground("Bob".equals(value) ? Color.RED : Color.WHITE);
						return this;
					}
				});
				table.setAutoCreateRowSorter(true);
				// Sorting on column 1, Age, puts Bob (25) first, although model row 0 is Alice.
				table.getRowSorter().toggleSortOrder(1);
				return null;
			});
			try {
				// sorted by age, Bob's row is shown first
				assertEquals("Bob", proxy.getNodeTextValue(node("//JTable/Row[1]/Cell[1]")));
				// #FF0000 can only come from Bob's row, so the colour is read from view row 0 and
				// not model row 0.
				assertEquals("#FF0000", proxy.getNodeAttribute(node("//JTable/Row[1]/Cell[1]"), "background"));
			} finally {
				onEdt(() -> {
					table.setAutoCreateRowSorter(false);
					// setAutoCreateRowSorter(false) leaves the current sorter in place, so it is
					// removed explicitly.
					table.setRowSorter(null);
					table.setDefaultRenderer(Object.class, renderer);
					return null;
				});
			}
		}

		@Test
		void treeShowsOnlyExpandedNodes() throws Exception {
			final JTree tree = component("tree");
			// Collapsing row 1 (Fruits, the first child of Root) takes its children out of the
			// DOM.
			onEdt(() -> { tree.collapseRow(1); return null; });
			assertEquals("Root", proxy.getNodeTextValue(node("//JTree/Node")));
			assertEquals("Vegetables", proxy.getNodeTextValue(node("//JTree/Node/Node[2]")));
			// With true, no match gives an empty list; the Errors tests show that false throws
			// TargetNotFoundException.
			assertEquals(0, proxy.getNodesFromXPath(null, "//Node[text()='Apple']", true, null, null).size());

			onEdt(() -> { tree.expandRow(1); return null; });
			assertEquals("2", proxy.getNodeAttribute(node("//Node[text()='Fruits']/Node[text()='Pear']"), "index"));
		}

		@Test
		void progressBarIsCompleteAtItsMaximum() throws Exception {
			final JProgressBar bar = component("progressBar");
			onEdt(() -> { bar.setValue(100); return null; });
			assertEquals("true", proxy.getNodeAttribute(node("//JProgressBar"), "complete"));
			onEdt(() -> { bar.setValue(50); return null; });
			assertEquals("false", proxy.getNodeAttribute(node("//JProgressBar"), "complete"));
		}

		@Test
		void listComboAndTabsShowTheirSelectionAsText() throws Exception {
			final JList<?> list = component("list");
			final JComboBox<?> combo = component("comboBox");
			final JTabbedPane tabs = component("tabbedPane");
			onEdt(() -> {
				list.setSelectedIndices(new int[] { 0, 2 });
				combo.setSelectedIndex(2);
				tabs.setSelectedIndex(1);
				return null;
			});
			try {
				// A multiple selection is joined with the platform line separator.
				assertEquals("Apple" + System.lineSeparator() + "Cherry", proxy.getNodeTextValue(node("//JList")));
				assertEquals("Blue", proxy.getNodeTextValue(node("//JComboBox")));
				assertEquals("Second", proxy.getNodeTextValue(node("//JTabbedPane")));
				// only the shown page is a child of the tabbed pane
				assertEquals("secondPage", proxy.getNodeAttribute(node("//JTabbedPane/JLabel"), "name"));
			} finally {
				// Restores the first page as the shown one, and so as the pane's child, for the
				// other tests.
				onEdt(() -> { tabs.setSelectedIndex(0); return null; });
			}
		}
	}

	@Nested
	class Errors {

		@Test
		void missingTargetIsNotFoundAfterTheQueryWait() {
			TargetNotFoundException e = assertThrows(TargetNotFoundException.class,
					() -> proxy.getNodesFromXPath(null, "//Missing", false, null, null));
			// The exception message is the XPath itself.
			assertEquals("//Missing", e.getMessage());
		}

		@Test
		void freedReferenceIsNotFound() throws Exception {
			ProxyNodeReference button = node("//JButton");
			proxy.freeNodeReference(button);
			assertThrows(TargetNotFoundException.class, () -> proxy.getNodeAttribute(button, "text"));
			// Even comparing the freed reference with itself throws, rather than returning true.
			assertThrows(TargetNotFoundException.class, () -> proxy.isSameNode(button, button));
			assertThrows(TargetNotFoundException.class, () -> proxy.getNodeChildren(button));
		}

		@Test
		void nodeThatIsNoComponentIsNotValid() throws Exception {
			// A text() node is not a component, and neither is the root node.
			assertThrows(TargetNotValidException.class,
					() -> proxy.click(null, "//JButton/text()", AutomatableClick.LEFT, false, false, false, 0, 0, null, null));
			assertThrows(TargetNotValidException.class,
					() -> proxy.click(proxy.getRootNode(), null, AutomatableClick.LEFT, false, false, false, 0, 0, null, null));
		}
	}
}
