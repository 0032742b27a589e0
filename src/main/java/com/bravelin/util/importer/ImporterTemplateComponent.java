/*
 * Delivers text as a downloadable attachment with a spreadsheet content type, where the body is
 * the string given to setContent, used as an HTML template. A caller creates the component, sets
 * filename, charset and content, and returns it. The framework then calls appendToResponse, which
 * renders the body first and then sets the response encoding, the content-type and
 * content-disposition headers and a private cache-control. With an empty filename the headers
 * carry no name, filename or charset parameters.
 */
package com.bravelin.util.importer;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class ImporterTemplateComponent extends WOComponent {

    protected static Logger _logger =
        LoggerUtils.getLogger(ImporterTemplateComponent.class);

    private String _filename = "";
    private String _content = "";
    private String _charset = "US-ASCII";

	public ImporterTemplateComponent(WOContext context) {
        super(context);
    }

    /**
     * Returning false stops the template built from _content from being cached, so each instance
     * renders its own content.
     */
    public boolean isCachingEnabled() {
        return false;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public void setContent(String content) {
        _content = content;
    }

    public void setCharset(String charset) {
        _charset = charset;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        super.appendToResponse(response, context);

        String contentType = "application/vnd.ms-excel";
        // Example: filename "Users.txt" and charset "UTF-8" give: application/vnd.ms-excel;
        // charset="UTF-8"; name="Users.txt".
        if (!_filename.equals("")) {
            contentType += "; charset=\"" + _charset + "\"; name=\"" +
                _filename+ "\"";
        }

        String contentDisposition = "attachment";
        if (!_filename.equals("")) {
            contentDisposition += "; filename=\"" + _filename + "\"";
        }

        try {
            // If the encoding is rejected, the error is logged and US-ASCII, the field's default,
            // is used instead.
            response.setContentEncoding(_charset);
        } catch (Exception e) {
            _logger.error("ERROR: " + e + ". Using US-ASCII encoding instead.",
                          e);
            response.setContentEncoding("US-ASCII");
        }
        response.setHeader(contentType, "content-type");
        response.setHeader(contentDisposition, "content-disposition");

        response.disableClientCaching();
        // These headers are removed after disableClientCaching has added its own, so the only
        // cache header left is "private".
        response.removeHeadersForKey("cache-control");
        response.removeHeadersForKey("pragma");
        response.setHeader("private", "cache-control");
    }

    public WOElement template() {
        // The content string is the whole template, with an empty declarations string, so nothing
        // in it is bound.
        return templateWithHTMLString(_content, "", null);
    }

}
