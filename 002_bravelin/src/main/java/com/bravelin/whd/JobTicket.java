/*
 * Models a help-desk job ticket as a WebObjects enterprise object whose persistent attributes are
 * read and written through storedValueForKey and takeStoredValueForKey, with many unset values
 * falling back to the subscriber's Preference. Due dates and remaining due hours come from a
 * WorkCalendar built from the preference's time zone and business hours. Open time is accumulated
 * per status in TicketStatusTime rows each time setStatustype runs, so status changes must go
 * through that setter. assignJob and escalateJob choose the assigned tech, while sendEmail and
 * escalateJob build a user-facing message that callers read afterwards through message(). Billing
 * totals are summed from tech notes and parts with key-path aggregates.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Custom field work for CustomFieldsContainer is handed to a lazily built CustomFieldHandler. The
 * plain instance fields below live only in memory, while ticket data goes through the record's
 * stored values.
 */
public class JobTicket extends MDSGenericRecord implements CustomFieldsContainer
{
    protected static Logger _logger = LoggerUtils.getLogger(JobTicket.class);

    // mail preferences
    public static final int NO_MAIL = 0;
    /**
     * TECH_ONLY is chosen by mailPref() when only the tech send flag is 1. The two constants below
     * cover the client-only and both-flags cases, and sendEmail switches on all four values.
     */
    public static final int TECH_ONLY = 1;
    public static final int CLIENT_AND_LOCATION_SUPERVISOR = 2;
    public static final int TECH_CLIENT_AND_LOCATION_SUPERVISOR = 3;

    /**
     * Used only by reportDateTime(), with a fixed month/day/two-digit-year pattern plus time, so
     * its output ignores the preference's own dateTimeFormatter that displayStringForDate uses.
     */
    protected NSTimestampFormatter dateTime = new NSTimestampFormatter("%m/%d/%y %X");
    protected String reportDateTime;
    /**
     * Held in memory through parentType()/setParentType and childType()/setChildType; no other
     * method here reads either value.
     */
    protected ProblemType parentType;
    protected ProblemType childType;
    protected Integer mailPref;
    protected boolean hideUpdate; 
    protected String statusIcon;
    /**
     * Candidate OpenJob entries for load balancing. assignJob replaces this with a fresh array on
     * every call, addOpenJobsForTech fills it, and assignTechWithLoadBalance sorts it and picks
     * from it.
     */
    protected NSMutableArray openJobArray;
    /**
     * Text for the user describing what was mailed or escalated. sendEmail resets it to an empty
     * string and appends to it, while escalateJob overwrites it, so it reflects only the most
     * recent such call.
     */
    protected String message;
    protected Integer resetFlag;
    protected Client billingContact;
    public boolean surveyLinkVisible = true;
    /**
     * True from awakeFromInsertion until validateForSave completes, so it marks a record inserted
     * in this editing context but not yet validated for saving.
     */
    private boolean _isNew = false;
    private CustomFieldHandler _customFieldHandler = null;
    public PDFType aPDFType;
    public PDFType selectedPDFType;

    /**
     * Kept only in memory through its accessor pair; nothing in this class sets or reads it beyond
     * those accessors.
     */
    private boolean _needsAlertRepetitionFromAlertDaemon = false;
    /**
     * Cache for subscriber().preference(), filled on the first successful call to preference() and
     * reused on every later call.
     */
    protected Preference aPreference = null;

    // private worknotes: cache the time this was last calculated
    private Date _lastOpenMinutesCalculation = null;

