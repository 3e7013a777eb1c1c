package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.nordador.orqa.xpath.XPathWaitType;

/** Checking and waiting for targets. */
class WaitTest extends SwingSession {

	/**
	 * Row 2, column 3 of the example table, whose text is "Paris".
	 */
	private static final String PARIS = "//JTable/Row[2]/Cell[3]";

	@Test
	void targetExistsOrNotAtOnce() throws Exception {
		assertTrue(proxy.checkTargetExists(null, PARIS, null, null));
		// A relative path, evaluated from the table node.
		assertTrue(proxy.checkTargetExists(node("//JTable"), "Row[3]", null, null));
		// The table has three rows, so Row[4] is false at once, with no waiting.
		assertFalse(proxy.checkTargetExists(node("//JTable"), "Row[4]", null, null));
	}

	/**
	 * An empty last CSV column gives a null value, which EXIST and NOT_EXIST take. Every case
	 * already holds, so each call returns well before its 5 s.
	 */
	@ParameterizedTest
	@CsvSource({ "EXIST, " + PARIS + ",", "NOT_EXIST, //Missing,", "EQUAL, " + PARIS + ", Paris", "NOT_EQUAL, " + PARIS + ", Rome",
			"CONTAINS, " + PARIS + ", ari", "STARTS_WITH, " + PARIS + ", Pa", "ENDS_WITH, " + PARIS + ", is" })
	void everyWaitTypeReturnsWhenItHolds(XPathWaitType waitType, String target, String value) throws Exception {
		proxy.waitForTarget(null, target, 5, waitType, value, null);
	}

	@Test
	void waitSeesALaterChange() throws Exception {
		final JLabel label = component("label");
		onEdt(() -> {
			label.setText("Waiting");
			// The Swing timer fires once on the EDT after 300 ms, so only a polling wait sees
			// "Done".
			Timer timer = new Timer(300, e -> label.setText("Done"));
			timer.setRepeats(false);
			timer.start();
			return null;
		});
		proxy.waitForTarget(null, "//JLabel[@name='label']", 10, XPathWaitType.EQUAL, "Done", null);
	}

	@Test
	void waitTimesOutWithAMessageNamingTargetAndCondition() {
		// The 0.2 s timeouts keep the test short. Each wait type phrases its own condition in the
		// message.
		assertEquals("Timed out waiting for target '" + PARIS + "' to be equal to 'Rome'.",
				assertWraps("TimeoutException", () -> proxy.waitForTarget(null, PARIS, 0.2f, XPathWaitType.EQUAL, "Rome", null)).getMessage());
		assertEquals("Timed out waiting for target '" + PARIS + "' to disappear.",
				assertWraps("TimeoutException", () -> proxy.waitForTarget(null, PARIS, 0.2f, XPathWaitType.NOT_EXIST, null, null)).getMessage());
	}
}
