package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.ObjectWrapper;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptor;
import com.bravelin.whd.util.EmailRecipientSettings;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.TechCreationEmailMessageDescriptor;
import com.bravelin.whd.util.TechUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.TicketAssignmentHandler;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Enterprise-object record for a help-desk ticket. Most accessors read and write stored attributes
 * by key. Several getters substitute a default for a null stored value (status, priority, times,
 * money amounts), so a getter's result does not show whether the attribute itself is set.
 */
public class JobTicket extends MDSGenericRecord implements CustomFieldsContainer, BulkActionTarget
{
    protected static final Logger _logger = LoggerUtils.getLogger(JobTicket.class);

    /** @const NO_MAIL Recipients: Nobody */
    public static final int NO_MAIL = 0;
    /** @const TECH_ONLY Recipients: Tech */
    public static final int TECH_ONLY = 1;
    /** @const CLIENT_AND_LOCATION_SUPERVISOR Recipients: Client, Location Mgr */
    public static final int CLIENT_AND_LOCATION_SUPERVISOR = 2;
    /** @const TECH_CLIENT_AND_LOCATION_SUPERVISOR Recipients: Tech, Client, Location Mgr */
    public static final int TECH_CLIENT_AND_LOCATION_SUPERVISOR = 3;

    /** @const GROUP_MANAGER Default: Group manager */
    public static final int GROUP_MANAGER = 1;
    /** @const LEAD_TECH Default: Lead tech */
    public static final int LEAD_TECH = 2;

  protected String statusIcon;
  protected Client billingContact;
  public boolean updateEmailRecipients;
  public boolean isReassigned;

  public static class EmailException extends Exception
  {
    public EmailException()
    {
      super();
    }

    public EmailException(String msg)
    {
      super(msg);
    }
  }

  private boolean _isNew = false;

  private static NSArray _unstoredAttributeKeys = new NSArray("isNew");

  public NSArray unstoredAttributeKeys()
  {
    return _unstoredAttributeKeys;
  }

  public void awakeFromInsertion(EOEditingContext ec)
  {
    super.awakeFromInsertion(ec);
    // New tickets start as not deleted, with report and last-updated times equal and the due-date
    // override off. They stay new until their first save to the database.
    setDeleted(new Integer(0));
    setReportDate(new NSTimestamp());
    setLastUpdated(reportDate());
    setUseDueDateOverride(false);

    assigningNewEntity = Boolean.FALSE;

    _isNew = true;
  }

  private boolean _selectedForBulkAction = false;

  public boolean selectedForBulkAction()
  {
    return _selectedForBulkAction;
  }

  public void setSelectedForBulkAction(boolean value)
  {
    _selectedForBulkAction = value;
  }

  public void validateForSave()
  {
    // Clearing _lastOpenMinutesCalculation makes the next openMinutes() call recompute instead of
    // returning a value from before the edits.
    _lastOpenMinutesCalculation = null;
    _lastConditionCalculation = null;
    super.validateForSave();
    // isNew stays true if the superclass validation throws or the save only reaches a parent
    // editing context, and drops to false once validation passes on a save to the database. After
    // that, sendEmail() picks the update messages instead of the creation messages.
    if (!(editingContext().parentObjectStore() instanceof EOEditingContext))
      _isNew = false;
  }

  public boolean isNew()
  {
    return _isNew;
  }

  public void setIsNew(boolean newIsNew)
  {
    _isNew = newIsNew;
  }

  /***
   * Returns the business zone resolved from the entity that is the current party responsible for
   * the ticket, or the default business zone if the tech is unknown
   * 
   * @return BusinessZone instance
   */
  public BusinessZone techBusinessZone()
  {
    // All date formatting and work-time arithmetic on the ticket use this zone, so assigning a
    // different tech can change displayed dates and calculated due dates.
    BusinessZone zone;

    if (clientTech() != null)
      zone = clientTech().resolvedBusinessZone();
    else
      zone = preference().defaultBusinessZone();

    return zone;
  }

  private CustomFieldHandler _customFieldHandler = null;

  /**
   * Return custom field handler for this ticket
   */
  public CustomFieldHandler customFieldHandler()
  {
    // Built once per instance and reused. It is bound to this ticket and to the subscriber's
    // preference at the time of the first call.
    if (_customFieldHandler == null)
    {
      _customFieldHandler =
          new CustomFieldHandler(this, CustomField.TICKET_TYPE, subscriber().preference(),
              Preference.customFieldDefsAttributeForType(CustomField.TICKET_TYPE));
    }

    return _customFieldHandler;
  }

  /**
   * Throws if no ticket, or more than one, matches the id, instead of returning null.
   */
  public static JobTicket refreshedJobTicketForId(EOEditingContext ec, int jobTicketId)
      throws EOObjectNotAvailableException, EOUtilities.MoreThanOneException
  {
    JobTicket ticket = null;
    NSMutableDictionary bindings = new NSMutableDictionary();
    bindings.setObjectForKey(new Integer(jobTicketId), "jobTicketId");
    ticket =
        (JobTicket) EOUtilities.objectWithFetchSpecificationAndBindings(ec, "JobTicket",
            "JobTicketForId", bindings);

    return ticket;
  }

  /**
   * Current pdf type selected
   */
  public Number selectedPDFType;

  public String selectedPDFTypeLabel()
  {
    if (selectedPDFType == null)
    {
      // Fills in the preference's default type on first use, so later calls keep that choice even
      // if the preference changes.
      selectedPDFType = preference().defaultTicketPdfType();
    }

    switch (selectedPDFType.intValue())
    {
      case 1:
      {
        return "Invoice";
      }
      case 2:
      {
        return "Quote";
      }
      case 3:
      {
        return "Ticket";
      }
      // Any unknown type is labelled Invoice, the same as 1.
      default:
      {
        return "Invoice";
      }
    }
  }

  /**
   * Returns whether or not the client location setting should be visble to the client.
   * 
   * @return <code>boolean</code> value: if <code>true</code> the location setting will be visible
   *         to the client
   */
  public boolean isLocationSettingVisibleToClient()
  {
    boolean isClientLocationHidden = Permission.HIDE.equals(preference()
                                                    .clientPermission().location());
    boolean isClientWithSingleLocation = clientReporter() != null &&
                                         !clientReporter().hasMultipleLocations();

    // The client location setting should be hidden if:
    // - the client location permission is set to 'hide'
    // - ticket location is locked (in other words, a ticket cannot be created for a location other
    // than the client's default location
    // - the client has only a single location (no ability to specify a non-default location)
    boolean isLocationHidden =
        isClientLocationHidden && preference().lockTicketLocationBoolean() &&
            isClientWithSingleLocation;

    // The setting is hidden only when all three conditions hold; if any one fails it stays
    // visible. With no client reporter the single-location test is false, so the setting is
    // visible.
    return !isLocationHidden;
  }

  /**
   * Returns whether or not the client room setting should be visble to the client.
   * 
   * @return <code>boolean</code> value: if <code>true</code> the room setting will be visible to
   *         the client
   */
  public boolean isRoomSettingVisibleToClient()
  {
    boolean isClientRoomHidden = Permission.HIDE.equals(preference()
                                                .clientPermission().room());
    boolean isClientWithSingleRoom = clientReporter() != null &&
                                     !clientReporter().hasMultipleRooms();

    // The client room setting should be hidden if:
    // - the client room permission is set to 'hide'
    // - ticket location is locked (in other words, a ticket cannot be created for a location other
    // than the client's default location
    // - the client has only a single room
    boolean isRoomHidden = isClientRoomHidden && preference().lockTicketLocationBoolean() &&
                           isClientWithSingleRoom;

    // Same rule as for the location: hidden only when all three hold, and visible when there is no
    // client reporter.
    return !isRoomHidden;
  }

  public boolean surveyLinkVisible = true;

  public String urlForTicketLogin()
  {
    return preference().loginUrlForTicket(this);
  }
  
  public Boolean assigningNewEntity;

  /**
   * Precedence: the location's priority, then the problem type's, then the preference default.
   * With no preference, the priority is left unchanged.
   */
  public void updateWithDefaultPriorityType()
  {
    if (location() != null && location().priorityType() != null)
    {
      setPrioritytype(location().priorityType());
    }
    else if (problemtype() != null && problemtype().priorityType() != null)
    {
      setPrioritytype(problemtype().priorityType());
    }
    else if (preference() != null)
    {
      setPrioritytype(preference().defaultPriority());
    }
  }

  public Number alertSortLevel()
  {
    // Closed or cancelled tickets, and tickets whose status has reminders off, get -1, so they
    // sort below open tickets without a condition, which have level 0.
    Number sortLevel = new Integer(-1);

    if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
    {
      sortLevel = alertLevel();
    }

    return sortLevel;
  }

  public Number alertLevel()
  {
    Number level = new Integer(0);
    Condition curCondition = condition();

    if (curCondition != null)
    {
      level = curCondition.alert().level();
    }

    return level;
  }

  /***
   * Checks the current status of the <code>showDueDateOnCalendar</code> property
   * 
   * @return <code>boolean</code> value: <code>true</code> if the ticket should appear on the
   *         calendar (as per the <code>showDueDateOnCalendar</code> property and not the the
   *         existence of a time-base), <code>false</code> if not
   */
  public boolean showDueDateOnCalendar()
  {
    return new Integer(1).equals(showDueDateOnCalendarInteger());
  }

  /***
   * Sets the <code>showDueDateOnCalendar</code> property implicitly be setting the
   * <code>showDueDateOnCalendarInteger</code> property
   * 
   * @param value <code>boolean</code> value: <code>true</code> if the ticket should appear on the
   *          calendar (as per the <code>showDueDateOnCalendar</code> property and not the the
   *          existence of a time-base), <code>false</code> if not
   */
  public void setShowDueDateOnCalendar(boolean value)
  {
    setShowDueDateOnCalendarInteger(new Integer(value ? 1 : 0));
  }

  /***
   * Gets the ticket's <code>showDueDateOnCalendarInteger</code> value as a <code>Number</code>. Use
   * this in preference to the underlying database field.
   * 
   * @return <code>Number</code> value of the ticket's <code>showDueDateOnCalendarInteger</code>
   *         property
   */
  public Number showDueDateOnCalendarInteger()
  {
    return (Number) storedValueForKey("showDueDateOnCalendarInteger");
  }

  /***
   * Sets the ticket's <code>showDueDateOnCalendarInteger</code> value as a <code>Number</code>. Use
   * this in preference to the underlying database field.
   * 
   * @param value The ticket's <code>showDueDateOnCalendar</code> property
   */
  public void setShowDueDateOnCalendarInteger(Number value)
  {
    takeStoredValueForKey(value, "showDueDateOnCalendarInteger");
  }

  /***
   * Gets the ticket's work start date
   * 
   * @return <code>NSTimestamp</code> object representing the work start date
   */
  public NSTimestamp workStartDate()
  {
    return (NSTimestamp) storedValueForKey("workStartDate");
  }

