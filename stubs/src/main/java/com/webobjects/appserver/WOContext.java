/* Stand-in for WebObjects' com.webobjects.appserver.WOContext: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.appserver._private.WODynamicURL;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

/**
 * One request-response cycle: the request, the response being written, the session (restored or created on first
 * use of session()), the page, and the URLs the program builds. The sender ID is what follows the
 * context ID in a component action URL ".../wo/sessionID/contextID.senderID".
 */
public class WOContext {
    private final WORequest _request;
    private WOResponse _response;
    private WOSession _session;
    private WOComponent _page;
    private String _contextID;
    private String _senderID;
    private WODynamicURL _url;
    private boolean _generateCompleteURLs;
    private boolean _actionInvoked;
    private final NSMutableDictionary<Object, Object> _userInfo = new NSMutableDictionary<>();
    private final NSMutableArray<WOComponent> _awakeComponents = new NSMutableArray<>();

    public WOContext(WORequest request) {
        _request = request;
        if (request != null) {
            request._context = this;
            String path = request.requestHandlerPath();
            if ("wo".equals(request.requestHandlerKey()) && path.indexOf('.') > 0) {
                _senderID = path.substring(path.indexOf('.') + 1);
            }
        }
    }

    public WORequest request() {
        return _request;
    }

    /** The response being written in this cycle. */
    public WOResponse response() {
        if (_response == null) {
            _response = new WOResponse();
        }
        return _response;
    }

    void _setResponse(WOResponse response) {
        _response = response;
    }

    /** The session of this cycle: the one the request names, restored, else a new one, stored and awakened. */
    public WOSession session() {
        if (_session == null && WOApplication.application().restoreSessionWithID(_request == null ? null : _request.sessionID(), this) == null) {
            WOApplication.application()._newSessionInContext(this);
        }
        return _session;
    }

    public boolean hasSession() {
        return _session != null;
    }

    void _setSession(WOSession session) {
        _session = session;
        _contextID = session._nextContextID();
    }

    public WOComponent page() {
        return _page;
    }

    void _setPage(WOComponent page) {
        _page = page;
    }

    /** The component being processed: here always the page, as there are no templates holding subcomponents. */
    public WOComponent component() {
        return _page;
    }

    /** Numbers the cycles of a session; null while the context has no session. */
    public String contextID() {
        return _contextID;
    }

    /** The one element ID of a page without a template. */
    public String elementID() {
        return "0";
    }

    public String senderID() {
        return _senderID;
    }

    /** No templates, hence no forms. */
    public boolean isInForm() {
        return false;
    }

    public boolean _wasFormSubmitted() {
        return _request != null && "POST".equalsIgnoreCase(_request.method());
    }

    public boolean _isMultipleSubmitForm() {
        return false;
    }

    public void _setActionInvoked(boolean invoked) {
        _actionInvoked = invoked;
    }

    public boolean _wasActionInvoked() {
        return _actionInvoked;
    }

    public NSMutableDictionary<Object, Object> _userInfo() {
        return _userInfo;
    }

    public String componentActionURL() {
        return urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(),
                session().sessionID() + "/" + contextID() + "." + elementID(), null);
    }

    public String directActionURLForActionNamed(String actionName, NSDictionary queryDictionary) {
        StringBuilder query = new StringBuilder();
        if (queryDictionary != null) {
            for (Object key : queryDictionary.allKeys()) {
                query.append(query.length() == 0 ? "" : "&").append(_urlEncode(key.toString())).append('=')
                        .append(_urlEncode(String.valueOf(queryDictionary.objectForKey(key))));
            }
        }
        return urlWithRequestHandlerKey(WOApplication.application().directActionRequestHandlerKey(), actionName,
                query.length() == 0 ? null : query.toString());
    }

    /** A path-only URL, or a complete one once _generateCompleteURLs() was called. */
    public String urlWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString) {
        if (_generateCompleteURLs) {
            return completeURLWithRequestHandlerKey(requestHandlerKey, requestHandlerPath, queryString, false, 0);
        }
        WODynamicURL url = _url();
        url.setRequestHandlerKey(requestHandlerKey);
        url.setRequestHandlerPath(requestHandlerPath);
        url.setQueryString(queryString);
        return url.toString();
    }

    /** port 0: the request's port. */
    public String completeURLWithRequestHandlerKey(String requestHandlerKey, String requestHandlerPath, String queryString,
            boolean isSecure, int port) {
        String portString = port == 0 ? (isSecure ? "443" : _request._serverPort()) : String.valueOf(port);
        boolean defaultPort = isSecure ? "443".equals(portString) : "80".equals(portString);
        WODynamicURL url = _url();
        url.setRequestHandlerKey(requestHandlerKey);
        url.setRequestHandlerPath(requestHandlerPath);
        url.setQueryString(queryString);
        return (isSecure ? "https://" : "http://") + _request._serverName() + (defaultPort ? "" : ":" + portString) + url;
    }

    public void _generateCompleteURLs() {
        _generateCompleteURLs = true;
    }

    /** This context's URL, with the adaptor prefix and application name of the request (or the defaults). */
    public WODynamicURL _url() {
        if (_url == null) {
            WOApplication application = WOApplication.application();
            String prefix = _request == null ? null : _request.adaptorPrefix();
            String name = _request == null ? null : _request.applicationName();
            _url = new WODynamicURL(prefix == null ? URI.create(application.cgiAdaptorURL()).getPath() : prefix,
                    name == null ? application.name() : name, _request == null ? -1 : _request.applicationNumber());
        }
        return _url;
    }

    void _addAwakeComponent(WOComponent component) {
        _awakeComponents.addObject(component);
    }

    NSMutableArray<WOComponent> _awakeComponents() {
        return _awakeComponents;
    }

    private static String _urlEncode(String string) {
        try {
            return URLEncoder.encode(string, WOMessage.defaultEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
