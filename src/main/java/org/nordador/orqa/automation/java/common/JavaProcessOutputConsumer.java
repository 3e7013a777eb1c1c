package org.nordador.orqa.automation.java.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/**
 * Reads a process's stdout and stderr to their end on two daemon threads, so the process never
 * blocks on a full pipe. Output is kept line by line, each line ending in '\n'.
 */
public class JavaProcessOutputConsumer {

	private final Process process;
	/**
	 * StringBuffer because the reader threads append while other threads may call getStdOut or
	 * getStdErr.
	 */
	private final StringBuffer stdOut = new StringBuffer();
	private final StringBuffer stdErr = new StringBuffer();
	private final Thread stdOutReader;
	private final Thread stdErrReader;

	/**
	 * @param captureOutput keep the output for getStdOut and getStdErr; otherwise it is discarded
	 *            and both return ""
	 * @param echoOutput also copy each line to this JVM's System.out or System.err
	 */
	public JavaProcessOutputConsumer(Process process, boolean captureOutput, boolean echoOutput) {
		this.process = process;
		stdOutReader = startReader(process.getInputStream(), captureOutput ? stdOut : null,
				echoOutput ? System.out : null);
		stdErrReader = startReader(process.getErrorStream(), captureOutput ? stdErr : null,
				echoOutput ? System.err : null);
	}

	private static Thread startReader(final InputStream stream, final StringBuffer capture, final PrintStream echo) {
		Thread reader = new Thread() {
			public void run() {
				// The platform default charset decodes the output; closing the reader also closes
				// the process stream.
				try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream))) {
					String line;
					while ((line = lines.readLine()) != null) {
						if (capture != null) {
							capture.append(line).append('\n');
						}
						if (echo != null) {
							echo.println(line);
						}
					}
				} catch (IOException e) {
					// The stream was closed; what was read so far is kept.
				}
			}
		};
		// As daemons, these threads never keep this JVM alive when the process outlives it.
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	/**
	 * Waits up to millis for the process to exit and then, up to millis again, for its output to be
	 * read to the end. A process still running is left running.
	 *
	 * @return whether the process exited in time
	 */
	public boolean awaitApplicationTermination(long millis) throws InterruptedException {
		if (!process.waitFor(millis, TimeUnit.MILLISECONDS)) {
			return false;
		}
		// Each join waits up to millis, so the whole call can take up to three times millis, e.g.
		// 3 s for 1000.
		stdOutReader.join(millis);
		stdErrReader.join(millis);
		return true;
	}

	public String getStdOut() {
		return stdOut.toString();
	}

	public String getStdErr() {
		return stdErr.toString();
	}
}
