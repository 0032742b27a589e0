/* Stand-in for WebObjects' com.webobjects.foundation._NSUtilities: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** Finds classes by full name, by a registered short name, or by a short name in a known package. */
public class _NSUtilities {
    private static final Map<String, Class<?>> _classesByName = new ConcurrentHashMap<>();
    private static final Set<String> _packages = new CopyOnWriteArraySet<>();

    private _NSUtilities() {
    }

    public static void setClassForName(Class<?> objectClass, String name) {
        _classesByName.put(name, objectClass);
        if (objectClass.getPackage() != null) {
            registerPackage(objectClass.getPackage().getName());
        }
    }

    /** Adds a package that classWithName searches for short names. */
    public static void registerPackage(String packageName) {
        if (packageName != null && packageName.length() > 0) {
            _packages.add(packageName);
        }
    }

    /** Null when no class of that name is found. */
    public static Class<?> classWithName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        Class<?> found = _classesByName.get(name);
        if (found != null) {
            return found;
        }
        found = _load(name);
        for (String packageName : _packages) {
            if (found != null) {
                break;
            }
            found = _load(packageName + "." + name);
        }
        if (found != null) {
            _classesByName.put(name, found);
        }
        return found;
    }

    private static Class<?> _load(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : _NSUtilities.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
    }
}
