package org.nordador.orqa.automation.java.proxy.automatable.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.host.HostStandIn;

/**
 * The SWT example in a child JVM with the agent, launched and driven over RMI by the host
 * stand-in. One application serves all tests; each test sets up the widget state it reads.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class SwtExampleIT {

	private static final String LABEL = "/Window/Label";
	private static final String TEXT = "//Text";

	@TempDir
	static Path dir;
	private static HostStandIn host;
	private static Process app;
	private static IAutomationProxy proxy;

	@BeforeAll
	static void launch() throws Exception {
		host = new HostStandIn();
		// The child's output goes to a file instead of being mixed into the test output.
		host.output = Redirect.appendTo(dir.resolve("app.txt").toFile());
		// The SWT jar is located from Display's code source, so the child loads the same SWT as
		// this test classpath.
		String swt = new File(Display.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The child runs on this JVM's own java binary. Its user.home is the temporary directory,
		// so its files stay out of the real home.
		app = host.launch(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true", "-Duser.home=" + dir,
				"-cp", "target/test-classes" + File.pathSeparator + swt, "org.nordador.orqa.example.SwtExampleApp"));
		// The polling below waits at most 50 x 200 ms = 10 s for a window and then goes on either
		// way. Tests fail later if none appeared.
		proxy = host.proxy;
		// registerAttachment comes from premain, before the example opens its shell
		for (int i = 0; proxy.getWindowNames().isEmpty() && i < 50; i++)
			Thread.sleep(200);
	}

	@AfterAll
	static void close() throws Exception {
		// Closes the host first, then kills the child and waits for it, so it does not outlive the
		// tests.
		host.close();
		app.destroyForcibly().waitFor();
	}

	@Test
	void shellIsTheWindow() throws Exception {
		// The shell is the only window listed.
		assertEquals(Arrays.asList("SWT Example"), proxy.getWindowNames());
		assertTrue(proxy.hasWindow("SWT.*"));
		assertFalse(proxy.hasWindow("Swing.*"));
	}

	@Test
	void queriesReachItemsOfEveryKind() throws Exception {
		// Three data rows; the header is a separate HeaderRow, not a Row.
		assertEquals(3, nodes("//Table/Row").size());
		// Cell texts are always strings, including "25".
		assertEquals(Arrays.asList("Bob", "25", "Paris"), texts("//Table/Row[2]/Cell"));
		assertEquals(Arrays.asList("Name", "Age", "City"), texts("//Table/HeaderRow/Header"));
		assertEquals(Arrays.asList("Fruits", "Vegetables"), texts("//Tree/Node"));
		assertEquals(Arrays.asList("Red", "Green", "Blue"), texts("//Combo/Entry"));
		assertEquals(Arrays.asList("First", "Second"), attributes("//TabFolder/TabItem", "text"));
		assertEquals(Arrays.asList("New", "Bold"), attributes("//ToolBar/ToolItem", "text"));
	}

	@Test
	void valuesOfTableAndButton() throws Exception {
		// The table's value is the header followed by the rows, all strings.
		assertEquals(Arrays.asList(Arrays.asList("Name", "Age", "City"), Arrays.asList("Alice", "30", "London"),
				Arrays.asList("Bob", "25", "Paris"), Arrays.asList("Carol", "35", "Rome")),
				proxy.getValue(null, "//Table", null, null));
		assertEquals("Press", proxy.getValue(null, "//Button", null, null));
	}

	@Test
	void clickAndSelectChangeTheWidgets() throws Exception {
		// The example's listeners write each event into the label, which is what these checks
		// read.
		proxy.click(null, "//Button", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
		assertEquals("Pressed", proxy.getValue(null, LABEL, null, null));
		proxy.click(null, "//Table/Row[2]/Cell[1]", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
		assertEquals("Selected Bob", proxy.getValue(null, LABEL, null, null));
		proxy.select(null, "//Table/Row[3]", true, null, null);
		assertEquals("Selected Carol", proxy.getValue(null, LABEL, null, null));

		proxy.select(null, "//Combo/Entry[.='Blue']", true, null, null);
		assertEquals("Blue", proxy.getValue(null, "//Combo", null, null));

		proxy.select(null, "//TabItem[@text='Second']", true, null, null);
		// Attributes come back as strings, in tab order.
		assertEquals(Arrays.asList("false", "true"), attributes("//TabItem", "selected"));
		assertEquals("Second page", proxy.getValue(null, "//TabFolder/Label", null, null));
		// Goes back to the first tab for tests that read the tab folder later.
		proxy.select(null, "//TabItem[@text='First']", true, null, null);
		assertEquals(Arrays.asList("true", "false"), attributes("//TabItem", "selected"));
	}

	@Test
	void dragPressesOnTheSourceAndReleasesOnTheDropTarget() throws Exception {
		// The press lands at offset (5, 5) in the source and the release at (5, 5) in the drop
		// target.
		proxy.drag(null, "//Table/Row[1]", "//Tree/Node[2]", 5, 5, null, null);
		assertEquals("Dragged Alice to Vegetables", proxy.getValue(null, LABEL, null, null));
	}

	@Test
	void typedAndSetTextRunTheirPostAction() throws Exception {
		// true clears the text first, and PRESS_ENTER then fires the example's Enter handler.
		proxy.typeText(null, TEXT, "Hello", true, 0, SetTextPostAction.PRESS_ENTER, null, null);
		assertEquals("Hello", proxy.getValue(null, TEXT, null, null));
		assertEquals("Entered Hello", proxy.getValue(null, LABEL, null, null));
		// the focus stays in the text after Enter, where the post action's key goes
		proxy.setTextValue(null, TEXT, " World", true, SetTextPostAction.PRESS_ENTER, null, null);
		assertEquals("Entered Hello World", proxy.getValue(null, LABEL, null, null));
	}

	@Test
	void sendKeyHoldsItsModifiers() throws Exception {
		proxy.setTextValue(null, TEXT, "abc", false, SetTextPostAction.AUTOMATIC, null, null);
		proxy.sendKey(null, TEXT, AutomatableKey.A, false, false, true, null, null);
		proxy.sendKey(null, TEXT, AutomatableKey.Z, true, false, false, null, null);
		// Only "Z" remains, so the first key acted on all of "abc" instead of typing an 'a', and
		// the second came out upper-case.
		assertEquals("Z", proxy.getValue(null, TEXT, null, null));
	}

	@Test
	void imagesArePngsOfTheWidgets() throws Exception {
		// The union gives the button and the three rows. Nodes come in document order, so the
		// button is first.
		List<byte[]> images = proxy.captureImages(null, "//Button | //Table/Row", null, null);
		assertEquals(4, images.size());
		BufferedImage button = ImageIO.read(new ByteArrayInputStream(images.get(0)));
		assertEquals(proxy.getNodeAttribute(nodes("//Button").get(0), "width"), String.valueOf(button.getWidth()));
		for (byte[] png : images)
			assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
	}

	@Test
	void automationPassesBlockedInput() throws Exception {
		proxy.blockUserInput();
		// finally unblocks input even when an assertion fails, because every test shares the one
		// application.
		try {
			proxy.typeText(null, TEXT, "blocked", true, 0, SetTextPostAction.PRESS_ENTER, null, null);
			assertEquals("Entered blocked", proxy.getValue(null, LABEL, null, null));
			proxy.click(null, "//Table/Row[1]/Cell[1]", AutomatableClick.LEFT, false, false, false, 5, 5, null, null);
			assertEquals("Selected Alice", proxy.getValue(null, LABEL, null, null));
		} finally {
			proxy.unblockUserInput();
		}
		// Shows typing still works after unblocking.
		proxy.typeText(null, TEXT, "free", true, 0, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("free", proxy.getValue(null, TEXT, null, null));
	}

	private static List<ProxyNodeReference> nodes(String xpath) throws Exception {
		return proxy.getNodesFromXPath(null, xpath, false, null, null);
	}

	private static List<String> texts(String xpath) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (ProxyNodeReference node : nodes(xpath))
			texts.add(proxy.getNodeTextValue(node));
		return texts;
	}

	private static List<String> attributes(String xpath, String name) throws Exception {
		List<String> values = new ArrayList<String>();
		for (ProxyNodeReference node : nodes(xpath))
			values.add(proxy.getNodeAttribute(node, name));
		return values;
	}
}
