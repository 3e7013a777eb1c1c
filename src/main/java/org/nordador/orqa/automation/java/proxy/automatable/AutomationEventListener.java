/*
 * Reports key, mouse and progress events to a remote receiver. newEvent samples the target's
 * value, and optionally a whole-document XML snapshot, before the event. It then queues a
 * UI-thread job that samples them again and passes a key or mouse report to the receiver while the
 * UI thread is paused. After each reported event, a background thread waits briefly and searches
 * the document for incomplete progress indicators. Each newly found visible one gets its own
 * polling thread, which reports a progress event with the rounded wait time once the indicator
 * completes or hides. The shared progressBars list keeps one monitor per node,
 * progressBarWaitThreads lets dispose interrupt them, and two single-entry caches skip rebuilding
 * the element or XPath for the same object twice in a row.
 */
package org.nordador.orqa.automation.java.proxy.automatable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.IRemoteEventReceiver;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationDocument;
import org.nordador.orqa.automation.java.proxy.AutomationElement;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.NodeManager;
import org.nordador.orqa.automation.java.proxy.UiThreadJobManager;
import org.nordador.orqa.xpath.XPath;
import org.nordador.orqa.xpath.XPathBuilder;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reports key, mouse and progress events to a remote event receiver.
 */
public class AutomationEventListener {
    /**
     * Bound handed to pauseUiThreadForExternalJob for each key or mouse callback to the receiver.
     */
    private final static long EVENT_CALLBACK_TIMEOUT = 10000;
    private final IRemoteEventReceiver receiver;
    /**
     * Passed to XPathBuilder.getPathToNode whenever an XPath is built here, including those for
     * progress events.
     */
    private final boolean optimizeXPaths;
    /**
     * When true, a whole-document XML snapshot is taken before and after each event and when a
     * progress bar completes; when false, every snapshot argument sent to the receiver is null.
     */
    private final boolean captureXmlSnapshots;
    /**
     * These caches remember only the last element and XPath. Progress threads and event handling
     * both use them, so each key and its value are held in one entry and replaced together.
     */
    private volatile Map.Entry<AutomationElement, String> lastXPathFromElement; //Last element passed to xPathFromAutomationElement
    private volatile Map.Entry<Automatable, AutomationElement> lastElementFromAutomatable;
    
    /**
     * Nodes currently watched by a monitoring thread; findAndMonitorProgressBars compares
     * candidates against it with isSameNode so that one node is not given two monitors.
     */
    private final List<Node> progressBars = Collections.synchronizedList(new ArrayList<Node>());
    /**
     * Live monitoring threads; each adds itself just before it starts polling and removes itself
     * when it ends, so dispose can reach it.
     */
    private final List<Thread> progressBarWaitThreads = Collections.synchronizedList(new ArrayList<Thread>());
    /**
     * Pause in milliseconds, via Thread.sleep, between reporting an event and the first progress
     * bar search.
     */
    private static final int PROGRESS_BAR_STARTUP_DELAY = 200;
    
    public AutomationEventListener(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots) {
        this.receiver = receiver;
        this.optimizeXPaths = optimizeXPaths;
        this.captureXmlSnapshots = captureXmlSnapshots;
    }
    
    /**
     * Interrupts all progress bar monitoring threads
     */
    public void dispose() {
        // Iterating a synchronized list needs its lock held, because monitoring threads add and
        // remove themselves concurrently.
        synchronized (progressBarWaitThreads) {
            for (Thread progressBarWaitThread : progressBarWaitThreads) {
                // The interrupt wakes the thread from its sleep; polling ends with complete still
                // false, so no progress event is sent for that bar.
                progressBarWaitThread.interrupt();
            }
        }
    }
    
    protected String xPathFromAutomationElement(AutomationElement element) {
        return xPathFromAutomationElement(element, IAutomationProxy.PREFERRED_TEXT_ELEMENTS, IAutomationProxy.PREFERRED_ATTRIBUTES);
    }
    
    protected String xPathFromAutomationElement(AutomationElement element, String[] preferredTextElements, String[] preferredAttributes) {
        // The volatile field is read once, so the key test and the returned XPath come from the
        // same entry.
        Map.Entry<AutomationElement, String> last = lastXPathFromElement;
        // A hit ignores the preference arguments, so it returns the XPath built with whatever
        // preferences the earlier call for this element used.
        if (last != null && element.equals(last.getKey())) {
            return last.getValue();
        }
        AutomationDocument document = new AutomationDocument();
        XPathBuilder xpathBuilder = new XPathBuilder();
        xpathBuilder.setRootNode(document);
        xpathBuilder.setAllowedElementDescendents("Row", new String[]{"Cell"});
        xpathBuilder.setPreferredTextElements(preferredTextElements);
        xpathBuilder.setPreferredAttributes(preferredAttributes);
        String xPath = xpathBuilder.getPathToNode(element, optimizeXPaths);
        // Replacing the whole immutable entry means a concurrent reader sees either the old pair
        // or the new one, never a mixed pair.
        lastXPathFromElement = new AbstractMap.SimpleImmutableEntry<AutomationElement, String>(element, xPath);
        return xPath;
    }
    
