/* Stand-in for WebObjects' com.webobjects.foundation._NSArrayUtilities: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;

public class _NSArrayUtilities {
    private _NSArrayUtilities() {
    }

    /** The results of invoking the selector on each element, in order (null results are left out). */
    public static NSMutableArray<Object> resultsOfPerformingSelector(NSArray<?> array, NSSelector<?> selector, Object... arguments) {
        NSMutableArray<Object> results = new NSMutableArray<>(array.count());
        for (Object object : array) {
            try {
                Object result = selector.invoke(object, arguments);
                if (result != null) {
                    results.addObject(result);
                }
            } catch (InvocationTargetException e) {
                throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
            } catch (IllegalAccessException | NoSuchMethodException e) {
                throw new NSForwardException(e, "Cannot perform " + selector.name() + " on " + object);
            }
        }
        return results;
    }
}
