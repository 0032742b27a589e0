package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSSelector;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.whd.BulkAction;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.woextensions.WOLongResponsePage;

import org.apache.log4j.Logger;

public class BulkActionProgressComponent extends WOLongResponsePage {
    // Class attributes
    private static Logger _logger = LoggerUtils.getLogger(BulkActionProgressComponent.class);

    /**
     * Public constructor
     * @param context the context
     */
    public BulkActionProgressComponent(WOContext context) {
        super(context);
    }

    private MDSSelector _progressCompleteListener = null;

    public void setProgressCompleteListener(MDSSelector selector) {
        _progressCompleteListener = selector;
    }

    private EOEditingContext _parentEc = null;
    
    public void setParentEditingContext(EOEditingContext ec) {
        _parentEc = ec;
    }

    /**
     * Creates editing contexts and
     * performs other initialization tasks.
     */
    public void initForBulkAction(BulkAction bulkAction) {
        // Cleared on every init so this page never reuses a context from an earlier action.
        _ecCache = null;
        _localPreference = null;
        _localTech = null;

        /*
         * For a quick ticket bulk action with a parent editing context, a
         * child of that editing context is used so that changes are not
         * committed to the database directly; otherwise a peer editing
         * context is created.
         */
        if(bulkAction instanceof TicketBulkAction &&
           new Integer(1).equals(((TicketBulkAction)bulkAction).isQuickTicket()) &&
           _parentEc != null) {
            _ecCache = new MDSConflictResolvingEditingContext(_parentEc, "bulkActionProgressEc");
        }
        if(_ecCache == null) {
            _ecCache = new MDSConflictResolvingEditingContext("bulkActionProgressEc");
        }
        _logger.debug("BulkActionProgressComponent: creating new " +
                     (_parentEc != null ? "child" : "peer") + " editing context: " + _ecCache + " ...");
        ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);

