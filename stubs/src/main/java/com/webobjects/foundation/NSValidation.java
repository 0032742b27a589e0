/* Stand-in for WebObjects' com.webobjects.foundation.NSValidation: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface NSValidation {

    public Object validateValueForKey(Object value, String key) throws ValidationException;

    public Object validateTakeValueForKeyPath(Object value, String keyPath) throws ValidationException;

    public static class ValidationException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Object _object;
        private final String _key;
        private final NSArray<ValidationException> _additionalExceptions;

        public ValidationException(String message) {
            this(message, null, null);
        }

        public ValidationException(String message, Object object, String key) {
            this(message, object, key, null);
        }

        ValidationException(String message, Object object, String key, NSArray<ValidationException> additionalExceptions) {
            super(message);
            _object = object;
            _key = key;
            _additionalExceptions = additionalExceptions == null ? new NSArray<ValidationException>() : additionalExceptions;
        }

        public Object object() {
            return _object;
        }

        public String key() {
            return _key;
        }

        public NSArray<ValidationException> additionalExceptions() {
            return _additionalExceptions;
        }

        /** One exception for several: the first's message, the others as additional exceptions. */
        public static ValidationException aggregateExceptionWithExceptions(NSArray<ValidationException> exceptions) {
            if (exceptions == null || exceptions.count() == 0) {
                return null;
            }
            if (exceptions.count() == 1) {
                return exceptions.objectAtIndex(0);
            }
            ValidationException first = exceptions.objectAtIndex(0);
            return new ValidationException(first.getMessage(), first.object(), first.key(), exceptions);
        }
    }

    public static class Utility {
        public static Object validateValueForKey(Object object, Object value, String key) throws ValidationException {
            if (object instanceof NSValidation) {
                return ((NSValidation) object).validateValueForKey(value, key);
            }
            return DefaultImplementation.validateValueForKey(object, value, key);
        }

        public static Object validateTakeValueForKeyPath(Object object, Object value, String keyPath) throws ValidationException {
            if (object instanceof NSValidation) {
                return ((NSValidation) object).validateTakeValueForKeyPath(value, keyPath);
            }
            return DefaultImplementation.validateTakeValueForKeyPath(object, value, keyPath);
        }
    }

    /** Calls a method validateKey(value) when the object has one; its result is the validated value. */
    public static class DefaultImplementation {
        public static Object validateValueForKey(Object object, Object value, String key) throws ValidationException {
            String name = "validate" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 1 && method.trySetAccessible()) {
                        try {
                            Object result = method.invoke(object, value);
                            return method.getReturnType() == void.class ? value : result;
                        } catch (InvocationTargetException e) {
                            throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
                        } catch (IllegalAccessException e) {
                            throw new NSForwardException(e);
                        }
                    }
                }
            }
            return value;
        }

        /** Validates the value for the last key of the path, then sets it. */
        public static Object validateTakeValueForKeyPath(Object object, Object value, String keyPath) throws ValidationException {
            int dot = keyPath.lastIndexOf('.');
            Object target = dot < 0 ? object : NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath.substring(0, dot));
            if (target == null) {
                return value;
            }
            String key = keyPath.substring(dot + 1);
            Object validated = Utility.validateValueForKey(target, value, key);
            NSKeyValueCoding.Utility.takeValueForKey(target, validated, key);
            return validated;
        }
    }
}
