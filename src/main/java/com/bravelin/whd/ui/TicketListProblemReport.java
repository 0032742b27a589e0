package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.JobTicket;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

/**
 * This takes a parameter "ticket" and an optional parameter "shortReportLength". If shortReportLength is not specified
 * then a default length of 100 is used. Unless full text is requested, the subject and description are limited to
 * the given length.
 */
public class TicketListProblemReport extends WOComponent {

  // PRIVATE STATIC CONSTANTS
  
  /**
   * the default length to use for short report if no shortReportLength binding is given
   */
  private static final int _DEFAULT_SHORT_REPORT_LENGTH = 100;

  // PUBLIC STATIC CONSTANTS

  /**
   * Binding key for binding to the ticket
   */
  public static final String _TICKET_KEY = "ticket";
  /**
   * Binding key for the length at which the report is cut off.
   */
  public static final String _SHORT_REPORT_LENGTH_KEY = "shortReportLength";
  /**
   * Binding key to indicate if we should use HTML markup in the subject and detailed description. Default is true.
   */
  public static final String _IS_HTML_KEY = "isHtml";
  /**
   * Binding key to indicate that we should go ahead and show the full text. Default is false.
   */
  public static final String _USE_FULL_TEXT_KEY = "useFullText";

  // PRIVATE PROPERTIES
  
  /**
   * cache for ticket value
   */
  private JobTicket _ticket;
  /**
   * the subject of the ticket, possibly cut off or not
   */
  private String _subject;
  /**
   * the description of the ticket, possibly cut off or not
   */
  private String _description;

  /**
   * Default constructor
   * @param context the context for the associated page
   */
  public TicketListProblemReport(WOContext context) {
    super(context);
  }

  /**
   * Returns false
   * @return false
   */
  public boolean synchronizesVariablesWithBindings(){
    return false;
  }

  /**
   * Indicate statelessness
   * @return true
   */
  public boolean isStateless () {
    // A stateless instance can be reused for other tickets, so all per-ticket state must be
    // cleared in reset.
    return true;
  }
  
  /**
   * Set ivars to null
   */
  public void reset () {
    // _ticket must be cleared, or the next use would show the previous ticket instead of reading
    // its own binding.
    _ticket = null;
    _subject = null;
    _description = null;
  }

  // PRIVATE METHODS

  /**
   * Updates _subject and _description for the current ticket and navigation control values
   * @param ticket the ticket
   */
  private void _initSubjectAndDescriptionWithTicket (JobTicket ticket) {
    String subject = ticket.subject();
    if (subject == null) {
      subject = "";
    }
    if (!MDSUtils.isEmptyOrNullString(subject)) {
      // Runs of whitespace collapse to single spaces. ": " is added only to a non-empty subject,
      // and the separator counts toward the length limit.
      subject = subject.replaceAll("\\s+", " ");
      subject += ": ";
    }
    String desc = ticket.questionText();
    if (desc == null) {
      desc = "";
    }
    desc = desc.replaceAll("\\s+", " ");
    // "[Empty]" is used only when both the subject and the description are empty. Neither can be
    // null at this point.
    if (MDSUtils.isEmptyOrNullString(subject) && MDSUtils.isEmptyOrNullString(desc)) {
      desc = "[Empty]";
    } 
    if (!useFullText()) {
      int len = shortReportLength();
      int subjectLen = subject.length();
      // With a length of 100 and a 9-character subject, the description is cut to 91. A subject
      // longer than the limit is cut itself, and the description is dropped.
      if (subjectLen > len) {
        // truncate the subject, and no description
        subject = MDSUtils.cutoffString(subject, len);
        desc = "";
      } else if (desc.length() > len - subjectLen) {
        // truncate the description only
        desc = MDSUtils.cutoffString(desc, len - subjectLen);
      }
    }
    _subject = subject;
    _description = desc;
  }
  
  // PUBLIC METHODS
  
  /**
   * Prepares subject and description before rendering
   * @param aResponse parameter
   * @param aContext parameter
   */
  public void appendToResponse(WOResponse aResponse, WOContext aContext) { 
    // Recomputed on every render, since a stateless instance keeps nothing between uses.
    _initSubjectAndDescriptionWithTicket(ticket());
    super.appendToResponse(aResponse, aContext);
  }

  /**
   * Get the ticket
   * @return the ticket
   */
  public JobTicket ticket() {
    if (_ticket == null) {
      _ticket = (JobTicket) valueForBinding(_TICKET_KEY);
    }
    return _ticket;
  }

  /**
   * Get the desired length of the report. Default is 100.
   * @return the desired length of the report
   */
  public int shortReportLength() {
    Number length = (Number)valueForBinding(_SHORT_REPORT_LENGTH_KEY);
    // An unbound or zero value falls back to 100. Any other value, including a negative one, is
    // used as is.
    if (MDSUtils.isZeroOrNull(length)) {
      length = new Integer(_DEFAULT_SHORT_REPORT_LENGTH);
    }
    return length.intValue();
  }

  /**
   * Whether or not the HTML tags should be ignored; e.g. for RTE content. 
   * @return true if the HTML should be used
   */
  public boolean isHtml(){
	  // Only an explicit Boolean.FALSE turns HTML off. A null or any other value keeps it on.
	  return !Boolean.FALSE.equals(valueForBinding(_IS_HTML_KEY));
  }
  
  /**
   * If we should show the full text regardless of length
   * @return true if we should just show the whole thing
   */
  public boolean useFullText () {
    boolean useFullText = false;
    Object value = valueForBinding(_USE_FULL_TEXT_KEY);
    if (value != null) {
      // A Boolean is used as is, and a Number counts as true when nonzero. Any other type leaves
      // the result false.
      if (value instanceof Boolean) {
        useFullText = Boolean.TRUE.equals(value);
      } else if (value instanceof Number) {
        useFullText = !MDSUtils.isZeroOrNull((Number)value);
      }
    }
    return useFullText;
  }
  
  /**
   * Returns the subject text of the ticket, possibly cut off or not.
   * @return subject; possibly cut off or not
   */
  public String subject(){
    return _subject;
  }

  /**
   * Returns the description text of the ticket, possibly cut off or not.
   * @return description; possibly cut off or not
   */
  public String description(){
    return _description;
  }

}
