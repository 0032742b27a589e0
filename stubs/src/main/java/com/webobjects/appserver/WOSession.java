/* Stand-in for WebObjects' com.webobjects.appserver.WOSession: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's state between requests: its ID, default editing context, time-out and the last pages it
 * showed (by context ID). The application stores it; awake() and sleep() frame each request it serves.
 */
public class WOSession implements NSKeyValueCodingAdditions {
    private static final int PageCacheSize = 30;
    private static final SecureRandom _random = new SecureRandom();

    private final String _sessionID;
    private WOContext _context;
    private EOEditingContext _defaultEditingContext;
    private double _timeOut = 3600;
    private boolean _isTerminating;
    private int _contextCount;
    private long _lastUse = System.currentTimeMillis();
    private final Map<String, WOComponent> _pages = new LinkedHashMap<String, WOComponent>() {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<String, WOComponent> eldest) {
            return size() > PageCacheSize;
        }
    };

    public WOSession() {
        StringBuilder id = new StringBuilder();
        String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < 22; i++) {
            id.append(digits.charAt(_random.nextInt(digits.length())));
        }
        _sessionID = id.toString();
    }

    public String sessionID() {
        return _sessionID;
    }

    /** The context of the request being served, or null between requests. */
    public WOContext context() {
        return _context;
    }

    /**
     * The context is made on first use but never locked here, unlike WebObjects, whose session
     * locks its default editing context while it serves each request.
     */
    public EOEditingContext defaultEditingContext() {
        if (_defaultEditingContext == null) {
            _defaultEditingContext = new EOEditingContext();
        }
        return _defaultEditingContext;
    }

    public void awake() {
    }

    public void sleep() {
    }

    /** The session ends when the current request is done. */
    public void terminate() {
        _isTerminating = true;
    }

    public boolean isTerminating() {
        return _isTerminating;
    }

    /** In seconds. */
    public void setTimeOut(double timeOut) {
        _timeOut = timeOut;
    }

    public double timeOut() {
        return _timeOut;
    }

    public void takeValuesFromRequest(WORequest request, WOContext context) {
        if (context.page() != null) {
            context.page().takeValuesFromRequest(request, context);
        }
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        return context.page() == null ? null : context.page().invokeAction(request, context);
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        if (context.page() != null) {
            context.page().appendToResponse(response, context);
        }
    }

    /** Keeps the page under the current context ID. */
    public void savePage(WOComponent page) {
        synchronized (_pages) {
            _pages.put(context().contextID(), page);
        }
    }

    public WOComponent restorePageForContextID(String contextID) {
        synchronized (_pages) {
            return _pages.get(contextID);
        }
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    synchronized String _nextContextID() {
        return String.valueOf(++_contextCount);
    }

    void _awakeInContext(WOContext context) {
        _context = context;
        _lastUse = System.currentTimeMillis();
        awake();
    }

    void _sleepInContext(WOContext context) {
        sleep();
        _context = null;
        _lastUse = System.currentTimeMillis();
    }

    boolean _isTimedOut() {
        return System.currentTimeMillis() - _lastUse > _timeOut * 1000;
    }
}
