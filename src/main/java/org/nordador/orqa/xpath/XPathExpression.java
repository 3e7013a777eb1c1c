package org.nordador.orqa.xpath;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

/**
 * Compiles and evaluates xpath expressions. 
 */
public class XPathExpression {
	private static final Pattern INT_PATTERN = Pattern.compile("\\d{1,18}");
	private static final XPathFactory FACTORY = XPathFactory.newInstance();

	/**
	 * Constant specifying xpath version 1.
	 */
	public static final int XPATH_V1 = 1;
	
	/**
	 * Constant specifying xpath version 2.
	 */
	public static final int XPATH_V2 = 2;

	/**
	 * Constant specifying that either XPATH_V1 or XPATH_V2 may be used.
	 */
	public static final int XPATH_ALL_VERSIONS = 3;
	
	private static final int MIN_JAVA_VERSION_FOR_XPATH2 = 8;
	
	/**
	 * The system property indicating the preferred xpath version.
	 * Valid values: 1 or 2
	 */
	public static final String PREFERRED_XPATH_VERSION_PROPERTY = "xpathVersion";
	
	/**
	 * Result type codes of the XObject returned by the reflected eval method; TREEFRAG is read
	 * like a node set.
	 */
	private static final int XOBJECT_TYPE_NULL = -1, XOBJECT_TYPE_BOOLEAN = 1, XOBJECT_TYPE_NUMBER = 2,
			XOBJECT_TYPE_STRING = 3, XOBJECT_TYPE_NODESET = 4, XOBJECT_TYPE_TREEFRAG = 5;
	/**
	 * A process-wide override set through setPreferredXPathVerion; it takes precedence over the
	 * system property.
	 */
	private static Integer xpathVersionOverride = null;
	private final String xpath;
	private final Boolean caseSensitive;
	private javax.xml.xpath.XPathExpression xpath1Expression;
	private XPath2Expression xpath2Expression;	
	
	/**
	 * Compiles an xpath expression.
	 * @param xpath	The xpath query.
	 * @throws XPathExpressionException
	 */
	public XPathExpression(String xpath) throws XPathExpressionException {
		this(xpath, null);
	}
	
	/**
	 * Compiles an xpath expression.
	 * @param xpath	The xpath expression.
	 * @param namespaceMappings	Optional namespace mapping.
	 */
	public XPathExpression(String xpath, Map<String,String> namespaceMappings) throws XPathExpressionException {
		this(xpath, null, namespaceMappings, true);
	}

