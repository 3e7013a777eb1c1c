package org.nordador.orqa.automation.java.common;

import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

/**
 * Utility for reflective member access that also opens JDK 9+ modules to this class's loader.
 * Lookups are cached per runtime class, and every cache map is guarded by synchronizing on the map
 * itself.
 */
public class Reflection {

	// method +  argument classes -> method instance cache
	private static final Map<Class<?>, Map<MethodKey, Method>> methodCache = new HashMap<>();
	// property name + public only -> getter method instance OR field instance cache
	private static final Map<Class<?>, Map<PropertyKey, Object>> propertyGetterCache = new HashMap<>();
	// property name + public only -> setter method instance OR field instance cache
	private static final Map<Class<?>, Map<PropertyKey, Object>> propertySetterCache = new HashMap<>();

	// module stuff

	private static final int MIN_JAVA_JIGSAW_VERSION = 9;

	// used to avoid re-allocating all packages from a module to the same open list
	private static final Set<String> initialisedModules = new HashSet<>();

	/**
	 * These stay null before Java 9, or if the static lookup below fails. They are looked up
	 * reflectively so the class still loads on runtimes that have no java.lang.Module.
	 */
	private static Method GET_MODULE_METHOD;
	private static Method GET_MODULE_NAME_METHOD;
	private static Method GET_UNNAMED_MODULE_METHOD;
	private static Method REDEFINE_MODULE_METHOD;
	private static Method GET_PACKAGES_METHOD;

	private static Integer javaMajorVersion;
	private static Instrumentation instrumentation;

