package org.nordador.orqa.automation.java.proxy.automatable;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.UiThreadJobManager;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableTable;
import org.nordador.orqa.automation.java.proxy.automatable.ewt.AutomatableListView;

/**
 * Represents an automation API independent view of an automatable object.
 */
public abstract class Automatable {
    /**
     * Upper bound in milliseconds that the UI thread waits after a task finishes, so a caller that
     * is being interrupted can still reach it before it moves on.
     */
    protected final static long THREAD_LOCK_TIMEOUT = 1000L;
    protected final static String[] XATTR_NAME = {"name"};
    protected final static String[] XATTR_INDEX = {"index"};
    
    /**
     * The XPath attribute names of coordinate/size positioning attributes.
     */
    protected final static String[] XATTR_POSITION_SIZE = {"x", "y", "width", "height"};
    protected final static String[] XATTR_COLORS = {"background", "foreground"};
    /**
     * These combined arrays depend on declaration order: each one is built from arrays declared
     * above it, and a reference to one declared later would still be null during class
     * initialisation.
     */
    protected final static String[] XATTR_INDEX_POSITION_SIZE = appendAttributes(XATTR_INDEX, XATTR_POSITION_SIZE);
    protected final static String[] XATTR_INDEX_POSITION_SIZE_COLORS = appendAttributes(XATTR_INDEX_POSITION_SIZE, XATTR_COLORS);
    protected final static String[] XATTR_NAME_POSITION_SIZE = appendAttributes(XATTR_NAME, XATTR_POSITION_SIZE);
    protected final static String[] XATTR_NAME_POSITION_SIZE_COLORS = appendAttributes(XATTR_NAME_POSITION_SIZE, XATTR_COLORS);
    protected final static String[] XATTR_TEXT = {"text"};
    protected final static String[] XATTR_TITLE = {"title"};
    protected final static String[] XATTR_ENABLED = {"enabled"};
    protected final static String[] XATTR_SELECTED = {"selected"};
    protected final static String[] XATTR_TEXT_CONTROLS = appendAttributes(XATTR_NAME_POSITION_SIZE_COLORS, XATTR_TEXT);
    protected final static String[] XATTR_TABS = appendAttributes(XATTR_TEXT_CONTROLS, XATTR_SELECTED);
    protected final static String[] XATTR_BUTTONS = appendAttributes(XATTR_TEXT_CONTROLS, XATTR_ENABLED, XATTR_SELECTED);
    protected final static String[] XATTR_FRAMES = appendAttributes(XATTR_NAME_POSITION_SIZE, XATTR_TITLE);
    /**
     * Shares the same array instance as XATTR_INDEX_POSITION_SIZE rather than a copy, so both
     * always hold index, x, y, width and height.
     */
    public final static String[] INTEGER_ATTRIBUTES = XATTR_INDEX_POSITION_SIZE;
    public final static String[] BOOLEAN_ATTRIBUTES = appendAttributes(XATTR_ENABLED, XATTR_SELECTED);
    public final static String[] TEXT_ATTRIBUTES = XATTR_TEXT;
    
    /**
     * Per-thread value, so uiSafeExecute copies it by hand onto the UI thread and clears it there
     * once the task ends.
     */
    private static ThreadLocal<String> optimisationTarget = new ThreadLocal<String>();
    
    /**
     * Sets the thread-local optimisation target, or resets the optimisation when the target is null or empty.
     * @param target the optimisation target
     */
    public static void optimiseForTarget(String target) {
        // A null or empty target clears both this value and the table optimisation, never storing
        // an empty string.
        if (target == null || target.isEmpty()) {
            resetOptimisation();
        } else {
            optimisationTarget.set(target);
            // The table hooks look for "/Row" and "/Cell" steps; the slash lets a relative target
            // such as "Row[3]", given with an element reference, count too.
            target = "/" + target;
            AutomatableTable.optimiseForTarget(target);
            AutomatableListView.optimiseForTarget(target);
            org.nordador.orqa.automation.java.proxy.automatable.swt.AutomatableTable.optimiseForTarget(target);
        }
    }
    
    public static String getOptimisationTarget() {
        return optimisationTarget.get();
    }
    
    /**
     * @see #optimiseForTarget(String)
     */
    public static void resetOptimisation() {
        optimisationTarget.remove();
        AutomatableTable.resetOptimisation();
        AutomatableListView.resetOptimisation();
        org.nordador.orqa.automation.java.proxy.automatable.swt.AutomatableTable.resetOptimisation();
    }
    