	/**
	 * Compiles an xpath expression.
	 * @param xpath	The xpath expression.
	 * @param xpathVersions	Determines whether this expression can be compiled using xpath v1, v2 or either.
	 * @param namespaceMappings	Optional namespace mapping.
	 * @param caseSensitive	Whether the evaluation of this expression is case-sensitive.
	 */
	public XPathExpression(String xpath, Integer xpathVersions, Map<String,String> namespaceMappings, boolean caseSensitive) throws XPathExpressionException {
		this.xpath = xpath;
		this.caseSensitive = caseSensitive;
		
		if (xpathVersions == null) {
			xpathVersions = getPreferredXPathVersion();
		}
		if (xpathVersions == null) {
			xpathVersions = XPATH_ALL_VERSIONS;
		}	
		
		Throwable parseError = null;
		
		boolean matchesSupportedVersion = false;
		
		try {
			// Versions are bit flags: 1 for XPath 1, 2 for XPath 2, 3 allowing both, so each bit
			// is tested separately.
			if ((xpathVersions & XPATH_V1) != 0) {
				matchesSupportedVersion = true;
				
				// Throwing here records the error as parseError so that an XPath 2 compile may
				// still succeed.
				if (!caseSensitive)
					throw new XPathExpressionException("Case insensitive paths not supported for XPath 1");
	
				javax.xml.xpath.XPath xPath = FACTORY.newXPath();
				if (namespaceMappings != null && !namespaceMappings.isEmpty()) {
					xPath.setNamespaceContext(new XPathNamespaceContext(namespaceMappings));
				}
				
				xpath1Expression = xPath.compile(xpath);
			}
		} catch (Exception e) {
			parseError = e;
		}
		
		//XPath 2 requires Java >= 8, ensure that there are no compatibility problems
		try {	
			Integer majorVersion = getJavaMajorVersion();
			// A LinkageError seen once is cached in the static field, so later expressions skip
			// XPath 2 unless only XPath 2 is allowed, in which case the cached error is rethrown.
			boolean tryXPath2 = (xpath2LinkageFailure == null) // failed earlier, don't try again
					&& (majorVersion == null || majorVersion >= MIN_JAVA_VERSION_FOR_XPATH2)
					&& ((xpathVersions & XPATH_V2) != 0);
			boolean forceXPath2 = xpathVersions == XPATH_V2;
			
			if (tryXPath2 || forceXPath2) {
				matchesSupportedVersion = true;
				if (xpath2LinkageFailure != null)
					throw xpath2LinkageFailure;
				xpath2Expression = XPath2Evaluator.compile(xpath, namespaceMappings);
			}
		} catch (Throwable e) {
			if (e instanceof LinkageError)
				xpath2LinkageFailure = e;
			
			// When XPath 1 is not allowed, any XPath 2 failure is reported at once as an
			// unsupported version.
			if ((xpathVersions & XPATH_V1) == 0) {
				// No XPath 1 fallback allowed
				String message = xpath2LinkageFailure == null ? e.getLocalizedMessage() : 
					String.format("Not supported by JVM %s - %s", System.getProperty("java.version"), e.getLocalizedMessage());
				throw new UnsupportedXPathVersionException(XPATH_V2, message);
			}
			// An XPath 1 error is kept in preference to the XPath 2 one when both compiles fail.
			if (parseError == null)
				parseError = e;
		}
		
		// Reached for a version value with neither bit set, such as 0 or 4.
		if (!matchesSupportedVersion)
			throw new UnsupportedXPathVersionException(xpathVersions);
		
		if (xpath1Expression == null && xpath2Expression == null)
			throw toXPathExpressionException(parseError);
	}

	/**
	 * Returns the major Java version as an Integer.
	 */
	private static Integer getJavaMajorVersion() {
		String javaVersion = System.getProperty("java.version");
		if (javaVersion == null || javaVersion.isEmpty())
			return null;
		else {
			// Old style versions such as "1.8.0_292" give 8; newer ones such as "17.0.2" give 17;
			// any non-numeric major part gives null, which allows XPath 2.
			if (javaVersion.startsWith("1."))
				javaVersion = javaVersion.substring(2);
			String majorVersion = javaVersion.split("\\.")[0];
			if (majorVersion.matches("\\d+"))
				return Integer.valueOf(majorVersion);
			else
				return null;
		}
	}

	/**
	 * Sets the system-wide preferred xpath version. Possible values are XPATH_V1 or XPATH_V2 only.
	 * @param xpathVersionOverride
	 */
	public static void setPreferredXPathVerion(Integer xpathVersionOverride) {
		XPathExpression.xpathVersionOverride = xpathVersionOverride;
	}
	
	/**
	 * Returns the preferred system-wide xpath version as set in the system property xpathVersion.
	 * Possible return values are XPATH_V1, XPATH_V2 or null.
	 */
	public static Integer getPreferredXPathVersion() {
		if (xpathVersionOverride != null)
			return xpathVersionOverride;
		
		String preferredXPathVersion = System.getProperty(XPathExpression.PREFERRED_XPATH_VERSION_PROPERTY);
		if (preferredXPathVersion == null)
			return null;
		if (preferredXPathVersion.equals("1"))
			return XPATH_V1;
		else if (preferredXPathVersion.equals("2"))
			return XPATH_V2;
		else
			return null;
	}
	
	/**
	 * Returns an XPathExpressionException for the given throwable.
	 * @param t
	 */
	private XPathExpressionException toXPathExpressionException(Throwable t) {
		if (t instanceof XPathExpressionException)
			return (XPathExpressionException)t;
		
		Throwable e = t;
		String message = e.getMessage();
		// Walks to the deepest cause, keeping the last non-empty message; the self-cause check
		// stops a loop on a throwable that is its own cause.
		while((e.getCause() != null) && (e.getCause() != e)) {
			e = e.getCause();
			if (e.getMessage() != null && !e.getMessage().isEmpty())
				message = e.getMessage();
		}
		return new XPathExpressionException(String.format("'%s' - %s", xpath, message));
	}
	
