package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.nordador.orqa.host.HostStandIn;

/**
 * The agent jar in child JVMs running the Swing example, driven by the host stand-in. ProxyLauncher is told to
 * ignore every process but the example, so it leaves other JVMs on the machine alone.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class ProxyAgentIT {

	/**
	 * The child runs on the same JVM as the test, which is why appDetailsListsTheExample can
	 * expect java.home as the jvmPath.
	 */
	private static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
	private static final List<String> EXAMPLE = Arrays.asList(JAVA, "-cp", "target/test-classes",
			"org.nordador.orqa.example.SwingExampleApp");

	@TempDir
	Path dir;
	private HostStandIn host;
	private Process app;

	@BeforeEach
	void host() throws Exception {
		host = new HostStandIn();
		// The file is appended to, so output from every launch in a test collects there.
		// launcher() points the output elsewhere only while it runs.
		host.output = Redirect.appendTo(dir.resolve("app.txt").toFile());
	}

	@AfterEach
	void close() throws Exception {
		host.close();
		if (app != null)
			app.destroyForcibly().waitFor();
	}

	@Test
	void launchedApplicationAnswersOverRmi() throws Exception {
		app = host.launch(EXAMPLE);
		List<String> windows = host.proxy.getWindowNames();
		// registerAttachment comes from premain, before the application's main shows its window
		for (int i = 0; windows.isEmpty() && i < 50; i++) {
			Thread.sleep(200);
			windows = host.proxy.getWindowNames();
		}
		assertEquals(Collections.singletonList("Swing Example"), windows);
	}

	@Test
	void terminateEndsApplicationWithStatus() throws Exception {
		app = host.launch(EXAMPLE);
		// blockUntilAppCloses blocks until the application ends, so it runs on its own thread
		// while this one calls terminate.
		FutureTask<Void> blocked = new FutureTask<Void>(() -> {
			host.proxy.blockUntilAppCloses();
			return null;
		});
		new Thread(blocked).start();
		// Gives the blocking call time to reach the application before terminate ends it.
		Thread.sleep(1000);
		host.proxy.terminate(3);
		assertTrue(app.waitFor(20, TimeUnit.SECONDS));
		assertEquals(3, app.exitValue());
		// Either a normal return or an UnmarshalException cause passes; any other failure fails
		// the test.
		try {
			blocked.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// released, but the JVM may exit before the reply is written
			assertTrue(e.getCause() instanceof UnmarshalException, e.toString());
		}
	}

	@Test
	void appDetailsListsTheExample() throws Exception {
		app = new ProcessBuilder(EXAMPLE).redirectErrorStream(true).redirectOutput(host.output).start();
		String details = awaitWindow();
		// The working directory is the test JVM's own, because the ProcessBuilder does not set
		// one.
		assertTrue(details.contains("pid:" + app.pid() + "\njvmPath:" + System.getProperty("java.home")
				+ "\nworkingDirectory:" + new File("").getAbsolutePath() + "\nwindow:Swing Example\n"), details);
	}

	@Test
	void attachByWindowNameNeedsAMatchingWindow() throws Exception {
		app = new ProcessBuilder(EXAMPLE).redirectErrorStream(true).redirectOutput(host.output).start();
		awaitWindow();
		assertEquals(1, launcher(true, "--windowName", "Nothing.*"));
		assertTrue(output().contains("No windows match the expression: 'Nothing.*'"), output());
		assertEquals(0, launcher(true, "--windowName", "Swing.*"));
		assertEquals(app.pid(), host.proxy.getPid());
	}

	@Test
	void standbyAgentTakesArgumentsFromALaterAttach() throws Exception {
		app = host.start(EXAMPLE, Collections.singletonMap("ORQA_STANDBY_AGENT", "true"));
		Thread.sleep(2000); // the JVM must be up before anything attaches to it
		assertEquals(0, launcher(true, "--pid", String.valueOf(app.pid())));
		assertEquals(app.pid(), host.proxy.getPid());
	}

	@Test
	void standbyAgentLetsAnApplicationEndWhenItsMainEnds() throws Exception {
		// the JVM's main prints the version and ends
		app = host.start(Arrays.asList(JAVA, "-version"), Collections.singletonMap("ORQA_STANDBY_AGENT", "true"));
		assertTrue(app.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	void launcherThatFailsExitsWithFailure() throws Exception {
		// --architecture without a value
		assertEquals(1, host.launcher(Collections.singletonList("--architecture")));
	}

	/** Runs ProxyLauncher (with --attach through the host) and gives its exit status; its output is in output(). */
	private int launcher(boolean attach, String... arguments) throws Exception {
		List<String> withIgnored = new ArrayList<String>(Arrays.asList(arguments));
		withIgnored.add("--pidsToIgnore");
		// Every process but the example is listed as a comma-separated pid list, the test JVM
		// included.
		withIgnored.add(ProcessHandle.allProcesses().filter(p -> p.pid() != app.pid())
				.map(p -> String.valueOf(p.pid())).collect(Collectors.joining(",")));
		Redirect appOutput = host.output;
		// Redirect.to truncates the file, so output() sees only this run. The finally block puts
		// back the append target so later launches still go to app.txt.
		host.output = Redirect.to(dir.resolve("launcher.txt").toFile());
		try {
			return attach ? host.attach(withIgnored) : host.launcher(withIgnored);
		} finally {
			host.output = appOutput;
		}
	}

	private String output() throws Exception {
		return new String(Files.readAllBytes(dir.resolve("launcher.txt")), StandardCharsets.UTF_8);
	}

	/** Runs --appDetails until it lists the example's window and gives that output. */
	private String awaitWindow() throws Exception {
		Thread.sleep(1000); // the JVM must be up before anything attaches to it
		for (int i = 0; i < 30; i++) {
			// Each pass rewrites launcher.txt. A failing launcher fails the test at once.
			assertEquals(0, launcher(false, "--appDetails"));
			if (output().contains("window:Swing Example"))
				return output();
			assertTrue(app.isAlive(), "the example ended");
			Thread.sleep(500);
		}
		// After 30 tries, at 500 ms apart, the last output is returned so the caller's assertion
		// shows it.
		return output();
	}
}
