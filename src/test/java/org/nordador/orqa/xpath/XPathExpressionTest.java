package org.nordador.orqa.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.nordador.orqa.xpath.XPathExpression.PREFERRED_XPATH_VERSION_PROPERTY;
import static org.nordador.orqa.xpath.XPathExpression.XPATH_ALL_VERSIONS;
import static org.nordador.orqa.xpath.XPathExpression.XPATH_V1;
import static org.nordador.orqa.xpath.XPathExpression.XPATH_V2;
import static org.nordador.orqa.xpath.XPathExpression.coerceQueryResult;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.nordador.orqa.xpath.TestDom.TestDocument;
import org.nordador.orqa.xpath.TestDom.TestElement;
import org.nordador.orqa.xpath.XPathExpression.UnsupportedXPathVersionException;
import org.w3c.dom.Node;

class XPathExpressionTest {

	private final TestDocument doc = TestDom.sample();
	private final TestElement ok = TestDom.at(doc, 0, 0);
	private final TestElement cancel = TestDom.at(doc, 0, 1);

	/**
	 * The preferred version is static and the property is JVM-wide; without this reset one test's
	 * setting would change later tests.
	 */
	@AfterEach
	void resetPreferredVersion() {
		XPathExpression.setPreferredXPathVerion(null);
		System.clearProperty(PREFERRED_XPATH_VERSION_PROPERTY);
	}

	/** A number literal shows the version used: XPath 1 gives a Double, XPath 2 an xs:integer (BigInteger). */
	private Object two() throws XPathExpressionException {
		return new XPathExpression("2").evaluate(doc, null);
	}

	@Nested
	class VersionChoice {

		@Test
		void preferredVersionSelectsXPath2() throws Exception {
			XPathExpression.setPreferredXPathVerion(XPATH_V2);
			assertEquals(XPATH_V2, XPathExpression.getPreferredXPathVersion());
			// A BigInteger rather than a Double shows that XPath 2 evaluated the literal.
			assertEquals(BigInteger.valueOf(2), two());
		}

		@Test
		void systemPropertyIsReadForEachNewExpression() throws Exception {
			assertNull(XPathExpression.getPreferredXPathVersion());
			// With nothing set, XPath 1 is used and gives a Double.
			assertEquals(2.0, two());
			System.setProperty("xpathVersion", "2");
			// The property is read again when each expression is built, so a change takes effect
			// on the next one.
			assertEquals(BigInteger.valueOf(2), two());
		}

		@Test
		void preferredVersionOverridesTheSystemProperty() throws Exception {
			System.setProperty("xpathVersion", "2");
			XPathExpression.setPreferredXPathVerion(XPATH_V1);
			// An explicit preferred version wins over the system property.
			assertEquals(2.0, two());
		}

		@Test
		void onlyOneAndTwoAreValidPropertyValues() {
			System.setProperty("xpathVersion", "3");
			// Any value other than 1 or 2 is ignored, as if the property were unset.
			assertNull(XPathExpression.getPreferredXPathVersion());
		}

		@Test
		void expressionXPath1CannotParseFallsBackToXPath2() throws Exception {
			// With no preference, XPath 1 is tried first; if/then/else only parses under XPath 2,
			// so the fallback gives "y".
			assertEquals("y", new XPathExpression("if (1 = 1) then 'y' else 'n'").evaluate(doc, null));
			// lower-case is an XPath 2 function, so XPath.queryNode goes through the same
			// fallback.
			assertSame(ok, XPath.queryNode(doc, "//button[lower-case(.) = 'ok']"));
		}

		@Test
		void noFallbackWhenXPath1IsPreferred() {
			XPathExpression.setPreferredXPathVerion(XPATH_V1);
			// The failure comes when the expression is built, not when it is evaluated.
			assertThrows(XPathExpressionException.class, () -> new XPathExpression("lower-case('A')"));
		}

		@Test
		void expressionNoVersionCanParseIsAnExpressionError() {
			// When every version fails, the result is a plain expression error; with XPATH_V2
			// alone the same input gives UnsupportedXPathVersionException instead.
			assertThrows(XPathExpressionException.class, () -> new XPathExpression("//[", XPATH_ALL_VERSIONS, null, true));
		}
	}

	@Nested
	class CaseInsensitive {

		@Test
		void xpath2NameTestsIgnoreCase() throws Exception {
			// false as the last argument makes the element and attribute names match regardless of
			// case.
			XPathExpression expression = new XPathExpression("//BUTTON[@ID = 'ok']", null, null, false);
			assertEquals(Collections.singletonList(ok), expression.evaluate(doc, XPathConstants.NODESET));
		}

		@Test
		void evaluatorGivesNativeValues() {
			XPath2Expression expression = XPath2Evaluator.compile("count(//Button)", null);
			// false ignores case, so Button matches both buttons; true keeps case, so it matches
			// none. Results stay as native values such as BigInteger.
			assertEquals(Collections.singletonList(BigInteger.valueOf(2)),
					new XPath2Evaluator(expression, doc, false).evaluate());
			assertEquals(Collections.singletonList(BigInteger.ZERO), new XPath2Evaluator(expression, doc, true).evaluate());
		}

		@Test
		void xpath1AloneCannotIgnoreCase() {
			XPathExpressionException e = assertThrows(XPathExpressionException.class,
					() -> new XPathExpression("//button", XPATH_V1, null, false));
			// Case-insensitive matching with only XPath 1 allowed is rejected when the expression
			// is built.
			assertEquals("Case insensitive paths not supported for XPath 1", e.getMessage());
		}
	}

