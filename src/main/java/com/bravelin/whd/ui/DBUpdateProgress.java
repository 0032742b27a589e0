/*
 * Runs the database update as a long-response page that redraws itself every three seconds until
 * the work finishes. performAction runs the schema update with this page's status object, then the
 * per-startup data updates, and returns either null or the caught Throwable. pageForResult turns
 * that value into the next page. On failure, the calling component's top page is shown with an
 * error message. On success, the calling component picks the next page, falling back to its top
 * page. The constructor records this session's ID in the application's global info under
 * "dbUpdateSession".
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSApplication;
import com.bravelin.util.MDSLongResponsePage;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.HelpDeskDBLoader;
import com.bravelin.whd.HelpDeskDataUpdater;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * Updates the application's database models.
 *
 */
public class DBUpdateProgress extends MDSLongResponsePage {
    protected static Logger _logger = LoggerUtils.getLogger(DBUpdateProgress.class);
    public EOEditingContext ec = ((Session)session()).defaultEditingContext();
    /**
     * Must be set by whoever creates this page before the result arrives, because both branches of
     * pageForResult dereference it.
     */
    public DBConfigPanel callingComponent = null;

    public DBUpdateProgress(WOContext context) {
    	super(context);
    	// Starts at 0 of 0 steps, and performAction passes this same object to HelpDeskDBLoader
    	// through syncStatus().
    	setStatus(new MDSProgressStatus("Updating the database...", 0, 0));
    	((MDSApplication)application()).globalInfo().setObjectForKey(session().sessionID(), "dbUpdateSession");
    }

    /* ======================================================================
        Overrides
       ====================================================================== */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Set before the superclass renders, so the interval applies to the page being written
		// now.
		this.setRefreshInterval(3.0);
		super.appendToResponse(aResponse, aContext);
    }

    public Object performAction() {
        try {
            // Order matters: the startup data updates run only if the schema update returns
            // without throwing.
            HelpDeskDBLoader.updateDatabase(this.syncStatus());
            new HelpDeskDataUpdater().updateAtEachStartup();
            return null;
        } catch (Throwable e) {
            // Any failure, Errors included, becomes the result instead of propagating, so
            // pageForResult receives it as a Throwable.
            return e;
        }
    }

    public WOComponent cancelPageForStatus(Object aStatus) {
        _logger.info("Cancel was selected. Status = " + aStatus);
        return pageWithName("ClientEditor");
    }

    public WOComponent pageForResult(Object result) {
        WOComponent nextPage = null;
        if (result instanceof Throwable) {
            Throwable e = (Throwable)result;
            _logger.error("Error while updating database: " + e, e);

            nextPage = pageWithName(MDSUtils.topComponentName(callingComponent));
            nextPage.takeValueForKey(new Boolean(true), "showMessage");
            nextPage.takeValueForKey("An error occurred while updating the database:<br><br>" +
                 "<font color=\"red\">" + MDSUtils.beautifiedMessageForThrowable(e) + "</font>", "dbConfigMessage");
            nextPage.takeValueForKey(new Integer(3), "messageType");
        } else {
            // A null from the calling component means it chose no page, so its top-level page is
            // used instead.
            nextPage = callingComponent.performComponentSuccessActions();
            if (nextPage == null) {
                nextPage = pageWithName(MDSUtils.topComponentName(callingComponent));
            }
        }
        _logger.info("Returning page for result " + result + ": " + nextPage.name());
        return nextPage;
    }

    /* ======================================================================
        Primary accessors/modifiers
       ====================================================================== */
    public MDSProgressStatus syncStatus() {
        return (MDSProgressStatus)status();
    }

    /* ======================================================================
        Helper methods
       ====================================================================== */
    public String updateTitleString() {
	    return "Updating Database to " +
	        AppProperties.appVersion();
    }
}
