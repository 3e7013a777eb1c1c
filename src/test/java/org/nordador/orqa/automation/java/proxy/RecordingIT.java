package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.INodeCaptureReceiver;
import org.nordador.orqa.automation.java.common.IRemoteEventReceiver;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.automation.java.common.RMILoopbackSocketFactory;
import org.nordador.orqa.host.HostStandIn;

/**
 * Recording and input blocking in the Swing and SWT examples run with the agent: the user's input is real X input
 * from a Robot on the same display, the receivers are the host's, here in the test JVM.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class RecordingIT {

	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

	@TempDir
	Path dir;
	private HostStandIn host;
	private Process app;
	private IAutomationProxy proxy;
	/** Where the window's origin for getNodeWindowRelativeBounds is on the screen, and where the last click went. */
	private Point origin;
	private Point clicked;
	private final Robot robot;
	/** Each callback to the receiver as its method name followed by its arguments. */
	private final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<List<Object>>();
	private final UUID id = UUID.randomUUID();
	/**
	 * One dynamic proxy implements both receiver interfaces, so the same exported object serves
	 * both kinds of registration. Object methods are answered here by identity and never queued,
	 * so only real callbacks reach calls.
	 */
	private final Remote receiver = (Remote) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { INodeCaptureReceiver.class, IRemoteEventReceiver.class }, (self, method, args) -> {
				if (method.getName().equals("getId"))
					return id;
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(self);
				if (method.getName().equals("equals"))
					return self == args[0];
				if (method.getName().equals("toString"))
					return "receiver";
				// The method name goes at index 0, so argument n of a callback is at index n + 1.
				List<Object> call = new ArrayList<Object>(Arrays.asList(args));
				call.add(0, method.getName());
				calls.add(call);
				return null;
			});

	RecordingIT() throws Exception {
		robot = new Robot();
		// Adds a 30 ms pause after each Robot event.
		robot.setAutoDelay(30);
	}

	@BeforeEach
	void host() throws Exception {
		host = new HostStandIn();
		host.output = Redirect.appendTo(dir.resolve("app.txt").toFile());
		RMILoopbackSocketFactory sockets = new RMILoopbackSocketFactory();
		// Must be exported, on any free port, before it is registered with the proxy, which calls
		// back over RMI.
		UnicastRemoteObject.exportObject(receiver, 0, sockets, sockets);
	}

	@AfterEach
	void close() throws Exception {
		// true unexports it even if a callback is still in progress.
		UnicastRemoteObject.unexportObject(receiver, true);
		host.close();
		if (app != null)
			app.destroyForcibly().waitFor();
	}

	private void launch(String... command) throws Exception {
		List<String> withJava = new ArrayList<String>(Arrays.asList(command));
		withJava.add(0, JAVA);
		app = host.launch(withJava);
		proxy = host.proxy;
		// Waits up to 50 × 200 ms for the first window.
		for (int i = 0; proxy.getWindowNames().isEmpty() && i < 50; i++)
			Thread.sleep(200);
		Thread.sleep(500); // lets the window settle on the display
		ProxyNodeReference window = proxy.getNodesFromXPath(null, "/*", false, null, null).get(0);
		// The window's x and y are its screen position. Adding window-relative bounds to them
		// gives screen points for the Robot.
		origin = new Point(Integer.parseInt(proxy.getNodeAttribute(window, "x")), Integer.parseInt(proxy.getNodeAttribute(window, "y")));
	}

	private void swing() throws Exception {
		launch("-cp", "target/test-classes", "org.nordador.orqa.example.SwingExampleApp");
	}

	private void swt() throws Exception {
		// The child uses the SWT jar from the test's own classpath.
		String swt = new File(Display.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		launch("-Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true", "-Duser.home=" + dir,
				"-cp", "target/test-classes" + File.pathSeparator + swt, "org.nordador.orqa.example.SwtExampleApp");
	}

	@Test
	void nodeCaptureTakesRealLeftPressesButNotCtrlClicks() throws Exception {
		swing();
		proxy.registerNodeCaptureReceiver((INodeCaptureReceiver) receiver, false, true, false);
		// registering the same receiver again replaces its listener
		proxy.registerNodeCaptureReceiver((INodeCaptureReceiver) receiver, true, true, false);
		click("//JButton", 7, 9);
		List<Object> captured = next("nodeCaptured");
		String xPath = (String) captured.get(2);
		assertEquals("//JButton[@name=\"pressButton\"]", xPath);
		assertTrue(proxy.isSameNode((ProxyNodeReference) captured.get(1), proxy.getNodesFromXPath(null, xPath, false, null, null).get(0)));
		// The capture reports the press as an offset within the node, the same x, y that click
		// used.
		assertEquals(new Point(7, 9), captured.get(3));
		click("//JTable/Row[2]/Cell[1]", 5, 5);
		// A cell's XPath starts at its Row, without the table.
		assertEquals("//Row[2]/Cell[1]", next("nodeCaptured").get(2));
		// Shift resolves the cell to the real component
		click("//JTable/Row[2]/Cell[1]", 5, 5, KeyEvent.VK_SHIFT);
		assertEquals("//JTable[@name=\"table\"]", next("nodeCaptured").get(2));
		assertEquals("Ready", label()); // the captured press did not reach the button

		click("//JButton", 7, 9, KeyEvent.VK_CONTROL);
		// A Ctrl click is not captured and reaches the button instead.
		assertNull(calls.poll(1, TimeUnit.SECONDS));
		assertEquals("Pressed", label());
		proxy.unregisterNodeCaptureReceiver((INodeCaptureReceiver) receiver);
		click("//JButton", 7, 9);
		assertNull(calls.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void recordedKeysAndClicksGiveXPathAndValues() throws Exception {
		swing();
		String textField = "//JTextField[@name=\"textField\"]";
		proxy.registerEventRecever((IRemoteEventReceiver) receiver, true, true, false);
		// Registering twice must not double the callbacks. A second newMouseEvent would make
		// keyEvent() fail.
		proxy.registerEventRecever((IRemoteEventReceiver) receiver, true, true, false);
		click("//JTextField", 5, 5);
		// Arguments 3 to 9 of newMouseEvent, one place on in calls because the method name comes
		// first.
		assertEquals(Arrays.asList("", "", textField, true, AutomatableClick.LEFT, 5, 5), next("newMouseEvent").subList(3, 10));
		type(KeyEvent.VK_A);
		type(KeyEvent.VK_B);
		type(KeyEvent.VK_BACK_SPACE);
		assertEquals(Arrays.asList("a", "", textField, AutomatableKey.A), keyEvent());
		assertEquals(Arrays.asList("ab", "a", textField, AutomatableKey.B), keyEvent());
		assertEquals(Arrays.asList("a", "ab", textField, AutomatableKey.BACKSPACE), keyEvent());
		click("//JPasswordField", 5, 5);
		assertEquals(true, next("newMouseEvent").get(13)); // the password flag
		proxy.unregisterEventReceiver((IRemoteEventReceiver) receiver);
		type(KeyEvent.VK_C);
		assertNull(calls.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void progressBarGoingCompleteGivesOneProgressEvent() throws Exception {
		swing();
		// The menu is opened before registering, so this click itself gives no event.
		click("//JMenu[@name='fileMenu']", 5, 5);
		proxy.registerEventRecever((IRemoteEventReceiver) receiver, true, false, false);
		// the open menu is recorded before the item clicked in it
		click("//JMenuItem[@name='fillItem']", 5, 5);
		assertEquals("//JMenu[@name=\"fileMenu\"]", next("newMouseEvent").get(5));
		assertEquals("//JPopupMenu/JMenuItem[@name=\"fillItem\"]", next("newMouseEvent").get(5));
		assertEquals("//JProgressBar[@name=\"progressBar\"][@complete=\"false\"]", next("newProgressEvent").get(2));
		// Only one progress event arrives, and no further callback within 2 s.
		assertNull(calls.poll(2, TimeUnit.SECONDS));
	}

	@Test
	void blockedInputIgnoresRealClicksButNotAutomation() throws Exception {
		swing();
		proxy.blockUserInput();
		click("//JButton", 7, 9);
		// Gives the blocked click time to show any effect before the label is read.
		Thread.sleep(1000);
		assertEquals("Ready", label());
		// Automation still goes through while user input is blocked.
		proxy.click(null, "//JButton", AutomatableClick.LEFT, false, false, false, 7, 9, null, null);
		assertEquals("Pressed", label());
	}

	@Test
	void swtNodeCaptureTakesRealLeftPressesButNotCtrlClicks() throws Exception {
		swt();
		proxy.registerNodeCaptureReceiver((INodeCaptureReceiver) receiver, true, true, false);
		// SWT's window-relative bounds start below the menu bar: a click in the tree finds where, to a pixel or two
		click("//Tree", 100, 60, KeyEvent.VK_SHIFT);
		List<Object> tree = next("nodeCaptured");
		assertEquals("//Tree[@name=\"Tree\"]", tree.get(2)); // not the tree item under the mouse
		calibrate((ProxyNodeReference) tree.get(1), (Point) tree.get(3));
		click("//Button", 22, 17);
		List<Object> captured = next("nodeCaptured");
		assertEquals("//Button[@name=\"Button\"]", captured.get(2));
		assertTrue(proxy.isSameNode((ProxyNodeReference) captured.get(1), proxy.getNodesFromXPath(null, "//Button[@name=\"Button\"]", false, null, null).get(0)));
		// The 7 × 7 box spans (19..25, 14..20), so the offset may be up to 3 px from the requested
		// (22, 17).
		assertTrue(new Rectangle(19, 14, 7, 7).contains((Point) captured.get(3)), captured.toString());
		assertEquals("Ready", proxy.getValue(null, "/Window/Label", null, null));
		click("//Button", 22, 17, KeyEvent.VK_CONTROL);
		assertNull(calls.poll(1, TimeUnit.SECONDS));
		assertEquals("Pressed", proxy.getValue(null, "/Window/Label", null, null));
	}

	@Test
	void swtNodeCaptureLetsLaterKeysSelect() throws Exception {
		swt();
		proxy.registerNodeCaptureReceiver((INodeCaptureReceiver) receiver, true, true, false);
		click("//Tree", 100, 60, KeyEvent.VK_SHIFT);
		List<Object> tree = next("nodeCaptured");
		calibrate((ProxyNodeReference) tree.get(1), (Point) tree.get(3));
		// a captured press on the text does not focus it, automation does
		proxy.click(null, "//Text", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
		click("//Text", 5, 5);
		assertEquals("//Text[@name=\"Text\"]", next("nodeCaptured").get(2));
		type(KeyEvent.VK_A);
		type(KeyEvent.VK_B);
		type(KeyEvent.VK_ENTER);
		// The keys must be handled before the label is read.
		robot.waitForIdle();
		assertEquals("Entered ab", proxy.getValue(null, "/Window/Label", null, null));
	}

	@Test
	void swtRecordedClickGivesXPathAndValues() throws Exception {
		swt();
		proxy.registerEventRecever((IRemoteEventReceiver) receiver, true, false, false);
		click("//Tree", 100, 100);
		List<Object> tree = next("newMouseEvent");
		// For newMouseEvent, the node is argument 1 and the offset is arguments 7 and 8.
		calibrate((ProxyNodeReference) tree.get(2), new Point((Integer) tree.get(8), (Integer) tree.get(9)));
		click("//Button", 22, 17);
		assertEquals(Arrays.asList("Press", "Press", "//Button[@name=\"Button\"]"), next("newMouseEvent").subList(3, 6));
		assertEquals("Pressed", proxy.getValue(null, "/Window/Label", null, null));
	}

	/** A real left click at x, y in the node of xpath, with keys held down. */
	private void click(String xpath, int x, int y, int... keys) throws Exception {
		Rectangle bounds = proxy.getNodeWindowRelativeBounds(proxy.getNodesFromXPath(null, xpath, false, null, null).get(0), null);
		// Screen point = window origin + node's window-relative bounds + offset.
		clicked = new Point(origin.x + bounds.x + x, origin.y + bounds.y + y);
		robot.mouseMove(clicked.x, clicked.y);
		// Keys are held from before the press until after the release, so the click carries them
		// as modifiers.
		for (int key : keys)
			robot.keyPress(key);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (int key : keys)
			robot.keyRelease(key);
		robot.waitForIdle();
	}

	/** Moves the origin so that the last click lies at offset in node. */
	private void calibrate(ProxyNodeReference node, Point offset) throws Exception {
		Rectangle bounds = proxy.getNodeWindowRelativeBounds(node, null);
		// Solves clicked = origin + bounds + offset for origin.
		origin = new Point(clicked.x - bounds.x - offset.x, clicked.y - bounds.y - offset.y);
	}

	private void type(int keyCode) {
		robot.keyPress(keyCode);
		robot.keyRelease(keyCode);
	}

	private String label() throws Exception {
		return (String) proxy.getValue(null, "//JLabel[@name='label']", null, null);
	}

	/** The next callback, which must be a call of method. */
	private List<Object> next(String method) throws Exception {
		// Waits up to 10 s, so a missing callback fails with the method's name rather than
		// hanging.
		List<Object> call = calls.poll(10, TimeUnit.SECONDS);
		assertNotNull(call, "no " + method);
		assertEquals(method, call.get(0), call.toString());
		return call;
	}

	/** Post-event value, pre-event value, XPath and key of the next key event, which has XML snapshots and no password. */
	private List<Object> keyEvent() throws Exception {
		List<Object> call = next("newKeyEvent");
		// Argument 10 is the password flag, and arguments 11 and 12 are XML snapshots starting at
		// the frame.
		assertFalse((Boolean) call.get(11));
		assertTrue(((String) call.get(12)).startsWith("<JFrame") && ((String) call.get(13)).startsWith("<JFrame"));
		return Arrays.asList(call.get(3), call.get(4), call.get(5), call.get(7));
	}
}
