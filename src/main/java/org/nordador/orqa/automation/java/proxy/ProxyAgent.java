/*
 * Java agent entry points that connect the running JVM to ORQA over RMI. At startup, premain
 * either starts a daemon standby thread or reads environment variables, looks up the host's log
 * and callback objects, binds an AutomationProxyImpl under "ORQA_RMI_CLASS" and starts a thread
 * that registers with the host. When auto close is set, that thread also shuts the proxy down once
 * the host closes. On dynamic attach, agentmain either hands its argument string to the standby
 * thread through a system property and waits until it is consumed, or calls attachToOrqa directly.
 * attachToOrqa can require a window whose name matches a regex before binding, and reports its
 * outcome by binding an AttachCallbackImpl on the callback port.
 */
package org.nordador.orqa.automation.java.proxy;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.nordador.orqa.automation.java.common.IProxyCallBack;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.RmiRegistryController;
import org.nordador.orqa.automation.java.common.logging.FileLogger;
import org.nordador.orqa.automation.java.common.logging.ILogCallback;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AwtTools;
import org.nordador.orqa.automation.java.proxy.automatable.swt.Swt;

public class ProxyAgent {

    /**
     * Set only by premain in standby mode; agentmain checks it to know whether anything will
     * consume the arguments property.
     */
    private static Thread standByThread;
    private static Instrumentation instrumentation;