  /***
   * Sets the ticket's work start date
   * 
   * @param value <code>NSTimestamp</code> object representing the work start date
   */
  public void setWorkStartDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "workStartDate");
  }

  /***
   * Gets the ticket's work end date
   * 
   * @return <code>NSTimestamp</code> object representing the work end date
   */
  public NSTimestamp workEndDate()
  {
    return (NSTimestamp) storedValueForKey("workEndDate");
  }

  /***
   * Sets the ticket's work end date
   * 
   * @param value <code>NSTimestamp</code> object representing the work end date
   */
  public void setWorkEndDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "workEndDate");
  }

  /***
   * Checks if the current ticket has both a work start and work end date
   * 
   * @return <code>boolean</code> value: <code>true</code> if there is a work start and end date,
   *         <code>false</code> if not
   */
  public boolean hasScheduledWorkTime()
  {
    return workStartDate() != null && workEndDate() != null;
  }

  /***
   * Returns a string representation of the ticket's work time, such as
   * <code>'01/07/08 18:00 - 01/07/08 23:59'</code>. The string makes use of the tech's business
   * zone.
   * 
   * @return <code>String</code> representation of the ticket's work time
   */
  public String scheduledWorkTimeStr()
  {
    return workTimeStringForStartAndEndTime(true);
  }

  /***
   * Similar to {@link #scheduledWorkTimeStr()}, but the date is omitted, unless the start and end
   * time span multiple dates. For instance, a ticket with start time:
   * <code>'01/07/08 18:00'</code> and end time <code>'01/07/08 23:59'</code> would yield
   * <code>'18:00 - 23:59'</code>, whereas a ticket with start time <code>'01/07/08 18:00'</code>
   * and end time <code>'01/08/08 01:00'</code> would yield <code>'01/07/08 18:00 - 01/08/08
   * 01:00'</code>.
   * 
   * @return <code>String</code> containing the string representation
   */
  public String scheduledWorkTimeOfDayStr()
  {
    return workTimeStringForStartAndEndTime(false);
  }

  /***
   * Returns a string representation of work time, such as <code>'01/07/08 18:00 - 01/07/08
   * 23:59'</code> given a work start date and work end date (<code>NSTimestamp</code> objects),
   * using the specified <code>BusinessZone</code>.
   * 
   * @param zone The zone to use for the string conversion
   * @param workStartDate <code>NSTimestamp</code> object representing the work start date
   * @param workEndDate <code>NSTimestamp</code> object representing the work end date
   * @param includeDate if <code>false</code>, omit the date portion of the timestamp if it spans
   *          just one calendar day
   * @return <code>String</code> representing the work time
   */
  public static String workTimeStringForStartAndEndTime(BusinessZone zone,
                                                        NSTimestamp workStartDate,
                                                        NSTimestamp workEndDate, boolean includeDate)
  {
    String workTimeString = "";

    // If either end is missing, the result is an empty string rather than half a range.
    if (workStartDate != null && workEndDate != null)
    {
      NSTimestampFormatter dateFormatter = zone.dateFormatter();
      NSTimestampFormatter timeFormatter = zone.timeFormatter();
      // Starts as true and is cleared only when both calendars, taken in the given zone, show the
      // same year and the same day of year. Day of year alone would match the same date in
      // different years.
      boolean workTimeSpansMultipleDays = true;
      WorkCalendar startCal = zone.newWorkCalendarForTimestamp(workStartDate);
      WorkCalendar endCal = zone.newWorkCalendarForTimestamp(workEndDate);

      // Check whether the start and end time fall on the same day
      if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
          startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR))
      {
        workTimeSpansMultipleDays = false;
      }

      // The start gets a date when one is requested or when the range spans days; the end gets a
      // date only when the range spans days. Example: 18:00 to 23:59 on one day without dates
      // gives '18:00 - 23:59'.
      workTimeString =
          (includeDate || workTimeSpansMultipleDays ? (dateFormatter.format(workStartDate) + " ")
                                                   : "") +
              timeFormatter.format(workStartDate) +
              " - " +
              (workTimeSpansMultipleDays ? (dateFormatter.format(workEndDate) + " ") : "") +
              timeFormatter.format(workEndDate);
    }

    return workTimeString;
  }

  /***
   * Convenience method to create a string representation for the ticket's assigned tech's work time
   * (<code>workStartDate()</code> and <code>workEndDate()</code>) using the
   * <code>BusinessZone</code> of the ticket's assigned tech (or the default business zone if the
   * tech is unknown).
   * 
   * @param includeDate if <code>false</code>, omit the date portion of the timestamp if it spans
   *          just one calendar day
   * @return <code>String</code> containing the assigned tech's work time using the
   *         technician's/default business zone
   */
  public String workTimeStringForStartAndEndTime(boolean includeDate)
  {
    return workTimeStringForStartAndEndTime(techBusinessZone(), workStartDate(), workEndDate(),
        includeDate);
  }

  /***
   * Returns a <code>WorkCalendar</code> object representing the current time in the assigned tech's
   * time zone (or default business zone if the tech is unknown).
   * 
   * @return <code>WorkCalendar</code> corresponding to the current date/time in the assigned
   *         tech's time zone
   */
  public WorkCalendar workCalendar()
  {
    return workCalendarForDate(new Date());
  }

  /***
   * Returns a <code>WorkCalendar</code> object representing the specified <code>date</code> in the
   * assigned tech's time zone (or default business zone if the tech is unknown).
   * 
   * @param date - Date to use for the returned <code>WorkCalendar</code> object
   * @return <code>WorkCalendar</code> corresponding to <code>date</code> specified in the assigned
   *         tech's time zone
   */
  public WorkCalendar workCalendarForDate(Date date)
  {
    // The date is placed in the tech's zone, or in the default zone when no tech is assigned.
    return techBusinessZone().newWorkCalendarForTimestamp(new NSTimestamp(date));
  }

  /***
   * Convenience method to return the default due date in string format (as per the
   * <code>dateTimeFormatter()</code> of the tech's business zone (or default business zone if the
   * tech is unknown).
   * 
   * @return String representation of the default due date
   */
  public String defaultDueDateDisplayString()
  {
    return displayStringForDate(defaultDueDate());
  }

  /***
   * Returns a display-friendly string containing this ticket's due date (or the override due date,
   * if an admin has overriden the ticket's calculated due date). The string is formatted using the
   * <code>dateTimeFormatter</code> of the tech's business zone (or default business zone if the
   * tech is unknown).
   * 
   * @return <code>String</code> containing the representation of the due date as a string
   */
  public String dueDateDisplayString()
  {
    // An asterisk marks an overridden due date. ' (Calendared)' is added only when the calendar
    // flag is set and a real due date exists.
    return displayStringForDate(dueDate()) + (useDueDateOverride() ? "*" : "") +
        (showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture) ?
                                                                                                     " (Calendared)"
                                                                                                     : "");
  }

  /***
   * Returns a display-friendly string containing this ticket's due date (or the override due date,
   * if an admin has overriden the ticket's calculated due date). The string is formatted using the
   * <code>dateTimeFormatter</code> of the tech's business zone (or default business zone if the
   * tech is unknown). A special character is added to the date if the due date was overridden.
   * 
   * @return <code>String</code> containing the representation of the due date as a string
   */
  public String dueDateSearchDisplayString()
  {
    return displayStringForDate(dueDate()) + (useDueDateOverride() ? "*" : "");
  }

  /***
   * Returns the path of the calendar icon to display in the ticket view (depending on whether the
   * due date is calendared or not)
   * 
   * @return <code>String</code> representing the path of the icon to display for the calendar icon
   */
  public String calendarIcon()
  {
    // Uses the same test as the ' (Calendared)' label in dueDateDisplayString(), so the icon and
    // the label always appear together.
    return showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture) ?
                                                                                                        "/helpdesk/ical_inline.gif"
                                                                                                        : "/helpdesk/invisible.gif";
  }

  /***
   * Returns a display-friendly <code>String</code> representing the specified date using the
   * specified <code>dateTimeFormatter</code> of the tech's business zone provided that
   * <code>date</code> is not null.
   * 
   * @return <code>String</code> representing the date using the current tech's
   *         <code>dateTimeFormatter</code>
   */
  public String displayStringForDate(NSTimestamp date)
  {
    String str = null;

    // A missing due date arrives here as DistantFuture, so both it and null show as 'None'.
    if (date != null && !date.equals(NSTimestamp.DistantFuture))
    {
      str = techBusinessZone().dateTimeFormatter().format(date);
    }
    else
    {
      str = "None";
    }

    return str;
  }

  /***
   * Returns the default due date (<code>NSTimestamp</code> object) for the current ticket,
   * determined by counting forward from the job ticket's <code>reportDate()</code> and Job Ticket
   * Priority's <code>dueHours</code> attribute, as per the work week specified by the tech's
   * Business Zone.
   * 
   * @return <code>NSTimestamp</code> object representing the default due date for the current
   *         ticket
   */
  public NSTimestamp defaultDueDate()
  {
    // If there are no due hours, the due date stays DistantFuture, which everywhere means no due
    // date.
    NSTimestamp dueDate = NSTimestamp.DistantFuture;
    WorkCalendar ticketOpenCal = workCalendarForDate(reportDate());
    Number dueHours = prioritytype().dueHoursBasedOnStartDateAndBusinessZone(reportDate(),
        techBusinessZone());

    if (dueHours != null)
    {
      // Due hours count work time, not wall time: 8 hours becomes 480 work minutes ahead of the
      // report date in the tech's zone, per that zone's work week.
      dueDate = new NSTimestamp(ticketOpenCal.dateForWorkMinutesAhead(dueHours.intValue() * 60));
    }

    return dueDate;
  }

  /***
   * Returns <code>true</code> if the current ticket is past due, as determined by the current date
   * <b>OR</b> the ticket close date. Tickets with no due date (or a distant future <i>DFD</i>) is
   * never considered past due.
   * 
   * @return <code>boolean</code> value: <code>true</code> if the ticket is past due,
   *         <code>false</code> if the ticket is not past due <b>OR</b> is a ticket with no actual
   *         due date or a due data value of <code>NSTimestamp.DistantFuture</code>
   */
  public boolean isPastDue()
  {
    // Determine whether the ticket is past due
    // (note that tickets with no due date (DFD) are
    // never past due)
    boolean isPastDue = false;
    NSTimestamp closeDate = closeDate();
    NSTimestamp dueDate = dueDate();
    // The check is by reference. dueDate() returns the DistantFuture constant itself whenever
    // there is no due date, and this test depends on that.
    if (dueDate != NSTimestamp.DistantFuture)
    {
      // Set default comparison date to
      // current date
      NSTimestamp comparisonDate = (closeDate == null ? new NSTimestamp() : closeDate);
      // A closed ticket is judged by its close date, so one closed before its due date never
      // becomes past due later. An open ticket is judged by the current time.
      isPastDue = comparisonDate.after(dueDate);
    }

    return isPastDue;
  }

  /***
   * Returns the due date that will be used as a comparison for the current date when the ticket is
   * displayed. If there's a due date override, use that; otherwise, use the calculated due date (as
   * returned by {@link #defaultDueDate()}.
   * 
   * @return <code>NSTimestamp</code> object corresponding to the due date, or
   *         <code>NSTimestamp.DistantFuture</code> if there is no due date
   */
  public NSTimestamp dueDate()
  {
    NSTimestamp dueDate;

    // With the override flag on, the stored override is used even when it is null. A null override
    // then becomes DistantFuture (no due date) instead of falling back to the calculated date.
    if (useDueDateOverride())
    {
      dueDate = dueDateOverride();
    }
    else
    {
      dueDate = defaultDueDate();
    }

    if (dueDate == null)
    {
      dueDate = NSTimestamp.DistantFuture;
    }

    return dueDate;
  }

  /***
   * Returns the due date that will be displayed on-screen.
   * 
   * @return <code>NSTimestamp</code> of the due date, to be displayed on-screen, or
   *         <code>null</code> if there is no due date
   */
  public NSTimestamp displayDueDate()
  {
    return dueDate() == NSTimestamp.DistantFuture ? null : dueDate();
  }

  /***
   * Returns boolean value for <code>NSTimestamp.DistantFuture</code> date.
   * 
   * @return boolean <code>true</code> if member variable <code>dueDate()</code> is
   *         <code>NSTimestamp.DistantFuture</code>.
   */
  public boolean dueDateIsDistantFuture()
  {
    return dueDate() == NSTimestamp.DistantFuture;
  }

  /**
   * Determines whether or not to use the due date override for determining the ticket due date. If
   * <code>true</code> use {@link #dueDateOverride()} to get the due date; if <code>false</code> use
   * {@link #defaultDueDate()}.
   * 
   * @return boolean <code>true</code> if the ticket is using the due date override
   */
  public boolean useDueDateOverride()
  {
    return new Integer(1).equals(useDueDateOverrideInteger());
  }

  /**
   * Sets the useDueDateOverride flag by setting the underlying <code>useDueDateOverrideInteger</code>
   * to the
   * <code>Number</code> representation of this value.
   * 
   * @param value boolean <code>true</code> to use the due date override, <code>false</code> if not
   */
  public void setUseDueDateOverride(boolean value)
  {
    setUseDueDateOverrideInteger(new Integer(value ? 1 : 0));
  }

  /**
   * Gets the ticket's <code>useDueDateOverrideInteger</code> value as a <code>Number</code>. Use
   * this in preference to the underlying database field.
   * 
   * @return <code>Number</code> value of the ticket's <code>useDueDateOverride</code> property
   */
  public Number useDueDateOverrideInteger()
  {
    return (Number) storedValueForKey("useDueDateOverrideInteger");
  }

  /**
   * Sets the ticket's <code>useDueDateOverrideInteger</code> value as a <code>Number</code>. Use
   * this in preference to the
   * underlying database field.
   * 
   * @param value The ticket's <code>useDueDateOverride</code> property
   */
  public void setUseDueDateOverrideInteger(Number value)
  {
    takeStoredValueForKey(value, "useDueDateOverrideInteger");
  }

  /**
   * Checks whether or not there is an override set for the due date
   * 
   * @return <code>NSTimestamp</code> of<br>
   *         the override due date, or <code>null</code> if there is no override due date set
   */
  public NSTimestamp dueDateOverride()
  {
    return (NSTimestamp) storedValueForKey("dueDateOverride");
  }

  /**
   * Sets the value of the override due date
   * 
   * @param value The date to set as the override due date
   */
  public void setDueDateOverride(NSTimestamp value)
  {
    takeStoredValueForKey(value, "dueDateOverride");
  }

  /**
   * Gets the total time for the ticket (i.e., the summation of the <code>jobTime</code> attribute
   * and the <code>travelTime</code> attribute
   * 
   * @return Number representation of the total time, in minutes
   */
  public Number totalTimeInMinutes()
  {
    // Example: 30 travel minutes and 90 job minutes give 120.
    int travelTime = travelTime() == null ? 0 : travelTime().intValue();
    int jobTime = jobTime() == null ? 0 : jobTime().intValue();

    return new Integer(travelTime + jobTime);
  }

  public String ipAddress()
  {
    return (String) storedValueForKey("ipAddress");
  }

  public void setIpAddress(String value)
  {
    takeStoredValueForKey(value, "ipAddress");
  }

  protected Preference aPreference = null;

  public static final int DEFAULT_PARTIAL_TICKET_NOTE_LIST_SIZE = 4;
  public static final int DEFAULT_PARTIAL_HISTORY_ENTRY_SIZE = 5;

  /**
   * The preference is cached after the first successful lookup. A missing subscriber is caught and
   * logged. While no preference is found, every call logs a stack trace again and callers receive
   * null.
   */
  public Preference preference()
  {
    if (aPreference == null)
    {
      try
      {
        aPreference = subscriber().preference();
      }
      catch (NullPointerException e)
      {
        String msg = "ERROR: Unable to get preference for job ticket: " + jobTicketId() + "\n";
        _logger.error(msg, e);
      }
    }

    if (aPreference == null)
      _logger.error("ERROR: Got null preference in JobTicket.preference()", new Exception(
          "STACK TRACE"));

    return aPreference;
  }

  public Number sendCarbonCopy()
  {
    // Private ticket: suppress e-mail
    if (new Integer(1).equals(isPrivate()))
      return new Integer(0);

    // Unlike sendClientEmail(), a null stored value is returned as is, with no preference default.
    return (Number) storedValueForKey("sendCarbonCopy");
  }

  public void setSendCarbonCopy(Number value)
  {
    takeStoredValueForKey(value, "sendCarbonCopy");
  }

  public Number sendToClientCcList()
  {
    return (Number) storedValueForKey("sendToClientCcList");
  }

  public void setSendToClientCcList(Number value)
  {
    takeStoredValueForKey(value, "sendToClientCcList");
  }

  public Number sendClientEmail()
  {
    // Private ticket: suppress e-mail
    if (new Integer(1).equals(isPrivate()))
      return new Integer(0);

    // A null stored value falls back to the preference default, so the ticket follows later
    // preference changes until a value is stored.
    return (Number) storedValueForKey("sendClientEmail") == null ? preference()
                                                          .defaultSendClientEmail()
                                                                : (Number) storedValueForKey("sendClientEmail");
  }

  public void setSendClientEmail(Number value)
  {
    takeStoredValueForKey(value, "sendClientEmail");
  }

  public boolean sendClientEmailBoolean()
  {
    return new Integer(1).equals(sendClientEmail());
  }

  public void setSendClientEmailBoolean(boolean value)
  {
    setSendClientEmail(new Integer(value ? 1 : 0));
  }

  public Number sendTechEmail()
  {
    // Tech mail is not suppressed for private tickets. Only a null stored value falls back to the
    // preference default.
    return (Number) storedValueForKey("sendTechEmail") == null ? preference().defaultSendTechEmail()
                                                              : (Number) storedValueForKey("sendTechEmail");
  }

  public void setSendTechEmail(Number value)
  {
    takeStoredValueForKey(value, "sendTechEmail");
  }

  public boolean sendTechEmailBoolean()
  {
    return new Integer(1).equals(sendTechEmail());
  }

  public void setSendTechEmailBoolean(boolean value)
  {
    setSendTechEmail(new Integer(value ? 1 : 0));
  }

  public NSTimestamp lastReminderDate()
  {
    return (NSTimestamp) storedValueForKey("lastReminderDate");
  }

  public void setLastReminderDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "lastReminderDate");
  }

  public NSTimestamp lastClientReminderDate()
  {
    return (NSTimestamp) storedValueForKey("lastClientReminderDate");
  }

  public void setLastClientReminderDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "lastClientReminderDate");
  }

  public NSTimestamp statusRedNotificationDate()
  {
    return (NSTimestamp) storedValueForKey("statusRedNotificationDate");
  }

  public void setStatusRedNotificationDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "statusRedNotificationDate");
  }

  public NSTimestamp statusYellowNotificationDate()
  {
    return (NSTimestamp) storedValueForKey("statusYellowNotificationDate");
  }

  public void setStatusYellowNotificationDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "statusYellowNotificationDate");
  }

  public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user)
  {
    createHistoryEntry(ec, note, user, new NSTimestamp(), null);
  }

  public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user, Number type)
  {
    createHistoryEntry(ec, note, user, new NSTimestamp(), type);
  }

  /**
   * The entry is attributed to a Tech or a Client according to the user's runtime type. Any other
   * user, or null, leaves it without an author. The type is set only when given.
   */
  public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user,
                                 NSTimestamp date, Number type)
  {
    HistoryEntry aHistoryEntry = new HistoryEntry();
    ec.insertObject(aHistoryEntry);
    aHistoryEntry.setEntryText(note);
    aHistoryEntry.setDate(date);

    if (type != null)
    {
      aHistoryEntry.setType(type);
    }

    if (user != null && user instanceof Tech)
    {
      aHistoryEntry.setTech((Tech) user);
    }
    else if (user != null && user instanceof Client)
    {
      aHistoryEntry.setClient((Client) user);
    }

    // Setting both sides adds the entry to this ticket's historyentries at once, so
    // sortedHistoryEntries() sees it before any save.
    aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
  }

  public void createClientNote(EOEditingContext ec, String note, Client clientReporter)
  {
    createClientNote(ec, note, new NSTimestamp(), clientReporter);
  }

  public void createClientNote(EOEditingContext ec, String note, NSTimestamp date,
                               Client clientReporter)
  {
    ClientNote aClientNote = new ClientNote();
    ec.insertObject(aClientNote);

    aClientNote.setNoteText(note);

    aClientNote.setDate(date);
    aClientNote.setClient(clientReporter);

    aClientNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
    // Marks the ticket as updated. Since a client note now exists, updateFlagType() reports
    // UPDATED_WITH_CLIENT_NOTE.
    setUpdatedFlag(new Integer(1));
  }

  public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech)
  {
    createTechNote(ec, note, date, tech, false);
  }

  public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech,
                             boolean isHidden)
  {
    createAndReturnTechNote(ec, note, date, tech, isHidden);
  }

  public TechNote createAndReturnTechNote(EOEditingContext ec, String note, NSTimestamp date,
                                          Tech tech, boolean isHidden)
  {
    TechNote aTechNote = new TechNote();
    ec.insertObject(aTechNote);

    aTechNote.setNoteText(note);

    aTechNote.setDate(date);
    // The creation date is the note date passed in, not the current time, so a back-dated note
    // records the same creation date.
    aTechNote.setCreationDate(date);
    // Stored as 1 or 0. notesVisibleToClient() leaves out notes whose isHidden() is true.
    aTechNote.setHidden(new Integer(isHidden ? 1 : 0));
    aTechNote.setClientTech(tech);
    aTechNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");

    return aTechNote;
  }

  public String subject()
  {
    return (String) storedValueForKey("subject");
  }

  public void setSubject(String value)
  {
    takeStoredValueForKey(value, "subject");
  }

  public TaskElement taskelement()
  {
    return (TaskElement) storedValueForKey("taskelement");
  }

  public void setTaskelement(TaskElement value)
  {
    takeStoredValueForKey(value, "taskelement");
  }

  public Number taskElementComplete()
  {
    return (Number) storedValueForKey("taskElementComplete");
  }

  public void setTaskElementComplete(Number value)
  {
    takeStoredValueForKey(value, "taskElementComplete");
  }

  public Number jobTicketId()
  {
    return (Number) storedValueForKey("jobTicketId");
  }

  public void setJobTicketId(Number value)
  {
    takeStoredValueForKey(value, "jobTicketId");
  }

  public NSTimestamp reportDate()
  {
    return (NSTimestamp) storedValueForKey("reportDate");
  }

  public void setReportDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "reportDate");
  }

  public NSTimestamp lastUpdated()
  {
    NSTimestamp lastUpdated = (NSTimestamp) storedValueForKey("lastUpdated");
    // A ticket that was never updated reads as last updated at its report date.
    if (lastUpdated == null)
    {
      lastUpdated = reportDate();
    }

    return lastUpdated;
  }

  /**
   * Returns the number of work minutes (using a <code>WorkCalendar</code> instance initialized with
   * the tech's <code>BusinessZone</code>) since the job ticket was last updated.
   * 
   * @return the number of minutes since the job ticket was last updated
   */
  public Number timeSinceLastUpdate()
  {
    Number timeSinceLastUpdate = null;
    NSTimestamp lastUpdatedDate = lastUpdated();
    if (lastUpdatedDate != null)
    {
      // Counts work minutes, not elapsed minutes: time outside the zone's work calendar is not
      // counted.
      WorkCalendar workCalendar = techBusinessZone().newWorkCalendarForTimestamp(lastUpdatedDate);
      timeSinceLastUpdate = new Long(workCalendar.minutesOfWorkTimeUntilDate(new NSTimestamp()));
    }

    return timeSinceLastUpdate;
  }

  public void setLastUpdated(NSTimestamp value)
  {
    takeStoredValueForKey(value, "lastUpdated");
  }

  protected NSTimestampFormatter dateTime = new NSTimestampFormatter("%m/%d/%y %X");
  protected String reportDateTime;

  public String reportDateTime()
  {
    return dateTime.format(reportDate());
  }

  /* BEGIN CODE SEGMENT: locationId */
  public Number locationId()
  {
    return (Number) storedValueForKey("locationId");
  }

  public void setLocationId(Number value)
  {
    takeStoredValueForKey(value, "locationId");
  }

  /* BEGIN CODE SEGMENT: problemTypeId */
  public Number problemTypeId()
  {
    return (Number) storedValueForKey("problemTypeId");
  }

  public void setProblemTypeId(Number value)
  {
    takeStoredValueForKey(value, "problemTypeId");
  }

  /* BEGIN CODE SEGMENT: assetId */
  public Number assetId()
  {
    return (Number) storedValueForKey("assetId");
  }

  public void setAssetId(Number value)
  {
    takeStoredValueForKey(value, "assetId");
  }

  /* BEGIN CODE SEGMENT: statusTypeId */
  public Number statusTypeId()
  {
    Number value = (Number) storedValueForKey("statusTypeId");
    // Assume open if status not set
    if (value == null)
    {
      // A missing status id reads as the id of the preference's open status, which keeps this
      // consistent with statustype().
      value = preference().statusTypeOpen().statusTypeId();
    }

    return value;
  }

  public void setStatusTypeId(Number value)
  {
    takeStoredValueForKey(value, "statusTypeId");
  }

  /* BEGIN CODE SEGMENT: assignedTechId */
  public Number assignedTechId()
  {
    return (Number) storedValueForKey("assignedTechId");
  }

  public void setAssignedTechId(Number value)
  {
    takeStoredValueForKey(value, "assignedTechId");
  }

  /**
   * Always stamps the close date with the current time, then decides survey eligibility from a
   * per-survey skip counter. With frequency 3, two closings raise the counter to 1 and 2 and are
   * not eligible. The third reaches 3, is eligible and resets the counter to 0. A ticket with no
   * survey is never eligible.
   */
  public void setCloseDateAndSurveyEligibility()
  {
    setCloseDate(new NSTimestamp());

    // If no survey is defined then the ticket
    // is not eligible for a survey
    if (!isSurveyDefined())
    {
      setIsEligibleForSurveyBoolean(false);
    }
    else
    {
      // Figure out if the count is at the frequency
      // for sending a survey. To do this, update the tally in the
      // survey

      // Locally define survey and job ticket for use
      // in closure below
      final Survey ticketSurvey = survey();
      final JobTicket jobTicket = this;

      // Use a ObjectWrapper to get data out of closure
      ObjectWrapper isEligibleBoolean = new ObjectWrapper();
      // A local variable captured by the anonymous class must be final, so the result is passed
      // out through this mutable holder. It starts as FALSE, so any failure leaves the ticket
      // ineligible.
      isEligibleBoolean.setObject(Boolean.FALSE);

      try
      {
        // The counter is updated and saved in its own temporary editing context. It is stored at
        // once, whether or not the ticket's own editing context is ever saved.
        com.bravelin.util.TemporaryEditingContext.execute(
              new com.bravelin.util.TemporaryEditingContext.Client()
        {
          public void executeWithEditingContext(EOEditingContext ec) throws Throwable
          {
            boolean isEligible = false;

            // First, get a local instance of the survey
            Survey localSurvey = (Survey) MDSUtils.localInstanceOfObject(ec, ticketSurvey);
            // A null skip count or frequency throws here before anything is saved, and the holder
            // stays at FALSE.
            localSurvey.setTicketSkipCount(new Integer(localSurvey.ticketSkipCount().intValue() + 1));

            // If that count reaches the frequency, the ticket
            // is eligible for a survey.
            if (localSurvey.ticketSkipCount().intValue() >= localSurvey.frequency().intValue())
            {
              // Reset the skip count
              localSurvey.setTicketSkipCount(new Integer(0));

              // Indicate eligibility
              isEligible = true;
            }

            // Save changes
            try
            {
              ec.saveChanges();
            }
            catch (Exception e)
            {
              _logger.error("Error while attempting to update survey count for ticket " +
                            jobTicket.jobTicketId() + " and survey '" + localSurvey.title() + "': " +
                            e, e);
              // If the counter cannot be saved, the ticket is not made eligible even when the
              // count reached the frequency.
              isEligible = false;
            }

            // Save eligibility value temporarily in outer class
            // (The eligibility value will be copied to the
            // permanent job ticket via the ObjectWrapper)
            if (isEligible)
            {
              isEligibleBoolean.setObject(Boolean.TRUE);
            }
          }
        });
      }
      catch (Throwable t)
      {
        _logger.error("Error while attempting to update survey count for ticket " +
                      jobTicket.jobTicketId() + " and survey '" + ticketSurvey.title() + "': " + t,
            t);
      }

      setIsEligibleForSurveyBoolean(((Boolean) isEligibleBoolean.object()).booleanValue());
    }
  }

  /* BEGIN CODE SEGMENT: closeDate */
  public NSTimestamp closeDate()
  {
    return (NSTimestamp) storedValueForKey("closeDate");
  }

  public void setCloseDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "closeDate");
  }

  /* BEGIN CODE SEGMENT: isEligibleForSurvey */
  public boolean isEligibleForSurveyBoolean()
  {
    return new Integer(1).equals(isEligibleForSurvey());
  }

  public void setIsEligibleForSurveyBoolean(boolean value)
  {
    setIsEligibleForSurvey(new Integer(value ? 1 : 0));
  }

  public Number isEligibleForSurvey()
  {
    return (Number) storedValueForKey("isEligibleForSurvey");
  }

  public void setIsEligibleForSurvey(Number value)
  {
    takeStoredValueForKey(value, "isEligibleForSurvey");
  }

  /* BEGIN CODE SEGMENT: jobTime */
  public Number jobTime()
  {
    return (Number) storedValueForKey("jobTime") == null ? new Integer(0)
                                                        : (Number) storedValueForKey("jobTime");
  }

  public void setJobTime(Number value)
  {
    takeStoredValueForKey(value, "jobTime");
  }

  public Number jobTimeFromTechNotes()
  {
    Number jobTime = new Integer(0);
    NSArray technotes = technotes();
    if (technotes != null)
    {
      // Sums billingMinutes over all tech notes. updateJobTimeValue() stores this sum as the job
      // time.
      jobTime = (Number) technotes().valueForKeyPath("@sum.billingMinutes");
    }

    return jobTime;
  }

  public Number jobTimeFromTechNotesWithSubtractTimeEnabled()
  {
    Number jobTime = new Integer(0);

    if (techNotesWithSubtractTimeEnabled() != null)
    {
      jobTime = (Number) techNotesWithSubtractTimeEnabled().valueForKeyPath("@sum.billingMinutes");
    }

    return jobTime;
  }

  public NSArray techNotesWithSubtractTimeEnabled()
  {
    NSMutableArray notesSubtractingTime = new NSMutableArray();
    Enumeration objEnum = technotes().objectEnumerator();
    TechNote aTechNote;
    while (objEnum.hasMoreElements())
    {
      aTechNote = (TechNote) objEnum.nextElement();
      // Notes without a billing rate never subtract time.
      if (aTechNote.billingRate() != null &&
          new Integer(1).equals(aTechNote.billingRate().subtractTime()))
      {
        notesSubtractingTime.addObject(aTechNote);
      }
    }

    return notesSubtractingTime.immutableClone();
  }

  public void updateJobTimeValue()
  {
    setJobTime(jobTimeFromTechNotes());
  }

  public Double jobTimeHours()
  {
    // Minutes to hours, e.g. 90 becomes 1.5.
    return new Double(jobTime().doubleValue() / 60.0);
  }

  /* BEGIN CODE SEGMENT: travelTime */
  public Number travelTime()
  {
    return (Number) storedValueForKey("travelTime") == null ? new Integer(0)
                                                           : (Number) storedValueForKey("travelTime");
  }

  public void setTravelTime(Number value)
  {
    takeStoredValueForKey(value, "travelTime");
  }

  public Double travelTimeHours()
  {
    return new Double(travelTime().doubleValue() / 60.0);
  }

  /* BEGIN CODE SEGMENT: questionText */
  public String questionText()
  {
    return (String) storedValueForKey("questionText");
  }

  public String questionTextHtml()
  {
    // Escaping happens before newlines become <br>, so the inserted tags are not escaped
    // themselves. The question text must not be null.
    return _htmlEscaped((String) storedValueForKey("questionText")).replaceAll("\n", "<br>");
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. a<b & 'c' becomes a&lt;b &amp;
   * &#39;c&#39;.
   */
  private static String _htmlEscaped(String str)
  {
    StringBuffer buf = new StringBuffer(str.length());

    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);

      switch (c)
      {
        case '&':
          buf.append("&amp;");
          break;
        case '<':
          buf.append("&lt;");
          break;
        case '>':
          buf.append("&gt;");
          break;
        case '"':
          buf.append("&quot;");
          break;
        case '\'':
          buf.append("&#39;");
          break;
        default:
          buf.append(c);
      }
    }

    return buf.toString();
  }

  public void setQuestionText(String value)
  {
    takeStoredValueForKey(value, "questionText");
  }

  /* BEGIN CODE SEGMENT: room */
  public String room()
  {
    return (String) storedValueForKey("room");
  }

  public void setRoom(String value)
  {
    takeStoredValueForKey(value, "room");
  }

  /**
   * If the room is numeric, returns a room number padded for proper sorting. If the room is
   * alpha-numeric, return the room "as-is".
   * 
   * @return the room "pre-padded" to 50 characters if numeric, or "as-is" if alpha-numeric
   */
  public String paddedRoom()
  {
    return MDSUtils.stringPrePaddedToWidthIfNumeric(room(), 50);
  }

  /* BEGIN CODE SEGMENT: phone */
  public String phone()
  {
    return (String) storedValueForKey("phone");
  }

  public void setPhone(String value)
  {
    takeStoredValueForKey(value, "phone");
  }

  /* BEGIN CODE SEGMENT: priorityTypeId */
  public Number priorityTypeId()
  {
    Number value = (Number) storedValueForKey("priorityTypeId");
    // Handle case where priority is not set
    // (which should never happen) : set
    // to the default priority
    if (value == null)
    {
      value = preference().defaultPriority().priorityTypeId();
    }

    return value;
  }

  public void setPriorityTypeId(Number value)
  {
    takeStoredValueForKey(value, "priorityTypeId");
  }

  /* BEGIN CODE SEGMENT: loggedById */
  public Number loggedById()
  {
    return (Number) storedValueForKey("loggedById");
  }

  public void setLoggedById(Number value)
  {
    takeStoredValueForKey(value, "loggedById");
  }

  /* BEGIN CODE SEGMENT: modelId */
  public Number modelId()
  {
    return (Number) storedValueForKey("modelId");
  }

  public void setModelId(Number value)
  {
    takeStoredValueForKey(value, "modelId");
  }

  /* BEGIN CODE SEGMENT: deleted */
  public Number deleted()
  {
    return (Number) storedValueForKey("deleted");
  }

  public void setDeleted(Number value)
  {
    takeStoredValueForKey(value, "deleted");
  }

  /* BEGIN CODE SEGMENT: departmentId */
  public Number departmentId()
  {
    return (Number) storedValueForKey("departmentId");
  }

  public void setDepartmentId(Number value)
  {
    takeStoredValueForKey(value, "departmentId");
  }

  public Number initializedCustomFields()
  {
    return (Number) storedValueForKey("initializedCustomFields");
  }

  public void setInitializedCustomFields(Number value)
  {
    takeStoredValueForKey(value, "initializedCustomFields");
  }

  /* BEGIN CODE SEGMENT: custom1 */
  public String custom1()
  {
    return (String) storedValueForKey("custom1");
  }

  public void setCustom1(String value)
  {
    takeStoredValueForKey(value, "custom1");
  }

  /* BEGIN CODE SEGMENT: custom2 */
  public String custom2()
  {
    return (String) storedValueForKey("custom2");
  }

  public void setCustom2(String value)
  {
    takeStoredValueForKey(value, "custom2");
  }

  /* BEGIN CODE SEGMENT: custom3 */
  public String custom3()
  {
    return (String) storedValueForKey("custom3");
  }

  public void setCustom3(String value)
  {
    takeStoredValueForKey(value, "custom3");
  }

  /* BEGIN CODE SEGMENT: custom4 */
  public String custom4()
  {
    return (String) storedValueForKey("custom4");
  }

  public void setCustom4(String value)
  {
    takeStoredValueForKey(value, "custom4");
  }

  /* BEGIN CODE SEGMENT: subscriberId */
  public Number subscriberId()
  {
    return (Number) storedValueForKey("subscriberId");
  }

  public void setSubscriberId(Number value)
  {
    takeStoredValueForKey(value, "subscriberId");
  }

  /* BEGIN CODE SEGMENT: isHot */
  public Number isHot()
  {
    return (Number) storedValueForKey("isHot");
  }

  public void setIsHot(Number value)
  {
    takeStoredValueForKey(value, "isHot");
  }

  public boolean showHotButton()
  {
    return (!isHotBoolean() && (parent() == null));
  }

  public boolean isHotBoolean()
  {
    return (isHot() != null && isHot().equals(new Integer(1)));
  }

  /* BEGIN CODE SEGMENT: parent */
  public JobTicket parent()
  {
    return (JobTicket) storedValueForKey("parent");
  }

  public void setParent(JobTicket value)
  {
    takeStoredValueForKey(value, "parent");
  }

  /* BEGIN CODE SEGMENT: clientTech */
  public Tech clientTech()
  {
    return (Tech) storedValueForKey("clientTech");
  }

  public void setClientTech(Tech value)
  {
    takeStoredValueForKey(value, "clientTech");
  }

  /* BEGIN CODE SEGMENT: clientReporter */
  public Client clientReporter()
  {
    return (Client) storedValueForKey("clientReporter");
  }

  public void setClientReporter(Client value)
  {
    takeStoredValueForKey(value, "clientReporter");
  }

  /* BEGIN CODE SEGMENT: location */
  public Location location()
  {
    return (Location) storedValueForKey("location");
  }

  public void setLocation(Location value)
  {
    takeStoredValueForKey(value, "location");
  }

  /**
   * Returns the same result as <code>techLoggedBy()</code>.
   * 
   * @return the <code>Tech</code> that logged the ticket, or <code>null</code>
   */
  public Tech clientLoggedBy()
  {
    return techLoggedBy();
  }

  /**
   * If the ticket was logged by a <code>Tech</code>, the <code>techLoggedBy</code> will
   * be set and this will return a reference to the <code>Tech</code>. This method returns the same
   * result as <code>clientLoggedBy()</code>.
   * 
   * @return the <code>Tech</code> object if ticket was logged by a Tech, or
   *         <code>null</code> otherwise
   */
  public Tech techLoggedBy()
  {
    return (Tech) storedValueForKey("techLoggedBy");
  }

  public void setTechLoggedBy(Tech value)
  {
    takeStoredValueForKey(value, "techLoggedBy");
  }

  /**
   * Returns the <code>HelpdeskUser</code> that logged the ticket.
   * 
   * @return the <code>HelpdeskUser</code> that logged the ticket
   */
  public HelpdeskUser userLoggedBy()
  {
    Tech techLoggedBy = techLoggedBy();
    // A ticket logged by a tech reports that tech; otherwise the client reporter is taken as the
    // author.
    return techLoggedBy == null ? (HelpdeskUser) clientReporter() : (HelpdeskUser) techLoggedBy;
  }

  /**
   * Sets the <code>HelpdeskUser</code> that logged the current ticket.
   * 
   * @param value <code>HelpdeskUser</code> object to set as the ticket creator
   */
  public void setUserLoggedBy(HelpdeskUser value)
  {
    if (value instanceof Tech)
    {
      setTechLoggedBy((Tech) value);
    }
    else
    {
      // Anything that is not a Tech, null included, goes to the client reporter. Passing null
      // therefore clears the reporter and leaves techLoggedBy unchanged.
      setClientReporter((Client) value);
    }
  }

  /* BEGIN CODE SEGMENT: prioritytype */
  public PriorityType prioritytype()
  {
    PriorityType value = (PriorityType) storedValueForKey("prioritytype");
    // Handle case where priority is not set
    // (which should never happen) : set
    // to the default priority
    if (value == null)
    {
      value = preference().defaultPriority();
    }

    return value;
  }

  public void setPrioritytype(PriorityType value)
  {
    takeStoredValueForKey(value, "prioritytype");
  }

  /* BEGIN CODE SEGMENT: problemtype */
  public ProblemType problemtype()
  {
    return (ProblemType) storedValueForKey("problemtype");
  }

  /**
   * Changing the problem type moves the ticket to level one of the new type's tech group when the
   * group differs or no level is set. It also sets updateEmailRecipients so callers can refresh
   * recipients. Keeping the same group keeps the current level. The flag is reset on every call,
   * so it reflects only the latest change.
   */
  public void setProblemtype(ProblemType value)
  {
    updateEmailRecipients = false;

    if (value != null && value.techgroup() != null)
    {
      if (techGroupLevel() != null &&
          !MDSUtils.eoEqualsEo(techGroupLevel().techGroup(), value.techgroup()))
      {
        System.out.println("updating tech group level and e-mail settings");
        setTechGroupLevel(value.techgroup().levelOne());
        updateEmailRecipients = true;
      }
      else if (techGroupLevel() == null)
      {
        setTechGroupLevel(value.techgroup().levelOne());
        updateEmailRecipients = true;
      }
    }
    else
    // No tech group: clear the techGroupLevel
    {
      // A problem type without a tech group, or no problem type at all, clears the level, and
      // updateEmailRecipients stays false.
      setTechGroupLevel(null);
    }

    takeStoredValueForKey(value, "problemtype");
  }

  protected ProblemType parentType;
  protected ProblemType childType;

  public ProblemType parentType()
  {
    return parentType;
  }

  public void setParentType(ProblemType newParentType)
  {
    parentType = newParentType;
  }

  public ProblemType childType()
  {
    return childType;
  }

  public void setChildType(ProblemType newChildType)
  {
    childType = newChildType;
  }

  /* BEGIN CODE SEGMENT: model */
  public Model model()
  {
    return (Model) storedValueForKey("model");
  }

  /**
   * Pairs a model with an optional asset for display and sorting. Column widths are read from the
   * model once per class load, on first construction, and are used to pad asset numbers.
   */
  public static class _ModelAndAsset
  {
    private static int _manufacturerNameWidth = -1;
    private static int _modelNameWidth = -1;
    private static int _assetNumberWidth = -1;

    public Model model;
    public Asset asset;

    public _ModelAndAsset(Model model, Asset asset)
    {
      this.model = model;
      this.asset = asset;

      try
      {
        // The three widths are loaded together, so checking only the first is enough to know all
        // of them are set.
        if (_manufacturerNameWidth == -1)
        {
          _manufacturerNameWidth = MDSDatabaseUtils.widthOfAttributeInEntity("name", "Manufacturer");
          _modelNameWidth = MDSDatabaseUtils.widthOfAttributeInEntity("modelName", "Model");
          _assetNumberWidth = MDSDatabaseUtils.widthOfAttributeInEntity("assetNumber", "Asset");
        }
      }
      catch (NoSuchFieldException e)
      {
        // A column width that cannot be found is fatal and surfaces as an unchecked exception from
        // the constructor.
        throw new RuntimeException("INTERNAL ERROR: Could not get width of database column: " +
                                   MDSUtils.beautifiedMessageForThrowable(e), e);
      }
    }

    public String toString()
    {
      return manufacturerModelAssetString();
    }

    public String modelAssetString()
    {
      return (model == null ? "" : model.modelName()) +
             (asset == null ? "" : (" [" + asset.assetNumber() + "]"));
    }

    public String manufacturerModelAssetString()
    {
      return (model == null ? "" : model.fullModelName()) +
             (asset == null ? "" : (" [" + asset.assetNumber() + "]"));
    }

    /**
     * Empty when there is no model, even if an asset is present. The manufacturer name comes
     * first, so a sort on this string groups by manufacturer.
     */
    public String manufacturerModelAssetNumberSortString()
    {
      String str = "";

      if (model != null)
      {
        String mfrString = model.manufacturer() == null ? "" : model.manufacturer().name();

        str = mfrString + modelAssetNumberSortString();
      }

      return str;
    }

    public String modelAssetNumberSortString()
    {
      String str = "";

      if (model != null)
      {
        String modelString = model.modelName() == null ? "" : model.modelName();
        String assetNumberString = asset == null ? "" : asset.assetNumber();

        // Asset numbers are padded to the column width so that numeric ones of different lengths
        // sort by value, e.g. 7 before 10. Alphanumeric ones are left as they are.
        str = modelString +
              MDSUtils.stringPrePaddedToWidthIfNumeric(assetNumberString, _assetNumberWidth);
      }

      return str;
    }
  }

  /**
   * Assets take precedence: the ticket's own model is used only when there are no assets, and
   * assets without a model are left out. Example: two assets, one of them without a model, give a
   * single entry.
   */
  private NSArray _modelAndAssetArray()
  {
    NSMutableArray modelAndAssetArray = new NSMutableArray();
    NSArray assets = assets();

    if (assets == null || assets.count() == 0)
    {
      if (model() != null)
      {
        // If there is a jobticket model but no corresponding asset, add a new _ModelAndAsset
        // object with a null asset
        modelAndAssetArray.addObject(new _ModelAndAsset(model(), null));
      }
    }
    else
    {
      Asset anAsset;
      Model aModel;
      Enumeration objEnum = assets.objectEnumerator();

      while (objEnum.hasMoreElements())
      {
        anAsset = (Asset) objEnum.nextElement();
        aModel = anAsset.model();

        if (aModel != null)
        {
          modelAndAssetArray.addObject(new _ModelAndAsset(aModel, anAsset));
        }
      }
    }

    return modelAndAssetArray;
  }

  private NSArray _modelAndAssetArraySortedByManufacturer()
  {
    EOSortOrdering sortOrdering =
        new EOSortOrdering("manufacturerModelAssetNumberSortString",
            EOSortOrdering.CompareCaseInsensitiveAscending);

    return EOSortOrdering.sortedArrayUsingKeyOrderArray(_modelAndAssetArray(),
        new NSArray(sortOrdering));
  }

  public String firstModelSortString()
  {
    NSArray modelAndAssetArray = _modelAndAssetArraySortedByManufacturer();

    _ModelAndAsset firstModelAndAsset =
        modelAndAssetArray.count() == 0 ? null : (_ModelAndAsset) modelAndAssetArray.objectAtIndex(0);

    return firstModelAndAsset == null ? "" : firstModelAndAsset.manufacturerModelAssetNumberSortString();
  }

  public String modelsListHtml()
  {
    return ((NSArray) _modelAndAssetArraySortedByManufacturer().valueForKey("manufacturerModelAssetString"))
                                                               .componentsJoinedByString(" &#149; ");
  }

  public String modelsListText()
  {
    return ((NSArray) _modelAndAssetArraySortedByManufacturer().valueForKey("manufacturerModelAssetString"))
                                                               .componentsJoinedByString("\n");
  }

  public NSArray sortedAssets()
  {
    NSArray assetNumbersArray = new NSArray();

    NSArray assets = assets();

    if (assets != null && assets.count() > 0)
    {
      // Sort the asset numbers, taking into account the fact that they may
      // alpha-numeric (such as 'CX-003) or numeric and variable length (such as 1, 2, ..., 10, 11)
      // To be utilized correctly, the string representation of the asset number (which is returned
      // by 'Asset.paddedAssetNumber()' should be used
      EOSortOrdering sortOrdering =
          new EOSortOrdering("paddedAssetNumber", EOSortOrdering.CompareCaseInsensitiveAscending);
      // Sorting on paddedAssetNumber lets numeric asset numbers compare by value while
      // alphanumeric ones sort as text, ignoring case.
      assetNumbersArray =
          EOSortOrdering.sortedArrayUsingKeyOrderArray(assets, new NSArray(sortOrdering));
    }

    return assetNumbersArray;
  }

  public String firstAssetSortString()
  {
    String str = "";

    NSArray sortedAssets = sortedAssets();
    if (sortedAssets.count() > 0)
    {
      str = ((Asset) sortedAssets.objectAtIndex(0)).paddedAssetNumber();
    }

    return str;
  }

  public NSArray sortedAssetNumbers()
  {
    return (NSArray) sortedAssets().valueForKey("assetNumber");
  }

  public String sortedAssetNumbersText()
  {
    return sortedAssetNumbers().componentsJoinedByString(";");
  }

  public String sortedAssetNumbersHtml()
  {
    String str = "";
    NSArray sortedAssetNumbers = sortedAssetNumbers();

    if (sortedAssetNumbers.count() > 0)
    {
      // Each number is wrapped in nobr so it never breaks across lines, one per line. An empty
      // list gives an empty string.
      str = "<nobr>" + sortedAssetNumbers.componentsJoinedByString("</nobr><br><nobr>") + "</nobr>";
    }

    return str;
  }

  public void setModel(Model value)
  {
    takeStoredValueForKey(value, "model");
  }

  /* BEGIN CODE SEGMENT: asset */
  public Asset asset()
  {
    return (Asset) storedValueForKey("asset");
  }

  public void setAsset(Asset value)
  {
    takeStoredValueForKey(value, "asset");
  }

  /* BEGIN CODE SEGMENT: Assets */
  public NSArray assets()
  {
    return (NSArray) storedValueForKey("assets");
  }

  public void setAssets(NSMutableArray value)
  {
    takeStoredValueForKey(value, "assets");
  }

  public void addToAssets(Asset object)
  {
    NSMutableArray array = (NSMutableArray) assets();
    // willChange() must come before the mutation so the editing context records the old array and
    // notices the change. The same holds for the other add and remove methods.
    willChange();
    array.addObject(object);
  }

  public void removeFromAssets(Asset object)
  {
    NSMutableArray array = (NSMutableArray) assets();
    willChange();
    array.removeObject(object);
  }

  /* BEGIN CODE SEGMENT: department */
  public Department department()
  {
    return (Department) storedValueForKey("department");
  }

  public void setDepartment(Department value)
  {
    takeStoredValueForKey(value, "department");
  }

  /* BEGIN CODE SEGMENT: subscriber */
  public Subscriber subscriber()
  {
    return (Subscriber) storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value)
  {
    takeStoredValueForKey(value, "subscriber");
  }

  private NSArray _notesSortedByDate(NSArray notes, boolean sortAscending)
  {
    EOSortOrdering dateOrdering =
        EOSortOrdering.sortOrderingWithKey("date",
            sortAscending ? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending);

    return EOSortOrdering.sortedArrayUsingKeyOrderArray(notes, new NSArray(dateOrdering));
  }

  private NSArray _notesSortedByDateOrderedByPreference(NSArray notes)
  {
    // A noteSortOrder of 1 sorts oldest first. Any other value, null included, sorts newest first.
    return _notesSortedByDate(notes, new Integer(1).equals(preference().noteSortOrder()));
  }

  /**
   * Returns a sorted <code>NSArray</code> that contains a combined list of all the client and tech
   * notes on the job ticket. The sort order depends on the preference selection in the system
   * preferences.
   * 
   * @return <code>NSArray</code> of sorted client and tech notes
   */
  public NSArray sortedNotes()
  {
    return _notesSortedByDateOrderedByPreference(allTicketNotes());
  }

  /**
   * Returns a sorted <code>NSArray</code> that contains a list of all history entries of this
   * job ticket. The sort order depends on the selection in the system preferences.
   * 
   * @return <code>NSArray</code> of sorted history entries
   */
  public NSArray sortedHistoryEntries()
  {
    NSArray historyEntries = historyentries();
    EOSortOrdering dateOrdering =
        EOSortOrdering.sortOrderingWithKey("date",
            new Integer(1).equals(preference().noteSortOrder()) ? EOSortOrdering.CompareAscending
                                                               : EOSortOrdering.CompareDescending);

    return EOSortOrdering.sortedArrayUsingKeyOrderArray(historyEntries, new NSArray(dateOrdering));
  }

  /**
   * Returns an <code>NSArray</code> of most recent job ticket notes.
   * 
   * @param numberOfMostRecentNotes The number of most recent notes
   * @return An <code>NSArray</code> of most recent job ticket notes
   */
  public NSArray mostRecentTicketNotes(int numberOfMostRecentNotes)
  {
    return _mostRecentNotesOfNoteList(sortedNotes(), numberOfMostRecentNotes);
  }

  /**
   * Returns an <code>NSArray</code> of most recent job ticket notes for client user.
   * 
   * @param numberOfMostRecentNotes The number of most recent notes
   * @return An <code>NSArray</code> of most recent job ticket notes
   */
  public NSArray mostRecentTicketNotesForClient(int numberOfMostRecentNotes)
  {
    return _mostRecentNotesOfNoteList(sortedNotesForClient(), numberOfMostRecentNotes);
  }

  /**
   * When noteSortOrder is 1 the list is oldest first, so the most recent notes are the tail;
   * otherwise they are the head. Example: with 10 notes and 4 requested, ascending order gives
   * range(6, 4) and descending range(0, 4). Integer.MAX_VALUE, or a list shorter than the request,
   * returns the list unchanged, which also keeps the range start from going negative.
   */
  private NSArray _mostRecentNotesOfNoteList(NSArray noteList, int numberOfMostRecentNotes)
  {
    NSArray mostRecentTicketNotes;

    // Return the original list when there is no need
    // to create a subArrayWithRange() instance.
    if (numberOfMostRecentNotes != Integer.MAX_VALUE && noteList != null &&
        noteList.count() >= numberOfMostRecentNotes)
    {
      NSRange range;

      if (new Integer(1).equals(preference().noteSortOrder()))
      {
        range = new NSRange(noteList.count() - numberOfMostRecentNotes, numberOfMostRecentNotes);
      }
      else
      {
        range = new NSRange(0, numberOfMostRecentNotes);
      }

      mostRecentTicketNotes = noteList.subarrayWithRange(range);
    }
    else
    {
      mostRecentTicketNotes = noteList;
    }

    return mostRecentTicketNotes;
  }

  /**
   * Returns an <code>NSArray</code> of most recent history entries.
   * 
   * @param numberOfMostRecentHistoryEntries The number of most recent history entries
   * @return An <code>NSArray</code> of most recent ticket's history entries
   */
  public NSArray mostRecentHistoryEntries(int numberOfMostRecentHistoryEntries)
  {
    NSArray historyEntries = sortedHistoryEntries();
    NSArray mostRecentHistoryEntries;

    // Same windowing as _mostRecentNotesOfNoteList(): the tail for ascending order, the head
    // otherwise, and the whole list when it is shorter than requested.
    if (numberOfMostRecentHistoryEntries != Integer.MAX_VALUE && historyEntries != null &&
        historyEntries.count() >= numberOfMostRecentHistoryEntries)
    {
      NSRange range;

      if (new Integer(1).equals(preference().noteSortOrder()))
      {
        range =
            new NSRange(historyEntries.count() - numberOfMostRecentHistoryEntries,
                numberOfMostRecentHistoryEntries);
      }
      else
      {
        range = new NSRange(0, numberOfMostRecentHistoryEntries);
      }

      mostRecentHistoryEntries = historyEntries.subarrayWithRange(range);
    }
    else
    {
      mostRecentHistoryEntries = historyEntries;
    }

    return mostRecentHistoryEntries;
  }

  public NSArray sortedNotesForClient()
  {
    NSArray notes = notesVisibleToClient().arrayByAddingObjectsFromArray(clientnotes());

    return _notesSortedByDateOrderedByPreference(notes);
  }

  /** Returns the first tech note recorded */
  public TechNote firstTechNote()
  {
    // Sorted oldest first, so index 0 is the earliest note.
    if (!technotes().isEmpty())
      return (TechNote) sortedTechNotes().objectAtIndex(0);

    return null;
  }

  /** Returns the latest tech note recorded */
  public TechNote latestTechNote()
  {
    return (TechNote) sortedTechNotes().lastObject();
  }

  public NSArray sortedTechNotes()
  {
    if (technotes() != null)
    {
      return _notesSortedByDate(technotes(), true);
    }

    return new NSArray();
  }

  /***
   * Method to return an array of all tech and client notes attached to this job ticket in one
   * <code>NSArray</code>
   * 
   * @return <code>NSArray</code> containing all tech and client notes for this job ticket
   */
  public NSArray allTicketNotes()
  {
    NSArray notes = null;

    if (technotes() != null)
    {
      notes = technotes().arrayByAddingObjectsFromArray(clientnotes());
    }
    else if (clientnotes() != null)
    {
      notes = clientnotes().immutableClone();
    }

    return notes;
  }

  public int ticketNoteCount()
  {
    int count = 0;

    NSArray notes = technotes();
    if (notes != null)
    {
      count += notes.count();
    }

    notes = clientnotes();
    if (notes != null)
    {
      count += notes.count();
    }

    return count;
  }

  public int ticketNoteCountForClient()
  {
    NSArray allNotesVisibleToClient = notesVisibleToClient().arrayByAddingObjectsFromArray(clientnotes());

    return allNotesVisibleToClient == null ? 0 : allNotesVisibleToClient.count();
  }

  public NSMutableArray techNotesWithSolution()
  {
    NSMutableArray notesArray = new NSMutableArray();
    TechNote aTechNote;

    Enumeration objEnum = sortedTechNotes().objectEnumerator();

    while (objEnum.hasMoreElements())
    {
      aTechNote = (TechNote) objEnum.nextElement();

      if (new Integer(1).equals(aTechNote.isSolution()))
      {
        notesArray.addObject(aTechNote);
      }
    }

    return notesArray;
  }

  /* BEGIN CODE SEGMENT: technotes */
  public NSArray technotes()
  {
    NSArray technotes = (NSArray) storedValueForKey("technotes");
    _logger.debug("technotes is: " + technotes);
    return technotes;
  }

  public void setTechnotes(NSMutableArray value)
  {
    takeStoredValueForKey(value, "technotes");
  }

  public void addToTechnotes(TechNote object)
  {
    NSMutableArray array = (NSMutableArray) technotes();
    willChange();
    array.addObject(object);
  }

  public void removeAllTechnotes()
  {
    NSArray technotes = technotes();
    Enumeration objEnum = technotes.objectEnumerator();
    TechNote aTechNote;

    while (objEnum.hasMoreElements())
    {
      aTechNote = (TechNote) objEnum.nextElement();
      removeFromTechnotes(aTechNote);
    }
  }

  public void removeFromTechnotes(TechNote object)
  {
    NSMutableArray array = (NSMutableArray) technotes();
    willChange();
    array.removeObject(object);
  }

  /* BEGIN CODE SEGMENT: historyentries */
  public NSArray historyentries()
  {
    return (NSArray) storedValueForKey("historyentries");
  }

  public void setHistoryentries(NSMutableArray value)
  {
    takeStoredValueForKey(value, "historyentries");
  }

  public void addToHistoryentries(HistoryEntry object)
  {
    NSMutableArray array = (NSMutableArray) historyentries();
    willChange();
    array.addObject(object);
  }

  public void removeFromHistoryentries(HistoryEntry object)
  {
    NSMutableArray array = (NSMutableArray) historyentries();
    willChange();
    array.removeObject(object);
  }

  protected Integer mailPref;

  public void setMailPref(Integer newMailPref)
  {
    mailPref = newMailPref;
  }

  /**
   * Derived from the send flags on every call. The results match the recipient constants: 3
   * (TECH_CLIENT_AND_LOCATION_SUPERVISOR) for both, 2 (CLIENT_AND_LOCATION_SUPERVISOR) for client
   * only, 1 (TECH_ONLY) and 0 (NO_MAIL). A private ticket always has the client flag off, so it
   * yields at most 1.
   */
  public Integer mailPref()
  {
    int emailOption;

    // Log checkboxes as truth values (boolean)
    boolean sendToTech = new Integer(1).equals(sendTechEmail());
    boolean sendToClient = new Integer(1).equals(sendClientEmail());

    // Use truth table to determine correct enum value
    if (sendToTech && sendToClient)
    {
      emailOption = TECH_CLIENT_AND_LOCATION_SUPERVISOR;
    }
    else if (sendToClient)
    {
      emailOption = CLIENT_AND_LOCATION_SUPERVISOR;
    }
    else if (sendToTech)
    {
      emailOption = TECH_ONLY;
    }
    else
    {
      emailOption = NO_MAIL;
    }

    return new Integer(emailOption);
  }

  public void setCcAddressesForTech(String value)
  {
    takeStoredValueForKey(value, "ccAddressesForTech");
  }

  public String ccAddressesForTech()
  {
    return (String) storedValueForKey("ccAddressesForTech");
  }

  public String ccAddressesForClient()
  {
    return (String) storedValueForKey("ccAddressesForClient");
  }

  public void setCcAddressesForClient(String value)
  {
    takeStoredValueForKey(value, "ccAddressesForClient");
  }

  public String dueHoursStringWithHrs()
  {
    String str = dueHoursString();
    // The unit is added only to a non-empty value, so closed tickets and tickets without a due
    // date stay blank.
    if (!"".equals(str))
      str += "&nbsp;hrs";

    return str;
  }

  public String dueHoursString()
  {
    String str;
    Double dueHours = dueHours();

    // dueHoursString() must match the two sentinel values from dueHours() exactly, so changing
    // either constant there means changing this test too. Otherwise they would print as huge
    // numbers.
    if (statustype().statusTypeId().intValue() == preference().statusTypeClosed().statusTypeId()
                                                             .intValue() ||
        statustype().statusTypeId().intValue() == preference().statusTypeCancelled().statusTypeId()
                                                              .intValue())
    {
      str = "";
    }
    else if (dueHours == null ||
             dueHours.doubleValue() == Double.MAX_VALUE ||
             dueHours.doubleValue() == 8.988465674311579E307)
    {
      str = "";
    }
    else
    {
      // One decimal place, e.g. 7.5, or -2.3 for a ticket past its open time.
      str = (new NSNumberFormatter("0.0")).format(dueHours());
    }

    return str;
  }

  /**
   * Remaining work hours before the due date: the work minutes from the report date to the due
   * date, minus the minutes the ticket has already been open in counting statuses. The value goes
   * negative once the open time passes the due date.
   */
  public Double dueHours()
  {
    if (statustype().statusTypeId().intValue() == preference().statusTypeClosed().statusTypeId()
                                                             .intValue() ||
        statustype().statusTypeId().intValue() == preference().statusTypeCancelled().statusTypeId()
                                                              .intValue())
    {
      // Closed or cancelled tickets return Double.MAX_VALUE, and tickets without a due date return
      // the smaller sentinel below. Both are large, so such tickets sort after any real remaining
      // time in ascending order. Closed ones sort after those with no due date.
      return new Double(Double.MAX_VALUE);
    }

    // No due date: return a sentinel value (half of Double.MAX_VALUE)
    if (dueDate().equals(NSTimestamp.DistantFuture))
    {
      return new Double(8.988465674311579E307);
    }

    WorkCalendar openDateCal = workCalendarForDate(reportDate());

    double minutesAvailable = openDateCal.minutesOfWorkTimeUntilDate(dueDate());
    double minutesUsed = openMinutes();

    // Example: 600 minutes available and 150 used give (600 - 150) / 60 = 7.5 hours.
    double dueHoursCalc = (minutesAvailable - minutesUsed) / 60.0;

    // Judge urgency of the remaining hours against the preference's urgency times.
    // Every urgency level currently returns the calculated hours.
    if (dueHoursCalc <= preference().mostUrgentTime().doubleValue())
    {
      // Most urgent
      return new Double(dueHoursCalc);
    }
    else
    {
      if (dueHoursCalc <= preference().nextMostUrgentTime().doubleValue())
      {
        // Next most urgent
        return new Double(dueHoursCalc);
      }
      else
      {
        // Not urgent
        return new Double(dueHoursCalc);
      }
    }
  }

  /* BEGIN CODE SEGMENT: dueHoursManual */
  public Number dueHoursManual()
  {
    return (Number) storedValueForKey("dueHoursManual");
  }

  public void setDueHoursManual(Number value)
  {
    takeStoredValueForKey(value, "dueHoursManual");
  }

  public String statusIcon()
  {
    String icon = "/helpdesk/invisible.gif";

    Condition curCondition = condition();

    // The condition's own icon takes precedence. Open tickets with reminders on and no condition
    // show green, and everything else gets the invisible placeholder so view columns stay aligned.
    if (curCondition != null)
    {
      icon = curCondition.alert().iconPath();
    }
    else if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
    {
      icon = "/helpdesk/status_green.gif";
    }

    return icon;
  }

  public String cssClass()
  {
    String cssClass = "";
    Condition curCondition = condition();

    if (curCondition == null)
    {
      if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
      {
        cssClass = "statusGreen";
      }
    }
    else
    {
      cssClass = curCondition.alert().cssClass();
    }

    return cssClass;
  }

  public String cssBase()
  {
    Condition curCondition = condition();
    return curCondition == null ? "" : curCondition.alert().cssBase();
  }

  /******* BEGIN condition stuff *******/

  /** The ticket usage state enum. For details on these values, see updateFlagType(). */
  private static final int NOT_UPDATED = 0;
  /**
   * Values returned by updateFlagType(). REASSIGNED matches the stored value 3 that
   * reassignedFlagSet() tests for.
   */
  private static final int UPDATED_WITH_CLIENT_NOTE = 1;
  private static final int NEW_TICKET_NEEDS_RESPONSE = 2;
  private static final int REASSIGNED = 3;

  private Date _lastConditionCalculation = null;
  private Condition _condition;

  /**
   * Return the condition associated with this ticket for the current date, or <code>null</code> if
   * none exists.
   * 
   * @return the ticket's current <code>Condition</code>, or <code>null</code>
   */
  public Condition condition()
  {
    _logger.debug("JobTicket.condition(): jobTicketId = " + jobTicketId());
    // Catch the obvious cases: do not load a condition if the ticket does not
    // need one
    _condition = null;

    // A condition is computed only for tickets that are neither closed nor cancelled and whose
    // status has reminders on. It is recomputed at the current time on every call.
    if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
    {
      // Compute the ticket's condition as of now
      _condition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
    }

    return _condition;
  }

  /**
   * Returns a <code>String</code> description of the ticket using the resolution from
   * <code>condition()</code>. If a condition exists, the description is created from the result of
   * the <code>messageForTicketAtTime</code> method from the <code>ConditionProvider</code> object
   * of the ticket's <code>Condition</code> (as determined by the <code>condition()</code> method).
   * Otherwise, if the ticket is eligible for a condtion (i.e., the ticket is open), return a
   * message stating the ticket is on schedule. Closed or cancelled tickets return "Closed" or
   * "Canceled".
   * 
   * @return Text description indicating the ticket's condition status
   * @see #condition()
   */
  public String conditionString()
  {
    String conditionStr = "";

    // Closed and cancelled are checked first, so no condition is computed for those tickets.
    if (isClosed())
    {
      conditionStr = "Closed";
    }
    else if (isCancelled())
    {
      conditionStr = "Canceled";
    }
    else
    {
      Condition curCondition = condition();

      if (curCondition == null)
      {
        if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
        {
          conditionStr = "Ticket is on schedule.";
        }
        else
        {
          // Redundant check, bu one that is perhaps worth mentioning
          conditionStr = "";
        }
      }
      else
      {
        conditionStr =
            "Alert! " + curCondition.provider().messageForTicketAtTime(this, new NSTimestamp());
      }
    }

    return conditionStr;
  }

  /***
   * Returns a brief description of the ticket using the resolution from <code>condition()</code>. If
   * a condition exists, the description is created from the result of the
   * <code>briefMessageForTicketAtTime</code> method from the <code>ConditionProvider</code> object
   * of the ticket's <code>Condition</code> (as determined by the <code>condition()</code> method).
   * Otherwise, if the ticket is eligible for a condtion (i.e., the ticket is open), return a
   * message stating the ticket is on schedule. Otherwise, an empty string is returned.
   * 
   * @return Text description indicating the ticket's condition status
   * @see #condition()
   */
  public String briefConditionString()
  {
    String conditionStr = "";

    Condition curCondition = condition();

    if (curCondition == null)
    {
      if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
      {
        conditionStr = "On schedule";
      }
      else
      {
        // Redundant check, bu one that is perhaps worth mentioning
        conditionStr = "";
      }
    }
    else
    {
      conditionStr =
          curCondition.provider().briefMessageForTicketAtTime(this, new NSTimestamp());
    }

    return conditionStr;
  }

  /**
   * Whitespace runs become single spaces and the text is cut to 100 characters plus '...', so the
   * result is at most 103 characters. An empty or null text becomes '[Empty]'.
   */
  public String shortDescription()
  {
    String shortDescription = null;
    if (subject() != null)
      shortDescription = subject() + ": " + questionText();
    else
      shortDescription = questionText();

    // Keep to one line in admin view (remove extra whitespace
    // and newlines)
    shortDescription = MDSUtils.isEmptyOrNullString(shortDescription) ? "[Empty]" : shortDescription.replaceAll("\\s+", " ");

    // Limit number of characters
    if (shortDescription.length() > 100)
      shortDescription =
            shortDescription.substring(0, 100) + "...";

    return shortDescription;
  }

  /**
   * Same rules as shortDescription() with a 50-character limit, so the result is at most 53
   * characters.
   */
  public String mobileDescription()
  {
    String shortDescription = null;
    if (subject() != null)
      shortDescription = subject() + ": " + questionText();
    else
      shortDescription = questionText();

    // Keep to one line (remove extra whitespace
    // and newlines)
    shortDescription = MDSUtils.isEmptyOrNullString(shortDescription) ? "[Empty]" : shortDescription.replaceAll("\\s+", " ");

    // Limit number of characters
    if (shortDescription.length() > 50)
      shortDescription =
            shortDescription.substring(0, 50) + "...";

    return shortDescription;
  }

  public String subjectAndDescription()
  {
    if (subject() != null)
    {
      return MDSUtils.stripNewlines(subject() + ": " + questionText());
    }
    else
    {
      return MDSUtils.stripNewlines(questionText());
    }
  }

  /***
   * Returns the subject and description with newlines preserved, or an empty string if there is
   * neither.
   */
  public String subjectAndDescriptionWithNewlines()
  {
    String str = null;

    if (subject() != null)
    {
      str = subject() + ": " + questionText();
    }
    else
    {
      str = questionText();
    }

    return str == null ? "" : str;
  }

  public String shortProblemType()
  {
    String shortProblemType = null;
    // Catch deleted problem types
    if (problemtype() == null)
    {
      shortProblemType = "Deleted";
      return shortProblemType;
    }

    try
    {
      // Names shorter than 15 characters make substring throw, and the catch then returns the
      // whole name. The result is therefore the first 15 characters or the full shorter name.
      shortProblemType = problemtype().problemTypeName().substring(0, 15);
    }
    catch (Exception ex)
    {
      shortProblemType = problemtype().problemTypeName();
    }

    return shortProblemType;
  }

  protected Integer resetFlag;

  public Integer resetFlag()
  {
    return resetFlag;
  }

  public void setResetFlag(Integer newResetFlag)
  {
    resetFlag = newResetFlag;
  }

  /* BEGIN CODE SEGMENT: clientnotes */
  public NSArray clientnotes()
  {
    return (NSArray) storedValueForKey("clientnotes");
  }

  public ClientNote latestClientNote()
  {
    ClientNote lastClientNote = null;

    NSArray clientNotes = clientnotes();

    if (clientNotes != null)
    {
      // This is the last note in relationship order, not the latest by date.
      lastClientNote = (ClientNote) clientNotes.lastObject();
    }

    return lastClientNote;
  }

  public void setClientnotes(NSMutableArray value)
  {
    takeStoredValueForKey(value, "clientnotes");
  }

  public void addToClientnotes(ClientNote object)
  {
    NSMutableArray array = (NSMutableArray) clientnotes();
    willChange();
    array.addObject(object);
  }

  public void removeFromClientnotes(ClientNote object)
  {
    NSMutableArray array = (NSMutableArray) clientnotes();
    willChange();
    array.removeObject(object);
  }

  /* BEGIN CODE SEGMENT: childTickets */
  public NSArray childTickets()
  {
    return (NSArray) storedValueForKey("childTickets");
  }

  public void setChildTickets(NSMutableArray value)
  {
    takeStoredValueForKey(value, "childTickets");
  }

  public void addToChildTickets(JobTicket object)
  {
    NSMutableArray array = (NSMutableArray) childTickets();
    willChange();
    array.addObject(object);
  }

  public void removeFromChildTickets(JobTicket object)
  {
    NSMutableArray array = (NSMutableArray) childTickets();
    willChange();
    array.removeObject(object);
  }

  public Tech leadTech()
  {
    // The lead tech is the problem type's client. Without a problem type there is none.
    return problemtype() == null ? (Tech) null : problemtype().client();
  }

  /**
   * Assigns the current job ticket
   */
  public void assignJob()
  {
    _logger.debug("Assigning ticket " + jobTicketId() + " . . .");
    TicketAssignmentHandler ticketAssignmentHandler =
        new TicketAssignmentHandler(editingContext(), this);

    ticketAssignmentHandler.assignJob();
  }

  /**
   * Checks to see if the current subscriber makes use of the department feature
   * 
   * @return <code>boolean</code> value indicating the value of the <code>useDepartments</code>
   *         field according to <code>preference().useDepartmentTechs()</code>
   */
  public boolean useDepartments()
  {
    return preference().useDepartmentTechs().intValue() == 1;
  }

  /**
   * The first asset sets the department, then the client reporter's department overwrites it, so
   * the client's wins. If neither has a department, the existing department is kept rather than
   * cleared.
   */
  public void setDepartmentFromAssetOrClient()
  {
    Asset aAsset = null;

    if (assets() != null && assets().count() != 0)
    {
      aAsset = (Asset) assets().objectAtIndex(0);
    }

    // Set the department from the first asset
    if (aAsset != null && aAsset.department() != null)
    {
      setDepartment(aAsset.department());
    }

    // The client's department, if any, takes precedence
    if (clientReporter() != null && clientReporter().department() != null)
    {
      setDepartment(clientReporter().department());
    }
  }

  /**
   * Method to determine whether this is a hot ticket with child tickets that is being closed
   * 
   * @return <code>true</code> if child tickets need to be updated with the new status,
   *         <code>false</code> if not
   */
  private boolean hasChildrenNeedingUpdate()
  {
    // isHot is tested only for null, so any stored value, 0 included, passes. The parent must be
    // in the preference's closed status, compared by id.
    return (isHot() != null &&
            childTickets() != null &&
            statustype().statusTypeId().equals(preference().statusTypeClosed().statusTypeId()));
  }

  /**
   * Method to close child tickets of this ticket and log history entries
   * 
   * @param techForHistoryEntry The tech to attach as the author of the change (may be null)
   * @return <code>NSMutableArray</code> of child tickets that were affected by the bulk update
   */
  public NSArray closeChildTicketsAndAddHistoryEntries(Tech techForHistoryEntry)
  {
    // Returns null when no update applies, and an empty array when every child was already closed
    // or cancelled.
    NSMutableArray updatedChildTickets = null;

    if (hasChildrenNeedingUpdate())
    {
      updatedChildTickets = new NSMutableArray();
      Enumeration enumerator = childTickets().objectEnumerator();
      // One timestamp is shared, so every child's lastUpdated and history entry carry the same
      // time.
      NSTimestamp closeDate = new NSTimestamp();

      while (enumerator.hasMoreElements())
      {
        JobTicket childTicket = (JobTicket) enumerator.nextElement();

        if (!childTicket.isClosedOrCancelled())
        {
          childTicket.setStatustype(preference().statusTypeClosed());
          // Each closed child runs its own survey counter, so closing a parent can make surveys
          // due on its children.
          childTicket.setCloseDateAndSurveyEligibility();
          childTicket.setLastUpdated(closeDate);

          // Add entry to history entries
          HistoryEntry hotTicketEntry = new HistoryEntry();
          editingContext().insertObject(hotTicketEntry);
          hotTicketEntry.setJobticket(childTicket);
          hotTicketEntry.setEntryText("Status changed to Closed by parent ticket " + jobTicketId());
          hotTicketEntry.setDate(closeDate);
          hotTicketEntry.setTech(techForHistoryEntry);

          updatedChildTickets.addObject(childTicket);
        }
      }
    }

    return updatedChildTickets;
  }

  public EmailResults sendEmail(HelpdeskUser currentUser)
  {
    return sendEmail(currentUser, false, null);
  }

  public EmailResults sendEmail(HelpdeskUser currentUser, boolean overrideRecipients,
                                EmailRecipientSettings emailRecipientsOverride)
  {
    EmailResults emailResults = null;

    EmailMessageDescriptor descriptor = null;

    // A ticket counts as new until its first successful save to the database, so mail sent before the
    // first save uses the creation messages.
    if (isNew())
    {
      // Overriding recipients is not supported for a new ticket
      if (overrideRecipients)
      {
        // Overriding recipients on a new ticket is rejected with an unchecked exception.
        throw new RuntimeException("INTERNAL ERROR: Attempt to override recipients for a new ticket.");
      }

      // Creation email message
      if (currentUser != null && currentUser.isClientUser())
      {
        descriptor =
            new ClientCreationEmailMessageDescriptor(this, (Client) currentUser, null);
        System.out.println("created ClientCreationEmailMessageDescriptor");
      }
      else
      {
        // A null current user takes the tech path with a null tech.
        descriptor =
            new TechCreationEmailMessageDescriptor(this, (Tech) currentUser, null);
      }
    }
    else
    {
      // Update email message
      if (currentUser != null && currentUser.isClientUser())
      {
        descriptor = new ClientUpdateEmailMessageDescriptor(this, (Client)currentUser, null, overrideRecipients, emailRecipientsOverride, null);
      }
      else
      {
        descriptor = new TechUpdateEmailMessageDescriptor(this, (Tech)currentUser, null, overrideRecipients, emailRecipientsOverride, null);
      }
    }

    // Use the controller to send the messages
    emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, preference());

    // Return the results
    return emailResults;
  }

  private Tech locationGroupManager()
  {
    return hasLocationGroup() ? location().locationgroup().manager() : null;
  }

  private Tech techGroupManager()
  {
    return hasTechGroup() ? problemtype().techgroup().manager() : null;
  }

  /**
   * Retrieves the most specific manager that should be responsible for this job ticket. If the
   * ticket's tech group is set to use the location group manager, the manager of the ticket
   * location's location group is returned. If there is no such manager, the manager will be taken
   * from the tech group.
   * 
   * @return Tech, the most corresponding manager for this ticket
   */
  public Tech groupManager()
  {
    Tech manager = null;

    if (techGroup() != null)
    {
      // The location group manager is tried only when the tech group asks for it, and the tech
      // group manager is the fallback when none is found. Without a tech group the result is null.
      if (techGroup().useLocationGroupMgrBoolean())
        manager = locationGroupManager();

      // If there is not a location group with a manager, use the tech
      // group's manager
      if (manager == null)
        manager = techGroupManager();
    }

    return manager;
  }

  /**
   * Checks whether there is a tech group associated with this ticket
   * 
   * @return <code>boolean</code> value: <code>true</code> if there is a tech group associated with
   *         this ticket, <code>false</code> if not
   */
  public boolean hasTechGroup()
  {
    return techGroup() != null;
  }

  private boolean hasLocationGroup()
  {
    return (location() != null && location().locationgroup() != null);
  }

  /**
   * Sets the special billing terms that may apply to this ticket's financial entries
   * 
   * @param value the billing term that should govern financial aspects of the ticket, or
   *          <code>null</code> if the default terms should be used
   */
  public void setBillingTerm(BillingTerm value)
  {
    takeStoredValueForKey(value, "billingTerm");
  }

  public BillingTerm billingTerm()
  {
    return (BillingTerm) storedValueForKey("billingTerm");
  }

  public BigDecimal discount()
  {
    return (BigDecimal) storedValueForKey("discount") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("discount");
  }

  public void setDiscount(BigDecimal value)
  {
    takeStoredValueForKey(value, "discount");
  }

  public Number isQuote()
  {
    return (Number) storedValueForKey("isQuote") == null ? new Integer(0) : (Number) storedValueForKey("isQuote");
  }

  public void setIsQuote(Number value)
  {
    takeStoredValueForKey(value, "isQuote");
  }

  public BigDecimal jobCost()
  {
    return (BigDecimal) storedValueForKey("jobCost") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("jobCost");
  }

  public void setJobCost(BigDecimal value)
  {
    takeStoredValueForKey(value, "jobCost");
  }

  /*** BEGIN: parts-related code ****/
  public NSArray parts()
  {
    return (NSArray) storedValueForKey("parts");
  }

  /* BEGIN CODE SEGMENT: PO number */
  public String poNumber()
  {
    return (String) storedValueForKey("poNumber");
  }

  public void setPoNumber(String value)
  {
    takeStoredValueForKey(value, "poNumber");
  }

  public BigDecimal shipping()
  {
    return (BigDecimal) storedValueForKey("shipping") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("shipping");
  }

  public void setShipping(BigDecimal value)
  {
    takeStoredValueForKey(value, "shipping");
  }

  /***************** TAX RATES ********************/

  public NSArray ticketTaxRates()
  {
    return (NSArray) storedValueForKey("ticketTaxRates");
  }

  public void setTicketTaxRates(NSArray value)
  {
    takeStoredValueForKey(value, "ticketTaxRates");
  }

  public void addToTicketTaxRates(TicketTaxRate object)
  {
    NSMutableArray array = (NSMutableArray) ticketTaxRates();
    willChange();
    array.addObject(object);
  }

  public void removeFromTicketTaxRates(TicketTaxRate object)
  {
    NSMutableArray array = (NSMutableArray) ticketTaxRates();
    willChange();
    array.removeObject(object);
  }

  /**
   * Resets the ticket's tax rates, re-initializes them from the location (or subscriber defaults),
   * updates the tax-free flag of the parts and recomputes the job cost.
   */
  public void updateTaxRates()
  {
    // Set the ticket tax rates to an empty array, then get the
    // new tax rates based on location (this change the ticket's
    // ticket tax rates)
    setTicketTaxRates(NSArray.EmptyArray);
    // The list was emptied just before this call, so this always rebuilds the rates from the
    // location or the subscriber defaults. Without emptying it first, the existing rates would be
    // returned unchanged.
    setTicketTaxRates(ticketTaxRatesInitializedIfEmpty());

    // Update the "isTaxFree" attribute of any line items
    Enumeration objEnum = parts().objectEnumerator();
    JobTicketPart aPart;

    while (objEnum.hasMoreElements())
    {
      aPart = (JobTicketPart) objEnum.nextElement();

      aPart.setIsTaxFree(aPart.part().isTaxFree());
    }

    // Recompute the 'jobCost' value, which results in
    // all of the ticket taxes being updated based on
    // the new tax rate
    updateJobCost();
  }

  /**
   * Gets the ticket's assigned tax rates. If the ticket has an empty tax rate list, it is first
   * initialized from the location's tax rates (or the subscriber's default tax rates if there is no
   * location).
   * 
   * @return <code>NSArray</code> of the ticket's tax rates
   */
  public NSArray ticketTaxRatesInitializedIfEmpty()
  {
    // Only an empty list is initialized. A null list is returned as null.
    NSArray ticketTaxRates = ticketTaxRates();

    // Check to see if the assigned tax rates are empty. If they
    // are, initialize them to the tax rates associated with
    // the location (or the subscriber's defaults if there is no location)
    if (ticketTaxRates != null && ticketTaxRates.count() == 0)
    {
      NSArray taxRates = new NSArray();

      if (location() != null)
        taxRates = location().taxRates();
      else
        taxRates = TaxRate.defaultTaxRatesForSubscriberId(editingContext(), subscriber().id());

      _logger.debug("Initializing tax rates for ticket " + jobTicketId() +
                    " with " + taxRates.count() + " rates.");

      // TicketTaxRate objects are created from the tax rates
      setTicketTaxRates(TicketTaxRate.ticketTaxRatesFromTaxRates(editingContext(), taxRates));

      // Reassign with the newly initialized values
      ticketTaxRates = ticketTaxRates();
    }

    return ticketTaxRates;
  }

  /**
   * Gets the administrative contact to use for billing. Currently this the location's admin
   * contact, if the ticket is billing by location, or else the department's admin contact. This may
   * return null if there is no location or department admin contact set.
   * 
   * @return the admin contact to use for billing
   */
  public Client billingContact()
  {
    // Bill by location contact
    if (preference().billByLocation() &&
        location() != null &&
        location().adminContact() != null)
      return location().adminContact();

    // Bill by department contact
    if (!preference().billByLocation() &&
        department() != null &&
        department().adminContact() != null)
      return department().adminContact();

    // No contact found
    return null;
  }

  public NSArray techNotesWithBillingTime()
  {
    // Only notes with billing minutes above zero, in the order set by the note sort preference.
    return EOQualifier.filteredArrayWithQualifier(_notesSortedByDateOrderedByPreference(sortedTechNotes()),
        EOQualifier.qualifierWithQualifierFormat("(billingMinutes > 0)", null));
  }

  /**
   * Checks to see whether this ticket has received a discount that is not zero (i.e.,
   * discount() != 0.00)
   * 
   * @return <code>true</code> if the ticket has a discount, <code>false</code> if not
   */
  public boolean hasDiscount()
  {
    // compareTo ignores scale, so 0.00 counts as no discount, where equals would not.
    return discount().compareTo(new BigDecimal(0)) != 0;
  }

  public void updateJobCost()
  {
    try
    {
      InvoiceData data = InvoiceData.createInvoiceDataForTicket(this);

      // The grand total is rounded to cents, half-up: 12.345 becomes 12.35 and 12.344 becomes
      // 12.34.
      setJobCost(data.grandTotal().setScale(2, BigDecimal.ROUND_HALF_UP));
    }
    catch (Exception ex)
    {
      // On any failure the exception is logged and jobCost keeps its previous value.
      _logger.error("Caught exception in updateJobCost for ticket " + jobTicketId() + ": " + ex);
    }
  }

  /**
   * Computes the total tax for job parts. Always returns 0 if this is a tax-free ticket.
   * 
   * @return the total tax for all job parts
   */
  public java.math.BigDecimal __computePartsTax()
  {
    if (!new Integer(1).equals(isTaxFree()))
      return (java.math.BigDecimal) parts().valueForKeyPath("@sum.lineItemTax");

    return new BigDecimal(0);
  }

  /**
   * Computes the total tax for labor. Always returns 0 if this is a tax-free ticket.
   * 
   * @return the total labor tax
   */
  public java.math.BigDecimal __computeLaborTax()
  {
    if (!new Integer(1).equals(isTaxFree()))
    {
      return (BigDecimal) techNotesWithBillingTime().valueForKeyPath("@sum.tax");
    }

    return new BigDecimal(0);
  }

  /***
   * Gets the job cost plus labor tax
   * 
   * @return the job cost of the ticket plus labor tax
   */
  public java.math.BigDecimal __laborPlusTax()
  {
    return jobCost().add(__computeLaborTax());
  }

  /**
   * Gets the amount the company has "marked up" these job parts (the sum of the parts'
   * <code>partMarkup</code> values).
   * 
   * @return the amount that these job parts are marked up
   */
  public java.math.BigDecimal __computePartsMarkup()
  {
    return (java.math.BigDecimal) parts().valueForKeyPath("@sum.partMarkup");
  }

  /**
   * Gets the job parts cost, including tax
   * 
   * @return BigDecimal
   */
  public java.math.BigDecimal __partsPlusTax()
  {
    return __computePartsCost().add(__computePartsTax());
  }

  public void __setLaborTaxRate(java.math.BigDecimal value)
  {
    takeStoredValueForKey(value, "laborTaxRate");
  }

  public java.math.BigDecimal __laborTaxRate()
  {
    return (BigDecimal) storedValueForKey("laborTaxRate") == null ? new BigDecimal(0) : (BigDecimal) storedValueForKey("laborTaxRate");
  }

  public void __setTravelRate(BillingRate value)
  {
    takeStoredValueForKey(value, "travelRate");
  }

  public BillingRate __travelRate()
  {
    return (BillingRate) storedValueForKey("travelRate");
  }

  public void __setBillingRate(BillingRate value)
  {
    takeStoredValueForKey(value, "billingRate");
  }

  public BillingRate __billingRate()
  {
    return (BillingRate) storedValueForKey("billingRate");
  }

  public BigDecimal __costFromTechNotes()
  {
    return (BigDecimal) technotes().valueForKeyPath("@sum.noteCost");
  }

  public void __calculateJobCost()
  {
    setJobCost(__costFromTechNotes());
  }

  public BigDecimal __totalCostWithTax()
  {
    // Example: job cost 100 with labor tax 8, parts 50 with tax 4, shipping 10 and discount 12
    // give 108 + 54 + 10 - 12 = 160.
    return __laborPlusTax().add(__partsPlusTax()).add(shipping()).subtract(discount());
  }

  public BigDecimal __totalCost()
  {
    // Unlike __totalCostWithTax(), this starts from the tech notes' costs instead of jobCost and
    // leaves out tax and shipping.
    BigDecimal totalCost = __costFromTechNotes();
    totalCost = totalCost.add(__computePartsCost());
    totalCost = totalCost.subtract(discount());

    return totalCost;
  }

  /**
   * Gets this job ticket's parts cost
   * 
   * @return BigDecimal of total parts cost
   */
  public java.math.BigDecimal __computePartsCost()
  {
    return (java.math.BigDecimal) parts().valueForKeyPath("@sum.customerLineItemExtension");
  }

  /**
   * Gets our parts cost for this ticket.
   * 
   * @return BigDecimal of total parts cost
   */
  public java.math.BigDecimal __computeOurPartsCost()
  {
    return (java.math.BigDecimal) parts().valueForKeyPath("@sum.ourLineItemExtension");
  }

  /**
   * Gets an array of technotes not marked as travel time notes. These are useful for isolating the
   * service dollars and costs from travel costs.
   * 
   * @return an NSArray of tech notes not marked as travel notes
   */
  public NSArray __laborTechNotes()
  {
    return EOQualifier.filteredArrayWithQualifier(technotes(),
        EOQualifier.qualifierWithQualifierFormat("(billingRate.isTravel = 0)", null));
  }

  /**
   * Gets an array of technotes marked as travel time notes. These are useful for isolating the
   * travel dollars and costs from labor costs.
   * 
   * @return an NSArray of tech notes marked as travel notes
   */
  public NSArray __travelTechNotes()
  {
    return EOQualifier.filteredArrayWithQualifier(technotes(),
        EOQualifier.qualifierWithQualifierFormat("(billingRate.isTravel = 1)", null));
  }

  /**
   * Gets an array of technotes that are visible to the client, sorted by date ascending. Notes
   * flagged as hidden are excluded.
   * 
   * @return NSArray
   */
  public NSArray notesVisibleToClient()
  {
    NSMutableArray visibleNotes = new NSMutableArray();
    TechNote aTechNote;

    Enumeration enumerator = technotes().objectEnumerator();

    while (enumerator.hasMoreElements())
    {
      aTechNote = (TechNote) enumerator.nextElement();
      if (!aTechNote.isHidden())
      {
        // The note is not flagged as hidden. Visible to the client.
        visibleNotes.addObject(aTechNote);
      }
    }

    // Client-visible notes are always returned oldest first here. Callers re-sort by preference
    // where needed.
    EOSortOrdering dateOrdering =
        EOSortOrdering.sortOrderingWithKey("date", EOSortOrdering.CompareAscending);

    return EOSortOrdering.sortedArrayUsingKeyOrderArray(visibleNotes, new NSArray(dateOrdering));
  }

  /**
   * Convenience method to check if the status is open (same as
   * <code>statustype().isOpenStatusType()</code>).
   * 
   * @return <code>boolean</code> value: <code>true</code> if the ticket's status is open
   */
  public boolean isOpen()
  {
    return statustype().isOpenStatusType();
  }

  /***
   * Convenience method to check if the status is resolved (same as
   * <code>statustype().isResolvedStatusType()</code>).
   * 
   * @return <code>boolean</code> value, based on the <i>Is Resolved Status?</i> value set on the
   *         ticket's <code>StatusType</code> object
   */
  public boolean isResolved()
  {
    return statustype().isResolvedStatusType();
  }

  /***
   * Convenience method to check if the status is closed (same as
   * <code>statustype().isClosedStatusType()</code>).
   * 
   * @return <code>boolean</code> value, based on the <i>Is Closed Status?</i> value set on the
   *         ticket's <code>StatusType</code> object
   */
  public boolean isClosed()
  {
    return statustype().isClosedStatusType();
  }

  /***
   * Convenience method to check if the status is cancelled (same as
   * <code>statustype().isCancelledStatusType()</code>).
   * 
   * @return <code>boolean</code> value, based on the <i>Is Cancelled Status?</i> value set on the
   *         ticket's <code>StatusType</code> object
   */
  public boolean isCancelled()
  {
    return statustype().isCancelledStatusType();
  }

  /***
   * Convenience method to check if the status is resolved <b>OR</b> closed (same as
   * <code>isResolved() || isClosed()</code>).
   * 
   * @return <code>boolean</code> value, based on the result of <code>isResolved()</code> OR
   *         <code>isClosed()</code>
   */
  public boolean isResolvedOrClosed()
  {
    return isResolved() || isClosed();
  }

  /***
   * Checks the client asset permission set for this subscriber to see if the client should have the
   * ability to view the asset number.
   * 
   * @return <code>boolean</code> value: <code>true</code> if asset number viewing permitted,
   *         <code>false</code> if not
   */
  public boolean isViewingAssetNumberPermitted()
  {
    boolean permitted = true;

    Number permissionObj = (Number) preference().assetPermission().valueForKey("assetNumber");

    // A missing permission is treated as hidden.
    if (permissionObj == null || Permission.HIDE.equals(permissionObj))
    {
      permitted = false;
    }

    return permitted;
  }

  /***
   * Checks the client asset permission set for this subscriber to see if the client should have the
   * ability to view the serial number.
   * 
   * @return <code>boolean</code> value: <code>true</code> if serial number viewing is permitted,
   *         <code>false</code> if not
   */
  public boolean isViewingSerialNumberPermitted()
  {
    boolean permitted = true;

    Number permissionObj = (Number) preference().assetPermission().valueForKey("serialNumber");

    if (permissionObj == null || Permission.HIDE.equals(permissionObj))
    {
      permitted = false;
    }

    return permitted;
  }

  public NSArray ticketAttachmentsSortedByDate()
  {
    NSMutableArray sortOrderings = new NSMutableArray();

    sortOrderings.addObject(new EOSortOrdering("uploadDate",
        new Integer(1).equals(preference().noteSortOrder()) ? EOSortOrdering.CompareAscending
                                                          : EOSortOrdering.CompareDescending));
    // File name breaks ties between attachments with the same upload date.
    sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));

    return EOSortOrdering.sortedArrayUsingKeyOrderArray(ticketAttachments(), sortOrderings);
  }

  /* BEGIN CODE SEGMENT: ticketAttachments */
  public NSArray ticketAttachments()
  {
    return (NSArray) storedValueForKey("ticketAttachments");
  }

  public void setTicketAttachments(NSArray value)
  {
    takeStoredValueForKey(value, "ticketAttachments");
  }

  public void addToTicketAttachments(TicketAttachment object)
  {
    includeObjectIntoPropertyWithKey(object, "ticketAttachments");
  }

  public void removeFromTicketAttachments(TicketAttachment object)
  {
    excludeObjectFromPropertyWithKey(object, "ticketAttachments");
  }

  /**
   * Checks whether the ticket is in a status of 'closed' or 'cancelled'.
   * 
   * @return boolean <code>true</code> if <code>statustype().isClosedStatusType()</code> or
   *         <code>statustype().isCancelledStatusType()</code> return true, <code>false</code> if
   *         not
   */
  public boolean isClosedOrCancelled()
  {
    if (statustype().isClosedStatusType() || statustype().isCancelledStatusType())
    {
      return true;
    }

    return false;
  }

  /**
   * Value object describing who is responsible for a ticket: an assigned or lead Tech, a
   * TechGroupLevel, or nobody. The type code says how the party was chosen and the party object
   * says who it is. isTechGroupLevel() and name() look at the object's class, while isTech() and
   * techValue() look at the type code.
   */
  public static class ResponsibleParty
  {
    // Constants to keep responsible party logic consistent
    private static final int NONE = 0;
    private static final int ASSIGNED_TECH = 1;
    private static final int TECH_GROUP = 3;
    private static final int PROB_TYPE_LEAD_TECH = 4;

    // int type’s meaning determined by the constants up top
    private int type;

    // 'responsibleParty' is the tech or tech group level responsible for the ticket
    private MDSGenericRecord responsibleParty = null;

    // Current assigned location & department of the ticket
    private Location location = null;
    private Department department = null;
    private JobTicket _jobTicket;

    /**
     * Creates a responsible party of the given type for a ticket
     */
    public ResponsibleParty(JobTicket jobTicket, int type, MDSGenericRecord object,
                            Location ticketLocation, Department ticketDepartment)
    {
      _jobTicket = jobTicket;
      this.type = type;
      this.responsibleParty = object;
      this.location = ticketLocation;
      this.department = ticketDepartment;
    }

    /** Checks whether another ResponsibleParty object is equal to this one */
    public boolean equals(ResponsibleParty other)
    {
      // This overloads rather than overrides Object.equals, so it applies only where the
      // argument's static type is ResponsibleParty. Location and department take no part in the
      // comparison.
      if (other == null)
      {
        return false;
      }

      boolean partyIsEqual;
      if (responsibleParty != null)
      {
        partyIsEqual = responsibleParty.equals(other.responsibleParty);
      }
      else
      {
        partyIsEqual = other.responsibleParty == null;
      }

      return (type == other.type && partyIsEqual);
    }

    /**
     * Checks whether this job ticket's responsible party type is a tech. This is the case if the
     * problem type has a single lead tech chosen/assigned to be responsible for the ticket, or if a
     * specific tech is assigned to the ticket.
     */
    public boolean isTech()
    {
      return (type == ASSIGNED_TECH || type == PROB_TYPE_LEAD_TECH);
    }

    /**
     * Checks whether this job ticket's responsible party type is a tech group level. This is the
     * case if the problem type has a auto-assign tech group and the ticket has not been assigned to
     * a tech in that group, or if a tech group level itself is assigned to the ticket.
     */
    public boolean isTechGroupLevel()
    {
      return responsibleParty != null && responsibleParty instanceof TechGroupLevel;
    }

    /**
     * Gets the responsible party object as a Tech, if it is of the type Tech. In this case the
     * object may be type cast to a Tech without throwing a ClassCastException. If the type is not
     * tech, this returns null.
     * 
     * @return Tech object, or null if not returning a tech object
     */
    public Tech techValue()
    {
      // For the lead-tech type, the party is null when the problem type has no lead tech, so null
      // is possible even when isTech() is true.
      Tech tech = null;

      if (isTech())
      {
        // The cast to Tech is safe since we checked if it is a tech
        tech = (Tech) responsibleParty;
      }

      return tech;
    }

    /**
     * Gets the responsible party object as a TechGroupLevel, if it is of the type TechGroupLevel.
     * In this case the object may be type cast to a TechGroupLevel without throwing a
     * ClassCastException. If the type is not TechGroupLevel, this returns null.
     * 
     * @return TechGroupLevel object, or null if not returning a TechGroupLevel object
     */
    public TechGroupLevel techGroupLevelValue()
    {
      TechGroupLevel level = null;

      if (isTechGroupLevel())
      {
        // The cast to TechGroupLevel is safe since we checked if it is a tech group level
        level = (TechGroupLevel) responsibleParty;
      }

      return level;
    }

    /**
     * Checks whether the responsible party is none
     * 
     * @return <code>boolean</code> value: <code>true</code> if the responsible party is none,
     *         <code>false</code> if it is anyone else
     */
    public boolean isNone()
    {
      return responsibleParty == null;
    }

    /**
     * Gets the name of the responsible party. If responsible party object is a tech, the party's
     * full name is returned, using the <code>fullName()</code> method. If it is a tech group level,
     * the string "[Tech group name] [Level label]" is returned, using the
     * <code>techGroupNameAndLevel()</code> method. Otherwise, if the responsible party is none, the
     * string "None" is returned.
     * 
     * @return Returns the name of the responsible party as a <code>String</code>
     */
    public String name()
    {
      String name = null;

      if (responsibleParty != null)
      {
        if (responsibleParty instanceof Tech)
        {
          name = ((Tech) responsibleParty).fullName();
        }
        else
        {
          name = ((TechGroupLevel) responsibleParty).techGroupNameAndLevel();
        }
      }
      else
      {
        name = "None";
      }

      return name;
    }

    /**
     * Gets the short name of the responsibleParty: a string representation of the name of the
     * responsible party (whether tech, tech group, or none). If responsible party object is a tech,
     * the party's first initial and the last name are returned, using the
     * firstInitialAndLastName() method. If it is a tech group, the string "[Tech group name] [Level
     * label]" is returned, using the <code>techGroupNameAndLevel()</code> method. Otherwise, if the
     * responsible party is none, the string "None" is returned.
     * 
     * @return <code>String</code> value of the responsible party name, potentially with only first
     *         name's initial and so forth
     */
    public String shortName()
    {
      String name = null;

      if (responsibleParty != null)
      {
        if (responsibleParty instanceof Tech)
        {
          name = ((Tech) responsibleParty).firstInitialAndLastName();
        }
        else
        {
          name = ((TechGroupLevel) responsibleParty).techGroupNameAndLevel();
        }
      }
      else
      {
        name = "None";
      }

      return name;
    }

    /**
     * Gets the techs that should receive the ticket email. If the responsible party is a tech, that
     * tech receives the email. If the responsible party is a tech group level, the level's techs
     * filtered by the location group and department group are returned (or all the level's techs
     * if the filter produces no techs). If there is no responsible party, an empty array is
     * returned.
     * 
     * @return an array of responsible techs
     */
    public NSArray emailTechs()
    {
      NSArray techs;

      if (responsibleParty != null)
      {
        // Choose either the only tech or the filtered selection of techs from the tech group level
        if (responsibleParty instanceof Tech)
        {
          // Use the one tech as the only one who will get e-mail
          techs = new NSArray(responsibleParty);
        }
        else
        {
          // Use the filtered techs of the tech group level
          // as the techs who will receive the e-mail
          JobTicket._logger.info("Responsible party is TechGroupLevel");
          // The level's techs are filtered by the ticket's current location and department groups,
          // not by the location and department held in this object.
          techs = _jobTicket.filteredTechGroupLevelTechs();
        }
      }
      else
      {
        // Default is that responsibleParty is None
        techs = NSArray.EmptyArray;
      }

      JobTicket._logger.info("techs for email: " +
                    techs.valueForKey("lastName"));
      return techs;
    }
  }

  /** Get a ResponsibleParty representation of the given object */
  public ResponsibleParty responsibleParty()
  {
    // Precedence: an assigned tech wins. Otherwise, no problem type means NONE. Otherwise, a
    // problem type with a tech group yields the ticket's current tech group level. That level may
    // be null, which makes isNone() true despite the TECH_GROUP type. Failing all of these, the
    // problem type's lead tech is responsible.
    ResponsibleParty responsibleParty;

    // Get a responsible party based on the current job ticket
    if (clientTech() != null)
    {
      // The ticket has been assigned to a tech
      responsibleParty = new ResponsibleParty(this, ResponsibleParty.ASSIGNED_TECH, clientTech(),
          location(), department());
    }
    else
    {
      // No specific tech has been chosen
      ProblemType problemType = problemtype();

      // If the problem type has not yet been chosen yet, responsible party is none
      if (problemType == null)
      {
        // Problem type is not yet chosen, so set responsible party to none
        responsibleParty = new ResponsibleParty(this, ResponsibleParty.NONE, null,
            location(), department());
      }
      else
      {
        // Check for a responsible party on the problem type
        if (problemType.techgroup() != null)
        {
          // Tech group is set on the problem type
          responsibleParty = new ResponsibleParty(this, ResponsibleParty.TECH_GROUP,
              techGroupLevel(), location(), department());
        }
        else
        {
          // No tech group, so default to the lead tech
          responsibleParty = new ResponsibleParty(this, ResponsibleParty.PROB_TYPE_LEAD_TECH,
              problemType.client(), location(), department());
        }
      }
    }

    return responsibleParty;
  }

  /**
   * Returns a array of Tech objects of all techs assigned to the current ticket's tech group level,
   * if a tech group exists on the selected problem type. (If there is no tech group
   * level/responsible party, an empty array is returned.)
   * 
   * @return NSArray of techs
   */
  public NSArray techGroupLevelTechs()
  {
    NSArray techs = null;

    if (techGroupLevel() != null)
    {
      techs = techGroupLevel().techs();
    }

    if (techs == null)
    {
      techs = NSArray.EmptyArray;
    }

    return techs;
  }

  /**
   * Filters the current TechGroupLevel's array of techs using the location group of the current
   * assigned location (if it has one) and the current assigned department's department group (if it
   * has one)
   * 
   * @return <code>NSArray</code> of techs
   */
  public NSArray filteredTechGroupLevelTechs()
  {
    // Get techs based on the tech group level
    NSArray levelTechs = techGroupLevelTechs();

    // If both a location group and a department group apply, a tech must belong to both; with only
    // one, membership in that one is enough. With neither, nothing is added and the full level
    // list is returned, as it also is when filtering leaves nobody. Example: level techs A, B and
    // C, a location group with A and B, and a department group with B and C give only B.
    NSMutableArray filteredTechs = new NSMutableArray();

    // Store a reference the location group clients
    // and department group techs, in case their use becomes necessary
    NSArray locationGroupTechs = null;
    NSArray departmentGroupTechs = null;

    // Check each tech against the 'clients' relationship of
    // the current the location group and the 'techs' relationship
    // of the current department group, if there are any matching
    // location or department groups. If both groups exist, a tech MUST
    // match both groups to be added to the filtered list
    if (location() != null && location().hasLocationGroup())
    {
      locationGroupTechs = location().locationgroup().clients();
    }

    if (department() != null && department().hasDepartmentGroup())
    {
      departmentGroupTechs = department().departmentGroup().techs();
    }

    // Filter the list
    for (Enumeration it = levelTechs.objectEnumerator(); it.hasMoreElements();)
    {
      Tech aTech = (Tech) it.nextElement();

      if (locationGroupTechs != null && departmentGroupTechs != null)
      {
        // Location group & department group
        // Tech must be in BOTH groups
        if (MDSUtils.eoArrayContainsEo(locationGroupTechs, aTech) &&
            MDSUtils.eoArrayContainsEo(departmentGroupTechs, aTech))
          filteredTechs.addObject(aTech);
      }
      else if (locationGroupTechs != null)
      {
        // Location group only
        if (MDSUtils.eoArrayContainsEo(locationGroupTechs, aTech))
          filteredTechs.addObject(aTech);
      }
      else if (departmentGroupTechs != null)
      {
        // Department group only
        if (MDSUtils.eoArrayContainsEo(departmentGroupTechs, aTech))
          filteredTechs.addObject(aTech);
      }
    }

    // Default to original list if the filter produces zero results
    return filteredTechs.count() > 0 ? filteredTechs : levelTechs;
  }

  /**
   * Method indicating whether or not this job ticket has been assigned to a tech.
   * 
   * @return <code>boolean</code> value <code>true</code> if the ticket has been assigned to a tech,
   *         <code>false</code> if not
   */
  public boolean isAssigned()
  {
    return clientTech() != null;
  }

  public TechGroup techGroup()
  {
    return problemtype() != null ? problemtype().techgroup() : null;
  }

  /**
   * Gets the value of the <code>updatedByTechFlag</code> field. This value is boolean by storage
   * (1/0), but is maintained as a Number.
   * 
   * @return the value of the <code>updatedByTechFlag</code> property
   */
  public Number updatedByTechFlag()
  {
    return (Number) storedValueForKey("updatedByTechFlag") == null ? new Integer(0) : (Number) storedValueForKey("updatedByTechFlag");
  }

  /***
   * Convenience method to determine if the updated by tech flag is set.
   * 
   * @return <code>boolean</code> value indicating whether the updated by tech falg is set (i.e.,
   *         <code>updatedByTechFlag() == 1</code> => <code>true</code>)
   */
  public boolean isUpdatedByTechFlagSet()
  {
    return new Integer(1).equals(updatedByTechFlag());
  }

  /**
   * Sets the value of the <code>updatedByTechFlag</code> property.
   * 
   * @param value Boolean value (as a <code>Number</code>) to set the updatedByTechFlag property to
   */
  public void setUpdatedByTechFlag(Number value)
  {
    takeStoredValueForKey(value, "updatedByTechFlag");
  }

  /**
   * Method to get the corresponding path to the image object based on the state of the
   * <code>updatedByTechFlag</code> property: if set the value will be the new ticket
   * flag icon, otherwise the invisible.gif image will be used to keep the columns in the ticket
   * view aligned.
   * 
   * @return <code>String</code> representing the path of the flag
   */
  public String updatedByTechFlagImage()
  {
    String updateFlagImage;

    if (isUpdatedByTechFlagSet())
      updateFlagImage = "/helpdesk/new_ticket_flag.gif";
    else
      updateFlagImage = "/helpdesk/invisible.gif";

    return updateFlagImage;
  }

  /**
   * Gets the updated flag value, or 0 if it is not set.
   */
  public Number updatedFlag()
  {
    return (Number) storedValueForKey("updatedFlag") == null ? new Integer(0) : (Number) storedValueForKey("updatedFlag");
  }

  /**
   * Convenience method to check to see if the 'reassigned' value is set.
   * 
   * @return <code>boolean</code> value: <code>true</code> if the <code>updatedFlag()</code> is set
   *         to <code>REASSIGNED</code>; <code>false</code> if not
   */
  public boolean reassignedFlagSet()
  {
    return new Integer(REASSIGNED).equals(updatedFlag());
  }

  /**
   * Method to check if the updated flag is set to 1 or 2
   * 
   * @return boolean <code>true</code> if <code>updatedFlag()</code> is greater than 0 and less
   *         than 3
   */
  public boolean isUpdatedFlagSet()
  {
    // Counts both 1 and 2 as set, whereas updateFlagType() maps 2 to NOT_UPDATED.
    return updatedFlag().intValue() > 0 && updatedFlag().intValue() < 3;
  }

  /**
   * Sets the updated flag property to the given value.
   * 
   * @param value The new <code>updatedFlag</code> property value
   */
  public void setUpdatedFlag(Number value)
  {
    takeStoredValueForKey(value, "updatedFlag");
  }

  /**
   * Method to interpret the contents of the <code>updatedFlag</code> and return an integer
   * indicating what type of updates are waiting. The usage state values can be described as
   * follows:
   * <ul>
   * <li>NOT_UPDATED (0): Not updated
   * <li>UPDATED_WITH_CLIENT_NOTE (1): The flag is 1 and the ticket has client notes
   * <li>NEW_TICKET_NEEDS_RESPONSE = (2): The flag is 1 and the ticket has no client notes
   * <li>REASSIGNED = (3): The ticket has been reassigned
   * </ul>
   * 
   * @return a constant int value (one of the usage state constant values) indicating what type of
   *         ticket usage state exists
   */
  public int updateFlagType()
  {
    // Only 1 and 3 are told apart. 0 and any other stored value, 2 included, map to NOT_UPDATED. A
    // flag of 1 means a new ticket until the first client note exists.
    if (updatedFlag().intValue() == 1)
    {
      if (clientnotes().count() == 0)
        return NEW_TICKET_NEEDS_RESPONSE;
      else
        return UPDATED_WITH_CLIENT_NOTE;
    }
    else if (updatedFlag().intValue() == REASSIGNED)
      return REASSIGNED;
    else
      return NOT_UPDATED;
  }

  /**
   * Method to get the corresponding path to the flag image based on <code>updateFlagType()</code>:
   * updated_flag.gif for a new client note, new_ticket_flag.gif for a new ticket,
   * reassigned_flag.gif for a reassigned ticket, and invisible.gif otherwise.
   * 
   * @return String representing the path of the flag
   */
  public String updatedFlagImage()
  {
    String updateFlagImage;

    switch (updateFlagType())
    {
      case UPDATED_WITH_CLIENT_NOTE:
        updateFlagImage = "/helpdesk/updated_flag.gif";
        break;
      case NEW_TICKET_NEEDS_RESPONSE:
        updateFlagImage = "/helpdesk/new_ticket_flag.gif";
        break;
      case REASSIGNED:
        updateFlagImage = "/helpdesk/reassigned_flag.gif";
        break;
      case NOT_UPDATED:
      default:
        updateFlagImage = "/helpdesk/invisible.gif";
        break;
    }

    return updateFlagImage;
  }

  /***
   * Gets a description of the update flag image
   * 
   * @return <code>String</code> which can be used for the title of the image attribute
   */
  public String updatedFlagImageTitle()
  {
    String title;

    switch (updateFlagType())
    {
      case UPDATED_WITH_CLIENT_NOTE:
        title = "Ticket has a new client note, needs response";
        break;
      case NEW_TICKET_NEEDS_RESPONSE:
        title = "Ticket is new, needs response";
        break;
      case REASSIGNED:
        title = "Ticket has been reassigned, needs response";
        break;
      case NOT_UPDATED:
      default:
        title = "";
        break;
    }

    return title;
  }

  /**
   * Method to reset this ticket's updated flag. This must be called explicitly.
   */
  public void resetUpdatedFlag()
  {
    setUpdatedFlag(new Integer(0));    
  }

  /**
   * Convenience method to check whether this ticket is "updated" (i.e., the
   * <code>updatedFlag()</code> of this ticket is set and the ticket has at least one client
   * note)
   * 
   * @return <code>boolean</code> value <code>true</code> if the <code>updatedFlag</code> attribute
   *         is <code>1</code> and the ticket has at least one client note
   */
  public boolean isUpdated()
  {
    // Stricter than isUpdatedFlagSet(): the flag must be exactly 1 and at least one client note
    // must exist.
    return new Integer(1).equals(updatedFlag()) && clientnotes().count() != 0;
  }

  /* BEGIN CODE SEGMENT: statustype */
  public StatusType statustype()
  {
    // A missing status reads as the preference's open status, so callers never see a null status
    // as long as a preference is available.
    StatusType value = (StatusType) storedValueForKey("statustype");
    // Assume open if status not set
    if (value == null)
    {
      value = preference().statusTypeOpen();
    }

    return value;
  }

  /**
   * Every status change records the elapsed work minutes and restarts the interval, even when the
   * new status equals the old one. The first-response check and the tally are skipped when there
   * is no subscriber, because the preference and the default business zone are reached through it.
   */
  public void setStatustype(StatusType value)
  {
    NSTimestamp statusUpdateTime = new NSTimestamp();

    // Set the first response date the first time the status is changed to something other than
    // the preference's open status
    if (firstResponseDate() == null && subscriber() != null)
    {
      StatusType openStatusTypePref = preference().statusTypeOpen();

      // A first response is any change away from the preference's open status. If no open status
      // is configured, any non-null status counts. Otherwise a null status also counts, since it
      // differs from the open one.
      if (openStatusTypePref == null && value != null ||
          openStatusTypePref != null && !MDSUtils.eoEqualsEo(openStatusTypePref, value))
      {
        setAndLogFirstResponseDate(statusUpdateTime);
      }
    }

    // Recalculate total work minutes to date based on times working
    if (subscriber() != null)
    {
      // Get the time in work minutes since the last update and add that to the
      // current status type's total time
      long workMinutesSinceLastUpdate = workMinutesSinceLastUpdate();

      // Credits the work minutes spent in the outgoing status to that status's TicketStatusTime
      // row, creating the row if it is missing. Example: a status set at 09:00 and changed again
      // at 11:30, all within working hours, adds 150 minutes to the earlier status.
      _addMinutesToStatusTimesListForStatusType(workMinutesSinceLastUpdate, statustype());

      // Update the ticket time as of last update with the sum of work minutes to-date
      // in countable status times
      setTicketTimeAsOfLastUpdate(new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate()));
    }

    // Order matters here. The first-response check and the minute tally above run while
    // statustype() still returns the old status, so the minutes since the last status change are
    // credited to the status being left. Storing the new status first would credit them to the new
    // one. Setting lastStatusUpdateTime before the tally would make the interval zero.
    takeStoredValueForKey(value, "statustype");

    // Update the last status update date to the new time
    setLastStatusUpdateTime(statusUpdateTime);
  }

  private void _addMinutesToStatusTimesListForStatusType(long minutes, StatusType statusType)
  {
    // The first status time row whose status equals the given one is used. A missing row is
    // created and linked both ways before minutes are added to it.
    TicketStatusTime statusTimeForStatusType = null;

    // Locate the correct relationship (joining entity)
    NSArray ticketStatusTimes = ticketStatusTimes();
    if (ticketStatusTimes != null)
    {
      for (Enumeration statusTimesEnum = ticketStatusTimes().objectEnumerator(); statusTimesEnum.hasMoreElements();)
      {
        TicketStatusTime aStatusTime = (TicketStatusTime) statusTimesEnum.nextElement();

        if (aStatusTime.statusType().equals(statusType))
        {
          statusTimeForStatusType = aStatusTime;
          break;
        }
      }
    }

    // Check for existence of the correct object; create if necessary
    if (statusTimeForStatusType == null)
    {
      _logger.info("Could not find TicketStatusTime object for status type: " +
                                              (statusType == null ? null : statusType.statusTypeName()) +
                                              " in Ticket " + this.jobTicketId() + ". Creating...");

      // Create a new object
      EOEditingContext ec = editingContext();
      statusTimeForStatusType = (TicketStatusTime) EOUtilities.createAndInsertInstance(ec, "TicketStatusTime");

      // Add the object to the appropriate relationship
      addObjectToBothSidesOfRelationshipWithKey(statusTimeForStatusType, "ticketStatusTimes");

      // Set its statusType
      statusTimeForStatusType.setStatusType(statusType);
    }

    // Add that many minutes to the appropriate status time
    statusTimeForStatusType.addMinutesToTotalTime(minutes);
  }

  /** Returns the first response date */
  public NSTimestamp firstResponseDate()
  {
    return (NSTimestamp) storedValueForKey("firstResponseDate");
  }

  /**
   * Returns the number of work minutes (using a <code>WorkCalendar</code> instance initialized with
   * the tech's <code>BusinessZone</code>) between the report date and the
   * <code>firstResponseDate()</code>, or <code>null</code> if the ticket has no first response
   * date.
   * 
   * @return a number representing the time (in minutes) between the report date of the job
   *         ticket and the first response date
   */
  public Number firstResponseTime()
  {
    Number firstResponseTime = null;

    NSTimestamp firstResponseDate = firstResponseDate();
    if (firstResponseDate != null)
    {
      // Measured in work minutes from the report date, in the tech's zone.
      WorkCalendar workCalendar =
          techBusinessZone().newWorkCalendarForTimestamp(reportDate());
      firstResponseTime = new Long(workCalendar.minutesOfWorkTimeUntilDate(firstResponseDate));
    }

    return firstResponseTime;
  }

  /**
   * Sets the first response date value for the job ticket and logs the value in the ticket's
   * history by creating a history entry.
   * 
   * @param value The first response date
   */
  public void setAndLogFirstResponseDate(NSTimestamp value)
  {
    setFirstResponseDate(value);
    String dateStr = techBusinessZone().dateTimeFormatter(true).format(value);
    // The history entry is written even if setFirstResponseDate() keeps an earlier date.
    // setStatustype() calls this only while the date is still null.
    createHistoryEntry(editingContext(), "Set 1st-Response Date to " + dateStr, null);
  }

  /**
   * Sets the job tickets first response date, if there is currently no first response date value
   * specified.
   * 
   * @param value The first response date
   */
  public void setFirstResponseDate(NSTimestamp value)
  {
    // Only set the first response date if it is not already set
    if (firstResponseDate() == null)
    {
      // Only the first value sticks. setForcedFirstResponseDate() replaces an existing one.
      _logger.info("Setting first response date for ticket " + jobTicketId() +
                    " to " +
                    (value == null ? "null" : techBusinessZone().dateTimeFormatter()
                                                   .format(value)));
      takeStoredValueForKey(value, "firstResponseDate");
    }
  }

  /**
   * Sets the first response date unconditionally, even if one is already set.
   * 
   * @param value The value to set to the object for the <code>firstResponseDate</code> property.
   */
  public void setForcedFirstResponseDate(NSTimestamp value)
  {
    takeStoredValueForKey(value, "firstResponseDate");
  }

  /**
   * Gets the first response date.
   * 
   * @return The first response date (simple getter)
   */
  public NSTimestamp forcedFirstResponseDate()
  {
    return firstResponseDate();
  }

  /* BEGIN relationship to times that the job ticket was in each possible status */
  public NSArray ticketStatusTimes()
  {
    return (NSArray) storedValueForKey("ticketStatusTimes");
  }

  public void setTicketStatusTimes(NSMutableArray value)
  {
    takeStoredValueForKey(value, "ticketStatusTimes");
  }

  public void addToTicketStatusTimes(TicketStatusTime object)
  {
    NSMutableArray array = (NSMutableArray) ticketStatusTimes();
    willChange();
    array.addObject(object);
  }

  public void removeFromTicketStatusTimes(TicketStatusTime object)
  {
    NSMutableArray array = (NSMutableArray) ticketStatusTimes();
    willChange();
    array.removeObject(object);
  }

  /**
   * Returns the time of the ticket's last status type update or, if the property has not yet been
   * set, the job ticket report date.
   * 
   * @return NSTimestamp of the last status type update time
   */
  public NSTimestamp lastStatusUpdateTime()
  {
    NSTimestamp lastStatusUpdateTime = (NSTimestamp) storedValueForKey("lastStatusUpdateTime");

    if (lastStatusUpdateTime == null)
    {
      lastStatusUpdateTime = reportDate();
    }

    return lastStatusUpdateTime;
  }

  /**
   * Sets the last status type update time.
   * 
   * @param value The last status update time
   */
  public void setLastStatusUpdateTime(NSTimestamp value)
  {
    takeStoredValueForKey(value, "lastStatusUpdateTime");
  }

  /**
   * Returns the job ticket's accumulated open minutes as of the last status update, computed from
   * the countable status times. To obtain the minutes as of now, use <code>openMinutes()</code>.
   * 
   * @return The total time of countable status times as of the ticket's last update time
   */
  public Number ticketTimeAsOfLastUpdate()
  {
    // Summed from the status time rows on each call.
    return new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate());
  }

  /**
   * Sets the value for <code>ticketTimeAsOfLastUpdate</code>.
   * 
   * @param value The total accumulated open minutes
   */
  public void setTicketTimeAsOfLastUpdate(Number value)
  {
    takeStoredValueForKey(value, "ticketTimeAsOfLastUpdate");
  }

  private Date _lastOpenMinutesCalculation = null;
  private long _openMinutes = 0L;

  /**
   * Gets the job ticket's open work minutes: the minutes in countable status times as of the last
   * update, plus the work minutes since the last update if the current status counts time.
   * 
   * @return The ticket's accumulated open time (in minutes)
   */
  public long openMinutes()
  {
    // Only recalculated if more than 30 seconds have passed since the last calculation
    long timeSinceLastCalculation =
        (new Date().getTime()) -
            (_lastOpenMinutesCalculation == null ? 0L : _lastOpenMinutesCalculation.getTime());

    // The result is cached for 30 seconds. Example: computed at 10:00:00, calls up to 10:00:30
    // return the cached value and a call at 10:00:31 recomputes. A null timestamp makes the
    // elapsed time the whole epoch, so the first call always computes. validateForSave() clears
    // the timestamp so a save forces a fresh value.
    if (timeSinceLastCalculation > (30 * 1000L) /* e.g. 30 seconds in milliseconds */)
    {
      // The ticket's open minutes are defined as...
      // (open minutes since last update) + (total time spent in all 'countable' status types up to
      // last update)
      _openMinutes = ticketTimeAsOfLastUpdate().longValue();

      // Add minutes since the last update if in a countable status
      if (statustype().isCountingTime())
      {
        // Only a status that counts time adds the current open interval. For a non-counting status
        // the total stays at the value fixed at the last status change.
        _openMinutes += workMinutesSinceLastUpdate();
      }

      _lastOpenMinutesCalculation = new Date();
    }

    return _openMinutes;
  }

  /**
   * Client cancellation policies. They match the preference values switched on in
   * clientCancelPermitted().
   */
  public static final int ALWAYS = 0;
  public static final int UNTIL_TECH_ASSIGNMENT = 1;
  public static final int UNTIL_FIRST_TECH_NOTE = 2;
  public static final int NEVER = 3;

  /**
   * Returns a string representing the job ticket open time, formatted by the work calendar's
   * <code>minutesToPrettyString()</code>.
   * 
   * @return the open time as a string
   */
  public String openTime()
  {
    long openMinutes = openMinutes();
    String str = workCalendar().minutesToPrettyString(openMinutes);

    _logger.debug("JobTicket.openTime(): Ticket " + jobTicketId() + " open minutes = " +
                  openMinutes + " (" + str + ")");

    return str;
  }

  /**
   * Gets the number of work minutes since the last status update time as of now.
   * 
   * @return long value of work minutes since the last status update time
   */
  public long workMinutesSinceLastUpdate()
  {
    // Default return value
    long workMinutesSinceLastUpdate = 0;

    // Calculate total work minutes elapsed
    WorkCalendar startCalendar =
        workCalendarForDate(lastStatusUpdateTime());
    // Counted from lastStatusUpdateTime(), which falls back to the report date for a ticket whose
    // status was never changed.
    workMinutesSinceLastUpdate = startCalendar.minutesOfWorkTimeUntilDate(new Date());

    return workMinutesSinceLastUpdate;
  }

  /**
   * Returns the status time totaled from all countable status times, correct as of the time the
   * ticket's status was last changed. To obtain the total minutes as of now, see
   * {@link #openMinutes()} instead.
   * 
   * @return <code>long</code> value representing the total minutes in countable status times
   */
  public long totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate()
  {
    long totalWorkMinutes = 0;

    // Sum up all minutes in countable status times
    NSArray ticketStatusTimes = ticketStatusTimes();
    if (ticketStatusTimes != null)
    {
      for (Enumeration statusTimesEnum = ticketStatusTimes.objectEnumerator(); statusTimesEnum.hasMoreElements();)
      {
        TicketStatusTime aStatusTime = (TicketStatusTime) statusTimesEnum.nextElement();

        // Only rows whose status has countTime 1 are summed. Time in other statuses is still
        // tallied per status but left out here.
        if (new Integer(1).equals(aStatusTime.statusType().countTime()))
        {
          // This is a countable status time (based on the check above)
          totalWorkMinutes += aStatusTime.totalTimeAsOfLastUpdate().longValue();
        }
      }
    }

    return totalWorkMinutes;
  }

  /**
   * Get this job ticket's SurveyResponse entity.
   * 
   * @return null if no survey response has been given or the SurveyResponse entity given.
   */
  public SurveyResponse surveyResponse()
  {
    return (SurveyResponse) storedValueForKey("surveyResponse");
  }

  public void setSurveyResponse(SurveyResponse value)
  {
    takeStoredValueForKey(value, "surveyResponse");
  }

  /**
   * Ascertains whether a survey is defined for this job ticket.
   * 
   * @return true if this job ticket has a survey to be given by the user
   */
  public boolean isSurveyDefined()
  {
    return survey() != null;
  }

  /**
   * Checks to see if the survey has been completed for this ticket.
   * 
   * @return True if the user has completed the survey
   */
  public boolean isSurveyCompleted()
  {
    boolean completed = false;
    if (surveyResponse() != null && surveyResponse().responseDate() != null)
    {
      completed = true;
    }

    return completed;
  }

  /**
   * Checks to see if the survey for this ticket is currently available to the users of the help
   * desk.
   * 
   * @return true if a survey is defined, the ticket is eligible, the survey is not completed and
   *         the ticket is closed
   */
  public boolean isSurveyTakeable()
  {
    // All four conditions must hold, so a survey becomes takeable only on a closed ticket that was
    // made eligible when it closed.
    return (isSurveyDefined() && isEligibleForSurveyBoolean() && !isSurveyCompleted() && isClosed());
  }

  /**
   * Finds the current survey for this ticket. The survey used is based on the following order ...
   * <ol>
   * <li>Returns null if there is no problem type or the problem type has surveys disabled.</li>
   * <li>Else if problem type has survey defined, that survey is returned (or null if it is the
   * "no survey" survey)</li>
   * <li>Else the preference default survey is returned</li>
   * </ol>
   * 
   * @return The survey object to display to the client at ticket close.
   */
  public Survey survey()
  {
    // Find the problem type and
    // the corresponding survey.

    ProblemType problemType = problemtype();
    Survey survey = null;

    // Check that the problem type exists and
    // that the suvey is not disabled for the problem type
    if (problemType != null && !problemType.surveyDisabledBoolean())
    {
      // Use the survey set on the problem type first
      survey = problemType.survey();
      // A problem type that disables surveys yields null even when the preference has a default
      // survey. The NO_SURVEY marker is compared by identity.
      if (survey == null)
      {
        // If there is not one set on the problem type, use the preference default
        survey = preference().defaultSurvey();
      }
      else if (survey == Survey.NO_SURVEY())
      {
        // The problem type indicates no survey, so return null
        survey = null;
      }
    }

    return survey;
  }

  /**
   * Finds out if a ticket can be reopened by the client.
   * 
   * @return true if the preference allows it
   */
  public boolean canBeReopened()
  {
    return new Integer(1).equals(preference().ticketReopenEnabled());
  }

  /**
   * Gets the reply-to address, based on the technician group for this ticket's problem type. If the
   * tech group has an enabled e-mail account and ticket replies are allowed, the tech group's
   * ticket e-mail address is used. Otherwise, the default reply-to address is used.
   * 
   * @return an InternetAddress for setting a mail message's 'reply-to' field, or <code>null</code>
   *         if an error occurs at runtime
   */
  public InternetAddress replyToInternetAddress()
  {
    InternetAddress replyToAddress;
    final Preference preference = preference();
    TechGroup techGroup = techGroup();

    // If there is no tech group or that tech group has no enabled e-mail account, or if
    // there are no ticket replies allowed, use the default reply-to email
    if (techGroup == null ||
        techGroup.emailAccountCreatedIfNecessary().emailEnabledBoolean() == false ||
        preference.allowTicketRepliesBoolean() == false)
    {
      // Use standard reply-to
      replyToAddress = preference.replyToInternetAddress();
    }
    else
    {
      // Otherwise, use the tech group's ticket e-mail address
      String replyToEmail = techGroup.emailAccountCreatedIfNecessary().mailTicketsEmail();
      try
      {
        replyToAddress =
            new InternetAddress(replyToEmail, techGroup.name(), preference.charset());
      }
      catch (UnsupportedEncodingException e)
      {
        // Return null if there was a runtime error creating the reply-to address
        _logger.error("JobTicket.replyToInternetAddress: Could not create InternetAddress", e);
        // Callers must allow for a null address when the charset is not supported.
        replyToAddress = null;
      }
    }

    return replyToAddress;
  }

  /**
   * Gets a boolean value to determine if the job ticket should be taxable or not.
   * 
   * @return boolean value for isTaxFree, which is determined by the underlying database value
   */
  public boolean isTaxFreeBoolean()
  {
    return new Integer(1).equals(isTaxFree());
  }

  public Number isTaxFree()
  {
    return (Number) storedValueForKey("isTaxFree") == null ? new Integer(0) : (Number) storedValueForKey("isTaxFree");
  }

  public void setIsTaxFree(Number value)
  {
    takeStoredValueForKey(value, "isTaxFree");
  }

  /**
   * Checks if the client currently has ticket cancellation permission from the ticket.
   * 
   * @return boolean value: true if cancellation is permitted, false if not
   */
  public boolean clientCancelPermitted()
  {
    boolean clientCanCancel;

    // The preference values match UNTIL_TECH_ASSIGNMENT (1), UNTIL_FIRST_TECH_NOTE (2) and NEVER
    // (3). 0 and any unknown value allow cancelling.
    switch (preference().enableTktCancellationByClient().intValue())
    {
      case UNTIL_TECH_ASSIGNMENT:
        // Until assigned
        clientCanCancel = !isAssigned();
        break;
      case UNTIL_FIRST_TECH_NOTE:
        // Until a tech note exists
        clientCanCancel = MDSUtils.isEmptyOrNullArray(technotes());
        break;
      case NEVER:
        // Never
        clientCanCancel = false;
        break;
      default:
        clientCanCancel = true;
    }

    return clientCanCancel;
  }

  public Boolean assigningNewEntity()
  {
    return assigningNewEntity;
  }

  public void setAssigningNewEntity(Boolean newAssigningNewEntity)
  {
    assigningNewEntity = newAssigningNewEntity;
  }

  /**
   * Gets the value of the job ticket's <code>serviceTimeEnabled</code> attribute, or 0 if it is not
   * set.
   * 
   * @return the <code>serviceTimeEnabled</code> value
   */
  public Number serviceTimeEnabled()
  {
    return (Number) storedValueForKey("serviceTimeEnabled") == null ? new Integer(0)
                                                                   : (Number) storedValueForKey("serviceTimeEnabled");
  }

  public void setServiceTimeEnabled(Number value)
  {
    takeStoredValueForKey(value, "serviceTimeEnabled");
  }

  /**
   * Gets a boolean value depending on whether the location for this ticket has service
   * time blocks.
   * 
   * @return <code>true</code> if the current location has service time blocks
   */
  public boolean locationHasTimeBlocks()
  {
    return location() != null && location().hasServiceTimeBlocks();
  }

  /**
   * Gets a boolean value to determine if the service time functionality is enabled for this ticket
   * 
   * @return boolean value for isServiceTimeEnabled, which is determined by the underlying database
   *         value
   */
  public boolean serviceTimeEnabledBoolean()
  {
    return new Integer(1).equals(serviceTimeEnabled());
  }

  /**
   * Returns a string representation of this ticket's solution notes. If there are one or more
   * solution notes, the string returned displays each note preceeded with the tech's first initial
   * and last name. Otherwise, if there are no solutions notes, <code>null</code> is returned.
   * 
   * @return <code>String</code> of one or more solution notes, or <code>null</code> if no tech
   *         notes are set as solutions
   */
  public String _solutionNotesString(boolean isHtml)
  {
    NSArray techNotesWithSolution = techNotesWithSolution();

    if (techNotesWithSolution == null || techNotesWithSolution.count() == 0)
      return null;

    NSMutableArray solutions = new NSMutableArray();

    // Format each note as "Tech name: note" for each solution note
    for (Enumeration enumerator = techNotesWithSolution.objectEnumerator(); enumerator.hasMoreElements();)
    {
      TechNote aNote = (TechNote) enumerator.nextElement();

      // Every solution note needs an assigned tech, since the tech's name prefixes it.
      solutions.addObject((isHtml ? "<b>" : "") + aNote.clientTech().firstInitialAndLastName() +
                     ": " + (isHtml ? "</b>" : "") + aNote.noteText());
    }

    // Return the list, separated by two line breaks
    return solutions.componentsJoinedByString(isHtml ? "<br><br>" : "\n\n");
  }

  /**
   * Gets a string representation of all the solutions notes for this job ticket in HTML
   * format.
   * 
   * @return <code>String</code> containing the solution notes for the selected job ticket (formatted using HTML line
   *         breaks) or <code>null</code> if there are no solution notes.
   */
  public String solutionNotesHtml()
  {
    return _solutionNotesString(true);
  }

  /**
   * Gets a string representation of all the solutions notes for this job ticket.
   * 
   * @return <code>String</code> containing the solution notes for the selected job ticket (separated by blank
   *         lines) or <code>null</code> if there are no solution notes.
   */
  public String solutionNotesText()
  {
    return _solutionNotesString(false);
  }

  /**
   * Gets the HTML solution notes, truncated to the first 80 characters followed by "..." if they
   * are longer than 81 characters.
   * 
   * @return <code>String</code> containing the possibly truncated solution notes for this ticket
   */
  public String shortSolutionNotesHtml()
  {
    String notes = solutionNotesHtml();

    if (notes != null)
    {
      // Notes up to 81 characters are returned whole. Longer ones keep the first 80 characters and
      // get '...' appended.
      if (notes.length() > 81)
        return notes.substring(0, 80) + "...";
    }

    return notes;
  }

  /**
   * Gets the appropriate ordered list of notes (all notes, the notes visible to the client, or just
   * the solution notes) to be displayed on print views according to the current preference.
   * 
   * @return the appropriate array of notes to view on a print view
   */
  public NSArray printViewNotes()
  {
    // Preference values: 0 gives all notes, 1 the notes visible to the client, 2 solution notes
    // only. Anything else shows all notes.
    NSArray notes;

    // Determine appropriate note visibility based on the
    // preference
    switch (preference().printNoteVisibility().intValue())
    {
      case 0:
        notes = sortedNotes();
        break;
      case 1:
        notes = sortedNotesForClient();
        break;
      case 2:
        notes = _notesSortedByDateOrderedByPreference(techNotesWithSolution());
        break;
      default:
        notes = sortedNotes(); // treat unknown preferences as "all"
    }

    return notes;
  }

  /**
   * Gets the notes to display on a customer invoice. If the preference's print note visibility is
   * set to solution notes, the tech notes marked as a solution are used; otherwise, the notes
   * visible to the client are used. The notes are sorted as per the preference.
   * 
   * @return an <code>NSArray</code> of notes to display on customer invoices
   */
  public NSArray invoiceNotes()
  {
    // Only the solution-notes setting (2) changes invoices. Every other value, 0 included, prints
    // only client-visible notes, so hidden notes never reach an invoice.
    NSArray notes;

    // Determine appropriate note visibility based on the
    // preference
    switch (preference().printNoteVisibility().intValue())
    {
      case 2:
        notes = techNotesWithSolution();
        break;
      default:
        notes = notesVisibleToClient();
    }

    // Sort and return notes using the preference
    return _notesSortedByDateOrderedByPreference(notes);
  }

  public Number isPrivate()
  {
    return (Number) storedValueForKey("isPrivate") == null ? new Integer(0)
                                                          : (Number) storedValueForKey("isPrivate");
  }

  public void setIsPrivate(Number value)
  {
    takeStoredValueForKey(value, "isPrivate");
  }

  /**
   * Gets a string representation of the job ticket escalation type.
   * 
   * @return the escalation type, or <code>null</code>
   */
  public String escalationType()
  {
    // Check for escalation (and an assigned client tech) first
    if (isEscalated() && clientTech() != null)
    {
      // The assigned tech can be one of three things:
      // 1. The tech group manager
      // 2. The location group manager
      // 3. The problem type's lead tech

      if (clientTech().equals(techGroupManager()))
        return "Tech Group Manager";
      else if (clientTech().equals(locationGroupManager()))
        return "Location Group Manager";
      else if (clientTech().equals(problemtype().client()))
        return "Lead Tech";
      else
        return null;
    }
    else
      return null;
  }

  /**
   * Gets the job ticket escalation level.
   * 
   * @return the escalation level
   */
  public Number escalationLevel()
  {
    return (Number) storedValueForKey("escalationLevel") == null ? new Integer(0)
                                                                 : (Number) storedValueForKey("escalationLevel");
  }

  /**
   * Sets the job ticket escalation level.
   * 
   * @param value the escalation level
   */
  public void setEscalationLevel(Number value)
  {
    takeStoredValueForKey(value, "escalationLevel");
  }

  /**
   * Instance (non-entity) variable to track escalation via property setters/getters.
   */
  protected boolean isEscalated;

  /**
   * Escalated property setter.
   * 
   * @param newIsEscalated true if this job ticket has been escalated
   */
  public void setIsEscalated(boolean newIsEscalated)
  {
    // Held only in memory and never stored, unlike escalationLevel.
    isEscalated = newIsEscalated;
  }

  /**
   * Escalated property getter.
   * 
   * @return true if this job ticket has been escalated.
   * @see #escalationType()
   */
  public boolean isEscalated()
  {
    return isEscalated;
  }

  /**
   * The tech group level for this job ticket.
   * 
   * @return the tech group level responsible for the ticket
   */
  public TechGroupLevel techGroupLevel()
  {
    return (TechGroupLevel) storedValueForKey("techGroupLevel");
  }

  public void setTechGroupLevel(TechGroupLevel value)
  {
    takeStoredValueForKey(value, "techGroupLevel");
  }

  public Number sendBccEmail()
  {
    // Private ticket: suppress e-mail
    if (new Integer(1).equals(isPrivate()))
      return new Integer(0);

    // No default is applied, so for a ticket that is not private a null stored value is returned
    // as null.
    return (Number) storedValueForKey("sendBccEmail");
  }

  public void setSendBccEmail(Number value)
  {
    takeStoredValueForKey(value, "sendBccEmail");
  }

  public void setBccAddresses(String value)
  {
    takeStoredValueForKey(value, "bccAddresses");
  }

  public String bccAddresses()
  {
    return (String) storedValueForKey("bccAddresses");
  }

  public Number sendLevelTechEmail()
  {
    return (Number) storedValueForKey("sendLevelTechEmail");
  }

  public void setSendLevelTechEmail(Number value)
  {
    takeStoredValueForKey(value, "sendLevelTechEmail");
  }

  public boolean sendLevelTechEmailBoolean()
  {
    return new Integer(1).equals(sendLevelTechEmail());
  }

  public void setSendLevelTechEmailBoolean(boolean value)
  {
    setSendLevelTechEmail(new Integer(value ? 1 : 0));
  }

  public Number sendGroupMgrEmail()
  {
    return (Number) storedValueForKey("sendGroupMgrEmail");
  }

  public void setSendGroupMgrEmail(Number value)
  {
    takeStoredValueForKey(value, "sendGroupMgrEmail");
  }

  public boolean sendGroupMgrEmailBoolean()
  {
    return new Integer(1).equals(sendGroupMgrEmail());
  }

  public void setSendGroupMgrEmailBoolean(boolean value)
  {
    setSendGroupMgrEmail(new Integer(value ? 1 : 0));
  }

  public boolean hasTechGroupLevel()
  {
    // Manager and lead-tech levels do not count as a tech group level here.
    return techGroupLevel() != null && !techGroupLevel().isManagerLevel()
           && !techGroupLevel().isLeadTechLevel();
  }
}
