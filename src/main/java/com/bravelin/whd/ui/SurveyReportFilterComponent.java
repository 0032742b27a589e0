package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Survey;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Generates the filter form.
 * 
 * Bindings:
 * <ul>
 * <li>'ec' - the editing context on which to perform operations. Optional.
 * <li>'dialogMessageObject' - the object for storing messages. Optional.
 * <li>'currentTech' - the current tech.
 * <li>'preferenceObject' - the current preference.
 * <li>'surveyReportDescriptor' - the descriptor for the report parameters (will be set by this component).
 * <li>'filterAction' - the action method used to filter the report. This would probably in turn call action methods on other components to display the results of the filtering.
 * </ul>
 */
public class SurveyReportFilterComponent extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(SurveyReportFilterComponent.class);
    // Keys
    private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
    private static final String _EC_KEY = "ec";
    private static final String _DIALOG_MESSAGE_OBJECT_KEY = "dialogMessageObject";
    private static final String _PREFERENCE_KEY = "preferenceObject";
    private static final String _FILTER_ACTION_KEY = "filterAction";
    private static final String _CURRENT_TECH_KEY = "currentTech";
    private static final String _SURVEY_REPORT_DESCRIPTOR = "surveyReportDescriptor";

    /** Default constructor. */
    public SurveyReportFilterComponent(WOContext context) {
        super(context);
    }

    /**
     * Overridden to return false, meaning that this component does <b>not</b> synchronize its variables with bindings.
     * 
     * @return false
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Clears the per-request caches on every render so bindings and session lists are read again.
     * The form fields keep their values between requests.
     */
    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Reset _ecCache (we 'clear out' our cache here):
        _ecCache = null;
        _preference = null;
        _currentTech = null;
        _surveys = null;
        _problemTypes = null;
        _techs = null;

        // If either date is missing, both are reset to the default range, so a single cleared date
        // is replaced rather than left open.
        if (fromDate == null || toDate == null) {
            _initSearchDates();
        }

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Overridden to take the values from the request.
     * @param aRequest  The current request object.
     * @param aContext  The current context object.
     */
    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    // ///////////////////////////////////////////
    // Attributes for binding to UI
    // ///////////////////////////////////////////
    /** Cache variable for the <code>ec</code> method. */
    private EOEditingContext _ecCache = null;

    /**
     * Returns the EditingContext used for editing/changing the object associated with this component. If a particular object is being edited, this method should return
     * the editingContext that was used to fetch that object. This is usually passed to this component via a binding. If the binding is not available, then the editing
     * context for the current session is used.
     * 
     * @return The EC to use.
     */
    public EOEditingContext ec() {
        if (_ecCache == null) {
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            if (_ecCache == null) {
                _logger.debug("SurveyReportFilterComponent: No '" + _EC_KEY + "' binding provided; using session-default editing context.");
                _ecCache = session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

    /** Cache variable for the <code>dialogMessageObject</code> method. */
    DialogMessage _dialogMessageObjectCache = null;

    /**
     * Returns the object to use for displaying messages (true/success or false/failure) for the dialog management methods. This is usually passed to this component via a
     * binding. If the binding is not available, an instance of DialogMessage is created.
     * 
     * @return The dialog message object to use.
     */
    public DialogMessage dialogMessageObject() {
        if (_dialogMessageObjectCache == null) {
            _dialogMessageObjectCache = (DialogMessage) valueForBinding(_DIALOG_MESSAGE_OBJECT_KEY);
            if (_dialogMessageObjectCache == null) {
                _dialogMessageObjectCache = new DialogMessage();
            }
        }
        return _dialogMessageObjectCache;
    }

    // ///////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////

    private Preference _preference = null;

    /**
     * Requires the 'preferenceObject' binding. A null result is not cached, so the binding is read
     * again on the next call.
     */
    public Preference preference() {
        if (_preference == null) {
            _preference = (Preference) valueForBinding(_PREFERENCE_KEY);
        }
        return _preference;
    }

    private Tech _currentTech = null;

    public Tech currentTech() {
        if (_currentTech == null) {
            _currentTech = (Tech) valueForBinding(_CURRENT_TECH_KEY);
        }
        return _currentTech;
    }

    // ///////////////////////////////////////////
    // Public attributes for binding to UI
    // ///////////////////////////////////////////
    public NSTimestamp fromDate, toDate;
    public Survey aSurvey, selectedSurvey;
    public ProblemType aProblemType, selectedProblemType;
    public Tech aTech, selectedTech;
    public String clientLastName, clientFirstName;
    public Location aLocation, selectedLocation;
    public NSArray selectedTechs;
    public Integer unassignedTickets;
    public LocationGroup aLocationGroup, selectedLocationGroup;
    public TechGroup aTechGroup, selectedTechGroup;

    private NSArray _surveys = null;

    /**
     * Throws NullPointerException when the preference binding is null, since the subscriber is
     * read through it.
     */
    public NSArray surveys() {
        if (_surveys == null) {
            _surveys = preference().subscriber().activeSurveys();
        }
        return _surveys;
    }

    private NSArray _techs = null;

    public NSArray techs() {
        if (_techs == null) {
            _techs = ((Session) session()).techArray();
        }
        return _techs;
    }

    public NSArray _problemTypes = null;

    public NSArray problemTypes() {
        if (_problemTypes == null) {
            _problemTypes = ((Session) session()).problemTypeArrayForCurrentTech();
        }
        return _problemTypes;
    }

    // ///////////////////////////////////////////
    // Action Methods
    // ///////////////////////////////////////////

    public WOComponent saveAction() {
        // Saves the ec and reports the outcome through the dialog message object. On failure the
        // ec is reverted. Both outcomes use displayInfoMessage, and the action always stays on
        // this page.
        String msg = "";
        try {
            // Usually, we only want to save changes on the current ec:
            ec().saveChanges();
            if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
                // This feature is disabled by the _SAVE_CHANGES_TO_CURRENT_EC_ONLY flag:
                EOEditingContext ec = ec();
                EOObjectStore myObjectStore = null;
                // Only runs when the flag is false, and it is true in this class. The loop stops
                // at the first parent that is not an editing context, so the root object store is
                // never saved here.
                while ((myObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) { // Save all ec's in the chain up to but not
                    // including the root object store
                    ec = (EOEditingContext) myObjectStore;
                    ec.saveChanges();
                }
            }
            msg = "Changes have been saved.";
        } catch (Exception e) {
            msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
            _logger.error("SurveyReportFilterComponent: " + msg, e);
            // Reset ec to what it was before changes to avoid an inconsistent state:
            try {
                ec().revert();
            } catch (Exception e2) {
                _logger.error("SurveyReportFilterComponent: An error occurred while attempting to revert editing context after save failure: "
                        + MDSUtils.beautifiedMessageForThrowable(e2), e2);
            }
        }
        dialogMessageObject().displayInfoMessage(msg);
        return null;
    }

    public WOComponent cancelAction() {
        // Reset ec to discard changes:
        ec().revert();
        // Stay on 'this' page:
        return null;
    }

    /**
     * Builds a fresh descriptor from the current selections and sets it on
     * 'surveyReportDescriptor' before reading 'filterAction', so the parent's action sees the new
     * descriptor. The qualifier is built twice, once stored and once inside the fetch spec, from
     * the same inputs.
     */
    public WOComponent filterAction() {
        SurveyReportDescriptor descriptor = new SurveyReportDescriptor();
        descriptor.survey = selectedSurvey;
        descriptor.title = _title();
        descriptor.fetchQualifier = _fetchQualifier();
        descriptor.surveyResponses = ec().objectsWithFetchSpecification(_fetchSpec());
        setValueForBinding(descriptor, _SURVEY_REPORT_DESCRIPTOR);
        // Reading the action binding invokes the parent's action method, and the page it returns
        // (or null) is returned here.
        return (WOComponent) valueForBinding(_FILTER_ACTION_KEY);
    }

    // ///////////////////////////////////////////
    // Private instance methods
    // ///////////////////////////////////////////

    private void _initSearchDates() {
        // The from date defaults to the first day of the current month at 00:00 in the current
        // tech's business time zone; at 14:25 on the 17th it becomes the 1st at 00:00. This uses
        // the session's tech, not the 'currentTech' binding.
        Calendar myCalendar = new GregorianCalendar(TimeZone.getTimeZone(((Session) session()).currentTech().resolvedBusinessZone().timeZoneObject()
                .getID()));
        myCalendar.setTime(new Date());
        myCalendar.set(Calendar.DATE, 1); // Set to day 1 of month so that the month will represent the first day of the month
        myCalendar.set(Calendar.HOUR_OF_DAY, 0); // Set to midnight
        myCalendar.set(Calendar.MINUTE, 0); // Doesn't seem to be necessary, but it's here for completeness
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.MILLISECOND, 0);
        fromDate = new NSTimestamp(myCalendar.getTime());

        Calendar toCalendar = new GregorianCalendar(TimeZone.getTimeZone(((Session) session()).currentTech().resolvedBusinessZone().timeZoneObject().getID()));
        toCalendar.setTime(new Date());
        // The to date defaults to now; the qualifier extends it by 23:59:59.
        toDate = new NSTimestamp(toCalendar.getTime());
    }

    /**
     * The title is the survey title, or "All Surveys" when none is selected. Active filters follow
     * in parentheses in this order: tech, dates, problem type, clients.
     */
    private String _title() {
        String title = (selectedSurvey == null) ? "All Surveys" : selectedSurvey.title();
        NSMutableArray filters = new NSMutableArray();
        if (selectedTech != null)
            filters.addObject(selectedTech.fullName());
        if (fromDate != null || toDate != null) {
            // With one open bound, the range is shown as "Before" the to date or "After" the from
            // date.
            if (fromDate != null && toDate != null)
                filters.addObject(_dateFormatter().format(fromDate) + " - " + _dateFormatter().format(toDate));
            else if (fromDate == null)
                filters.addObject("Before " + _dateFormatter().format(toDate));
            else
                filters.addObject("After " + _dateFormatter().format(fromDate));
        }
        if (selectedProblemType != null)
            filters.addObject(selectedProblemType.detailDisplayName());
        if (!MDSUtils.isEmptyOrNullString(clientLastName) || !MDSUtils.isEmptyOrNullString(clientFirstName)) {
            String clientsStr = "Client(s): ";
            // When only a first name is given, the last-name slot shows "*".
            clientsStr = clientsStr + (MDSUtils.isEmptyOrNullString(clientLastName) ? "*" : MDSUtils.appendAsterisk(clientLastName));
            if (!MDSUtils.isEmptyOrNullString(clientFirstName))
                clientsStr = clientsStr + ", " + MDSUtils.appendAsterisk(clientFirstName);
            filters.addObject(clientsStr);
        }
        // Parentheses are added only if at least one filter applies.
        if (filters.count() > 0)
            title = title + " (" + filters.componentsJoinedByString(", ") + ")";
        return title;
    }

    /**
     * All parts are ANDed. The bound preference's subscriber is always required, so results never
     * include responses to other subscribers' surveys. Throws NullPointerException if the
     * preference binding is null.
     */
    private EOQualifier _fetchQualifier() {
        NSMutableArray andQuals = new NSMutableArray();
        NSMutableDictionary bindings = new NSMutableDictionary();
        // Survey and Survey Subscriber:
        bindings.setObjectForKey(preference().subscriber(), "survey.subscriber");
        if (selectedSurvey != null)
            bindings.setObjectForKey(selectedSurvey, "survey");
        // Location:
        if (selectedLocation != null)
            bindings.setObjectForKey(selectedLocation, "client.location");
        if (selectedLocationGroup != null)
            bindings.setObjectForKey(selectedLocationGroup, "client.location.locationgroup");
        // Tech Group:
        if (selectedTechGroup != null)
            bindings.setObjectForKey(selectedTechGroup, "jobTicket.problemtype.techgroup");
        // qualifierToMatchAllValues makes one equality test per key path, and only non-null
        // selections were put into the dictionary.
        andQuals.addObject(EOQualifier.qualifierToMatchAllValues(bindings));
        // Always check for deleted and response date:
        andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("((deleted = 0) or (deleted = nil))" + " and (not (responseDate = nil))", null));
        if (fromDate != null)
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("responseDate >= %@", new NSArray(fromDate)));
        if (toDate != null)
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("responseDate <= %@", new NSArray(toDate.timestampByAddingGregorianUnits(0, 0, 0, 23, 59, 59)))); // Add 23:59:59 so we get rows up to
                                                                                                                                                                    // the end of the
                                                                                                                                                                    // day
        if (!MDSUtils.isEmptyOrNullString(clientLastName))
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("client.lastName caseInsensitiveLike %@", new NSArray(MDSUtils.appendAsterisk(clientLastName))));
        if (!MDSUtils.isEmptyOrNullString(clientFirstName))
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("client.firstName caseInsensitiveLike %@", new NSArray(MDSUtils.appendAsterisk(clientFirstName))));
        if (selectedProblemType != null)
            andQuals.addObject(selectedProblemType.orQualifierForProblemTypeAndChildren("jobTicket.problemtype"));
        // Any non-null unassignedTickets value selects only responses with no tech. It also clears
        // selectedTechs as a side effect, so the tech list is dropped every time this qualifier is
        // built.
        if (unassignedTickets != null) {
            selectedTechs = null;
            andQuals.addObject(EOQualifier.qualifierWithQualifierFormat("tech = nil", null));
        } else if (selectedTechs != null && selectedTechs.count() != 0) {
            NSMutableArray qualArray = new NSMutableArray();
            // Every element of selectedTechs must be a Tech, otherwise the cast in this loop
            // throws ClassCastException.
            for (Tech aTech : ((NSArray<Tech>) selectedTechs)) {
                qualArray.addObject(EOQualifier.qualifierWithQualifierFormat("tech = %@", new NSArray(aTech)));
            }

            // One equality test per selected tech, joined with OR. A null or empty selection adds
            // no tech constraint at all.
            andQuals.addObject(new EOOrQualifier(qualArray));
        }
        return new EOAndQualifier(andQuals);
    }

    private EOFetchSpecification _fetchSpec() {
        // Results are sorted by survey id, then client last name, then client first name.
        NSArray sortOrderings = new NSArray(new EOSortOrdering[] { new EOSortOrdering("survey.id", EOSortOrdering.CompareAscending),
                new EOSortOrdering("client.lastName", EOSortOrdering.CompareAscending), new EOSortOrdering("client.firstName", EOSortOrdering.CompareAscending) });
        EOFetchSpecification fetchSpec = new EOFetchSpecification("SurveyResponse", _fetchQualifier(), sortOrderings);
        // Responses already registered in the ec are updated with the fetched values instead of
        // keeping the values from an earlier fetch.
        fetchSpec.setRefreshesRefetchedObjects(true);
        return fetchSpec;
    }

    /**
     * Title dates use the current tech's business zone formatter, the same zone used for the
     * default dates.
     */
    private Format _dateFormatter() {
        return ((Session) session()).currentTech().resolvedBusinessZone().dateFormatter();
    }
}
