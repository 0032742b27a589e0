/* Stand-in for WebObjects' com.webobjects.jspservlet.WOServletContext: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.jspservlet;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** A context for a request that came through a servlet container: the request's user info holds "HttpServletRequest". */
public class WOServletContext extends WOContext {

    public WOServletContext(WORequest request) {
        super(request);
    }

    public HttpServletRequest httpServletRequest() {
        return request().userInfo() == null ? null : (HttpServletRequest) request().userInfo().objectForKey("HttpServletRequest");
    }

    public HttpSession httpSession() {
        HttpServletRequest request = httpServletRequest();
        return request == null ? null : request.getSession();
    }
}
