/* Stand-in for WebObjects' com.webobjects.appserver.WOCookie: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSTimestamp;

/** A cookie a response sets; name() and value() are what a browser sends back in its "cookie" header. */
public class WOCookie {
    private final String _name;
    private final String _value;
    private final String _path;
    private final String _domain;
    private NSTimestamp _expires;
    private int _timeOut = -1;
    private final boolean _isSecure;

    public WOCookie(String name, String value, String path, String domain, NSTimestamp expires, boolean isSecure) {
        _name = name;
        _value = value;
        _path = path;
        _domain = domain;
        _expires = expires;
        _isSecure = isSecure;
    }

    /** timeOut in seconds; 0 lets the cookie expire at once, -1 keeps it for the browser session. */
    public WOCookie(String name, String value, String path, String domain, int timeOut, boolean isSecure) {
        this(name, value, path, domain, (NSTimestamp) null, isSecure);
        _timeOut = timeOut;
    }

    public String name() {
        return _name;
    }

    public String value() {
        return _value;
    }

    public NSTimestamp expires() {
        return _expires;
    }

    public void setExpires(NSTimestamp expires) {
        _expires = expires;
    }

    public String path() {
        return _path;
    }

    public String domain() {
        return _domain;
    }

    public int timeOut() {
        return _timeOut;
    }

    public boolean isSecure() {
        return _isSecure;
    }
}
