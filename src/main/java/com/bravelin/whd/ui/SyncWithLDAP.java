/*
 * Runs an LDAP refresh of the client list as a long background task, then returns to the calling
 * page with a message. performAction runs on the worker thread and synchronizes either the one
 * connection set beforehand or each active connection of the session's subscriber, recording a
 * failure per connection instead of stopping. cancelPageForStatus, on the request thread, sets the
 * cancel flag and the stop-flag wrapper handed to the synchronizer. pageForResult then reports
 * success or the collected errors. The setters need to be called before the page is shown, so that
 * the constructor's defaults are replaced.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.whd.HelpDeskLdapSynchronizer;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.woextensions.WOLongResponsePage;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Long-response page that synchronizes the client list with the subscriber's active LDAP connections, or only with the connection set via
 * {@link #setLdapConnection(LdapConnection)}. When done, the result is shown on the dialog message and the calling page is returned.
 */

public class SyncWithLDAP extends WOLongResponsePage {
    protected static Logger _logger = LoggerUtils.getLogger(SyncWithLDAP.class);

    public HelpDeskLdapSynchronizer sync;
    public EOEditingContext ec;
    public MDSProgressStatus progressStatus;
    public String titleString = "";
    private WOComponent _callingPage;
    private DialogMessage _dialogMessage;
    private LdapConnection _ldapConnection;
    private boolean _encounteredError;
    /**
     * Rebuilt at the start of each run in performAction, so errors from an earlier run are not
     * carried over.
     */
    private String _cumulativeErrorString = ""; // Collects the error messages of all LDAP connections synchronized in one run
    private ObjectWrapper _stopFlagWrapper;
    /**
     * Volatile because the request thread sets it in cancelPageForStatus while the worker thread
     * reads it in performAction's loop.
     */
    private volatile boolean _cancelled;

    public SyncWithLDAP(WOContext context) {
        super(context);
        this.sync = new HelpDeskLdapSynchronizer();
        this.ec = ((Session) session()).defaultEditingContext();
        this.progressStatus = new MDSProgressStatus();
        this._callingPage = this.pageWithName("ClientEditor"); // Just set it to some default object here; reset this when initiating the page
        this._dialogMessage = new DialogMessage(); // Just set it to some default object here; reset this when initiating the page
        this._ldapConnection = null;
        this.titleString = "Syncing with LDAP Servers";
        this.progressStatus.setStatus("Preparing to synchronize...");
    }

    public void setCallingComponent(WOComponent callingPage) {
        this._callingPage = callingPage;
    }

    public void setDialogMessage(DialogMessage dialogMessage) {
        this._dialogMessage = dialogMessage;
    }

    public void setLdapConnection(LdapConnection aLdapConnection) {
        this._ldapConnection = aLdapConnection;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The status page reloads every 3 seconds while the worker runs, showing the current
        // progressStatus text.
        this.setRefreshInterval(3.0);
        super.appendToResponse(aResponse, aContext);
    }

    private void syncWithLdapConnection(LdapConnection lc) {
        this.titleString = "Syncing with " + lc.displayName();
        this.progressStatus.setStatus("Preparing to synchronize...");
        // A new wrapper is made for each connection and seeded with the current cancel state.
        // cancelPageForStatus sets only the latest wrapper to TRUE, which reaches the connection
        // in progress.
        this._stopFlagWrapper = new ObjectWrapper(Boolean.valueOf(this._cancelled));
        try {
            this.sync.refreshClientListWithLdapConnection(lc, this.ec, this.progressStatus, this._stopFlagWrapper);
        } catch (Exception e) {
            // Errors are caught per connection so the loop continues. With failing connections A
            // and B, the text becomes the header, then "<br><br>A: msg<br><br>B: msg".
            _encounteredError = true;
            this._cumulativeErrorString = this._cumulativeErrorString + "<br><br>" + lc.displayName() + ": " + e.getMessage();
            // Only the most recent exception is kept on the status object.
            this.progressStatus.exception = e;
            this.progressStatus.setStatus(e.getMessage());
            SyncWithLDAP._logger.error(e.toString(), e);
        }
    }

    public Object performAction() {
        _encounteredError = false;
        // This header is shown only if _encounteredError is set, so a run with no failures never
        // displays it.
        this._cumulativeErrorString = "Encountered error(s) during synchronization:";
        if (this._ldapConnection != null) {
            syncWithLdapConnection(this._ldapConnection);
        } else {
            NSArray connections = ((Session) session()).aPreference().subscriber().activeLdapConnections();
            // Sorted ascending by displayName, so connections synchronize in a predictable order.
            connections = EOSortOrdering.sortedArrayUsingKeyOrderArray(connections, new NSArray(new EOSortOrdering("displayName", EOSortOrdering.CompareAscending)));
            Enumeration objEnum = connections.objectEnumerator();
            // Cancellation is checked only between connections. A connection already running is
            // stopped only through the stop-flag wrapper.
            while (objEnum.hasMoreElements() && !this._cancelled) {
                LdapConnection lc = (LdapConnection) objEnum.nextElement();
                syncWithLdapConnection(lc);
            }
        }
        // The framework passes this value to pageForResult once the worker finishes.
        return this.progressStatus;
    }

    public WOComponent cancelPageForStatus(Object aStatus) {
        this._cancelled = true;
        if (this._stopFlagWrapper != null) {
            this._stopFlagWrapper.setObject(Boolean.TRUE);
        }
        SyncWithLDAP._logger.info("LDAP synchronization was stopped.");
        _dialogMessage.displayInfoMessage("LDAP synchronization was stopped.");
        return MDSUtils.topComponent(this._callingPage);
    }

    public WOComponent pageForResult(Object result) {
        // Any single failing connection makes the whole run report as an error.
        if (_encounteredError) {
            SyncWithLDAP._logger.error("setting message on calling page to " + _cumulativeErrorString);
            _dialogMessage.displayErrorMessage(_cumulativeErrorString);
        } else {
            _dialogMessage.displayInfoMessage("Synchronization successful.");
        }
        return MDSUtils.topComponent(this._callingPage);
    }
}
