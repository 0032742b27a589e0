/*
 * Renders a file download by writing data as the response body, with content-type,
 * content-disposition, cache and length headers. Callers set data, filename and optionally
 * contentType before the response is generated. filename defaults to "attachment", and the content
 * type falls back to the resource manager's guess from the name.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class DownloadFile extends WOComponent {
    private static Logger _logger = LoggerUtils.getLogger( DownloadFile.class );

    public DownloadFile(WOContext aContext) { super(aContext); }

    public NSData data;
    public String filename;
    public String contentType;

    public void setData( NSData inData ) {
        data = inData;
    }

    public void setFilename( String inName ) {
        filename = inName;
    }

    public void setContentType( String contentType ) { this.contentType = contentType; }
    
    
    // WOComponent methods
    
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext ) {
        aResponse.setContent( data );
	    
        if ( MDSUtils.isEmptyOrNullString( filename ) ) {
            filename = "attachment";
        }

        WOResourceManager resourceManager = WOApplication.application().resourceManager();
        // An explicit contentType takes precedence; otherwise the type is looked up by the
        // filename.
        String computedContentType = ! MDSUtils.isEmptyOrNullString( contentType ) ? contentType : resourceManager.contentTypeForResourceNamed( filename );
	    
	    // Plain text (or no type) is sent as a binary stream
	    if ( ( computedContentType == null ) || "text/plain".equals( computedContentType ) ) {
            // Both null and text/plain become application/octet-stream.
            computedContentType = "application/octet-stream; charset=ISO-8859-1";
        }
	    
	    try {
	        MDSUtils.BrowserInfo browserInfo = MDSUtils.browserInfo( aContext.request() );
	        // Only these two browser kinds get an encoded name; any other browser receives the
	        // filename as is.
	        if ( browserInfo.isIE ) {
	            // URLEncoder turns spaces into '+', so "my report.pdf" becomes "my+report.pdf".
	            filename = URLEncoder.encode( filename, "UTF-8" ); 
	        }
	        else if ( browserInfo.isNetscape ) {
	            // Use MIME encoding for the attachment name
	            filename = MimeUtility.encodeText( filename, "UTF-8", null );
	        }
	    }
	    catch ( UnsupportedEncodingException e )
	    {
	        // If encoding fails, filename keeps the value it had before the failed call.
	        _logger.error( "Unsupported encoding exception while encoding attachment filename: " + e, e );
	    }
	    catch ( Exception e )
	    {
	        _logger.error( "Error while attempting to encode filename: " + e, e );
	    }	    

	    // setHeader takes the value first and the header name second.
	    aResponse.setHeader( computedContentType + "; name=\"" + filename + "\"", "content-type" );
	    aResponse.setHeader( "attachment;filename=" + "\"" + filename + "\"", "content-disposition" );

	    // Disable client caching, then remove the cache-control and pragma headers and mark the response private
	    aResponse.disableClientCaching();
	    aResponse.removeHeadersForKey( "cache-control" );
	    aResponse.removeHeadersForKey( "pragma" );
	    aResponse.setHeader( "private", "cache-control" );
	    
	    // Add length header
	    aResponse.setHeader( "" + data.length(), "content-length" );
    }
}
