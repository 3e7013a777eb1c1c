package org.nordador.orqa.automation.java.proxy;

import java.awt.Rectangle;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;

/**
 * An automatable with the point on it that an event is aimed at; x and y are offsets from the
 * automatable's own top-left corner, the same offsets Automatable.click takes.
 */
public class AutomationTarget {

    private final Automatable automatable;
    private final int x;
    private final int y;

    /**
     * Aims at the centre of the automatable, so a click recorded or replayed from this target
     * lands inside it. If its bounds cannot be read the offset is (0, 0).
     */
    public AutomationTarget(Automatable automatable) {
        this.automatable = automatable;
        Rectangle bounds = null;
        try {
            bounds = automatable.getComponentRelativeBounds();
        }
        catch (JavaAppException e) {
            RemoteLogger.error(e);
        }
        // Integer division rounds down, e.g. bounds of 81 x 25 give the offset (40, 12).
        this.x = bounds != null ? bounds.width / 2 : 0;
        this.y = bounds != null ? bounds.height / 2 : 0;
    }

    /**
     * The offsets are kept as given and are not checked against the bounds.
     */
    public AutomationTarget(Automatable automatable, int x, int y) {
        this.automatable = automatable;
        this.x = x;
        this.y = y;
    }

    public Automatable getAutomatable() {
        return automatable;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
