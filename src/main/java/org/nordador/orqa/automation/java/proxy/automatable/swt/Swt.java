/*
 * Gives the proxy reflective access to an SWT application's classes without compiling against SWT.
 * init finds the class loader that defined org.eclipse.swt.widgets.Display. It first tries to load
 * Display directly; failing that, it scans every class loaded in the JVM through the agent's
 * instrumentation. It then loads the widget and graphics classes from that loader into public
 * static fields, and loads a generator class that is able to link against SWT. The converters, the
 * display-thread helpers and the event factories read those shared static fields, so they depend
 * on an earlier successful init.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.ProxyAgent;

/**
 * Static holder for SWT constants, reflectively loaded SWT types and helpers that run work on the
 * SWT display thread.
 */
public class Swt {
    
    /**
     * These event type numbers match the same-named constants in org.eclipse.swt.SWT, so they can
     * be passed as the type argument of createEvent without loading the SWT class.
     */
    public static final int None = 0;
    public static final int KeyDown = 1;
    public static final int KeyUp = 2;
    public static final int MouseDown = 3;
    public static final int MouseUp = 4;
    public static final int MouseMove = 5;
    public static final int MouseEnter = 6;
    public static final int MouseExit = 7;
    public static final int MouseDoubleClick = 8;
    public static final int Selection = 13;
    public static final int DefaultSelection = 14;
    public static final int FocusIn = 17;
    public static final int Arm = 30;
    public static final int Activate = 32;
    public static final int MenuDetect = 35;
    public static final int IMAGE_PNG = 5;
    public static final int INDETERMINATE = 2;
    /**
     * Modifier bits that can be OR-ed into a stateMask, e.g. CTRL | SHIFT is 0x40000 | 0x20000 =
     * 0x60000.
     */
    public static final int ALT = 1 << 16;
    public static final int SHIFT = 1 << 17;
    public static final int CTRL = 1 << 18;
    public static final int PASSWORD = 1 << 22;
    /**
     * Plain keys are given as characters, matching what SWT puts in an event's character field
     * rather than its keyCode.
     */
    public static final char CR = '\r';
    public static final char BS = '\b';
    public static final char TAB = '\t'; 
    public static final char ESC = 0x1B;
    public static final char DEL = 0x7F;
    /**
     * Special keys set bit 24 and add a small index, e.g. INSERT is 0x1000000 | 9 = 0x1000009,
     * which keeps them above any 16-bit character code.
     */
    public static final int INSERT = (1 << 24) | 9;
    public static final int PAGE_UP = (1 << 24) | 5;
    public static final int PAGE_DOWN = (1 << 24) | 6;
    public static final int END = (1 << 24) | 8;
    public static final int HOME = (1 << 24) | 7;
    /**
     * Written as one hex literal, but it follows the same pattern: bit 24 plus index 0x57.
     */
    public static final int PRINT_SCREEN = 0x01000057;
    public static final int ARROW_LEFT = (1 << 24) | 3;
    public static final int ARROW_RIGHT = (1 << 24) | 4;
    public static final int ARROW_UP = (1 << 24) | 1; 
    public static final int ARROW_DOWN = (1 << 24) | 2;
    /**
     * Keypad digits set bit 24 and add the ASCII code of the digit, e.g. KEYPAD_5 is 0x1000000 |
     * 53 ('5') = 0x1000035.
     */
    public static final int KEYPAD_0 = (1 << 24) | 48;
    public static final int KEYPAD_1 = (1 << 24) | 49;
    public static final int KEYPAD_2 = (1 << 24) | 50;
    public static final int KEYPAD_3 = (1 << 24) | 51;
    public static final int KEYPAD_4 = (1 << 24) | 52;
    public static final int KEYPAD_5 = (1 << 24) | 53;
    public static final int KEYPAD_6 = (1 << 24) | 54;
    public static final int KEYPAD_7 = (1 << 24) | 55;
    public static final int KEYPAD_8 = (1 << 24) | 56;
    public static final int KEYPAD_9 = (1 << 24) | 57;
    // function keys
    public static final int F1 = (1 << 24) | 10;
    /**
     * The function keys run consecutively from index 10, so Fn is (1 << 24) | (9 + n); F12 is
     * 0x1000015.
     */
    public static final int F2 = (1 << 24) | 11;
    public static final int F3 = (1 << 24) | 12;
    public static final int F4 = (1 << 24) | 13;
    public static final int F5 = (1 << 24) | 14;
    public static final int F6 = (1 << 24) | 15;
    public static final int F7 = (1 << 24) | 16;
    public static final int F8 = (1 << 24) | 17;
    public static final int F9 = (1 << 24) | 18;
    public static final int F10 = (1 << 24) | 19;
    public static final int F11 = (1 << 24) | 20;
    public static final int F12 = (1 << 24) | 21;
    
