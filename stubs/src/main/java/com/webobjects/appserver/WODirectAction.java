/* Stand-in for WebObjects' com.webobjects.appserver.WODirectAction: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSForwardException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Actions reached by URL: performActionNamed("x") calls the public method xAction(). */
public abstract class WODirectAction {
    private final WORequest _request;
    private final WOContext _context;

    public WODirectAction(WORequest request) {
        _request = request;
        _context = request._context != null ? request._context : WOApplication.application().createContextForRequest(request);
    }

    public WORequest request() {
        return _request;
    }

    public WOContext context() {
        return _context;
    }

    /** The request's session, or a new one. */
    public WOSession session() {
        WOSession session = existingSession();
        return session != null ? session : _context.session();
    }

    /** The request's session, or null if it has none. */
    public WOSession existingSession() {
        if (_context.hasSession()) {
            return _context.session();
        }
        return WOApplication.application().restoreSessionWithID(_request.sessionID(), _context);
    }

    public WOComponent pageWithName(String name) {
        return WOApplication.application().pageWithName(name, _context);
    }

    public WOActionResults defaultAction() {
        return pageWithName("Main");
    }

    public WOActionResults performActionNamed(String actionName) {
        Method method;
        try {
            method = getClass().getMethod(actionName + "Action");
        } catch (NoSuchMethodException e) {
            throw new NSForwardException(e, getClass().getName() + " has no action " + actionName);
        }
        try {
            return (WOActionResults) method.invoke(this);
        } catch (InvocationTargetException e) {
            throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new NSForwardException(e, "Cannot call " + method);
        }
    }
}
