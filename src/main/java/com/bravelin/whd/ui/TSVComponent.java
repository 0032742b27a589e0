package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

//This component passes it's results to Microsoft Excel just like a TextComponent with a few more headers
public class TSVComponent extends WOComponent {
    //Variables
    public TSVFormatter tsvFormatter = new TSVFormatter();
    public String filename="";

    //Methods
    public TSVComponent(WOContext context) {
        super(context);
    }

    public void setFilename(String newFilename){
        filename = newFilename;
    }

    //************ appendToResponse ************
    public void appendToResponse(WOResponse response, WOContext context){
        // The body is rendered first; the headers are set on the response after it.
        super.appendToResponse(response, context);
        String contentType = "application/vnd.ms-excel",
            charset = "ISO-8859-1";
        Object prefObject = session().valueForKey("aPreference");
        if (prefObject != null){
            charset = ((Preference) prefObject).charset();
            //use UTF-16 with a byte order mark instead of UTF-8, as long as we know we have the charset available:
            if (("UTF-8".equals(charset)) && (MDSUtils.availableCharsets().containsObject("MDS-UTF-16LE-BOM"))) charset = "MDS-UTF-16LE-BOM";
        }
        // The charset and name parameters are added only when a filename is set; otherwise the
        // content type stays plain application/vnd.ms-excel.
        if (!(filename.equals(""))) contentType = contentType + "; charset=" + charset + "; name=\"" + filename + "\"";
        // The body is encoded in the preference charset, or in ISO-8859-1 when the session has no
        // preference.
        response.setContentEncoding(charset);
        String contentDisposition = "attachment";
        if (!(filename.equals(""))) contentDisposition = contentDisposition + "; filename=\"" + filename + "\"";
        //setup type info and send it as an attachment with the given filename
        response.setHeader(contentType,"content-type");
        response.setHeader(contentDisposition,"content-disposition");
        //disable client caching
        response.disableClientCaching();
        response.removeHeadersForKey("cache-control");
        response.removeHeadersForKey("pragma");
        response.setHeader("private", "cache-control");
    }
}
