/* Stand-in for WebObjects' com.webobjects.appserver.WOResponse: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** What the program's code writes for the browser: status, headers, content and cookies. */
public class WOResponse extends WOMessage implements WOActionResults {
    private int _status = 200;

    public WOResponse() {
    }

    public int status() {
        return _status;
    }

    public void setStatus(int status) {
        _status = status;
    }

    /** Headers that tell a browser and proxies not to keep this response. */
    public void disableClientCaching() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String now = format.format(new Date());
        setHeader(now, "date");
        setHeader(now, "expires");
        setHeader("no-cache", "pragma");
        setHeader("private, no-cache, no-store, must-revalidate, max-age=0", "cache-control");
    }

    public WOResponse generateResponse() {
        return this;
    }
}
