package org.nordador.orqa.automation.java.proxy;

import java.awt.Window;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AwtTools;
import org.nordador.orqa.automation.java.proxy.automatable.swt.AutomatableSwtComponent;
import org.nordador.orqa.xpath.XPathBuilder;
import org.nordador.orqa.xpath.XPathDocument;
import org.nordador.orqa.xpath.XPathNode;
import org.nordador.orqa.xpath.XPathParentNode;
import org.w3c.dom.Node;

/**
 * The root of the live DOM: one element per visible top-level window of the detected toolkit.
 * Each new document reads the UI afresh.
 */
public class AutomationDocument extends XPathDocument {

    /**
     * The JDK's own XSLTC factory, so a transformer library on the application's class path is
     * never handed this read-only DOM.
     */
    private static final String JDK_TRANSFORMER_FACTORY = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";

    @Override
    protected List<XPathNode> initChildren() {
        List<XPathNode> children = new ArrayList<XPathNode>();
        // Any app type other than SWT or AWT leaves the document with no elements, so every query
        // on it finds nothing.
        AppType appType = AppType.getDetectedAppType();
        if (appType == AppType.SWT) {
            try {
                children.addAll(AutomatableSwtComponent.getTopLevelElements(this));
            }
            catch (JavaAppException e) {
                RemoteLogger.error(e);
            }
        }
        else if (appType == AppType.AWT) {
            // Hidden windows are left out, as hidden components are everywhere below.
            for (Window window : AwtTools.getWindows()) {
                if (window.isVisible()) {
                    // Top-level windows get a null automatable parent; the document is only their
                    // node parent.
                    children.add(new AutomationElement(AutomatableAwtComponent.automatableFromComponent(window, null), this));
                }
            }
        }
        return children;
    }

    /**
     * Each reference to the document gives a new AutomationDocument, yet all stand for the one root.
     */
    @Override
    public boolean isSameNode(Node other) {
        // Any two documents count as one node, so XPath comparisons against a freshly built root
        // still match.
        return other instanceof AutomationDocument;
    }

    /**
     * Builds only the branches on the automatable's parent chain, not the whole UI. Every element
     * whose automatable is an ancestor is searched, because a window's parent (a dialog's owner)
     * is itself a top-level element that does not list the window among its children. Returns
     * null when the automatable is not in the document.
     */
    public AutomationElement findAutomatableElement(Automatable automatable) {
        try {
            List<Automatable> ancestors = new ArrayList<Automatable>();
            // Collects every ancestor up to the top-level one. Only membership is checked later,
            // so the order does not matter.
            for (Automatable parent = automatable.getParent(); parent != null; parent = parent.getParent()) {
                ancestors.add(parent);
            }
            return findAutomatableElement(this, automatable, ancestors);
        }
        catch (JavaAppException e) {
            RemoteLogger.error(e);
            return null;
        }
    }

    private static AutomationElement findAutomatableElement(XPathParentNode parent, Automatable automatable, List<Automatable> ancestors) {
        for (int i = 0; i < parent.getLength(); i++) {
            Node child = parent.item(i);
            if (child instanceof AutomationElement) {
                AutomationElement element = (AutomationElement)child;
                // The match is tested before descending, so a hit at this level ends the search
                // without building its children.
                if (element.getAutomatable().equals(automatable)) {
                    return element;
                }
                // Only ancestors are opened, so siblings off the chain never build their children.
                // Some ancestors may be searched without a hit, for example the owner of a dialog
                // that is itself a top-level element.
                if (ancestors.contains(element.getAutomatable())) {
                    AutomationElement result = findAutomatableElement(element, automatable, ancestors);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Serializes the node and everything below it as it is now, without an XML declaration.
     */
    public static String nodeToXml(Node node) throws JavaAppException {
        try {
            Transformer transformer = TransformerFactory.newInstance(JDK_TRANSFORMER_FACTORY, null).newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter xml = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(xml));
            return xml.toString();
        }
        catch (Exception e) {
            // Every failure, including a transformer configuration or transform error, reaches the
            // caller as a JavaAppException.
            throw JavaAppException.wrap(e);
        }
    }

    /**
     * Builds the path from the document root, the same way AutomationEventListener does for
     * recorded events.
     */
    public static String getNodeXPath(Node node, String[] preferredTextElements, String[] preferredAttributes, boolean optimize) {
        XPathBuilder xpathBuilder = new XPathBuilder();
        // A new root is used, so the path is built against the UI as it is now.
        xpathBuilder.setRootNode(new AutomationDocument());
        xpathBuilder.setAllowedElementDescendents("Row", new String[]{"Cell"});
        xpathBuilder.setPreferredTextElements(preferredTextElements);
        xpathBuilder.setPreferredAttributes(preferredAttributes);
        return xpathBuilder.getPathToNode(node, optimize);
    }
}
