package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ColumnSelectionsHandler;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

/**
 * Primary component to allow for viewing tickets in list format.
 * <p>
 * The WODisplayGroup to use is passed in as a binding so that this list can be used
 * in various ways (filtered by multiple criteria).
 * <p>
 * This list is navigated by 'ListPanel'
 */

public class TicketList extends ListComponent
{
  /** Used to log errors and information */
  protected static Logger _logger=LoggerUtils.getLogger(TicketList.class);

  /** Key for bindings access */
  private static final String _TICKET_DG_KEY = "ticketDG";
  /** Key for bindings access */
  private static final String _COLUMN_SELECTIONS_HANDLER_KEY = "columnSelectionsHandler";
  /** Key for bindings access */
  private static final String _EDIT_TICKET_ACTION_KEY = "editTicketAction";
  /** Key for bindings access */
  private static final String _NEW_TICKET_ACTION_KEY = "newTicketAction";
  /** Key for bindings access */
  private static final String _LIST_PANEL_KEY = "listPanel";
  /** Key for bindings access */
  private static final String _IS_GROUP_JOBS_PAGE_KEY = "isGroupJobsPage";
  /** Key for bindings access */
  private static final String _BULK_ACTION_DG_KEY = "bulkActionDG";
  /** Key for bindings access */
  private static final String _COLUMN_SET_DG_KEY = "columnSetDG";
  /** Key for bindings access */
  private static final String _BULK_ACTION_SELECTOR_INSTANCE_KEY = "bulkActionSelectorInstance";
  /** Key for bindings access */
  private static final String _FORM_SUBMIT_ACTION_KEY = "formSubmitAction";
  /** Key for bindings access */
  private static final String _SHOW_BULK_ACTION_EDITOR_KEY = "showBulkActionEditorAction";
  /** Key for bindings access */
  private static final String _TICKETS_FOR_BULK_ACTION = "ticketsForBulkAction";
  /** Key for bindings access */
  private static final String _UPDATE_COLUMN_SELECTIONS_HANDLER_KEY = "updateColumnSelectionsHandler";
  
  /**
   * Default constructor
   * @param context the context for the associated page
   */
  public TicketList(WOContext context) { super(context); }


  /**
   * This one must return "false".
   * @return false
   */
  public boolean synchronizesVariablesWithBindings(){
    // Bindings are read by hand and cached in fields that appendToResponse clears.
    return false;
  }
    