    /**
     * Each Class field is null until init loads it from swtClassLoader. Each name is kept as a
     * string so that this class never links to SWT directly.
     */
    public static Class<?> BUTTON_CLASS;
    private static final String BUTTON_CLASS_NAME = "org.eclipse.swt.widgets.Button";
    public static Class<?> CARET_CLASS;
    private static final String CARET_CLASS_NAME = "org.eclipse.swt.widgets.Caret";
    public static Class<?> COLOR_CLASS;
    private static final String COLOR_CLASS_NAME = "org.eclipse.swt.graphics.Color";
    public static Class<?> COMBO_CLASS;
    private static final String COMBO_CLASS_NAME = "org.eclipse.swt.widgets.Combo";
    public static Class<?> COMPOSITE_CLASS;
    private static final String COMPOSITE_CLASS_NAME = "org.eclipse.swt.widgets.Composite";
    public static Class<?> CONTROL_CLASS;
    private static final String CONTROL_CLASS_NAME = "org.eclipse.swt.widgets.Control";
    public static Class<?> COOL_ITEM_CLASS;
    private static final String COOL_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.CoolItem";
    public static Class<?> CTAB_FOLDER_CLASS;
    private static final String CTAB_FOLDER_CLASS_NAME = "org.eclipse.swt.custom.CTabFolder";
    public static Class<?> CTAB_ITEM_CLASS;
    private static final String CTAB_ITEM_CLASS_NAME = "org.eclipse.swt.custom.CTabItem";
    public static Class<?> DECORATIONS_CLASS;
    private static final String DECORATIONS_CLASS_NAME = "org.eclipse.swt.widgets.Decorations";
    public static Class<?> DEVICE_CLASS;
    private static final String DEVICE_CLASS_NAME = "org.eclipse.swt.graphics.Device";
    public static Class<?> DISPLAY_CLASS;
    private static final String DISPLAY_CLASS_NAME = "org.eclipse.swt.widgets.Display";
    public static Class<?> DRAWABLE_CLASS;
    private static final String DRAWABLE_CLASS_NAME = "org.eclipse.swt.graphics.Drawable";
    public static Class<?> EVENT_CLASS;
    private static final String EVENT_CLASS_NAME = "org.eclipse.swt.widgets.Event";
    public static Class<?> EXPAND_ITEM_CLASS;
    private static final String EXPAND_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.ExpandItem";
    public static Class<?> GC_CLASS;
    private static final String GC_CLASS_NAME = "org.eclipse.swt.graphics.GC";
    public static Class<?> IMAGE_CLASS;
    private static final String IMAGE_CLASS_NAME = "org.eclipse.swt.graphics.Image";
    public static Class<?> IMAGE_DATA_CLASS;
    private static final String IMAGE_DATA_CLASS_NAME = "org.eclipse.swt.graphics.ImageData";
    public static Class<?> IMAGE_LOADER_CLASS;
    private static final String IMAGE_LOADER_CLASS_NAME = "org.eclipse.swt.graphics.ImageLoader";
    public static Class<?> ITEM_CLASS;
    private static final String ITEM_CLASS_NAME = "org.eclipse.swt.widgets.Item";
    public static Class<?> LABEL_CLASS;
    private static final String LABEL_CLASS_NAME = "org.eclipse.swt.widgets.Label";
    public static Class<?> LISTENER_CLASS;
    private static final String LISTENER_CLASS_NAME = "org.eclipse.swt.widgets.Listener";
    public static Class<?> MENU_CLASS;
    private static final String MENU_CLASS_NAME = "org.eclipse.swt.widgets.Menu";
    public static Class<?> MENU_ITEM_CLASS;
    private static final String MENU_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.MenuItem";
    public static Class<?> POINT_CLASS;
    private static final String POINT_CLASS_NAME = "org.eclipse.swt.graphics.Point";
    public static Class<?> PROGRESS_BAR_CLASS;
    private static final String PROGRESS_BAR_CLASS_NAME = "org.eclipse.swt.widgets.ProgressBar";
    public static Class<?> RECTANGLE_CLASS;
    private static final String RECTANGLE_CLASS_NAME = "org.eclipse.swt.graphics.Rectangle";
    public static Class<?> SCROLL_BAR_CLASS;
    private static final String SCROLL_BAR_CLASS_NAME = "org.eclipse.swt.widgets.ScrollBar";
    public static Class<?> SHELL_CLASS;
    private static final String SHELL_CLASS_NAME = "org.eclipse.swt.widgets.Shell";
    public static Class<?> TAB_FOLDER_CLASS;
    private static final String TAB_FOLDER_CLASS_NAME = "org.eclipse.swt.widgets.TabFolder";
    public static Class<?> TAB_ITEM_CLASS;
    private static final String TAB_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.TabItem";
    public static Class<?> TABLE_CLASS;
    private static final String TABLE_CLASS_NAME = "org.eclipse.swt.widgets.Table";
    public static Class<?> TABLE_COLUMN_CLASS;
    private static final String TABLE_COLUMN_CLASS_NAME = "org.eclipse.swt.widgets.TableColumn";
    public static Class<?> TABLE_ITEM_CLASS;
    private static final String TABLE_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.TableItem";
    public static Class<?> TASK_ITEM_CLASS;
    private static final String TASK_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.TaskItem";
    public static Class<?> TEXT_CLASS;
    private static final String TEXT_CLASS_NAME = "org.eclipse.swt.widgets.Text";
    public static Class<?> TOOL_ITEM_CLASS;
    private static final String TOOL_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.ToolItem";
    public static Class<?> TOOL_TIP_CLASS;
    private static final String TOOL_TIP_CLASS_NAME = "org.eclipse.swt.widgets.ToolTip";
    public static Class<?> TOOLBAR_CLASS;
    private static final String TOOLBAR_CLASS_NAME = "org.eclipse.swt.widgets.ToolBar";
    public static Class<?> TRAY_ITEM_CLASS;
    private static final String TRAY_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.TrayItem";
    public static Class<?> TREE_CLASS;
    private static final String TREE_CLASS_NAME = "org.eclipse.swt.widgets.Tree";
    public static Class<?> TREE_COLUMN_CLASS;
    private static final String TREE_COLUMN_CLASS_NAME = "org.eclipse.swt.widgets.TreeColumn";
    public static Class<?> TREE_ITEM_CLASS;
    private static final String TREE_ITEM_CLASS_NAME = "org.eclipse.swt.widgets.TreeItem";
    public static Class<?> WIDGET_CLASS;
    private static final String WIDGET_CLASS_NAME = "org.eclipse.swt.widgets.Widget";
    