        // Fetches the local preference and tech into the new context now. They are cached until
        // the next init.
        localPreference();
        localTech();
    }

    ///////////////////////////////////////
    // INSTANCE ATTRIBUTES
    ///////////////////////////////////////

    private int _refreshCount = 0;
    private WOComponent _callingComponent;
    private DialogMessage _dialogMessageObject;
    public NSArray objectsForBulkAction;
    public BulkAction bulkAction;
    private String _methodToCallBeforeReturningToCallingComponent;

    /**
     * Prepares the bulk action: notes the component to return to, creates local
     * instances of the objects and the bulk action, and performs the action right
     * away if there are fewer than 5 objects.
     * @return null if the action was performed right away, otherwise this progress page
     */
    public WOComponent nextPageForBulkAction(WOComponent callingComponent,
                                             DialogMessage dialogMessageObject,
                                             NSArray objectsForBulkAction,
                                             BulkAction bulkAction) {
        WOComponent nextPage = null;
        // Returns to the top-level component, so the whole page is shown again afterwards.
        _callingComponent = MDSUtils.topComponent(callingComponent);
        _dialogMessageObject = dialogMessageObject;

        initForBulkAction(bulkAction);

        _logger.debug("BulkActionProgressComponent.nextPageForBulkAction(): getting instances local to " + ec() + "...");
        // Local instances in the progress context are required; a bulk action that cannot be made
        // local aborts with an exception.
        this.objectsForBulkAction = MDSUtils.localInstancesOfObjects(ec(), objectsForBulkAction);
        this.bulkAction = (BulkAction)MDSUtils.localInstanceOfObject(ec(), (EOEnterpriseObject)bulkAction);
        if(this.bulkAction == null) {
            throw new RuntimeException("Unable to obtain local instance of bulk action.");
        }
        // Example: 1 gives "1 Item", 7 gives "7 Items".
        _objectCountStr = String.valueOf(objectsForBulkAction.count()) + " Item" +
                                                           (objectsForBulkAction.count() == 1 ? "" : "s");

        // Restarts the refresh interval sequence at 1 for this action.
        _refreshCount = 0;

        /*
         * Act on BulkAction immediately if we don't need so many cycles that we should use a progress indicator.
         */
        if(objectsForBulkAction.count() < 5) {
            performAction();

            // Optionally invoke a method on the parent after the bulk action is complete.
            if(_progressCompleteListener != null && _progressCompleteListener.selector() != null) {
                _logger.debug("BulkActionProgressComponent: invoking method '" +
                             _progressCompleteListener.selector().name() + "' on object of type " +
                             _progressCompleteListener.object().getClass().getName());
                _progressCompleteListener.invoke();
            }
        }
        else {
            nextPage = this; // The long response page performs the action and shows its progress.
        }
        return nextPage;
    }

    /**
     * Increments the refresh interval (up to 3) and calls super's appendToResponse.
     * @param aResponse the component's response context
     * @param aContext the page context
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        ensureAwakeInContext(aContext);

        // Refresh interval in seconds: 1, 2, 3, then 3 on every later render.
        setRefreshInterval(Math.min(++_refreshCount, 3));

        super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    ///////////////////////////////////////
    // ATTRIBUTES
    ///////////////////////////////////////

    private EOEditingContext _ecCache = null;

    /**
     * Throws unless initForBulkAction() ran first; this includes localPreference() and
     * localTech().
     */
    public EOEditingContext ec() {
        if(_ecCache == null)
            throw new RuntimeException("INTERNAL ERROR: Attempt to run bulk action without initializing editing context.");
        return _ecCache;
    }

    private String _objectCountStr;

    public MDSProgressStatus progressStatus;

    // Set to true while the action is being performed so that the progress status is visible:
    public boolean showProgressBar = false;

    /**
     * Flags here are used to communicate cross-thread state:
     */
    private NSMutableDictionary _flags = new NSMutableDictionary();

    public String label;

    /**
     * Returns the label (with the object count merged in if needed)
     * @return the label String
     */
    public String label() {
        // Built once from _objectCountStr, which nextPageForBulkAction() sets. A label assigned
        // directly is kept.
        if(label == null) {
            label = "Applying Bulk Changes to " + _objectCountStr;
        }
        return label;
    }

    private Preference _localPreference = null;

    public Preference localPreference() {
        if(_localPreference == null)
            _localPreference = (Preference)MDSUtils.localInstanceOfObject(ec(), ((Session)session()).aPreference());
        return _localPreference;
    }

    private Tech _localTech = null;

    public Tech localTech() {
        if(_localTech == null)
            _localTech = (Tech)MDSUtils.localInstanceOfObject(ec(), ((Session)session()).currentTech());
        return _localTech;
    }

    ///////////////////////////////////////
    // WOLongResponse OVERRIDES
    ///////////////////////////////////////

    /**
     * Performs the batch operation
     * @return null
     */
    public Object performAction() {
        _logger.debug("BulkActionProgressComponent.performAction()");
        // Holds the dialog message object's lock for the whole action; cancelPageForStatus() waits
        // on the same lock, and actions sharing one message object run one at a time.
        synchronized(_dialogMessageObject) {
            showProgressBar = true;
            progressStatus = new MDSProgressStatus();
            try {
                // The stop flag is reset at each start and set by cancelPageForStatus(). The flags
                // go to the action so it can read them while it runs.
                _flags.setObjectForKey(Boolean.FALSE, "stopFlag");
                _flags.setObjectForKey(new Boolean(((Session)session()).demoMode()), "demoModeFlag");
                progressStatus.setStatus("Applying changes to " + _objectCountStr + "...");
                progressStatus.currentCount = 0;
                progressStatus.stopCount = objectsForBulkAction.count();
                bulkAction.applyChangesToObjects(ec(), _dialogMessageObject, progressStatus, objectsForBulkAction,
                                                 localTech(), localPreference(), ((Session)session()).translationDict(), _flags);
            }
            catch(BulkAction.BulkActionAbortedException ex) {
                _logger.warn("Bulk action aborted: ", ex);
                _dialogMessageObject.appendMessage("<br><br>" + ex.getMessage(), 2, false);
            }
            catch(Throwable e) {
                _logger.error("BulkActionProgressComponent.performAction(): An error occurred while attempting to apply changes:", e);
                String msg = "An error occurred while attempting to apply changes: " +
                                      MDSUtils.beautifiedMessageForThrowable(e);
                _dialogMessageObject.displayErrorMessage(msg);
            }
            _logger.debug("BulkActionProgressComponent.performAction(): done performing action.");
        }
        return null;
    }

    /**
     * Notifies the progress complete listener, if any, and returns
     * the calling component as the page to display next.
     */
    public WOComponent pageForResult(Object result) {
        // Called with the null result of performAction(); the listener runs before returning to
        // the calling component.
        if(_progressCompleteListener != null) {
            _progressCompleteListener.invoke();
        }
        return _callingComponent;
    }

    /**
     * Catches any exception raised by 'performAction()'.
     * @param exception The exception
     * @return the calling component
     */
    public WOComponent pageForException(Exception exception)  {
        return _callingComponent;
    }


    /**
     * Cancel the long response operation by setting the stop flag
     * and return the calling component
     * @return the calling component
     */
    public WOComponent cancelPageForStatus(Object aStatus) {
        // The flag is set before waiting on the lock, so an action that checks it can end early
        // instead of running to completion.
        _flags.setObjectForKey(Boolean.TRUE, "stopFlag");
        // Waits until a running performAction() has finished.
        synchronized(_dialogMessageObject) {
        }
        return _callingComponent;
    }
}
