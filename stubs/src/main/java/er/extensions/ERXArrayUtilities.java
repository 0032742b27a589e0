/* Stand-in for Project Wonder's er.extensions.ERXArrayUtilities: a small working replacement for this program (see README). */
package er.extensions;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;

public class ERXArrayUtilities {
    private ERXArrayUtilities() {
    }

    /** The elements whose value for the key path equals the value (null matches null). */
    public static <T> NSArray<T> objectsWithValueForKeyPath(NSArray<T> array, Object valueToLookFor, String keyPath) {
        NSMutableArray<T> result = new NSMutableArray<>();
        for (T object : array) {
            if (_matches(object, valueToLookFor, keyPath)) {
                result.addObject(object);
            }
        }
        return result;
    }

    /** The first element whose value for the key path equals the value (null matches null), or null. */
    public static <T> T firstObjectWithValueForKeyPath(NSArray<T> array, Object value, String keyPath) {
        for (T object : array) {
            if (_matches(object, value, keyPath)) {
                return object;
            }
        }
        return null;
    }

    private static boolean _matches(Object object, Object value, String keyPath) {
        Object found = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
        if (found == NSKeyValueCoding.NullValue) {
            found = null;
        }
        if (value == NSKeyValueCoding.NullValue) {
            value = null;
        }
        return value == null ? found == null : value.equals(found);
    }
}
