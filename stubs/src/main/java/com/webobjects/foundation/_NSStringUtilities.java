/* Stand-in for WebObjects' com.webobjects.foundation._NSStringUtilities: a small working replacement for this program (see README). */
package com.webobjects.foundation;

public class _NSStringUtilities {
    private _NSStringUtilities() {
    }

    public static String concat(String... strings) {
        StringBuilder result = new StringBuilder();
        for (String string : strings) {
            result.append(string);
        }
        return result.toString();
    }

    /** The part after the last separator, or the whole string. */
    public static String lastComponentInString(String string, char separator) {
        return string.substring(string.lastIndexOf(separator) + 1);
    }
}
