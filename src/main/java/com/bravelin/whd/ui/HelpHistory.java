package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyResponse;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class HelpHistory extends ListComponent {

    protected static Logger _logger = LoggerUtils.getLogger(HelpHistory.class);

    public Client aClient;
    public String callBackAction;
    public JobTicket aJobTicket;
    public WODisplayGroup jobTicketDG;
    public JobTicket aTicketToEdit;
    public boolean editMode;
    public NSArray clientTickets;
    public boolean resetDetail;
    public Preference aPreference = ((Session)session()).aPreference();
    public Client currentUser = ((Session)session()).currentClient();
    public boolean billingOptionsVisible;
    public int colspan = 6;
    public StatusType aStatusType;
    public ProblemType aProblemType;
    public ProblemType selectedProblemType;
    public String searchText;
    public String boxTopLabel;
    public boolean editNote;

    public boolean settingUnresolvedFromEmailTicket = false;
    public SurveyResponse aSurveyResponse;
    public boolean showSurvey = false;
    public boolean viewSurveyOnly = false;

    private EOEditingContext _ec = session().defaultEditingContext();

    private NSDictionary _translationDict;

    public NSDictionary translationDict(){
        if(_translationDict == null){
            _translationDict = ((Session)session()).translationDict();
        }
        return _translationDict;
    }


    // CONSTRUCTOR
    public HelpHistory(WOContext context) {
        super(context);
        this.rowColorGenerator.setStartRowShaded(true);
    }

    public int maxDisplay(){
        return currentUser.maxTicketDisplay().intValue();
    }

    public Number maxBatchSize(){
        Number prefMax = aPreference.maxBatchSize();
        return new Integer(Math.min(prefMax.intValue(), 100));
    }

    public void setMaxDisplay(Number value) {
        if (!currentUser.maxTicketDisplay().equals(value)) {
            // save the new value on the current client
            currentUser.setMaxTicketDisplay(value);
            currentUser.editingContext().saveChanges();
        }
    }

    public boolean showCostColumn() {
        boolean showColumn = false;
        if (isAdmin() && aPreference.billingEnabledBoolean()) {
            for (Enumeration e = currentUser.adminContactLocations().objectEnumerator(); e.hasMoreElements(); ) {
                Location aLocation = (Location) e.nextElement();
                if (new Integer(1).equals(aLocation.costVisible()) ) {
                    showColumn = true;
                    break;
                }
            }
            for (Enumeration e = currentUser.adminContactDepartments().objectEnumerator(); e.hasMoreElements(); ) {
                Department aDepartment = (Department) e.nextElement();
                if (new Integer(1).equals(aDepartment.costVisible()) ) {
                    showColumn = true;
                    break;
                }
            }
        }
        return showColumn;
    }

    public boolean costVisible() {
        boolean costVisible = false;
        if (aJobTicket().location() != null) {
            if (new Integer(1).equals(aJobTicket().location().costVisible())) {
                costVisible = true;
            }
        }
        if (aJobTicket().department() != null) {
            if (new Integer(1).equals(aJobTicket().department().costVisible())) {
                costVisible = true;
            }
        }
        return costVisible;
    }

    public boolean showTimeColumn() {
        return currentUser.location() != null && new Integer(1).equals(currentUser.location().noteTimeVisible());
    }

    public boolean isAdmin() {
        return currentUser.isDepartmentAdminContact() ||
                currentUser.isLocationAdminContact();
    }

    private Boolean _showSurveyColumn = null;

    public boolean showSurveyColumn(){
        if(_showSurveyColumn == null){
            _showSurveyColumn = new Boolean(clientTicketsHaveSurveys());
        }
        return _showSurveyColumn;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _translationDict = null;
        JobTicket viewTicketObject = ((Session)session()).viewTicketObject;
        if(viewTicketObject != null){
            this.aJobTicket = viewTicketObject;
            Boolean resolveTicket = ((Session)session()).resolveTicket;
            if(resolveTicket != null){
                if(resolveTicket.booleanValue()){
                    aJobTicket.setStatustype(aPreference.statusTypeClosed());
                    aJobTicket.setLastUpdated(new NSTimestamp());
                    aJobTicket.setCloseDateAndSurveyEligibility();
                    aJobTicket.createHistoryEntry(ec(), "Status changed from " + aPreference.statusTypeResolved().statusTypeName() + " to " + aPreference.statusTypeClosed().statusTypeName(), currentUser);
                    ec().saveChanges();
                    HelpdeskUser currentUser;
                    try {
                        currentUser = ((Session) session()).currentUser();
                        EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aJobTicket, (Client) currentUser, null), aPreference);
                    } catch (Exception ex) {
                        _logger.error("Could not send Email: ", ex);
                    }

                    // do not edit ticket - just close it
                }else{
                    aJobTicket.setStatustype(aPreference.ticketReopenStatus());
                    this.aJobTicket.createHistoryEntry(_ec, "Status changed from " + aPreference.statusTypeResolved().statusTypeName() + " to " + aPreference.ticketReopenStatus().statusTypeName(), currentUser);
                    // allow an additional note on reopen
                    settingUnresolvedFromEmailTicket = true;
                    editNote = true;
                    _logger.debug("Setting resetDetail to true...");
                    resetDetail = true;
                    editTicket();
                }
            }else if(((Session)session()).takeSurvey){
                if (aJobTicket.surveyResponse() == null) {
                    takeSurvey();
                }else{
                    viewSurvey();
                }
            }else{
                editTicket();
            }
            ((Session)session()).viewTicketId = null;
            ((Session)session()).viewTicketObject = null;
        }
        super.appendToResponse(aResponse, aContext);
    }

    public Client aClient() {
        return this.aClient;
    }

    public void setAClient(Client newAClient) {
        this.aClient = newAClient;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        this.defaultAction = newDefaultAction;
        if (this.defaultAction) {
            this.setListVisible(true);
            search();
            this.defaultAction = false;
        }
    }

    public WOComponent search() {
        this.listDG.setNumberOfObjectsPerBatch(0);
        NSArray clientTickets = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", "ClientTickets", new NSDictionary(aClient, "client"));
        this.colspan = 6;
        NSMutableArray ticketArray = new NSMutableArray();

        if (isAdmin()) {
            this.colspan += 2; // account for two additional columns
            try {
                if (aClient.isLocationAdminContact()) {
                    for (Enumeration e = aClient.adminContactLocations().objectEnumerator(); e.hasMoreElements(); ) {
                        Location aLocation = (Location) e.nextElement();
                        NSDictionary bindings = new NSDictionary(aLocation, "location");
                        ticketArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", "entityJobs", bindings));
                        ticketArray.removeObjectsInArray(clientTickets); // do not add jobs twice
                        ticketArray.addObjectsFromArray(clientTickets);
                    }
                }
                if (aClient.isDepartmentAdminContact()) {
                    for (Enumeration e = aClient.adminContactDepartments().objectEnumerator(); e.hasMoreElements(); ) {
                        Department aDepartment = (Department) e.nextElement();
                        NSDictionary bindings = new NSDictionary(aDepartment, "department");
                        ticketArray.addObjectsFromArray(MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", "entityJobs", bindings));
                        ticketArray.removeObjectsInArray(clientTickets); // do not add jobs twice
                        ticketArray.addObjectsFromArray(clientTickets);
                    }
                }
                if (showCostColumn()) {
                    this.colspan++; // and another for the cost column
                }
            } catch (Exception ex) {
                _logger.error("Problem setting the clientTicket array " + ex);
            }
        } else {
            // just the users jobs
            ticketArray.addObjectsFromArray(clientTickets);
        }

        if (showTimeColumn()) {
            this.colspan++;
        }

        if (aPreference.ticketAttachmentsBoolean()) {
            // expand colspan to include attachment column
            this.colspan++;
        }

        if (showSurveyColumn()) {
            // show rating column
            this.colspan++;
        }

        this.listDG.setObjectArray(ticketArray);
        _logger.debug("HelpHistory.search(): added ticketArray to listDG. Size of listDG before filtering: " + this.listDG.displayedObjects().count());

        if (this.searchText != null) {
            WODisplayGroup subjectResults = new WODisplayGroup();
            subjectResults.setObjectArray(this.listDG.displayedObjects());
            subjectResults.queryOperator().setObjectForKey("contains", "subject");
            subjectResults.queryMatch().setObjectForKey(this.searchText, "subject");
            subjectResults.qualifyDisplayGroup();

            WODisplayGroup detailResults = new WODisplayGroup();
            NSMutableArray detailSearch = new NSMutableArray(this.listDG.displayedObjects());
            detailSearch.removeObjectsInArray(subjectResults.displayedObjects());
            detailResults.setObjectArray(detailSearch);

            detailResults.queryOperator().setObjectForKey("contains", "questionText");
            detailResults.queryMatch().setObjectForKey(this.searchText, "questionText");
            detailResults.qualifyDisplayGroup();

            NSMutableArray combinedSearch = new NSMutableArray(subjectResults.displayedObjects());
            combinedSearch.addObjectsFromArray(detailResults.displayedObjects());

            this.listDG.setObjectArray(combinedSearch);
        }

        this.listDG.qualifyDisplayGroup();

        NSArray results = this.listDG.displayedObjects();
        if (selectedProblemType != null) {
            results = EOQualifier.filteredArrayWithQualifier(results, selectedProblemType.orQualifierForProblemTypeAndChildren("problemtype"));
        }
        this.listDG.setObjectArray(results);
        this.sortDescending = false;
        this.numberSort();
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public String callBackAction() {
        return this.callBackAction;
    }

    public void setCallBackAction(String newCallBackAction) {
        this.callBackAction = newCallBackAction;
    }

    public JobTicket aJobTicket() {
        return this.aJobTicket;
    }

    public void setAJobTicket(JobTicket newAJobTicket) {
        this.aJobTicket = newAJobTicket;
    }

    public JobTicket aTicketToEdit() {
        return this.aTicketToEdit;
    }

    public void setATicketToEdit(JobTicket newATicketToEdit) {
        this.aTicketToEdit = newATicketToEdit;
    }

    public WOComponent editTicket() { // edit or view the ticket
        this.boxTopLabel = (String) translationDict().objectForKey("lbl.ticketReview");
        if (aJobTicket.isClosedOrCancelled() && !new Integer(1).equals(aPreference.ticketReopenEnabled())) {
            this.setEditMode(false);
        } else if (aJobTicket.clientReporter() != ((Session) session()).currentUser()) {
            this.setEditMode(false);
            if (aJobTicket.location() != null && aJobTicket.location().adminContact() != null && new Integer(1).equals(aJobTicket.location().adminTicketEdit())) {
                if (currentUser.isLocationAdminContact()) {
                    if (currentUser.adminContactLocations().containsObject(aJobTicket.location())) {
                        this.setEditMode(true);
                    }
                }
            }
            if (aJobTicket.department() != null && aJobTicket.department().adminContact() != null && new Integer(1).equals(aJobTicket.department().adminTicketEdit())) {
                if (currentUser.isDepartmentAdminContact()) {
                    if (currentUser.adminContactDepartments().containsObject(aJobTicket.department())) {
                        this.setEditMode(true);
                    }
                }
            }
        } else if (aJobTicket.statustype().equals(aPreference.statusTypeResolved())) {
            this.setEditMode(false);
            this.boxTopLabel = (String) translationDict().objectForKey("lbl.confirmResolution");
        } else {
            this.setEditMode(true);
        }
        if (this.editMode()) {
            this.boxTopLabel = (String) translationDict().objectForKey("lbl.ticketUpdate");
        }
        this.boxTopLabel = LocalizationUtils.replaceVar(this.boxTopLabel, 1, this.aJobTicket.jobTicketId().toString());
        this.setATicketToEdit(this.aJobTicket);
        this.resetDetail = true;
        this.setListVisible(false);
        return null;
    }

    public boolean editMode() {
        return this.editMode;
    }

    public void setEditMode(boolean newEditMode) {
        this.editMode = newEditMode;
    }

    public WOComponent cancelConfirm() {
        this.performParentAction(this.callBackAction);
        return null;
    }

    public WOComponent invoicePDF() {
        Invoice nextPage = (Invoice) pageWithName("Invoice");
        WODisplayGroup singleTicketDG = new WODisplayGroup();
        singleTicketDG.insertObjectAtIndex(this.aJobTicket(), 0);
        nextPage.setTicketDG(singleTicketDG);
        nextPage.setFileName("Invoice_" + this.aJobTicket.jobTicketId().toString());
        return nextPage;
    }

    public WOComponent numberSort() {
        this.resetColumnHeaders();
        this.col1 = true;
        this.clientSort(this.listDG, "jobTicketId", null, null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent dateSort() {
        this.resetColumnHeaders();
        this.col2 = true;
        this.clientSort(this.listDG, "reportDate", null, null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent updateSort() {
        this.resetColumnHeaders();
        this.col5 = true;
        this.clientSort(this.listDG, "lastUpdated", null, null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent statusSort() {
        this.resetColumnHeaders();
        this.col3 = true;
        this.clientSort(this.listDG, "statustype.displayOrder", "reportDate", null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent clientSort() {
        this.resetColumnHeaders();
        this.col4 = true;
        this.clientSort(this.listDG, "clientReporter.lastName", "reportDate", null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent timeSort() {
        this.resetColumnHeaders();
        this.col6 = true;
        this.clientSort(this.listDG, "jobTimeFromTechNotes", "reportDate", null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent problemTypeSort() {
        this.resetColumnHeaders();
        this.col7 = true;
        this.clientSort(this.listDG, "problemtype.detailDisplayName", "reportDate", null);
        this.listDG.setNumberOfObjectsPerBatch(this.maxDisplay());
        return null;
    }

    public WOComponent takeSurvey() {
        Survey surveyForTicket = aJobTicket.survey();
        if (surveyForTicket != null) {
            aSurveyResponse = new SurveyResponse();
            aSurveyResponse.setDeleted(new Integer(0));
            ec().insertObject(aSurveyResponse);

            // add it to the surveyResponses

            surveyForTicket.addToSurveyResponses(aSurveyResponse);
            aSurveyResponse.setSurvey(surveyForTicket);

            // establish links to ticket and client
            aSurveyResponse.setJobTicket(aJobTicket);
            aJobTicket.setSurveyResponse(aSurveyResponse);
            Client currentClient = ((Session) session()).currentClient();
            aSurveyResponse.setClient(currentClient);
            currentClient.addToSurveyResponses(aSurveyResponse);

            aSurveyResponse.setTech(aJobTicket.clientTech());

            // show the take survey view
            showSurvey = true;
            viewSurveyOnly = false;
            setListVisible(false);
            showMessage = false;

        } else {
            _logger.warn("INTERNAL ERROR: HelpHistory.takeSurvey() action called for a ticket without a survey.");
        }

        return null;
    }

    public WOComponent changeSurvey() {
        aSurveyResponse = aJobTicket.surveyResponse();
        showSurvey = true;
        viewSurveyOnly = false;
        setListVisible(false);
        return null;
    }

    public WOComponent cancelSurveyResponse() {
        ec().revert();
        showSurvey = false;
        viewSurveyOnly = false;
        setListVisible(true);
        showMessage = false;
        return null;
    }

    public WOComponent submitSurveyResponse() {
        ec().saveChanges();
        showSurvey = false;
        viewSurveyOnly = false;
        setListVisible(true);
        showMessage = false;
        return null;
    }

    public WOComponent viewSurvey() {
        aSurveyResponse = aJobTicket.surveyResponse();
        showSurvey = true;
        viewSurveyOnly = true;
        setListVisible(false);
        return null;
    }

    public WOComponent doneViewingSurvey() {
        showSurvey = false;
        viewSurveyOnly = false;
        setListVisible(true);
        showMessage = false;
        return null;
    }

    public boolean clientTicketsHaveSurveys() {
        NSArray clientTicketsWithSurveys = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "JobTicket", "ClientTicketsWithSurveys", new NSDictionary(aClient, "client"));
        return (clientTicketsWithSurveys != null && clientTicketsWithSurveys.count() > 0);
    }


    public WOComponent dialogAction() {
        this.showMessage = false;
        return null;
    }

    public WOComponent cancelJob() {
        String msg = (String)translationDict().objectForKey("history.msg.ticketHasBeenCancelled");
        msg = LocalizationUtils.replaceVar(msg, 1, "" + aJobTicket.jobTicketId());
        this.displayMessage(msg, 1, true);
        //========= hide the detail below =========
        return hideDetail();
    }

    public boolean surveyOwner() {
        return ((Session) session()).currentUser().equals(aJobTicket.clientReporter());
    }

    private WorkCalendar _workCalendar = null;

    public WorkCalendar workCalendar() {
        if (_workCalendar == null) {
            _workCalendar = currentUser.resolvedBusinessZone().newWorkCalendar();
        }
        return _workCalendar;
    }
}
