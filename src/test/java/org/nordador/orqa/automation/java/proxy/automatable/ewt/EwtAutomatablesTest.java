package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.automation.java.proxy.AutomationProxyImpl;
import org.nordador.orqa.example.FormsExampleApp;

import oracle.forms.ui.ListView;

/**
 * The EWT automatables on the Forms example's stand-in widgets, through the proxy's DOM in this JVM.
 */
class EwtAutomatablesTest {

	private static final String FORM = "/Frame[@name='formsFrame']";
	private static final String CANVAS = FORM + "/DrawnPanel";

	private static Frame frame;
	private static AutomationProxyImpl proxy;

	@BeforeAll
	static void showFormsExample() throws Exception {
		// A separate window from SwingSession's; close() disposes it after all tests here.
		frame = FormsExampleApp.show();
		proxy = new AutomationProxyImpl("ewt", null);
	}

	@AfterAll
	static void close() {
		frame.dispose();
	}

	private static String xml(String target) throws RemoteException {
		return proxy.getNodeXml(null, target, null, null);
	}

	private static Object attribute(String target, String name) throws RemoteException {
		return proxy.getAttributes(null, target, null, null).get(name);
	}

	private static Object value(String target) throws RemoteException {
		return proxy.getValue(null, target, null, null);
	}

	/** The XML of the node that the point (x, y) inside target's node resolves to. */
	private static String clickTarget(String target, int x, int y) throws RemoteException {
		ProxyNodeReference node = proxy.getNodesFromXPath(null, target, false, null, null).get(0);
		// x and y are relative to target's node.
		return proxy.getNodeXml(proxy.getSubNodeFromLocation(node, x, y, null, null));
	}

	private static int selectedRow() {
		// Expects the list view among the direct children of the frame's second component.
		// Anything else fails with an AssertionError.
		for (Component component : ((Container)frame.getComponent(1)).getComponents())
			if (component instanceof ListView)
				return ((ListView)component).getSelectedRow();
		throw new AssertionError("no list view");
	}

	private static void click(String target) throws RemoteException {
		// A left click at offset (2, 2) inside the target.
		proxy.click(null, target, AutomatableClick.LEFT, false, false, false, 2, 2, null, null);
	}

	@Test
	void wholeFormReadsBackWithEachWidgetUnderItsOwnName() throws Exception {
		String form = xml(FORM);
		// The trailing space means "<Tab " cannot match inside "<TabBar ". Each tag also needs at
		// least one attribute to be found.
		for (String node : new String[] { "ToolBar", "ToolBarButton", "DrawnPanel", "LWLabel", "VTextField", "LWCheckbox",
				"PushButton", "TabBar", "Tab", "LWDataSourceList", "Content", "ListView", "ListViewHeader", "Header",
				"Row", "Cell", "LWMenuItem", "LWRadioButtonMenuItem", "StatusBar", "StatusBarTextItem" })
			assertTrue(form.contains("<" + node + " "), node);
		assertEquals("Order Entry", attribute(CANVAS, "title"));
		assertEquals("orderCanvas", attribute(CANVAS, "name"));
	}

