package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;

/** Keys, typing and setting text. */
class KeyboardTest extends SwingSession {

	private static final String FIELD = "//JTextField[@name='textField']";

	private JTextField field;

	@BeforeEach
	void emptyField() throws Exception {
		field = component("textField");
		// Every test starts from an empty field, so the assertions see only its own typing.
		onEdt(() -> { field.setText(""); return null; });
	}

	@Test
	void typedAndSetTextReachesTheField() throws Exception {
		final AtomicInteger actions = new AtomicInteger();
		ActionListener listener = e -> actions.incrementAndGet();
		onEdt(() -> { field.setText("old"); field.addActionListener(listener); return null; });
		try {
			// Clears the field first, then types. PRESS_ENTER must fire the action listener
			// exactly once.
			proxy.typeText(null, FIELD, "Hello World!", true, 5, SetTextPostAction.PRESS_ENTER, null, null);
			assertEquals("Hello World!", onEdt(field::getText));
			assertEquals(1, actions.get());
		} finally {
			onEdt(() -> { field.removeActionListener(listener); return null; });
		}
		// no target: the key goes to the focused field
		proxy.sendKey(null, null, AutomatableKey.BACKSPACE, false, false, false, null, null);
		assertEquals("Hello World", onEdt(field::getText));
		// The first flag is shift, so the Q key types an upper case 'Q'.
		proxy.sendKey(null, FIELD, AutomatableKey.Q, true, false, false, null, null);
		assertEquals("Hello WorldQ", onEdt(field::getText));

		proxy.setTextValue(null, FIELD, "set", false, SetTextPostAction.AUTOMATIC, null, null);
		// The flag true appends to the text; the first call, with false, replaces it.
		proxy.setTextValue(null, FIELD, " more", true, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("set more", onEdt(field::getText));
	}

	@Test
	void typingWithoutClearInsertsAtTheCaretAndLosesFocus() throws Exception {
		onEdt(() -> { field.setText("ab"); field.setCaretPosition(1); return null; });
		proxy.typeText(null, FIELD, "X", false, 0, SetTextPostAction.AUTOMATIC, null, null);
		assertEquals("aXb", onEdt(field::getText));
		assertFalse(onEdt(field::isFocusOwner));
		JPasswordField next = component("passwordField");
		assertTrue(onEdt(next::isFocusOwner)); // focus moved on to the next component
	}

	@Test
	void characterWithoutAKeyFailsBeforeAnythingIsTyped() throws Exception {
		// The whole text is checked before typing: the error names the escaped character and the
		// field stays empty.
		assertTrue(assertWraps("Exception", () -> proxy.typeText(null, FIELD, "caf\u00e9", false, 0, SetTextPostAction.AUTOMATIC, null, null))
				.getMessage().contains("\\u00e9"));
		assertEquals("", onEdt(field::getText));
	}

	@Test
	void componentWithoutTextCannotBeSet() {
		// A table has no text, so setting its text fails.
		assertWraps("UnsupportedOperationException",
				() -> proxy.setTextValue(null, "//JTable", "x", false, SetTextPostAction.AUTOMATIC, null, null));
	}
}
