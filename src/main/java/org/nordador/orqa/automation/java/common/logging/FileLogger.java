package org.nordador.orqa.automation.java.common.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Local log of the launcher and the agent. Each message is appended to the log file as one
 * timestamped entry; with no log file (or when writing fails) it goes to stderr instead. Nothing
 * here throws.
 */
public class FileLogger {

	private static File logFile;

	/**
	 * @param path the file to append to, or null to log to stderr
	 */
	public static synchronized void setLogFile(String path) {
		logFile = path != null ? new File(path) : null;
	}

	/**
	 * @return the path of a log named name + ".log" in the log file's directory, or null when there
	 *         is no log file
	 */
	public static synchronized String getChildLog(String name) {
		// For "agent" and a log file app.log this gives agent.log beside it, always as an absolute
		// path.
		return logFile != null ? new File(logFile.getAbsoluteFile().getParentFile(), name + ".log").getPath() : null;
	}

	public static void info(String message) {
		log("INFO", message);
	}

	public static void warn(String message) {
		log("WARN", message);
	}

	public static void error(String message) {
		log("ERROR", message);
	}

	public static void error(Throwable t) {
		log("ERROR", stackTrace(t));
	}

	static synchronized void log(String level, String message) {
		// The time is local time; %n ends each entry with the platform line separator.
		String entry = String.format("%s %s %s%n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()),
				level, message);
		if (logFile != null) {
			// Opened per entry, so several processes can append to the same file.
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
				writer.write(entry);
				return;
			} catch (IOException e) {
				// falls back to stderr
			}
		}
		// Reached with no log file or after a failed write.
		System.err.print(entry);
	}

	static String stackTrace(Throwable t) {
		StringWriter stackTrace = new StringWriter();
		t.printStackTrace(new PrintWriter(stackTrace));
		// trim drops the trailing line break, since log adds its own.
		return stackTrace.toString().trim();
	}
}
