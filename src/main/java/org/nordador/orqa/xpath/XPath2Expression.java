/*
 * Holds a parsed expression and its static context as plain Objects; XPath2Evaluator casts both
 * back to processor types.
 */
package org.nordador.orqa.xpath;

public class XPath2Expression {

	private final Object expression;
	private final Object staticContext;

	public XPath2Expression(Object expression, Object staticContext) {
		this.expression = expression;
		this.staticContext = staticContext;
	}

	public Object getExpression() {
		return expression;
	}

	public Object getStaticContext() {
		return staticContext;
	}

}
