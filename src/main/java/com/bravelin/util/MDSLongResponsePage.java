/*
 * Extends the WebObjects long-response page to log action requests and, under a servlet container,
 * update the session ID carried in the Refresh header. invokeAction only logs the sender ID before
 * deferring to the superclass. appendToResponse lets the superclass render first, then reads the
 * current ID from the servlet HttpSession and rebuilds the header from it.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.jspservlet.WOServletContext;
import com.webobjects.woextensions.WOLongResponsePage;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class MDSLongResponsePage extends WOLongResponsePage
{
  /* ** instance variables *** */
  static String WOMetaRefreshSenderId = "WOMetaRefresh";
  private static Logger _logger = LoggerUtils.getLogger(MDSLongResponsePage.class);
  
  /** Contructor for MDSLongResponsePage. */
  public MDSLongResponsePage(WOContext aContext)
  {
    super(aContext);
  }

  @Override
  public WOActionResults invokeAction(WORequest aRequest, WOContext aContext)
  {
    _logger.info("MDSLongResponsePage.invokeAction(): aContext.senderID = " + aContext.senderID());
    
    return super.invokeAction(aRequest, aContext);
  }

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext)
  {
    // The superclass must run first, since it writes the Refresh header that the code below reads.
    super.appendToResponse(aResponse, aContext);
    String modifiedDynamicUrl = aContext.urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(), null, null);
     
    _logger.info("MDSLongResponsePage.appendToResponse(): modifiedDynamicUrl = " + modifiedDynamicUrl);
    _logger.info("  aContext is an instance of " + aContext.getClass().getName());
    
    // Put the servlet session ID into the Refresh header, if necessary
    if (aContext instanceof WOServletContext)
    {
      _logger.info("  aContext is an instance of com.webobjects.jspservlet.WOServletContext.");
      WOServletContext servletContext = (WOServletContext) aContext;
      
      HttpSession httpSession = servletContext.httpSession();
      if (httpSession != null)
      {
        // Replace any existing ";jsessionid=..." in the Refresh header with the current session ID
        String refreshHeader = aResponse.headerForKey("Refresh");
        // A Refresh header that is missing, empty, or has no ";jsessionid=" segment is left as the
        // superclass wrote it.
        if (MDSUtils.isEmptyOrNullString(refreshHeader) || refreshHeader.indexOf(";jsessionid=") == -1)
        {
          _logger.info("MDSLongResponsePage.appendToResponse(): super did not set a Refresh header.");
        }
        else
        {
          // The regex removes the first ";jsessionid=" and the characters after it up to the next
          // slash, then appends the live ID. For example, "2;url=/wo/x;jsessionid=OLD" with
          // session ID NEW becomes "2;url=/wo/x;jsessionid=NEW".
          refreshHeader = refreshHeader.replaceFirst(";jsessionid=[^/]+", "") + ";jsessionid=" + httpSession.getId();
          _logger.info("Setting Refresh header...");
          aResponse.setHeader(refreshHeader, "Refresh");
        }
      }
      else
      {
        _logger.info("MDSLongResponsePage.appendToResponse(): httpSession is null.");
      }
    }
  }
}
