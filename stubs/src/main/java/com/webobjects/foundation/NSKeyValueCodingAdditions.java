/* Stand-in for WebObjects' com.webobjects.foundation.NSKeyValueCodingAdditions: a small working replacement for this program (see README). */
package com.webobjects.foundation;

public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

    public Object valueForKeyPath(String keyPath);

    public void takeValueForKeyPath(Object value, String keyPath);

    /** Key paths on any object: its own implementation when it has one, else key by key. */
    public static class Utility {
        public static Object valueForKeyPath(Object object, String keyPath) {
            if (object == null) {
                return null;
            }
            if (object instanceof NSKeyValueCodingAdditions) {
                return ((NSKeyValueCodingAdditions) object).valueForKeyPath(keyPath);
            }
            return DefaultImplementation.valueForKeyPath(object, keyPath);
        }

        public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
            if (object == null) {
                return;
            }
            if (object instanceof NSKeyValueCodingAdditions) {
                ((NSKeyValueCodingAdditions) object).takeValueForKeyPath(value, keyPath);
            } else {
                DefaultImplementation.takeValueForKeyPath(object, value, keyPath);
            }
        }
    }

    /** Splits the path at its first dot and follows it with key-value coding. */
    public static class DefaultImplementation {
        public static Object valueForKeyPath(Object object, String keyPath) {
            if (keyPath == null) {
                return null;
            }
            int dot = keyPath.indexOf('.');
            if (dot < 0) {
                return NSKeyValueCoding.Utility.valueForKey(object, keyPath);
            }
            Object next = NSKeyValueCoding.Utility.valueForKey(object, keyPath.substring(0, dot));
            return next == null ? null : Utility.valueForKeyPath(next, keyPath.substring(dot + 1));
        }

        public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
            int dot = keyPath.lastIndexOf('.');
            if (dot < 0) {
                NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
            } else {
                Object target = Utility.valueForKeyPath(object, keyPath.substring(0, dot));
                NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
            }
        }
    }
}
