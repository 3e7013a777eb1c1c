package org.nordador.orqa.automation.java.proxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.java.common.JavaProcessOutputConsumer;
import org.nordador.orqa.automation.java.common.JvmTools;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.RmiRegistryController;
import org.nordador.orqa.automation.java.common.logging.FileLogger;

/**
 * Launches Agents on Java Processes.
 * Java Processes listed in "--pidsToIgnore", and the launcher itself, are skipped.
 */
public class ProxyLauncher {
    /**
     * Both timeouts are in milliseconds: one bounds each single attach attempt, the other bounds
     * the wait for jps to finish.
     */
    private static final int VM_ATTACH_TIMEOUT = 6_000;
    private static final int JPS_TIMEOUT = 6_000;

    public static void main(String[] args) throws Exception {
        try {
            HashMap<String, String> argMap = ArgumentUtils.parseArgs(args);
            FileLogger.setLogFile(argMap.get("--logFile"));
            FileLogger.info("Attacher started");

            FileLogger.info("sun.arch.data.model: " + System.getProperty("sun.arch.data.model"));
            FileLogger.info("Arguments: " + argMap);

            if (argMap.containsKey("--architecture")) {
                String architecture = argMap.get("--architecture").toLowerCase();
                // sun.arch.data.model holds the JVM's bitness, for example "64". The architecture
                // argument only has to appear inside it, so "64" matches "64".
                if (!System.getProperty("sun.arch.data.model").toLowerCase().contains(architecture)) {
                    FileLogger.error(String.format("Attached was started with the wrong jvm, expected %s", architecture));
                    // Exit code 2 means "wrong JVM". It is kept apart from code 1, which means the
                    // attach failed.
                    System.exit(2);
                }
            }

            String agentJar = argMap.get("--agentJar");

            List<String> pidsToIgnore = new ArrayList<>();
            if (argMap.containsKey("--pidsToIgnore")) {
                // Entries are later compared as exact strings against the pid's toString(). An
                // entry with spaces around it, such as "123 ", will never match.
                pidsToIgnore.addAll(Arrays.asList(argMap.get("--pidsToIgnore").split(",")));
            }
            // The launcher is itself a JVM and shows up in the jps output, so it is skipped to
            // avoid attaching to itself.
            Integer launcherPid = ProxyAgent.getPid();
            if (launcherPid != null) {
                pidsToIgnore.add(launcherPid.toString());
            }

            // Listen for connections that confirm successful attach.
            FileLogger.info("Starting RMI Registry Controller");
            RmiRegistryController registryController = new RmiRegistryController();
            Integer attachCallbackPort = registryController.getRegistryPort();
            FileLogger.info("Attach callback port is " + attachCallbackPort);

            boolean success = false;

            // The map keeps insertion order, so the arguments are encoded in a fixed order. The
            // attach method adds more keys to this same map on every call.
            Map<String, String> agentArgs = new LinkedHashMap<>();
            agentArgs.put("--attachCallbackPort", attachCallbackPort.toString());

            if (argMap.containsKey("--attach")) {
                // Attach the agent
                agentArgs.put("--attach", null);
                agentArgs.put("--proxyRmiPort", argMap.get("--proxyRmiPort"));
                agentArgs.put("--sessionName", argMap.get("--sessionName"));

                if (argMap.containsKey("--pid")) {
                    // Attach to a specific application.
                    String pid = argMap.get("--pid");
                    AttachCallback attachCallBack = attach(pid, agentJar, agentArgs, attachCallbackPort, VM_ATTACH_TIMEOUT);
                    if (attachCallBack != null) {
                        success = attachCallBack.getAttachSucceeded();
                        // The callback is always bound under the same name, so it must be unbound
                        // before the next attach. Otherwise a later lookup could return this stale
                        // callback.
                        RmiRegistryController.unbind("attachCallback", attachCallbackPort);
                    }
                } else if (argMap.containsKey("--windowName")) {
                    agentArgs.put("--windowName", argMap.get("--windowName"));
                    Map<Integer, String> virtualMachines = jps();
                    // PIDs are tried in jps order, and the loop stops at the first successful
                    // attach. Because success is overwritten on each attempt, it reflects only the
                    // last one tried.
                    for (Integer pid : virtualMachines.keySet()) {
                        // Ignore any PIDs we were told to ignore
                        try {
                            if (pidsToIgnore.contains(pid.toString())) {
                                continue;
                            }
                            AttachCallback attachCallBack = attach(pid.toString(), agentJar, agentArgs, attachCallbackPort, VM_ATTACH_TIMEOUT);
                            if (attachCallBack != null) {
                                success = attachCallBack.getAttachSucceeded();
                                RmiRegistryController.unbind("attachCallback", attachCallbackPort);
                            }

                            if (success) {
                                // Only try to attach to one Java Process
                                break;
                            }
                        } catch (Throwable t) {
                            // Most errors are handled down in the attach method.  Don't let a failure on one
                            // PID stop us from processing the others.
                            t.printStackTrace();
                        }
                    }
                }
            } else if (argMap.containsKey("--appDetails")) {
                // Print details for every running JVM
                Map<Integer, String> virtualMachines = jps();
                for (Integer pid : virtualMachines.keySet()) {
                    // Ignore any PIDs we were told to ignore
                    if (pidsToIgnore.contains(pid.toString())) {
                        continue;
                    }
                    try {
                        AttachCallback attachCallBack = attach(pid.toString(), agentJar, agentArgs, attachCallbackPort, VM_ATTACH_TIMEOUT);
                        if (attachCallBack != null) {
                            List<String> windows = attachCallBack.getWindowNames();
                            String javaHome = attachCallBack.getJavaHome();
                            String workingDir = attachCallBack.getWorkingDir();

                            RmiRegistryController.unbind("attachCallback", attachCallbackPort);

                            System.out.println("pid:" + pid);
                            System.out.println("jvmPath:" + javaHome);
                            System.out.println("workingDirectory:" + workingDir);
                            for (String window : windows) {
                                System.out.println("window:" + window.replaceAll("[\r\n]", ""));
                            }
                        }
                    } catch (Throwable t) {
                        // Most errors are handled down in the attach method.  Don't let a failure on one
                        // PID stop us from processing the others.
                        t.printStackTrace();
                    }
                }
                // Details mode always reports success, even if no JVM could be attached.
                success = true;
            }

            registryController.stopRMIRegistry();
            // The process exits with 0 on success and 1 on failure, also when an exception is
            // thrown instead and control reaches the catch below.
            System.exit(success ? 0 : 1);
        } catch (Throwable t) {
            FileLogger.error(t);
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * This runs the real attach on a separate thread so that a hung attach cannot block the
     * launcher for more than the given timeout. On timeout the thread is left running and null is
     * returned, unless a result was already set.
     */
    private static AttachCallback attach(final String pid,
                                         final String agentJar,
                                         final Map<String, String> agentArgs,
                                         final int attachCallbackPort,
                                         long timeout) throws Throwable {
        final AtomicReference<AttachCallback> result = new AtomicReference<>();

        Thread attachThread = new Thread() {
            @Override
            public void run() {
                try {
                    result.set(attach(pid, agentJar, agentArgs, attachCallbackPort));
                } catch (Exception e) {
                    FileLogger.error(e);
                }
            }
        };

        attachThread.start();
        attachThread.join(timeout);
        if (attachThread.isAlive()) {
            FileLogger.error("Attach timed out for Java process with PID: " + pid);
        }
        return result.get();
    }

    private static AttachCallback attach(String pid,
                                         String agentJar,
                                         Map<String, String> agentArgs,
                                         int attachCallbackPort) {

        FileLogger.info("Attaching to Java Process with PID " + pid);
        FileLogger.info("Agent arguments: " + agentArgs);

        // The agent reports startup errors via a system property the attacher can read.
        String attachErrorPropertyName = "AGENT_MAIN_ERROR_" + new Date().getTime() / 1000;
        agentArgs.put("--attachErrorProperty", attachErrorPropertyName);

        // Each target pid gets its own child log file.
        agentArgs.put("--logFile", FileLogger.getChildLog("agent-pid-" + pid));

        String encodedArgs = ArgumentUtils.encodeArgs(agentArgs);
        Object vm = null;

        try {
            try {
                // The attach API is accessed through reflection
                Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
                vm = Reflection.staticCall(vmClass, "attach", String.class, pid);
                Reflection.call(vm, "loadAgent", String.class, agentJar, String.class, encodedArgs);

                FileLogger.info("Agent installed");
            } catch (Throwable e) {
                Throwable t = e;
                // Reflection wraps the attach API's exceptions, so the real cause is unwrapped
                // before its type and message are checked.
                if (t instanceof InvocationTargetException) {
                    t = ((InvocationTargetException)t).getTargetException();
                }
                String message = t.getMessage() != null ? t.getMessage().trim() : "";

                if (Reflection.instanceOfClass(t, "com.sun.tools.attach.AttachNotSupportedException")
                    && (message.contains("32") || message.contains("64"))) {
                    System.out.println("wrongArchitecture:" + pid);
                    FileLogger.warn(message);

                    return null;
                } else {
                    //Suppress expected exceptions
                    boolean expectedError = false;

                    if (Reflection.instanceOfClass(t, "com.sun.tools.attach.AgentLoadException")) {
                        // On Java versions above 10, an AgentLoadException whose message ends in
                        // "0" is treated as expected and is not logged.
                        if (JvmTools.getJavaMajorVersion() > 10 && message.endsWith("0")) {
                            expectedError = true;
                        }
                    }

                    if (t instanceof IOException) {
                        // On Java 10 and below, an IOException mentioning "int expected" is
                        // treated as expected and is not logged.
                        if (JvmTools.getJavaMajorVersion() <= 10 && message.contains("int expected")) {
                            expectedError = true;
                        }
                    }

                    if (!expectedError) {
                        FileLogger.error(t);
                    }
                }
            } finally {
                // The error property is read here, while vm is still attached, because the detach
                // happens later in the outer finally.
                String attachError = safeGetAttachErrorProperty(vm, attachErrorPropertyName);
                if (attachError != null) {
                    FileLogger.error("Agent error reported via system property: ");
                    FileLogger.error(attachError);
                }
            }

            // The agent should have connected to us on the port we asked it to.  Verify.
            AttachCallback attachCallback = (AttachCallback)RmiRegistryController.lookup("attachCallback", attachCallbackPort);
            // If AgentMain reported an error, report it here
            Throwable nonFatalError = attachCallback.getError();
            if (nonFatalError != null) {
                nonFatalError.printStackTrace();
                FileLogger.error("Agent error reported via RMI:");
                FileLogger.error(nonFatalError);
            }

            FileLogger.info(attachCallback.getAttachSucceeded() ? "Attach Successful" : "Attach Unsuccessful");
            if (attachCallback.getAttachFailureReason() != null) {
                FileLogger.info(attachCallback.getAttachFailureReason());
            }

            return attachCallback;
        } catch (Throwable t) {
            FileLogger.error(t);
            return null;
        } finally {
            // The detach runs on every path, including the early wrong-architecture return.
            safeDetachVm(vm);
        }
    }

    /**
     * Returns null when there is no attached VM, when the property is not set, or when reading it
     * fails.
     */
    private static String safeGetAttachErrorProperty(Object vm, String attachErrorProperty) {
        if (vm == null) {
            return null;
        }
        try {
            Properties systemProperties = (Properties) Reflection.call(vm, "getSystemProperties");
            Object error = systemProperties.get(attachErrorProperty);
            return error != null ? error.toString() : null;
        } catch (Throwable t) {
            FileLogger.error(t);
        }
        return null;
    }

    private static void safeDetachVm(Object vm) {
        if (vm == null) {
            return;
        }
        try {
            Reflection.call(vm, "detach");
        } catch (Throwable t) {
            FileLogger.error(t);
        }
    }

    private static File findJavaBinary(String name) throws IOException {
        // windows vs linux
        boolean windows = System.getProperty("os.name").toLowerCase().contains("win");
        File javaHome = new File(System.getProperty("java.home")).getCanonicalFile();
        List<File> candidateLocations = new ArrayList<>();
        // When java.home points at a JRE nested inside a JDK, tools such as jps live in the
        // parent's bin directory. That parent is therefore checked first.
        if (javaHome.getName().equalsIgnoreCase("jre")) {
            candidateLocations.add(new File(javaHome, "..").getCanonicalFile());
        }
        // and just in case we add this
        candidateLocations.add(javaHome);
        // now look for the binary
        for (File candidateLocation : candidateLocations) {
            // On Windows the binary name gets ".exe" added, for example "jps" becomes
            // "bin/jps.exe".
            File result = new File(candidateLocation, "bin/" + name + (windows ? ".exe" : ""));
            if (result.isFile()) {
                return result;
            }
        }
        throw new FileNotFoundException(
            String.format("Unable to find binary '%s' in java.home '%s'", name, javaHome)
        );
    }

    private static Map<Integer, String> jps() throws IOException, InterruptedException {
        File jps = findJavaBinary("jps");
        // The -l option prints one line per JVM, such as "1234 com.example.Main". The description
        // part may be empty.
        Process process = new ProcessBuilder().command(jps.getCanonicalPath(), "-l").start();
        JavaProcessOutputConsumer processConsumer = new JavaProcessOutputConsumer(process, true, false);
        processConsumer.awaitApplicationTermination(JPS_TIMEOUT);
        // Any output on stderr is treated as a failure, even if stdout contains usable lines.
        if (!processConsumer.getStdErr().trim().isEmpty()) {
            throw new IOException("Error running jps: " + processConsumer.getStdErr());
        }
        Map<Integer, String> result = new LinkedHashMap<>();
        for (String line : processConsumer.getStdOut().split("\n")) {
            line = line.trim();
            // Only lines that start with a pid are kept, so header or warning lines are skipped.
            if (line.matches("\\d+(\\s.*)?")) {
                String pid = line.split("\\s")[0];
                String description = line.substring(pid.length()).trim();
                result.put(Integer.parseInt(pid), description);
            }
        }
        return result;
    }
}
