package org.nordador.orqa.automation.java.proxy;

/**
 * Support output for finding out what an application's components are made of.
 */
public class DebugTools {

    /**
     * One line per class from the given class up to, but not including, Object, like
     * Reflection.getClassHeirarchy. With includeInterfaces each line also lists the interfaces that
     * class implements directly, e.g. "javax.swing.JButton implements
     * javax.accessibility.Accessible". Canonical names are used where there is one, as the
     * automatable factories match on them; anonymous and local classes show their binary name.
     */
    public static String getClassHeirarchy(Class<?> cls, boolean includeInterfaces) {
        StringBuilder result = new StringBuilder();
        // This stops at Object, or at null for an interface or primitive, which have no
        // superclass. A null class or Object itself gives "".
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(getName(current));
            Class<?>[] interfaces = current.getInterfaces();
            if (includeInterfaces && interfaces.length > 0) {
                result.append(" implements ");
                for (int i = 0; i < interfaces.length; i++) {
                    // A ", " separator goes before every interface but the first.
                    result.append(i > 0 ? ", " : "").append(getName(interfaces[i]));
                }
            }
        }
        return result.toString();
    }

    private static String getName(Class<?> cls) {
        // getCanonicalName is null for anonymous and local classes, which then show their binary
        // name, e.g. "Outer$1".
        return cls.getCanonicalName() != null ? cls.getCanonicalName() : cls.getName();
    }
}