    protected AutomationElement getElementFromAutomatable(Automatable automatable) {
        Map.Entry<Automatable, AutomationElement> last = lastElementFromAutomatable;
        // Automatable.equals compares exact class and component identity, so a new wrapper around
        // the same component still hits the cache.
        if (last != null && automatable.equals(last.getKey())) {
            return last.getValue();
        }
        // On a miss, a fresh AutomationDocument is built to locate the element.
        AutomationElement element = new AutomationDocument().findAutomatableElement(automatable);
        lastElementFromAutomatable = new AbstractMap.SimpleImmutableEntry<Automatable, AutomationElement>(automatable, element);
        return element;
    }
    
    /** 
     * Reports a key event, or a mouse event when no key is given, then starts monitoring progress bars.
     * Nothing is reported when neither a key nor a click type is given.
     */
    public void newEvent(final AutomationTarget automationTarget, final AutomationElement element, final String xPath, final AutomatableClick clickType, final AutomatableKey key, final boolean ctrlDown, final boolean altDown, final boolean shiftDown) throws JavaAppException {
        final Automatable automatable = automationTarget.getAutomatable();
        // Pre-event state is captured on the calling thread, before the UI-thread job is queued.
        final String preEventXmlSnapshot = captureXmlSnapshots ? AutomationDocument.nodeToXml(new AutomationDocument()) : null;
        Object preEventValueObject = automatable.hasStringValue() ? automatable.getValue() : null;
        final String preEventValue = preEventValueObject != null ? preEventValueObject.toString() : null;
        final boolean isPasswordField = automatable.isPasswordField();
        // Post-event value and snapshot are read inside this UI-thread job, and the receiver is
        // called from it.
        UiThreadJobManager.asyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holders let the nested receiver runnables read values set in this job.
                    final AtomicReference<String> postEventValue = new AtomicReference<String>();
                    final AtomicReference<String> postEventXmlSnapshot = new AtomicReference<String>();
                    // A failure here is only logged; the post-event value then stays null.
                    try {
                        if (automatable.hasStringValue()) {
                            Object postEventValueObject = automatable.getValue();
                            postEventValue.set(postEventValueObject != null ? postEventValueObject.toString() : null);
                        }
                    } catch (Exception e) {
                        RemoteLogger.error(e);
                    }
                    try {
                        if (captureXmlSnapshots) {
                            postEventXmlSnapshot.set(AutomationDocument.nodeToXml(new AutomationDocument()));
                        }
                    } catch (Exception e) {
                        RemoteLogger.error(e);
                    }
                    // The key takes precedence: when both a key and a click type are given, only
                    // the key event is reported.
                    if (key != null) {
                        UiThreadJobManager.pauseUiThreadForExternalJob(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    receiver.newKeyEvent(new Date().getTime(), NodeManager.getNodeReference(element), 
                                            postEventValue.get(), preEventValue, xPath, automatable.isTextCurrentlyEditable(), 
                                            key, ctrlDown, altDown, shiftDown, isPasswordField, preEventXmlSnapshot,
                                            postEventXmlSnapshot.get());
                                } catch (Exception e) {
                                    RemoteLogger.error(e);
                                }
                            }
                        }, EVENT_CALLBACK_TIMEOUT);
                    } else {
                        // With neither a key nor a click type, the job returns before the progress
                        // bar search thread is started.
                        if (clickType == null) {
                            return;
                        }
                        UiThreadJobManager.pauseUiThreadForExternalJob(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    receiver.newMouseEvent(new Date().getTime(), NodeManager.getNodeReference(element), 
                                            postEventValue.get(), preEventValue, xPath, automatable.isTextCurrentlyEditable(), clickType,
                                            automationTarget.getX(), automationTarget.getY(), ctrlDown, altDown, shiftDown, isPasswordField, 
                                    preEventXmlSnapshot, postEventXmlSnapshot.get());
                                } catch (Exception e) {
                                    RemoteLogger.error(e);
                                }
                            }
                        }, EVENT_CALLBACK_TIMEOUT);
                    }
                    // The delayed search runs on its own thread, so this UI-thread job does not
                    // wait for PROGRESS_BAR_STARTUP_DELAY.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(PROGRESS_BAR_STARTUP_DELAY);
                                findAndMonitorProgressBars("[@complete=\"false\"]", "[@complete=\"true\"]", IAutomationProxy.PREFERRED_TEXT_ELEMENTS, IAutomationProxy.PREFERRED_ATTRIBUTES);
                                // A second kind of indicator is recognised by its text changing
                                // from Processing to Idle; it is built with
                                // PREFERRED_ATTRIBUTES_NO_TEXT instead of PREFERRED_ATTRIBUTES.
                                findAndMonitorProgressBars("[normalize-space(@text)=\"Processing\"]", "[normalize-space(@text)=\"Idle\"]", IAutomationProxy.PREFERRED_TEXT_ELEMENTS, IAutomationProxy.PREFERRED_ATTRIBUTES_NO_TEXT);
                            } catch (InterruptedException e) {
                                //Interrupted before the progress bars were searched
                            }
                        }
                    }.start();
                    
                } catch (Exception e) {
                    RemoteLogger.error(e);
                }
            }
        });
    }
    
    // Synchronised: the searches started by two events at once must not both take the same bar.
    protected synchronized void findAndMonitorProgressBars(String incompletePredicate, final String completePredicate, final String[] preferredXPathTextElements, final String[] preferredXPathAttributes) {
        try {
            NodeList newProgressBars = NodeManager.getNodes("//*" + incompletePredicate, null, true);
            for (int i = 0; i < newProgressBars.getLength(); i++) {
                final Node newProgressBar = newProgressBars.item(i);
                boolean alreadyInProgress = false;
                synchronized (progressBars) {
                    for (Node progressBar : progressBars) {
                        if (progressBar.isSameNode(newProgressBar)) {
                            alreadyInProgress = true;
                            break;
                        }
                    }
                }
                // The cast relies on every node returned by NodeManager.getNodes being an
                // AutomationElement.
                final Automatable automatable = ((AutomationElement)newProgressBar).getAutomatable();
                // Hidden indicators are skipped; adding to progressBars here, inside this
                // synchronized method, claims the node before its thread starts.
                if (!alreadyInProgress && automatable.isVisible()) {
                    progressBars.add(newProgressBar);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                AutomationElement element = getElementFromAutomatable(automatable);
                                String xPath = xPathFromAutomationElement(element, preferredXPathTextElements, preferredXPathAttributes);
                                // Reported as the condition that was waited on, for example the
                                // bar's XPath followed by [@complete="false"].
                                String activeXPath = xPath + incompletePredicate;
                                long waitStartTime = new Date().getTime();
                                boolean complete = false;
                                // Registration happens only after the XPath is built, so a dispose
                                // call before this line does not interrupt this thread.
                                progressBarWaitThreads.add(this);
                                try {
                                    // Poll for up to a day until the progress bar completes or disappears
                                    long stopTime = System.currentTimeMillis() + 86400000L;
                                    while (System.currentTimeMillis() < stopTime) {
                                        newProgressBar.normalize();
                                        // Completion means the bar is hidden, or its own node now
                                        // matches the complete predicate.
                                        if (!automatable.isVisible() || XPath.queryNode(newProgressBar, "self::node()" + completePredicate) != null) {
                                            complete = true;
                                            break;
                                        }
                                        // Sleeps 100 ms per poll, or less when under 100 ms remain
                                        // before stopTime.
                                        Thread.sleep(Math.min(100, Math.max(stopTime - System.currentTimeMillis(), 0)));
                                    }
                                } catch (Exception e) {
                                    // An interrupt from dispose is expected and is not logged.
                                    if (!(e instanceof InterruptedException)) {
                                        RemoteLogger.error(e);
                                    }
                                }
                                // A bar that never completed, timed out or was interrupted
                                // produces no progress event.
                                if (complete) {
                                    // Rounds elapsed milliseconds to the nearest second: 2600 ms
                                    // gives (2600+500)/1000 = 3, and 1400 ms gives 1.
                                    int waitTime = (int)((new Date().getTime() - waitStartTime + 500) / 1000);
                                    String xmlSnapshot = captureXmlSnapshots ? AutomationDocument.nodeToXml(new AutomationDocument()) : null;
                                    receiver.newProgressEvent(new Date().getTime(), activeXPath, waitTime, null, xmlSnapshot);
                                }
                            } catch (Exception e) {
                                if (!(e instanceof InterruptedException)) {
                                    RemoteLogger.error(e);
                                }
                            }
                            // Removal runs on every path, including errors, so a later search can
                            // pick the node up again.
                            progressBars.remove(newProgressBar);
                            progressBarWaitThreads.remove(this);
                        }
                    }.start();
                }
            }
        } catch (Exception e) {
            RemoteLogger.error(e);
        }
    }
}
