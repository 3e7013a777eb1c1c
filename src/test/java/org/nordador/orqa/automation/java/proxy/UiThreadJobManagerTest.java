package org.nordador.orqa.automation.java.proxy;

import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The UI thread paused while a receiver is called. */
class UiThreadJobManagerTest {

	@Test
	void pauseWhoseQueueIsStoppedLateStillEndsWithoutAJob() throws Exception {
		// Reflection reads the private static lock by its field name, so renaming the field breaks
		// this test.
		Field lockField = UiThreadJobManager.class.getDeclaredField("jobQueueLock");
		lockField.setAccessible(true);
		final Object lock = lockField.get(null);
		// A slow receiver call that holds the lock past the timeout keeps the monitor from stopping the queue, so
		// the paused UI thread's wait for a job times out first.
		final Runnable slowCall = () -> {
			synchronized (lock) {
				long end = System.currentTimeMillis() + 500;
				while (System.currentTimeMillis() < end) {
					Thread.onSpinWait();
				}
			}
		};
		// The 100 ms pause timeout is shorter than the 500 ms the slow call holds the lock.
		// Returning at all shows that the pause ended without a job.
		SwingUtilities.invokeAndWait(() -> UiThreadJobManager.pauseUiThreadForExternalJob(slowCall, 100));
	}
}