	static {
		// The module API is resolved only on runtimes whose major version is 9 or higher; see
		// getJavaMajorVersion for how the version is parsed.
		if (getJavaMajorVersion() >= MIN_JAVA_JIGSAW_VERSION) {
			try {
				Class<?> moduleClass = Class.forName("java.lang.Module"); //$NON-NLS-1$
				GET_MODULE_METHOD = Class.class.getDeclaredMethod("getModule"); //$NON-NLS-1$
				GET_MODULE_NAME_METHOD = moduleClass.getDeclaredMethod("getName"); //$NON-NLS-1$

				GET_UNNAMED_MODULE_METHOD = ClassLoader.class.getDeclaredMethod("getUnnamedModule"); //$NON-NLS-1$
				REDEFINE_MODULE_METHOD = Instrumentation.class.getDeclaredMethod("redefineModule", //$NON-NLS-1$
						moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
				GET_PACKAGES_METHOD = moduleClass.getDeclaredMethod("getPackages"); //$NON-NLS-1$
			} catch (Exception e) {
				RemoteLogger.error(e);
			}
		}
	}

	/**
	 * Only the first non-null instrumentation is kept; later calls are ignored. Until one is set,
	 * makeAccessible(Class) does nothing.
	 */
	public static void setInstrumentation(Instrumentation instrumentation) {
		if (Reflection.instrumentation == null) {
			Reflection.instrumentation = instrumentation;
		}
	}

	/**
	 * Redefines the class's module so that it reads the unnamed module of this class's loader and
	 * exports and opens every one of its packages to it. The argument order for redefineModule is
	 * extraReads, extraExports, extraOpens, extraUses, extraProvides. Each named module is handled
	 * at most once. Unnamed modules (null name) are skipped. Failures are logged and swallowed.
	 */
	private static void makeAccessible(Class<?> clazz) {
		if (clazz == null || getJavaMajorVersion() < MIN_JAVA_JIGSAW_VERSION || instrumentation == null) {
			return;
		}
		try {
			Object targetModule = GET_MODULE_METHOD.invoke(clazz);
			String moduleName = (String) GET_MODULE_NAME_METHOD.invoke(targetModule);

			synchronized (initialisedModules) {
				// The name is recorded only after redefineModule succeeds, so a failed attempt is
				// retried on the next call.
				if (moduleName != null && !initialisedModules.contains(moduleName)) {
					Object unnamedModule = GET_UNNAMED_MODULE_METHOD.invoke(Reflection.class.getClassLoader());
					Set<?> unnamedModuleSet = Collections.singleton(unnamedModule);

					Map<String, Set<?>> extras = new HashMap<>();
					@SuppressWarnings("unchecked")
					Set<String> packages = (Set<String>) GET_PACKAGES_METHOD.invoke(targetModule);
					for (String modulePackage : packages) {
						extras.put(modulePackage, unnamedModuleSet);
					}

					REDEFINE_MODULE_METHOD.invoke(instrumentation, targetModule, unnamedModuleSet, extras,
							extras, Collections.emptySet(), Collections.emptyMap());

					initialisedModules.add(moduleName);
				}
			}
		} catch (Exception e) {
			RemoteLogger.error(e);
		}
	}

	/**
	 * Get an object property with the given path
	 *
	 * @param object
	 *            object
	 * @param onlyUsePublicMethods
	 *            true to only use/allow public methods of the object
	 * @param propertyPath
	 *            paths to drill down to in the given object
	 * @return object property
	 */
	public static Object getNestedPropertyWithReflection(Object object,
			boolean onlyUsePublicMethods, Object defaultValue, String... propertyPath) {
		// An empty path returns defaultValue, not the object itself. A null anywhere along the
		// path, or any exception, also yields defaultValue. For example, path ("a", "b") reads
		// object.a and then a.b.
		Object current = object;
		try {
			for (int i = 0; i < propertyPath.length; i++) {
				if (current == null) {
					break;
				}
				String propertyName = propertyPath[i];
				current = getPropertyWithReflection(current, propertyName, onlyUsePublicMethods, null);
				if (i == (propertyPath.length - 1)) {
					return current != null ? current : defaultValue;
				}
			}
		} catch (Exception e) {
			RemoteLogger.debug(e);
		}
		return defaultValue;
	}

	/**
	 * Set an object property
	 *
	 * @param object
	 *            object
	 * @param propertyName
	 *            property name
	 * @param onlyUsePublicMethods
	 *            true to only use/allow public methods of the object
	 * @param value
	 *            value to set
	 */
	public static void setPropertyWithReflection(Object object, String propertyName, boolean onlyUsePublicMethods,
			Object value)
					throws UnsupportedOperationException {
		if (object == null) {
			return;
		}
		// inspect the object's class to get methods
		Class<?> clazz = object.getClass();
		// locate existing or new accessor map for this class
		Map<PropertyKey,Object> propertyAccessorMap = getAccessorMapForClass(clazz, propertySetterCache);

		// The cache key includes the public-only flag, because the public and declared searches
		// can find different accessors for the same name.
		PropertyKey propertyKey = new PropertyKey(propertyName, onlyUsePublicMethods);

		// synchronize on the propertyAccessorMap
		synchronized (propertyAccessorMap) {
			// get the cached property accessor
			Object accessor = propertyAccessorMap.get(propertyKey);
			// A cached entry is found only by name and flag. The value's type is checked just on
			// first lookup, so later calls with a differently typed value reuse that method or
			// field, and a mismatch surfaces as UnsupportedOperationException.
			if (accessor == null) {
				// prevent repeated attempts to lookup the same non-accessor
				if (propertyAccessorMap.containsKey(propertyKey)) {
					throw new UnsupportedOperationException();
				}

				// stick with basic java bean naming convention for getter/setter methods
				String setterName = "set" + propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1); //$NON-NLS-1$

				// only search for and allow public members?
				if (onlyUsePublicMethods) {
					makeAccessible(clazz);
					try {
						// getMethods includes inherited public methods. The first one-argument
						// overload that accepts the value (a primitive parameter takes its boxed
						// value) is used, and a null value matches any one-argument overload.
						for (Method method : clazz.getMethods()) {
							if (method.getName().equals(setterName)) {
								Class<?>[] parameterTypes = method.getParameterTypes();
								if (parameterTypes.length == 1
										&& (value == null || MethodType.methodType(parameterTypes[0]).wrap().returnType().isInstance(value))) {
									method.setAccessible(true);
									method.invoke(object, value);
									// cache the accessor
									propertyAccessorMap.put(propertyKey, method);
									return;
								}
							}
						}
					} catch (InvocationTargetException e) {
						// the setter rejected the value
						throw new UnsupportedOperationException(e.getCause());
					} catch (Exception e) {
						RemoteLogger.debug(e);
					}
					// As for the getter, there is no declared member or field fallback on this path.
					throw new UnsupportedOperationException();
				}

				// get a declared method
				while (clazz != null && clazz != Object.class) {
					makeAccessible(clazz);
					try {
						for (Method method : clazz.getDeclaredMethods()) {
							if (method.getName().equals(setterName)) {
								Class<?>[] parameterTypes = method.getParameterTypes();
								if (parameterTypes.length == 1
										&& (value == null || MethodType.methodType(parameterTypes[0]).wrap().returnType().isInstance(value))) {
									method.setAccessible(true);
									method.invoke(object, value);
									// cache the accessor
									propertyAccessorMap.put(propertyKey, method);
									return;
								}
							}
						}
					} catch (InvocationTargetException e) {
						throw new UnsupportedOperationException(e.getCause());
					} catch (Exception e) {
						RemoteLogger.debug(e);
					}

					// as a last resort, try to manipulate the field directly
					try {
						Field field = clazz.getDeclaredField(propertyName);
						field.setAccessible(true);
						field.set(object, value);

						// cache the accessor
						propertyAccessorMap.put(propertyKey, field);
						return;
					} catch (Exception e) {
						RemoteLogger.debug(e);
					}
					clazz = clazz.getSuperclass();
				}

				// throw an exception if reflection did not work
				throw new UnsupportedOperationException();
			}

			// try to set the property with the cached setter method or field instance
			try {
				// A failure with the cached accessor is not evicted from the cache; it is rethrown
				// as UnsupportedOperationException without the cause.
				if (accessor instanceof Field) {
					((Field) accessor).set(object, value);
				}
				if (accessor instanceof Method) {
					((Method) accessor).invoke(object, value);
				}
				return;
			} catch (Exception e) {
				throw new UnsupportedOperationException();
			}
		}
	}

