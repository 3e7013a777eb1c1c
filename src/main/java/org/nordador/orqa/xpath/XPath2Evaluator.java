/*
 * Evaluates a compiled XPath 2 expression against a DOM root and returns the native value of each
 * result item, in order; it can also make element name tests ignore case. compile declares the
 * given namespace prefixes on a new static context, parses the string, and wraps the parsed
 * expression with that context in an XPath2Expression, which the constructor unwraps again. When
 * caseSensitive is false, visit(NameTest) takes over from the superclass. It reads and rewrites
 * the superclass's private name-test parameters through reflective handles that are resolved once
 * and shared in static fields.
 */
package org.nordador.orqa.xpath;

import info.fingo.xactus.api.Item;
import info.fingo.xactus.api.ResultBuffer;
import info.fingo.xactus.api.ResultSequence;
import info.fingo.xactus.processor.DefaultEvaluator;
import info.fingo.xactus.processor.Engine;
import info.fingo.xactus.processor.internal.ast.NameTest;
import info.fingo.xactus.processor.internal.types.NodeType;
import info.fingo.xactus.processor.internal.types.QName;
import info.fingo.xactus.processor.util.DynamicContextBuilder;
import info.fingo.xactus.processor.util.StaticContextBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class XPath2Evaluator extends DefaultEvaluator {

	private final XPath2Expression expression;
	private final boolean caseSensitive;

	public XPath2Evaluator(XPath2Expression expression, Node root, boolean caseSensitive) {
		// The static context must be the StaticContextBuilder made by compile, or this cast throws
		// ClassCastException; the root is passed as the only context item.
		super((StaticContextBuilder) expression.getStaticContext(), new DynamicContextBuilder((StaticContextBuilder) expression.getStaticContext()),
				new Object[] { root });
		this.expression = expression;
		this.caseSensitive = caseSensitive;
	}

	public List<Object> evaluate() {
		ResultSequence resultSequence = evaluate2((info.fingo.xactus.processor.ast.XPath) expression.getExpression());
		List<Object> resultItems = new ArrayList<>();
		// One entry per item, so the list keeps the sequence's order and size; an empty sequence
		// gives an empty list.
		for (Item result : resultSequence) {
			resultItems.add(result.getNativeValue());
		}
		return resultItems;
	}

	public static XPath2Expression compile(String xpath, Map<String, String> namespaceMappings) {
		StaticContextBuilder contextBuilder = new StaticContextBuilder();
		// A null map declares no prefixes.
		if (namespaceMappings != null) {
			for (Map.Entry<String, String> mapping : namespaceMappings.entrySet()) {
				contextBuilder.withNamespace(mapping.getKey(), mapping.getValue());
			}
		}
		info.fingo.xactus.api.XPath2Expression expression = new Engine().parseExpression(xpath, contextBuilder);
		// The same builder is kept so that the evaluator's contexts use these namespace bindings.
		return new XPath2Expression(expression, contextBuilder);
	}

	// Reflection

	private static Field PARAM, ONE_FIELD, TWO_FIELD;
	/**
	 * Reflective handles shared by every instance, filled once by initFields.
	 */
	private static Method NAME_TEST;

	/**
	 * Field handles for _one and _two come from the runtime class of this evaluator's _param
	 * value, so the evaluator must already hold one; once PARAM is set, later calls return at
	 * once.
	 */
	private static synchronized void initFields(XPath2Evaluator evaluator) throws Exception {
		if (PARAM != null) {
			return;
		}
		PARAM = DefaultEvaluator.class.getDeclaredField("_param");
		PARAM.setAccessible(true);
		Object _param = PARAM.get(evaluator);
		ONE_FIELD = _param.getClass().getDeclaredField("_one");
		ONE_FIELD.setAccessible(true);
		TWO_FIELD = _param.getClass().getDeclaredField("_two");
		TWO_FIELD.setAccessible(true);
		NAME_TEST = DefaultEvaluator.class.getDeclaredMethod("name_test", NodeType.class, QName.class, String.class);
		NAME_TEST.setAccessible(true);
	}

	@Override
	public ResultSequence visit(NameTest n) {
		if (caseSensitive) {
			return super.visit(n);
		} else {
			try {
				initFields(this);
				Object param = PARAM.get(this);
				ResultBuffer rb = new ResultBuffer();
				// The pending test's kind string, passed on to name_test, and the candidate node
				// sequence to filter.
				String type = (String) ONE_FIELD.get(param);
				ResultSequence rs = (ResultSequence) TWO_FIELD.get(param);
				for (Item curNode : rs) {
					NodeType nt = (NodeType) curNode;
					// Nodes without a name can never match and are dropped.
					if (nt == null || nt.node_name() == null) {
						continue;
					}
					QName name = n.name();
					// Change local name to render case-insensitive test
					if (!caseSensitive && !nt.node_name().local().equals(name.local())
							&& nt.node_name().local().equalsIgnoreCase(name.local())) {
						// For example, a test for "div" against a node named "DIV" becomes "DIV"
						// and passes name_test, while a node named "span" keeps "div" and fails.
						name = changeLocalName(name, nt.node_name().local());
					}
					// The superclass's own name_test makes the final decision, so only the local
					// name's case is relaxed.
					if (Boolean.TRUE.equals(NAME_TEST.invoke(this, nt, name, type))) {
						rb.add(nt);
					}
				}
				ResultSequence filtered = rb.getSequence();
				// The filtered sequence is stored back into the parameter's second field as well
				// as returned.
				TWO_FIELD.set(param, filtered);
				return filtered;
			} catch (Exception e) {
				// Runtime exceptions pass through unchanged, and checked reflection failures are
				// wrapped.
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				} else {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private QName changeLocalName(QName name, String newLocalName) {
		// An expanded name keeps its namespace; otherwise only the prefix and new local name are
		// kept.
		if (name.expanded()) {
			return new QName(name.prefix(), newLocalName, name.namespace());
		} else {
			return new QName(name.prefix(), newLocalName);
		}
	}

}
