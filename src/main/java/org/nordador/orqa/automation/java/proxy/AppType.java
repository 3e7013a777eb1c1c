package org.nordador.orqa.automation.java.proxy;

import java.lang.reflect.Field;

import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AwtTools;
import org.nordador.orqa.automation.java.proxy.automatable.swt.Swt;

/**
 * The UI toolkit of the application the agent runs in.
 */
public enum AppType {
    AWT,
    SWT;

    private static final long RECHECK_INTERVAL = 1000;

    private static volatile AppType detectedAppType;
    /**
     * Guarded by the AppType.class lock; only detectedAppType is read outside it.
     */
    private static long lastCheckTime;

    /**
     * SWT once the application's SWT classes are found and its Display exists; AWT otherwise.
     * Either result is kept for good once it is certain: SWT when detected, AWT once an AWT window
     * exists. Until then AWT is returned and the check is repeated at most once a second, since an
     * SWT application may create its Display after the agent has started.
     */
    public static AppType getDetectedAppType() {
        // Fast path without locking once detection has settled; volatile makes the settled value
        // visible to every thread.
        AppType appType = detectedAppType;
        if (appType != null) {
            return appType;
        }
        synchronized (AppType.class) {
            long now = System.currentTimeMillis();
            // Between rechecks callers just get AWT, e.g. a call 400 ms after a check skips
            // detection.
            if (detectedAppType == null && now - lastCheckTime >= RECHECK_INTERVAL) {
                lastCheckTime = now;
                if (Swt.init() && hasSwtDisplay()) {
                    detectedAppType = SWT;
                }
                else if (!AwtTools.getWindows().isEmpty()) {
                    detectedAppType = AWT;
                }
            }
            return detectedAppType != null ? detectedAppType : AWT;
        }
    }

    /**
     * Reads the Display.Default field rather than calling Display.getDefault(), which would create
     * a Display on the calling thread when the application has none yet.
     */
    private static boolean hasSwtDisplay() {
        try {
            Field defaultDisplay = Reflection.getDeclaredField(Swt.DISPLAY_CLASS, "Default");
            return defaultDisplay.get(null) != null;
        }
        catch (Exception e) {
            RemoteLogger.error(e);
            return false;
        }
    }
}
