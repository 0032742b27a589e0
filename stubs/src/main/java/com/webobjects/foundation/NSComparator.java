/* Stand-in for WebObjects' com.webobjects.foundation.NSComparator: a small working replacement for this program (see README). */
package com.webobjects.foundation;

/** Orders two objects; subclasses implement compare. */
public abstract class NSComparator {
    public static final int OrderedAscending = -1;
    public static final int OrderedSame = 0;
    public static final int OrderedDescending = 1;

    public static final NSComparator AscendingCaseInsensitiveStringComparator = new _CaseInsensitiveStringComparator();

    public abstract int compare(Object first, Object second) throws ComparisonException;

    /** Thrown when two objects cannot be compared (a checked exception). */
    public static class ComparisonException extends Exception {
        private static final long serialVersionUID = 1L;

        public ComparisonException(String message) {
            super(message);
        }
    }

    static int _order(int comparison) {
        return comparison < 0 ? OrderedAscending : comparison > 0 ? OrderedDescending : OrderedSame;
    }

    private static final class _CaseInsensitiveStringComparator extends NSComparator {
        public int compare(Object first, Object second) throws ComparisonException {
            if (!(first instanceof String) || !(second instanceof String)) {
                throw new ComparisonException("Unable to compare objects that are not Strings: " + first + ", " + second);
            }
            return _order(((String) first).compareToIgnoreCase((String) second));
        }
    }
}
