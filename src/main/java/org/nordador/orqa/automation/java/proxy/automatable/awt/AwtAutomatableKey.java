/*
 * Maps keys between AWT key codes or characters and the AutomatableKey enum, pairing constants by
 * identical name in both directions. Each constant holds a readable name, a character
 * (CHAR_UNDEFINED when the key has none) and an AWT key code (VK_UNDEFINED for a few characters).
 * getAutomatableKey resolves key data first by key code, then by lowercased character, and returns
 * the first declared match, so declaration order decides ties.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.event.KeyEvent;

import org.nordador.orqa.automation.events.enums.AutomatableKey;

public enum AwtAutomatableKey {
	ENTER("Enter", '\n', KeyEvent.VK_ENTER), 
	BACKSPACE("Backspace", '\b', KeyEvent.VK_BACK_SPACE), 
	TAB("Tab", '\t', KeyEvent.VK_TAB), 
	ESCAPE("Escape", KeyEvent.VK_ESCAPE), 
	SPACE("Space", ' ', KeyEvent.VK_SPACE), 
	EXCLAMATION_MARK('!', KeyEvent.VK_EXCLAMATION_MARK), 
	DOUBLE_QUOTE('"', KeyEvent.VK_QUOTEDBL), 
	HASH('#', KeyEvent.VK_NUMBER_SIGN), 
	DOLLAR('$', KeyEvent.VK_DOLLAR), 
	/**
	 * PERCENT, QUESTION_MARK and VERTICAL_BAR carry VK_UNDEFINED, so only the character lookup can
	 * find them.
	 */
	PERCENT('%', KeyEvent.VK_UNDEFINED), 
	AMPERSAND('&', KeyEvent.VK_AMPERSAND), 
	SINGLE_QUOTE('\'', KeyEvent.VK_QUOTE), 
	LEFT_PARENTHESIS('(', KeyEvent.VK_LEFT_PARENTHESIS), 
	RIGHT_PARENTHESIS(')', KeyEvent.VK_RIGHT_PARENTHESIS), 
	ASTERISK('*', KeyEvent.VK_ASTERISK), 
	PLUS('+', KeyEvent.VK_PLUS), 
	COMMA(',', KeyEvent.VK_COMMA), 
	MINUS('-', KeyEvent.VK_MINUS), 
	PERIOD('.', KeyEvent.VK_PERIOD), 
	SLASH('/', KeyEvent.VK_SLASH), 
	ZERO('0', KeyEvent.VK_0), 
	ONE('1', KeyEvent.VK_1), 
	TWO('2', KeyEvent.VK_2), 
	THREE('3', KeyEvent.VK_3), 
	FOUR('4', KeyEvent.VK_4), 
	FIVE('5', KeyEvent.VK_5), 
	SIX('6', KeyEvent.VK_6), 
	SEVEN('7', KeyEvent.VK_7), 
	EIGHT('8', KeyEvent.VK_8), 
	NINE('9', KeyEvent.VK_9), 
	COLON(':', KeyEvent.VK_COLON), 
	SEMI_COLON(';', KeyEvent.VK_SEMICOLON), 
	LESS_THAN('<', KeyEvent.VK_LESS), 
	EQUALS('=', KeyEvent.VK_EQUALS), 
	GREATER_THAN('>', KeyEvent.VK_GREATER), 
	QUESTION_MARK('?', KeyEvent.VK_UNDEFINED), 
	AT('@', KeyEvent.VK_AT), 
	/**
	 * Letters are stored lowercase and the lookup lowercases its input, so both 'A' and 'a'
	 * resolve to A, whose readable name is "A".
	 */
	A('a', KeyEvent.VK_A), 
	B('b', KeyEvent.VK_B), 
	C('c', KeyEvent.VK_C), 
	D('d', KeyEvent.VK_D), 
	E('e', KeyEvent.VK_E), 
	F('f', KeyEvent.VK_F), 
	G('g', KeyEvent.VK_G), 
	H('h', KeyEvent.VK_H), 
	I('i', KeyEvent.VK_I), 
	J('j', KeyEvent.VK_J), 
	K('k', KeyEvent.VK_K), 
	L('l', KeyEvent.VK_L), 
	M('m', KeyEvent.VK_M), 
	N('n', KeyEvent.VK_N), 
	O('o', KeyEvent.VK_O), 
	P('p', KeyEvent.VK_P), 
	Q('q', KeyEvent.VK_Q), 
	R('r', KeyEvent.VK_R), 
	S('s', KeyEvent.VK_S), 
	T('t', KeyEvent.VK_T), 
	U('u', KeyEvent.VK_U), 
	V('v', KeyEvent.VK_V), 
	W('w', KeyEvent.VK_W), 
	X('x', KeyEvent.VK_X), 
	Y('y', KeyEvent.VK_Y), 
	Z('z', KeyEvent.VK_Z), 
	LEFT_BRACKET('[', KeyEvent.VK_OPEN_BRACKET), 
	BACKSLASH('\\', KeyEvent.VK_BACK_SLASH), 
	RIGHT_BRACKET(']', KeyEvent.VK_CLOSE_BRACKET), 
	CIRCUMFLEX('^', KeyEvent.VK_CIRCUMFLEX), 
	UNDERSCORE('_', KeyEvent.VK_UNDERSCORE), 
	BACK_QUOTE('`', KeyEvent.VK_BACK_QUOTE), 
	LEFT_BRACE('{', KeyEvent.VK_BRACELEFT), 
	VERTICAL_BAR('|', KeyEvent.VK_UNDEFINED), 
	RIGHT_BRACE('}', KeyEvent.VK_BRACERIGHT), 
	TILDE('~', KeyEvent.VK_DEAD_TILDE), 
	INSERT("Insert", KeyEvent.VK_INSERT), 
	/**
	 * Character 127 is the DEL control character, so a typed DEL with an undefined code still maps
	 * here.
	 */
	DELETE("Delete", (char) 127, KeyEvent.VK_DELETE), 
	PAGE_UP("Page up", KeyEvent.VK_PAGE_UP), 
	PAGE_DOWN("Page down", KeyEvent.VK_PAGE_DOWN), 
	END("End", KeyEvent.VK_END), 
	HOME("Home", KeyEvent.VK_HOME), 
	PRINT_SCREEN("Print Screen", KeyEvent.VK_PRINTSCREEN), 
	LEFT_ARROW("Left arrow", KeyEvent.VK_LEFT), 
	RIGHT_ARROW("Right arrow", KeyEvent.VK_RIGHT), 
	UP_ARROW("Up arrow", KeyEvent.VK_UP), 
	DOWN_ARROW("Down arrow", KeyEvent.VK_DOWN), 
	
	/**
	 * These share characters with ZERO to NINE, which are declared earlier, so a character-only
	 * lookup of '5' returns FIVE. Numpad keys are found only by key code.
	 */
	NUMPAD_ZERO("Numpad 0", '0', KeyEvent.VK_NUMPAD0),
	NUMPAD_ONE("Numpad 1", '1', KeyEvent.VK_NUMPAD1),
	NUMPAD_TWO("Numpad 2", '2', KeyEvent.VK_NUMPAD2),
	NUMPAD_THREE("Numpad 3", '3', KeyEvent.VK_NUMPAD3),
	NUMPAD_FOUR("Numpad 4", '4', KeyEvent.VK_NUMPAD4),
	NUMPAD_FIVE("Numpad 5", '5', KeyEvent.VK_NUMPAD5),
	NUMPAD_SIX("Numpad 6", '6', KeyEvent.VK_NUMPAD6),
	NUMPAD_SEVEN("Numpad 7", '7', KeyEvent.VK_NUMPAD7),
	NUMPAD_EIGHT("Numpad 8", '8', KeyEvent.VK_NUMPAD8),
	NUMPAD_NINE("Numpad 9", '9', KeyEvent.VK_NUMPAD9),
	
	F1("F1", KeyEvent.VK_F1),
	F2("F2", KeyEvent.VK_F2),
	F3("F3", KeyEvent.VK_F3),
	F4("F4", KeyEvent.VK_F4),
	F5("F5", KeyEvent.VK_F5),
	F6("F6", KeyEvent.VK_F6),
	F7("F7", KeyEvent.VK_F7),
	F8("F8", KeyEvent.VK_F8),
	F9("F9", KeyEvent.VK_F9),
	F10("F10", KeyEvent.VK_F10),
	F11("F11", KeyEvent.VK_F11),
	F12("F12", KeyEvent.VK_F12),
	
	;

	private final String readableName;
	/**
	 * CHAR_UNDEFINED for keys without a character. The lookup skips that value, so these keys
	 * never match by character.
	 */
	private final char keyChar;
	private final int keyCode;

	/**
	 * Searches for the probable key for the given char and integer representation of the character(key code), 
	 * does prefer specification via the key code over the char character.
	 * 
	 * @param keyCode the key code definition
	 * @param keyChar the character definition
	 * @return the found key or null if the key could not automatically be determined
	 */
	public static AwtAutomatableKey getAutomatableKey(int keyCode, char keyChar) {
		//normalize the key character
		keyChar = Character.toLowerCase(keyChar);
		
		// The key code wins when it is defined, e.g. VK_ENTER with '\n' gives ENTER. A defined
		// code missing from the table still falls through to the character search.
		if (keyCode != KeyEvent.VK_UNDEFINED) {
			//find key code
			for (AwtAutomatableKey key : values()) {
				if (key.getKeyCode() == keyCode) {
					return key;
				}
			}
		}
		// Fallback for events without a usable code, e.g. VK_UNDEFINED with '%' gives PERCENT.
		if (keyChar != KeyEvent.CHAR_UNDEFINED) {
			//find character
			for (AwtAutomatableKey key : values()) {
				if(key.getKeyChar() == keyChar) {
					return key;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The readable name is the uppercased character, e.g. 'q' gives "Q" and '!' stays "!".
	 */
	private AwtAutomatableKey(char keyChar, int keyCode) {
		this(String.valueOf(keyChar).toUpperCase(), keyChar, keyCode);
	}

	private AwtAutomatableKey(String readableName, int keyCode) {
		this(readableName, KeyEvent.CHAR_UNDEFINED, keyCode);
	}

	private AwtAutomatableKey(String readableName, char keyChar, int keyCode) {
		this.readableName = readableName;
		this.keyChar = keyChar;
		this.keyCode = keyCode;
	}

	/**
	 * AutomatableKey.valueOf throws IllegalArgumentException if that enum lacks a constant of the
	 * same name; fromAutomatableKey has the same requirement in reverse.
	 */
	public AutomatableKey toAutomatableKey() {
		return AutomatableKey.valueOf(name());
	}
	
	public static AwtAutomatableKey fromAutomatableKey(AutomatableKey key) {
		return AwtAutomatableKey.valueOf(key.name());
	}

	/**
	 * Returns the readable name, e.g. "Page up", not the constant name.
	 */
	@Override
	public String toString() {
		return readableName;
	}

	public char getKeyChar() {
		return keyChar;
	}
	
	public int getKeyCode() {
		return keyCode;
	}

}
