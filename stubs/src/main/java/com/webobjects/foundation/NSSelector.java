/* Stand-in for WebObjects' com.webobjects.foundation.NSSelector: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/** A method name and parameter types, invoked by reflection on any target. */
public class NSSelector<T> {
    private final String _name;
    private final Class<?>[] _parameterTypes;

    public NSSelector(String name) {
        this(name, new Class<?>[0]);
    }

    public NSSelector(String name, Class<?>[] parameterTypes) {
        _name = name;
        _parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
    }

    public String name() {
        return _name;
    }

    public Method methodOnClass(Class<?> targetClass) throws NoSuchMethodException {
        for (Class<?> c = targetClass; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(_name, _parameterTypes);
                if (method.trySetAccessible()) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return targetClass.getMethod(_name, _parameterTypes);
    }

    public Method methodOnObject(Object target) throws NoSuchMethodException {
        return methodOnClass(target.getClass());
    }

    @SuppressWarnings("unchecked")
    public T invoke(Object target, Object... arguments)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
        return (T) methodOnObject(target).invoke(target, arguments);
    }

    public boolean equals(Object other) {
        return other instanceof NSSelector && _name.equals(((NSSelector<?>) other)._name)
                && Arrays.equals(_parameterTypes, ((NSSelector<?>) other)._parameterTypes);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return "<NSSelector " + _name + ">";
    }
}
