package org.nordador.orqa.automation.java.proxy;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.swt.Swt;

/**
 * Used to interact with the UI Thread.
 */
public class UiThreadJobManager {
    private static JobQueue jobQueue;
    private static Object jobQueueLock = new Object();

    public static void asyncRunOnUiThread(Runnable runnable) {
        // While a pause is in progress the UI thread is blocked inside JobQueue.run. Jobs must go
        // to that queue, or they would never run.
        synchronized (jobQueueLock) {
            if (UiThreadJobManager.jobQueue != null) {
                UiThreadJobManager.jobQueue.addJob(runnable);
                return;
            }
        }

        AppType appType = AppType.getDetectedAppType();
        if (appType == AppType.SWT) {
            try {
                Swt.asyncExecuteOnDisplayThread(runnable);
                return;
            } catch (LinkageError e) {
                RemoteLogger.error(e);
            }
        }
        // Swing is used when the app is not SWT, and also when the SWT classes fail to link.
        SwingUtilities.invokeLater(runnable);
    }

    public static boolean isUiThread() {
        AppType appType = AppType.getDetectedAppType();
        if (appType == AppType.SWT) {
            try {
                return Swt.isDisplayThread();
            } catch (LinkageError e) {
                RemoteLogger.error(e);
            }
        }
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * Callers use this before actions that block, since blocking the UI thread would freeze the
     * application.
     */
    public static void assertNotUIThread() {
        if (UiThreadJobManager.isUiThread()) {
            throw new RuntimeException("This action cannot be run from the UI thread.");
        }
    }

    /**
     * Runs the external job on a new thread while pausing the UI thread.  A UI Thread JobQueue is installed so that
     * jobs passed to asyncRunOnUiThread in the meantime are still executed on the UI thread.
     *
     * @param externalJobTimeout How long to wait for the external job before giving up.  We need to time out so that
     *                           we don't get stuck in our own JobQueue if the job never finishes.
     */
    public static void pauseUiThreadForExternalJob(Runnable externalJob, final long externalJobTimeout) {
        // This must be called on the UI thread, and only one pause may be active at a time. A
        // nested or concurrent pause throws.
        final JobQueue jobQueue = new JobQueue(externalJobTimeout);
        synchronized (jobQueueLock) {
            if (!isUiThread()) {
                throw new RuntimeException("This operation must be called from the UI Thread");
            }
            if (UiThreadJobManager.jobQueue != null) {
                throw new RuntimeException("Invalid UI Thread Job Queue State");
            }
            UiThreadJobManager.jobQueue = jobQueue;
        }
        // Kick off the external job
        final Thread externalJobThread = new Thread(externalJob);
        externalJobThread.start();

        // This thread will unlock the UI Thread when the external job is done.
        Thread externalJobMonitor = new Thread() {
            @Override
            public void run() {
                try {
                    externalJobThread.join(externalJobTimeout);
                } catch (InterruptedException e) {
                    // Proceed even if interrupted.
                }
                if (externalJobThread.isAlive()) {
                    // An external job that overruns the timeout is interrupted. It is not waited
                    // on again after that.
                    externalJobThread.interrupt();
                }
                synchronized (jobQueueLock) {
                    // Remove the job queue so that future calls to asyncRunOnUiThread go back to the UI toolkit
                    try {
                        // Stopping enqueues the terminator, which makes the UI thread return from
                        // jobQueue.run below.
                        UiThreadJobManager.jobQueue.stop();
                    } catch (Exception e) {
                        RemoteLogger.error(e);
                    }
                    UiThreadJobManager.jobQueue = null;
                }
            }
        };
        externalJobMonitor.start();

        // Block our UI Thread, running queued jobs, until the queue is stopped
        jobQueue.run();
    }

    private static class JobQueue implements Runnable {
        /**
         * The terminator is compared by identity, so no real job can be mistaken for it.
         */
        private static final Object QUEUE_TERMINATOR = new Object();
        private LinkedBlockingQueue<Object> jobs = new LinkedBlockingQueue<>();
        private final long jobTimeout;

        public JobQueue(long jobTimeout) {
            this.jobTimeout = jobTimeout;
        }

        @Override
        public void run() {
            Object job = null;
            try {
                // Jobs run in the order they were queued, and the loop ends only when the
                // terminator is polled; a poll that times out gives null and polls again.
                while ((job = jobs.poll(jobTimeout, TimeUnit.MILLISECONDS)) != QUEUE_TERMINATOR) {
                    if (job != null) {
                        ((Runnable)job).run();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void stop() {
            try {
                jobs.put(QUEUE_TERMINATOR);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void addJob(Runnable runnable) {
            try {
                jobs.put(runnable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
