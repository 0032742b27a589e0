/*
 * Runs a data import through the importer on a WOLongResponsePage and serves progress pages that
 * refresh until the import ends. The caller must set the calling component, file contents, dialog
 * message object, importer and ignore-blank-fields flag first. performAction checks those, builds
 * an entity filter from the session's subscriber, and passes the data, progressStatus,
 * importerFeedback and the shared _flags dictionary to Importer.performImport. Every response
 * recomputes the refresh interval from how far progressStatus advanced since the last one.
 * Cancelling sets "stop" in _flags, and the result and cancel pages report the outcome through the
 * dialog message and return the calling page's top component.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterFeedback;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.woextensions.WOLongResponsePage;

import org.apache.log4j.Logger;

public class ImporterProgressComponent extends WOLongResponsePage
{
    // Fields
    // --------------------------------------------------------------------
    protected static Logger _logger = LoggerUtils.getLogger(ImporterProgressComponent.class);
    
    /**
     * Bounds, in seconds, for the refresh interval chosen by _newRefreshRate.
     */
    private static final int MIN_REFRESH_RATE = 3;
    private static final int MAX_REFRESH_RATE = 15;

    /**
     * Progress in percentage points per second above which the shortest interval is used.
     */
    private static final int THRESHOLD_PROGRESS_RATE = 5;
    
    // Component fields & accessors...
    
    /** Output area #1 -- displays the current status */
    public MDSProgressStatus progressStatus = new MDSProgressStatus();

    /** Output area #2 -- displays the feedback relevant to the importer */
    public ImporterFeedback importerFeedback = new ImporterFeedback();
    

    // Private
    private WOComponent _callingPage = null;
    private DialogMessage _dialogMessageObject = null;
    private boolean _encounteredError = false;
    private String _cumulativeErrorString = "";
    private Integer _syncColumnIndex = null;
    private Importer _importer = null;
    private NSData _fileContents;
    private Boolean _ignoreBlankFields = null;
    private Boolean _abortOnFirstError = null;
    private Boolean _errIfRelationshipNotFound = null;
    
    // Private (dynamic refresh rate)
    private int _lastPercentCompleted;
    private int _lastRefreshRate;

    // Private (import control flags, e.g. "stop")
    private NSMutableDictionary _flags = new NSMutableDictionary();

    
    // Constructors
    // --------------------------------------------------------------------
    public ImporterProgressComponent (WOContext aContext)
    {
        super(aContext);
    }

    // Methods
    // --------------------------------------------------------------------
    public void setCallingComponent (WOComponent component)
    {
        _callingPage = component;
    }

    public void setDialogMessageObject (DialogMessage dialogMessage)
    {
        _dialogMessageObject = dialogMessage;
    }

    public void setFileContents (NSData fileContents)
    {
        _fileContents = fileContents;
    }

    public void setImporter (Importer importer)
    {
        _importer = importer;
    }

    public void setSyncColumnIndex (Integer index)
    {
        _syncColumnIndex = index;
    }

    public void setIgnoreBlankFields (Boolean value)
    {
        _ignoreBlankFields = value;
    }

    public void setAbortOnFirstError (Boolean value)
    {
        _abortOnFirstError = value;
    }

    public void setErrIfRelationshipNotFound (Boolean value)
    {
        _errIfRelationshipNotFound = value;
    }

    
    /**
     * Determines the number of seconds to wait until the next refresh.
     * The interval is short (MIN_REFRESH_RATE) while progress is fast and 
     * grows, up to MAX_REFRESH_RATE, as the rate of progress drops.
     * 
     * @return  The new refresh interval in seconds.
     */
    private int _newRefreshRate()
    {
        int currentPercentage = progressStatus.currentPercentage();
        int newRefreshRate;
        
        // Zero only right after performAction resets it, so the first refresh uses the minimum; it
        // also keeps the division below from dividing by zero.
        if (_lastRefreshRate == 0)
        {
            newRefreshRate = MIN_REFRESH_RATE;
        }
        else
        {
            int progressPerRefresh = (currentPercentage - _lastPercentCompleted);
            // Integer division, so fractions are dropped: 15 points over a 3 second interval gives
            // 5, while 2 points over 3 seconds gives 0.
            int progressRate = progressPerRefresh / _lastRefreshRate;
            
            // Equal to the threshold still takes the formula branch, which then yields 0.5 * 0 + 3
            // = 3, the same as the fast branch.
            if (progressRate > THRESHOLD_PROGRESS_RATE)
            {
                newRefreshRate = MIN_REFRESH_RATE;
            }
            else
            {
                // The interval grows with the square of how far the rate falls below the
                // threshold. A rate of 3 gives 0.5 * 4 + 3 = 5 seconds; a rate of 0 gives 0.5 * 25
                // + 3 = 15.5, truncated to 15. A negative rate, from a falling percentage, gives a
                // larger square, which the cap below holds at 15.
                newRefreshRate = (int)(0.5 * Math.pow(progressRate - THRESHOLD_PROGRESS_RATE, 2) + MIN_REFRESH_RATE);
                newRefreshRate = Math.min(newRefreshRate, MAX_REFRESH_RATE);
            }
            
            _logger.info("Progress per refresh: " + progressPerRefresh
                            + " Progress rate: " + progressRate
                            + " Last percentage: " + _lastPercentCompleted
                            + " Last refresh rate: " + _lastRefreshRate
                            + " Current percentage: " + currentPercentage
                            + " New refresh rate: " + newRefreshRate);
        }
        
        // Kept for the next call, which measures progress against this percentage and interval.
        _lastPercentCompleted = currentPercentage;
        _lastRefreshRate = newRefreshRate;

        _logger.info("Setting refresh interval to " + newRefreshRate + " seconds...");
        
        return newRefreshRate;
    }

    /**
     * Recomputes the refresh interval before each response.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Set before super renders the page so that the response uses the interval just computed.
        this.setRefreshInterval(_newRefreshRate());

        super.appendToResponse(aResponse, aContext);
    }


    /**
     * Only these five inputs are required; the sync column, abort flag and relationship flag are
     * optional and get defaults in performAction. The exception thrown here is caught by
     * performAction's outer catch and logged.
     */
    private void _validateComponent()
    {
        if (_callingPage == null)
        {
            throw new IllegalStateException("INTERNAL ERROR: No calling component specified for ImporterProgressComponent.");
        }

        if (_fileContents == null)
        {
            throw new IllegalStateException("INTERNAL ERROR: No data provided for ImporterProgressComponent.");
        }

        if (_dialogMessageObject == null)
        {
            throw new IllegalStateException("INTERNAL ERROR: No dialogMessage component provided for ImporterProgressComponent.");
        }

        if (_importer == null)
        {
            throw new IllegalStateException("INTERNAL ERROR: No importer provided for ImporterProgressComponent.");
        }
        
        if (_ignoreBlankFields == null)
        {
            throw new IllegalStateException("INTERNAL ERROR: Whether to ignore blank fields not specified for ImporterProgressComponent.");
        }
    }

    public Object performAction()
    {
        // Reset
        _lastPercentCompleted = 0;
        // Restarts the dynamic refresh calculation so that the first refresh of this run uses
        // MIN_REFRESH_RATE.
        _lastRefreshRate = 0;

        try
        {
            _validateComponent();

            // Local variable initialization
            EOEditingContext ec = ((Session)session()).defaultEditingContext();

            // Also, reset the error cumulator
            _encounteredError = false;
            // Cleared so that pageForResult does not report an error left over from an earlier
            // run.
            _cumulativeErrorString = "";

            progressStatus.setStatus("Preparing to import...");

            // Reset the stop flag
            _flags.setObjectForKey(Boolean.FALSE, "stop");

            // Import failures are caught here and turned into a message for pageForResult, so the
            // subscriber refresh flag below is still updated after a failed import.
            try
            {
                // Build the entity filter...
                NSMutableDictionary entityFilter = new NSMutableDictionary();
                
                // Set the subscriberId
                entityFilter.setObjectForKey(((Session)session()).aPreference().subscriber().id(), "subscriberId");
                // The filter carries both the subscriber's id and the subscriber object, plus
                // deleted = 0, and is handed to the importer.
                entityFilter.setObjectForKey(((Session)session()).aPreference().subscriber(), "subscriber");
                
                // Filter out logically-deleted...
                entityFilter.setObjectForKey(new Integer(0), "deleted");
                
                // Stays -1 when no sync column was set.
                int syncColumn = -1;
                if (_syncColumnIndex != null)
                {
                    syncColumn = _syncColumnIndex.intValue();
                }
                
                // Unset means false: the import does not stop at the first error unless this was
                // explicitly set to true.
                boolean abortOnFirstError = _abortOnFirstError != null && _abortOnFirstError.booleanValue();
                
                // Unset means true: only an explicit FALSE turns off the error for an unmatched
                // relationship.
                boolean errIfRelationshipNotFound = !Boolean.FALSE.equals(_errIfRelationshipNotFound);

                // Perform the import
                _importer.performImport(ec, 
                                        _fileContents, 
                                        syncColumn, 
                                        _ignoreBlankFields.booleanValue(), 
                                        AppProperties.isHosted(), 
                                        entityFilter, 
                                        progressStatus, 
                                        abortOnFirstError, 
                                        errIfRelationshipNotFound,
                                        importerFeedback, 
                                        _flags);
            }
            catch(ImporterException ie)
            {
                // The importer's own message is shown to the user as it stands.
                _encounteredError = true;
                _cumulativeErrorString = ie.getMessage();
                progressStatus.setStatus("");

                _logger.error(ie.toString(), ie);
            }
            catch(Throwable t)
            {
                // Other failures are reported through the exception returned by
                // MDSUtils.originalException, and its toString becomes the message.
                Throwable e = MDSUtils.originalException(t);
                _encounteredError = true;
                _cumulativeErrorString = e.toString();
                progressStatus.setStatus("");

                _logger.error(e.toString(), e);
            }

            // Flag the subscriber's data as needing a refresh
            RefreshFlagHandler.updateRefreshFlagForSubscriberId(((Session)session()).aPreference().subscriber().id(), true);
        }
        catch(Throwable t)
        {
            // Validation or session failures land here and are only logged; _encounteredError is
            // not set, and progressStatus is still returned.
            _logger.error("Error while importing: " + t, t);
        }
        
        // Return the progress status as the result
        return progressStatus;
    }

    /**
     * Called when the user cancels. The "stop" entry is written into the same dictionary that
     * performAction passed to the importer.
     */
    public WOComponent cancelPageForStatus(Object aStatus)
    {
        WOComponent cancelPage = null;
        
        try
        {
            // Stop the import processing
            _flags.setObjectForKey(Boolean.TRUE, "stop");
            
            _logger.info("Import canceled by user.");

            // Display a message, but append to it if errors were encountered...
            String msg = "";
                
            // Add "Import was canceled" if nothing was imported
            if (progressStatus.currentCount > 0)
            {
                msg += "Import terminated at line " + (progressStatus.currentCount + 1) + ".";
            }
            else
            {
                msg += "Import was canceled.";
            }
            
            // Add errors if they were encountered
            if (importerFeedback.foundErrors)
            {
                // Appends the importer's collected errors after two HTML line breaks, so the
                // message is built as HTML.
                msg += "<br><br>" + importerFeedback.errorMessages;
            }
            
            _dialogMessageObject.displayMessage(msg, 3, true);

            // Return the calling component
            cancelPage = MDSUtils.topComponent(_callingPage);
        }
        catch(Throwable t)
        {
            // If anything above fails, the failure is logged and null is returned as the page.
            _logger.error("Error while canceling import: " + t, t);
        }
        
        return cancelPage;
    }

    public WOComponent pageForResult(Object result)
    {
        WOComponent resultPage = null;
        
        try
        {
            // Chooses between the error text saved by performAction and a fixed success message.
            if (_encounteredError)
            {
                _dialogMessageObject.displayMessage(_cumulativeErrorString, 3, true);
            }
            else
            {
                _dialogMessageObject.displayMessage("Import completed successfully.", 1, true);
            }

            // Navigation returns to the top component of the page that started the import.
            resultPage = MDSUtils.topComponent(_callingPage);
        }
        catch(Throwable t)
        {
            _logger.error("Error while returning import result page: " + t, t);
        }
        
        _logger.debug("ImporterProgressComponent.pageForResult(): returning to calling page...");
        return resultPage;
    }
}
