package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MultiECLockManager;
import com.bravelin.util.TranslationDictionary;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;

import org.apache.log4j.Logger;

/**
 * Page for taking or viewing a ticket's survey. The ticket, editing context, isTechView and dialog
 * message come from bindings and are cached per instance. The ticket is moved into a nested
 * context owned by this page.
 */
public class SurveyPopupPage extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(SurveyPopupPage.class);
    
    
    ///////  Binding Keys  /////////////////////////////////////////

    /** If true, save only goes to this component's editing context; defaults to false, saving through to the top-level editing context. */
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = false;
    
    /** Binding key for the inbound EOEditingContext. */
    private static final String _EC_KEY = "ec";

    /** Binding key for dialog message object to display info, notification and error messages to users. */
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";

    /** Binding key for ticket. */
    private static final String _TICKET_KEY   = "ticket";

    /** Binding key for isTechView. */
    private static final String _IS_TECH_VIEW_KEY = "isTechView";

    private Boolean _isTechViewCache = null;
    private EOEditingContext _ecCache;
    DialogMessage _dialogMessageObjectCache = null;
    private JobTicket _ticketCache;
    public boolean showThankYou = false;

    
    /**
     * Creates a new Component with the specified context.
     *
     * @param context Context to be assigned to this
     * 		component. The context must not be null.
     **/
    public SurveyPopupPage(WOContext context) {
        super(context);
    }


    /** Override to not let bindings update component variables (e.g. the ticket). */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Forcefully initialize translation dictionary for session
        _initializeTranslationDictionaryForSession(aContext);

        // Continue normal request-response cycle
        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Sets the translation dictionary for the session. This is the point
     * where we look up translations to be performed by the session.
     */
    private void _initializeTranslationDictionaryForSession(WOContext context) {
        // Use the ticket's reporting client if there is one.
        Client client = (ticket() != null) ? ticket().clientReporter() : null;

        // Set up a translation dictionary from the client's last login,
        // otherwise fall back to the browser/request language preferences.
        TranslationDictionary translationDictionary;

        if(client != null) {
            translationDictionary = client.translationDictFromLastLogin();
        }else{
            translationDictionary = LocalizationUtils.translationDictionaryForRequest(context.request());
        }

        // Add this translation dictionary to the session so that views are localized.
        ((Session)session()).setTranslationDictionary(translationDictionary);
    }


    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void initIsTechView(Boolean isTechView) {
        _isTechViewCache = isTechView;
        // A missing isTechView binding counts as false, so the cache is never null afterwards.
        if (_isTechViewCache == null) {
            _isTechViewCache = new Boolean(false);
        }
     }

    /** Get isTechView from the bindings and set the cache. */
     public Boolean isTechView() {
        if (_isTechViewCache == null) {
            initIsTechView((Boolean)valueForBinding(_IS_TECH_VIEW_KEY));
        }
        return _isTechViewCache;
     }

    public void initEc(EOEditingContext ec) {
        _ecCache = ec;
        if (_ecCache == null) {
            _logger.debug("DirectActionSurvey: No '"+_EC_KEY+"' binding provided; using session-default editing context.");
            _ecCache = session().defaultEditingContext();
        }
        // The given context, or the session default, is always wrapped in a new nested context.
        // Changes stay isolated until saveAction pushes them upward. The session must implement
        // MultiECLockManager.Session.
        _ecCache = new MDSConflictResolvingEditingContext(_ecCache);
        ((MultiECLockManager.Session)session()).ecLockManager().registerEditingContext(_ecCache);
    }

    /** Get the editing context submitted through binding and save it in cache . */
    public EOEditingContext ec() {
        // initEc never leaves the cache null, so the binding is read once per instance.
        if (_ecCache == null) {
            initEc((EOEditingContext)valueForBinding(_EC_KEY));
        }
        return _ecCache;
    }

    /** Get the dialog message object from the binding. */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage)valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                // Without a binding, messages go to a private object that no other component
                // shares.
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    /** Get the ticket from the binding and save it in cache for display and performing actions. */
    public void initTicket(JobTicket ticket) {
        JobTicket previousTicket = _ticketCache;
        _ticketCache = ticket;
        // The ticket is moved into ec() so that the SurveyResponse inserted there can be related
        // to it in the same context.
        if ((_ticketCache != null) && (_ticketCache.editingContext() != ec())) {
            _ticketCache = (JobTicket)EOUtilities.localInstanceOfObject(ec(), _ticketCache);
        }

        // Retrieve the ticket from the binding and validate it, only the first time it
        // is selected/viewed.
        if ((_ticketCache == null) || (_ticketCache != previousTicket)) {
            // Validate the ticket.
            _validateTicketAtFirstViewing(_ticketCache, dialogMessageObject());
        }

        // If the survey associated with the ticket has not yet been taken, add a new SurveyResponse.
        if ((_ticketCache != null)) {
            // The validation result is not consulted here. A response is added whenever the survey
            // is defined and not completed.
            if (_ticketCache.isSurveyDefined()) {
                if (!_ticketCache.isSurveyCompleted()) {
                    _addNewSurveyResponseToTicket(_ticketCache);
                }
            }
        }

        // Show the empty survey form if this method is reinvoked.
        showThankYou = false;
    }
    
    public JobTicket ticket() {
        if (_ticketCache == null) {
            initTicket((JobTicket)valueForBinding(_TICKET_KEY));
        }
        return _ticketCache;
    }

    public boolean isClientView() {
        // Only an explicit true counts as the tech view; a missing binding gives the client view.
        return !(new Boolean(true)).equals(isTechView());
    }

    public Preference aPreference() {
        Preference aPreference = null;
        if (ticket() != null) {
            aPreference = ticket().preference();
        }
        return aPreference;
    }

    public boolean viewSurveyOnly() {
        _logger.debug("SurveyPopuPage.viewSurveyOnly(): Checking ticket.isSurveyCompleted()...");
        boolean viewSurveyOnly = ticket().isSurveyCompleted();
        _logger.debug("SurveyPopupPage.viewSurveyOnly = " + viewSurveyOnly);
        return viewSurveyOnly;
    }

    public SurveyResponse surveyResponse() {
        _logger.debug("SurveyPopupPage.surveyResponse(): About to get ticket().surveyResponse()...");
        SurveyResponse surveyResponse = ticket().surveyResponse();
        _logger.debug("SurveyPopupPage.surveyResponse(): Got ticket().surveyResponse()...");
        return surveyResponse;
    }

    public String charset() {
        // UTF-8 is used only when there is no preference. Otherwise the preference's charset is
        // returned as given.
        String charset = "UTF-8";
        if (aPreference() != null) {
            charset = aPreference().charset();
        }
        return charset;
    }


    public WOComponent saveAction() {
        String msg = "";
        try {
            _logger.debug("Saving survey response: "+surveyResponse());
            _logger.debug("For ticket: "+ticket());
            _logger.debug("Survey client: "+surveyResponse().client());
            _logger.debug("Survey tech: "+surveyResponse().tech());
            _logger.debug("Client's ec: "+(surveyResponse().client() == null ? null : surveyResponse().client().editingContext()));
            _logger.debug("Saving to ec: "+ec());
            // Each save pushes changes only into the parent, so contexts are saved from child to
            // root. The top-level save is the one that reaches the database.
            ec().saveChanges();

            // Unless disabled, guarantee changes to survey reach database by propagating changes to top-level ec from this component's ec.
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                EOEditingContext ec = ec();
                EOObjectStore parentObjectStore;
                // Stops at the first parent that is not an editing context, which is the root
                // object store.
                while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
                    ec = (EOEditingContext)parentObjectStore;
                    _logger.debug("Saving changes to parent ec: "+ec);
                    ec.saveChanges();
                }
            }

            _logger.debug("Changes were saved successfully.");
            msg = "Changes have been saved.";
            
            // Display the "thank you" message/view.
            showThankYou = true;
        } catch (Exception e) {
            _logger.error("DirectActionSurvey: "+msg+": "+e, e);

            // Let the user know that their changes did not get saved.
            msg = "We're sorry, an error occurred while attempting to save the survey. Please try again later.";
            dialogMessageObject().displayErrorMessage(msg);

            // Revert the ec to keep it in a consistent state.
            try {
                // Revert only discards changes still pending in ec(). If a parent's save failed,
                // what ec() already pushed stays in that parent.
                ec().revert();
                if (_ticketCache != null) {
                    initTicket(_ticketCache);
                }
            } catch (Exception e2) {
                _logger.error("DirectActionSurvey: An error occurred while attempting to revert editing context after save failure: "+MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        return null;
    }

    public WOComponent cancelAction() {
        // Also discards the SurveyResponse inserted by initTicket, so initTicket is run again to
        // add a new one.
        ec().revert();
        if (_ticketCache != null) {
            initTicket(_ticketCache);
        }
        return null; // stay on the same page
    }

    public WOComponent doneViewingAction() {
        return null;
    }


    /** Returns true if the ticket is valid; otherwise puts a message in the dialog message object and returns false. */
    private boolean _validateTicketAtFirstViewing(JobTicket ticket, DialogMessage dlgMsg) {
        // Checks run in order: missing ticket, then undefined survey, then, in the client view
        // only, a survey that cannot be taken. The first failure sets the message.
        boolean isValid = true;

        // Verify that the ticket is not null.
        if (ticket == null) {
            String msg = "We're sorry, an error occurred while attempting to locate your ticket information. Please try again later.";
            dlgMsg.displayErrorMessage(msg);
            isValid = false;
        } else if (!ticket.isSurveyDefined()) {
            // The survey is null or deleted.
            String msg = "We're sorry, the survey for this ticket is no longer available.";
            dlgMsg.displayErrorMessage(msg);
            isValid = false;
        } else if (!isTechView() && !ticket.isSurveyTakeable()) {
            // The survey can no longer be taken. The tech view bypasses this check.
            String msg = "This survey has already been taken.";
            dlgMsg.displayInfoMessage(msg);
            isValid = false;
        }

        return isValid;
    }

    /** Associates a new survey response instance with the ticket if it hasn't already taken the survey. */
    private void _addNewSurveyResponseToTicket(JobTicket aJobTicket) {
        SurveyResponse aSurveyResponse = null;
        Survey surveyForTicket = aJobTicket.survey();
        if (surveyForTicket != null) {
            aSurveyResponse = new SurveyResponse();
            aSurveyResponse.setDeleted(new Integer(0));
            ec().insertObject(aSurveyResponse);
            // Both sides of each relationship are set by hand.
            surveyForTicket.addToSurveyResponses(aSurveyResponse);
            aSurveyResponse.setSurvey(surveyForTicket);
            aSurveyResponse.setJobTicket(aJobTicket);
            aJobTicket.setSurveyResponse(aSurveyResponse);

            Client currentClient = aJobTicket.clientReporter();
            aSurveyResponse.setClient(currentClient);
            aSurveyResponse.setTech(aJobTicket.clientTech());
            // A ticket without a reporting client leaves the response without a client.
            if (currentClient != null) {
                currentClient.addToSurveyResponses(aSurveyResponse);
            }
        } else {
            _logger.warn("INTERNAL ERROR: DirectActionSurvey._newSurveyResponseForTicket() called for a ticket without a survey.");
        }
    }

}
