package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.OperationTimeoutException;
import org.nordador.orqa.xpath.XPathWaitType;

/** Session calls, operation timeouts and cancelling. */
class SessionTest extends SwingSession {

	@Test
	void sessionReportsItsProcess() throws Exception {
		assertTrue(proxy.isSessionAlive());
		// The proxy runs in this JVM, so its pid and working directory must be the test process's
		// own.
		assertEquals(ProcessHandle.current().pid(), proxy.getPid());
		assertEquals(System.getProperty("user.dir"), proxy.getWorkingDirectory());
		proxy.cancelOperation(UUID.randomUUID()); // an unknown operation is ignored
	}

	@Test
	void operationPastItsTimeoutFailsAndFreesTheUiThread() throws Exception {
		long start = System.currentTimeMillis();
		// the query alone would poll on the UI thread for up to 5 s
		assertThrows(OperationTimeoutException.class, () -> proxy.getNodesFromXPath(null, "//Missing", false, null, 300L));
		// This read succeeding shows that the timed-out query no longer holds the UI thread.
		assertEquals("Paris", proxy.getValue(null, "//Row[2]/Cell[3]", null, null));
		// The 3000 ms bound is under the 5 s poll, so it was the 300 ms timeout that ended the
		// query.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	void cancelledOperationEndsWithInterruptedException() throws Exception {
		final UUID id = UUID.randomUUID();
		ExecutorService host = Executors.newSingleThreadExecutor();
		Future<?> wait = host.submit(() -> {
			// The 30 s wait on a node that never appears can end inside the 10 s loop only by
			// being cancelled.
			proxy.waitForTarget(null, "//Missing", 30, XPathWaitType.EXIST, null, id);
			return null;
		});
		// the operation is cancellable only once it has registered its id, so cancel until it ends
		long deadline = System.currentTimeMillis() + 10000;
		while (!wait.isDone() && System.currentTimeMillis() < deadline) {
			proxy.cancelOperation(id);
			try {
				// The 50 ms wait keeps the loop repeating the cancel until the operation has
				// registered its id.
				wait.get(50, TimeUnit.MILLISECONDS);
			} catch (TimeoutException | ExecutionException e) {
				// checked below
			}
		}
		host.shutdown();
		ExecutionException e = assertThrows(ExecutionException.class, wait::get);
		// The cause is the proxy's JavaAppException, which names the exception it wraps.
		assertEquals("InterruptedException", ((JavaAppException) e.getCause()).getExceptionClassDisplayName());
	}
}
