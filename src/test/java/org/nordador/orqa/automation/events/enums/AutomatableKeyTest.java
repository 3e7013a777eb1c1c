package org.nordador.orqa.automation.events.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AutomatableKeyTest {

	/**
	 * Upper and lower case give the same letter key. An empty CSV cell is null, so characters no
	 * key types map to null.
	 */
	@ParameterizedTest
	@CsvSource({ "97, A", "65, A", "33, EXCLAMATION_MARK", "10, ENTER", "127, DELETE", "48, ZERO", "0,", "233,", "8490," })
	void charMapsToTheKeyThatTypesIt(int c, AutomatableKey key) {
		// 233 is e acute, 8490 the Kelvin sign (lower case 'k'): no key types them
		assertEquals(key, AutomatableKey.fromChar((char) c));
	}
}