	@Nested
	class UnsupportedVersion {

		@Test
		void versionWithNeitherBitSet() {
			// The version is read as bit flags; 4 matches neither XPATH_V1 nor XPATH_V2.
			UnsupportedXPathVersionException e = assertThrows(UnsupportedXPathVersionException.class,
					() -> new XPathExpression("//button", 4, null, true));
			assertEquals("Unsupported xpath version 4", e.getMessage());
		}

		@Test
		void xpath2OnlyReportsItsParseErrorAsUnsupported() {
			UnsupportedXPathVersionException e = assertThrows(UnsupportedXPathVersionException.class,
					() -> new XPathExpression("//[", XPATH_V2, null, true));
			assertTrue(e.getMessage().startsWith("Unsupported xpath version 2: "), e.getMessage());
		}
	}

	@Nested
	class CoerceQueryResult {

		@Test
		void nodeSetRequest() {
			// A single node is wrapped in a list, and null gives an empty list rather than null.
			assertEquals(Collections.singletonList(ok), coerceQueryResult(ok, XPathConstants.NODESET));
			assertEquals(new XPathNodeList(), coerceQueryResult(null, XPathConstants.NODESET));
			// A string cannot become a node set.
			assertThrows(ClassCastException.class, () -> coerceQueryResult("text", XPathConstants.NODESET));
		}

		@Test
		void untypedRequest() {
			// Without a requested type a collection becomes a node list and any other value is
			// returned unchanged.
			assertEquals(Collections.singletonList(ok), coerceQueryResult(Arrays.asList(ok), null));
			assertEquals(new XPathNodeList(), coerceQueryResult(null, null));
			assertEquals("text", coerceQueryResult("text", null));
		}

		@Test
		void otherTypesTakeTheFirstItemOfACollection() {
			assertSame(ok, coerceQueryResult(Arrays.<Node>asList(ok, cancel), XPathConstants.NODE));
			// Only the first item is used: "5" gives 5.0 and "6" is ignored. An empty list gives
			// null rather than "" or NaN.
			assertEquals(5.0, coerceQueryResult(Arrays.asList("5", "6"), XPathConstants.NUMBER));
			assertNull(coerceQueryResult(Collections.emptyList(), XPathConstants.STRING));
		}

		@Test
		void stringOfNodes() {
			// An attribute gives its value, an element its text, an element without text "", and
			// other values their toString.
			assertEquals("ok", coerceQueryResult(ok.getAttributeNode("id"), XPathConstants.STRING));
			assertEquals("OK", coerceQueryResult(ok, XPathConstants.STRING));
			assertEquals("", coerceQueryResult(TestDom.at(doc, 1, 1), XPathConstants.STRING));
			assertEquals("7", coerceQueryResult(BigInteger.valueOf(7), XPathConstants.STRING));
		}

		@Test
		void xpath2TypedResultOfAnElementIsTheTextOfItsDescendants() throws Exception {
			// The first panel holds the OK and Cancel buttons, so its typed value joins their text
			// into "OKCancel".
			assertEquals("OKCancel", new XPathExpression("//panel[1]", XPATH_V2, null, true).evaluate(doc, XPathConstants.STRING));
		}

		@Test
		void number() {
			assertEquals(3.0, coerceQueryResult(BigInteger.valueOf(3), XPathConstants.NUMBER));
			assertEquals(42.0, coerceQueryResult("42", XPathConstants.NUMBER));
			assertEquals(1.5, coerceQueryResult("1.5", XPathConstants.NUMBER));
			// A string that is not a number throws, where XPath's number() would give NaN.
			assertThrows(NumberFormatException.class, () -> coerceQueryResult("abc", XPathConstants.NUMBER));
		}

		@Test
		void booleanOfNumbersAndStrings() {
			assertEquals(Boolean.FALSE, coerceQueryResult(Boolean.FALSE, XPathConstants.BOOLEAN));
			// Any non-zero number is true; 0.5 gives true, so fractions are not truncated first.
			assertEquals(false, coerceQueryResult(0, XPathConstants.BOOLEAN));
			assertEquals(true, coerceQueryResult((short) 3, XPathConstants.BOOLEAN));
			assertEquals(false, coerceQueryResult(0.0, XPathConstants.BOOLEAN));
			assertEquals(true, coerceQueryResult(new BigDecimal("0.5"), XPathConstants.BOOLEAN));
			// "FALSE" in any case, "0" and "" are false; every other string, even "no", is true.
			assertEquals(false, coerceQueryResult("FALSE", XPathConstants.BOOLEAN));
			assertEquals(false, coerceQueryResult("0", XPathConstants.BOOLEAN));
			assertEquals(false, coerceQueryResult("", XPathConstants.BOOLEAN));
			assertEquals(true, coerceQueryResult("no", XPathConstants.BOOLEAN));
		}

		@Test
		void booleanOfALongBeyondIntRange() {
			// 1L << 32 is 4294967296, whose low 32 bits are all zero; narrowing it to an int would
			// give 0 and so false.
			assertEquals(true, coerceQueryResult(1L << 32, XPathConstants.BOOLEAN));
		}

		@Test
		void unknownTypeLeavesTheResultAlone() {
			// A QName that is not one of XPathConstants leaves the value as it was.
			assertEquals(12, coerceQueryResult(12, new QName("other")));
		}
	}
}
