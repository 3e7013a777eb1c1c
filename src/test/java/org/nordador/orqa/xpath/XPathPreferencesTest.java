package org.nordador.orqa.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page in its host: the stand-in stubs/eclipse-host (built by the root build before the tests) runs the page
 * under Equinox, toggles its checkbox and presses OK; each start is a fresh JVM and framework on the same
 * instance area.
 */
class XPathPreferencesTest {

	@Test
	void toggledCheckboxIsSavedAndReadBackOnTheNextStart(@TempDir Path work) throws Exception {
		// The first start reads the default true and unchecks the box on OK. The second start must
		// read back false, which shows the value survived into a new JVM through the shared work
		// folder.
		assertEquals(Arrays.asList("opened: xpath.optimize=true checkbox=true", "closed: xpath.optimize=false"),
				host(work, 1));
		assertEquals(Arrays.asList("opened: xpath.optimize=false checkbox=false", "closed: xpath.optimize=true"),
				host(work, 2));
	}

	/** The lines the stand-in prints about the page; its other output goes to a file. */
	private static List<String> host(Path work, int start) throws Exception {
		File out = work.resolve("host-" + start + ".log").toFile();
		// The jar and class paths are relative, and the child inherits the working folder, so the
		// test must run from the project root.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", "stubs/eclipse-host/target/eclipse-host.jar", "target/classes", work.toString(), "--toggle-ok")
				.redirectErrorStream(true).redirectOutput(out).start();
		// The wait is bounded so that a hung host fails the test. destroyForcibly ends a hung
		// process and does nothing to one that has exited.
		boolean exited = process.waitFor(2, TimeUnit.MINUTES);
		process.destroyForcibly();
		List<String> lines = Files.readAllLines(out.toPath());
		// exitValue is called only after the process has exited, thanks to the short-circuit; the
		// message carries the host's whole log.
		assertTrue(exited && process.exitValue() == 0, String.join("\n", lines));
		return lines.stream().filter(l -> l.startsWith("opened:") || l.startsWith("closed:")).collect(Collectors.toList());
	}

}
