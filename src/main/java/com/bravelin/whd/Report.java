/*
 * Report is a persisted record for a saved report: its stored attributes are read and written
 * through storedValueForKey and takeStoredValueForKey, while a little per-instance state (_isNew,
 * _currentUser and two caches) is never stored. The report's type id picks a ReportDescriptor from
 * ReportRegistry, and that descriptor's class loader is used both to deserialize the args data
 * into argsDict and to serialize it back during validateForSave. Start and end dates come either
 * from a Tech user's overridden range or from the stored absolute dates or relative time periods,
 * measured in the subscriber's default business zone. Callers should set currentUser before asking
 * for dates or date strings, because both the override and the time zone depend on it.
 */
package com.bravelin.whd;

import com.bravelin.util.DictionaryDataAttributeUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.report.ReportDescriptor;
import com.bravelin.whd.report.ReportRegistry;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class Report extends MDSGenericRecord
{
    /**
     * True from insertion until validateForSave runs; it is listed in unstoredAttributeKeys, so it
     * is not a stored attribute.
     */
    private boolean _isNew = false;
    /**
     * Transient and set only through setCurrentUser; insertion resets it to null.
     */
    private transient HelpdeskUser _currentUser = null;

    public void awakeFromInsertion(EOEditingContext ec)
    {
        super.awakeFromInsertion(ec);
        _isNew = true;  
        _currentUser = null;
    }

    public void updateFromSnapshot(NSDictionary snapshot)
    {
        super.updateFromSnapshot(snapshot);
        // New snapshot data can change args, so the deserialized dictionary is dropped and
        // argsDict() rebuilds it on its next call.
        _argsDict = null; // reset dictionary after update from snapshot
    }

    public void validateForSave()
    {
        super.validateForSave();
        // Cleared only after the superclass validation returns; if that throws, the report still
        // counts as new.
        _isNew = false;

        // Without a descriptor there is no class loader, so the args data is saved as it is
        // stored.
        if (descriptor() != null)
        {
            DictionaryDataAttributeUtils.updateDictionaryData(this,
                                                              "args",
                                                              "argsDict",
                                                              _dataSnapshots,
                                                              descriptor().classLoader);
        }
    }

    // Any keys for unstored attributes must be returned by this method.
	
    public NSArray unstoredAttributeKeys()
    {
        return new NSArray("isNew");
    }

    /**
     * A null reportGroup makes the report visible to all users; otherwise admins always see it and
     * other users see it only if the group is visible to them. aUser must be non-null whenever the
     * report has a group.
     */
    public boolean isVisibleToUser(HelpdeskUser aUser)
    {
        // Report is visible if its group is null (is available to all) or if the user is admin or
        // if it belongs to a group that is visible to the user.

        boolean isVisible = false;

        if (reportGroup() == null)
        {
            isVisible = true;
        }
        else
        {
            isVisible = (aUser.isAdmin()) ? true : reportGroup().isVisibleToUser(aUser);
        }

        return isVisible;
    }

    private static Logger _logger = LoggerUtils.getLogger(Report.class);

    /**
     * Cache for descriptor(): the type id that the cached descriptor was looked up for.
     */
    private Number _prevReportTypeId;
    private ReportDescriptor _prevReportDescriptor;

    public ReportDescriptor descriptor()
    {
        try
        {
            // Looks up again when nothing is cached or the type id has changed. For example, with
            // id 3 cached and the type set to 5, the registry is asked for type 5. A null type id
            // leaves both fields null, so this test passes again on every call.
            if ((_prevReportDescriptor == null) || (_prevReportTypeId == null) || (!_prevReportTypeId.equals(reportTypeId())))
            {
                if (reportTypeId() == null)
                {
                    _prevReportDescriptor = null;
                }
                else
                {
                    _prevReportDescriptor = ReportRegistry.getDefaultInstance().getDescriptor(reportTypeId());
                }
                _prevReportTypeId = reportTypeId();            
            }
        }
        catch(Exception e)
        {
            // A failed lookup is logged and yields a null descriptor; _prevReportTypeId is not
            // updated, so the next call retries the lookup.
            _logger.error("Unable to obtain descriptor for report id " + reportTypeId() + ": " + e, e);
            _prevReportDescriptor = null;
        }

        return _prevReportDescriptor;
    }

    public boolean isNew()
    {
        return _isNew;
    }
    public void setIsNew(boolean value)
    {
        _isNew = value;
    }

    public HelpdeskUser currentUser()
    {
        return _currentUser;
    }
    public void setCurrentUser(HelpdeskUser user)
    {
        _currentUser = user;
    }

    // *****

    public ReportGroup reportGroup()
    {
        return (ReportGroup)storedValueForKey("reportGroup");
    }
    public void setReportGroup(ReportGroup value)
    {
        takeStoredValueForKey(value, "reportGroup");
    }

    public Number reportTypeId()
    {
        return (Number)storedValueForKey("reportTypeId");
    }
    public void setReportTypeId(Number value)
    {
        takeStoredValueForKey(value, "reportTypeId");
    }

    private transient NSMutableDictionary _argsDict = null;
    /**
     * Passed to both the deserializing call in argsDict() and the saving call in
     * validateForSave(), so the two share whatever the utility keeps there.
     */
    private transient NSMutableDictionary _dataSnapshots = new NSMutableDictionary();  

    public void setArgsDict(NSMutableDictionary dict)
    {
        _argsDict = dict;
    }
    
    /**
     * Returns an empty dictionary, kept in _argsDict, when no descriptor resolves or when
     * deserialization throws IllegalArgumentException. Otherwise the utility gets the current
     * dictionary and returns the one to use.
     */
    public NSMutableDictionary argsDict()
    {
        try
        {
            ReportDescriptor descriptor = descriptor();
            if (descriptor == null)
            {
                _logger.error("No descriptor for report type id " + reportTypeId() + ". Returning empty argsDict instead.");
                _argsDict = new NSMutableDictionary();
                return _argsDict;
            }
            _argsDict = DictionaryDataAttributeUtils.updatedDataDictionary(this,
                                                                           "args",
                                                                           _argsDict,
                                                                           _dataSnapshots,
                                                                           descriptor.classLoader);
        }
        catch(IllegalArgumentException e)
        {
            _logger.error("ERROR while attempting to deserialize report argsDict. Returning empty dictionary instead. " + e,e);
            _argsDict = new NSMutableDictionary();
        }

        return _argsDict;
    }

    public NSData args()
    {
        return (NSData)storedValueForKey("args");
    }
    public void setArgs(NSData value)
    {
        takeStoredValueForKey(value, "args");
    }
    public Number deleted()
    {
        return (Number)storedValueForKey("deleted");
    }
    public void setDeleted(Number value)
    {
        takeStoredValueForKey(value, "deleted");
    }
    public String name()
    {
        return (String)storedValueForKey("name");
    }
    public void setName(String value)
    {
        takeStoredValueForKey(value, "name");
    }
    public Number subscriberId()
    {
        return (Number)storedValueForKey("subscriberId");
    }
    public void setSubscriberId(Number value)
    {
        takeStoredValueForKey(value, "subscriberId");
    }
    public Subscriber subscriber()
    {
        return (Subscriber)storedValueForKey("subscriber");
    }
    public void setSubscriber(Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }

    public boolean isDateRangeRelativeBoolean()
    {
        // Only the value 1 counts as true. Because isDateRangeRelative() turns null into 1, a
        // report with no stored flag is relative.
        return new Integer(1).equals(isDateRangeRelative());
    }
    public void setIsDateRangeRelativeBoolean(boolean value)
    {
        setIsDateRangeRelative(new Integer(value ? 1 : 0));
    }

    // Legacy reports may have no value for this flag; null defaults to true (relative dates).

    public Number isDateRangeRelative()
    {
        Number value = (Number)storedValueForKey("isDateRangeRelative");
        if (value == null) value = new Integer(1); // for legacy support, default to true
        return value;
    }

    public void setIsDateRangeRelative(Number value)
    {
        takeStoredValueForKey(value, "isDateRangeRelative");
    }
    public boolean isDateRoundingEnabledBoolean()
    {
        // Unlike the relative flag there is no default here: a null stored value compares unequal
        // to 1, so rounding is off.
        return new Integer(1).equals(isDateRoundingEnabled());
    }
    public void setIsDateRoundingEnabledBoolean(boolean value)
    {
        setIsDateRoundingEnabled(new Integer(value ? 1 : 0));
    }
    public Number isDateRoundingEnabled()
    {
        return (Number)storedValueForKey("isDateRoundingEnabled");
    }

    public void setIsDateRoundingEnabled(Number value)
    {
        takeStoredValueForKey(value, "isDateRoundingEnabled");
    }
    public NSTimestamp fromDate()
    {
        NSTimestamp value = (NSTimestamp)storedValueForKey("fromDate");
        _logger.debug("Report.fromDate(): " + value);
        return value;
    }
    public void setFromDate(NSTimestamp value)
    {
        _logger.debug("Report.setFromDate( " + value + " )...");
        takeStoredValueForKey(value, "fromDate");
    }
    public MDSTimePeriod fromTimePeriod()
    {
        // The unit falls back to MONTHS when null, but the amount has no default and may be null.
        return new MDSTimePeriod((Integer)fromTimePeriodAmount(),(Integer)fromTimePeriodUnit());
    }
    /**
     * value must be non-null; its amount and unit are stored as two separate attributes.
     */
    public void setFromTimePeriod(MDSTimePeriod value)
    {
        setFromTimePeriodAmount(value.amount());
        setFromTimePeriodUnit(value.unit());
    }
    public Number fromTimePeriodUnit()
    {
        Number value = (Number)storedValueForKey("fromTimePeriodUnit");
        if (value == null) value = MDSTimePeriod.MONTHS;
        return value;
    }

    public void setFromTimePeriodUnit(Number value)
    {
        takeStoredValueForKey(value, "fromTimePeriodUnit");
    }
    public Number fromTimePeriodAmount()
    {
        return (Number)storedValueForKey("fromTimePeriodAmount");
    }
    public void setFromTimePeriodAmount(Number value)
    {
        takeStoredValueForKey(value, "fromTimePeriodAmount");
    }

    public NSTimestamp toDate()
    {
        NSTimestamp value = (NSTimestamp)storedValueForKey("toDate");
        _logger.debug("Report.toDate(): " + value);
        return value;
    }
    public void setToDate(NSTimestamp value)
    {
        _logger.debug("Report.setToDate( " + value + " )...");
        takeStoredValueForKey(value, "toDate");
    }
    public MDSTimePeriod toTimePeriod()
    {
        return new MDSTimePeriod((Integer)toTimePeriodAmount(),(Integer)toTimePeriodUnit());
    }
    public void setToTimePeriod(MDSTimePeriod value)
    {
        setToTimePeriodAmount(value.amount());
        setToTimePeriodUnit(value.unit());
    }
    public Number toTimePeriodUnit()
    {
        Number value = (Number)storedValueForKey("toTimePeriodUnit");
        if (value == null) value = MDSTimePeriod.MONTHS;
        return value;
    }
    public void setToTimePeriodUnit(Number value)
    {
        takeStoredValueForKey(value, "toTimePeriodUnit");
    }
    public Number toTimePeriodAmount()
    {
        return (Number)storedValueForKey("toTimePeriodAmount");
    }
    public void setToTimePeriodAmount(Number value)
    {
        takeStoredValueForKey(value, "toTimePeriodAmount");
    }

    /**
     * Labels that the date-string methods return instead of a formatted date when a bound is
     * open-ended.
     */
    public static final String PAST_DATE_STRING = "Past";
    public static final String PRESENT_DATE_STRING = "Present";

    /**
     * In absolute mode the stored date is used as it is and may be null. In relative mode the time
     * period is measured back from now on a work calendar in the subscriber's default business
     * zone, rounded to the start of the period when rounding is on. A DistantPast result becomes
     * null, meaning no bound.
     */
    private NSTimestamp _effectiveDateFromDateAndTimePeriod(NSTimestamp date, MDSTimePeriod timePeriod)
    {
        NSTimestamp effectiveDate;

        if (!isDateRangeRelativeBoolean())
        {
            effectiveDate = date;
        }
        else
        {
            WorkCalendar cal = subscriber().preference().defaultBusinessZone().newWorkCalendarForTimestamp(new NSTimestamp());

            if (isDateRoundingEnabledBoolean())
            {
                effectiveDate = timePeriod.timeRoundedToBeginningOfTimePeriodBeforeCalendarDate(cal);
            }
            else
            {
                effectiveDate = timePeriod.timeBeforeCalendarDate(cal);
            }

            if (NSTimestamp.DistantPast.equals(effectiveDate))
            {
                effectiveDate = null;
            }
        }

        // Any non-null date earlier than the database-safe past is raised to it, so an absolute
        // fromDate before that limit returns dbSafeDistantPast itself.
        if ((effectiveDate != null) && (MDSDatabaseUtils.dbSafeDistantPast().after(effectiveDate)))
        {
            effectiveDate = MDSDatabaseUtils.dbSafeDistantPast();
        }

        return effectiveDate;
    }

    public NSTimestamp startDate()
    {
		NSTimestamp date;
        // The cast to Tech relies on every non-client user being a Tech; otherwise it throws
        // ClassCastException.
        if (currentUser() != null && !currentUser().isClientUser() && ((Tech)currentUser()).isReportTimeRangeOverriddenBoolean())
        {
            // only users who are logged in and who are Techs (true by extension - not client users) and who
            // have the overridden report time range flag set will have a custom start time.

            Tech tech = (Tech)currentUser();

            date = tech.overriddenReportStartDate();
        }
        else
        {
			date = _effectiveDateFromDateAndTimePeriod(fromDate(), fromTimePeriod());
		}

        _logger.debug("Report.startDate() = " + date);
		return date;

   }
    
    /**
     * Without a current user, dates are formatted in the subscriber's default business zone, so
     * subscriber and its preference must be set.
     */
    public TimeZoneProvider timeZoneProvider()
    {
        // fall back to the subscriber's default business zone when no current user is set
        return (currentUser() != null) ? currentUser().timeZoneProvider() : subscriber().preference().defaultBusinessZone();
    }

    public String startDateString()
    {
        String str = PAST_DATE_STRING;

        NSTimestamp date = startDate();

        // A null start, or one clamped to exactly dbSafeDistantPast (not after it), is shown as
        // "Past".
        if ((date != null) && (date.after(MDSDatabaseUtils.dbSafeDistantPast())))
        {
            str = timeZoneProvider().dateTimeFormatter().format(date);
        }

        return str;
    }

    public String endDateString()
    {
        String str = PRESENT_DATE_STRING;

        NSTimestamp date = endDate();

        // A null end date is formatted as the current time rather than as the Present label. The
        // label is returned only for a date that is not after the database-safe past.
        if (date == null) date = new NSTimestamp();

        if ((date != null) && (date.after(MDSDatabaseUtils.dbSafeDistantPast())))
        {
            str = timeZoneProvider().dateTimeFormatter().format(date);
        }

        return str;
    }
    
    public NSTimestamp endDate()
    {
		NSTimestamp date;
        // The override rule is the same as in startDate(), so both ends of the range come from the
        // Tech's override or neither does.
        if (currentUser() != null && !currentUser().isClientUser() && ((Tech)currentUser()).isReportTimeRangeOverriddenBoolean())
        {
            // only users who are logged in and who are Techs (true by extension - not client users) and who
            // have the overridden report time range flag set will have a custom end time.

            Tech tech = (Tech)currentUser();

            date = tech.overriddenReportEndDate();
        }
        else
		{
			// Uses the to-attributes, so a relative end is also measured back from now in the
			// business zone and clamped at the database-safe past.
			date = _effectiveDateFromDateAndTimePeriod(toDate(), toTimePeriod());
		}
		
		_logger.debug("Report.endDate() = " + date);
		
		return date;

    }
}