    /**
     * Runs the task on the UI thread and waits for it to complete.
     * Any exception thrown by the task is re-thrown wrapped as a JavaAppException.
     * The caller's optimisation target is carried over to the UI thread for the duration of the task.
     * @param <V> the return type
     * @return the return value of the Callable 'task'
     */
    public static <V extends Object> V uiSafeExecute(final Callable<V> task) throws JavaAppException {
        try {
            // Already on the UI thread, so run the task directly
            if (UiThreadJobManager.isUiThread()) {
                // Runs inline on the UI thread; queuing the task and then waiting for it from that
                // same thread would deadlock.
                return task.call();
            }
            final AtomicReference<V> result = new AtomicReference<V>();
            final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
            final CountDownLatch operationCompleteLatch = new CountDownLatch(1);
            final CountDownLatch cancelLatch = new CountDownLatch(1);
            final AtomicBoolean operationStarted = new AtomicBoolean(false);
            final AtomicBoolean operationCancelled = new AtomicBoolean(false);
            final AtomicReference<Thread> uiThread = new AtomicReference<Thread>();
            // Read on the calling thread, because the ThreadLocal value is not visible from the UI
            // thread.
            final String optimisationTarget = getOptimisationTarget();
            Runnable executionRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // A caller interrupted before the job started has already given up, so
                            // the task is skipped entirely.
                            if (operationCancelled.get()) {
                                //The operation that was initiated is no longer pending
                                return;
                            }
                            // Must be set before operationStarted so that a caller who sees the
                            // flag as true always finds a thread to interrupt.
                            uiThread.set(Thread.currentThread());
                            operationStarted.set(true);
                            optimiseForTarget(optimisationTarget);
                            result.set(task.call());
                        } catch (Throwable t) {
                            error.set(t);
                        } finally {
                            // Clears the target before releasing the caller so that the UI thread
                            // does not keep it for later jobs.
                            resetOptimisation();
                            operationCompleteLatch.countDown();
                        }
                        // Hold the UI thread briefly so that a cancelling caller can still interrupt it
                        cancelLatch.await(THREAD_LOCK_TIMEOUT, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Interrupted by a cancelling caller
                    }
                }
            };
            UiThreadJobManager.asyncRunOnUiThread(executionRunnable);
            try {
                // Waits with no timeout; the only way out before the task completes is
                // interrupting the calling thread.
                operationCompleteLatch.await();
                if (error.get() != null) {
                    throw error.get();
                }
                return result.get();
            } catch (InterruptedException e) {
                // Marks the job as cancelled so that a runnable which has not started yet returns
                // without running the task.
                operationCancelled.set(true);
                if (operationStarted.get()) {
                    uiThread.get().interrupt(); //Last resort to stop a task that is still running on the UI thread
                }
                throw e;
            } finally {
                // Runs on every exit path so the UI thread stops waiting at once instead of after
                // the full timeout.
                cancelLatch.countDown();
            }
        } catch (Throwable t) {
            // Every Throwable, including the InterruptedException rethrown above and errors from
            // the task, reaches the caller as a JavaAppException.
            throw JavaAppException.wrap(t);
        }
    }
    
    /**
     * Concatenates the arrays in the order given, for example {"name"} +
     * {"x","y","width","height"} + {"text"} gives a 6-element array; duplicates are kept.
     */
    protected static String[] appendAttributes(String[] base, String[]...additionalAttributes) {
        int length = base.length;
        for (String[] additionalAttributeSet : additionalAttributes) {
            length += additionalAttributeSet.length;
        }
        String[] result = new String[length];
        System.arraycopy(base, 0, result, 0, base.length);
        int resultPos = base.length;
        for (String[] additionalAttributeSet : additionalAttributes) {
            System.arraycopy(additionalAttributeSet, 0, result, resultPos, additionalAttributeSet.length);
            resultPos += additionalAttributeSet.length;
        }
        return result;
    }
    
    /**
     * Treats the loose strings as one extra attribute set.
     */
    protected static String[] appendAttributes(String[] base, String... additionalAttributes) {
        return appendAttributes(base, new String[][]{additionalAttributes});
    }

    /** Returns the name to be used as the XPath node name for the specified class.
     * Letters, digits, dashes and underscores are kept; any run of other characters following a kept character is replaced with a single dash.
     * The first alphabetic character will also be capitalised.
     * In the event that the name does not contain any valid characters, the name "Unnamed" will be used.
     */
    public static String getXPathNodeNameFromClass(Class<?> cls) {
        String simpleName = cls.getSimpleName();
        // Anonymous classes have an empty simple name, so the text after the last dot of the
        // binary name is used instead, for example "Outer$1".
        if (simpleName.equals("")) {
            simpleName = cls.getName();
            simpleName = simpleName.substring(simpleName.lastIndexOf('.') + 1);
        }
        String result = "";
        int length = 0;
        boolean lastCharacterClean = false;
        boolean seenLetter = false;
        for (int i = 0; i < simpleName.length(); i++) {
            Character c = simpleName.charAt(i);
            // Underscores count as valid only below 0x80; other separators become one dash, but
            // only after a kept character, so leading separators are dropped. Example: "$my
            // panel$" gives "My-panel-".
            if (!Character.isLetterOrDigit(c) && c != '-' && (c != '_' || c >= 0x80)) {
                if (lastCharacterClean) {
                    result += '-';
                    lastCharacterClean = false;
                }
            } else {
                // Only the first letter anywhere is capitalised, even after leading digits:
                // "2fast" gives "2Fast".
                if (!seenLetter && Character.isLetter(c)) {
                    result += Character.toUpperCase(c);
                    seenLetter = true;
                } else {
                    result += c;
                }
                lastCharacterClean = true;
                length++;
            }
        }
        // Counts kept characters, so a name made only of separators gives "Unnamed" and never an
        // empty string.
        if (length == 0) {
            return "Unnamed";
        }
        return result;
    }

    /** Returns the simple class name of component without the package prefix
     *  If the class is in the root (does not contain "."), then the entire name is returned
     */
    public static String getExtendedSimpleClassName(Component component) {
        String className = component.getClass().getName();
        // Unlike getXPathNodeNameFromClass, the name is not cleaned, so nested classes keep their
        // '$' part.
        return className.contains(".") ? className.substring(className.lastIndexOf(".") + 1) : className;
    }
    
    /**
     * @return the XPath node name derived from the class of the underlying component
     */
    public String getName() {
        return getXPathNodeNameFromClass(getComponent().getClass());
    }
    
    @Override
    public boolean equals(Object other) {
        // Exact class match plus component identity; hashCode matches it.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return getComponent() == ((Automatable)other).getComponent();
    }
    
    @Override
    public int hashCode() {
        return System.identityHashCode(getComponent());
    }
    
    public void performPostAction(SetTextPostAction action) throws JavaAppException {
        // Actions with no matching case do nothing.
        switch (action) {
            case PRESS_ENTER:
                sendKey(AutomatableKey.ENTER, false, false, false, false);
                break;
            case PRESS_TAB:
                sendKey(AutomatableKey.TAB, false, false, false, false);
                break;
            case LOSE_FOCUS:
                transferFocus();
                break;
        }
    }
    
    public void setTextValue(final String text, final boolean append) throws JavaAppException {
        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Object component = getComponent();
                    String newText = text;
                    if (append) {
                        String existingText = null;
                        try {
                            // A failure to read the current text is logged and the new text
                            // replaces it, so an append can turn into an overwrite.
                            existingText = (String)Reflection.safeCall(component, "getText");
                            if (existingText != null && !existingText.isEmpty()) {
                                newText = existingText + text;
                            }
                        } catch (Exception e) {
                            RemoteLogger.error(e);
                        }
                    }
                    Reflection.call(component, "setText", String.class, newText);
                    return null;
                } catch (Exception e) {
                    // Any reflection failure, including a missing setText, ends up as an
                    // UnsupportedOperationException that uiSafeExecute wraps.
                    throw new UnsupportedOperationException();
                }
            }
        });
    }
    
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    if (hasTextAttribute()) {
                        return getAttributeValue(XATTR_TEXT[0]);
                    } else {
                        Object component = getComponent();
                        String text = ((String)Reflection.call(component, "getText"));
                        // A null text is returned as an empty string so callers never receive null
                        // from this branch.
                        if (text == null) {
                            text = "";
                        }
                        return text;
                    }
                } catch (Exception e) {
                    throw new UnsupportedOperationException();
                }
            }
        });
    }
    
    /**
     * Check if this automatable object has the specified attribute
     * @param name the name of the attribute
     * @return TRUE when the object possesses the named attribute
     */
    public boolean hasAttribute(String name) {
        for (String attributeName : getAttributeNames()) {
            if (attributeName.equals(name)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasStringValue() {
        Object component = getComponent();
        Class<?> componentClass = component.getClass();
        // Cached per component class, shared by all instances; the ConcurrentHashMap allows
        // lookups from any thread.
        Boolean hasStringValue = hasStringValueCache.get(componentClass);
        if (hasStringValue != null) {
            return hasStringValue;
        }
        
        try {
            // Only checks whether getText exists; if the lookup throws, the result is cached as
            // false.
            Reflection.getMethod(componentClass, "getText");
            hasStringValue = true;
        } catch (Exception e) {}
        if (hasStringValue == null) {
            hasStringValue = false;
        }
        hasStringValueCache.put(componentClass, hasStringValue);
        return hasStringValue;
    }
    
    public static Map<Class<?>, Boolean> hasStringValueCache = new ConcurrentHashMap<Class<?>, Boolean>();
    
    /**
     * Returns the target of the first clickable child containing the offset, or this object at the offset when there is none.
     * @param offset the point relative to the top-left corner of this component to retrieve the click target
     */
    public AutomationTarget getClickEventTarget(final Point offset) throws JavaAppException {
        return uiSafeExecute(new Callable<AutomationTarget>() {
            @Override
            public AutomationTarget call() throws Exception {
                List<? extends Automatable> children = Automatable.this.getChildren();
                // Children are checked in list order, so when clickable children overlap, the one
                // listed first wins.
                for (Automatable child : children) {
                    if (child.isClickable()) {
                        Rectangle bounds = child.getParentRelativeBounds();
                        if (bounds != null && bounds.contains(offset)) {
                            // Converts the offset to child coordinates, for example (50,30) inside
                            // bounds starting at (40,10) gives (10,20), then recurses to the
                            // deepest match.
                            Point translatedPoint = new Point(offset.x - bounds.x, offset.y - bounds.y);
                            return child.getClickEventTarget(translatedPoint);
                        }
                    }
                }
                return new AutomationTarget(Automatable.this, offset.x, offset.y);
            }
        });
    }
    
    /**
     * @return the key event target for a key event sent to this object.
     * Note that getKeyEventTarget's default implementation is the Automatable object instance targeting itself.
     */
    public AutomationTarget getKeyEventTarget() throws JavaAppException {
        return new AutomationTarget(this);
    }
    
    public abstract AutomationTarget getDragEventTarget(Point relativePoint) throws JavaAppException;
    
    public abstract Automatable getParent() throws JavaAppException;
    
    /**
     * Returns the Automatable objects beneath this Automatable object.
     */
    public abstract List<? extends Automatable> getChildren() throws JavaAppException;
    
    /**
     * Sends a key event to this Automatable object
     * @param shift apply shift
     * @param alt apply alt
     * @param ctrl apply control
     */
    public abstract void sendKey(AutomatableKey key, boolean shift, boolean alt, boolean ctrl, boolean forceFocus) throws JavaAppException;
    
    /**
     * Clicks on this Automatable object.
     * @param clickType the type of the click event
     * @param x the x offset
     * @param y the y offset
     * @param shift apply shift
     * @param alt apply alt
     * @param ctrl apply control
     */
    public abstract void click(AutomatableClick clickType, int x, int y, boolean shift, boolean alt, boolean ctrl, AtomicBoolean clickSentConfirmation) throws JavaAppException;
    
    /**
     * @return the bounds of this automatable object relative to its component.
     */
    public abstract Rectangle getComponentRelativeBounds() throws JavaAppException;
    
    /**
     * @return the bounds of this automatable object relative to its parent.
     */
    public abstract Rectangle getParentRelativeBounds() throws JavaAppException;
    
    /**
     * @return the bounds of this automatable object relative to its window root.
     */
    public abstract Rectangle getWindowRelativeBounds() throws JavaAppException;
    
    /**
     * @param dragTarget the location to drag to
     */
    public abstract void drag(AutomationTarget dragTarget) throws Exception;
    
    /**
     * Gives focus to this Automatable object
     */
    public abstract void getFocus() throws JavaAppException;
    
    /**
     * Requests a transfer of focus from this Automatable object
     */
    public abstract void transferFocus() throws JavaAppException;
    
    /** Sets the selected state of this Automatable object.
     **/
    public abstract void select(boolean value) throws JavaAppException;
    
    /** @return whether this object can be clicked; by default this is its visibility status.
    */
    public boolean isClickable() throws JavaAppException {
        return isVisible();
    }
    
    /** @return the visibility status */
    public abstract boolean isVisible() throws JavaAppException;
    
    /**
     * Set the component size.
     * May not work on some implementations.
     */
    public abstract void setSize(final int width, final int height) throws JavaAppException;
    
    /**
     * Set the component position.
     * May not work on some implementations.
     */
    public abstract void setLocation(final int x, final int y) throws JavaAppException;
    
    /**
     * For components or frames that support maximisation, maximise them.
     */
    public abstract void maximise() throws JavaAppException;
    
    /**
     * @return the XPath attribute names available
     */
    public abstract String[] getAttributeNames();
    
    public abstract String getAttributeValue(String attributeName) throws JavaAppException;
    
    public abstract boolean isPasswordField() throws JavaAppException;
    
    public abstract boolean isTextCurrentlyEditable() throws JavaAppException;
    
    /** 
    * The underlying Object contained by this Automatable
    */
   public abstract Object getComponent();
    
   public abstract boolean isVirtualComponent();
    
    protected abstract boolean hasTextAttribute();
}
