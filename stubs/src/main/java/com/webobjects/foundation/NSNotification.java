/* Stand-in for WebObjects' com.webobjects.foundation.NSNotification: a small working replacement for this program (see README). */
package com.webobjects.foundation;

/** A named message with an optional object and user info. */
public class NSNotification {
    private final String _name;
    private final Object _object;
    private final NSDictionary<?, ?> _userInfo;

    public NSNotification(String name, Object object) {
        this(name, object, null);
    }

    public NSNotification(String name, Object object, NSDictionary<?, ?> userInfo) {
        _name = name;
        _object = object;
        _userInfo = userInfo;
    }

    public String name() {
        return _name;
    }

    public Object object() {
        return _object;
    }

    public NSDictionary<?, ?> userInfo() {
        return _userInfo;
    }

    public String toString() {
        return "<NSNotification " + _name + " object=" + _object + " userInfo=" + _userInfo + ">";
    }
}
