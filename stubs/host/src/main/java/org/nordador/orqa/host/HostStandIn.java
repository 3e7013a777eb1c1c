// Stands in for the controlling test tool (the host), which is not part of this project. It starts a
// registry with the host's callbacks, gets the agent into the application, then calls the IAutomationProxy
// methods typed on standard input (one call a line, until end of input) and prints what they return and
// what the agent calls back.
//   [options] launch <application command...>   the command with -javaagent and the ORQA_* environment
//   [options] attach <ProxyLauncher arguments...> e.g. attach --windowName 'Swing.*'  or  attach --pid 1234
//   options: --agentJar (target/orqa-agent.jar) --sessionName (host) --autoClose (true) --logFile (none)
// A typed argument is read by its parameter's type: null, a number, true/false, an enum constant, a string
// ("quoted" when it holds spaces), a,b,c for String[], new for a fresh UUID, $N for the node of an earlier
// result, and any word (e.g. receiver) for the host's own node capture or event receiver.
package org.nordador.orqa.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.ServerException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.INodeCaptureReceiver;
import org.nordador.orqa.automation.java.common.IProxyCallBack;
import org.nordador.orqa.automation.java.common.IRemoteEventReceiver;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.automation.java.common.RMILoopbackSocketFactory;
import org.nordador.orqa.automation.java.common.RmiRegistryController;
import org.nordador.orqa.automation.java.common.logging.ILogCallback;

public class HostStandIn implements InvocationHandler {

	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