	/**
	 * Evaluates the expression.
	 * @param root	The start context node.
	 * @param returnType One of XPathConstants.NODE, NODESET, NUMBER, STRING, BOOLEAN or null for any type.
	 * @return Either a string, a number, a boolean or an XPathNodeList (which extends List<Node>)
	 * @throws XPathExpressionException
	 */
	public Object evaluate(Node root, QName returnType) throws XPathExpressionException {
		try {
			try {
				// If the XPath 1 evaluation fails and an XPath 2 expression exists, evaluation
				// falls through to XPath 2.
				if (xpath1Expression != null) {
					Object queryResult = xpathV1Evaluate(xpath1Expression, root, returnType);
					return coerceQueryResult(queryResult, returnType);
				}
			} catch (XPathExpressionException e) {
				if (xpath2Expression == null)
					throw e;
			}

			if (xpath2Expression != null) {
				List<Object> resultItems = new XPath2Evaluator(xpath2Expression, root, caseSensitive).evaluate();
				return coerceQueryResult(resultItems, returnType);
			}
			return null;
		} catch (Throwable t) {
			throw toXPathExpressionException(t);
		}
	}

	private static Method evaluateExpressionMethod, getEvaluationResultValueMethod, evalMethod, xobjectTypeMethod,
			xobjectStrMethod, xobjectNumMethod, xobjectBoolMethod, xobjectNodeListMethod;

	private static boolean xpathV1EvaluateMethodsInitialised = false;

	/**
	 * A typed request goes straight to the standard API; an untyped one needs internal methods to
	 * learn the natural result type.
	 */
	private static Object xpathV1Evaluate(javax.xml.xpath.XPathExpression expression, Node root, QName returnType) throws XPathExpressionException {
		if (returnType != null)
			return expression.evaluate(root, returnType);

		// Do this only once.
		initXPathV1EvaluateMethods(expression);

		// Untyped evaluation through the implementation's internal methods, found by reflection
		try {
			if (evaluateExpressionMethod != null) {
				Object evaluationResult = evaluateExpressionMethod.invoke(expression, root);
				return getEvaluationResultValueMethod.invoke(evaluationResult);
			} else if (evalMethod != null) {
				Object evalResult = evalMethod.invoke(expression, root);
				Integer resultType = (Integer) xobjectTypeMethod.invoke(evalResult);
				switch (resultType) {
				case XOBJECT_TYPE_STRING:
					return xobjectStrMethod.invoke(evalResult);
				case XOBJECT_TYPE_NUMBER:
					return xobjectNumMethod.invoke(evalResult);
				case XOBJECT_TYPE_BOOLEAN:
					return xobjectBoolMethod.invoke(evalResult);
				case XOBJECT_TYPE_NODESET:
				case XOBJECT_TYPE_TREEFRAG:
					return xobjectNodeListMethod.invoke(evalResult);
				case XOBJECT_TYPE_NULL:
					return null;
				default:
					throw new Exception(String.format("Unsupported result type: %s", evalResult.getClass()));
				}
			}
		} catch (Exception e) {
			throw new XPathExpressionException(e);
		}

		// Used when no internal method was found: a node-set result is tried first, and a string
		// if that evaluation fails.
		try {
			// Fall back to a node set, or a string if the result is not one
			return expression.evaluate(root, XPathConstants.NODESET);
		} catch (Exception e) {
			return expression.evaluate(root, XPathConstants.STRING);
		}
	}