    /**
     * Unlike the SWT types, this nested class is loaded beside the generator, from the proxy's
     * loader or from the child loader built in init.
     */
    public static Class<?> INJECTED_EVENT_CLASS;
    private static final String INJECTED_EVENT_CLASS_NAME = "org.nordador.orqa.automation.java.proxy.automatable.swt.ExtendedSwtObjectGenerator$InjectedEvent";
    
    /**
     * The generator must be defined by a loader that can also resolve SWT classes. init arranges
     * this in both of its paths.
     */
    private static final String EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME = "org.nordador.orqa.automation.java.proxy.automatable.swt.ExtendedSwtObjectGenerator";
        
    /**
     * The SWT loader also serves as the initialized flag. init does its work only while this is
     * null, and it returns true once this is set.
     */
    private static ClassLoader swtClassLoader;
    /**
     * Instance of the generator. It serves as the lock for the lazy method lookups below, while
     * the methods themselves are invoked statically.
     */
    private static Object extendedSwtObjectGenerator;
    /**
     * Cached reflective handles. Each is looked up on the first call of its factory and reused
     * afterwards.
     */
    private static Method newListenerMethod;
    private static Method newEventMethod;
    
    /**
     * Returns whether an SWT loader was found. After a success, later calls return true at once. A
     * call that finds no Display leaves the loader null, so a later call searches again.
     */
    public synchronized static boolean init() {
        if (swtClassLoader == null) {
            try {
                try {
                    // First path: Display can be found by name from here. The generator and the
                    // injected event class can then be loaded through the proxy's own loader,
                    // because that loader already reaches SWT.
                    Class<?> displayClass = Reflection.loadClass(null, DISPLAY_CLASS_NAME);
                    // The loader that defined Display is kept, rather than the loader that was
                    // asked, so every later type comes from the same SWT copy as the application's
                    // widgets.
                    swtClassLoader = displayClass.getClassLoader();
                    Class<?> extendedSwtObjectGeneratorClass = Reflection.loadClass(Swt.class.getClassLoader(), EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME);
                    INJECTED_EVENT_CLASS = Reflection.loadClass(Swt.class.getClassLoader(), INJECTED_EVENT_CLASS_NAME);
                    // Class.newInstance needs an accessible no-argument constructor on the
                    // generator.
                    extendedSwtObjectGenerator = extendedSwtObjectGeneratorClass.newInstance();
                }
                catch (ClassNotFoundException e) {
                    // Fallback path: the agent's Instrumentation lists every loaded class. This
                    // finds Display even when its loader cannot be reached by name from the proxy.
                    for (Class<?> c : ProxyAgent.getInstrumentation().getAllLoadedClasses()) {
                        if (c.getName().equals(DISPLAY_CLASS_NAME)) {
                            // The loader of the first class named Display becomes the SWT loader.
                            swtClassLoader = c.getClassLoader();

                            /* loader that sees both the proxy jar and the SWT classes */
                            URL proxyJarUrl = Swt.class.getProtectionDomain().getCodeSource().getLocation();
                            // Child loader over the proxy jar, with the SWT loader as its parent.
                            // Classes it defines resolve their SWT references through the parent.
                            URLClassLoader extendedSwtClassLoader = new URLClassLoader(new URL[] { proxyJarUrl }, swtClassLoader) {
                                // The generator is defined here even when the parent also sees the
                                // proxy jar (it is on the system class path), or it could not link SWT.
                                @Override
                                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                                    // Names that start with the generator's name (the generator
                                    // and its nested classes such as $InjectedEvent) are defined
                                    // here. All other names go to the parent first, as usual.
                                    if (!name.startsWith(EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME))
                                        return super.loadClass(name, resolve);
                                    // The per-name lock plus findLoadedClass keeps a class from
                                    // being defined twice when two threads ask for it at once.
                                    synchronized (getClassLoadingLock(name)) {
                                        Class<?> c = findLoadedClass(name);
                                        return c != null ? c : findClass(name);
                                    }
                                }
                            };

                            // Loading through the child loader makes the generator link against
                            // the same SWT classes as the application.
                            Class<?> extendedSwtObjectGeneratorClass = Reflection.loadClass(extendedSwtClassLoader, EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME);
                            INJECTED_EVENT_CLASS = Reflection.loadClass(extendedSwtClassLoader, INJECTED_EVENT_CLASS_NAME);
                            extendedSwtObjectGenerator = extendedSwtObjectGeneratorClass.newInstance();
                            // The scan stops at the first Display found. If none is found,
                            // swtClassLoader stays null and the block below is skipped.
                            break;
                        }
                    }
                }

                if (swtClassLoader != null) {
                    // Every type is loaded through the one SWT loader. This keeps isInstance
                    // checks, such as those in convertPoint and convertBounds, true for the
                    // application's real objects.
                    BUTTON_CLASS = Reflection.loadClass(swtClassLoader, BUTTON_CLASS_NAME);
                    CARET_CLASS = Reflection.loadClass(swtClassLoader, CARET_CLASS_NAME);
                    COLOR_CLASS = Reflection.loadClass(swtClassLoader, COLOR_CLASS_NAME);
                    COMBO_CLASS = Reflection.loadClass(swtClassLoader, COMBO_CLASS_NAME);
                    COMPOSITE_CLASS = Reflection.loadClass(swtClassLoader, COMPOSITE_CLASS_NAME);
                    CONTROL_CLASS = Reflection.loadClass(swtClassLoader, CONTROL_CLASS_NAME);
                    COOL_ITEM_CLASS = Reflection.loadClass(swtClassLoader, COOL_ITEM_CLASS_NAME);
                    CTAB_FOLDER_CLASS = Reflection.loadClass(swtClassLoader, CTAB_FOLDER_CLASS_NAME);
                    CTAB_ITEM_CLASS = Reflection.loadClass(swtClassLoader, CTAB_ITEM_CLASS_NAME);
                    DECORATIONS_CLASS = Reflection.loadClass(swtClassLoader, DECORATIONS_CLASS_NAME);
                    DEVICE_CLASS = Reflection.loadClass(swtClassLoader, DEVICE_CLASS_NAME);
                    DISPLAY_CLASS = Reflection.loadClass(swtClassLoader, DISPLAY_CLASS_NAME);
                    DRAWABLE_CLASS = Reflection.loadClass(swtClassLoader, DRAWABLE_CLASS_NAME);
                    EVENT_CLASS = Reflection.loadClass(swtClassLoader, EVENT_CLASS_NAME);
                    EXPAND_ITEM_CLASS = Reflection.loadClass(swtClassLoader, EXPAND_ITEM_CLASS_NAME);
                    GC_CLASS = Reflection.loadClass(swtClassLoader, GC_CLASS_NAME);
                    IMAGE_CLASS = Reflection.loadClass(swtClassLoader, IMAGE_CLASS_NAME);
                    IMAGE_DATA_CLASS = Reflection.loadClass(swtClassLoader, IMAGE_DATA_CLASS_NAME);
                    IMAGE_LOADER_CLASS = Reflection.loadClass(swtClassLoader, IMAGE_LOADER_CLASS_NAME);
                    ITEM_CLASS = Reflection.loadClass(swtClassLoader, ITEM_CLASS_NAME);
                    LABEL_CLASS = Reflection.loadClass(swtClassLoader, LABEL_CLASS_NAME);
                    LISTENER_CLASS = Reflection.loadClass(swtClassLoader, LISTENER_CLASS_NAME);
                    MENU_CLASS = Reflection.loadClass(swtClassLoader, MENU_CLASS_NAME);
                    MENU_ITEM_CLASS = Reflection.loadClass(swtClassLoader, MENU_ITEM_CLASS_NAME);
                    POINT_CLASS = Reflection.loadClass(swtClassLoader, POINT_CLASS_NAME);
                    PROGRESS_BAR_CLASS = Reflection.loadClass(swtClassLoader, PROGRESS_BAR_CLASS_NAME);
                    RECTANGLE_CLASS = Reflection.loadClass(swtClassLoader, RECTANGLE_CLASS_NAME);
                    SCROLL_BAR_CLASS = Reflection.loadClass(swtClassLoader, SCROLL_BAR_CLASS_NAME);
                    SHELL_CLASS = Reflection.loadClass(swtClassLoader, SHELL_CLASS_NAME);
                    TAB_FOLDER_CLASS = Reflection.loadClass(swtClassLoader, TAB_FOLDER_CLASS_NAME);
                    TAB_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TAB_ITEM_CLASS_NAME);
                    TABLE_CLASS = Reflection.loadClass(swtClassLoader, TABLE_CLASS_NAME);
                    TABLE_COLUMN_CLASS = Reflection.loadClass(swtClassLoader, TABLE_COLUMN_CLASS_NAME);
                    TABLE_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TABLE_ITEM_CLASS_NAME);
                    TASK_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TASK_ITEM_CLASS_NAME);
                    TEXT_CLASS = Reflection.loadClass(swtClassLoader, TEXT_CLASS_NAME);
                    TOOL_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TOOL_ITEM_CLASS_NAME);
                    TOOL_TIP_CLASS = Reflection.loadClass(swtClassLoader, TOOL_TIP_CLASS_NAME);
                    TOOLBAR_CLASS = Reflection.loadClass(swtClassLoader, TOOLBAR_CLASS_NAME);
                    TRAY_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TRAY_ITEM_CLASS_NAME);
                    TREE_CLASS = Reflection.loadClass(swtClassLoader, TREE_CLASS_NAME);
                    TREE_COLUMN_CLASS = Reflection.loadClass(swtClassLoader, TREE_COLUMN_CLASS_NAME);
                    TREE_ITEM_CLASS = Reflection.loadClass(swtClassLoader, TREE_ITEM_CLASS_NAME);
                    WIDGET_CLASS = Reflection.loadClass(swtClassLoader, WIDGET_CLASS_NAME);
                }
            }
            catch (Throwable t) {
                // Any Throwable raised during loading is logged and not rethrown, so callers learn
                // the outcome only from the return value.
                RemoteLogger.error(t);
            }
        }
        // True whenever a Display loader was recorded, in this call or an earlier one.
        return swtClassLoader != null;
    }
    
    /**
     * Builds an SWT Point through its (int, int) constructor. POINT_CLASS must already be loaded
     * by init.
     */
    public static Object newPoint(int x, int y) throws JavaAppException {
        return Reflection.newObject(POINT_CLASS, int.class, x, int.class, y);
    }
    
    /**
     * Copies the public x and y of an SWT Point into an AWT Point. A null or non-Point argument
     * fails isInstance and gives (0, 0).
     */
    public static Point convertPoint(Object point) {
        if (POINT_CLASS.isInstance(point)) {
            int x = (int)Reflection.getPropertyWithReflection(point, "x", false, 0);
            int y = (int)Reflection.getPropertyWithReflection(point, "y", false, 0);
            return new Point(x, y);
        }
        else {
            return new Point(0, 0);
        }
    }
    
    /**
     * Copies x, y, width and height field by field, e.g. an SWT Rectangle (10, 20, 300, 40)
     * becomes an AWT Rectangle (10, 20, 300, 40). A null or any other object gives an empty
     * rectangle at the origin.
     */
    public static Rectangle convertBounds(Object bounds) {
        if (RECTANGLE_CLASS.isInstance(bounds)) {
            int x = (int)Reflection.getPropertyWithReflection(bounds, "x", false, 0);
            int y = (int)Reflection.getPropertyWithReflection(bounds, "y", false, 0);
            int width = (int)Reflection.getPropertyWithReflection(bounds, "width", false, 0);
            int height = (int)Reflection.getPropertyWithReflection(bounds, "height", false, 0);
            return new Rectangle(x, y, width, height);
        }
        else {
            return new Rectangle(0, 0, 0, 0);
        }
    }
    
    /**
     * Reads the static Default field of Display. A failure in the lookup is logged and gives null,
     * which the callers below treat as no active display.
     */
    public static Object getDefaultDisplay() {
        try {
            return Reflection.getStaticPropertyWithReflection(DISPLAY_CLASS, "Default", false, null);
        }
        catch (Exception e) {
            RemoteLogger.error(e);
            return null;
        }
    }
    
    /**
     * Collects the titles of visible shells. A shell with an empty title is listed by its name
     * instead. Hidden shells are left out, so the list can be shorter than getShells().
     */
    public static List<String> getWindowNames() throws JavaAppException {
        List<String> windowNames = new ArrayList<>();
        for (Object shell : getShells()) {
            if (!AutomatableSwtComponent.isVisible(shell)) {
                continue;
            }
            // A null second argument is passed here; the wrapper is used only to read the title
            // and the name.
            AutomatableSwtComponent automatable = new AutomatableSwtComponent(shell, null);
            String windowName = automatable.getAttributeValue("title");
            if (windowName.isEmpty()) {
                windowName = automatable.getName();
            }
            windowNames.add(windowName);
        }
        return windowNames;
    }
    
    /**
     * Returns the shells of the default display as a new list. The list is empty when there is no
     * display or when the read fails.
     */
    public static List<Object> getShells() {
        List<Object> result = new ArrayList<>();
        Object defaultDisplay = getDefaultDisplay();
        if (defaultDisplay != null) {
            try {
                // The shells are read on the display thread. Because syncExec blocks until the
                // runnable finishes, result is filled before it is returned.
                syncExecuteOnDisplayThread(new Runnable() {
                    @Override
                    public void run() {
                        Object[] shells = (Object[])Reflection.getPropertyWithReflection(defaultDisplay, "shells", true, new Object[0]);
                        for (Object shell : shells) {
                            result.add(shell);
                        }
                    }
                });
            }
            catch (Exception e) {
                RemoteLogger.error(e);
            }
        }
        return result;
    }
    
    /**
     * Queues the runnable on the display thread and returns without waiting. It throws a
     * RuntimeException when no display exists.
     */
    public static void asyncExecuteOnDisplayThread(Runnable runnable) {
        Object defaultDisplay = getDefaultDisplay();
        if (defaultDisplay == null)
            throw new RuntimeException("No SWT Display is active");
        Reflection.safeCall(defaultDisplay, "asyncExec", Runnable.class, runnable);
    }
    
    /**
     * Runs the runnable on the display thread and returns only after it has finished. It throws a
     * RuntimeException when no display exists.
     */
    public static void syncExecuteOnDisplayThread(Runnable runnable) {
        Object defaultDisplay = getDefaultDisplay();
        if (defaultDisplay == null)
            throw new RuntimeException("No SWT Display is active");
        
        // On the display thread itself the runnable runs at once. From any other thread, syncExec
        // blocks the caller until the display thread has run it.
        if (isDisplayThread()) {
            runnable.run();
        }
        else {
            Reflection.safeCall(defaultDisplay, "syncExec", Runnable.class, runnable);
        }
    }
    
    /**
     * True only when a display exists and the current thread is the thread it reports.
     */
    public static boolean isDisplayThread() {
        Object defaultDisplay = getDefaultDisplay();
        if (defaultDisplay == null) {
            return false;
        }
        else {
            return Thread.currentThread() == (Thread)Reflection.getPropertyWithReflection(defaultDisplay, "thread", true, null);
        }
    }
    
    /**
     * Builds an SWT Event through the generator's newEvent method. widget and item are both
     * matched as Widget parameters. A missing generator becomes a ClassNotFoundException, and that
     * and any reflective failure are rethrown wrapped in JavaAppException.
     */
    public static Object createEvent(Object widget, Object item, Object display, int type, int stateMask, int keyCode, char character, int button, int x, int y) throws JavaAppException {
        try {
            if (extendedSwtObjectGenerator == null)
                throw new ClassNotFoundException(EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME);
            
            // The lock on the generator keeps two threads from racing to fill the cached Method.
            // The lookup needs WIDGET_CLASS and DISPLAY_CLASS, so it only works after init has
            // loaded them.
            synchronized (extendedSwtObjectGenerator) {
                if (newEventMethod == null) {
                    newEventMethod = Reflection.getMethod(extendedSwtObjectGenerator.getClass(), "newEvent", WIDGET_CLASS, WIDGET_CLASS, DISPLAY_CLASS, int.class, int.class, int.class, char.class, int.class, int.class, int.class);
                }
            }
            // The null receiver means newEvent is called as a static method. The int and char
            // arguments are boxed for invoke and unboxed to match the primitive parameters.
            return newEventMethod.invoke(null, widget, item, display, type, stateMask, keyCode, character, button, x, y);
        }
        catch (Exception e) {
            throw JavaAppException.wrap(e);
        }
    }
    
    /**
     * Wraps the handler in a listener built by the generator's static newListener method. It uses
     * the same lazy lookup, lock and wrapping of failures as createEvent.
     */
    public static Object createEventListener(SwtEventHandler eventHandler) throws JavaAppException {
        try {
            if (extendedSwtObjectGenerator == null)
                throw new ClassNotFoundException(EXTENDED_SWT_OBJECT_GENERATOR_CLASS_NAME);
            
            synchronized (extendedSwtObjectGenerator) {
                if (newListenerMethod == null) {
                    newListenerMethod = Reflection.getMethod(extendedSwtObjectGenerator.getClass(), "newListener", Object.class);
                }
            }
            return newListenerMethod.invoke(null, eventHandler);
        }
        catch (Exception e) {
            throw JavaAppException.wrap(e);
        }
    }
}
