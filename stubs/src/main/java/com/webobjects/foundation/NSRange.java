/* Stand-in for WebObjects' com.webobjects.foundation.NSRange: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.Serializable;

/** A location and a length. */
public class NSRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int _location;
    private final int _length;

    public NSRange(int location, int length) {
        if (location < 0 || length < 0) {
            throw new IllegalArgumentException("Range location (" + location + ") and length (" + length + ") must not be negative");
        }
        _location = location;
        _length = length;
    }

    public int location() {
        return _location;
    }

    public int length() {
        return _length;
    }

    public int maxRange() {
        return _location + _length;
    }

    public boolean equals(Object other) {
        return other instanceof NSRange && ((NSRange) other)._location == _location && ((NSRange) other)._length == _length;
    }

    public int hashCode() {
        return _location * 31 + _length;
    }

    public String toString() {
        return "{" + _location + ", " + _length + "}";
    }
}