	/**
	 * Get an object property
	 *
	 * @param object
	 *            object
	 * @param propertyName
	 *            property name
	 * @param onlyUsePublicMethods
	 *            true to only use/allow public methods of the object
	 * @return object property
	 */
	public static Object getPropertyWithReflection(Object object, String propertyName, boolean onlyUsePublicMethods,
			Object defaultValue) {
		if (object == null) {
			return defaultValue;
		}
		// inspect the object's class to get methods
		Class<?> clazz = object.getClass();
		return getPropertyWithReflection(object, clazz, propertyName, onlyUsePublicMethods, defaultValue);
	}

	/**
	 * Get a property from a static class
	 *
	 * @param clazz
	 *            class
	 * @param propertyName
	 *            property name
	 * @param onlyUsePublicMethods
	 *            true to only use/allow public methods of the object
	 * @return object property
	 */
	public static Object getStaticPropertyWithReflection(Class<?> clazz, String propertyName,
			boolean onlyUsePublicMethods,
			Object defaultValue) {
		return getPropertyWithReflection(null, clazz, propertyName, onlyUsePublicMethods, defaultValue);
	}

	/**
	 * Get a property using reflection
	 *
	 * @param object
	 *            object (can be null when using a static field)
	 * @param clazz
	 *            class
	 * @param propertyName
	 *            property name
	 * @param onlyUsePublicMethods
	 *            true to only use/allow public methods of the object
	 * @param defaultValue
	 *            default value to return if the property cannot be found
	 * @return property value, or the default value if it is null or cannot be read
	 */
	private static Object getPropertyWithReflection(Object object, Class<?> clazz, String propertyName,
			boolean onlyUsePublicMethods,
			Object defaultValue) {
		// The cache is keyed by the given class, so instance reads are keyed by the runtime class
		// and static reads by the class passed in.
		if (clazz == null) {
			return defaultValue;
		}
		// locate existing or new accessor map for this class
		Map<PropertyKey, Object> propertyAccessorMap = getAccessorMapForClass(clazz, propertyGetterCache);

		PropertyKey propertyKey = new PropertyKey(propertyName, onlyUsePublicMethods);

		// synchronize on the propertyAccessorMap
		synchronized (propertyAccessorMap) {
			// get the cached getter method or field instance
			Object accessor = propertyAccessorMap.get(propertyKey);
			if (accessor == null) {
				// prevent repeated attempts to lookup the same non-accessor
				if (propertyAccessorMap.containsKey(propertyKey)) {
					// A cached null means an earlier search found nothing for this key, so the
					// search is skipped and the default is returned.
					return defaultValue;
				}

				// try 'is' first for boolean defaults, otherwise 'get' first
				List<String> getterPrefixes =
						defaultValue instanceof Boolean ?
								Arrays.asList("is", "get") :
								Arrays.asList("get", "is"); //$NON-NLS-1$ //$NON-NLS-2$

				// stick with basic java bean naming convention for getter/setter methods
				String getterName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);

				// only search for and allow public members?
				if (onlyUsePublicMethods) {
					// getMethod finds public methods, including inherited ones. There is no field
					// fallback on this path.
					makeAccessible(clazz);
					Object result = null;
					Method getter = null;
					try {
						for (String getterPrefix : getterPrefixes) {
							try {
								getter = clazz.getMethod(getterPrefix + getterName);
								break;
							} catch (NoSuchMethodException nsme) {
								continue;
							}
						}
						if (getter != null) {
							getter.setAccessible(true);
							result = getter.invoke(object);
						}
					} catch (Exception e) {
						RemoteLogger.debug(e);
					}

					// cache the getter method (even if null is returned, in order to prevent repeated lookups of the
					// same method)
					propertyAccessorMap.put(propertyKey, getter);

					return result != null ? result : defaultValue;
				}

				// get a declared method
				while (clazz != null && clazz != Object.class) {
					makeAccessible(clazz);
					try {
						Method getter = null;
						for (String getterPrefix : getterPrefixes) {
							try {
								getter = clazz.getDeclaredMethod(getterPrefix + getterName);
								break;
							} catch (NoSuchMethodException nsme) {
								continue;
							}
						}
						if (getter != null) {
							getter.setAccessible(true);
							Object result = getter.invoke(object);

							// cache the getter method
							propertyAccessorMap.put(propertyKey, getter);
							return result != null ? result : defaultValue;
						}
					} catch (Exception e) {
						RemoteLogger.debug(e);
					}

					// as a last resort, try to access the field directly
					try {
						Field field = clazz.getDeclaredField(propertyName);
						field.setAccessible(true);
						Object result = field.get(object);

						// cache the accessor
						propertyAccessorMap.put(propertyKey, field);
						return result != null ? result : defaultValue;
					} catch (Exception e) {
						// continue with the superclass
						clazz = clazz.getSuperclass();
					}
				}

				// cache the fact that we can't get an accessor for this property
				propertyAccessorMap.put(propertyKey, null);
				return defaultValue;
			}

			// try to get the property using the cached getter method or field instance
			Object result = null;
			try {
				if (accessor instanceof Field) {
					result = ((Field) accessor).get(object);
				}

				if (accessor instanceof Method) {
					result = ((Method) accessor).invoke(object);
				}
			} catch (Exception e) {
				RemoteLogger.debug(e);
			}

			// A null read, or a read that fails, is reported as defaultValue, so callers cannot
			// tell null apart from failure.
			return result != null ? result : defaultValue;
		}
	}

	/**
	 * get a method from the cache, or find the method using reflection and cache it
	 *
	 * @param clazz
	 *            method containing class
	 * @param methodName
	 *            method name
	 * @param parameterTypes
	 *            method parameter types
	 * @return java.lang.reflect.Method instance
	 * @throws NoSuchMethodException
	 */
	public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		// Parameter types must match the declared ones exactly, because getDeclaredMethod does no
		// assignability matching. The search walks superclasses but skips Object's own methods.
		Map<MethodKey, Method> methodMap = getAccessorMapForClass(clazz, methodCache);

		// The caller's array is stored in the key as given, so it must not be changed after this
		// call or the cached entry's hash no longer matches.
		MethodKey methodKey = new MethodKey(methodName, parameterTypes);

		// synchronize on the methodMap
		synchronized (methodMap) {
			Method result = methodMap.get(methodKey);
			if (result == null) {
				// check for repeated attempts to lookup the same non-existent method
				if (methodMap.containsKey(methodKey)) {
					// A cached null marks a method already known to be missing. This exception
					// carries no message, unlike the one thrown below.
					throw new NoSuchMethodException();
				}

				while (clazz != null && clazz != Object.class) {
					makeAccessible(clazz);
					try {
						result = clazz.getDeclaredMethod(methodName, parameterTypes);
						break;
					} catch (NoSuchMethodException nsme) {
						clazz = clazz.getSuperclass();
						continue;
					}
				}
				if (result != null && !result.isAccessible()) {
					result.setAccessible(true);
				}
				// cache the method (even if null is returned, in order to prevent repeated lookups of the same method)
				methodMap.put(methodKey, result);
			}

			// raise exception if method cannot be found
			if (result == null) {
				throw new NoSuchMethodException(methodName);
			}

			return result;
		}
	}

	/**
	 * Returns null instead of throwing when the field is absent or access fails. Only the class
	 * itself is searched, not its superclasses.
	 */
	public static Field safeGetDeclaredField(Class<?> clazz, String name) {
		try {
			return getDeclaredField(clazz, name);
		} catch (Exception e) {
			RemoteLogger.debug(e);
			return null;
		}
	}

	public static Field getDeclaredField(Class<?> clazz, String name) throws SecurityException, NoSuchFieldException {
		makeAccessible(clazz);
		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Field[] getDeclaredFields(Class<?> clazz) {
		makeAccessible(clazz);
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
		}
		return fields;
	}

	/**
	 * Finds only no-argument methods declared directly on the class. Failures are not logged.
	 */
	public static Method safeGetDeclaredMethod(Class<?> clazz, String name) {
		try {
			return getDeclaredMethod(clazz, name);
		} catch (Exception e) {
			return null;
		}
	}

	public static Method getDeclaredMethod(Class<?> clazz, String name)
			throws SecurityException, NoSuchMethodException {
		makeAccessible(clazz);
		Method method = clazz.getDeclaredMethod(name);
		method.setAccessible(true);
		return method;
	}

	public static Method[] getDeclaredMethods(Class<?> clazz) {
		makeAccessible(clazz);
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			method.setAccessible(true);
		}
		return methods;
	}

	/**
	 * Creates the per-class map on first use. Entries are never removed, so classes stay
	 * referenced for the life of this class.
	 */
	private static <K,V> Map<K,V> getAccessorMapForClass(Class<?> clazz, Map<Class<?>, Map<K,V>> accessorMapMap) {
		// synchronize on map of (accessor) maps
		synchronized (accessorMapMap) {
			// get existing accessor map for the class
			Map<K,V> result = accessorMapMap.get(clazz);
			if (result == null) {
				// create accessor map for the class
				result = new HashMap<>();
				// register it in the map of accessor maps
				accessorMapMap.put(clazz, result);
			}
			return result;
		}
	}

	public static Object safeCall(Object o, String methodName, Object... arguments) {
		try {
			return call(o, methodName, arguments);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Arguments alternate as type and value; see splitArgs. The method is resolved against the
	 * runtime class of o, and a null o throws NullPointerException.
	 */
	public static Object call(Object o, String methodName, Object... arguments) throws NoSuchMethodException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Entry<Class<?>[], Object[]> splitArgs = splitArgs(arguments);
		return getMethod(o.getClass(), methodName, splitArgs.getKey()).invoke(o, splitArgs.getValue());
	}

	/**
	 * Each name is a no-argument method called on the previous result. For example, ("getA",
	 * "getB") returns o.getA().getB(). A null part-way through ends in null because the exception
	 * is caught.
	 */
	public static Object callNestedMethod(Object o, String... methods) {
		try {
			for (String methodName : methods) {
				o = getMethod(o.getClass(), methodName).invoke(o);
			}
			return o;
		} catch (Exception e) {
			RemoteLogger.debug(e);
			return null;
		}
	}

	public static Object safeStaticCall(Class<?> clazz, String methodName, Object... arguments) {
		try {
			return staticCall(clazz, methodName, arguments);
		} catch (Exception e) {
			RemoteLogger.debug(e);
			return null;
		}
	}

	public static Object staticCall(Class<?> clazz, String methodName, Object... arguments)
			throws NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Entry<Class<?>[], Object[]> splitArgs = splitArgs(arguments);
		return getMethod(clazz, methodName, splitArgs.getKey()).invoke(null, splitArgs.getValue());
	}

	/**
	 * getConstructor finds public constructors only, with exact parameter types.
	 */
	public static Object newObject(Class<?> clazz, Object... arguments) throws JavaAppException {
		makeAccessible(clazz);
		try {
			Entry<Class<?>[], Object[]> splitArgs = splitArgs(arguments);
			Constructor<?> constructor = clazz.getConstructor(splitArgs.getKey());
			constructor.setAccessible(true);
			return constructor.newInstance(splitArgs.getValue());
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		}
	}

	/**
	 * A null contents list gives a zero-length array. Primitive component types are unboxed by
	 * Array.set.
	 */
	public static Object newArray(Class<?> clazz, List<Object> contents) throws JavaAppException {
		makeAccessible(clazz);
		try {
			Object array = Array.newInstance(clazz, contents != null ? contents.size() : 0);
			for (int i = 0; contents != null && i < contents.size(); i++) {
				Array.set(array, i, contents.get(i));
			}
			return array;
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		}
	}

	/**
	 * Converts a pairs list into types and values. For example, (String.class, "a", int.class, 3)
	 * gives types [String, int] and values ["a", 3]. An odd count throws IllegalArgumentException,
	 * and a non-Class in an even slot throws ClassCastException.
	 */
	private static Entry<Class<?>[], Object[]> splitArgs(Object... args) {
		if (args.length % 2 != 0) {
			throw new IllegalArgumentException();
		}
		int argCount = args.length / 2;
		Class<?>[] argTypes = new Class<?>[argCount];
		Object[] argValues = new Object[argCount];
		for (int i = 0; i < argCount; i++) {
			argTypes[i] = (Class<?>) args[i * 2];
			argValues[i] = args[(i * 2) + 1];
		}
		return new AbstractMap.SimpleEntry<>(argTypes, argValues);
	}

	/**
	 * Loads the class so that its module is opened; a missing class is only logged.
	 */
	public static void makeAccessible(ClassLoader loader, String className) {
		try {
			loadClass(loader, className);
		} catch (ClassNotFoundException e) {
			RemoteLogger.error(e);
		}
	}

	public static Class<?> loadClass(ClassLoader loader, String className) throws ClassNotFoundException {
		Class<?> result = null;
		// A null loader uses Class.forName, which resolves through this class's own loader.
		if (loader == null) {
			result = Class.forName(className);
		} else {
			result = loader.loadClass(className);
		}
		makeAccessible(result);
		return result;
	}

	/**
	 * Reads "this$0", the field javac generates in an inner class for its enclosing instance. It
	 * is looked up only on the object's own class, so subclasses of an inner class fail with
	 * NoSuchFieldException.
	 */
	public static Object getOuterObject(Object o) throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		if (o == null) {
			throw new NullPointerException();
		}
		Class<?> clazz = o.getClass();
		makeAccessible(clazz);
		Field outerClassField = clazz.getDeclaredField("this$0"); //$NON-NLS-1$
		outerClassField.setAccessible(true);
		return outerClassField.get(o);
	}

	/**
	 * Get the canonical names of the object's class and its superclasses, excluding Object
	 *
	 * @param object
	 *            object to inspect (may be null)
	 * @return list of class names, empty if the object is null
	 */
	public static List<String> getClassHeirarchy(Object object) {
		List<String> result = new ArrayList<>();
		if (object == null) {
			return result;
		}
		// Object is excluded. Anonymous and local classes have no canonical name, so they add null
		// entries.
		for (Class<?> objectClass = object.getClass(); objectClass != null && objectClass != Object.class; objectClass =
				objectClass.getSuperclass()) {
			result.add(objectClass.getCanonicalName());
		}
		return result;
	}

	public static boolean instanceOf(Object object, Class<?>... classes) {
		for (Class<?> clazz : classes) {
			if (clazz.isInstance(object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only interfaces declared directly by each class in the chain are matched, not interfaces
	 * they extend. Names are binary names, for example "a.Outer$Inner".
	 */
	public static boolean instanceOfInterface(Object object, String... targetClassNames) {
		return instanceOf(object, true, targetClassNames);
	}

	/**
	 * Class names are compared as canonical names, for example "a.Outer.Inner", and Object is
	 * never matched.
	 */
	public static boolean instanceOfClass(Object object, String... targetClassNames) {
		return instanceOf(object, false, targetClassNames);
	}

	public static boolean instanceOf(Object object, boolean targetClassIsInterface, String... targetClassNames) {
		if (object == null) {
			return false;
		}
		for (Class<?> objectClass = object.getClass(); objectClass != null && objectClass != Object.class; objectClass
				= objectClass.getSuperclass()) {
			makeAccessible(objectClass);
			if (targetClassIsInterface) {
				for (Class<?> interfaceClass : objectClass.getInterfaces()) {
					for (String targetClassName : targetClassNames) {
						if (targetClassName.equals(interfaceClass.getName())) {
							return true;
						}
					}
				}
			} else {
				String className = objectClass.getCanonicalName();
				if (className != null) {
					for (String targetClassName : targetClassNames) {
						if (targetClassName.equals(className)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Handles both version schemes: "1.8.0_292" gives 8, while "11.0.2" and "17" give 11 and 17.
	 * The result is computed once and cached.
	 */
	private synchronized static int getJavaMajorVersion() {
		if (Reflection.javaMajorVersion != null) {
			return Reflection.javaMajorVersion;
		}
		String versionString = System.getProperty("java.version"); //$NON-NLS-1$
		String[] versionComponents = versionString.split("[^\\d]"); //$NON-NLS-1$
		if (versionComponents.length == 0) {
			Reflection.javaMajorVersion = -1;
		} else {
			int firstSegment = Integer.parseInt(versionComponents[0]);
			if (firstSegment <= 1 && versionComponents.length != 1) {
				Reflection.javaMajorVersion = Integer.parseInt(versionComponents[1]);
			} else {
				Reflection.javaMajorVersion = firstSegment;
			}
		}
		return Reflection.javaMajorVersion;
	}

	/**
	 * Cache key for getMethod, with array contents compared element by element.
	 */
	private static class MethodKey {

		private final String methodName;
		private final Class<?>[] parameterTypes;

		public MethodKey(String methodName, Class<?>[] parameterTypes) {
			this.methodName = methodName;
			this.parameterTypes = parameterTypes;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MethodKey)) {
				return false;
			}
			MethodKey other = (MethodKey) o;
			if (methodName.equals(other.methodName) && Arrays.equals(parameterTypes, other.parameterTypes)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return methodName.hashCode() + Arrays.hashCode(parameterTypes);
		}
	}

	/**
	 * Cache key for property accessors. The same name with a different public-only flag is a
	 * separate entry.
	 */
	private static class PropertyKey {

		private final String propertyName;
		private final boolean onlyUsePublicMethods;

		public PropertyKey(String propertyName, boolean onlyUsePublicMethods) {
			this.propertyName = propertyName;
			this.onlyUsePublicMethods = onlyUsePublicMethods;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PropertyKey)) {
				return false;
			}
			PropertyKey other = (PropertyKey) o;
			if (propertyName.equals(other.propertyName) && onlyUsePublicMethods == other.onlyUsePublicMethods) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return propertyName.hashCode() + Boolean.valueOf(onlyUsePublicMethods).hashCode();
		}
	}
}
