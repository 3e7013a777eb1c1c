package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.nordador.orqa.automation.java.common.Reflection;

/**
 * Makes it easier to handle SWT event.
 */
@SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
public class ExtendedSwtObjectGenerator {

    /**
     * @param widget the widget that the event occurred in
     * @param item the item that the event occurred in
     * @param display the display that the event occurred in
     * @param type the type of the event
     * @param stateMask the state of the keyboard modifier keys and mouse buttons
     * @param keyCode the key code of the key
     * @param character the key character or 0 depending on the key
     * @param button button identifier
     * @param x the x coordinate of the event
     * @param y the y coordinate of the event
     * @return a new {@link InjectedEvent}
     */
    public static InjectedEvent newEvent(final Widget widget, final Widget item, final Display display, final int type,
            final int stateMask, final int keyCode, final char character, final int button, final int x, final int y) {
        final InjectedEvent event = new InjectedEvent();
        // Event.time is an int, so the millisecond clock is cut down to its low 32 bits and can
        // wrap or go negative.
        event.time = (int) System.currentTimeMillis();
        event.widget = widget;
        event.item = item;
        event.display = display;
        event.type = type;
        event.stateMask = stateMask;
        event.keyCode = keyCode;
        event.character = character;
        event.button = button;
        event.x = x;
        event.y = y;

        return event;
    }

    @SuppressWarnings("PMD.ClassNamingConventions")
    public static class InjectedEvent extends Event {
    }

    /**
     * @param eventHandler event handler
     * @return new {@link SwtListener} bound to eventHandler
     * @throws Exception any exception
     */
    public static Listener newListener(final Object eventHandler) throws Exception {
        return new SwtListener(eventHandler);
    }

    @SuppressWarnings("PMD.BeanMembersShouldSerialize")
    public static class SwtListener implements Listener {

        private Method handleEventMethod;

        private final Object eventHandler;

        public SwtListener(final Object eventHandler) throws Exception {
            this.eventHandler = eventHandler;

            // handleEventMethod is a fresh instance field and is always null here. The method is
            // looked up once per listener on the handler's runtime class, taking a single Object
            // argument.
            if (handleEventMethod == null) {
                handleEventMethod = Reflection.getMethod(eventHandler.getClass(), "handleEvent", Object.class);
            }
        }

        public Object getEventHandler() {
            return this.eventHandler;
        }

        @Override
        public void handleEvent(final Event event) {
            try {
                // The handler is called reflectively, so it does not need to implement the SWT
                // Listener type. Any exception it throws, including a failed lookup, is dropped,
                // so event dispatch never fails.
                handleEventMethod.invoke(eventHandler, event);
            } catch (Exception e) {
                /* Ignore exceptions */
            }
        }
    }
}
