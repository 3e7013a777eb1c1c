package org.nordador.orqa.automation.java.proxy.automatable.swt;

import org.nordador.orqa.automation.events.enums.AutomatableKey;

/**
 * Maps automatable keys to SWT key codes and characters for a US keyboard layout. Constant names
 * must match AutomatableKey names, because conversion uses valueOf.
 */
public enum SwtAutomatableKey {
	ENTER(Swt.CR, Swt.CR),
	BACKSPACE(Swt.BS, Swt.BS),
	TAB(Swt.TAB, Swt.TAB),
	ESCAPE(Swt.ESC, Swt.ESC),
	SPACE(' ', ' '),
	/**
	 * Shifted symbols carry the code of the unshifted key that produces them, as SWT reports it,
	 * e.g. '1' for '!'.
	 */
	EXCLAMATION_MARK('1', '!', true),
	/**
	 * Shares its code with SINGLE_QUOTE. The code-only lookup skips shifted constants, so code
	 * '\'' alone resolves to SINGLE_QUOTE.
	 */
	DOUBLE_QUOTE('\'', '"', true),
	HASH('3', '#', true),
	DOLLAR('4', '$', true),
	PERCENT('5', '%', true),
	AMPERSAND('7', '&', true),
	SINGLE_QUOTE('\'', '\''),
	LEFT_PARENTHESIS('9', '(', true),
	RIGHT_PARENTHESIS('0', ')', true),
	ASTERISK('8', '*', true),
	PLUS('=', '+', true),
	COMMA(',', ','),
	MINUS('-', '-'),
	PERIOD('.', '.'),
	SLASH('/', '/'),
	ZERO('0', '0'),
	ONE('1', '1'),
	TWO('2', '2'),
	THREE('3', '3'),
	FOUR('4', '4'),
	FIVE('5', '5'),
	SIX('6', '6'),
	SEVEN('7', '7'),
	EIGHT('8', '8'),
	NINE('9', '9'),
	COLON(';', ':', true),
	SEMI_COLON(';', ';'),
	LESS_THAN(',', '<', true),
	EQUALS('=', '='),
	GREATER_THAN('.', '>', true),
	QUESTION_MARK('/', '?', true),
	AT('2', '@', true),
	A('a', 'a'),
	B('b', 'b'),
	C('c', 'c'),
	D('d', 'd'),
	E('e', 'e'),
	F('f', 'f'),
	G('g', 'g'),
	H('h', 'h'),
	I('i', 'i'),
	J('j', 'j'),
	K('k', 'k'),
	L('l', 'l'),
	M('m', 'm'),
	N('n', 'n'),
	O('o', 'o'),
	P('p', 'p'),
	Q('q', 'q'),
	R('r', 'r'),
	S('s', 's'),
	T('t', 't'),
	U('u', 'u'),
	V('v', 'v'),
	W('w', 'w'),
	X('x', 'x'),
	Y('y', 'y'),
	Z('z', 'z'),
	LEFT_BRACKET('[', '['),
	BACKSLASH('\\', '\\'),
	RIGHT_BRACKET(']', ']'),
	CIRCUMFLEX('6', '^', true),
	UNDERSCORE('-', '_', true),
	BACK_QUOTE('`', '`'),
	LEFT_BRACE('[', '{', true),
	VERTICAL_BAR('\\', '|', true),
	RIGHT_BRACE(']', '}', true),
	TILDE('`', '~', true),
	/**
	 * Keys made with this constructor have character 0, which the character lookup never matches.
	 */
	INSERT(Swt.INSERT),
	DELETE(Swt.DEL, Swt.DEL),
	PAGE_UP(Swt.PAGE_UP),
	PAGE_DOWN(Swt.PAGE_DOWN),
	END(Swt.END),
	HOME(Swt.HOME),
	PRINT_SCREEN(Swt.PRINT_SCREEN),
	LEFT_ARROW(Swt.ARROW_LEFT),
	RIGHT_ARROW(Swt.ARROW_RIGHT),
	UP_ARROW(Swt.ARROW_UP),
	DOWN_ARROW(Swt.ARROW_DOWN),
	/**
	 * Keypad digits carry the plain digit character. Character '0' finds ZERO first because ZERO
	 * is declared earlier, so a keypad key is only found as NUMPAD_ZERO through its code.
	 */
	NUMPAD_ZERO(Swt.KEYPAD_0, '0'),
	NUMPAD_ONE(Swt.KEYPAD_1, '1'),
	NUMPAD_TWO(Swt.KEYPAD_2, '2'),
	NUMPAD_THREE(Swt.KEYPAD_3, '3'),
	NUMPAD_FOUR(Swt.KEYPAD_4, '4'),
	NUMPAD_FIVE(Swt.KEYPAD_5, '5'),
	NUMPAD_SIX(Swt.KEYPAD_6, '6'),
	NUMPAD_SEVEN(Swt.KEYPAD_7, '7'),
	NUMPAD_EIGHT(Swt.KEYPAD_8, '8'),
	NUMPAD_NINE(Swt.KEYPAD_9, '9'),
	F1(Swt.F1),
	F2(Swt.F2),
	F3(Swt.F3),
	F4(Swt.F4),
	F5(Swt.F5),
	F6(Swt.F6),
	F7(Swt.F7),
	F8(Swt.F8),
	F9(Swt.F9),
	F10(Swt.F10),
	F11(Swt.F11),
	F12(Swt.F12),
	;