    public static void premain(String agentArgument, Instrumentation instrumentation) {
        // The path comes from an environment variable named with the same "--logFile" key that
        // attachToOrqa reads from its argument map.
        FileLogger.setLogFile(System.getenv("--logFile"));

        try {
            setInstrumentation(instrumentation);

            // Boolean.valueOf gives false for a missing variable or any value other than "true" in
            // any case.
            boolean webstartApp = Boolean.valueOf(System.getenv("ORQA_WEBSTART_APP")).booleanValue();
            if (webstartApp) {
                EventQueue.isDispatchThread(); //called only for its side effect, result unused
            }

            // Only the variable's presence is tested, so any value, even an empty one, selects
            // standby mode and skips the RMI setup below.
            if (System.getenv("ORQA_STANDBY_AGENT") != null) {
                standByThread = startStandByThread();
                return;
            }

            // Integer.valueOf throws when ORQA_RMI_PORT is absent or not numeric; the outer catch
            // logs it and premain returns without binding anything.
            Integer port = Integer.valueOf(System.getenv("ORQA_RMI_PORT"));
            String sessionName = System.getenv("ORQA_RMI_SESSION_NAME");
            // Both host objects must already be registered on this port before the proxy binds
            // itself.
            ILogCallback logCallback = (ILogCallback)RmiRegistryController.lookup("ORQA_RMI_LOG_CALLBACK", port);
            final IProxyCallBack callBacks = (IProxyCallBack)RmiRegistryController.lookup("ORQA_RMI_HOST_CLASS", port);
            final AutomationProxyImpl proxyRmi = new AutomationProxyImpl(sessionName, logCallback);
            RmiRegistryController.bind("ORQA_RMI_CLASS", port, proxyRmi);
            final boolean autoClose = Boolean.valueOf(System.getenv("ORQA_AUTO_CLOSE")).booleanValue();
            // Runs on its own thread, so premain can return while registration and, if enabled,
            // the wait for the host close are still blocking.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        callBacks.registerAttachment();
                        if (autoClose) {
                            callBacks.blockUntilHostCloses();
                            FileLogger.info("ORQA shutdown latch released.");
                            proxyRmi.shutdown(0);
                        }
                    }
                    catch (Throwable t) {
                        FileLogger.error(t);
                        FileLogger.info("RMI connection lost. Possibly unexpected ORQA shutdown.");
                        System.err.println(t);
                        proxyRmi.shutdown(0);
                    }
                }
            }).start();
        }
        catch (Throwable t) {
            // Errors are printed and logged but never propagate out of premain.
            System.err.println(t);
            FileLogger.error(t);
        }
    }

    private static Thread startStandByThread() {
        // Captured so the loop can tell when the thread that ran premain has finished.
        final Thread mainThread = Thread.currentThread();

        Thread standByThread = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    // Exits once the main thread is gone and this thread is the only one left. It
                    // is a daemon thread, so it does not keep the JVM alive.
                    if (!mainThread.isAlive() && Thread.getAllStackTraces().keySet().size() <= 1) {
                        break;
                    }
                    try {
                        // Polls once per second; an interrupt during the sleep ends the loop.
                        sleep(1000);
                        String arguments = System.getProperty("orqaStandbyAgentArguments");
                        if (arguments != null && !arguments.trim().isEmpty()) {
                            try {
                                attachToOrqa(arguments);
                            }
                            catch (Exception e) {
                                FileLogger.error(e);
                                // The arguments are decoded again here only to find the property
                                // name under which the error text is published for the attacher.
                                String errorPropertyName = ArgumentUtils.decodeArgs(arguments).get("--attachErrorProperty");
                                if (errorPropertyName != null) {
                                    System.setProperty(errorPropertyName, errorToString(e));
                                }
                            }
                            // Clearing the property stops the same arguments from being handled
                            // twice and releases the agentmain loop waiting for an empty value; it
                            // happens whether the attach succeeded or failed.
                            System.setProperty("orqaStandbyAgentArguments", "");
                        }
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        standByThread.setDaemon(true);
        standByThread.start();
        return standByThread;
    }

    public static void attachToOrqa(String arguments) throws Exception {
        Throwable error = null;
        Map<String,String> argMap = ArgumentUtils.decodeArgs(arguments);
        FileLogger.setLogFile(argMap.get("--logFile"));
        FileLogger.info("Agent started");
        FileLogger.info("Agent arguments: "+argMap);
        // Stays false unless "--attach" is present and the window check, if any, passes; both
        // outcomes are reported to the attacher.
        boolean attached = false;
        String attachFailureReason = null;
        try {
            if (argMap.containsKey("--attach")) {
                // A bad or missing port throws into the catch below and is reported through the
                // callback instead of being rethrown.
                Integer orqaPort = Integer.valueOf(argMap.get("--proxyRmiPort"));
                String sessionName = argMap.get("--sessionName");
                if (argMap.containsKey("--windowName")) {
                    String windowName = argMap.get("--windowName");
                    FileLogger.info("Available Windows: "+getWindowNames());
                    // The window name is a regex that must match a whole name (see hasWindow); an
                    // invalid pattern throws and is caught below.
                    attached = hasWindow(windowName);
                    if (attached) {
                        FileLogger.info("Matching window found");
                    }
                    else {
                        FileLogger.info("Matching window not found");
                        attachFailureReason = String.format("No windows match the expression: '%s'", windowName);
                    }
                }
                else {
                    // Without "--windowName", no window check is made and the attach goes ahead.
                    attached = true;
                }
                if (attached) {
                    ILogCallback logCallback = (ILogCallback)RmiRegistryController.lookup("ORQA_RMI_LOG_CALLBACK", orqaPort);
                    RmiRegistryController.bind("ORQA_RMI_CLASS", orqaPort, new AutomationProxyImpl(sessionName, logCallback));
                    FileLogger.info("Agent attached to ORQA");
                }
            }
        }
        catch (Throwable t) {
            error = t;
            FileLogger.error(t);
        }
        // Outside the try, so a missing or non-numeric "--attachCallbackPort" throws out of
        // attachToOrqa and the callback is never bound.
        Integer attachCallBackPort = Integer.valueOf(argMap.get("--attachCallbackPort"));
        // The callback carries the attached flag, the failure reason (set only for a window
        // mismatch) and any caught error.
        RmiRegistryController.bind("attachCallback", attachCallBackPort, new AttachCallbackImpl(attached, attachFailureReason, error));
        FileLogger.info("Attacher callback bound");
    }

    public static void agentmain(String agentArgument, Instrumentation instrumentation) throws Exception {
        try {
            setInstrumentation(instrumentation);
            if (System.getenv("ORQA_STANDBY_AGENT") != null) {
                System.setProperty("orqaStandbyAgentArguments", agentArgument);
                // Waits while the standby thread exists, is alive and has not cleared the
                // property; if premain never ran in standby mode, standByThread is null and the
                // method returns at once, leaving the arguments unconsumed.
                while (standByThread != null && standByThread.isAlive() && !System.getProperty("orqaStandbyAgentArguments").isEmpty()) {
                    Thread.sleep(1000);
                }
                return;
            }
            attachToOrqa(agentArgument);
        }
        catch (Throwable t) {
            // Failures, including those from attachToOrqa, are reported only through the system
            // property named by "--attachErrorProperty"; nothing is rethrown.
            String errorPropertyName = (ArgumentUtils.decodeArgs(agentArgument)).get("--attachErrorProperty");
            if (errorPropertyName != null) {
                System.setProperty(errorPropertyName, errorToString(t));
            }
        }
    }

    private static String errorToString(Throwable t) {
        StringBuilder result = new StringBuilder();
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            // The full stack trace text is the normal result.
            t.printStackTrace(printWriter);
            result.append(stringWriter);
        }
        catch (Throwable e) {
            Throwable root = e;
            while (root.getCause() != null && root.getCause() != root) {
                root = root.getCause();
            }
            // Fallback when printing the trace fails, for example
            // "java.lang.IllegalStateException:bad state" built from the original throwable.
            result.append(t.getClass().getCanonicalName()).append(":").append(t.getMessage());
        }
        return result.toString();
    }

    public static Integer getPid() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            String vmName = runtime.getName();
            // The runtime name usually has the form "pid@host"; for example "4242@box" gives 4242.
            if (vmName.matches("[0-9]+@.*")) {
                return Integer.valueOf(Integer.parseInt(vmName.substring(0, vmName.indexOf('@'))));
            }
            // Otherwise reads the "jvm" property and calls getProcessId through Reflection; any
            // exception makes the method return null.
            Object vmManagement = Reflection.getPropertyWithReflection(runtime, "jvm", false, null);
            return (Integer)Reflection.safeCall(vmManagement, "getProcessId");
        }
        catch (Exception e) {
            return null;
        }
    }

    public static boolean hasWindow(String windowName) {
        // Compiled on each call; matches() needs the whole name to match, so "Main" does not match
        // "Main Window" but "Main.*" does.
        Pattern namePattern = Pattern.compile(windowName);
        for (String window : getWindowNames()) {
            if (namePattern.matcher(window).matches()) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getWindowNames() {
        List<String> windowNames = new ArrayList<String>();
        try {
            // Only AWT and SWT are handled; any other detected type gives an empty list.
            AppType appType = AppType.getDetectedAppType();

            if (appType == AppType.AWT) {
                for (Window window : AwtTools.getWindows()) {
                    // Only Frames are listed, so other windows such as dialogs are skipped.
                    if (window instanceof Frame) {
                        AutomatableAwtComponent<?> automatable = AutomatableAwtComponent.automatableFromComponent(window, null);
                        String windowName;
                        windowName = automatable.getAttributeValue("title");
                        // An empty title falls back to the component name.
                        if (windowName.isEmpty()) {
                            windowName = automatable.getName();
                        }
                        windowNames.add(windowName);
                    }
                }
            }
            else if (appType == AppType.SWT) {
                windowNames.addAll(Swt.getWindowNames());
            }
        }
        catch (Exception e) {
            // Errors are logged remotely, and the names collected before the failure are still
            // returned.
            RemoteLogger.error(e);
        }
        return windowNames;
    }

    private static void setInstrumentation(Instrumentation instrumentation) {
        // The first instrumentation wins; a later call from premain or agentmain keeps the earlier
        // one.
        if (ProxyAgent.instrumentation != null) {
            return;
        }
        ProxyAgent.instrumentation = instrumentation;
        Reflection.setInstrumentation(instrumentation);
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

}
