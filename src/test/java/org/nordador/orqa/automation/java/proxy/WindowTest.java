package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The window calls. */
class WindowTest extends SwingSession {

	@AfterEach
	void restoreWindow() throws Exception {
		// Puts back the normal state and the 500 x 450 bounds at the origin, because every test
		// shares the one frame.
		onEdt(() -> {
			frame.setExtendedState(Frame.NORMAL);
			frame.setBounds(0, 0, 500, 450);
			frame.validate();
			return null;
		});
	}

	@Test
	void windowsAreListedAndControlled() throws Exception {
		assertTrue(proxy.getWindowNames().contains("Swing Example"));
		assertTrue(proxy.hasWindow("Swing.*"));
		// The pattern must match the whole title, so the prefix alone fails.
		assertFalse(proxy.hasWindow("Swing"));
		proxy.bringWindowsToFront();

		proxy.setWindowSize(null, "/JFrame", 520, 470, null, null);
		proxy.setWindowPosition(null, "/JFrame", 30, 40, null, null);
		assertEquals(new Dimension(520, 470), onEdt(frame::getSize));
		assertEquals(new Point(30, 40), onEdt(frame::getLocation));

		proxy.maximiseWindow(null, "/JFrame", null, null);
		// without a window manager (plain Xvfb) the toolkit cannot maximise and the state stays
		boolean maximised = (onEdt(frame::getExtendedState) & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
		// Comparing with the toolkit's support lets this pass both with and without a window
		// manager.
		assertEquals(Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH), maximised);
	}

	@Test
	void onlyFramesCanBeMaximised() {
		// A JButton is not a frame.
		assertWraps("UnsupportedOperationException", () -> proxy.maximiseWindow(null, "//JButton", null, null));
	}
}