  /**
   * Before going into response reset caches, etc
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    // Caches are cleared before each render so that changed bindings or session values are picked
    // up.
    _ticketDG = null; // Allows change of binding
    _columnSelectionsHandler = null; // Allows change of binding
    _listPanel = null;
    // headerCellColumnSpan counts this up again as the header cells render during this pass.
    _numResultColumns = 0;
    _workCalendar = null;
    _bulkActionDG = null;
    _preference = null;
    _translationDict = null;
    super.appendToResponse(aResponse, aContext);
  }

  /**
   * Before taking values from request, reset etc
   */
  public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    super.takeValuesFromRequest(aRequest, aContext);
  }
    
  /** Cache */
  private WODisplayGroup _ticketDG = null;
  /**
   * Access to the ticket list display group
   * @return the ticket list display group
   */
  public WODisplayGroup ticketDG(){
    if (_ticketDG == null) {
      _ticketDG = (WODisplayGroup)valueForBinding(_TICKET_DG_KEY);
    }
    return _ticketDG;
  }

  /** Cache */
  private ListPanel _listPanel = null;
  /**
   * Access to the list panel
   * @return the list panel
   */
  public ListPanel listPanel(){
    if (_listPanel == null) {
      _listPanel = (ListPanel)valueForBinding(_LIST_PANEL_KEY);
    }
    return _listPanel;
  }

  /** Cache */
  private WODisplayGroup _bulkActionDG = null;
  /**
   * Access to the bulk action display group
   * @return the bulk action display group
   */
  public WODisplayGroup bulkActionDG(){
    if (_bulkActionDG == null) {
      _bulkActionDG = (WODisplayGroup)valueForBinding(_BULK_ACTION_DG_KEY);
    }
    return _bulkActionDG;
  }

  /** Cache */
  private WODisplayGroup _columnSetDG = null;
  /**
   * Access to the columnSet display group
   * @return the columnSet display group
   */
  public WODisplayGroup columnSetDG(){
    if (_columnSetDG == null) {
      _columnSetDG = (WODisplayGroup)valueForBinding(_COLUMN_SET_DG_KEY);
    }
    return _columnSetDG;
  }

  
  /**
   * Is this a 'group jobs' page?
   * @return true if group jobs page
   */
  public boolean isGroupJobsPage() {
    return Boolean.TRUE.equals((Boolean) valueForBinding(_IS_GROUP_JOBS_PAGE_KEY));
  }
  
  /**
   * Used only for group jobs page. Gets the "tickets for bulk action" from parent.
   * @return array of tickets to use for bulk action
   */
  public NSMutableArray ticketsForBulkAction() {
    return (NSMutableArray)valueForBinding(_TICKETS_FOR_BULK_ACTION);
  }
  
  /** Cache */
  private ColumnSelectionsHandler _columnSelectionsHandler;

  /**
   * Get displayed columns handler
   * @return the handler
   */
  public ColumnSelectionsHandler columnSelectionsHandler(){
    if(_columnSelectionsHandler == null){
      _columnSelectionsHandler = (ColumnSelectionsHandler)valueForBinding(_COLUMN_SELECTIONS_HANDLER_KEY);
    }
    return _columnSelectionsHandler;
  }

  /**
   * Update the columnSelectionsHandler and pass it back to the parent
   * @return null
   */
  public WOComponent updateColumnSelectionsHandler(){
    System.out.println("TicketList updateColumnSelectionsHandler");
    // The parent replaces the handler. Clearing the cache makes the next access read the new one
    // from the binding.
    performParentAction("updateColumnSelectionsHandler");
    // We must now re-initialize our columnSelectionsHandler
    _columnSelectionsHandler = null;
    return null;
  }
  
  
  
  /**
   * Ticket for current row
   */
  private JobTicket aJobTicket;
  
  /**
   * Get current job ticket
   * @return current job ticket
   */
  public JobTicket aJobTicket(){return aJobTicket;}
  
  /**
   * Set current job ticket
   * @param newAJobTicket current job ticket
   */
  public void setAJobTicket (JobTicket newAJobTicket) {
    aJobTicket = newAJobTicket;
    // Each new row restarts the cell counter, so rowSpanForCurrentColumn counts from 1 within that
    // row.
    _currentColumn = 0;
  }

  
  /**
   * The work calendar
   * @return the work calendar
   */
  private WorkCalendar _workCalendar=null;
  public WorkCalendar workCalendar() {
    if (_workCalendar == null) {
      // Built from the current tech's business zone once per render.
      _workCalendar = ((Session)session()).currentTech().resolvedBusinessZone().newWorkCalendar();
    }
    return _workCalendar;
  }

  /**
   * classNameForTr reads its parity: odd gives "shaded" and even gives "white".
   */
  public int ticketDGcount;

  public TechNote aSolutionTechNote;

  /**
   * rowspan value for current column in row (depends on whether there are
   * update messages for the current ticket and which column, making
   * calculations possible)
   * @return rowspan 
   */
  private int _currentColumn = 0;
  public String rowSpanForCurrentColumn () {
    // Each call counts one more cell of the current row, so the template must call this exactly
    // once per cell, in order. For an updated ticket with 10 header columns the reserved count is
    // 4, so cells 5 and later get rowspan 3.
    _currentColumn++;
    String rowSpan = "1";
    if (aJobTicket.isUpdated() && _currentColumn > _updateMessageColumnCount()) {
      rowSpan = "3";
    }
    return rowSpan;
  }

  /**
   * Colspan value for message cell in row (if any columns precede the message,
   * we must also count those columns, else we'll overflow if ticket is updated
   * but customer has decided to hide those earlier columns)
   * @return lesser-of(column #, calculated value)
   */
  public int updateMessageColumnSpan () {
    // The reserved count is capped at the number of cells rendered so far in this row. For
    // example, a count of 4 after 2 cells gives a colspan of 2.
    int colSpan = _updateMessageColumnCount();
    if (colSpan > _currentColumn) {
      colSpan = _currentColumn;
    }
    return colSpan;
  }

  /**
   * Number of columns in result set
   */
  private int _numResultColumns = 0;
  
  /**
   * Method for TH cells to run and increment total column count
   * @return 1
   */
  public int headerCellColumnSpan () {
    // Called once per header cell. The total must be complete before any row computes a rowspan or
    // colspan, because _updateMessageColumnCount reads it.
    _numResultColumns++;
    return 1;
  }

  /**
   * Rowspan to use for the corner cell on left indicating update status.
   * @return rowspan value for updated flag cell
   */
  public String updatedFlagRowSpan() {
    return aJobTicket.isUpdated() ? "3" : "1";
  }

  /**
   * Used for various purposes (row coloration, column colspan values, etc)
   * @return number of columns in row
   */
  public int colSpan() {
    if (isGroupJobsPage()) {
      // The group jobs page has one more column than the handler reports.
      return columnSelectionsHandler().columnCount().intValue() + 1;
    } else {
      return columnSelectionsHandler().columnCount().intValue();
    }
  }

  /**
   * Gets CSS class name for TR element
   * @return class name for TR element
   */
  public String classNameForTr() { if (ticketDGcount % 2 == 1) {return "shaded";} else {return "white";} }

  /** Cache */
  private Preference _preference = null;
  /**
   * Get the user's preferences
   * @return the prefs for the user
   */
  public Preference preference () {
    if (_preference == null) {
      _preference = ((Session)session()).aPreference();
    }
    return _preference;
  }
  
  /** Cache */
  private NSDictionary _translationDict = null;
  
  /**
   * Get the translation dictionary
   * @return the translation dictionary
   */
  public NSDictionary translationDict() {
    if (_translationDict == null) {
      _translationDict = ((Session)session()).translationDict();
    }
    return _translationDict;
  }
  
  /**
   * Bulk action selector instance binding
   */
  public BulkActionSelector bulkActionSelector;
  
  /**
   * Set bulkActionSelector in parent
   * @param value the selector
   */
  public void setBulkActionSelector (BulkActionSelector value) {
    // Only the parent's binding is set here; the bulkActionSelector field is left unchanged.
    setValueForBinding(value, _BULK_ACTION_SELECTOR_INSTANCE_KEY);
  }

  /**
   * formSubmitAction binding
   */
  public String formSubmitAction;
  
  /**
   * Set formSubmitAction in parent
   * @param value the action to run
   */
  public void setFormSubmitAction (String value) {
    setValueForBinding(value, _FORM_SUBMIT_ACTION_KEY);
  }
    
  
  /**
   * Edit ticket
   * @return next page if applicable
   */
  public WOComponent editTicket(){
    
    try {
        // Refetches the ticket so that editing starts from the stored state. If the ticket is
        // gone, a warning is shown and the page stays as it is.
        aJobTicket = JobTicket.refreshedJobTicketForId(ec(), aJobTicket.jobTicketId().intValue());
    } catch (EOObjectNotAvailableException ex) {
        dialogMessageObject().displayWarningMessage("Ticket "+aJobTicket.jobTicketId() + " was already deleted by another user.");
        return null;
    }
    // The edit action binding is evaluated only after the ticket has been selected in the display
    // group.
    ticketDG().setSelectedObject(aJobTicket);
    return (WOComponent)valueForBinding(_EDIT_TICKET_ACTION_KEY);
  }

  /**
   * Create a new ticket
   * @return next page if applicable
   */
  public WOComponent newTicket(){
    return (WOComponent)valueForBinding(_NEW_TICKET_ACTION_KEY);
  }
  
  /**
   * Generate invoice page in PDF format for the given jobticket
   * 
   * @return next page after refresh
   */
  public WOComponent invoicePDF(){
    Invoice nextPage = (Invoice)pageWithName("Invoice");
    // Put the relevant info in a new DG
    WODisplayGroup singleTicketDG = new WODisplayGroup();
    // The invoice page is built from a one-ticket display group. The file name follows the ticket
    // id, for example "Invoice_42".
    singleTicketDG.insertObjectAtIndex(aJobTicket(), 0); 
    nextPage.setTicketDG(singleTicketDG);
    nextPage.setFileName("Invoice_" + aJobTicket.jobTicketId().toString());
    return nextPage;
  }
  
  /**
   * Tech picks the job ticket. This method updates the assignment, records it in the history and
   * selects the ticket for editing.
   * @return null
   */
  public WOComponent pickTicket(){
      // The assignment and its history entry are written together by the single saveChanges below.
      aJobTicket.setClientTech(currentTech);
          
      HistoryEntry assignmentEntry = new HistoryEntry();
      ec().insertObject(assignmentEntry);
      assignmentEntry.setJobticket(aJobTicket);
      if(aJobTicket.problemtype() != null && aJobTicket.problemtype().techgroup() != null){
    	  // When the problem type has a tech group, the text names that group as the previous
    	  // assignee.
    	  assignmentEntry.setEntryText("Assignment changed from " + 
    		  aJobTicket.problemtype().techgroup().name() + " to " + currentTech.fullName());
    	  
      } else {
    	  assignmentEntry.setEntryText("Assigned to " + currentTech.fullName());
      }
      assignmentEntry.setDate(new NSTimestamp());
      assignmentEntry.setTech(currentTech);
    
      //save the ticket
      ec().saveChanges();
      // Refaulting drops the cached snapshot so that the refetch in editTicket reads the saved
      // row.
      ec().refaultObject(aJobTicket);
    
      // Called for its refresh and selection. Its returned page is discarded, so this action
      // always returns null.
      editTicket();
      return null;
    }
  
  /**
   * Action taken from the "showBulkActionEditorAction" binding
   * @return next page if applicable
   */
  public WOComponent showBulkActionEditorAction () {
    return (WOComponent)valueForBinding(_SHOW_BULK_ACTION_EDITOR_KEY);
  }
  
  /**
   * Value to determine if the little "Reassigned To Me" button is shown in ticket list entries or not.
   * @return true if flag is set and assigned to currect tech
   */
  public boolean showReassignedFlag() {
    // This is the same rule as in TicketHeaderRow, except that the direct match uses equals
    // instead of eoEqualsEo.
    return aJobTicket.reassignedFlagSet() 
      && ((aJobTicket.clientTech() != null && aJobTicket.clientTech().equals(currentTech())) 
      || (aJobTicket.clientTech() == null && aJobTicket.techGroupLevel() != null && 
          MDSUtils.eoArrayContainsEo(aJobTicket.techGroupLevel().techs(), currentTech())));
  }
  
  // STATIC PROPERTIES
  
  /**
   * For rendering the 'update message' cell, what percent of the total columns
   * shall we reserve for the actual update message itself?
   * <p>
   * Example: if 10 total columns, and we specify this as 0.5, the update
   * message occupies five cells.
   */
  public static final double PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE = 0.4;
  
  /**
   * Get the number of columns to use for reserving the update message text
   * @return # of columns to reserve for update message text (between 1 and 5)
   */
  private int _updateMessageColumnCount () {
    // The result is always between 1 and 5. With 10 columns round(4.0) gives 4, and with 12
    // round(4.8) gives 5. With 20 columns the result 8 is capped to 5. With 0 or 1 columns round
    // gives 0, which is raised to 1.
    int count = (int)Math.round(PERCENT_OF_COLUMNS_FOR_UPDATE_MESSAGE * _numResultColumns);
    if (count == 0) {
      count = 1;
      
    }
    if (count > 5) {
      count = 5;
    }
    return count;
  }
  
}
