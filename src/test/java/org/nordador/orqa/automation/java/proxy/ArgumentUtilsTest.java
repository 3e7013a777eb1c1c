package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ArgumentUtilsTest {

	@Test
	void encodedArgumentsDecodeToTheSameMapInOrder() {
		Map<String, String> args = new LinkedHashMap<String, String>();
		args.put("--windowName", "Swing=Example, \u00e9");
		args.put("--attach", null);
		args.put("--logFile", "");
		String encoded = ArgumentUtils.encodeArgs(args);
		// Values are URL-encoded, so '=' and ',' inside a value cannot split it. A null value
		// leaves only the flag; an empty value keeps the '='.
		assertEquals("--windowName=Swing%3DExample%2C+%C3%A9,--attach,--logFile=", encoded);
		assertEquals(args, ArgumentUtils.decodeArgs(encoded));
		// Decoding null gives an empty map, not an exception.
		assertTrue(ArgumentUtils.decodeArgs(null).isEmpty());
	}

	@Test
	void flagFollowedByAFlagHasNoValue() {
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("--attach", null);
		expected.put("--pid", "42");
		expected.put("--appDetails", null);
		assertEquals(expected, ArgumentUtils.parseArgs(new String[] { "--attach", "--pid", "42", "--appDetails" }));
	}
}