    // private worknotes: cache whole minutes this ticket has been open (according to business hours)
    private long _openMinutes = 0L;
    
    
    /**
     * Runs once when a new ticket is inserted into an editing context. It clears the deleted flag,
     * stamps the report date with the current time and turns the due-date override off, so
     * dueDate() starts from the priority-based default.
     */
    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        // The report date set next is also the fallback for lastUpdated() and
        // lastStatusUpdateTime(), so open-time counting starts at insertion.
        setDeleted(new Integer(0));
        setReportDate(new NSTimestamp());
        setUseDueDateOverride(false);
        _isNew = true;
    }
    
    
    /**
     * super.validateForSave runs first, so if validation throws, _isNew stays true and the ticket
     * still reports itself as new.
     */
    public void validateForSave() 
    {
        super.validateForSave();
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
    
    
    /**
     * Built on first use and reused afterwards, so every custom field call on one ticket shares a
     * single handler.
     */
    public CustomFieldHandler customFieldHandler()
    {
        if (_customFieldHandler == null)
            {
                // Reads subscriber().preference() directly rather than preference(), so the
                // subscriber must already be set before the first call.
                _customFieldHandler = new CustomFieldHandler(this, CustomField.TICKET_TYPE, subscriber().preference(),
                                                             Preference.customFieldDefsAttributeForType(CustomField.TICKET_TYPE));
            }
        return _customFieldHandler;
    }
    
    
    /**
     * Fetches through the model's JobTicketForId fetch specification with jobTicketId bound.
     * EOUtilities throws EOObjectNotAvailableException when nothing matches and
     * MoreThanOneException when several rows match, so a non-null ticket is returned only for
     * exactly one match.
     */
    public static JobTicket refreshedJobTicketForId(EOEditingContext ec, int jobTicketId) 
        throws EOObjectNotAvailableException, EOUtilities.MoreThanOneException
    {
        JobTicket ticket = null;
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(new Integer(jobTicketId), "jobTicketId");
        ticket = (JobTicket)EOUtilities.objectWithFetchSpecificationAndBindings
            (ec, "JobTicket", "JobTicketForId", bindings);
        
        return ticket;
    }
    
    
    //********************************************************************************************    
    //  PDF Related stuff...
    //********************************************************************************************
    
    public NSArray PDFOptionsList()
    { return PDFType.options(); }
    
    
    public String urlForTicketLogin()
    {
        // The login URL is built entirely by the preference, so this throws NullPointerException
        // if preference() comes back null.
        return preference().loginUrlForTicket(this);
    }


    public boolean needsAlertRepetitionFromAlertDaemon()
    {
        return _needsAlertRepetitionFromAlertDaemon;
    }


    public void setNeedsAlertRepetitionFromAlertDaemon(boolean flag)
    {
        _needsAlertRepetitionFromAlertDaemon = flag;
    }
    
    
    /**
     * Gives -1 for closed or cancelled tickets and for statuses with reminders disabled. Otherwise
     * it returns alertLevel(), which is 0 when no condition applies, so tickets that are outside
     * alerting sort below on-schedule ones.
     */
    public Number alertSortLevel()
    {
        Number sortLevel = new Integer(-1);
        
        if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
            {
                sortLevel = alertLevel();
            }
        return sortLevel;
    }
    
    
    /**
     * Evaluates the ticket's condition at the current moment. When Condition returns null the
     * level stays 0; otherwise it is the level of that condition's alert.
     */
    public Number alertLevel()
    {
        Number level = new Integer(0);
        Condition curCondition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
        
        if (curCondition != null)
            level = curCondition.alert().level();
        
        return level;
    }
    

    public boolean showDueDateOnCalendar()
    {
        // Only an Integer holding 1 counts as true; null and any other value read as false. The
        // setter below writes 1 or 0 to match.
        return new Integer(1).equals(showDueDateOnCalendarInteger());
    }


    public void setShowDueDateOnCalendar(boolean value)
    {
       setShowDueDateOnCalendarInteger( (value) ? new Integer(1) : new Integer(0) );
    }
    
    
    public Number showDueDateOnCalendarInteger()
    {
        return (Number)storedValueForKey("showDueDateOnCalendarInteger");
    }
    
    
    public void setShowDueDateOnCalendarInteger(Number value) 
    {
        takeStoredValueForKey(value, "showDueDateOnCalendarInteger");
    }
    
    
    public NSTimestamp workStartDate()
    {
        return (NSTimestamp)storedValueForKey("workStartDate");
    }


    public void setWorkStartDate(NSTimestamp value)
    {
        takeStoredValueForKey(value, "workStartDate");
    }


    public NSTimestamp workEndDate()
    {
        return (NSTimestamp)storedValueForKey("workEndDate");
    }


    public void setWorkEndDate(NSTimestamp value)
    {
        takeStoredValueForKey(value, "workEndDate");
    }


    /** @return returns WorkCalendar set to the given date, using the preference's time zone, weekend setting and business start/end times */
    public WorkCalendar workCalendarForDate(Date date)
    {
        WorkCalendar cal = new WorkCalendar();

        cal.setTimeZone(MDSUtils.calendarSafeTimeZone(preference().timeZoneObject()));

        cal.setTime(date);
        // Weekends count as work time only when the preference value is exactly 1; any other value
        // leaves them out.
        cal.setIncludeWeekends(preference().bizWeekendsIncluded().intValue() == 1);
        // Business start and end are passed as minute values, which the WorkCalendar uses for the
        // work-minute arithmetic in defaultDueDate, dueHours and workMinutesSinceLastUpdate.
        cal.setWorkTimeStartMinute(preference().bizStartTime().intValue());
        cal.setWorkTimeEndMinute(preference().bizEndTime().intValue());

        return cal;
    }


    /** @return returns WorkCalendar for the current date, configured from the preference's business hours */
    public WorkCalendar workCalendar()
    {
        // Every call builds a new calendar at the current time, so openTime() formats with the
        // preference's settings as they stand now.
        return workCalendarForDate(new Date());
    }


    public String defaultDueDateDisplayString()
    {
        // Shows the priority-based due date even when an override is active, since it calls
        // defaultDueDate() directly rather than dueDate().
        return displayStringForDate(defaultDueDate());
    }
    
    
    public String dueDateDisplayString()
    {
        // The date text is followed by "*" when the due-date override is in use, and by "
        // (Calendared)" when the calendar flag is set and a real due date exists. For example, an
        // overridden, calendared ticket reads "<date>* (Calendared)", and a ticket with no due
        // date reads "None".
        return new StringBuffer()
            .append(displayStringForDate(dueDate()))
            .append( (useDueDateOverride())? "*" : "")
            .append( (showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture))? " (Calendared)" : "")
            .toString();
    }


    public String dueDateSearchDisplayString()
    {
        // Same as dueDateDisplayString but without the calendar suffix, so search results only
        // mark overrides.
        return new StringBuffer()
            .append(displayStringForDate(dueDate()))
            .append( (useDueDateOverride())? "*" : "")
            .toString();
    }
    
    
    public String calendarIcon()
    {
        // Returns the calendar icon under the same test that adds " (Calendared)"; otherwise it
        // returns the invisible placeholder image, so the layout keeps its space.
        return (showDueDateOnCalendar() && dueDate() != null && !dueDate().equals(NSTimestamp.DistantFuture))?
            "/helpdesk/ical_inline.gif" : "/helpdesk/invisible.gif";
    }
    

    public String displayStringForDate(NSTimestamp date)
    {
        String text = null;

        // Both null and the DistantFuture marker mean "no due date" across this class, so each one
        // renders as "None" instead of a formatted far-future date.
        if (date == null || date.equals(NSTimestamp.DistantFuture))
            {
                text = "None";
            }
        else
            {
                // Formatting uses the subscriber's preference, so the output follows that
                // preference's date-time pattern and time zone.
                text = preference().dateTimeFormatter().format(date);
            }
        return text;
    }


    public NSTimestamp defaultDueDate()
    {
        // DistantFuture is the result when the priority gives no due hours, which dueDate() and
        // dueHours() then treat as "no due date".
        NSTimestamp dueDate = NSTimestamp.DistantFuture;
        // The calendar starts at the report date, so the due date is measured in work time from
        // when the ticket was opened, not from now.
        WorkCalendar ticketOpenCal = workCalendarForDate(reportDate());
        Number dueHours = prioritytype().dueHoursBasedOnTicketStartDate(reportDate());

        if (dueHours != null)
            {
                // Hours become minutes before being handed to the calendar; for example, a
                // priority with 4 due hours asks for the date 240 work minutes after the report
                // date.
                dueDate = new NSTimestamp(ticketOpenCal.dateForWorkMinutesAhead(dueHours.intValue() * 60));
            }
        return dueDate;
    }

    /**
     * An active override wins over the priority default. Whichever source is used, null is
     * replaced by DistantFuture, so callers never receive null.
     */
    public NSTimestamp dueDate()
    {
        NSTimestamp dueDate = null;

        if (useDueDateOverride())
            {
                dueDate = dueDateOverride();
            }
        else
            {
                dueDate = defaultDueDate();
            }
        
        // Reached when the override is on but no override date was stored; the ticket then counts
        // as having no due date instead of falling back to the default.
        if (dueDate == null)
            {
                dueDate = NSTimestamp.DistantFuture;
            }
        return dueDate;
    }

    
    public NSTimestamp displayDueDate()
    {
        // Compares by identity with the DistantFuture constant that dueDate() substitutes, and
        // returns null so pages can leave the field blank.
        return (dueDate() == NSTimestamp.DistantFuture)? null : dueDate();
    }


    public boolean dueDateIsDistantFuture()
    {
        // Uses the same identity test as displayDueDate, so both agree on which tickets have no
        // due date.
        return dueDate() == NSTimestamp.DistantFuture;
    }


    public boolean useDueDateOverride()
    {
        // Only an Integer holding 1 turns the override on. Insertion stores 0, and the setter
        // writes 1 or 0.
        return new Integer(1).equals(useDueDateOverrideInteger());
    }
    
    
    public void setUseDueDateOverride(boolean value)
    {
        setUseDueDateOverrideInteger( (value)? new Integer(1) : new Integer(0) );
    }
    
    
    public Number useDueDateOverrideInteger()
    {
        return (Number)storedValueForKey("useDueDateOverrideInteger");
    }
    
    
    public void setUseDueDateOverrideInteger(Number value)
    {
        takeStoredValueForKey(value, "useDueDateOverrideInteger");
    }
    
    
    public NSTimestamp dueDateOverride()
    {
        return (NSTimestamp)storedValueForKey("dueDateOverride");
    }
    
    
    public void setDueDateOverride(NSTimestamp value)
    {
        takeStoredValueForKey(value, "dueDateOverride");
    }
    
    
    /**
     * Adds travel and job minutes, counting a missing value as zero; for example, 30 travel
     * minutes plus 45 job minutes gives 75.
     */
    public Number totalTimeInMinutes()
    {
        int travelTime = ( (travelTime() == null)? 0 : travelTime().intValue() );
        int jobTime = ( (jobTime() == null)? 0 : jobTime().intValue() );
        
        return new Integer(travelTime + jobTime);
    }
    
    
    /**
     * Almost every fallback getter and calendar method depends on this value, so a null result
     * here shows up as NullPointerException in those callers.
     */
    public Preference preference()
    {
        if (aPreference == null)
            {
                // A ticket without a subscriber raises NullPointerException on this call. It is
                // logged with the ticket id, and aPreference stays null, so the next call tries
                // the lookup again.
                try 
                    {
                        aPreference = subscriber().preference();
                    }
                catch (NullPointerException e)
                    {
                        StringBuffer msg = new StringBuffer();
                        msg.append("ERROR: Unable to get preference for job ticket: ");
                        msg.append(jobTicketId());
                        msg.append("\n");
                        
                        _logger.error(msg.toString(), e);
                    }
            }

        if (aPreference == null)
            {
                // Logged on every call that still ends with no preference. The freshly created
                // Exception only supplies a stack trace showing the caller; nothing is thrown.
                _logger.error("ERROR: Got null preference in JobTicket.preference()", new Exception("STACK TRACE"));
            }
        return aPreference;
    }
    
    
    public Number sendCarbonCopy()
    {
        return (Number)storedValueForKey("sendCarbonCopy");
    }


    public void setSendCarbonCopy(Number value)
    {
        takeStoredValueForKey(value, "sendCarbonCopy");
    }


    /**
     * A stored null means "use the subscriber's default", so the preference decides until a
     * per-ticket value is written. mailPref() reads this to choose recipients.
     */
    public Number sendClientEmail()
    {
        return ((Number)storedValueForKey("sendClientEmail") == null)? 
            preference().defaultSendClientEmail() :
            (Number)storedValueForKey("sendClientEmail");
    }


    public void setSendClientEmail(Number value)
    {
        takeStoredValueForKey(value, "sendClientEmail");
    }


    public Number sendTechEmail()
    {
        // Same fallback as sendClientEmail, using the preference's default for tech mail.
        return ((Number)storedValueForKey("sendTechEmail") == null)? 
            preference().defaultSendTechEmail() :
            (Number)storedValueForKey("sendTechEmail");
    }


    public void setSendTechEmail(Number value)
    {
        takeStoredValueForKey(value, "sendTechEmail");
    }


    public NSTimestamp lastReminderDate()
    {
        return (NSTimestamp)storedValueForKey("lastReminderDate");
    }


    public void setLastReminderDate(NSTimestamp value)
    {
        takeStoredValueForKey(value, "lastReminderDate");
    }


    public NSTimestamp statusRedNotificationDate()
    {
        return (NSTimestamp)storedValueForKey("statusRedNotificationDate");
    }


    public void setStatusRedNotificationDate(NSTimestamp value) 
    {
        takeStoredValueForKey(value, "statusRedNotificationDate");
    }
    
    
    public NSTimestamp statusYellowNotificationDate()
    {
        return (NSTimestamp)storedValueForKey("statusYellowNotificationDate");
    }
    
    
    public void setStatusYellowNotificationDate(NSTimestamp value) 
    {
        takeStoredValueForKey(value, "statusYellowNotificationDate");
    }


    //  History Entry
    
    public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user) 
    {
        // Stamps the entry with the current time.
        createHistoryEntry(ec, note, user, new NSTimestamp());
    }


    public void createHistoryEntry(EOEditingContext ec, String note, HelpdeskUser user, NSTimestamp date)
    {
        HistoryEntry aHistoryEntry = new HistoryEntry();
        // The entry is inserted into the editing context before any relationship is set, so the
        // link made at the end joins two objects in the same context.
        ec.insertObject(aHistoryEntry);
        aHistoryEntry.setEntryText(note);
        aHistoryEntry.setDate(date);
        
        // Only Tech and Client users are attributed. A null user or any other HelpdeskUser type
        // leaves the entry with neither a tech nor a client.
        if (user != null && user instanceof Tech)
            {
                aHistoryEntry.setTech((Tech)user);
            }
        else if (user != null && user instanceof Client) 
            {
                aHistoryEntry.setClient((Client)user);
            }

        // Sets both sides at once, so the entry appears in this ticket's historyentries without a
        // separate add call.
        aHistoryEntry.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
    }


    //  Client Note


    public void createClientNote(EOEditingContext ec, String note, Client clientReporter)
    {
        // Uses the current time as the note date.
        createClientNote(ec, note, new NSTimestamp(), clientReporter);
    }


    public void createClientNote(EOEditingContext ec, String note, NSTimestamp date, Client clientReporter)
    {
        // The note is inserted, filled in and linked to this ticket on both sides, the same way
        // history entries are.
        ClientNote aClientNote = new ClientNote();
        ec.insertObject(aClientNote);
        aClientNote.setNoteText(note);
        aClientNote.setDate(date);
        aClientNote.setClient(clientReporter);
        aClientNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");

        // Need to make sure the updated flag gets set to 1 so that tech sees the update
        setUpdatedFlag(new Integer(1));
    }
    
    
    //  Tech Note

    public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech) 
    {
        // Creates a note that clients can see, since the hidden flag is false.
        createTechNote(ec, note, date, tech, false);
    }
    
    
    public void createTechNote(EOEditingContext ec, String note, NSTimestamp date, Tech tech, boolean isHidden)
    {
        TechNote aTechNote = new TechNote();
        ec.insertObject(aTechNote);
        aTechNote.setNoteText(note);
        aTechNote.setDate(date);
        // The one date argument becomes both the note date and its creation date. sortedTechNotes
        // orders by creationDate, while notesVisibleToClient orders by date.
        aTechNote.setCreationDate(date);
        // Stored as 1 for hidden and 0 for visible; notesVisibleToClient leaves out hidden notes.
        aTechNote.setHidden( (isHidden)? new Integer(1) : new Integer(0) );
        aTechNote.setClientTech(tech);
        aTechNote.addObjectToBothSidesOfRelationshipWithKey(this, "jobticket");
    }
    
    
    public boolean hideUpdate()
    {
        return hideUpdate;
    }
    
    
    public void setHideUpdate(boolean newHideUpdate)
    {
        hideUpdate = newHideUpdate;
    }
    

    public String subject()
    {
        return (String)storedValueForKey("subject");
    }


    public void setSubject(String value)
    {
        takeStoredValueForKey(value, "subject");
    }


    public TaskElement taskelement()
    {
        return (TaskElement)storedValueForKey("taskelement");
    }


    public void setTaskelement(TaskElement value)
    {
        takeStoredValueForKey(value, "taskelement");
    }


    public Number jobTicketId()
    {
        return (Number)storedValueForKey("jobTicketId");
    }


    public void setJobTicketId(Number value)
    {
        takeStoredValueForKey(value, "jobTicketId");
    }


    public NSTimestamp reportDate()
    {
        return (NSTimestamp)storedValueForKey("reportDate");
    }


    public void setReportDate(NSTimestamp value)
    {
        takeStoredValueForKey(value, "reportDate");
    }


    public NSTimestamp lastUpdated()
    {
        // When nothing has been recorded yet, the ticket counts as last updated when it was
        // reported.
        NSTimestamp lastUpdated = (NSTimestamp)storedValueForKey("lastUpdated");
        
        if (lastUpdated == null)
            {
                lastUpdated = reportDate();
            }
        return lastUpdated;
    }


    public void setLastUpdated(NSTimestamp value)
    {
        takeStoredValueForKey(value, "lastUpdated");
    }


    public String reportDateTime()
    {
        // Formats the stored report date at each call; the reportDateTime field is not used here.
        String reportDateTime = dateTime.format(reportDate());
        return reportDateTime;
    }


    public Number locationId()
    {
        return (Number)storedValueForKey("locationId");
    }


    public void setLocationId(Number value)
    {
        takeStoredValueForKey(value, "locationId");
    }


    public Number problemTypeId()
    {
        return (Number)storedValueForKey("problemTypeId");
    }


    public void setProblemTypeId(Number value)
    {
        takeStoredValueForKey(value, "problemTypeId");
    }


    public Number assetId()
    {
        return (Number)storedValueForKey("assetId");
    }


    public void setAssetId(Number value)
    {
        takeStoredValueForKey(value, "assetId");
    }


    public Number statusTypeId()
    {
        // An unset status id falls back to the preference's open status, matching the fallback in
        // statustype().
        Number value = (Number)storedValueForKey("statusTypeId");
        
        if (value == null)
            {
                value = preference().statusTypeOpen().statusTypeId();
            }
        return value;
    }


    public void setStatusTypeId(Number value)
    {
        takeStoredValueForKey(value, "statusTypeId");
    }


    public Number assignedTechId()
    {
        return (Number)storedValueForKey("assignedTechId");
    }


    public void setAssignedTechId(Number value)
    {
        takeStoredValueForKey(value, "assignedTechId");
    }


    public NSTimestamp closeDate()
    {
      return (NSTimestamp)storedValueForKey("closeDate");
    }


    public void setCloseDate(NSTimestamp value)
    {
        takeStoredValueForKey(value, "closeDate");
    }


    public Number jobTime()
    {
        // A missing job time reads as 0 minutes, so the hour conversion and totals below never see
        // null.
        return ((Number)storedValueForKey("jobTime") == null)? new Integer(0) : (Number)storedValueForKey("jobTime");
    }


    public void setJobTime(Number value)
    {
        takeStoredValueForKey(value, "jobTime");
    }


    public Number jobTimeFromTechNotes()
    {
        // Starts at 0 so a ticket without a technotes relationship reports no time.
        Number jobTime = new Integer(0);
        NSArray technotes = technotes();

        if (technotes != null)
            {
                // The @sum aggregate adds every tech note's billingMinutes; for example, notes of
                // 30, 0 and 45 minutes give 75.
                jobTime = (Number)technotes().valueForKeyPath("@sum.billingMinutes");
        }
        return jobTime;
    }
    
    
    public void updateJobTimeValue()
    {
        // Copies the tech-note total into the stored jobTime, so jobTime() holds that figure only
        // after this has run.
        setJobTime(jobTimeFromTechNotes());
    }


    public Double jobTimeHours()
    {
        // Converts minutes to hours; for example, 90 minutes gives 1.5.
        return new Double(jobTime().doubleValue() / 60d);
    }

    
    public Number travelTime()
    {
        // Same null-to-zero default as jobTime.
        return ((Number)storedValueForKey("travelTime") == null)? new Integer(0) : (Number)storedValueForKey("travelTime");
    }


    public void setTravelTime(Number value)
    {
        takeStoredValueForKey(value, "travelTime");
    }


    public Double travelTimeHours()
    {
        // Converts minutes to hours; for example, 45 minutes gives 0.75.
        return new Double(travelTime().doubleValue() / 60d);
    }


    public String questionText()
    {
        return (String)storedValueForKey("questionText");
    }


    public String questionTextHtml()
    {
        // Only "\n" is replaced with "<br>", so a "\r\n" line ending keeps its carriage return in
        // front of the tag.
        return ( ((String)storedValueForKey("questionText")).replaceAll("\n", "<br>") );
    }


    public void setQuestionText(String value)
    {
        takeStoredValueForKey(value, "questionText");
    }


    public String room()
    {
        return (String)storedValueForKey("room");
    }


    public void setRoom(String value)
    {
        takeStoredValueForKey(value, "room");
    }
    
    
    public String paddedRoom()
    {
        // The padding rule and the width of 50 are applied by MDSUtils to the room text.
        return MDSUtils.stringPrePaddedToWidthIfNumeric(room(), 50);
    }
    
    
    public String phone()
    {
        return (String)storedValueForKey("phone");
    }


    public void setPhone(String value)
    {
        takeStoredValueForKey(value, "phone");
    }


    public Number priorityTypeId()
    {
        // An unset priority id falls back to the preference's default priority, matching
        // prioritytype().
        Number value = (Number)storedValueForKey("priorityTypeId");
        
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


    public Number loggedById()
    {
        return (Number)storedValueForKey("loggedById");
    }


    public void setLoggedById(Number value)
    {
        takeStoredValueForKey(value, "loggedById");
    }


    public Number modelId()
    {
        return (Number)storedValueForKey("modelId");
    }


    public void setModelId(Number value)
    {
        takeStoredValueForKey(value, "modelId");
    }


    public Number deleted() 
    {
        return (Number)storedValueForKey("deleted");
    }


    public void setDeleted(Number value)
    {
        takeStoredValueForKey(value, "deleted");
    }


    public Number departmentId()
    {
        return (Number)storedValueForKey("departmentId");
    }


    public void setDepartmentId(Number value) 
    {
        takeStoredValueForKey(value, "departmentId");
    }


    public Number initializedCustomFields()
    {
        return (Number)storedValueForKey("initializedCustomFields");
    }


    public void setInitializedCustomFields(Number value)
    {
        takeStoredValueForKey(value, "initializedCustomFields");
    }


    public String custom1()
    {
        return (String)storedValueForKey("custom1");
    }


    public void setCustom1(String value)
    {
        takeStoredValueForKey(value, "custom1");
    }


    public String custom2()
    {
        return (String)storedValueForKey("custom2");
    }


    public void setCustom2(String value)
    {
        takeStoredValueForKey(value, "custom2");
    }


    public String custom3()
    {
        return (String)storedValueForKey("custom3");
    }


    public void setCustom3(String value)
    {
        takeStoredValueForKey(value, "custom3");
    }


    public String custom4()
    {
        return (String)storedValueForKey("custom4");
    }


    public void setCustom4(String value)
    {
        takeStoredValueForKey(value, "custom4");
    }


    public Number subscriberId()
    {
        return (Number)storedValueForKey("subscriberId");
    }


    public void setSubscriberId(Number value)
    {
        takeStoredValueForKey(value, "subscriberId");
    }


    public Number isHot()
    {
        return (Number)storedValueForKey("isHot");
    }


    public void setIsHot(Number value)
    {
        takeStoredValueForKey(value, "isHot");
    }
    
    
    public boolean showHotButton()
    {
        // The hot button is offered only for tickets that are not yet hot and are not children of
        // another ticket.
        return (!isHotBoolean() && parent() == null);
    }


    public boolean isHotBoolean()
    {
        // Null and any value other than an Integer holding 1 count as not hot.
        return isHot() != null && isHot().equals(new Integer(1));
    }


    public JobTicket parent()
    {
        return (JobTicket)storedValueForKey("parent");
    }


    public void setParent(JobTicket value)
    {
        takeStoredValueForKey(value, "parent");
    }


    public Tech clientTech()
    {
        return (Tech)storedValueForKey("clientTech");
    }


    public void setClientTech(Tech value)
    {
        takeStoredValueForKey(value, "clientTech");
    }


    public Client clientReporter()
    {
        return (Client)storedValueForKey("clientReporter");
    }


    public void setClientReporter(Client value)
    {
        takeStoredValueForKey(value, "clientReporter");
    }


    public Location location()
    {
        return (Location)storedValueForKey("location");
    }


    public void setLocation(Location value)
    {
        takeStoredValueForKey(value, "location");
    }


    public Tech clientLoggedBy()
    {
        return (Tech)storedValueForKey("clientLoggedBy");
    }


    public void setClientLoggedBy(Tech value)
    {
        takeStoredValueForKey(value, "clientLoggedBy");
    }


    public PriorityType prioritytype()
    {
        // With no priority stored, the preference's default priority is used, so defaultDueDate
        // always has a priority to ask for due hours as long as the preference has a default.
        PriorityType value = (PriorityType)storedValueForKey("prioritytype");
        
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

    
    public ProblemType problemtype()
    {
        return (ProblemType)storedValueForKey("problemtype");
    }


    public void setProblemtype(ProblemType value)
    {
        // Logs the new problem type's name before it is stored; a null value is stored without
        // logging.
        if(value != null)
        {
            _logger.debug("Setting Ticket Problem Type to " + value.problemTypeName());
        }
        takeStoredValueForKey(value, "problemtype");
    }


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


    public Model model()
    {
        return (Model)storedValueForKey("model");
    }


    public void setModel(Model value)
    {
        takeStoredValueForKey(value, "model");
    }


    public Asset asset()
    {
        return (Asset)storedValueForKey("asset");
    }


    public void setAsset(Asset value)
    {
        takeStoredValueForKey(value, "asset");
    }
    
    
    public Department department()
    {
        return (Department)storedValueForKey("department");
    }
    
    
    public void setDepartment(Department value)
    {
        takeStoredValueForKey(value, "department");
    }


    public Subscriber subscriber()
    {
        return (Subscriber)storedValueForKey("subscriber");
    }


    public void setSubscriber(Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }


    public NSArray sortedTechNotes()
    {
        NSArray sortedTechNotes;
        
        // Without a technotes relationship an empty array is returned, so callers such as
        // techNotesWithBillingTime can always enumerate the result.
        if ( technotes() != null )
            {
                EOSortOrdering dateOrdering =
                    EOSortOrdering.sortOrderingWithKey("creationDate", EOSortOrdering.CompareAscending);

                // Returns a new sorted array ordered by creation date, oldest first, and leaves
                // the relationship's order unchanged.
                sortedTechNotes = EOSortOrdering.sortedArrayUsingKeyOrderArray(technotes(), new NSArray( dateOrdering ));
            }
        else
            {
                sortedTechNotes = new NSArray();
            }
        return sortedTechNotes;
    }
    
    
    public NSArray sortedNotes()
    {
        // Merges tech and client notes into one list before sorting.
        NSArray notes = technotes().arrayByAddingObjectsFromArray(clientnotes());
        // A preference noteSortOrder of 1 gives oldest first; any other value, including null,
        // gives newest first.
        EOSortOrdering dateOrdering =
                EOSortOrdering.sortOrderingWithKey("creationDate",
                                                   ( (new Integer(1).equals(preference().noteSortOrder()))? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending) );

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(notes, new NSArray(dateOrdering));
    }
    
    
    public NSArray sortedNotesForClient()
    {
        // Like sortedNotes, but tech notes marked hidden are left out before the client notes are
        // merged in.
        NSArray notes = notesVisibleToClient().arrayByAddingObjectsFromArray(clientnotes());
        EOSortOrdering dateOrdering =
                EOSortOrdering.sortOrderingWithKey("creationDate",
                                                   ( (new Integer(1).equals(preference().noteSortOrder()))? EOSortOrdering.CompareAscending : EOSortOrdering.CompareDescending) );

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(notes, new NSArray(dateOrdering));
    }
    
    
    public NSMutableArray techNotesWithBillingTime()
    {
        NSMutableArray notesArray = new NSMutableArray();
        Enumeration enumeration = sortedTechNotes().objectEnumerator();
        
        while (enumeration.hasMoreElements())
            {
                TechNote aTechNote = (TechNote)enumeration.nextElement();
                
                // Keeps only notes with more than zero billing minutes, in creation-date order,
                // which is the set laborTax() sums.
                if (aTechNote.billingMinutes().intValue() > 0)
                    {
                        notesArray.addObject(aTechNote);
                    }
            }
        return notesArray;
    }
    
    
    public NSArray technotes()
    {
        return (NSArray)storedValueForKey("technotes");
    }


    public void setTechnotes(NSMutableArray value)
    {
        takeStoredValueForKey(value, "technotes");
    }


    public void addToTechnotes(TechNote object)
    {
        // Casts the relationship array to mutable and calls willChange before changing it, so the
        // editing context records the object's state before the change.
        NSMutableArray array = (NSMutableArray)technotes();
        willChange();
        array.addObject(object);
    }


    public void removeAllTechnotes()
    {
        NSArray technotes = technotes();
        Enumeration enumeration = technotes.objectEnumerator();
        while(enumeration.hasMoreElements())
        {
            // Each note goes through removeFromTechnotes, so willChange is called for every
            // removal.
            removeFromTechnotes((TechNote)enumeration.nextElement());
        }
    }
    

    public void removeFromTechnotes(TechNote object)
    {
        NSMutableArray array = (NSMutableArray)technotes();
        willChange();
        array.removeObject(object);
    }


    public NSArray historyentries()
    {
        return (NSArray)storedValueForKey("historyentries");
    }


    public void setHistoryentries(NSMutableArray value)
    {
        takeStoredValueForKey(value, "historyentries");
    }


    public void addToHistoryentries(HistoryEntry object)
    {
        // Same willChange-then-mutate pattern as addToTechnotes.
        NSMutableArray array = (NSMutableArray)historyentries();
        willChange();
        array.addObject(object);
    }


    public void removeFromHistoryentries(HistoryEntry object)
    {
        NSMutableArray array = (NSMutableArray)historyentries();
        willChange();
        array.removeObject(object);
    }
    

    public void setMailPref(Integer newMailPref)
    {
        mailPref = newMailPref;
    }


    /**
     * The answer is recomputed from the send flags on every call. For example, tech flag 1 and
     * client flag 0 gives TECH_ONLY (1), both flags 1 gives TECH_CLIENT_AND_LOCATION_SUPERVISOR
     * (3), and an unset flag falls back to the preference default first.
     */
    public Integer mailPref()
    {
        int emailOption;
        
        boolean sendToTech = new Integer(1).equals(sendTechEmail());
        boolean sendToClient = new Integer(1).equals(sendClientEmail());
        
        if (sendToTech && sendToClient)
            emailOption = TECH_CLIENT_AND_LOCATION_SUPERVISOR;
        else if (sendToClient)
            emailOption = CLIENT_AND_LOCATION_SUPERVISOR;
        else if (sendToTech)
            emailOption = TECH_ONLY;
        else
            emailOption = NO_MAIL;
        
        return new Integer(emailOption);
    }
    
    
    public void setMailCcAddresses(String value)
    {
        takeStoredValueForKey(value, "mailCcAddresses");
    }
    
    
    public String mailCcAddresses()
    {
        return (String)storedValueForKey("mailCcAddresses");
    }


    public String dueHoursStringWithHrs()
    {
        String text = dueHoursString();
        
        // The suffix is added only when dueHoursString gave text, so closed tickets and tickets
        // with no due date stay blank instead of showing a bare "hrs".
        if (!"".equals(text))
            {
              text = text + "&nbsp;hrs";
            }
        return text;
    }

    
    public String dueHoursString()
    {
        Double dueHours = dueHours();
        String text;

        // Closed and cancelled are detected by comparing status ids with the preference's closed
        // and cancelled status types, and such tickets get no due-hours text.
        if ((statustype().statusTypeId().intValue() == preference().statusTypeClosed().statusTypeId().intValue())
            || (statustype().statusTypeId().intValue() == preference().statusTypeCancelled().statusTypeId().intValue()))
            {
                text = "";
            }
        else if (dueHours != null && dueHours.doubleValue() != Double.MAX_VALUE && dueHours.doubleValue() != 8.988465674311579E+307)
            {
                // Reached only for a real remaining figure, not either of the sentinels from
                // dueHours(). The "0.0" pattern gives one decimal place, so 6 hours shows as "6.0"
                // and an overdue -1.5 shows as "-1.5".
                text = new NSNumberFormatter("0.0").format(dueHours());
            }
        else 
            {
                text = "";
            }
        
        return text;
    }
    
    
    /**
     * Returns the work hours left before the due date, or a very large sentinel when no countdown
     * applies, so an ascending sort by this value puts the most urgent tickets first.
     */
    public Double dueHours()
    {
        Double dueHoursCalc;
        
        if ((statustype().statusTypeId().intValue() == preference().statusTypeClosed().statusTypeId().intValue())
            || (statustype().statusTypeId().intValue() == preference().statusTypeCancelled().statusTypeId().intValue()))
            {
                // Closed and cancelled tickets get the largest double, which places them after
                // every open ticket, including ones with no due date.
                dueHoursCalc = new Double(Double.MAX_VALUE);
            }
        else if (dueDate().equals(NSTimestamp.DistantFuture)) 
            {
                // Tickets with no due date get a separate large sentinel that is below
                // Double.MAX_VALUE, so they sort after dated tickets but before closed ones.
                // dueHoursString recognises this exact value.
                dueHoursCalc = new Double(8.988465674311579E+307);
            }
        else
            {
                // Work minutes are counted from the report date to the due date, giving the
                // ticket's total allowance in business time.
                WorkCalendar openDateCal = workCalendarForDate(reportDate());
                double minutesAvailable = openDateCal.minutesOfWorkTimeUntilDate(dueDate());
                openTime();
                // openMinutes is the business time already spent in statuses that count time, so
                // time in non-counting statuses does not use up the allowance.
                double minutesUsed = openMinutes();

                // For example, 480 work minutes available minus 120 used gives (480 - 120) / 60 =
                // 6.0 hours; once used time passes the allowance the result turns negative.
                dueHoursCalc = new Double((minutesAvailable-minutesUsed) / 60d);

                if (dueHoursCalc.doubleValue() <= preference().mostUrgentTime().doubleValue())
                    {
                        dueHoursCalc = dueHoursCalc;
                    }
                else if (dueHoursCalc.doubleValue() <= preference().nextMostUrgentTime().doubleValue())
                    {
                        dueHoursCalc = dueHoursCalc;
                    }
                else
                    {
                        dueHoursCalc = dueHoursCalc;
                    }
            }
        return dueHoursCalc;
    }
    
    
    public Number dueHoursManual()
    {
        return (Number)storedValueForKey("dueHoursManual");
    }
    
    
    public void setDueHoursManual(Number value)
    {
        takeStoredValueForKey(value, "dueHoursManual");
    }


    public String statusIcon()
    {
        // The invisible placeholder is returned for closed or cancelled tickets and for statuses
        // with reminders off, so the page keeps its layout.
        String icon = "/helpdesk/invisible.gif";
        Condition curCondition = null;
            
        if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
            {
                curCondition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
                
                // When no condition applies the ticket is on schedule and shows the green icon;
                // otherwise the icon comes from the matching condition's alert.
                if (curCondition == null)
                    {
                        icon = "/helpdesk/status_green.gif";
                    }
                else
                    {
                        icon = curCondition.alert().iconPath();
                    }
            }

        return icon;
    }
    

    public String cssClass()
    {
        // Returns null rather than a class name when the ticket is closed, cancelled or its status
        // has reminders off, under the same test as statusIcon.
        String cssClass = null;
        Condition curCondition = null;
            
        if (!isClosedOrCancelled() && statustype().reminderEnabledBoolean())
            {
                curCondition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
                
                if (curCondition == null)
                    {
                        cssClass = "statusGreen";
                    }
                else
                    {
                        cssClass = curCondition.alert().cssClass();
                    }
            }

        return cssClass;
    }
    

    public String conditionString()
    {
        String conditionStr = "";
            
        // Unlike statusIcon and cssClass, this does not check whether the status has reminders
        // enabled, so an open ticket always gets a schedule or alert message.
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
                Condition curCondition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());
                
                if (curCondition == null)
                    {
                        conditionStr = "Ticket is on schedule.";
                    }
                else
                    {
                        // The alert text comes from the condition's provider, evaluated at the
                        // current time.
                        conditionStr = "Alert! " + curCondition.provider().messageForTicketAtTime(this, new NSTimestamp());

                    }
            }
        return conditionStr;
    }

    
    public String briefConditionString() 
    {
        String  conditionStr = "";
        
        // Closed or cancelled tickets get an empty string, while open tickets on statuses without
        // reminders get null, so callers must handle both.
        if (isClosedOrCancelled())
            {
                conditionStr = "";
            } 
        else
            {
                Condition curCondition = Condition.conditionOfTicketAtTime(this, new NSTimestamp());

                if (curCondition != null)
                    {
                        conditionStr = curCondition.provider().briefMessageForTicketAtTime(this, new NSTimestamp());
                    }
                else
                    {
                        conditionStr = "On schedule";
                    }

                // The condition is still computed first, but this status test discards it when
                // reminders are off for the status.
                if (!statustype().reminderEnabledBoolean())
                    {
                        conditionStr = null;
                    }
            }
    
        return conditionStr;
     }
    
    
    /**
     * Produces the subject, if any, followed by the first 80 characters of the question and "...".
     */
    public String shortDescription()
    {
        String shortDescription = null;
        
        try
            {
                if (subject() != null)
                    {
                        shortDescription = subject() + ": " + questionText().substring(0,80) + "...";
                    }
                else
                    {
                        shortDescription = questionText().substring(0,80) + "...";
                    }
            }
        catch(Exception ex)
            {
                if (subject() != null)
                    {
                        shortDescription = subject() + ": " + questionText();
                    }
                else
                    {
                        shortDescription = questionText();
                    }
            }
            
        return shortDescription;
    }


    public String subjectAndDescription()
    {
        if (subject() != null)
            {
                // Newlines are stripped so the combined text fits on one line.
                return MDSUtils.stripNewlines(subject() + ": " + questionText());
            }
        return MDSUtils.stripNewlines(questionText());
    }
    
    
    public String shortProblemType()
    {
        String shortProblemType = null;

        // A ticket whose problem type is gone reports "Deleted" instead of throwing.
        if(problemtype() == null)
        {
            shortProblemType = "Deleted";
            return shortProblemType;
        }

        try
            {
                // Problem type names longer than 15 characters are cut to 15; shorter names make
                // substring throw, and the catch returns them whole.
                shortProblemType = problemtype().problemTypeName().substring(0,15);
            }
        catch(Exception ex)
            {
                shortProblemType = problemtype().problemTypeName();
            }
            
        return shortProblemType;
    }


    public Integer resetFlag()
    {
        return resetFlag;
    }


    public void setResetFlag(Integer newResetFlag)
    {
        resetFlag = newResetFlag;
    }


    public NSArray clientnotes()
    {
        return (NSArray)storedValueForKey("clientnotes");
    }


    public void setClientnotes(NSMutableArray value)
    {
        takeStoredValueForKey(value, "clientnotes");
    }
    
    
    public void addToClientnotes(ClientNote object)
    {
        NSMutableArray array = (NSMutableArray)clientnotes();
        willChange();
        array.addObject(object);
    }


    public void removeFromClientnotes(ClientNote object)
    {
        NSMutableArray array = (NSMutableArray)clientnotes();
        willChange();
        array.removeObject(object);
    }


    public NSArray childTickets()
    {
        return (NSArray)storedValueForKey("childTickets");
    }


    public void setChildTickets(NSMutableArray value)
    {
        takeStoredValueForKey(value, "childTickets");
    }
    
    
    public void addToChildTickets(JobTicket object)
    {
        NSMutableArray array = (NSMutableArray)childTickets();
        willChange();
        array.addObject(object);
    }


    public void removeFromChildTickets(JobTicket object)
    {
        NSMutableArray array = (NSMutableArray)childTickets();
        willChange();
        array.removeObject(object);
    }


    public NSArray parts()
    {
        return (NSArray)storedValueForKey("parts");
    }


    public Tech leadTech()
    {
        // The lead tech is the problem type's client(), so this throws NullPointerException when
        // the ticket has no problem type.
        return problemtype().client();
    }
    

    /**
     * Auto-assign types 1, 2 and 3 select group techs, the group manager and the lead tech in
     * turn, and assignJob tests them in that order.
     */
    public boolean autoAssignToTechs()
    {
        return new Integer(1).equals(problemtype().techgroup().autoAssignType());
    }


    public boolean autoAssignToGroupManager()
    {
        return new Integer(2).equals(problemtype().techgroup().autoAssignType());
    }


    public boolean autoAssignToLeadTech()
    {
        return new Integer(3).equals(problemtype().techgroup().autoAssignType());
    }


    /** 
     *   1. No tech group: assign ticket to lead tech
     *   2. Tech group with auto-assign: assign to a group tech, the group manager or the lead tech, per the group's auto-assign type
     *   3. When assigning to group techs, load balance among available techs (limited to members of the ticket's location group, if any)
     *   4. If no tech qualifies, assign to the group manager
     */
    
    public void assignJob() 
    {
        _logger.debug("Assigning ticket " + jobTicketId() + " . . .");
        NSArray techArray = new NSArray();
        // Starting with a fresh array means candidates from an earlier assignJob call never carry
        // over.
        openJobArray = new NSMutableArray();

        // With no tech group the lead tech always gets the ticket, whatever the group settings
        // would have said.
        if (problemtype().techgroup() == null) 
            {
                _logger.debug("\tAssigned ticket " + jobTicketId() + " to lead tech: " + leadTech().fullName());
                setClientTech(leadTech());
            }
        else if ((problemtype().techgroup() != null) && (problemtype().techgroup().autoAssign().equals(new Integer(1)))) 
            {
                _logger.debug("Auto-Assign is enabled for Tech Group");
                // Group auto-assign is active only when the group's autoAssign value equals 1;
                // otherwise clientTech is left unchanged.
                if (autoAssignToTechs()) 
                    {
                        techArray = problemtype().techgroup().clients();
                        // An empty or missing member list sends the ticket straight to the group
                        // manager.
                        if (techArray == null || techArray.count() == 0) 
                            {
                                _logger.debug("\t\tNo techs in group so assigning to group manager");
                                setClientTech(problemtype().techgroup().manager());
                            }
                        else 
                            {
                                Enumeration enumerator = techArray.objectEnumerator();
                                Tech technician;
                                _logger.debug("\ttechArray has: " + techArray.count());
                                while (enumerator.hasMoreElements()) 
                                    {
                                        technician = (Tech)enumerator.nextElement();
                                        _logger.debug("\t\ttech is: " + technician.lastName());
                                        // A tech becomes a candidate only if available and passing
                                        // departmentTest; addOpenJobsForTech then applies the
                                        // location-group filter.
                                        if(technician.isAvailable()) 
                                            {
                                                _logger.debug("\t\ttech is available");
                                                if(departmentTest(technician))
                                                    {
                                                        _logger.debug("\t\tdepartmentTest is true");
                                                        addOpenJobsForTech(technician);
                                                    }
                                            }
                                        else 
                                            {
                                                _logger.debug("\t\ttech is NOT available");
                                            }
                                    }
                                // If no tech passed every filter the group manager gets the
                                // ticket; otherwise assignTechWithLoadBalance picks among the
                                // candidates.
                                if (openJobArray.count() == 0) 
                                    {
                                        _logger.debug("\tAssigned ticket " + jobTicketId() + " to group manager: " + problemtype().techgroup().manager());
                                        setClientTech(problemtype().techgroup().manager());
                                    }
                                else
                                    assignTechWithLoadBalance();
                            } 
                    }
                else if(autoAssignToGroupManager()) 
                    {
                        _logger.debug("\tAssigned ticket " + jobTicketId() + " to Group Manager: " + problemtype().techgroup().manager());
                        setClientTech(problemtype().techgroup().manager());
                    }
                else if(autoAssignToLeadTech()) 
                    {
                        _logger.debug("\tAssigned ticket " + jobTicketId() + " to Lead Tech: " + leadTech());
                        setClientTech(leadTech());
                    }
            }
        _logger.debug("Auto-Assign Disabled for Tech Group");
    }


    /**
     * Always passes when department techs are disabled in the preference. With them enabled, a
     * tech fails only when the ticket has a department, the tech is not assigned to it, and that
     * department has at least one tech; a department with no techs lets everyone through.
     */
    public boolean departmentTest(Tech technician) 
    {
        boolean departmentTest = true;
        if(useDepartments()) 
            {
                if((department() != null && !technician.isAssignedToDepartment(department())
                    && (department() == null || department().techs().count() != 0)))
                    departmentTest = false;
                else
                    departmentTest = true;
            }
        return departmentTest;
    }
    
    
    public void addOpenJobsForTech(Tech technician) 
    {
        OpenJob openJob;
        // When the ticket's location belongs to a location group, only members of that group
        // become candidates; with no location or no group, every tech passed in is added.
        if(location()!= null && location().locationgroup() != null) 
            {
                if(technician.isMemberOfLocationGroup(location().locationgroup())) 
                    {
                        openJob = new OpenJob();
                        // Each candidate records the tech's current open-job count, which is the
                        // key assignTechWithLoadBalance sorts on.
                        openJob.setNumJobs(technician.openJobsCount());
                        openJob.setTechnician(technician);
                        openJobArray.addObject(openJob);
                    }
            }
        else
            {
                openJob = new OpenJob();
                openJob.setNumJobs(technician.openJobsCount());
                openJob.setTechnician(technician);
                openJobArray.addObject(openJob);
            }
    }


    public boolean useDepartments()
    {
        // Only a preference value of exactly 1 enables department filtering.
        return (preference().useDepartmentTechs().intValue() == 1);
    }


    /** Assigns the tech with the fewest open jobs */
    public void assignTechWithLoadBalance() 
    {
        EOSortOrdering jobNumOrder = EOSortOrdering.sortOrderingWithKey("numJobs" , EOSortOrdering.CompareAscending);
        NSArray sortOrdering = new NSArray ( jobNumOrder );
        // Sorts openJobArray in place by numJobs, lowest first, so it must be non-empty; assignJob
        // calls this only after checking its count.
        EOSortOrdering.sortArrayUsingKeyOrderArray( openJobArray , sortOrdering );
        // The first entry has the fewest open jobs; for example, counts of 3, 1 and 5 select the
        // tech with 1.
        OpenJob selectedOpenJob = (OpenJob)openJobArray.objectAtIndex(0);
        setClientTech(selectedOpenJob.technician());
    }
    

    public void setDepartmentFromAssetOrClient()
    {
        // The asset's department is applied first and the client reporter's afterwards, so when
        // both exist the reporter's department wins.
        if(asset() != null && asset().department() != null)
            setDepartment(asset().department());
        if(clientReporter() != null && clientReporter().department() != null)
            setDepartment(clientReporter().department());
    }
    

    private boolean hasChildrenNeedingUpdate()
    {
        // Children are updated only when isHot is set, a child list exists, and this ticket's
        // status id equals the preference's closed status id.
        return isHot() != null
          && childTickets() != null
          && statustype().statusTypeId().equals(preference().statusTypeClosed().statusTypeId());
    }
    

    /**
     * Closes each child ticket, stamps its close date, and adds a history entry naming this parent
     * ticket and the given tech.
     */
    public void closeChildTicketsAndAddHistoryEntries(Tech aTech)
    {
        Enumeration enumerator;
        JobTicket childTicket;
        HistoryEntry hotTicketEntry;
        
        if ( hasChildrenNeedingUpdate() )
            {
                enumerator = childTickets().objectEnumerator();
                
                while ( enumerator.hasMoreElements() )
                    {
                        childTicket = (JobTicket)enumerator.nextElement();
                        // Goes through setStatustype, so each child's open time for its old status
                        // is added to its status times before it becomes closed.
                        childTicket.setStatustype( preference().statusTypeClosed() );
                        childTicket.setCloseDate(new NSTimestamp());

                        hotTicketEntry = new HistoryEntry();
                        editingContext().insertObject(hotTicketEntry);
                        hotTicketEntry.setJobticket(childTicket);
                        hotTicketEntry.setEntryText("Status changed to Closed by parent ticket " + jobTicketId());
                        hotTicketEntry.setDate(new NSTimestamp());
                        hotTicketEntry.setTech(aTech);

                        // Changes are saved after each child, and the child is refreshed so its
                        // in-memory state matches what was saved.
                        editingContext().saveChanges();
                        editingContext().refreshObject(childTicket);
                    }
            }
    }

    
    // ==================================================================================
    //  E-mail methods
    // ==================================================================================
    
    
    public void sentReassignEmail() throws EmailException
    {
        Email email = new Email();
        
        try 
            {
                // Any failure in sending is rethrown as EmailException carrying only the original
                // exception's text.
                email.sendMessage(this, editingContext(), 6, preference(), hideUpdate());
            }
        catch(Exception ex)
            {
                throw new EmailException(ex.toString());
            }
    }
    
    
    public void sendEmail() throws EmailException
    {
        // Cleared first so the message describes only this send.
        message = "";
        Email email = new Email();

        try
            {
                NSArray ccAddresses = new NSArray();
                boolean ccMessagesSent = false;
                // Carbon copies apply only when sendCarbonCopy is 1 and the stored cc string
                // yields at least one address.
                if(new Integer(1).equals(sendCarbonCopy())) 
                    {
                        ccAddresses = MDSUtils.parseEmailAddressesFromDelimitedString(mailCcAddresses());
                        if(ccAddresses.count() > 0) 
                            {
                                ccMessagesSent = true;
                            }
                    }
                
                // The selector passed to Email.sendMessage differs for each mail preference, and
                // the message text then names the people the mail was meant for.
                switch (mailPref().intValue()) 
                    {
                        case TECH_ONLY:
                            email.sendMessage(this, editingContext(), 1, preference(), hideUpdate());
                            if(clientTech() != null) 
                            {
                                message = message + " An e-mail was sent to " + clientTech().fullName() + ".";
                            }
                            else 
                            {
                                // With no assigned tech, the message depends on the tech group's
                                // e-mail preference; other preference values add nothing.
                                if(problemtype().techgroup() != null) 
                                {
                                    // tech group e-mail preference: 1 = all group techs, 2 = manager only
                                    switch (problemtype().techgroup().emailPref().intValue()) 
                                    {
                                        case 2:
                                            message = message + " An e-mail was sent to " + problemtype().techgroup().manager().fullName() + ".";
                                            break;
                                        case 1:
                                            message = message + " An e-mail was sent to all members of the " + problemtype().techgroup().name() + " group.";
                                            break;
                                    }
                                }
                            }
                            break;
                        case NO_MAIL: 
                            // With no tech or client mail, a message is sent only when carbon-copy
                            // addresses exist.
                            if (ccMessagesSent)
                                email.sendMessage(this, editingContext(), 0, preference(), hideUpdate());
                            break;
                        case CLIENT_AND_LOCATION_SUPERVISOR: 
                            email.sendMessage(this, editingContext(), 5, preference(), hideUpdate());
                            if(clientReporter() != null)
                            {
                                message = message + " An e-mail was sent to " + clientReporter().fullName() + ".";
                            }
                            break;
                        // When a tech is assigned, the message names the tech and the reporter if
                        // present; otherwise it follows the tech group's e-mail preference as for
                        // TECH_ONLY, also naming the reporter, and without a group only the
                        // reporter is named.
                        case TECH_CLIENT_AND_LOCATION_SUPERVISOR: 
                            email.sendMessage(this, editingContext(), 2, preference(), hideUpdate());
                            if(clientTech() != null) 
                            {
                                
                                if(clientReporter() != null) 
                                {
                                    message = message + " An e-mail was sent to " + clientTech().fullName() + " and " + clientReporter().fullName() + ".";
                                }
                                else 
                                {
                                    message = message + " An e-mail was sent to " + clientTech().fullName();
                                }
                                
                            }
                            else 
                            {
                                if(problemtype().techgroup() != null) 
                                {
                                    // tech group e-mail preference: 0 = none, 1 = all group techs, 2 = manager only
                                    switch (problemtype().techgroup().emailPref().intValue()) 
                                    {
                                        case 2:
                                            if(clientReporter() != null)
                                            {
                                                message = message + " An e-mail was sent to " + problemtype().techgroup().manager().fullName() + " and " + clientReporter().fullName() + ".";
                                            }
                                            else 
                                            {
                                                message = message + " An e-mail was sent to " + problemtype().techgroup().manager().fullName() + ".";
                                            }
                                            break;
                                        case 1:
                                            if(clientReporter() != null) 
                                            {
                                                message = message + " An e-mail was sent to all members of the " + problemtype().techgroup().name() + " group and " + clientReporter().fullName() + ".";
                                            }
                                            else 
                                            {
                                                message = message + " An e-mail was sent to all members of the " + problemtype().techgroup().name() + " group.";
                                            }
                                            break;
                                        case 0:
                                            if(clientReporter() != null)
                                            {
                                                message = message + " An e-mail was sent to " + clientReporter().fullName() + ".";
                                            }
                                            break;
                                    }
                                }
                                else
                                {
                                    if(clientReporter() != null)
                                    {
                                        message = message + " An e-mail was sent to " + clientReporter().fullName() + ".";
                                    }
                                }
                            }
                            break;
                    }
                
                // The carbon-copy note is appended last, listing every parsed address joined by
                // commas.
                if (ccMessagesSent)
                {
                    message = message + "\n A carbon copy was sent to " + ccAddresses.componentsJoinedByString(", ") + ".\n";
                }
            }
        catch (Exception e)
            {
                // Any failure in the switch, including a NullPointerException from a missing
                // relationship, is logged with its stack trace and rethrown as EmailException.
                _logger.error("Caught exception while attempting to send Job Ticket email", e);
                
                throw new EmailException(e.toString());
            }
    }


    public String message()
    {
        return message;
    }


    public void setMessage(String newMessage)
    {
        message = newMessage;
    }


    //  Escalation methods
    

    /** @return Tech  Location group manager. */
    private Tech locationGroupManager()
    {
        // Dereferences both the location and its group, so escalateJob calls it only after
        // hasLocationGroup() returns true.
        return location().locationgroup().manager();
    }


    public Tech techGroupManager()
    {
        // Returns null rather than throwing when the ticket has no problem type or tech group.
        return (hasTechGroup()) ? problemtype().techgroup().manager() : null;
    }
    
    
    public boolean hasTechGroup()
    {
        return (problemtype() != null && problemtype().techgroup() != null);
    }


    private boolean hasLocationGroup()
    {
        return (location() != null && location().locationgroup() != null);
    }
    

    /**
     * Chooses the next tech up. A tech already at the manager or lead level moves to the lead
     * tech, and anyone else moves to the manager of the tech group or location group. The choice
     * of group path comes from the preference.
     */
    public void escalateJob(Tech executor) throws Exception
    {
        Tech escalatedTech;

        _logger.info("in escalateJob");
        // A techGroupEscalation value of 1 escalates along the tech group; any other value uses
        // the location group.
        if (preference().techGroupEscalation().intValue() == 1)
            {
                if (hasTechGroup())
                    {
                        // The comparison is by object identity, which works because related
                        // objects in one editing context are single instances.
                        if (clientTech() == techGroupManager() || clientTech() == leadTech())
                            {
                                escalatedTech = leadTech();
                                message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- lead tech for this problem type. An Email was sent to notify the technician."; 
                            }
                        else 
                            {
                                escalatedTech = techGroupManager();
                                message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- manager for the ticket's Tech Group.  An Email was sent to notify the technician."; 
                            }
                    }
                else
                    {
                        // Without a tech group the lead tech is the only escalation target.
                        escalatedTech = leadTech();
                        message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- lead tech for this problem type. An Email was sent to notify the technician."; 
                    }
            } 
        else
            {
                // The location-group path mirrors the tech-group path but uses the location
                // group's manager.
                if (hasLocationGroup())
                    {
                        if (clientTech() == locationGroupManager() || clientTech() == leadTech())
                            {
                                escalatedTech = leadTech();
                                message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- lead tech for this problem type. An Email was sent to notify the technician."; 
                            }
                        else 
                            {
                                escalatedTech = locationGroupManager();
                                message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- manager for the ticket's Location Group.  An Email was sent to notify the technician."; 
                            }
                    }
                else
                    {
                        escalatedTech = leadTech();
                        message = "Job ticket " + jobTicketId() + " has been escalated to " + escalatedTech.fullName() + " -- lead tech for this problem type. An Email was sent to notify the technician."; 
                    }
            }

        // If the chosen tech already holds the ticket, only the message changes; no history entry
        // is made and no e-mail is sent.
        if (escalatedTech == clientTech())
            {
                message = "No escalation required -- " + clientTech().fullName() + " is already lead tech for the " + problemtype().problemTypeName() + " Problem Type.";
            }
        else
            {
                // The history entry is written before clientTech changes, so its "from" part names
                // the previous tech, or the tech group name, or "None" when neither exists.
                createHistoryEntry
                    (
                     editingContext(),
                     "Escalated to " + escalatedTech.lastName() + " from " + ( (clientTech() != null)? clientTech().lastName() : (techGroup() != null)? techGroup().name() : "None" ),
                     executor
                     );
                
                // Reassignment happens before the e-mail is sent, so the escalation e-mail sees
                // the new tech.
                setClientTech(escalatedTech);

                try
                    {
                        sendEscalationEmail();
                    }
                catch (EmailException ex)
                    {
                        // The e-mail failure is rethrown as a plain Exception after the history
                        // entry and reassignment are already made in the editing context.
                        throw new Exception(ex.getMessage());
                    }
            }
    }
    
    
    private void sendEscalationEmail() throws EmailException
    {
        Email email = new Email();

        try
            {
                email.sendEscalation(this, editingContext(), preference());
            }
        catch(Exception ex)
            {
                throw new EmailException(ex.toString());
            }
    }

    
    public BigDecimal jobCost()
    {
        // A missing cost reads as zero so the totals below can add without null checks.
        return (BigDecimal)storedValueForKey("jobCost") == null ? new BigDecimal(0d) : (BigDecimal)storedValueForKey("jobCost");
    }
    
    
    public BigDecimal costFromTechNotes()
    {
        // The @sum aggregate adds every tech note's noteCost; unlike jobCost(), it is computed
        // fresh from the notes each call.
        return (BigDecimal)technotes().valueForKeyPath("@sum.noteCost");
    }
    
    
    public void setJobCost(BigDecimal value)
    {
        takeStoredValueForKey(value, "jobCost");
    }
    
    
    public BigDecimal travelCost()
    {
        return ((BigDecimal)storedValueForKey("travelCost") == null) ? new BigDecimal(0d) : (BigDecimal)storedValueForKey("travelCost");
    }
    
    
    public void setTravelCost(BigDecimal value)
    {
        takeStoredValueForKey(value, "travelCost");
    }


    public void calculateJobCost()
    {
        // Copies the tech-note cost into the stored jobCost, which laborPlusTax and
        // totalCostWithTax read.
        setJobCost(costFromTechNotes());
    }
    

    public BigDecimal partsCost()
    {
        // Sums customerLineItemExtension across parts, giving the customer-facing parts cost used
        // in the totals.
        return (BigDecimal)parts().valueForKeyPath("@sum.customerLineItemExtension");
    }
    
    
    public BigDecimal ourPartsCost()
    {
        // Sums ourLineItemExtension across parts, kept separate from the customer-facing
        // partsCost.
        return (BigDecimal)parts().valueForKeyPath("@sum.ourLineItemExtension");
    }


    public BigDecimal totalCost()
    {
        // Uses the live tech-note cost rather than the stored jobCost; for example, 100 in labour
        // plus 50 in parts minus a 12 discount gives 138. Shipping and tax are not included here.
        return ( costFromTechNotes().add(partsCost()) ).subtract(discount());
    }
    
    
    public BigDecimal laborTax()
    {
        // Tax is summed only over tech notes with more than zero billing minutes.
        return (BigDecimal)techNotesWithBillingTime().valueForKeyPath("@sum.tax");
    }
    
    
    public BigDecimal laborPlusTax()
    {
        return ( jobCost().add(laborTax()) );
    }


    public BigDecimal partsTax()
    {
        return (BigDecimal)parts().valueForKeyPath("@sum.lineItemTax");
    }
    
    
    public BigDecimal partsMarkup()
    {
        return (BigDecimal)parts().valueForKeyPath("@sum.partMarkup");
    }
    
    
    public BigDecimal partsPlusTax()
    {
        return ( partsCost().add(partsTax()) );
    }


    /**
     * For example, stored job cost 100 plus labour tax 8, parts 50 plus parts tax 4, and shipping
     * 10, minus a 12 discount, gives 160.
     */
    public BigDecimal totalCostWithTax()
    {
        return ( laborPlusTax().add(partsPlusTax()).add(shipping()) ).subtract(discount());
    }

    
    public BigDecimal discount()
    {
        // A missing discount counts as zero.
        return ((BigDecimal)storedValueForKey("discount") == null)? new BigDecimal(0d) : (BigDecimal)storedValueForKey("discount");
    }
    
    
    public void setDiscount(BigDecimal value)
    {
        takeStoredValueForKey(value, "discount");
    }
    
    
    public boolean hasDiscount()
    {
        // compare by value, so a zero discount of any scale counts as no discount
        return (discount().signum() != 0);
    }


    public BigDecimal shipping()
    {
        return ((BigDecimal)storedValueForKey("shipping") == null)? new BigDecimal(0d) : (BigDecimal)storedValueForKey("shipping");
    }
    
    
    public void setShipping(BigDecimal value)
    {
        takeStoredValueForKey(value, "shipping");
    }


    /** @return NSArray of notes that should be visible by the client by technician determination */
    public NSArray notesVisibleToClient()
    {
        // Hidden notes are skipped, and the visible ones are sorted by note date, oldest first,
        // not by creationDate.
        NSMutableArray visibleNotes = new NSMutableArray();
        Enumeration enumerator = technotes().objectEnumerator();

        while (enumerator.hasMoreElements())
            {
                TechNote aTechNote = (TechNote)enumerator.nextElement();

                if (!aTechNote.isHidden())
                    {
                        visibleNotes.addObject(aTechNote);
                    }
            }

        EOSortOrdering dateOrdering = EOSortOrdering.sortOrderingWithKey("date", EOSortOrdering.CompareAscending);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(visibleNotes, new NSArray(dateOrdering));
    }

    
    public Client billingContact()
    {
        // A ticket with no location has no billing contact, even when it has a department.
        if(location() == null) 
        {
            return null;
        }
        
        // The location's billing contact is used when billing is by location, when the ticket has
        // no department, or when departments are disabled; only otherwise is the department's
        // billing contact used.
        return ( (preference().billByLocation() || (department() == null) || !preference().useDepartmentsBoolean()) ? location().billingContact() : department().billingContact() );
    }


    public boolean isOpen()
    {
        return statustype().isOpenStatusType();
    }
    
    
    public boolean isResolved()
    {
        return statustype().isResolvedStatusType();
    }


    public boolean isClosed()
    {
        return statustype().isClosedStatusType();
    }


    public boolean isCancelled()
    {
        return statustype().isCancelledStatusType();
    }
    

    public boolean isResolvedOrClosed()
    {
        // Resolved and closed are separate status kinds, so this is true when either applies.
        return isResolved() || isClosed();
    }


    public boolean isViewingAssetNumberPermitted()
    {
        boolean permitted = true;
        // The permission for the asset number comes from the preference's asset permission object
        // through key-value coding.
        Number permissionObj = (Number)preference().assetPermission().valueForKey("assetNumber");
        
        // A missing permission and the HIDE permission both deny viewing; every other value allows
        // it.
        if ((permissionObj == null) || (Permission.HIDE.equals(permissionObj)))
            {
                permitted = false;
            }
        return permitted;
    }

    
    public boolean isViewingSerialNumberPermitted()
    {
        boolean permitted = true;
        // Same rule as the asset number, applied to the serialNumber key.
        Number permissionObj = (Number)preference().assetPermission().valueForKey("serialNumber");
        
        if ((permissionObj == null) || (Permission.HIDE.equals(permissionObj)))
            {
                permitted = false;
            }
        return permitted;
    }


    public BigDecimal laborTaxRate()
    {
        // A missing rate reads as zero.
        return ((BigDecimal)storedValueForKey("laborTaxRate") == null)? new BigDecimal(0d) : (BigDecimal)storedValueForKey("laborTaxRate");
    }


    public void setLaborTaxRate(BigDecimal value)
    {
        takeStoredValueForKey(value, "laborTaxRate");
    }


    public NSArray ticketAttachments()
    {
        return (NSArray)storedValueForKey("ticketAttachments");
    }
    
    
    public void setTicketAttachments(NSMutableArray value)
    {
        takeStoredValueForKey(value, "ticketAttachments");
    }
    
    
    public void addToTicketAttachments(TicketAttachment object)
    {
        NSMutableArray array = (NSMutableArray)ticketAttachments();
        willChange();
        array.addObject(object);
    }


    public void removeFromTicketAttachments(TicketAttachment object)
    {
        NSMutableArray array = (NSMutableArray)ticketAttachments();
        willChange();
        array.removeObject(object);
    }
    
    
    public void setBillingRate(BillingRate value)
    {
        takeStoredValueForKey(value, "billingRate");
    }
    
    
    public BillingRate billingRate()
    {
        return (BillingRate)storedValueForKey("billingRate");
    }
    
    
    public void setTravelRate(BillingRate value)
    {
        takeStoredValueForKey(value, "travelRate");
    }
    
    
    public BillingRate travelRate()
    {
        return (BillingRate)storedValueForKey("travelRate");
    }


    public Number isQuote()
    {
        // A missing quote flag reads as 0.
        return ((Number)storedValueForKey("isQuote") == null)? new Integer(0) : (Number)storedValueForKey("isQuote");
    }


    public void setIsQuote(Number value)
    {
        takeStoredValueForKey(value, "isQuote");
    }


    public boolean isClosedOrCancelled()
    {
        // Both checks use statustype(), which falls back to the preference's open status, so a
        // ticket without a stored status is never closed or cancelled here.
        return ( (statustype().isClosedStatusType()) || (statustype().isCancelledStatusType()) );
    }


    /** @return NSArray of techs that are considered responsible for the ticket (assigned tech, group manager, or group members) */
    public NSArray responsibleTechnicians()
    {
        NSMutableArray responsibleTechs = new NSMutableArray();

        // An assigned tech is the only responsible tech. Without one, the tech group's e-mail
        // preference decides.
        if (clientTech() == null)
            {
                int techGroupEmailPref = 0;

                // A missing problem type, group or preference throws here and is treated as 0,
                // which matches no case, so an empty array comes back.
                try 
                    {
                        techGroupEmailPref = problemtype().techgroup().emailPref().intValue();
                    }
                catch (Exception e)
                    {
                        techGroupEmailPref = 0;
                    }

                // tech group e-mail preference: 1 = all group techs, 2 = manager only
                switch (techGroupEmailPref)
                    {
                        // Preference 2 names only the group manager, and preference 1 names every
                        // group member.
                        case 2:
                            responsibleTechs.addObject(problemtype().techgroup().manager());
                            break;

                        case 1:
                            Enumeration enumerator = problemtype().techgroup().clients().objectEnumerator();

                            while (enumerator.hasMoreElements())
                                {
                                    responsibleTechs.addObject((Tech)enumerator.nextElement());
                                }
                            break;
                            
                        default:
                            break;
                    }
            }
        else
            {
                responsibleTechs.addObject(clientTech());
            }
        
        return responsibleTechs;
    }
    
    
    public void setBillingTerm(BillingTerm value)
    {
        takeStoredValueForKey(value, "billingTerm");
    }
    
    
    public BillingTerm billingTerm()
    {
        return (BillingTerm)storedValueForKey("billingTerm");
    }
    
    
    public String poNumber()
    {
        return (String)storedValueForKey("poNumber");
    }
    
    
    public void setPoNumber(String value)
    {
        takeStoredValueForKey(value, "poNumber");
    }
    
    
    /**
     * Convenience method to check if a ticket is assigned to a tech.
     * 
     * @return boolean  If a ticket is assigned
     */
    public boolean isAssigned()
    {
        return (clientTech() != null);
    }
    
        
    public TechGroup techGroup()
    {
        // Returns null rather than throwing when there is no problem type.
        return (problemtype() != null)? problemtype().techgroup() : null;
    }
    
    
    public Number updatedFlag()
    {
        // A missing flag reads as 0, so a ticket that was never flagged counts as not updated.
        return (Number)storedValueForKey("updatedFlag") == null ? new Integer(0) : (Number)storedValueForKey("updatedFlag");
    }

    
    public boolean isUpdatedFlagSet()
    {
        return (new Integer(1).equals(updatedFlag()));
    }


    public void setUpdatedFlag(Number value)
    {
        takeStoredValueForKey(value, "updatedFlag");
    }


    public String updatedFlagImage()
    {
        // A flagged ticket without client notes shows the new-ticket flag, a flagged ticket with
        // client notes shows the updated flag, and an unflagged ticket shows the invisible
        // placeholder.
        if (updatedFlag().intValue() == 1 && clientnotes().count() == 0)
            {
                return "/helpdesk/new_ticket_flag.gif";
            }
        else if (updatedFlag().intValue() == 1 && clientnotes().count() != 0)
            {
                return "/helpdesk/updated_flag.gif";
            }
        else
            {
                return "/helpdesk/invisible.gif";
            }
    }

    
    public String updatedFlagImageTitle()
    {
        String title = "";
        
        // Uses the same two conditions as updatedFlagImage, so the tooltip matches the image;
        // unflagged tickets get an empty title.
        if ( (updatedFlag().intValue() == 1) && (clientnotes().count() == 0) )
            {
                title = "Ticket is new, needs response";
            }
        if ( (updatedFlag().intValue() == 1) && (clientnotes().count() != 0) )
            {
                title = "Ticket has a new client note, needs response";
            }

        return title;
    }

    
    public void resetUpdatedFlag()
    {
        // Stores 0, so isUpdatedFlagSet and isUpdated both become false.
        setUpdatedFlag(new Integer(0));
    }
    
    
    public boolean isUpdated()
    {
        // Requires at least one client note as well as the flag, so a new ticket with no client
        // notes is not counted as updated.
        return new Integer(1).equals(updatedFlag()) && clientnotes().count() != 0;
    }
    

    public StatusType statustype()
    {
        StatusType value = (StatusType)storedValueForKey("statustype");
        
        // An unset status reads as the preference's open status; setStatustype relies on this to
        // charge time to the status the ticket really had.
        if (value == null)
            {
                value = preference().statusTypeOpen();
            }
        return value;
    }


    /**
     * Must be used for every status change. Before storing the new status, it charges the work
     * minutes since the last change to the old status, refreshes the stored total of counted time,
     * and moves the last status update time to now.
     */
    public void setStatustype(StatusType value)
    {
        // One timestamp is taken for the whole call, so the first response date and the new last
        // status update time match exactly.
        NSTimestamp statusUpdateTime = new NSTimestamp();
        StatusType openStatusTypePref;
        long workMinutesSinceLastUpdate;
        
        /* if this is the first time this ticket's status has changed and it's changing to something
         * other than 'open', make firstResponseDate now
         */
        if (firstResponseDate() == null && subscriber() != null)
            {
                openStatusTypePref = preference().statusTypeOpen();
                // A first response is recorded when the new status differs from the open status,
                // or when there is no open status and a status is being set. Setting a ticket to
                // open again records nothing, and setFirstResponseDate ignores later calls.
                if ( (openStatusTypePref == null && value != null) || (openStatusTypePref != null && !openStatusTypePref.equals(value)) )
                    {
                        setFirstResponseDate(statusUpdateTime);
                    }
            }

        // add minutes for time passed since last status change to appropriate status time object:
        if (subscriber() != null)
            {
                // Measured from lastStatusUpdateTime, which is the report date before any status
                // change, so the first change charges all work time since the ticket was reported.
                workMinutesSinceLastUpdate = workMinutesSinceLastUpdate();
                // statustype() still returns the old status at this point, because the new value
                // is stored only further down; storing it first would charge the time to the wrong
                // status.
                _addMinutesToStatusTimesListForStatusType(workMinutesSinceLastUpdate, statustype());
        
                // Recomputed after the minutes are added, so the stored total includes the period
                // just charged when the old status counts time.
                setTicketTimeAsOfLastUpdate(new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate()));
            }
        
        takeStoredValueForKey(value, "statustype");
        // Resets the starting point for the next workMinutesSinceLastUpdate and openMinutes
        // calculation.
        setLastStatusUpdateTime(statusUpdateTime);
    }
    
    
    /**
     * Finds the TicketStatusTime row for the given status, creating and linking one if none
     * exists, and adds the minutes to it, so each status builds up its own total.
     */
    private void _addMinutesToStatusTimesListForStatusType(long minutes, StatusType statusType)
    {
        TicketStatusTime statusTimeForStatusType = null;
        EOEditingContext ec;
        Enumeration statusTimesEnum;
        NSArray ticketStatusTimes;

        // search for appropriate object in status times list:
        if ( (ticketStatusTimes = ticketStatusTimes()) != null )
            {
                statusTimesEnum = ticketStatusTimes().objectEnumerator();
                while (statusTimesEnum.hasMoreElements())
                    {
                        TicketStatusTime aStatusTime = (TicketStatusTime)statusTimesEnum.nextElement();

                        // Matches by equals on the status type and stops at the first match, so
                        // any later duplicate rows for the same status get no more minutes.
                        if ( aStatusTime.statusType().equals(statusType))
                            {
                                statusTimeForStatusType = aStatusTime;
                                break;
                            }
                    }
            }
        
        // should have Status Time for this Status Type; create it if missing
        if (statusTimeForStatusType == null)
            {
                // The warning names the status and ticket; a null status is logged as null and a
                // row is still created for it.
                _logger.warn("Could not find TicketStatusTime object for status type: " + ((statusType == null)? null : statusType.statusTypeName()) + " in Ticket " + jobTicketId() + ". Creating . . .");
                ec = editingContext();
                // The new row is created in this ticket's editing context and linked on both
                // sides, so it is saved with the ticket.
                statusTimeForStatusType = (TicketStatusTime)EOUtilities.createAndInsertInstance(ec, "TicketStatusTime");
                addObjectToBothSidesOfRelationshipWithKey(statusTimeForStatusType, "ticketStatusTimes");
                statusTimeForStatusType.setStatusType(statusType);
            }
        
        // add new minutes to total time count:
        statusTimeForStatusType.addMinutesToTotalTime(minutes);
    }
    
    
    public NSTimestamp firstResponseDate()
    {
        return (NSTimestamp)storedValueForKey("firstResponseDate");
    }
    
    
    public void setFirstResponseDate(NSTimestamp value)
    {
        // Only the first call stores a value; later calls leave the original first response date
        // alone.
        if (firstResponseDate() == null)
            {
                // Formatting the value through the preference means a null preference or null
                // value fails here before anything is stored.
                _logger.info("Setting first response date for ticket " + jobTicketId() + " to " + preference().dateTimeFormatter().format(value));
                takeStoredValueForKey(value, "firstResponseDate");
            }
    }
    
    
    public NSArray ticketStatusTimes()
    {
        return (NSArray)storedValueForKey("ticketStatusTimes");
    }
    
    
    public void setTicketStatusTimes(NSMutableArray value)
    {
        takeStoredValueForKey(value, "ticketStatusTimes");
    }
    
    
    public void addToTicketStatusTimes(TicketStatusTime object)
    {
        NSMutableArray array = (NSMutableArray)ticketStatusTimes();
        willChange();
        array.addObject(object);
    }
    
    
    public void removeFromTicketStatusTimes(TicketStatusTime object)
    {
        NSMutableArray array = (NSMutableArray)ticketStatusTimes();
        willChange();
        array.removeObject(object);
    }


    public NSTimestamp lastStatusUpdateTime()
    {
        NSTimestamp lastStatusUpdateTime = (NSTimestamp)storedValueForKey("lastStatusUpdateTime");
        
        // Falls back to the report date, so a ticket that never changed status counts open time
        // from when it was reported.
        if (lastStatusUpdateTime == null)
            {
                lastStatusUpdateTime = reportDate();
            }
            
        return lastStatusUpdateTime;
    }


    public void setLastStatusUpdateTime(NSTimestamp value)
    {
        takeStoredValueForKey(value, "lastStatusUpdateTime");
    }


    public Number ticketTimeAsOfLastUpdate()
    {
        // Recomputes the total from the status time rows on each call instead of reading the value
        // stored by setTicketTimeAsOfLastUpdate.
        return new Long(totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate());
    }


    public void setTicketTimeAsOfLastUpdate(Number value)
    {
        takeStoredValueForKey(value, "ticketTimeAsOfLastUpdate");
    }


    /**
     * Returns business minutes the ticket has spent in statuses that count time, caching the
     * result on this instance for 30 seconds.
     */
    public long openMinutes()
    {
        boolean recalcNeeded;
        // When nothing has been computed yet, the time since the epoch is used, which is far over
        // 30 seconds, so the first call always recalculates.
        long timeSinceLastCalculation = (new Date()).getTime() - 
            ( (_lastOpenMinutesCalculation == null)? 0L : _lastOpenMinutesCalculation.getTime() );

        // cached value is reused for 30 seconds
        recalcNeeded = ( (timeSinceLastCalculation > 30000) );
        
        if (recalcNeeded)
            {
                // Starts from the counted total as of the last status change.
                _openMinutes = ticketTimeAsOfLastUpdate().longValue();
                
                // The running period since the last change is added only if the current status
                // counts time; for example, 120 stored minutes plus 45 minutes since the last
                // change gives 165.
                if (statustype().isCountingTime())
                    {
                        _openMinutes += workMinutesSinceLastUpdate();
                    }
                
                _lastOpenMinutesCalculation = new Date();
            }
        
        return _openMinutes;
    }
    
    
    public String openTime()
    {
        // Formats openMinutes with a calendar built for now, so this also refreshes the 30-second
        // cache when it has expired.
        return workCalendar().minutesToPrettyString(openMinutes());
    }
    
    
    public long workMinutesSinceLastUpdate()
    {
        long workMinutesSinceLastUpdate = 0l;

        // The calendar starts at the last status change, so the count covers only work time in the
        // current status, up to now.
        WorkCalendar startCalendar = workCalendarForDate(lastStatusUpdateTime());
        workMinutesSinceLastUpdate = startCalendar.minutesOfWorkTimeUntilDate(new Date());
        
        return workMinutesSinceLastUpdate;
    }


    public long totalWorkMinutesFromCountableStatusTimesAsOfLastUpdate()
    {
        NSArray ticketStatusTimes;
        TicketStatusTime aStatusTime;
        Enumeration statusTimesEnum;
        long totalWorkMinutes = 0l;

        if ( (ticketStatusTimes = ticketStatusTimes()) != null )
            {
                // Only statuses whose countTime is 1 are included; for example, 120 minutes open
                // and 300 on hold, where hold does not count, gives 120.
                for ( statusTimesEnum = ticketStatusTimes.objectEnumerator(); statusTimesEnum.hasMoreElements(); )
                    {
                        aStatusTime = (TicketStatusTime)statusTimesEnum.nextElement();
                        
                        // An Integer holding 1 is the only value that counts; null and other
                        // values leave a status out.
                        if ((new Integer(1)).equals(aStatusTime.statusType().countTime()))
                            {
                                totalWorkMinutes += aStatusTime.totalTimeAsOfLastUpdate().longValue();
                            }
                    }
            }
        
        return totalWorkMinutes;
    }
    
    
    public SurveyResponse surveyResponse()
    {
        return (SurveyResponse)storedValueForKey("surveyResponse");
    }


    public void setSurveyResponse(SurveyResponse value)
    { 
        takeStoredValueForKey(value, "surveyResponse");
    }
    
    
    public boolean isSurveyDefined()
    {
        return (survey() != null);
    }
    
    
    public boolean isSurveyCompleted()
    {
        boolean completed = false;
        
        // A response record without a response date does not count as completed.
        if (surveyResponse() != null && surveyResponse().responseDate() != null)
        {
            completed = true;
        }
        
        return completed;
    }
    
    
    public boolean isSurveyTakeable()
    {
        boolean isTakeable;
        
        // A survey can be taken only once the ticket is closed, has a survey defined, and has no
        // completed response.
        isTakeable = isSurveyDefined() && (!isSurveyCompleted()) && isClosed();
        
        return isTakeable;
    }


    public Survey survey()
    {
        ProblemType problemType = problemtype();
        Survey survey = null;

        // No survey applies when the ticket has no problem type or its problem type disables
        // surveys. Otherwise the problem type's own survey is used, falling back to the
        // preference's default survey.
        if (problemType != null && !problemType.surveyDisabledBoolean())
        {
            survey = problemType.survey();
            
            if (survey == null)
            {
                survey = preference().defaultSurvey();
            }
        }

        return survey;
    }
    
    
    public boolean canBeReopened()
    {
        // Reopening is allowed only when the preference value is exactly 1.
        return new Integer(1).equals(preference().ticketReopenEnabled());
    }


    /**
     * Label and id pair for the PDF choices offered through PDFOptionsList and held in aPDFType
     * and selectedPDFType.
     */
    public static class PDFType
    {
        public String label;
        public Integer id;
        
        public PDFType(String label, Integer id)
        {
            this.label = label;
            this.id = id;
        }
        
        public static NSArray options()
        {
            // A new array is built on each call with ids 1, 2 and 3 for Invoice, Quote and Ticket,
            // in that order.
            return new NSArray( new PDFType[]
            {
                new PDFType("Invoice", new Integer(1)), new PDFType("Quote", new Integer(2)), new PDFType("Ticket", new Integer(3))
            });
        }
    }
    
    
    /**
     * Wraps any failure in sending ticket or escalation e-mail, keeping only the original
     * exception's text.
     */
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
}