	private final RmiRegistryController registry = new RmiRegistryController();
	/** One remote object serves all four callback interfaces, through invoke below. */
	private final Remote callbacks = (Remote) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
			ILogCallback.class, IProxyCallBack.class, INodeCaptureReceiver.class, IRemoteEventReceiver.class }, this);
	private final CountDownLatch attached = new CountDownLatch(1);
	private final CountDownLatch closing = new CountDownLatch(1);
	private final UUID receiverId = UUID.randomUUID();
	private final List<ProxyNodeReference> nodes = new ArrayList<ProxyNodeReference>();

	public String agentJar = new File("target/orqa-agent.jar").getAbsolutePath();
	public String sessionName = "host";
	public boolean autoClose = true;
	public String logFile;
	/** Where the application's and ProxyLauncher's output goes. */
	public Redirect output = Redirect.INHERIT;
	public IAutomationProxy proxy;

	public HostStandIn() throws Exception {
		RMILoopbackSocketFactory sockets = new RMILoopbackSocketFactory();
		UnicastRemoteObject.exportObject(callbacks, 0, sockets, sockets);
		RmiRegistryController.bind("ORQA_RMI_LOG_CALLBACK", registry.getRegistryPort(), callbacks);
	}

	/** Starts command with the agent, its first word being the java binary. */
	public Process start(List<String> command, Map<String, String> environment) throws Exception {
		List<String> withAgent = new ArrayList<String>(command);
		withAgent.add(1, "-javaagent:" + agentJar);
		ProcessBuilder builder = new ProcessBuilder(withAgent).redirectErrorStream(true).redirectOutput(output);
		builder.environment().putAll(environment);
		if (logFile != null)
			builder.environment().put("--logFile", logFile); // the name premain reads
		return builder.start();
	}

	public Process launch(List<String> command) throws Exception {
		RmiRegistryController.bind("ORQA_RMI_HOST_CLASS", registry.getRegistryPort(), callbacks);
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("ORQA_RMI_PORT", String.valueOf(registry.getRegistryPort()));
		environment.put("ORQA_RMI_SESSION_NAME", sessionName);
		environment.put("ORQA_AUTO_CLOSE", String.valueOf(autoClose));
		Process application = start(command, environment);
		while (!attached.await(1, TimeUnit.SECONDS))
			if (!application.isAlive())
				throw new IllegalStateException("The application ended with status " + application.exitValue());
		proxy = (IAutomationProxy) RmiRegistryController.lookup("ORQA_RMI_CLASS", registry.getRegistryPort());
		return application;
	}

	/** Runs ProxyLauncher with arguments, --agentJar and --logFile; returns its exit status. */
	public int launcher(List<String> arguments) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-jar", agentJar, "--agentJar", agentJar));
		if (logFile != null)
			command.addAll(Arrays.asList("--logFile", logFile));
		command.addAll(arguments);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start().waitFor();
	}

	public int attach(List<String> arguments) throws Exception {
		List<String> attach = new ArrayList<String>(Arrays.asList("--attach", "--proxyRmiPort",
				String.valueOf(registry.getRegistryPort()), "--sessionName", sessionName));
		attach.addAll(arguments);
		int status = launcher(attach);
		if (status == 0)
			proxy = (IAutomationProxy) RmiRegistryController.lookup("ORQA_RMI_CLASS", registry.getRegistryPort());
		return status;
	}

	/** Releases the agent's blockUntilHostCloses and drops the registry. */
	public void close() throws Exception {
		closing.countDown();
		UnicastRemoteObject.unexportObject(callbacks, true);
		registry.stopRMIRegistry();
	}

	/** The agent's calls to the callbacks. */
	@Override
	public Object invoke(Object self, Method method, Object[] args) throws Exception {
		String name = method.getName();
		if (name.equals("hashCode"))
			return System.identityHashCode(self);
		if (name.equals("equals"))
			return self == args[0];
		if (name.equals("toString"))
			return "host callbacks";
		if (name.equals("getId"))
			return receiverId;
		if (name.equals("registerAttachment"))
			attached.countDown();
		else if (name.equals("blockUntilHostCloses"))
			closing.await();
		else if (name.equals("log"))
			System.out.println("log " + args[0] + ": " + args[1]);
		else
			System.out.println(name + " " + show(Arrays.asList(args)));
		return null;
	}

	/** Runs one typed call and gives what to print. */
	public String call(String line) throws Exception {
		List<String> words = new ArrayList<String>();
		Matcher word = Pattern.compile("\"[^\"]*\"|\\S+").matcher(line);
		while (word.find())
			words.add(word.group());
		for (Method method : IAutomationProxy.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(words.get(0)) || types.length != words.size() - 1)
				continue;
			try {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = argument(words.get(i + 1), types[i]);
				Object result = method.invoke(proxy, args);
				return method.getReturnType() == void.class ? "ok" : result(result);
			} catch (InvocationTargetException e) {
				// RMI wraps a RemoteException thrown by the agent (JavaAppException) in a ServerException
				Throwable error = e.getCause() instanceof ServerException ? e.getCause().getCause() : e.getCause();
				return "error: " + error;
			} catch (Exception e) {
				return "error: " + e;
			}
		}
		StringBuilder calls = new StringBuilder("unknown call; the calls are:");
		for (Method method : IAutomationProxy.class.getMethods()) {
			List<String> types = new ArrayList<String>();
			for (Class<?> type : method.getParameterTypes())
				types.add(type.getSimpleName());
			calls.append("\n  ").append(method.getName()).append(types);
		}
		return calls.toString();
	}

	private Object argument(String word, Class<?> type) throws Exception {
		if (word.length() > 1 && word.startsWith("\"") && word.endsWith("\""))
			word = word.substring(1, word.length() - 1);
		else if (word.equals("null"))
			return null;
		if (type == ProxyNodeReference.class)
			return nodes.get(Integer.parseInt(word.substring(1)) - 1);
		if (type == UUID.class)
			return word.equals("new") ? UUID.randomUUID() : UUID.fromString(word);
		if (type == String[].class)
			return word.split(",");
		if (type.isInstance(callbacks))
			return callbacks;
		if (type == String.class)
			return word;
		// numbers, booleans and enum constants
		return MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, word);
	}

	/** Lists, arrays and maps element by element, one a line. */
	private String result(Object value) throws Exception {
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		if (value instanceof Map)
			value = ((Map<?, ?>) value).entrySet();
		if (!(value instanceof Collection))
			return show(value);
		StringBuilder text = new StringBuilder(((Collection<?>) value).size() + " items");
		for (Object element : (Collection<?>) value)
			text.append("\n  ").append(show(element));
		return text.toString();
	}

	/** Nodes get the next handle $N and show their node name; byte[] shows its length. */
	private String show(Object value) throws Exception {
		if (value instanceof ProxyNodeReference) {
			nodes.add((ProxyNodeReference) value);
			Field nodeName = ProxyNodeReference.class.getDeclaredField("nodeName");
			nodeName.setAccessible(true);
			return "$" + nodes.size() + " " + nodeName.get(value);
		}
		if (value instanceof byte[])
			return "byte[" + ((byte[]) value).length + "]";
		if (value instanceof Object[])
			value = Arrays.asList((Object[]) value);
		if (value instanceof Map.Entry)
			return show(((Map.Entry<?, ?>) value).getKey()) + "=" + show(((Map.Entry<?, ?>) value).getValue());
		if (value instanceof Collection) {
			List<String> elements = new ArrayList<String>();
			for (Object element : (Collection<?>) value)
				elements.add(show(element));
			return elements.toString();
		}
		return String.valueOf(value);
	}

	public static void main(String[] args) throws Exception {
		HostStandIn host = new HostStandIn();
		int i = 0;
		for (; args[i].startsWith("--"); i += 2) {
			if (args[i].equals("--agentJar"))
				host.agentJar = new File(args[i + 1]).getAbsolutePath();
			else if (args[i].equals("--sessionName"))
				host.sessionName = args[i + 1];
			else if (args[i].equals("--autoClose"))
				host.autoClose = Boolean.parseBoolean(args[i + 1]);
			else if (args[i].equals("--logFile"))
				host.logFile = new File(args[i + 1]).getAbsolutePath();
		}
		List<String> rest = Arrays.asList(args).subList(i + 1, args.length);
		Process application = null;
		if (args[i].equals("launch")) {
			application = host.launch(rest);
		} else {
			int status = host.attach(rest);
			if (status != 0) {
				System.out.println("attach failed, ProxyLauncher exit status " + status);
				System.exit(status);
			}
		}
		System.out.println("connected to ORQA_RMI_CLASS, session " + host.sessionName + "; type calls, end with end of input");
		boolean console = System.console() != null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty())
				continue;
			if (!console)
				System.out.println("> " + line);
			System.out.println(host.call(line.trim()));
		}
		host.close();
		// With auto-close the application ends once blockUntilHostCloses returns.
		if (application != null && host.autoClose)
			application.waitFor(10, TimeUnit.SECONDS);
		System.exit(0);
	}
}