	/**
	 * Set on the codes of keys that have no character, e.g. the arrows and the keypad.
	 */
	private static final int KEYCODE_BIT = 1 << 24;

	private final KeyCombo keyCombo;

	private SwtAutomatableKey(int keyCode) {
		this(keyCode, (char)0);
	}

	private SwtAutomatableKey(int keyCode, char keyChar) {
		this(keyCode, keyChar, false);
	}

	private SwtAutomatableKey(int keyCode, char keyChar, boolean shift) {
		// No key needs ctrl or alt. Shift is set only for symbols typed with the shift key.
		this.keyCombo = new KeyCombo(keyCode, keyChar, false, false, shift);
	}

	/**
	 * Finds the key of an SWT key event: by key code for keys with the key code bit, then by
	 * character ('A' finds A), then by the code of an unshifted key, which covers Ctrl+A, whose
	 * character is a control character.
	 *
	 * @return the key, or null for keys with no constant, e.g. the modifier keys themselves
	 */
	public static SwtAutomatableKey getAutomatableKey(int keyCode, char character) {
		if ((keyCode & KEYCODE_BIT) != 0) {
			for (SwtAutomatableKey key : values()) {
				// Constants are tried in declaration order, and the first match wins.
				if (key.keyCombo.getKeyCode() == keyCode)
					return key;
			}
		}
		// A keypad code without a constant, e.g. keypad Enter, goes on to its character.
		char keyChar = Character.toLowerCase(character);
		// Character 0 means no character, so this loop is skipped and no key without a character
		// can match here.
		if (keyChar != 0) {
			for (SwtAutomatableKey key : values()) {
				if (key.keyCombo.getKeyChar() == keyChar)
					return key;
			}
		}
		// Shifted constants are skipped so that a shared code resolves to the unshifted key, e.g.
		// code '1' gives ONE, not EXCLAMATION_MARK.
		for (SwtAutomatableKey key : values()) {
			if (!key.keyCombo.isShift() && key.keyCombo.getKeyCode() == keyCode)
				return key;
		}
		return null;
	}

	public AutomatableKey toAutomatableKey() {
		// valueOf throws IllegalArgumentException if AutomatableKey has no constant of the same
		// name; fromAutomatableKey has the same rule in reverse.
		return AutomatableKey.valueOf(name());
	}

	public static SwtAutomatableKey fromAutomatableKey(AutomatableKey key) {
		return SwtAutomatableKey.valueOf(key.name());
	}

	public KeyCombo getKeyCombo() {
		return keyCombo;
	}

	/**
	 * The key code and character to post for a key, and the modifiers the key itself needs.
	 */
	public static class KeyCombo {

		private final int keyCode;
		private final char keyChar;
		private final boolean ctrl;
		private final boolean alt;
		private final boolean shift;

		public KeyCombo(int keyCode, char keyChar, boolean ctrl, boolean alt, boolean shift) {
			this.keyCode = keyCode;
			this.keyChar = keyChar;
			this.ctrl = ctrl;
			this.alt = alt;
			this.shift = shift;
		}

		public int getKeyCode() {
			return keyCode;
		}

		public char getKeyChar() {
			return keyChar;
		}

		public boolean isCtrl() {
			return ctrl;
		}

		public boolean isAlt() {
			return alt;
		}

		public boolean isShift() {
			return shift;
		}
	}
}
