package org.nordador.orqa.automation.java.proxy;

import java.util.ArrayList;
import java.util.List;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.xpath.XPathElement;
import org.nordador.orqa.xpath.XPathNode;
import org.nordador.orqa.xpath.XPathParentNode;
import org.nordador.orqa.xpath.XPathText;
import org.w3c.dom.Node;

/**
 * An element for one automatable: its name is the tag, its attributes are read live, and its
 * children are rebuilt from the automatable after each normalize().
 */
public class AutomationElement extends XPathElement {

    /**
     * Final: an element always wraps the one automatable, even after refresh or normalize.
     */
    private final Automatable automatable;

    public AutomationElement(Automatable automatable, XPathParentNode parent) {
        super(parent);
        this.automatable = automatable;
    }

    public Automatable getAutomatable() {
        return automatable;
    }

    @Override
    protected String initTagName() {
        // The tag is whatever the automatable calls itself, e.g. "Row" for a table row.
        return automatable.getName();
    }

    @Override
    public String[] initAttributeNames() {
        return automatable.getAttributeNames();
    }

    /**
     * A value that cannot be read counts as empty, like a missing attribute.
     */
    @Override
    public String getAttribute(String name) {
        try {
            String value = automatable.getAttributeValue(name);
            // A null value also reads as "", so getAttribute never returns null.
            return value != null ? value : "";
        }
        catch (JavaAppException e) {
            RemoteLogger.error(e);
            return "";
        }
    }

    /**
     * The value of an automatable with a string value comes first, as a text node, where text()
     * predicates, getNodeTextValue and XPath.waitForNode read it; the child automatables follow.
     */
    @Override
    protected List<XPathNode> initChildren() {
        List<XPathNode> children = new ArrayList<XPathNode>();
        try {
            if (automatable.hasStringValue()) {
                Object value = automatable.getValue();
                // A null value adds no text node. An empty string still adds an empty one.
                if (value != null) {
                    children.add(new ValueText(this, value.toString()));
                }
            }
        }
        catch (JavaAppException e) {
            RemoteLogger.error(e);
        }
        // This is a separate try, so failing to read the value still lists the children, and the
        // other way round.
        try {
            for (Automatable child : automatable.getChildren()) {
                children.add(new AutomationElement(child, this));
            }
        }
        catch (JavaAppException e) {
            RemoteLogger.error(e);
        }
        return children;
    }

    /**
     * Finds this element again in a new document, so its ancestors and siblings also match the
     * current UI. If it is no longer there, this element is kept with its children rebuilt. The
     * table optimisation set for the query's target (no rows for ".") is lifted while it is found.
     */
    public Node refresh() {
        String target = Automatable.getOptimisationTarget();
        // The optimisation is lifted only for the search. The finally restores the previous target
        // even if the search throws.
        Automatable.resetOptimisation();
        AutomationElement current;
        try {
            current = new AutomationDocument().findAutomatableElement(automatable);
        }
        finally {
            Automatable.optimiseForTarget(target);
        }
        if (current != null) {
            return current;
        }
        // normalize() makes the children be rebuilt from the automatable on the next read.
        normalize();
        return this;
    }

    /**
     * Every query builds new element objects, so two elements are the same node when they wrap
     * equal automatables (same class and component) rather than only when they are one object.
     */
    @Override
    public boolean isSameNode(Node other) {
        // This agrees with AutomationDocument.findAutomatableElement, which matches by equals as
        // well.
        return other instanceof AutomationElement && automatable.equals(((AutomationElement)other).automatable);
    }

    /**
     * The text is captured once, when the children are built. It does not follow later changes
     * until they are rebuilt.
     */
    private static class ValueText extends XPathText {
        private final String value;

        ValueText(XPathParentNode parent, String value) {
            super(parent);
            this.value = value;
        }

        @Override
        protected String initCharacterData() {
            return value;
        }
    }
}
