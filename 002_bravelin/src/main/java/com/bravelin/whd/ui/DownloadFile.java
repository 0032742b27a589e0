/*
 * Sends the bytes in data to the browser as a file download named by filename. Callers set both
 * before the response is generated. appendToResponse writes the body, a content type looked up
 * from the filename, an attachment content-disposition, the cache headers and the length.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

public class DownloadFile extends WOComponent
{
  public DownloadFile()
  {
  }
  
  public NSData data;
  public String filename;
  
  public void setData(NSData inData)
  {
    data = inData;
  }
  
  public void setFilename(String inName)
  {
    filename = inName;
  }
  
  public void appendToResponse(WOResponse response, WOContext context)
  {
    response.setContent(data);
    
    
    // A null or empty filename becomes "attachment", and the lookup below and both headers then
    // use that name.
    if (MDSUtils.isEmptyOrNullString(filename)) { filename = "attachment"; }
    
    WOResourceManager resourceManager = WOApplication.application().resourceManager();
    // The resource manager chooses the type from the filename, for example "report.txt" gives
    // "text/plain".
    String contentType = resourceManager.contentTypeForResourceNamed(filename);
    
    if ("text/plain".equals(contentType)) {
      // any text/plain file is probably an attachment, so send as an octet stream type
      contentType = "application/octet-stream; charset=ISO-8859-1";
    }
    
    // WOResponse.setHeader takes the value first and the header name second.
    response.setHeader(contentType + "; name=\"" + filename +"\"", "content-type");
    response.setHeader("attachment;filename=\""+filename+"\"", "content-disposition");
    response.disableClientCaching();
    response.removeHeadersForKey("cache-control");
    response.removeHeadersForKey("pragma");
    response.setHeader("private", "cache-control");
    response.setHeader(""+data.length(), "content-length");
  }
}
