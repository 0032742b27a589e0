package com.bravelin.util;

import com.webobjects.appserver.WORequest;
import com.webobjects.jspservlet.WOServletContext;

/** Extended WOServletContext that can be forced to generate complete URLs
 * with a fixed security setting and port. Usage:
 * <pre>
 * servletContext.forceCompleteURLs(true, 443);
 * </pre>
 */
public class MDSServletContext extends WOServletContext implements MDSContextExtensions {

	private boolean _forceCompleteUrls = false;
	private boolean _isSecure = false;
	private int _port = -1;

	public MDSServletContext(WORequest woRequest) {
		super(woRequest);
	}
	
	public void forceCompleteURLs(boolean isSecure, int port) {
		// Switches the context to generating complete URLs before the fixed settings are stored.
		_generateCompleteURLs(); 
		_forceCompleteUrls = true;
		_isSecure = isSecure;
		_port = port;
	}
	
	 public String completeURLWithRequestHandlerKey(String requestHandlerKey, String aRequestHandlerPath, String aQueryString, boolean isSecure, int port){
		 // When forced, the caller's security flag and port are replaced by the stored ones, e.g.
		 // 443 from forceCompleteURLs(true, 443).
		 if(_forceCompleteUrls){
			 isSecure = _isSecure;
			 port = _port;
		 }
		 return MDSContext.completeURLWithRequestHandlerKey(request(),_url(),requestHandlerKey,aRequestHandlerPath,aQueryString,isSecure,port);
	 }

}
