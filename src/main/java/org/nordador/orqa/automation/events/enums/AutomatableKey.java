package org.nordador.orqa.automation.events.enums;

/**
 * The keys the host can send and the recorder reports. The toolkit key enums convert with
 * valueOf(name()), so they must hold exactly these names.
 */
public enum AutomatableKey {
	/**
	 * Keys with a typed character list it here; fromChar returns the first declared key whose char
	 * matches, so a character repeated on a later key would never be found.
	 */
	ENTER('\n'), BACKSPACE('\b'), TAB('\t'), ESCAPE, SPACE(' '),
	EXCLAMATION_MARK('!'), DOUBLE_QUOTE('"'), HASH('#'), DOLLAR('$'), PERCENT('%'), AMPERSAND('&'),
	SINGLE_QUOTE('\''), LEFT_PARENTHESIS('('), RIGHT_PARENTHESIS(')'), ASTERISK('*'), PLUS('+'),
	COMMA(','), MINUS('-'), PERIOD('.'), SLASH('/'),
	ZERO('0'), ONE('1'), TWO('2'), THREE('3'), FOUR('4'), FIVE('5'), SIX('6'), SEVEN('7'), EIGHT('8'),
	NINE('9'),
	COLON(':'), SEMI_COLON(';'), LESS_THAN('<'), EQUALS('='), GREATER_THAN('>'), QUESTION_MARK('?'),
	AT('@'),
	A('a'), B('b'), C('c'), D('d'), E('e'), F('f'), G('g'), H('h'), I('i'), J('j'), K('k'), L('l'),
	M('m'), N('n'), O('o'), P('p'), Q('q'), R('r'), S('s'), T('t'), U('u'), V('v'), W('w'), X('x'),
	Y('y'), Z('z'),
	LEFT_BRACKET('['), BACKSLASH('\\'), RIGHT_BRACKET(']'), CIRCUMFLEX('^'), UNDERSCORE('_'),
	BACK_QUOTE('`'), LEFT_BRACE('{'), VERTICAL_BAR('|'), RIGHT_BRACE('}'), TILDE('~'),
	/**
	 * DELETE holds char 127, so fromChar maps that control character to DELETE.
	 */
	INSERT, DELETE((char) 127), PAGE_UP, PAGE_DOWN, END, HOME, PRINT_SCREEN,
	LEFT_ARROW, RIGHT_ARROW, UP_ARROW, DOWN_ARROW,
	NUMPAD_ZERO, NUMPAD_ONE, NUMPAD_TWO, NUMPAD_THREE, NUMPAD_FOUR, NUMPAD_FIVE, NUMPAD_SIX,
	NUMPAD_SEVEN, NUMPAD_EIGHT, NUMPAD_NINE,
	F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12;

	/**
	 * Keys that type no character (and the numpad digits, which share ZERO..NINE's characters)
	 * hold '\0', which fromChar never matches.
	 */
	private final char keyChar;

	private AutomatableKey() {
		this('\0');
	}

	private AutomatableKey(char keyChar) {
		this.keyChar = keyChar;
	}

	/**
	 * ASCII letters match case-insensitively, so 'A' gives A; the caller adds shift for upper case.
	 * Other letters (for example the Kelvin sign, whose lower case is 'k') are unsupported.
	 *
	 * @return the key that types c, or null when no key does
	 */
	public static AutomatableKey fromChar(char c) {
		// Only 'A'..'Z' are lowered; any other upper case character is looked up as it is and so
		// finds no key.
		char keyChar = (c >= 'A' && c <= 'Z') ? Character.toLowerCase(c) : c;
		// Every key without a character holds '\0'; without this check '\0' would return ESCAPE,
		// the first such key.
		if (keyChar != '\0') {
			for (AutomatableKey key : values()) {
				if (key.keyChar == keyChar) {
					return key;
				}
			}
		}
		return null;
	}
}
