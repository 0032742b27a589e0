/* Stand-in for WebObjects' com.webobjects.foundation.NSKeyValueCoding: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface NSKeyValueCoding {

    public static final Null NullValue = new Null();

    public Object valueForKey(String key);

    public void takeValueForKey(Object value, String key);

    /** The marker for null inside collections. */
    public static final class Null implements Serializable {
        private static final long serialVersionUID = 1L;

        private Null() {
        }

        public String toString() {
            return "<com.webobjects.foundation.NSKeyValueCoding$Null>";
        }

        private Object readResolve() {
            return NullValue;
        }
    }

    public static interface ErrorHandling {
        public Object handleQueryWithUnboundKey(String key);

        public void handleTakeValueForUnboundKey(Object value, String key);

        public void unableToSetNullForKey(String key);
    }

    public static class UnknownKeyException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Object _object;
        private final String _key;

        public UnknownKeyException(String message, Object object, String key) {
            super(message);
            _object = object;
            _key = key;
        }

        public Object object() {
            return _object;
        }

        public String key() {
            return _key;
        }
    }

    /** Key-value coding for any object: its own implementation when it has one, maps, else reflection. */
    public static class Utility {
        public static Object valueForKey(Object object, String key) {
            if (object == null) {
                return null;
            }
            if (object instanceof NSKeyValueCoding) {
                return ((NSKeyValueCoding) object).valueForKey(key);
            }
            if (object instanceof Map) {
                return ((Map<?, ?>) object).get(key);
            }
            return DefaultImplementation.valueForKey(object, key);
        }

        @SuppressWarnings("unchecked")
        public static void takeValueForKey(Object object, Object value, String key) {
            if (object == null) {
                return;
            }
            if (object instanceof NSKeyValueCoding) {
                ((NSKeyValueCoding) object).takeValueForKey(value, key);
            } else if (object instanceof Map) {
                if (value == null) {
                    ((Map<String, Object>) object).remove(key);
                } else {
                    ((Map<String, Object>) object).put(key, value);
                }
            } else {
                DefaultImplementation.takeValueForKey(object, value, key);
            }
        }

        public static Object handleQueryWithUnboundKey(Object object, String key) {
            if (object instanceof ErrorHandling) {
                return ((ErrorHandling) object).handleQueryWithUnboundKey(key);
            }
            return DefaultImplementation.handleQueryWithUnboundKey(object, key);
        }

        public static void handleTakeValueForUnboundKey(Object object, Object value, String key) {
            if (object instanceof ErrorHandling) {
                ((ErrorHandling) object).handleTakeValueForUnboundKey(value, key);
            } else {
                DefaultImplementation.handleTakeValueForUnboundKey(object, value, key);
            }
        }

        public static void unableToSetNullForKey(Object object, String key) {
            if (object instanceof ErrorHandling) {
                ((ErrorHandling) object).unableToSetNullForKey(key);
            } else {
                DefaultImplementation.unableToSetNullForKey(object, key);
            }
        }
    }

    /** Reflection-based key-value coding: accessor methods first, then fields; lookups cached per class. */
    public static class DefaultImplementation {
        private static final Map<Class<?>, Map<String, Member>> _getters = new ConcurrentHashMap<>();
        private static final Map<Class<?>, Map<String, List<Member>>> _setters = new ConcurrentHashMap<>();

        public static Object valueForKey(Object object, String key) {
            Member getter = _getter(object.getClass(), key);
            if (getter == null) {
                return Utility.handleQueryWithUnboundKey(object, key);
            }
            try {
                if (getter instanceof Method) {
                    return ((Method) getter).invoke(object);
                }
                return ((Field) getter).get(object);
            } catch (InvocationTargetException e) {
                throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new NSForwardException(e, "Cannot read key " + key + " of " + object.getClass().getName());
            }
        }

        public static void takeValueForKey(Object object, Object value, String key) {
            List<Member> setters = _setters(object.getClass(), key);
            if (setters.isEmpty()) {
                Utility.handleTakeValueForUnboundKey(object, value, key);
                return;
            }
            Member setter = setters.get(0);
            for (Member candidate : setters) {
                if (value != null && _box(_valueType(candidate)).isInstance(value)) {
                    setter = candidate;
                    break;
                }
            }
            Class<?> type = _valueType(setter);
            if (value == null && type.isPrimitive()) {
                Utility.unableToSetNullForKey(object, key);
                return;
            }
            Object converted = _convert(value, type);
            try {
                if (setter instanceof Method) {
                    ((Method) setter).invoke(object, converted);
                } else {
                    ((Field) setter).set(object, converted);
                }
            } catch (InvocationTargetException e) {
                throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new NSForwardException(e, "Cannot set key " + key + " of " + object.getClass().getName());
            }
        }

        public static Object handleQueryWithUnboundKey(Object object, String key) {
            throw new UnknownKeyException("valueForKey(): lookup of unknown key: '" + key + "'. This " + object.getClass().getName()
                    + " object does not have a binding for the key '" + key + "'.", object, key);
        }

        public static void handleTakeValueForUnboundKey(Object object, Object value, String key) {
            throw new UnknownKeyException("takeValueForKey(): attempt to assign value to unknown key: '" + key + "'. This "
                    + object.getClass().getName() + " object does not have a binding for the key '" + key + "'.", object, key);
        }

        public static void unableToSetNullForKey(Object object, String key) {
            throw new IllegalArgumentException("takeValueForKey(): attempt to assign null to the primitive key '" + key + "' of "
                    + object.getClass().getName());
        }

        private static Member _getter(Class<?> type, String key) {
            Map<String, Member> byKey = _getters.computeIfAbsent(type, c -> new ConcurrentHashMap<>());
            Member found = byKey.get(key);
            if (found == null) {
                found = _findGetter(type, key);
                byKey.put(key, found == null ? _NoMember.INSTANCE : found);
            }
            return found == _NoMember.INSTANCE ? null : found;
        }

        private static Member _findGetter(Class<?> type, String key) {
            if (key == null || key.length() == 0) {
                return null;
            }
            String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (String name : new String[] { "get" + cap, key, "is" + cap, "_get" + cap, "_" + key, "_is" + cap }) {
                Method method = _method(type, name, 0);
                if (method != null && method.getReturnType() != void.class) {
                    return method;
                }
            }
            for (String name : new String[] { "_" + key, "_is" + cap, key, "is" + cap }) {
                Field field = _field(type, name);
                if (field != null) {
                    return field;
                }
            }
            return null;
        }

        private static List<Member> _setters(Class<?> type, String key) {
            Map<String, List<Member>> byKey = _setters.computeIfAbsent(type, c -> new ConcurrentHashMap<>());
            return byKey.computeIfAbsent(key, k -> _findSetters(type, k));
        }

        private static List<Member> _findSetters(Class<?> type, String key) {
            List<Member> result = new ArrayList<>();
            if (key == null || key.length() == 0) {
                return result;
            }
            String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (String name : new String[] { "set" + cap, "_set" + cap }) {
                for (Class<?> c = type; c != null && result.isEmpty(); c = c.getSuperclass()) {
                    for (Method method : c.getDeclaredMethods()) {
                        if (method.getName().equals(name) && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())
                                && _accessible(method)) {
                            result.add(method);
                        }
                    }
                }
                if (!result.isEmpty()) {
                    return result;
                }
            }
            for (String name : new String[] { "_" + key, "_is" + cap, key, "is" + cap }) {
                Field field = _field(type, name);
                if (field != null && !Modifier.isFinal(field.getModifiers())) {
                    result.add(field);
                    return result;
                }
            }
            return result;
        }

        private static Method _method(Class<?> type, String name, int parameterCount) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                            && !Modifier.isStatic(method.getModifiers()) && !method.isBridge() && _accessible(method)) {
                        return method;
                    }
                }
            }
            // public methods declared by interfaces or inaccessible classes (e.g. a JDK class's public method)
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount && !Modifier.isStatic(method.getModifiers())) {
                    Method visible = _publicDeclaration(method);
                    if (visible != null) {
                        return visible;
                    }
                }
            }
            return null;
        }

        private static Method _publicDeclaration(Method method) {
            for (Class<?> c = method.getDeclaringClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> i : _allInterfaces(c)) {
                    try {
                        Method m = i.getMethod(method.getName(), method.getParameterTypes());
                        if (Modifier.isPublic(i.getModifiers())) {
                            return m;
                        }
                    } catch (NoSuchMethodException e) {
                        // not there
                    }
                }
            }
            return null;
        }

        private static List<Class<?>> _allInterfaces(Class<?> type) {
            List<Class<?>> result = new ArrayList<>();
            for (Class<?> i : type.getInterfaces()) {
                result.add(i);
                result.addAll(_allInterfaces(i));
            }
            return result;
        }

        private static Field _field(Class<?> type, String name) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible()) {
                        return field;
                    }
                } catch (NoSuchFieldException e) {
                    // try the superclass
                }
            }
            return null;
        }

        private static boolean _accessible(Method method) {
            return method.trySetAccessible();
        }

        private static Class<?> _valueType(Member member) {
            return member instanceof Method ? ((Method) member).getParameterTypes()[0] : ((Field) member).getType();
        }

        static Class<?> _box(Class<?> type) {
            if (!type.isPrimitive()) {
                return type;
            }
            if (type == int.class) {
                return Integer.class;
            } else if (type == long.class) {
                return Long.class;
            } else if (type == boolean.class) {
                return Boolean.class;
            } else if (type == double.class) {
                return Double.class;
            } else if (type == float.class) {
                return Float.class;
            } else if (type == short.class) {
                return Short.class;
            } else if (type == byte.class) {
                return Byte.class;
            }
            return Character.class;
        }

        /** Numbers are converted to the numeric type the setter takes. */
        static Object _convert(Object value, Class<?> type) {
            Class<?> boxed = _box(type);
            if (!(value instanceof Number) || boxed.isInstance(value)) {
                return value;
            }
            Number number = (Number) value;
            if (boxed == Integer.class) {
                return number.intValue();
            } else if (boxed == Long.class) {
                return number.longValue();
            } else if (boxed == Double.class) {
                return number.doubleValue();
            } else if (boxed == Float.class) {
                return number.floatValue();
            } else if (boxed == Short.class) {
                return number.shortValue();
            } else if (boxed == Byte.class) {
                return number.byteValue();
            } else if (boxed == BigDecimal.class) {
                return new BigDecimal(number.toString());
            } else if (boxed == BigInteger.class) {
                return new BigDecimal(number.toString()).toBigInteger();
            }
            return value;
        }
    }

    /** Cache marker for "no accessor". */
    static final class _NoMember implements Member {
        static final _NoMember INSTANCE = new _NoMember();

        public Class<?> getDeclaringClass() {
            return Object.class;
        }

        public String getName() {
            return "";
        }

        public int getModifiers() {
            return 0;
        }

        public boolean isSynthetic() {
            return false;
        }
    }
}
