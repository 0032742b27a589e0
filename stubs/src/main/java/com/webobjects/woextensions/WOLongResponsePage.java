/* Stand-in for WebObjects' com.webobjects.woextensions.WOLongResponsePage: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.woextensions;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

/**
 * A page that runs performAction() on a thread of its own, started the first time the page is shown
 * (appendToResponse, e.g. through generateResponse()). While it runs, the page asks the browser to
 * come back after the refresh interval (a Refresh header to this page with the sender ID
 * "WOMetaRefresh"); refresh() is what that request calls. Once performAction() has finished, refresh()
 * returns pageForResult(result), or pageForException(e) if it threw; until then it returns this page.
 */
public abstract class WOLongResponsePage extends WOComponent {
    protected static final String WOMetaRefreshSenderId = "WOMetaRefresh";

    private Object _status;
    private double _refreshInterval;
    private Thread _thread;
    private volatile boolean _done;
    private volatile boolean _cancelled;
    private Object _result;
    private Exception _exception;

    public WOLongResponsePage(WOContext context) {
        super(context);
    }

    public Object performAction() {
        return null;
    }

    public synchronized Object status() {
        return _status;
    }

    public synchronized void setStatus(Object status) {
        _status = status;
    }

    /** In seconds; 0 sends no Refresh header. */
    public void setRefreshInterval(double interval) {
        _refreshInterval = interval;
    }

    public WOComponent pageForResult(Object result) {
        return this;
    }

    public WOComponent pageForException(Exception exception) {
        throw new RuntimeException("Long response failed: " + exception, exception);
    }

    public WOComponent cancelPageForStatus(Object status) {
        return this;
    }

    public void appendToResponse(WOResponse response, WOContext context) {
        synchronized (this) {
            if (_thread == null) {
                _thread = new Thread(this::_performAction, getClass().getSimpleName());
                _thread.start();
            }
        }
        if (!_done && _refreshInterval > 0) {
            String url = context.urlWithRequestHandlerKey(WOApplication.application().componentRequestHandlerKey(),
                    context.session().sessionID() + "/" + context.contextID() + "." + WOMetaRefreshSenderId, null);
            response.setHeader((int) Math.round(_refreshInterval) + ";url=" + url, "Refresh");
        }
        super.appendToResponse(response, context);
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {
        if (WOMetaRefreshSenderId.equals(context.senderID())) {
            return refresh();
        }
        return super.invokeAction(request, context);
    }

    /** The next page: this one while performAction() runs, else the result page. */
    public WOComponent refresh() {
        if (_cancelled) {
            return cancelPageForStatus(status());
        }
        if (!_done) {
            return this;
        }
        return _exception != null ? pageForException(_exception) : pageForResult(_result);
    }

    /** The action may go on running; the next page is cancelPageForStatus(status()). */
    public WOComponent cancel() {
        _cancelled = true;
        return cancelPageForStatus(status());
    }

    private void _performAction() {
        try {
            _result = performAction();
        } catch (Exception e) {
            _exception = e;
        }
        _done = true;
    }
}
