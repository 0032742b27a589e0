/*
 * Extends the request context so complete URLs are built from the request's server name and a
 * scheme and port chosen here, with optional settings that override callers. forceCompleteURLs
 * pins security and port, and completeURLWithRequestHandlerKey uses them in place of its
 * arguments, falling back to the superclass builder on any exception.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver._private.WODynamicURL;
import com.webobjects.appserver._private.WOShared;

import org.apache.log4j.Logger;

public class MDSContext extends WOContext implements MDSContextExtensions {
  private static Logger _logger = LoggerUtils.getLogger(MDSContext.class);

  private boolean _forceCompleteUrls = false;
  private boolean _isSecure = false;
  private int _port = -1;
  
  public MDSContext(WORequest request) {
    super(request);
  }

  /**
   * Besides switching the context to complete URLs, stores the scheme and port that every later
   * completeURLWithRequestHandlerKey call will use instead of its own arguments.
   */
  public void forceCompleteURLs(boolean isSecure, int port) {
    super._generateCompleteURLs();
    _forceCompleteUrls = true;
    _isSecure = isSecure;
    _port = port;
  }
  
  /**
   * Builds the complete URL itself, falling back to the WOContext
   * implementation if that fails.
   */
	public String completeURLWithRequestHandlerKey(String requestHandlerKey,
	    String aRequestHandlerPath, String aQueryString, boolean isSecure,
	    int port) {
	  if (_forceCompleteUrls) {
	    isSecure = _isSecure;
	    port = _port;
	  }
	  
    String completeUrl = null;

    // Passes the context's own dynamic URL, so the static builder overwrites its handler key,
    // handler path and query string.
    try {
      completeUrl =
        completeURLWithRequestHandlerKey(request(), _url(), requestHandlerKey,
          aRequestHandlerPath, aQueryString, isSecure, port);
    }
    catch (Exception e) {
      _logger.error("Error occurred while calling MDSContext.completeURLWithRequestHandlerKey(): " + e + " -- ignoring and calling super.completeURLRequestHandlerKey() instead...", e);

      if (_logger.isInfoEnabled()) {
        if (request() != null)
          _logger.debug("Request headers: " + request().headers());
        else
          _logger.debug("MDSContext.request() returns null.");
      }

      // The fallback receives the possibly overridden security flag and port, not the caller's
      // originals.
      completeUrl =
        super.completeURLWithRequestHandlerKey(requestHandlerKey,
          aRequestHandlerPath, aQueryString, isSecure, port);
    }

    return completeUrl;
  }

  /**
   * Builds a complete URL from the request's server prefix and the given URL parts.
   */
  public static String completeURLWithRequestHandlerKey(WORequest request,
      WODynamicURL url, String requestHandlerKey, String aRequestHandlerPath,
      String aQueryString, boolean isSecure, int port) {
    StringBuffer completeURLPrefix = new StringBuffer(256);

    completeURLPrefix.setLength(0);

    // Without a request no scheme or host is written, so the result is only the dynamic URL's
    // string.
    if (request != null) {
      _completeURLPrefix(request, completeURLPrefix, isSecure, port);
    }

    url.setRequestHandlerKey(requestHandlerKey);
    url.setRequestHandlerPath(aRequestHandlerPath);
    url.setQueryString(aQueryString);
    
    completeURLPrefix.append(url.toString());

    return completeURLPrefix.toString();
  }

  public static void _completeURLPrefix(WORequest request,
      StringBuffer buffer, boolean isSecure, int port) {
    String serverName = request._serverName();
    String portStr;

    // Port 0 means the default: 443 when secure, otherwise the port the request arrived on.
    if (port == 0)
      portStr = (isSecure ? "443" : request._serverPort());
    else
      portStr = WOShared.unsignedIntString(port);

    if (isSecure) {
      buffer.append("https://");      
    } else {
      buffer.append("http://");
    }

    buffer.append(serverName);

    if (portStr != null
        && (isSecure && !"443".equals(portStr) || !isSecure && !"80".equals(portStr))) {
      buffer.append(':');
      buffer = buffer.append(portStr);
    }
  }
}
