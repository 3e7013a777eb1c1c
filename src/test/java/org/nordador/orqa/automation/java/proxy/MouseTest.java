package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.xpath.XPathWaitType;

/** Clicks, selection and drag and drop; combo entries and menu items are clicked in their popups. */
class MouseTest extends SwingSession {

	@Test
	void clicksSelectsAndDragsChangeTheModels() throws Exception {
		// Pressing the button sets the label text to "Pressed".
		proxy.click(null, "//JButton", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
		assertEquals("Pressed", proxy.getNodeTextValue(node("//JLabel[@name='label']")));

		final JTree tree = component("tree");
		// The row is collapsed first, so only the double click can expand it.
		onEdt(() -> { tree.collapseRow(1); return null; });
		proxy.click(null, "//Node[text()='Fruits']", AutomatableClick.DOUBLE_CLICK, false, false, false, 5, 5, null, null);
		assertTrue(onEdt(() -> tree.isExpanded(1)));

		final JList<?> list = component("list");
		Rectangle banana = onEdt(() -> list.getCellBounds(1, 1));
		Rectangle cherry = onEdt(() -> list.getCellBounds(2, 2));
		proxy.click(null, "//JList", AutomatableClick.LEFT, false, false, false, banana.x + 2, banana.y + 2, null, null);
		// The second click holds a modifier that extends the selection instead of replacing it,
		// leaving indices 1 and 2 selected.
		proxy.click(null, "//JList", AutomatableClick.LEFT, false, false, true, cherry.x + 2, cherry.y + 2, null, null);
		assertArrayEquals(new int[] { 1, 2 }, onEdt(list::getSelectedIndices));

		final JTable table = component("table");
		// Row numbers in the path start at 1. The flag true replaces the selection and false adds
		// to it, giving rows 0 and 2.
		proxy.select(null, "//JTable/Row[1]", true, null, null);
		proxy.select(null, "//JTable/Row[3]", false, null, null);
		assertArrayEquals(new int[] { 0, 2 }, onEdt(table::getSelectedRows));

		final JTextField text = component("textField");
		// Drag must be enabled and the text selected for the drag to carry it; the move leaves the
		// source field empty.
		onEdt(() -> { text.setDragEnabled(true); text.setText("moved"); text.selectAll(); return null; });
		proxy.drag(null, "//JTextField", "//JPasswordField", 5, 5, null, null);
		assertEquals("moved", new String(onEdt(((JPasswordField) component("passwordField"))::getPassword)));
		assertEquals("", onEdt(text::getText));
	}

	@Test
	void secondDragOntoTheSameTargetDropsItsOwnData() throws Exception {
		final JTextField text = component("textField");
		onEdt(() -> { text.setText(""); return null; });
		proxy.drag(null, "//JTable/Row[2]", "//JTextField", 5, 5, null, null);
		// The field is cleared between drags, so it holds only the second drop.
		onEdt(() -> { text.setText(""); return null; });
		proxy.drag(null, "//JTable/Row[3]", "//JTextField", 5, 5, null, null);
		// The cells of row 3, joined by tabs.
		assertEquals("Carol\t35\tRome", onEdt(text::getText));
	}

	@Test
	void comboEntryIsChosenFromItsPopupList() throws Exception {
		JComboBox<?> combo = component("comboBox");
		onEdt(() -> { combo.setSelectedIndex(0); return null; });
		proxy.click(null, "//JComboBox", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
		String popupList = "//*[@name='ComboBox.list']";
		proxy.waitForTarget(null, popupList, 5, XPathWaitType.EXIST, null, null);
		// three entries fill the popup list: the bottom sixth is inside the third
		int height = proxy.getNodeWindowRelativeBounds(node(popupList), null).height;
		// Multiplying before dividing keeps integer precision: height 60 gives 50, while 5 / 6
		// first would give 0.
		proxy.click(null, popupList, AutomatableClick.LEFT, false, false, false, 5, height * 5 / 6, null, null);
		assertEquals("Blue", onEdt(combo::getSelectedItem));
		// Choosing an entry closes the popup.
		proxy.waitForTarget(null, popupList, 5, XPathWaitType.NOT_EXIST, null, null);
	}

	@Test
	void menuItemIsReachedThroughItsMenu() throws Exception {
		JMenuItem open = ((JMenu) component("fileMenu")).getItem(0);
		AtomicInteger actions = new AtomicInteger();
		ActionListener listener = e -> actions.incrementAndGet();
		onEdt(() -> { open.addActionListener(listener); return null; });
		try {
			proxy.click(null, "//JMenu[@text='File']", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
			// The item can only be clicked once the menu's popup is open.
			proxy.click(null, "//JPopupMenu/JMenuItem[@text='Open']", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
			assertEquals(1, onEdt(actions::get));
			// Choosing the item closes the popup.
			proxy.waitForTarget(null, "//JPopupMenu", 5, XPathWaitType.NOT_EXIST, null, null);
		} finally {
			onEdt(() -> { open.removeActionListener(listener); return null; });
		}
	}

	@ParameterizedTest
	@CsvSource({ "LEFT, 1, 1", "DOUBLE_CLICK, 1, 2", "MIDDLE, 2, 1", "RIGHT, 3, 1" })
	void clickSendsItsButtonCountModifiersAndOffset(AutomatableClick click, int button, int count) throws Exception {
		// Offset (7, 9) is relative to the label and must come back unchanged.
		MouseEvent clicked = clickLabel(click, 7, 9);
		assertEquals(button, clicked.getButton());
		assertEquals(count, clicked.getClickCount());
		assertTrue(clicked.isShiftDown());
		assertEquals(new Point(7, 9), clicked.getPoint());
	}

	@Test
	void offsetOutsideTheComponentIsClampedToItsEdge() throws Exception {
		JLabel label = component("label");
		// x -5 clamps to 0 and y 10000 to height - 1, the last pixel row.
		assertEquals(new Point(0, onEdt(label::getHeight) - 1), clickLabel(AutomatableClick.LEFT, -5, 10000).getPoint());
	}

	/** Clicks the label with shift held and returns the last MOUSE_CLICKED it received. */
	private static MouseEvent clickLabel(AutomatableClick click, int x, int y) throws Exception {
		final JLabel label = component("label");
		final AtomicReference<MouseEvent> clicked = new AtomicReference<MouseEvent>();
		MouseAdapter listener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				clicked.set(e);
			}
		};
		onEdt(() -> { label.addMouseListener(listener); return null; });
		try {
			// The first flag holds shift, which every test of clicked events checks for.
			proxy.click(null, "//JLabel[@name='label']", click, true, false, false, x, y, null, null);
			return onEdt(clicked::get);
		} finally {
			onEdt(() -> { label.removeMouseListener(listener); return null; });
		}
	}
}