	@Test
	void vTextFieldHasItsHandlersLabelAndEditableText() throws Exception {
		String field = CANVAS + "/VTextField";
		assertEquals("Customer name", attribute(field, "label"));
		assertTrue(xml(field).endsWith(">ACME Ltd</VTextField>"));
		// With true the text is appended: "ACME Ltd" + " Inc".
		proxy.setTextValue(null, field, " Inc", true, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("ACME Ltd Inc", value(field));
	}

	@Test
	void vTextFieldTypedTextWithClearReplacesItsText() throws Exception {
		String field = CANVAS + "/VTextField";
		proxy.typeText(null, field, "Globex Corp", true, 0, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("Globex Corp", value(field));
		// Ends on the field's starting text, which the other VTextField test expects.
		proxy.typeText(null, field, "ACME Ltd", true, 0, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("ACME Ltd", value(field));
	}

	@Test
	void lwLabelAndPushButtonShowTheirText() throws Exception {
		assertTrue(xml(CANVAS + "/LWLabel").endsWith(">Customer</LWLabel>"));
		assertEquals("Customer", value(CANVAS + "/LWLabel"));
		assertEquals("Submit", attribute(CANVAS + "/PushButton", "text"));
		assertEquals("Submit", value(CANVAS + "/PushButton"));
	}

	@Test
	void lwCheckboxSelectAndClickToggleItsState() throws Exception {
		String checkbox = CANVAS + "/LWCheckbox[@text='Priority']";
		// Reads the current state instead of assuming it, so select and click each flip it from
		// whatever it was.
		boolean selected = (Boolean)attribute(checkbox, "selected");
		proxy.select(null, checkbox, true, null, null);
		assertEquals(!selected, attribute(checkbox, "selected"));
		click(checkbox);
		assertEquals(selected, attribute(checkbox, "selected"));
		assertEquals("Priority", value(checkbox));
	}

	@Test
	void lwMenuItemsShowTheirLabelAndTheRadioItemTurnsOnWhenClicked() throws Exception {
		assertEquals("Open", value(CANVAS + "/LWMenuItem"));
		// getAttributes gives typed values (Boolean, Integer) here, not strings.
		assertEquals(true, attribute(CANVAS + "/LWMenuItem", "enabled"));
		String radio = CANVAS + "/LWRadioButtonMenuItem";
		assertEquals("Draft", attribute(radio, "text"));
		click(radio);
		assertEquals(true, attribute(radio, "selected"));
	}

	@Test
	void tabBarListsItsTabsAndSelectOrClickChangesTheSelectedTab() throws Exception {
		String tabBar = CANVAS + "/TabBar";
		// count() evaluates to a double, hence 3.0.
		assertEquals(3.0, proxy.getValue(null, "count(" + tabBar + "/Tab)", null, null));
		// Tab indexes start at 1, so index 2 is the middle one of the three tabs.
		assertEquals("Lines", value(tabBar + "/Tab[@index='2']"));
		assertEquals(80, attribute(tabBar + "/Tab[@index='2']", "width"));
		// The point at x = 165 resolves to the third tab.
		assertTrue(clickTarget(tabBar, 165, 5).startsWith("<Tab index=\"3\""));
		proxy.select(null, tabBar + "/Tab[@index='2']", true, null, null);
		// The selected tab is white (#FFFFFF), and the others go back to #C0C0C0.
		assertEquals("#FFFFFF", attribute(tabBar + "/Tab[@index='2']", "background"));
		click(tabBar + "/Tab[@index='3']");
		assertEquals("#FFFFFF", attribute(tabBar + "/Tab[@index='3']", "background"));
		assertEquals("#C0C0C0", attribute(tabBar + "/Tab[@index='2']", "background"));
	}

	@Test
	void toolBarListsItsButtonsButNotOtherItems() throws Exception {
		String toolBar = FORM + "/ToolBar";
		// Only three children, though the toolbar holds items other than buttons.
		assertEquals(3.0, proxy.getValue(null, "count(" + toolBar + "/*)", null, null));
		// The icon-only button's text is its help text.
		assertEquals("Print", attribute(toolBar + "/ToolBarButton[2]", "text"));
		assertEquals(false, attribute(toolBar + "/ToolBarButton[@text='Delete']", "enabled"));
		// An empty string, not null.
		assertEquals("", value(toolBar + "/ToolBarButton[1]"));
		// The point at x = 80 resolves to the second button, "Print".
		assertTrue(clickTarget(toolBar, 80, 10).contains(" text=\"Print\""));
	}

	@Test
	void statusBarListsItsItemsOnce() throws Exception {
		String statusBar = FORM + "/StatusBar";
		assertEquals(3.0, proxy.getValue(null, "count(" + statusBar + "/*)", null, null));
		// Only one Label anywhere below, so no item is also listed a second time as a nested
		// component.
		assertEquals(1.0, proxy.getValue(null, "count(" + statusBar + "//Label)", null, null));
		assertEquals("Mode: Enter", value(statusBar + "/StatusBarTextItem[2]"));
		// With the item at x = 160, the click at 170 below falls inside it, and the click at 330
		// lands on the label.
		assertEquals(160, attribute(statusBar + "/StatusBarTextItem[2]", "x"));
		assertTrue(clickTarget(statusBar, 170, 5).endsWith(">Mode: Enter</StatusBarTextItem>"));
		assertTrue(clickTarget(statusBar, 330, 5).startsWith("<Label name=\"onlineLabel\""));
	}

	@Test
	void lwDataSourceListContentGivesTheItemThatAClickAtItsOffsetSelected() throws Exception {
		String list = CANVAS + "/LWDataSourceList/Content";
		// The item at offset (5, 25) inside the content is the one the click selects, "Shipped".
		proxy.click(null, list, AutomatableClick.LEFT, false, false, false, 5, 25, null, null);
		assertEquals("Shipped", value(list));
	}

	@Test
	void listViewGivesItsHeaderAndRowsAsValuesAndCells() throws Exception {
		String listView = CANVAS + "/ListView";
		// The header row comes first. Qty cells are Integers, while prices stay strings.
		assertEquals(Arrays.asList(Arrays.asList("Item", "Qty", "Price"), Arrays.asList("Bolt", 12, "0.20"),
				Arrays.asList("Nut", 30, "0.05"), Arrays.asList("Washer", 8, "0.02")), value(listView));
		assertEquals("Price", value(listView + "/ListViewHeader/Header[@index='3']"));
		// Row[2] is the second data row, because the header is a separate node.
		assertEquals(40, attribute(listView + "/Row[2]/Cell[2]", "width"));
		// x = 90 is in the Qty column. y = 10 hits the header, and y = 40 the second row (Nut,
		// 30).
		assertTrue(clickTarget(listView, 90, 10).endsWith(">Qty</Header>"));
		assertTrue(clickTarget(listView, 90, 40).endsWith(">30</Cell>"));
	}

	@Test
	void listViewRowsSelectAndCellsTakeText() throws Exception {
		String listView = CANVAS + "/ListView";
		proxy.select(null, listView + "/Row[3]", true, null, null);
		// XPath Row[3] is 1-based, while getSelectedRow is 0-based, hence 2.
		assertEquals(2, selectedRow());
		click(listView + "/Row[1]/Cell[2]");
		assertEquals(0, selectedRow());
		proxy.setTextValue(null, listView + "/Row[3]/Cell[1]", "Spring", false, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("Spring", value(listView + "/Row[3]/Cell[1]"));
		// Restored for the test of the list view's value.
		proxy.setTextValue(null, listView + "/Row[3]/Cell[1]", "Washer", false, SetTextPostAction.AUTOMATIC, null, null);
	}
}