	/**
	 * Coerces the specified query result object to the required result type.
	 * @param result The result obtained from an xpath query execution.
	 * @param returnType The required result type
	 * @return A coerced result. Could be a string, an integer, a double, a boolean
	 * or an XPathNodeList.
	 */
	public static Object coerceQueryResult(Object result, QName returnType) {
		// Node lists are recognised first so that a NODESET or untyped request keeps every node,
		// while other types reduce a collection to its first item.
		XPathNodeList nodeList = XPathNodeList.fromNodes(result);
		
		if (returnType == XPathConstants.NODESET) {
			if (nodeList != null)
				return nodeList;
			if (result == null)
				return new XPathNodeList();
			XPathNodeList.assertNodeSet(result);
		}
		
		if (returnType == null && nodeList != null)
			return nodeList;

		if (result instanceof Iterable) {
			Iterator<?> iterator = ((Iterable<?>)result).iterator();
			result = iterator.hasNext() ? iterator.next() : null;
		}
		
		// An empty untyped result is treated as an empty node set; a typed one gives null.
		if (result == null) {
			if (returnType == null)
				return new XPathNodeList(); // empty nodeset
			else
				return result;
		}

		if (returnType == XPathConstants.NODE)
			return Node.class.cast(result);
		
		String sVal = null;
		if (result instanceof Node) {
			// Element nodes have no node value, so their text content is used; a node with neither
			// gives "".
			sVal = ((Node) result).getNodeValue(); 
			if (sVal == null || sVal.isEmpty()) {
				String textContent = ((Node) result).getTextContent();
				if (textContent != null)
					sVal = textContent; 
			}
			if (sVal == null)
				sVal = "";
		}
		else
			sVal = result.toString();
			
		if (returnType == XPathConstants.STRING)
			return sVal;
		
		if (returnType == XPathConstants.NUMBER) {
			if (result instanceof Number) {
				return ((Number)result).doubleValue();
			} else if (INT_PATTERN.matcher(sVal).matches()) {
				return Long.valueOf(sVal).doubleValue();
			} else {
				return new BigDecimal(sVal).doubleValue();
			}
		}
		
		if (returnType == XPathConstants.BOOLEAN) {
			if (result instanceof Boolean)
				return result;
			if (result instanceof Integer || result instanceof Short || result instanceof Long)
				return ((Number)result).longValue() != 0;
			else if (result instanceof Number)
				return ((Number)result).doubleValue() != 0;
			else {
				// Only "false" in any case, "0" and "" are false; every other string is true.
				return !sVal.equalsIgnoreCase("false")
						&& !sVal.equals("0")
						&& !sVal.equals("")
				;
			}
		}
		
		return result;
	}
	

	private static synchronized void initXPathV1EvaluateMethods(javax.xml.xpath.XPathExpression expression) {
		if (xpathV1EvaluateMethodsInitialised)
			return;
		// Set before the lookups so that a failed lookup is never retried; callers then fall back
		// to typed evaluation.
		xpathV1EvaluateMethodsInitialised = true;

		try {
			// The first strategy uses the public evaluateExpression method and the value method of
			// its result type.
			evaluateExpressionMethod = javax.xml.xpath.XPathExpression.class.getDeclaredMethod("evaluateExpression", Object.class);
			getEvaluationResultValueMethod = evaluateExpressionMethod.getReturnType().getDeclaredMethod("value");
			return;
		} catch (Throwable t) {
			evaluateExpressionMethod = null;
			try {
				Class<?> expressionClass = expression.getClass();
				// Walks up the class hierarchy until a class declaring eval(Object) together with
				// the needed XObject methods is found.
				while (expressionClass != null) {
					try {
						evalMethod = expressionClass.getDeclaredMethod("eval", Object.class);
						evalMethod.setAccessible(true);
						Class<?> xObjectClass = evalMethod.getReturnType();
						xobjectTypeMethod = xObjectClass.getDeclaredMethod("getType");
						xobjectStrMethod = xObjectClass.getDeclaredMethod("str");
						xobjectNumMethod = xObjectClass.getDeclaredMethod("num");
						xobjectBoolMethod = xObjectClass.getDeclaredMethod("bool");
						xobjectNodeListMethod = xObjectClass.getDeclaredMethod("nodelist");
						break;
					} catch (Throwable t1) {
						evalMethod = null;
						expressionClass = expressionClass.getSuperclass();
					}
				}
			} catch (Throwable t1) {
				evalMethod = null;
			}
		}
	}
	
	private static Throwable xpath2LinkageFailure;

	public static class UnsupportedXPathVersionException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;
		
		public UnsupportedXPathVersionException(int version) {
			this(version, null);
		}
		
		public UnsupportedXPathVersionException(int version, String message) {
			super(
					String.format("Unsupported xpath version %d", version) +
					(message == null || message.isEmpty() ? "" : ": " + message)
			);
		}
	}
}
