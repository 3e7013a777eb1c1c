/*
 * Maps DOM nodes to ProxyNodeReference handles that can be passed out and back, and runs XPath
 * queries relative to the node a handle resolves to. Each node other than an AutomationDocument is
 * kept in a static map under a random UUID. A handle with no ID stands for the whole document,
 * which is rebuilt on each lookup. Queries run through Automatable.uiSafeExecute and are bracketed
 * by optimiseForTarget and resetOptimisation; AutomationElement roots are refreshed first and
 * results are normalized. getComponent and getComponents turn the matched elements into
 * Automatable objects.
 */
package org.nordador.orqa.automation.java.proxy;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.nordador.orqa.automation.events.exceptions.TargetNotFoundException;
import org.nordador.orqa.automation.events.exceptions.TargetNotValidException;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.xpath.XPath;
import org.nordador.orqa.xpath.XPathWaitType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeManager {

    /**
     * Wait limit given to XPath.evaluate only for queries that must find something; queries that
     * allow zero results use the overload without it.
     */
    private static final long MAX_QUERY_WAIT = 5000;

    /**
     * Shared by all callers, hence the concurrent map; getNodeReference adds entries and only
     * removeNodeReference takes them out, so each handle keeps its node reachable until it is
     * released.
     */
    private static final Map<UUID,Node> localContext = new ConcurrentHashMap<>();
    /**
     * Copied into every reference made afterwards, so it must be set before handles are issued or
     * they carry a null session name.
     */
    private static String sessionName;

    public static void setSessionName(String sessionName) {
        NodeManager.sessionName = sessionName;
    }

    public static ProxyNodeReference getNodeReference(Node node) {
        // The document needs no map entry because a null ID already resolves back to a new
        // AutomationDocument in getNodeFromReference.
        if (node instanceof AutomationDocument) {
            return new ProxyNodeReference(sessionName, null, node.getNodeName());
        }
        else {
            // A fresh UUID per call, so asking twice for the same node gives two distinct handles
            // and two map entries.
            UUID id = UUID.randomUUID();
            localContext.put(id, node);
            return new ProxyNodeReference(sessionName, id, node.getNodeName());
        }
    }

    public static void removeNodeReference(ProxyNodeReference ref) {
        if (ref != null && ref.getID() != null) {
            localContext.remove(ref.getID());
        }
    }

    public static Node getNodeFromReference(ProxyNodeReference ref) {
        // An unknown or already removed ID yields null, not the document; only a null reference or
        // a null ID maps to the document.
        if (ref != null && ref.getID() != null) {
            Node node = localContext.get(ref.getID());
            if (node != null) {
                node.normalize();
            }
            return node;
        }
        return new AutomationDocument();
    }

    public static NodeList getNodes(final String target, final ProxyNodeReference element, final boolean allowZeroResults) throws RemoteException {
        return (NodeList)evaluate(target, element, XPathConstants.NODESET, allowZeroResults);
    }

    public static Object evaluate(final String target, final ProxyNodeReference element, final boolean allowZeroResults) throws RemoteException {
        return evaluate(target, element, null, allowZeroResults);
    }

    public static Object evaluate(final String target, final ProxyNodeReference element, final QName returnType, final boolean allowZeroResults) throws RemoteException {
        return Automatable.uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Set inside the callable, so the optimisation and its reset in the finally block
                // run on the same thread as the query.
                Automatable.optimiseForTarget(target);
                Object result = null;
                try {
                    Node root = getNodeFromReference(element);
                    if (root instanceof AutomationElement) {
                        // The refreshed element replaces the stored one, so the query sees the
                        // current state rather than the state when the handle was made.
                        root = ((AutomationElement)root).refresh();
                    }
                    result =  allowZeroResults? XPath.evaluate(root, target, returnType) : XPath.evaluate(root, target, returnType, MAX_QUERY_WAIT);
                    // With allowZeroResults false, a null result or an empty NodeList throws
                    // TargetNotFoundException; with it true, the empty list is returned as it is.
                    if ((result == null || (result instanceof NodeList && ((NodeList)result).getLength() == 0)) && !allowZeroResults) {
                        throw new TargetNotFoundException(target);
                    }
                }
                finally {
                    // Runs even when the query throws or the not-found exception fires.
                    Automatable.resetOptimisation();
                }
                if (result instanceof Node) {
                    ((Node)result).normalize();
                }
                if (result instanceof NodeList) {
                    NodeList nodeList = (NodeList)result;
                    for (int i=0;i<nodeList.getLength();i++) {
                        nodeList.item(i).normalize();
                    }
                }
                return result;
            }
        });
    }

    public static void waitForTarget(Node element, final String target, float maxWait, final XPathWaitType waitType, final String targetValue) throws RemoteException {
        Automatable.optimiseForTarget(target);
        try {
            // maxWait is in seconds; for example 2.5f becomes 2500 before XPath.waitForNode, and
            // any fraction of a millisecond is cut off by the cast.
            long wait = (long)(maxWait * 1000);
            if (element instanceof AutomationElement) {
                element = ((AutomationElement)element).refresh();
            }
            XPath.waitForNode(element, target, waitType, targetValue, wait);
        }
        catch (Exception e) {
            // Every exception from the refresh or the wait goes through JavaAppException.wrap
            // before being thrown.
            throw JavaAppException.wrap(e);
        }
        finally {
            Automatable.resetOptimisation();
        }
    }

    public static boolean checkTargetExists(Node element, final String target) throws Exception {
        Automatable.optimiseForTarget(target);
        try {
            if (element instanceof AutomationElement) {
                element = ((AutomationElement)element).refresh();
            }
            // True when queryNode finds a node; unlike the evaluate path, no wait limit is passed.
            return XPath.queryNode(element, target) != null;
        }
        finally {
            Automatable.resetOptimisation();
        }
    }

    public static Automatable getComponent(ProxyNodeReference element, String target) throws RemoteException {
        UiThreadJobManager.assertNotUIThread();

        Node node;
        // A null target means the handle itself names the component; otherwise the first match is
        // used, and getNodes with allowZeroResults false throws rather than return an empty list.
        if (target == null) {
            node = getNodeFromReference(element);
        }
        else {
            node = getNodes(target, element, false).item(0);
        }
        // Also rejects a null node from an unknown ID, since instanceof is false for null.
        if (!(node instanceof AutomationElement)) {
            throw new TargetNotValidException();
        }
        return ((AutomationElement)node).getAutomatable();
    }

    public static List<Automatable> getComponents(ProxyNodeReference element, String target) throws RemoteException {
        UiThreadJobManager.assertNotUIThread();
        List<Automatable> results = new ArrayList<>();
        NodeList nodes = getNodes(target, element, false);
        for (int i=0;i<nodes.getLength();i++) {
            Node node = nodes.item(i);
            // A single match that is not an AutomationElement fails the whole call; no partial
            // list is returned.
            if (!(node instanceof AutomationElement)) {
                throw new TargetNotValidException();
            }
            results.add(((AutomationElement)node).getAutomatable());
        }
        return results;
    }

}
