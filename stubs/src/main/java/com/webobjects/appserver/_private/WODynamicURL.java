/* Stand-in for WebObjects' com.webobjects.appserver._private.WODynamicURL: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

/** The parts of an application URL: prefix/Name.woa[/number]/key/path?query. */
public class WODynamicURL {
    private final String _prefix;
    private final String _applicationName;
    private final int _applicationNumber;
    private String _requestHandlerKey;
    private String _requestHandlerPath;
    private String _queryString;

    public WODynamicURL(String prefix, String applicationName, int applicationNumber) {
        _prefix = prefix;
        _applicationName = applicationName;
        _applicationNumber = applicationNumber;
    }

    public void setRequestHandlerKey(String key) {
        _requestHandlerKey = key;
    }

    public void setRequestHandlerPath(String path) {
        _requestHandlerPath = path;
    }

    public void setQueryString(String queryString) {
        _queryString = queryString;
    }

    public String toString() {
        StringBuilder url = new StringBuilder(_prefix).append('/').append(_applicationName).append(".woa");
        if (_applicationNumber >= 0) {
            url.append('/').append(_applicationNumber);
        }
        if (_requestHandlerKey != null && _requestHandlerKey.length() > 0) {
            url.append('/').append(_requestHandlerKey);
            if (_requestHandlerPath != null && _requestHandlerPath.length() > 0) {
                url.append('/').append(_requestHandlerPath.startsWith("/") ? _requestHandlerPath.substring(1) : _requestHandlerPath);
            }
        }
        if (_queryString != null && _queryString.length() > 0) {
            url.append('?').append(_queryString);
        }
        return url.toString();
    }
}
