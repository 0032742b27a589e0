/*
 * Holds one help desk's settings and turns the raw values it reads and writes through
 * storedValueForKey and takeStoredValueForKey into what the rest of the application uses. Many
 * getters put a fixed default in place of a null column without storing it, so the column stays
 * null until a setter writes it. A few setters recompute derived state: changing the host or the
 * HTTPS mode rebuilds the saved login URL, which appUrl parses again for every URL built here, and
 * changing custom field definitions or the currency symbol refreshes the matching caches. On top
 * of the plain values sit builders for tagged mail text, sender and reply addresses, work
 * calendars, date formatters and application URLs. Hosted installs replace several stored values,
 * such as charsets, SMTP host and port and the host name, with fixed or property-based ones.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.WorkCalendar;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;
import com.webobjects.foundation.NSTimeZone;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Each instance carries a subscriberId and a subscriber relationship; the URL builders send the
 * subscriber id as their id parameter and defaultBusinessZone binds its fetch to it, so both must
 * be set before those methods are used.
 */
public class Preference extends MDSGenericRecord {
    /**
     * Within this class it is used only by internetAddress, to report a help desk address that
     * cannot be turned into an InternetAddress.
     */
    protected static Logger _logger = LoggerUtils.getLogger(Preference.class);
    protected boolean useDepartmentsBoolean;
    protected boolean useDepartmentTechsBoolean;
    /**
     * These are plain Java fields, not stored columns: mostUrgentTime and nextMostUrgentTime
     * overwrite them on every call, and mostUrgentImage and nextMostUrgentImage only read them
     * back, so an image getter returns null until its time method has run on this object.
     */
    protected Number mostUrgentTime;
    protected Number nextMostUrgentTime;
    protected String mostUrgentImage;
    protected String nextMostUrgentImage;

    
    public static final int EMAIL_WIDTH = 255;
    public static final int SECONDARY_EMAIL_WIDTH = 255;

    /**
     * The count maxPopupItems returns when no value is stored.
     */
    public static final int DEFAULT_MAX_POPUP_ITEMS = 35;
    
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * Protocol codes for mailTicketsProtocol, which reads an unset column as IMAP. These two are
     * instance fields, so code reaches them through a Preference object rather than the class.
     */
    public final int IMAP = 1;
    public final int POP3 = 2;
    
    /**
     * Codes for loginAttribute; friendlyLoginAttributeString and attributeNameForLoginAttributeId
     * treat any code other than these two as e-mail.
     */
    public static final int LOGIN_ATTRIBUTE_EMAIL = 1;
    public static final int LOGIN_ATTRIBUTE_USER_NAME = 2;
    
    /**
     * Codes for passwordResetAttribute. They are Integer objects compared with equals, so a stored
     * value matches only when it is an Integer of the same value; a Long 1, for example, matches
     * none of them.
     */
    public static final Integer PASSWORD_RESET_RANDOM = new Integer(0);
    public static final Integer PASSWORD_RESET_USERNAME = new Integer(1);
    public static final Integer PASSWORD_RESET_EMAIL = new Integer(2);
    public static final Integer PASSWORD_RESET_CUSTOM1 = new Integer(3);
    public static final Integer PASSWORD_RESET_CUSTOM2 = new Integer(4);
    public static final Integer PASSWORD_RESET_CUSTOM3 = new Integer(5);
    public static final Integer PASSWORD_RESET_CUSTOM4 = new Integer(6);
    public static final Integer PASSWORD_RESET_MANUAL = new Integer(7);
    public static final Integer PASSWORD_RESET_CUSTOM_FIELD = new Integer(8);
    
    /**
     * Codes for rejectUnknownMail, whose getter reads an unset column as REJECT_UNKNOWN_MAIL.
     */
    public static final Integer ACCEPT_UNKNOWN_MAIL = new Integer(0);
    public static final Integer REJECT_UNKNOWN_MAIL = new Integer(1);
    public static final Integer ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH = new Integer(2);

    /**
     * Codes for selfEnroll; that getter applies no default, so an unset column reads as null and
     * callers must handle it.
     */
    public static final Integer SELF_ENROLL_DISABLED = new Integer(0);
    public static final Integer SELF_ENROLL_ENABLED = new Integer(1);
    public static final Integer SELF_ENROLL_ENABLED_IF_LOC_MATCH = new Integer(2);
    
    /**
     * Codes for smtpAuthTypeId; an unset column reads as SMTP_ANONYMOUS, which makes
     * isSmtpAnonymous true.
     */
    public static final Integer SMTP_ANONYMOUS = new Integer(0);
    public static final Integer SMTP_SIMPLE = new Integer(1);

    /**
     * Codes for smtpStatus; smtpStatusIcon shows the red icon for failure, the green icon for
     * success and the disabled icon for null or any other value.
     */
    public static final Integer SMTP_FAILURE = new Integer(0);
    public static final Integer SMTP_SUCCESS = new Integer(1);

    /**
     * Used by defaultPageTitle whenever the stored title is null or empty.
     */
    public static final String DEFAULT_PAGE_TITLE = "Help Desk";

    // Values of useHttps
    public static final Integer USE_HTTPS_NEVER = new Integer(0);
    public static final Integer USE_HTTPS_ALWAYS = new Integer(1);
    /**
     * httpProtocolString and hostAddress test only for USE_HTTPS_ALWAYS, so in those methods
     * login-only and never both behave like plain HTTP.
     */
    public static final Integer USE_HTTPS_FOR_LOGIN_ONLY = new Integer(2);

    // Value of sendReceiptConfirmation that sends clients no mail about their own tickets
    public static final Integer NO_EMAIL_ON_CLIENT_UPDATES = new Integer(0);

    /** Days a database without a licence key runs in trial mode, counted from its first setup. */
    public static final int DEMO_DAYS = 30;
    
    /**
     * Maps a custom field type number, used directly as the array index, to the name of the
     * accessor listing that type's definitions; entry 0 is null and the last two entries name the
     * same ticket list.
     */
    private static final String[] _customFieldDefsAttributes = {
        null,
        "assetCustomFieldDefs",
        "clientCustomFieldDefs",
        "locationCustomFieldDefs",
        "ticketCustomFieldDefs",
        "departmentCustomFieldDefs",
        "poCustomFieldDefs",
        "ticketCustomFieldDefs"
    };
    
    /**
     * Indexes by the type's int value, so type 0 gives null, a value below 0 or above 7 throws
     * ArrayIndexOutOfBoundsException, and a null type throws NullPointerException before any
     * lookup.
     */
    public static String customFieldDefsAttributeForType(Number type) {
        return _customFieldDefsAttributes[type.intValue()];
    }

    public Number emailNoWebLinks() {
        return (Number)storedValueForKey("emailNoWebLinks");
    }

    public void setEmailNoWebLinks(Number value) {
        takeStoredValueForKey(value, "emailNoWebLinks");
    }

    public Number adminHasNeverLoggedIn() {
        return (Number)storedValueForKey("adminHasNeverLoggedIn");
    }

    public void setAdminHasNeverLoggedIn(Number value) {
        takeStoredValueForKey(value, "adminHasNeverLoggedIn");
    }
    
    public String emailDomainFilter() {
        return (String)storedValueForKey("emailDomainFilter");
    }
    
    public void setEmailDomainFilter(String value) {
        takeStoredValueForKey(value, "emailDomainFilter");
    }

    public Number maxPopupItems() {
        Number value = (Number)storedValueForKey("maxPopupItems");
        
        // The default is only returned, never stored, so the column stays null until
        // setMaxPopupItems writes it; the same holds for every getter below that substitutes a
        // default.
        if (value == null) {
            value = new Integer(DEFAULT_MAX_POPUP_ITEMS);
        }
        
        return value;
    }

    public void setMaxPopupItems(Number value) {
        takeStoredValueForKey(value, "maxPopupItems");
    }

    public String passwordResetAttributeLabel() {
        
        String label = "";
        
        // passwordResetAttribute never returns null, so the final else covers
        // PASSWORD_RESET_RANDOM together with every code not tested here, including the CUSTOM1 to
        // CUSTOM4 codes, which all come out as Random.
        Number attributeId = passwordResetAttribute();
        
        if (PASSWORD_RESET_EMAIL.equals(attributeId)) {
            label = "E-Mail";
            
        } else if (PASSWORD_RESET_USERNAME.equals(attributeId)) {
            label = "User Name";
        
        } else if (PASSWORD_RESET_MANUAL.equals(attributeId)) {
            label = "Manual";
            
        } else if (PASSWORD_RESET_CUSTOM_FIELD.equals(attributeId)) {
            // The custom field code takes its label from the linked definition, so
            // passwordResetCustomFieldDef has to be set whenever PASSWORD_RESET_CUSTOM_FIELD is
            // stored, or this dereference fails on null.
            label = passwordResetCustomFieldDef().label();
            
        } else {
            label = "Random";
        }
        
        return label;
    }
    
    public CustomFieldDefinition passwordResetCustomFieldDef() {
        return (CustomFieldDefinition)storedValueForKey("passwordResetCustomFieldDef");
    }
    
    public void setPasswordResetCustomFieldDef(CustomFieldDefinition value) {
        takeStoredValueForKey(value, "passwordResetCustomFieldDef");
    }
    
    public Number passwordResetAttribute() {
        Number value = (Number)storedValueForKey("passwordResetAttribute");
        
        // An unset column reads as the random mode.
        if (value == null) {
            value = PASSWORD_RESET_RANDOM;
        }
        
        return value;
    }
    
    public void setPasswordResetAttribute(Number value) {
        takeStoredValueForKey(value, "passwordResetAttribute");
    }
    
    public Number rejectUnknownMail() {
        Number value = (Number)storedValueForKey("rejectUnknownMail");
        
        if (value == null) {
            value = REJECT_UNKNOWN_MAIL;
        }
        
        return value;
    }
    
    public void setRejectUnknownMail(Number value) {
        takeStoredValueForKey(value, "rejectUnknownMail");
    }
    
    public String httpProtocolString() {
        // Only USE_HTTPS_ALWAYS gives https; login-only, never and an unset column all give http,
        // and every URL builder in this class inherits the choice through this method.
        return USE_HTTPS_ALWAYS.equals(useHttps()) ? "https" : "http";
    }
    
    public Number emailOnAccountCreation() {
        Number value = (Number)storedValueForKey("emailOnAccountCreation");
        
        if (value == null) {
            // An unset column reads as 1, the on value.
            value = new Integer(1);
        }
        
        return value;
    }

    public void setEmailOnAccountCreation(Number value) {
        takeStoredValueForKey(value, "emailOnAccountCreation");
    }
    
    public Number useHttps() {
        return (Number)storedValueForKey("useHttps");
    }

    public void setUseHttps(Number value) {
        takeStoredValueForKey(value, "useHttps");

        // The saved login URL is rebuilt only after the new mode is stored, because loginUrl reads
        // useHttps through httpProtocolString; swapping the two lines would save a URL with the
        // old protocol. loginUrl also calls appUrl, which parses the URL saved so far, so the path
        // part is carried over from the previous saved URL.
        setSavedLoginUrl(loginUrl());
    }
    
    public String dbBackupScript() {
        return (String)storedValueForKey("dbBackupScript");
    }
    
    public void setDbBackupScript(String value) {
        takeStoredValueForKey(value, "dbBackupScript");
    }

    public NSTimestamp lastSupportExpNotificationDate() {
        return (NSTimestamp)storedValueForKey("lastSupportExpNotificationDate");
    }

    public void setLastSupportExpNotificationDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastSupportExpNotificationDate");
    }

    public NSTimestamp lastDbBackupDate() {
        return (NSTimestamp)storedValueForKey("lastDbBackupDate");
    }
    
    public void setLastDbBackupDate(NSTimestamp value) {
        takeStoredValueForKey(value, "lastDbBackupDate");
    }

    public Number dbBackupMinuteOfDay() {
        return (Number)storedValueForKey("dbBackupMinuteOfDay");
    }
    
    public void setDbBackupMinuteOfDay(Number value) {
        takeStoredValueForKey(value, "dbBackupMinuteOfDay");
    }
    
    public Number dbBackupDaysFlags() {
        return (Number)storedValueForKey("dbBackupDaysFlags");
    }
    
    public void setDbBackupDaysFlags(Number value) {
        takeStoredValueForKey(value, "dbBackupDaysFlags");
    }
    
    public WorkCalendar newWorkCalendarForTime(NSTimestamp time) {
        // Starts from the calendar newWorkCalendar configures with business hours, weekend rule
        // and zone, then places it at the given instant.
        WorkCalendar cal = newWorkCalendar();
        cal.setTimeZone(MDSUtils.calendarSafeTimeZone(timeZoneObject()));
        cal.setTime(time);

        return cal;
    }
    
    /**
     * Each call returns a new calendar, so callers may move it without affecting others. Weekends
     * count as work time only when bizWeekendsIncluded is exactly 1, and the work day runs from
     * bizStartTime to bizEndTime, both minutes after midnight.
     */
    public WorkCalendar newWorkCalendar() {
        WorkCalendar cal = new WorkCalendar();
        
        // timeZoneObject falls back to the local zone when none is stored; calendarSafeTimeZone
        // converts that NSTimeZone for the calendar.
        cal.setTimeZone(MDSUtils.calendarSafeTimeZone(timeZoneObject()));
        
        cal.setIncludeWeekends((bizWeekendsIncluded().intValue() == 1));
        cal.setWorkTimeStartMinute(bizStartTime().intValue());
        cal.setWorkTimeEndMinute(bizEndTime().intValue());
    
        return cal;
    }
    
    public String emailIconUrl() {
        // Builds the direct action URL for the e-mail icon with the subscriber id as the id
        // parameter; unlike directActionUrlForAction it leaves the result as MDSUtils returns it,
        // without stripping session or instance parts.
        NSDictionary queryDict = new NSDictionary(subscriberId(), "id");

        return MDSUtils.directActionURLForActionNamed(
            httpProtocolString(), hostAddress(), appUrl(),
            "CommonActions/emailIcon", queryDict
        );
    }
    
    public String savedLoginUrl() {
        return (String)storedValueForKey("savedLoginUrl");
    }

    public void setSavedLoginUrl(String value) {
        takeStoredValueForKey(value, "savedLoginUrl");
    }

    /**
     * Turns the saved login URL into a link to one ticket. For a saved URL ending in
     * /Helpdesk.woa/wa/x and ticket 42, the text from .woa on is cut, leaving a URL ending in
     * /Helpdesk, and .woa/wa/ticket?ticketId=42 is appended.
     */
    public String loginUrlForTicket(JobTicket aTicket) {
        String loginUrl = savedLoginUrl();
        
        // Cutting at .woa gives the same base whether the saved URL stops at the application name,
        // as loginUrl stores it when not hosted, or goes on into .woa and a path, as it does when
        // hosted.
        int stripIdx = loginUrl.indexOf(".woa");
        if (stripIdx != -1) {
            loginUrl = loginUrl.substring(0, stripIdx);
        }
        
        loginUrl = loginUrl + ".woa/wa/ticket?ticketId=" + aTicket.jobTicketId();
        
        if (AppProperties.isHosted()) {
            // Hosted installs add the subscriber id, as the other URL builders do with their id
            // parameter.
            loginUrl = loginUrl + "&id=" + subscriberId();
        }
        
        return loginUrl;
    }
    
    public String directActionUrlForAction(String action, NSDictionary queryDict) {
        // Works on a mutable clone of queryDict, or on a new dictionary when queryDict is null, so
        // the caller's dictionary is not changed by the id added below.
        NSMutableDictionary mutableQueryDict = (queryDict == null)?
            new NSMutableDictionary() :
            queryDict.mutableClone()
        ;
        
        // Overwrites any id key already present, so the subscriber id always wins.
        mutableQueryDict.setObjectForKey(subscriberId(), "id");
        
        String url = MDSUtils.directActionURLForActionNamed(
            httpProtocolString(), hostAddress(), appUrl(), action, mutableQueryDict
        );
        
        // Removes the session id first and then the instance number, so the link carries neither
        // the session nor the application instance of the request that built it.
        url = MDSUtils.stripInstanceIdFromUrl(
            MDSUtils.stripWosidFromDirectActionUrl(url)
        );

        return url;
    }

    public String loginUrl() {
        // Takes the id from the subscriber relationship rather than subscriberId, so that
        // relationship must be set; the action is empty, giving the application's default entry
        // point.
        NSDictionary queryDict = new NSDictionary(subscriber().id(), "id");

        String url = MDSUtils.directActionURLForActionNamed(
            httpProtocolString(), hostAddress(), appUrl(), "", queryDict
        );
    
        // Hosted installs keep the whole direct action URL, id parameter included, minus the
        // session and instance parts.
        if (AppProperties.isHosted()) {
            url = MDSUtils.stripInstanceIdFromUrl(
                MDSUtils.stripWosidFromDirectActionUrl(url)
            );
        }
        else {
            url = url.substring(0, url.indexOf(".woa"));
        }
    
        return url;
    }
    
    public String appUrl() {
        
        String loginUrl = savedLoginUrl();
        
        // With no URL saved yet there is no path to extract, so the URL builders receive null as
        // the path.
        if (loginUrl == null) {
            return null;
        }
        
        // skip protocol
        int startIdx = loginUrl.indexOf("://");
        // Searching from just past :// skips the scheme's two slashes and lands on the slash that
        // starts the path; a URL without a scheme starts the search at 0 and takes its first
        // slash.
        startIdx = loginUrl.indexOf("/",
            ((startIdx == -1) ?
                0 :
                (startIdx + "://".length() )
            )
        );
        
        // find WebObjects path
        int endIdx = loginUrl.indexOf("WebObjects");
        // From WebObjects the end moves to the slash after it and then to the slash closing the
        // next segment; when the slash after WebObjects is the last character, the end stays on
        // that slash.
        if (endIdx != -1) {
            endIdx = loginUrl.indexOf("/", endIdx);
            if (endIdx != -1 && (endIdx + 1) < loginUrl.length()) {
                endIdx = loginUrl.indexOf("/", endIdx + 1);
            }
        }
        
        if (endIdx == -1) {
            endIdx = loginUrl.length();
        }
        
        String appUrl = loginUrl.substring(startIdx, endIdx);
        
        // Only a path not already ending in woa gets .woa appended, so both stored forms of the
        // login URL yield the same path.
        if (!appUrl.endsWith("woa")) {
            appUrl += ".woa";
        }
        
        return appUrl;
    }
    
    public boolean showICalendarLinks() {
        // True only for an Integer 1; showICalendarLinksInteger reads an unset column as 1, so the
        // links are shown by default.
        return new Integer(1).equals(showICalendarLinksInteger());
    }
    
    public void setShowICalendarLinks(boolean value) {
        // Stores 1 or 0 through the Number setter, so the boolean and Number views share one
        // column.
        setShowICalendarLinksInteger(new Integer(value ? 1 : 0));
    }
    
    public Number showICalendarLinksInteger() {
        Number value = (Number)storedValueForKey("showICalendarLinksInteger");
        
        if (value == null) {
            value = new Integer(1);
        }
        
        return value;
    }
    
    public void setShowICalendarLinksInteger(Number value) {
        takeStoredValueForKey(value, "showICalendarLinksInteger");
    }
    
    public Number emailDaemonTimeoutCounter() {
        Number value = (Number)storedValueForKey("emailDaemonTimeoutCounter");
        if (value == null) {
            // An unset counter reads as 0.
            value = new Integer(0);
        }
        return value;
    }

    public void setEmailDaemonTimeoutCounter(Number value) {
        takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
    }
    
    public Number clientAssetNumber() {
        Number value = (Number)storedValueForKey("clientAssetNumber");
        
        if (value == null) {
            // An unset number reads as 0.
            value = new Integer(0);
        }
        
        return value;
    }
    
    public void setClientAssetNumber(Number value) {
        takeStoredValueForKey(value, "clientAssetNumber");
    }
    
    public Number bizStartTime() {
        Number startTime = (Number)storedValueForKey("bizStartTime");

        if (startTime == null) {
            // An unset start reads as 540 minutes after midnight, that is 9:00.
            startTime = new Integer(540);
        }

        return startTime;
    }

    public void setBizStartTime(Number value) {
        takeStoredValueForKey(value, "bizStartTime");
    }

    public Number bizEndTime() {
        Number endTime = (Number)storedValueForKey("bizEndTime");

        if (endTime == null) {
            // An unset end reads as 1020 minutes after midnight, that is 17:00, giving an
            // eight-hour day with the start default.
            endTime = new Integer(1020);
        }

        return endTime;
    }

    public void setBizEndTime(Number value) {
        takeStoredValueForKey(value, "bizEndTime");
    }
    
    public Number bizWeekendsIncluded() {
        Number weekendsIncluded = (Number)storedValueForKey("bizWeekendsIncluded");

        if (weekendsIncluded == null) {
            // An unset column reads as 0, which newWorkCalendar treats as weekends excluded
            // because it tests for exactly 1.
            weekendsIncluded = new Integer(0);
        }

        return weekendsIncluded;
    }

    public void setBizWeekendsIncluded(Number value) {
        takeStoredValueForKey(value, "bizWeekendsIncluded");
    }
    
    public NSTimestamp calendarWindowStartDate() {
        // GregorianCalendar starts at the current time in the JVM's default zone, not
        // timeZoneObject.
        Calendar cal = new GregorianCalendar();
        
        // Goes back calendarPreviousMonths months; Calendar.add clamps a day that does not exist
        // in the target month to that month's last day.
        cal.add(Calendar.MONTH, -calendarPreviousMonths().intValue());
        
        return new NSTimestamp(cal.getTime());
    }

    public NSTimestamp calendarWindowEndDate() {
        Calendar cal = new GregorianCalendar();
        
        // Goes forward calendarFutureMonths months; with both defaults of 3 the window spans six
        // months centred on now.
        cal.add(Calendar.MONTH, calendarFutureMonths().intValue());
        
        return new NSTimestamp(cal.getTime());
    }
    
    public Number calendarFutureMonths() {
        Number value = (Number)storedValueForKey("calendarFutureMonths");
        
        if (value == null) {
            value = new Integer(3);
        }
        
        return value;
    }
    
    public void setCalendarFutureMonths(Number value) {
        takeStoredValueForKey(value, "calendarFutureMonths");
    }

    public Number calendarPreviousMonths() {
        Number value = (Number)storedValueForKey("calendarPreviousMonths");

        if (value == null) {
            value = new Integer(3);
        }

        return value;
    }
    
    public void setCalendarPreviousMonths(Number value) {
        takeStoredValueForKey(value, "calendarPreviousMonths");
    }
    
	/**
	 * The status records the help desk treats as closed, cancelled, open and resolved; none has a
	 * default, and ticketReopenStatus falls back to the open one.
	 */
	public StatusType statusTypeClosed()
    {
        return (StatusType)storedValueForKey("statusTypeClosed");
    }

    public void setStatusTypeClosed(StatusType value)
    {
        takeStoredValueForKey(value, "statusTypeClosed");
    }

    public StatusType statusTypeCancelled()
    {
        return (StatusType)storedValueForKey("statusTypeCancelled");
    }

    public void setStatusTypeCancelled(StatusType value)
    {
        takeStoredValueForKey(value, "statusTypeCancelled");
    }
    
	public StatusType statusTypeOpen()
    {
        return (StatusType)storedValueForKey("statusTypeOpen");
    }
	
    public void setStatusTypeOpen(StatusType value)
    {
        takeStoredValueForKey(value, "statusTypeOpen");
    }	
    
	public StatusType statusTypeResolved()
    {
        return (StatusType)storedValueForKey("statusTypeResolved");
    }
	
    public void setStatusTypeResolved(StatusType value)
    {
        takeStoredValueForKey(value, "statusTypeResolved");
    }	
    
        public Number loginAttribute()
        {
            // Reads the column twice; an unset column gives LOGIN_ATTRIBUTE_EMAIL, so e-mail is
            // the login attribute until another is chosen.
            return (storedValueForKey( "loginAttribute" ) != null) ? ((Number)storedValueForKey("loginAttribute")) : (new Integer( LOGIN_ATTRIBUTE_EMAIL ));
        }

        public void setLoginAttribute( Number value )
        {
            takeStoredValueForKey(value, "loginAttribute");
        }
    
    public String friendlyLoginAttributeString()
    {
        // Codes other than the two known ones also show as E-Mail, matching the fallback in
        // attributeNameForLoginAttributeId.
        switch ( loginAttribute().intValue() )
        {
            case LOGIN_ATTRIBUTE_EMAIL:
                return new String( "E-Mail" );
            case LOGIN_ATTRIBUTE_USER_NAME:
                return new String( "User Name" );
            default:
                return new String( "E-Mail" );
        }        
    }

    public static String attributeNameForLoginAttributeId( Number loginAttribute ) {
        // Only LOGIN_ATTRIBUTE_USER_NAME yields userName; null, the e-mail code and every other
        // code leave the name at email.
        String name = "email";
        
        if ( loginAttribute != null ) {
            switch ( loginAttribute.intValue() )
            {
                case LOGIN_ATTRIBUTE_USER_NAME:
                    name = "userName";
                    break;
                case LOGIN_ATTRIBUTE_EMAIL:
                default:
                    break;
            }        
        }
        
        return name;
    }
    
    public String loginAttributeString()
    {
        return attributeNameForLoginAttributeId(loginAttribute());
    }
    
    public boolean usingEmailAttribute()
    {
        // Compares the int value, so unlike the equals tests elsewhere a stored Number of any type
        // with value 1 counts.
        return loginAttribute().intValue() == LOGIN_ATTRIBUTE_EMAIL;
    }

        public Number lockTicketLocation()
        {
            // An unset column reads as 0; lockTicketLocationBoolean is true only for an Integer 1.
            return (storedValueForKey( "lockTicketLocation" ) != null) ? ((Number)storedValueForKey("lockTicketLocation")) : (new Integer( 0 ));
        }

        public void setLockTicketLocation( Number value )
        {
            takeStoredValueForKey(value, "lockTicketLocation");
        }

    public Number useRooms()
    {
        return (Number)storedValueForKey("useRooms");
    }

    public void setUseRooms(Number value)
    {
        takeStoredValueForKey(value, "useRooms");
    }

	public Number oldDefaultMailOption()
    {
        // The combined mail option that defaultSendClientEmail and defaultSendTechEmail consult
        // when their own columns are null; an unset column reads as 3, which turns both flags on.
        return ( (Number)storedValueForKey("oldDefaultMailOption") == null ) ? (new Integer(3)) : (Number)storedValueForKey("oldDefaultMailOption");
    }
	
    /**
     * Packs the two flags into one code: 3 for both, 2 for client only, 1 for tech only, 0 for
     * neither. Each flag counts only when it is an Integer 1.
     */
    public Number defaultMailOption()
    {
      boolean sendToTech = new Integer(1).equals(defaultSendTechEmail());
      boolean sendToClient = new Integer(1).equals(defaultSendClientEmail());

      int defaultMailOption;
  
      if (sendToTech && sendToClient) {
        defaultMailOption = 3;
      }
      else if (sendToClient) {
        defaultMailOption = 2;
      }
      else if (sendToTech) {
        defaultMailOption = 1;
      }
      else {
        defaultMailOption = 0;
      }
  
      return new Integer(defaultMailOption);
    }

	public Number defaultSendClientEmail() {
		
        Number defaultSendClientEmail = (Number)storedValueForKey("defaultSendClientEmail");
		
		// The combined option decides only while this flag's own column is null: 1 or 3 gives 1,
		// anything else 0. Once setDefaultSendClientEmail stores a value, the combined option no
		// longer affects this flag.
		if (defaultSendClientEmail == null) {
			
			Number oldDefaultMailOption = oldDefaultMailOption();
			
			if (oldDefaultMailOption.intValue() == 1 || oldDefaultMailOption.intValue() == 3) {
				defaultSendClientEmail = new Integer(1);
			} else {
				defaultSendClientEmail = new Integer(0);
			}
		}
		
        return defaultSendClientEmail;
	}
	
    public void setDefaultSendClientEmail(Number value) {
        takeStoredValueForKey(value, "defaultSendClientEmail");
    }

	public Number defaultSendTechEmail() {
		
        Number defaultSendTechEmail = (Number)storedValueForKey("defaultSendTechEmail");

		// Same fallback as the client flag, but here 2 or 3 turns the tech flag on.
		if (defaultSendTechEmail == null) {
			
			Number oldDefaultMailOption = oldDefaultMailOption();
			
			if (oldDefaultMailOption.intValue() == 2 || oldDefaultMailOption.intValue() == 3) {
				defaultSendTechEmail = new Integer(1);
			} else {
				defaultSendTechEmail = new Integer(0);
			}
		}
		
        return defaultSendTechEmail;
	}

    public void setDefaultSendTechEmail(Number value) {
        takeStoredValueForKey(value, "defaultSendTechEmail");
    }
	    	
    public Number roomType()
    {
        return (Number)storedValueForKey("roomType");
    }

    public void setRoomType(Number value)
    {
        takeStoredValueForKey(value, "roomType");
    }

    public boolean roomPopup()
    {
        // Popup mode is roomType 1; null and any other value mean no popup.
        return (roomType() != null) ? roomType().intValue() == 1 : false;
    }

    public Number showRoomAssets()
    {
        // An unset column reads as 0.
        return ( (Number)storedValueForKey("showRoomAssets") == null ) ? (new Integer(0)) : (Number)storedValueForKey("showRoomAssets");
    }

    public void setShowRoomAssets(Number value)
    {
        takeStoredValueForKey(value, "showRoomAssets");
    }

    public Number requireRoom()
    {
        return (Number)storedValueForKey("requireRoom");
    }

    public void setRequireRoom(Number value)
    {
        takeStoredValueForKey(value, "requireRoom");
    }

    public Number preferenceId()
    {
        return (Number)storedValueForKey("preferenceId");
    }

    public void setPreferenceId(Number value)
    {
        takeStoredValueForKey(value, "preferenceId");
    }
    
    public String exporterCharset()
    {
        // Asks MDSUtils for the charsets this runtime offers, so the UTF-16LE-BOM choice below
        // depends on the running JVM.
        NSArray charsets = MDSUtils.availableCharsets();
        String exporterCharset = "US-ASCII";
        
        // Exports switch to UTF-16LE-BOM only when the help desk charset is UTF-8 and that charset
        // is available; otherwise they stay US-ASCII. charset() is always UTF-8 when hosted, so
        // hosted exports depend only on availability.
        if ("UTF-8".equals(charset()) && charsets.containsObject("UTF-16LE-BOM")) {
            exporterCharset = "UTF-16LE-BOM";
        }
        
        return exporterCharset;
    }
    
    public String importerCharset()
    {
        String value = "US-ASCII";
        
        // Hosted installs always import as US-ASCII and ignore the stored column.
        if (!AppProperties.isHosted()) {
            value = (String)storedValueForKey("importerCharset");
            // Not hosted and nothing stored: US-ASCII when available, otherwise WOMessage's
            // default encoding.
            if (value == null) {
                value = WOMessage.defaultEncoding();
                NSArray availableCharsets = MDSUtils.availableCharsets();
                
                if (availableCharsets.containsObject("US-ASCII")) {
                    value = "US-ASCII";
                }
            }
        }
        return value;
    }

    public void setImporterCharset(String value)
    {
        takeStoredValueForKey(value, "importerCharset");
    }
    
    public String charset()
    {
        String value = "UTF-8";
        
        // Same shape as importerCharset with UTF-8: hosted installs always get UTF-8; others get
        // the stored charset, else UTF-8 when available, else WOMessage's default encoding.
        if (!AppProperties.isHosted()) {
            value = (String)storedValueForKey("charset");
            if (value == null) {
                value = WOMessage.defaultEncoding();
                NSArray availableCharsets = MDSUtils.availableCharsets();
                
                if (availableCharsets.containsObject("UTF-8")) {
                    value = "UTF-8";
                }
            }
        }
        return value;
    }

    public void setCharset(String value)
    {
        takeStoredValueForKey(value, "charset");
    }
    
    public String email()
    {
        // Never returns null: an unset column yields a fixed placeholder address, so mail code
        // always has a sender string.
        return ( (String)storedValueForKey("email") == null ) ? ("helpdesk@yourdomain.com") : (String)storedValueForKey("email");
    }

    public void setEmail(String value)
    {
        takeStoredValueForKey(value, "email");
    }

    public String emailFilter()
    {
        return (String)storedValueForKey("emailFilter");
    }

    public void setEmailFilter(String value)
    {
        takeStoredValueForKey(value, "emailFilter");
    }

    public String emailAccountName()
    {
        return (String)storedValueForKey("emailAccountName");
    }

    public void setEmailAccountName(String value)
    {
        takeStoredValueForKey(value, "emailAccountName");
    }

    /**
     * Builds the From address from email(), with emailAccountName as the display name encoded in
     * charset() when one is set.
     */
    public InternetAddress internetAddress()
    {
        InternetAddress address;
        String friendlyName = emailAccountName();

        try {
            if (friendlyName == null) {
                address = new InternetAddress(email());
            }
            else {
                address = new InternetAddress(email(), friendlyName, charset());
            }
        }
        catch (Exception e) {
            _logger.error("Could not create Internet address object from the Helpdesk's email address: " + email(), e);
            address = new InternetAddress();
        }

        return address;
    }

    /**
     * The four greeting accessors map to the signature, signature2, signature3 and signature4
     * columns, for open, closed, other and resolved tickets in that order; none has a default.
     */
    public String emailGreetingOpenTicket()
    {
      return (String)storedValueForKey("signature");
    }
    
	public void setEmailGreetingOpenTicket(String value)
    {
        takeStoredValueForKey(value, "signature");
    }

	public String emailGreetingClosedTicket()
    {
        return (String)storedValueForKey("signature2");
    }

	public void setEmailGreetingClosedTicket(String value)
    {
        takeStoredValueForKey(value, "signature2");
    }
		
	public String emailGreetingOtherTicket()
    {
        return (String)storedValueForKey("signature3");
    }

	public void setEmailGreetingOtherTicket(String value)
    {
        takeStoredValueForKey(value, "signature3");
    }
	
	public String emailGreetingResolvedTicket()
    {
        return (String)storedValueForKey("signature4");
    }

	public void setEmailGreetingResolvedTicket(String value)
    {
        takeStoredValueForKey(value, "signature4");
    }	
	
    /**
     * The text accountCreationMessage returns when nothing is stored; its tags are filled later by
     * replaceTagsForUser.
     */
    public String defaultAccountCreationMessage()
    {
    	String msg = "Hello <first_name>,\n\n";
    	msg += "A new help desk account has been created for you at\n\n";
    	msg += "\t<login_url>\n\n";
    	msg += "You may log in with the following:\n\n";
    	msg += "\tLogin ID:  <login_id>\n";
    	msg += "\tPassword:  <password>\n";
    	
    	return msg;
    }
	
	/**
	 * Fills the ticket tags and then the user tags in msg; a null msg is returned as null. Tags
	 * match case-insensitively and allow spaces inside the brackets, so < Ticket_ID > is replaced
	 * as well as <ticket_id>.
	 */
	public String replaceTagsForTicket(String msg, JobTicket aTicket, boolean formatForHtml) {
		
		if (msg != null) {
			// A ticket whose id is still null shows the literal <TBD> in place of its number.
			String ticketIdStr = "<TBD>";
			
			if (aTicket.jobTicketId() != null) {
				ticketIdStr = aTicket.jobTicketId().toString();
			}

			String loginUrlForTicket = loginUrlForTicket(aTicket);
			if (formatForHtml) {
				// Only the link is reformatted for HTML; the ticket id is inserted as plain
				// digits.
				loginUrlForTicket = MDSUtils.urlFormattedForHtml(loginUrlForTicket);
			}
			
			// The ticket link replaces login_url before replaceTagsForUser runs, so the user step
			// finds no login_url left and the ticket link wins over the plain login URL.
			msg = msg.replaceAll("(?s)(?i)<\\s*login_url\\s*>", loginUrlForTicket);
			msg = msg.replaceAll("(?s)(?i)<\\s*ticket_id\\s*>", ticketIdStr);

			// The ticket's client reporter supplies the name, login and password tags; a null
			// reporter leaves them empty.
			msg = replaceTagsForUser(msg, aTicket.clientReporter(), formatForHtml);
		}
        
		return msg;
	}
	
	/**
	 * Replaces first_name, last_name, login_id, password and login_url with the user's values,
	 * each passed through Matcher.quoteReplacement so a $ or backslash in a value is copied
	 * literally rather than read as a group reference. A null user, or a missing value, becomes an
	 * empty string.
	 */
	public String replaceTagsForUser(String msg, HelpdeskUser aUser, boolean formatForHtml) {
    	
        if (msg != null) {
            String firstName = "";
			if (aUser != null && aUser.firstName() != null) {
				// Names are trimmed, so surrounding spaces stored with a name do not reach the
				// message.
				firstName = aUser.firstName().trim();
            }
            
			String lastName = "";
			if (aUser != null && aUser.lastName() != null) {
				lastName = aUser.lastName().trim();
            }
            
			String id = "";
			if (aUser != null && aUser.loginId() != null) {
                id = aUser.loginId();
            }
            
    		String password = "";
			// The password tag has three outcomes: LDAP clients get a fixed placeholder whatever
			// is stored, a stored value beginning with {MD5} is shown as five asterisks, and any
			// other stored value is inserted unchanged; a null password stays empty.
			if (aUser != null) {
        		if (aUser.isLdapClient()) {
	      			password = "[LDAP Password]";
				} else if (aUser.password() != null) {
	          		if (aUser.password().startsWith("{MD5}")) {
	            		password = "*****";
					} else {
	            		password = aUser.password();
	          		}
	        	}
	      	}
			
            // Uses the saved login URL, not a ticket link; when replaceTagsForTicket calls in, it
            // has already consumed login_url.
            String loginUrl = savedLoginUrl();
            if (formatForHtml) {
            	loginUrl = MDSUtils.urlFormattedForHtml(loginUrl);
            }
            
        	msg = msg.replaceAll("(?s)(?i)<\\s*first_name\\s*>", Matcher.quoteReplacement(firstName));
        	msg = msg.replaceAll("(?s)(?i)<\\s*last_name\\s*>", Matcher.quoteReplacement(lastName));
        	msg = msg.replaceAll("(?s)(?i)<\\s*login_id\\s*>", Matcher.quoteReplacement(id));
        	msg = msg.replaceAll("(?s)(?i)<\\s*password\\s*>", Matcher.quoteReplacement(password));
        	msg = msg.replaceAll("(?s)(?i)<\\s*login_url\\s*>", Matcher.quoteReplacement(loginUrl));
        }
        
    	return msg;
    }
	
	public String accountCreationMessageForClient(Client aClient, boolean formatForHtml, NSDictionary translationDict) {

		// The text is chosen in three levels: the translation under email.msg.newAccountMessage,
		// then the stored message, then the built-in default, since accountCreationMessage applies
		// that last fallback itself. An empty translation counts as missing.
		String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.newAccountMessage");
		
		if ( MDSUtils.isEmptyOrNullString(preTagReplacementMsg) ) {
			preTagReplacementMsg = accountCreationMessage();
		}
		
    	return replaceTagsForUser(preTagReplacementMsg, aClient, formatForHtml);
    }
	
    public String clientEmailAddNoteMessage()
    {
      return (String)storedValueForKey("clientEmailAddNoteMessage");
    }
	
    public void setClientEmailAddNoteMessage(String value)
    {
        takeStoredValueForKey(value, "clientEmailAddNoteMessage");
    }

    public String clientEmailCancelTktMessage()
    {
      return (String)storedValueForKey("clientEmailCancelTktMessage");
    }
	
    public void setClientEmailCancelTktMessage(String value)
    {
        takeStoredValueForKey(value, "clientEmailCancelTktMessage");
    }

    public String accountCreationMessage()
    {
    	String msg = null;
    	 
       	msg = (String)storedValueForKey("accountCreationMessage");
       	
    	// An empty stored message counts as unset, so clearing the field brings back the default
    	// text.
    	if (MDSUtils.isEmptyOrNullString(msg) ) {
    		msg = defaultAccountCreationMessage();
    	}
    	
    	return msg;
    }
    
	public void setAccountCreationMessage(String value)
    {
        takeStoredValueForKey(value, "accountCreationMessage");
    }
    
    public String defaultPasswordResetMessage()
    {
      // Same layout as the default account creation text with a different opening; the same five
      // tags are filled by replaceTagsForUser.
      String msg = "Hello <first_name>,\n\n";
      msg += "Here is your help desk login information.  You may log in at\n\n";
      msg += "\t<login_url>\n\n";
      msg += "You may log in with the following:\n\n";
      msg += "\tLogin ID:  <login_id>\n";
      msg += "\tPassword:  <password>\n";

      return msg;
    }
    
    public String passwordResetMessageForUser(HelpdeskUser aUser, NSDictionary translationDict) {
		
		// Same three-level lookup as the account message, keyed by email.msg.passwordResetMessage;
		// formatForHtml is always false, so the login URL goes in unformatted.
		String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.passwordResetMessage");
		
		if ( MDSUtils.isEmptyOrNullString(preTagReplacementMsg) ) {
			preTagReplacementMsg = passwordResetMessage();
		}
		
        return replaceTagsForUser(preTagReplacementMsg, aUser, false);
    }
	
    /** The mail a user gets after resetting the password on the login page. */
    public String passwordResetByClientMessageForUser(HelpdeskUser aUser, boolean formatForHtml, NSDictionary translationDict) {

		// Falls back to the same stored reset message as passwordResetMessageForUser; only the
		// translation key differs, and here the caller chooses HTML formatting.
		String preTagReplacementMsg = (String)translationDict.objectForKey("email.msg.passwordResetByClientMessage");

		if ( MDSUtils.isEmptyOrNullString(preTagReplacementMsg) ) {
			preTagReplacementMsg = passwordResetMessage();
		}

		return replaceTagsForUser(preTagReplacementMsg, aUser, formatForHtml);
    }

    public String passwordResetMessage()
    {
    	String msg = null;
    	 
       	msg = (String)storedValueForKey("passwordResetMessage");
       	
    	// Empty counts as unset, as with accountCreationMessage.
    	if (MDSUtils.isEmptyOrNullString(msg) ) {
    		msg = defaultPasswordResetMessage();
    	}
    	
    	return msg;
    }

	public void setPasswordResetMessage(String value)
    {
        takeStoredValueForKey(value, "passwordResetMessage");
    }
	
	public Number selfEnroll()
	{
		return (Number)storedValueForKey("selfEnroll");
    }

	public void setSelfEnroll(Number value)
	{
		takeStoredValueForKey(value, "selfEnroll");
	}

	public String clientCustom1Label()
    {

        // Each custom field label getter for clients, assets and tickets, fields 1 to 4, returns
        // Custom followed by its number when nothing is stored; a stored empty string is returned
        // as it is.
        return ((String)storedValueForKey("clientCustom1Label") != null) ? ((String)storedValueForKey("clientCustom1Label")) : (new String("Custom 1"));
    }
	
    public void setClientCustom1Label(String value)
    {
        takeStoredValueForKey(value, "clientCustom1Label");
    }

    public String clientCustom2Label()
    {

        return ((String)storedValueForKey("clientCustom2Label") != null) ? ((String)storedValueForKey("clientCustom2Label")) : (new String("Custom 2"));
    }

    public void setClientCustom2Label(String value)
    {
        takeStoredValueForKey(value, "clientCustom2Label");
    }

	public String assetCustom1Label()
	{

		return ((String)storedValueForKey("assetCustom1Label") != null) ? ((String)storedValueForKey("assetCustom1Label")) : (new String("Custom 1"));
	}

	public void setAssetCustom1Label(String value)
	{
		takeStoredValueForKey(value, "assetCustom1Label");
	}
	
	public String assetCustom2Label()
	{

		return ((String)storedValueForKey("assetCustom2Label") != null) ? ((String)storedValueForKey("assetCustom2Label")) : (new String("Custom 2"));
	}

	public void setAssetCustom2Label(String value)
	{
		takeStoredValueForKey(value, "assetCustom2Label");
	}
    public Number clientCustom1Enabled()
    {
        // The Enabled getters return the raw column, which may be null; each Boolean form is true
        // only for an Integer 1, so null reads as off.
        return ((Number)storedValueForKey("clientCustom1Enabled"));
    }

    public boolean clientCustom1EnabledBoolean()
    {
        return new Integer(1).equals(clientCustom1Enabled());
    }

    public void setClientCustom1Enabled(Number value)
    {
        takeStoredValueForKey(value, "clientCustom1Enabled");
    }

    public Number clientCustom2Enabled()
    {
        return ((Number)storedValueForKey("clientCustom2Enabled"));
    }

    public boolean clientCustom2EnabledBoolean()
    {
        return new Integer(1).equals(clientCustom2Enabled());
    }

    public void setClientCustom2Enabled(Number value)
    {
        takeStoredValueForKey(value, "clientCustom2Enabled");
    }

	public Number assetCustom1Enabled()
	{
        return ((Number)storedValueForKey("assetCustom1Enabled"));
	}

	public boolean assetCustom1EnabledBoolean()
	{
		return new Integer(1).equals(assetCustom1Enabled());
	}

	public void setAssetCustom1Enabled(Number value)
	{
		takeStoredValueForKey(value, "assetCustom1Enabled");
	}

	public Number assetCustom2Enabled()
	{
        return ((Number)storedValueForKey("assetCustom2Enabled"));
	}

	public boolean assetCustom2EnabledBoolean()
	{
		return new Integer(1).equals(assetCustom2Enabled());
	}

	public void setAssetCustom2Enabled(Number value)
	{
		takeStoredValueForKey(value, "assetCustom2Enabled");
	}

    public String clientCustom3Label()
    {

        return ((String)storedValueForKey("clientCustom3Label") != null) ? ((String)storedValueForKey("clientCustom3Label")) : (new String("Custom 3"));
    }

    public void setClientCustom3Label(String value)
    {
        takeStoredValueForKey(value, "clientCustom3Label");
    }

    public String clientCustom4Label()
    {

        return ((String)storedValueForKey("clientCustom4Label") != null) ? ((String)storedValueForKey("clientCustom4Label")) : (new String("Custom 4"));
    }

    public void setClientCustom4Label(String value)
    {
        takeStoredValueForKey(value, "clientCustom4Label");
    }

    public Number clientCustom3Enabled()
    {
        return ((Number)storedValueForKey("clientCustom3Enabled"));
    }
	
    public boolean clientCustom3EnabledBoolean()
    {
        return new Integer(1).equals(clientCustom3Enabled());
    }
	
    public void setClientCustom3Enabled(Number value)
    {
        takeStoredValueForKey(value, "clientCustom3Enabled");
    }

    public Number clientCustom4Enabled()
    {
        return ((Number)storedValueForKey("clientCustom4Enabled"));
    }

    public void setClientCustom4Enabled(Number value)
    {
        takeStoredValueForKey(value, "clientCustom4Enabled");
    }

    public boolean clientCustom4EnabledBoolean()
    {
        return new Integer(1).equals(clientCustom4Enabled());
    }

    /**
     * The Selections columns hold a semicolon-delimited list of choices; each SelectionsArray
     * method returns null when none is stored and otherwise the values MDSUtils parses out of the
     * string.
     */
    public NSMutableArray clientCustom1SelectionsArray()
    {
        String selectionsString = clientCustom1Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }

    public String clientCustom1Selections()
    {
        return ((String)storedValueForKey("clientCustom1Selections"));
    }

    public void setClientCustom1Selections(String value)
    {
        takeStoredValueForKey(value, "clientCustom1Selections");
    }

    public NSMutableArray clientCustom2SelectionsArray()
    {
        String selectionsString = clientCustom2Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
    
    public String clientCustom2Selections()
    {
        return ((String)storedValueForKey("clientCustom2Selections"));
    }
	
    public void setClientCustom2Selections(String value)
    {
        takeStoredValueForKey(value, "clientCustom2Selections");
    }

    public NSMutableArray clientCustom3SelectionsArray()
    {
        String selectionsString = clientCustom3Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }

    public String clientCustom3Selections()
    {
        return ((String)storedValueForKey("clientCustom3Selections"));
    }

	public void setClientCustom3Selections(String value)
    {
        takeStoredValueForKey(value, "clientCustom3Selections");
    }
	
    public NSMutableArray clientCustom4SelectionsArray()
    {
        String selectionsString = clientCustom4Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
	public String clientCustom4Selections()
    {
        return ((String)storedValueForKey("clientCustom4Selections"));
    }
	
	public void setClientCustom4Selections(String value)
    {
        takeStoredValueForKey(value, "clientCustom4Selections");
    }

    public Number editAsset()
    {
        // An unset column reads as 1.
        return (Number)storedValueForKey("editAsset") == null ? (new Integer(1)) : (Number)storedValueForKey("editAsset");
    }
	
    public void setEditAsset(Number value)
    {
        takeStoredValueForKey(value, "editAsset");
    }

    public Number createAsset()
    {
        return (Number)storedValueForKey("createAsset");
    }

	public void setCreateAsset(Number value)
    {
        takeStoredValueForKey(value, "createAsset");
    }

    public Number useMyAssets()
    {
        return (Number)storedValueForKey("useMyAssets");
    }

    public void setUseMyAssets(Number value)
    {
        takeStoredValueForKey(value, "useMyAssets");
    }

    public Number reminderEnabled()
    {
        return (Number)storedValueForKey("reminderEnabled");
    }

    public void setReminderEnabled(Number value)
    {
        takeStoredValueForKey(value, "reminderEnabled");
    }

    public Number reminderLevel1()
    {
        // The reminder getters return raw columns with no defaults, so callers must handle null
        // for every one of them.
        return (Number)storedValueForKey("reminderLevel1");
    }

    public void setReminderLevel1(Number value)
    {
        takeStoredValueForKey(value, "reminderLevel1");
    }

    public Number reminderLevel2()
    {
        return (Number)storedValueForKey("reminderLevel2");
    }

    public void setReminderLevel2(Number value)
    {
        takeStoredValueForKey(value, "reminderLevel2");
    }

    public Number reminderUnit()
    {
        return (Number)storedValueForKey("reminderUnit");
    }

    public void setReminderUnit(Number value)
    {
        takeStoredValueForKey(value, "reminderUnit");
    }

    public Number reminderInterval()
    {
        return (Number)storedValueForKey("reminderInterval");
    }

    public void setReminderInterval(Number value)
    {
        takeStoredValueForKey(value, "reminderInterval");
    }

    public String ticketCustom1Label()
    {
        return ((String)storedValueForKey("ticketCustom1Label") != null) ? ((String)storedValueForKey("ticketCustom1Label")) : (new String("Custom 1"));
    }

    public void setTicketCustom1Label(String value)
    {
        takeStoredValueForKey(value, "ticketCustom1Label");
    }

    public Number ticketCustom1Enabled()
    {
        return (Number)storedValueForKey("ticketCustom1Enabled");
    }

    public void setTicketCustom1Enabled(Number value)
    {
        takeStoredValueForKey(value, "ticketCustom1Enabled");
    }

    public String ticketCustom2Label()
    {
        return ((String)storedValueForKey("ticketCustom2Label") != null) ? ((String)storedValueForKey("ticketCustom2Label")) : (new String("Custom 2"));
    }

    public void setTicketCustom2Label(String value)
    {
        takeStoredValueForKey(value, "ticketCustom2Label");
    }

    public Number ticketCustom2Enabled()
    {
        return (Number)storedValueForKey("ticketCustom2Enabled");
    }

    public void setTicketCustom2Enabled(Number value)
    {
        takeStoredValueForKey(value, "ticketCustom2Enabled");
    }

    public Number ticketCustom3Enabled()
    {
        return (Number)storedValueForKey("ticketCustom3Enabled");
    }

    public void setTicketCustom3Enabled(Number value)
    {
        takeStoredValueForKey(value, "ticketCustom3Enabled");
    }

    public String ticketCustom3Label()
    {
        return ((String)storedValueForKey("ticketCustom3Label") != null) ? ((String)storedValueForKey("ticketCustom3Label")) : (new String("Custom 3"));
    }

    public void setTicketCustom3Label(String value)
    {
        takeStoredValueForKey(value, "ticketCustom3Label");
    }

    public Number ticketCustom4Enabled()
    {
        return (Number)storedValueForKey("ticketCustom4Enabled");
    }

    public void setTicketCustom4Enabled(Number value)
    {
        takeStoredValueForKey(value, "ticketCustom4Enabled");
    }

    public String ticketCustom4Label()
    {
        return ((String)storedValueForKey("ticketCustom4Label") != null) ? ((String)storedValueForKey("ticketCustom4Label")) : (new String("Custom 4"));
    }

    public void setTicketCustom4Label(String value)
    {
        takeStoredValueForKey(value, "ticketCustom4Label");
    }

    public NSMutableArray ticketCustom1SelectionsArray()
    {
        String selectionsString = ticketCustom1Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }

    public String ticketCustom1Selections()
    {
        return ((String)storedValueForKey("ticketCustom1Selections"));
    }

    public void setTicketCustom1Selections(String value)
    {
        takeStoredValueForKey(value, "ticketCustom1Selections");
    }
	
    public NSMutableArray ticketCustom2SelectionsArray()
    {
        String selectionsString = ticketCustom2Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }

    public String ticketCustom2Selections()
    {
        return ((String)storedValueForKey("ticketCustom2Selections"));
    }

    public void setTicketCustom2Selections(String value)
    {
        takeStoredValueForKey(value, "ticketCustom2Selections");
    }

    public NSMutableArray ticketCustom3SelectionsArray()
    {
        String selectionsString = ticketCustom3Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }

    public String ticketCustom3Selections()
    {
        return ((String)storedValueForKey("ticketCustom3Selections"));
    }

    public void setTicketCustom3Selections(String value)
    {
        takeStoredValueForKey(value, "ticketCustom3Selections");
    }
	
    public NSMutableArray ticketCustom4SelectionsArray()
    {
        String selectionsString = ticketCustom4Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
    public String ticketCustom4Selections()
    {
        return ((String)storedValueForKey("ticketCustom4Selections"));
    }
	
	public void setTicketCustom4Selections(String value)
    {
        takeStoredValueForKey(value, "ticketCustom4Selections");
    }
	
    public Number editOthersTickets()
    {
        // Stored in the techLock column, not under this method's name; an unset column reads as 0.
        return (Number)storedValueForKey("techLock") == null ? (new Integer(0)) : (Number)storedValueForKey("techLock");
    }

	public void setEditOthersTickets(Number value)
    {
        takeStoredValueForKey(value, "techLock");
    }
	
    public Number useDepartments()
    {
        return (Number)storedValueForKey("useDepartments");
    }
    
    public boolean useDepartmentsBoolean()
    {
        // Null counts as off; only an int value of 1 turns departments on.
        return (useDepartments() != null) ? (useDepartments().intValue() == 1) : false;
    }

    public boolean useRoomsBoolean()
    {
        // Null counts as off, as for departments.
        return (useRooms() != null) ? (useRooms().intValue() == 1) : false;
    }
	
	public Number allowAutoLogin()
    {
        Number value = ((Number)storedValueForKey("allowAutoLogin"));
        
        if (value == null) {
            // An unset column reads as 0, so auto login is off until set.
            value = new Integer(0);
        }
        
        return value;
    }
	
    public void setAllowAutoLogin( Number allowAutoLogin )
    {
        takeStoredValueForKey(allowAutoLogin, "allowAutoLogin");
    }
	
    public boolean allowBugReportsBoolean() {
        // allowBugReports has no default, so an unset column makes this false.
        return new Integer(1).equals(allowBugReports());
    }

    public void setAllowBugReportsBoolean(boolean value) {
        setAllowBugReports(new Integer(value ? 1 : 0));
    }

  public Number allowBugReports()
  {
    return (Number)storedValueForKey("allowBugReports");
  }
  
  public void setAllowBugReports(Number value)
  {
    takeStoredValueForKey(value, "allowBugReports");
  }

    public boolean useHTMLEmailForClientsBoolean() {
        // useHTMLEmailForClients reads an unset column as 1, so HTML mail to clients is on by
        // default.
        return new Integer(1).equals(useHTMLEmailForClients());
    }

    public void setUseHTMLEmailForClientsBoolean(boolean value) {
        setUseHTMLEmailForClients(new Integer(value ? 1 : 0));
    }

  public Number useHTMLEmailForClients()
  {
    return (Number)storedValueForKey("useHTMLEmailForClients") == null ? (new Integer(1)) : (Number)storedValueForKey("useHTMLEmailForClients");    
  }
  
  public void setUseHTMLEmailForClients(Number value)
  {
    takeStoredValueForKey(value, "useHTMLEmailForClients");
  }
  
  public Number allowProfileEdit() {
      return (Number)storedValueForKey("allowProfileEdit");
  }
  
  public void setAllowProfileEdit(Number allow) {
      takeStoredValueForKey(allow, "allowProfileEdit");
  }

  public boolean allowProfileEditBoolean() {
      return (this.allowProfileEdit().intValue() == 1)?true:false;
  }
  
    public void setUseDepartments( Number useDepartments )
    {
        takeStoredValueForKey(useDepartments, "useDepartments");
    }

	public String assetCustom3Label()
    {
        return ((String)storedValueForKey("assetCustom3Label") != null) ? ((String)storedValueForKey("assetCustom3Label")) : (new String("Custom 3"));
    }

    public void setAssetCustom3Label(String value)
    {
        takeStoredValueForKey(value, "assetCustom3Label");
    }

    public Number assetCustom3Enabled()
    {
        return (Number)storedValueForKey("assetCustom3Enabled");
    }

    public boolean assetCustom3EnabledBoolean()
    {
        return new Integer(1).equals(assetCustom3Enabled());
    }

    public void setAssetCustom3Enabled(Number value)
    {
        takeStoredValueForKey(value, "assetCustom3Enabled");
    }

    public String assetCustom4Label()
    {
        return ((String)storedValueForKey("assetCustom4Label") != null) ? ((String)storedValueForKey("assetCustom4Label")) : (new String("Custom 4"));
    }

    public void setAssetCustom4Label(String value)
    {
        takeStoredValueForKey(value, "assetCustom4Label");
    }

    public Number assetCustom4Enabled()
    {
        return (Number)storedValueForKey("assetCustom4Enabled");
    }

	public boolean assetCustom4EnabledBoolean()
	{
		return new Integer(1).equals(assetCustom4Enabled());
	}

    public void setAssetCustom4Enabled(Number value)
    {
        takeStoredValueForKey(value, "assetCustom4Enabled");
    }

    public NSMutableArray assetCustom1SelectionsArray()
    {
        String selectionsString = assetCustom1Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
    public String assetCustom1Selections()
    {
        return ((String)storedValueForKey("assetCustom1Selections"));
    }

    public void setAssetCustom1Selections(String value)
    {
        takeStoredValueForKey(value, "assetCustom1Selections");
    }

    public NSMutableArray assetCustom2SelectionsArray()
    {
        String selectionsString = assetCustom2Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
	public String assetCustom2Selections()
    {
        return ((String)storedValueForKey("assetCustom2Selections"));
    }
	
	public void setAssetCustom2Selections(String value)
    {
        takeStoredValueForKey(value, "assetCustom2Selections");
    }
	
    public NSMutableArray assetCustom3SelectionsArray()
    {
        String selectionsString = assetCustom3Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
	public String assetCustom3Selections()
    {
        return ((String)storedValueForKey("assetCustom3Selections"));
    }
	
	public void setAssetCustom3Selections(String value)
    {
        takeStoredValueForKey(value, "assetCustom3Selections");
    }
	
    public NSMutableArray assetCustom4SelectionsArray()
    {
        String selectionsString = assetCustom4Selections();
        
        if (selectionsString == null) {
            return null;
        }
        else {
            return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
        }
    }
	
	public String assetCustom4Selections()
    {
        return ((String)storedValueForKey("assetCustom4Selections"));
    }
	
	public void setAssetCustom4Selections(String value)
    {
        takeStoredValueForKey(value, "assetCustom4Selections");
    }

	public Number editAssetNumber()
    {
        return (Number)storedValueForKey("editAssetNumber");
    }

	public void setEditAssetNumber(Number value)
    {
        takeStoredValueForKey(value, "editAssetNumber");
    }
	
    public Number useDepartmentTechs()
    {
        return (Number)storedValueForKey("useDepartmentTechs");
    }
	
	public void setUseDepartmentTechs(Number aDeptTech)
	{
		takeStoredValueForKey(aDeptTech, "useDepartmentTechs");
	}
	
    public String licenseName()
    {
        String name = (String)storedValueForKey("licenseName");
        // Returns an empty string rather than null, as licenseKey also does, so callers can test
        // length directly.
        return (name == null) ? ("") : (name);
    }
    
    public void setLicenseName(String value)
    {
        takeStoredValueForKey(value, "licenseName");
    }

    public String licenseKey()
    {
        String key = (String)storedValueForKey("licenseKey");
        return (key == null) ? ("") : (key);
    }
    
    public void setLicenseKey(String value)
    {
        takeStoredValueForKey(value, "licenseKey");
    }

    public Number subscriberId()
    {
        // Used as the id parameter of the URL builders and as the binding that selects business
        // zones.
        return (Number)storedValueForKey("subscriberId");
    }
	
    public boolean useDepartmentTechsBoolean()
    {
        // True only when the department tech flag is 1 and departments are in use; turning
        // departments off disables it whatever this column holds.
        return ((useDepartmentTechs() != null) && (useDepartmentTechs().intValue() == 1) && useDepartmentsBoolean() );
    }
		
    public void setSubscriberId(Number value)
    {
        takeStoredValueForKey(value, "subscriberId");
    }
    
	public Subscriber subscriber()
    {
        // loginUrl reads the id from this relationship rather than from subscriberId.
        return (Subscriber)storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value)
    {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSTimestampFormatter dateTimeFormatter()
    {
        NSTimestampFormatter formatter = new NSTimestampFormatter("%m/%d/%y %X");
        
        if (dateformat() != null) {
            formatter.setPattern(dateformat().formatString() + " %X");
        }

        // With a stored zone name both formatting and parsing use that zone; without one the
        // formatter keeps its own default zone.
        if (timeZone() != null) {
            formatter.setDefaultFormatTimeZone(timeZoneObject());
            formatter.setDefaultParseTimeZone(timeZoneObject());
        }

        return formatter;
    }

  public NSTimestampFormatter dateFormatter()
  {
    // Same rules as dateTimeFormatter without the time part.
    NSTimestampFormatter formatter = new NSTimestampFormatter("%m/%d/%y");
    
    if (dateformat() != null) {
      formatter.setPattern(dateformat().formatString());
    }

    if (timeZone() != null) {
        formatter.setDefaultFormatTimeZone(timeZoneObject());
        formatter.setDefaultParseTimeZone(timeZoneObject());
    }

    return formatter;
  }

  public NSTimestampFormatter timeFormatter()
  {
    // Time only, on a 12-hour clock with AM or PM; it ignores the linked date format.
    NSTimestampFormatter formatter = new NSTimestampFormatter("%I:%M %p");
    
    if (timeZone() != null) {
        formatter.setDefaultFormatTimeZone(timeZoneObject());
        formatter.setDefaultParseTimeZone(timeZoneObject());
    }

    return formatter;
  }
  
    public NSTimeZone timeZoneObject()
    {
        if (timeZone() != null) {
            // The second argument lets an abbreviation stand for the zone name; with nothing
            // stored the local time zone is used instead.
            return NSTimeZone.timeZoneWithName(timeZone(), true);
        }
        else {
            return NSTimeZone.localTimeZone();
        }
    }
    
  public void setDateformat(DateFormat value)
  {
      takeStoredValueForKey(value, "dateformat");
  }

  public DateFormat dateformat()
  {
      return (DateFormat)storedValueForKey("dateformat");
  }

    public void setDefaultPriority(PriorityType value)
    {
        takeStoredValueForKey(value, "defaultPriority");
    }
    
    public PriorityType defaultPriority()
    {
        return (PriorityType)storedValueForKey("defaultPriority");
    }

  public String timeZone()
  {
      return (String)storedValueForKey("timeZone");
  }

  public void setTimeZone(String value)
  {
    takeStoredValueForKey(value, "timeZone");
  }

  public Number clientPrioritySelect()
  {
    // An unset column reads as 0.
    return (storedValueForKey( "clientPrioritySelect" ) != null) ? ((Number)storedValueForKey("clientPrioritySelect")) : (new Integer( 0 ));
  }

  public void setClientPrioritySelect( Number value )
  {
    takeStoredValueForKey(value, "clientPrioritySelect");
  }

    public Number mailTicketsProtocol()
    {
        Number value = (Number)storedValueForKey("mailTicketsProtocol");
        
        if (value == null) {
            // An unset protocol reads as IMAP.
            value = new Integer(IMAP);
        }
        
        return value;
    }

    public void setMailTicketsProtocol(Number value)
    {
        takeStoredValueForKey(value, "mailTicketsProtocol");
    }

    public String mailTicketsHost()
    {
        return (String)storedValueForKey("mailTicketsHost");
    }
    
    public void setMailTicketsHost(String value)
    {
        takeStoredValueForKey(value, "mailTicketsHost");
    }
    
    public String mailTicketsEmail()
    {
    	// Reads the ticket mailbox address of the linked email account, null without one;
    	// setMailTicketsEmail writes this record's own column, which only oldMailTicketsEmail
    	// reads back.
    	if (emailAccount() != null) {
    		return emailAccount().mailTicketsEmail();
    	} else {
    		return null;
    	}
    }

	public String oldMailTicketsEmail()
	{
		return (String)storedValueForKey("mailTicketsEmail");
	}

    public void setMailTicketsEmail(String value)
    {
        takeStoredValueForKey(value, "mailTicketsEmail");
    }

    public String mailTicketsAccount()
    {
        return (String)storedValueForKey("mailTicketsAccount");
    }
    
    public void setMailTicketsAccount(String value)
    {
        takeStoredValueForKey(value, "mailTicketsAccount");
    }

    public String mailTicketsPassword()
    {
        return (String)storedValueForKey("mailTicketsPassword");
    }
    
    public void setMailTicketsPassword(String value)
    {
        takeStoredValueForKey(value, "mailTicketsPassword");
    }
    
  public Number techPriorityEdit()
  {
    // An unset column reads as 0.
    return (storedValueForKey( "techPriorityEdit" ) != null) ? ((Number)storedValueForKey("techPriorityEdit")) : (new Integer( 0 ));
  }

  public void setTechPriorityEdit( Number value )
  {
    takeStoredValueForKey(value, "techPriorityEdit");
  }

    public Number emailActionLinks()
    {
        // An unset column reads as 1.
        return (storedValueForKey( "emailActionLinks" ) != null) ? ((Number)storedValueForKey("emailActionLinks")) : (new Integer( 1 ));
    }

    public void setEmailActionLinks(Number value)
    {
        takeStoredValueForKey(value, "emailActionLinks");
    }

    public String smtpPassword()
    {
        return (String)storedValueForKey("smtpPassword");
    }
    
    public void setSmtpPassword(String value)
    {
        takeStoredValueForKey(value, "smtpPassword");
    }

    public String smtpUsername()
    {
        return (String)storedValueForKey("smtpUsername");
    }
    
    public void setSmtpUsername(String value)
    {
        takeStoredValueForKey(value, "smtpUsername");
    }

    public Number smtpPort() {
        Number value = (Number)storedValueForKey("smtpPort");
        
        // Hosted installs ignore the stored port, as do installs with none stored: the
        // whd.smtp.port property is used, or 25 when that is absent.
        if (value == null || AppProperties.isHosted()) {
            String portStr = AppProperties.getProperty("whd.smtp.port");
            
            if (portStr == null) {
                portStr = "25";
            }
            
            // A property that is not a whole number makes parseInt throw NumberFormatException
            // here.
            value = new Integer(Integer.parseInt(portStr));
        }
        
        return value;
    }

    public String smtpStatusIcon() {
        
        String icon = "/helpdesk/status_disabled.gif";        
        // Each comparison uses Integer.equals, so a status stored as another Number type falls
        // through to the disabled icon.
        if (SMTP_FAILURE.equals(smtpStatus() ) ) {
            icon = "/helpdesk/status_red.gif";
        } else if (SMTP_SUCCESS.equals(smtpStatus()) ) {
            icon = "/helpdesk/status_green.gif";
        }
        
        return icon;
    }
    
    public Number smtpStatus()
    {
        return ((Number)storedValueForKey("smtpStatus"));
    }
    
    public void setSmtpStatus(Number value)
    {
        takeStoredValueForKey(value, "smtpStatus");
    }

    public Number smtpUseSsl()
    {
        return ((Number)storedValueForKey("smtpUseSsl"));
    }
    
    public void setSmtpUseSsl(Number value)
    {
        takeStoredValueForKey(value, "smtpUseSsl");
    }

    public void setSmtpPort(Number value)
    {
        takeStoredValueForKey(value, "smtpPort");
    }

    public boolean isSmtpAnonymous() {
        // Also true for an unset type, since smtpAuthTypeId falls back to anonymous.
        return SMTP_ANONYMOUS.equals(smtpAuthTypeId());
    }
    
    public Number smtpAuthTypeId() {
        Number value = (Number)storedValueForKey("smtpAuthTypeId");

        if (value == null) {
            value = SMTP_ANONYMOUS;
        }
        
        return value;
    }
    
    public void setSmtpAuthTypeId(Number value) {
        takeStoredValueForKey(value, "smtpAuthTypeId");
    }
    
    public String smtpHostAddress()
    {
        String address = (String)storedValueForKey("smtpHostAddress");
        
        // Hosted installs, and installs with no stored host, use the whd.smtp.host property, which
        // may itself be absent, in which case null is returned.
        if (address == null || AppProperties.isHosted()) {
            address = AppProperties.getProperty("whd.smtp.host");

        }
        
        return address;
    }
    
    public void setSmtpHostAddress(String value)
    {
        takeStoredValueForKey(value, "smtpHostAddress");
    }

		public Number statusRed()
		{
			// An unset red threshold reads as 8 and an unset yellow one as 16.
			return ((Number)storedValueForKey("statusRed") != null) ? ((Number)storedValueForKey("statusRed")) : (new Integer( 8 ));
		}
		
		public void setStatusRed(Number value)
		{
			takeStoredValueForKey(value, "statusRed");
		}
		
		public Number statusYellow()
		{
			return ((Number)storedValueForKey("statusYellow") != null) ? ((Number)storedValueForKey("statusYellow")) : (new Integer( 16 ));
		}
		
		public void setStatusYellow(Number value)
		{
			takeStoredValueForKey(value, "statusYellow");
		}    

    /**
     * Returns the smaller of the red and yellow thresholds and records the image of the colour it
     * came from; on a tie red wins. With the defaults 8 and 16 it returns 8 with the red image,
     * and with red 20 and yellow 10 it returns 10 with the yellow image.
     */
    public Number mostUrgentTime()
    {
        mostUrgentTime = statusRed();
        mostUrgentImage = "/helpdesk/status_red.gif";

        if (statusRed().intValue() > statusYellow().intValue()) {
            mostUrgentTime = statusYellow();
            mostUrgentImage = "/helpdesk/status_yellow.gif";
        }

        return mostUrgentTime;
    }

    /**
     * Returns the larger threshold and its image; on a tie it picks yellow, so together with
     * mostUrgentTime both colours are always covered.
     */
    public Number nextMostUrgentTime()
    {
        nextMostUrgentTime = statusYellow();
        nextMostUrgentImage = "/helpdesk/status_yellow.gif";

        if (statusRed().intValue() > statusYellow().intValue()) {
            nextMostUrgentTime = statusRed();
            nextMostUrgentImage = "/helpdesk/status_red.gif";
        }

        return nextMostUrgentTime;
    }

    public String mostUrgentImage()
    {
        // Returns what the last mostUrgentTime call recorded; null before any call, and it
        // reflects the thresholds as they were at that call.
        return mostUrgentImage;
    }

    public String nextMostUrgentImage()
    {
        return nextMostUrgentImage;
    }

	public BigDecimal laborTaxRate()
	{
		// The tax, rate and markup getters read an unset column as new BigDecimal(0.0), which is
		// exactly zero with scale 0.
		return ((BigDecimal)storedValueForKey("laborTaxRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("laborTaxRate");
	}

	public void setLaborTaxRate(BigDecimal value)
	{
		takeStoredValueForKey(value, "laborTaxRate");
	}

	public BigDecimal partsTaxRate()
	{
		return ((BigDecimal)storedValueForKey("partsTaxRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("partsTaxRate");
	}

	public void setPartsTaxRate(BigDecimal value)
	{
		takeStoredValueForKey(value, "partsTaxRate");
	}

	public BigDecimal hourlyRate()
	{
		return ((BigDecimal)storedValueForKey("hourlyRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("hourlyRate");
	}

	public void setHourlyRate(BigDecimal value)
	{
		takeStoredValueForKey(value, "hourlyRate");
	}

    public BigDecimal hourlyTravelRate()
    {
        return ((BigDecimal)storedValueForKey("hourlyTravelRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("hourlyTravelRate");
    }

    public void setHourlyTravelRate(BigDecimal value)
    {
        takeStoredValueForKey(value, "hourlyTravelRate");
    }
	
	public String billingAddress1()
	{
		return (String)storedValueForKey("billingAddress1");
	}

	public void setBillingAddress1(String value)
	{
		takeStoredValueForKey(value, "billingAddress1");
	}

	public String billingAddress2()
	{
		return (String)storedValueForKey("billingAddress2");
	}

	public void setBillingAddress2(String value)
	{
		takeStoredValueForKey(value, "billingAddress2");
	}
	
	public String billingCity()
	{
		return (String)storedValueForKey("billingCity");
	}

	public void setBillingCity(String value)
	{
		takeStoredValueForKey(value, "billingCity");
	}

	public String billingEmail()
	{
		return (String)storedValueForKey("billingEmail");
	}

	public void setBillingEmail(String value)
	{
		takeStoredValueForKey(value, "billingEmail");
	}

	public String billingFax()
	{
		return (String)storedValueForKey("billingFax");
	}

	public void setBillingFax(String value)
	{
		takeStoredValueForKey(value, "billingFax");
	}

	public String billingName()
	{
		return (String)storedValueForKey("billingName");
	}

	public void setBillingName(String value)
	{
		takeStoredValueForKey(value, "billingName");
	}

	public String billingPhone()
	{
		return (String)storedValueForKey("billingPhone");
	}

	public void setBillingPhone(String value)
	{
		takeStoredValueForKey(value, "billingPhone");
	}
	
	public String billingState()
	{
		return (String)storedValueForKey("billingState");
	}

	public void setBillingState(String value)
	{
		takeStoredValueForKey(value, "billingState");
	}
	
	public String billingZip()
	{
		return (String)storedValueForKey("billingZip");
	}

	public void setBillingZip(String value)
	{
		takeStoredValueForKey(value, "billingZip");
	}
	
	public BillingLogo billingLogo()
	{
		return (BillingLogo)storedValueForKey("billingLogo");
	}
	
	public void setBillingLogo(BillingLogo value)
	{
		takeStoredValueForKey(value, "billingLogo");
	}
	
	public com.webobjects.foundation.NSData billingLogoImage()
	{
		// Null without a linked logo, otherwise that logo's image data; customLogoImage and
		// emailLogoImage follow the same rule.
		if (billingLogo() == null)
		{
			return null;
		} else {
					
			return billingLogo().imageData();
		}
	}

	public CustomLogo customLogo()
    {
        return (CustomLogo)storedValueForKey("customLogo");
    }

    public void setCustomLogo(CustomLogo value)
    {
        takeStoredValueForKey(value, "customLogo");
    }

    public com.webobjects.foundation.NSData customLogoImage()
    {
        if (customLogo() == null) {
            return null;
        }
        else {
            return customLogo().imageData();
        }
    }

	public CustomLogo emailLogo() {
		return (CustomLogo)storedValueForKey("emailLogo");
	}
    public void setEmailLogo(EmailLogo value)
    {
        takeStoredValueForKey(value, "emailLogo");
    }

    public com.webobjects.foundation.NSData emailLogoImage()
    {
        if (emailLogo() == null) {
            return null;
        }
        else {
            return emailLogo().imageData();
        }
    }
	
	public Number billingEntity()
	{
		// An unset column reads as 1, which billByLocation treats as billing by location.
		return ((Number)storedValueForKey("billingEntity") == null) ? (new Integer(1)) : (Number)storedValueForKey("billingEntity");
	}
	
	public void setBillingEntity(Number value)
	{
		takeStoredValueForKey(value, "billingEntity");
	}
	
	public boolean billByLocation()
	{
		return (billingEntity().intValue() == 1);
	}
	
	public boolean hasBillingAddress2()
	{
		// Only null counts as absent; an empty string counts as a second address line.
		return (billingAddress2() != null);
	}
	
	public String billingTerms()
	{
		return (String)storedValueForKey("billingTerms");
	}
	
	public void setBillingTerms(String value)
	{
		takeStoredValueForKey(value, "billingTerms");
	}
	
	public Number applyTravelTax()
	{
		return ((Number)storedValueForKey("applyTravelTax") == null) ? (new Integer(0)) : (Number)storedValueForKey("applyTravelTax");
	}
	
	public void setApplyTravelTax(Number value)
	{
		takeStoredValueForKey(value, "applyTravelTax");
	}
	
 public Number allowTechReports()
  {
    return ((Number)storedValueForKey("allowTechReports") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechReports");
  }

 public void setAllowTechReports(Number value)
  {
    takeStoredValueForKey(value, "allowTechReports");
  }

	public Number allowTechReassign()
	{
		// Stored in the allowTechSelfAssign column, not under this method's name; an unset column
		// reads as 0.
		return ((Number)storedValueForKey("allowTechSelfAssign") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechSelfAssign");
	}
	
	public void setAllowTechReassign(Number value)
	{
		takeStoredValueForKey(value, "allowTechSelfAssign");
	}
	
	public BigDecimal laborMarkupRate()
	{
		return ((BigDecimal)storedValueForKey("laborMarkupRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("laborMarkupRate");
	}

	public void setLaborMarkupRate(BigDecimal value)
	{
		takeStoredValueForKey(value, "laborMarkupRate");
	}
	
	public BigDecimal partMarkupRate()
	{
		return ((BigDecimal)storedValueForKey("partMarkupRate") == null) ? (new BigDecimal(0.0)) : (BigDecimal)storedValueForKey("partMarkupRate");
	}
	
	public void setPartMarkupRate(BigDecimal value)
	{
		takeStoredValueForKey(value, "partMarkupRate");
	}
	
	public Number applyTravelMarkup()
	{
		return ((Number)storedValueForKey("applyTravelMarkup") == null) ? (new Integer(0)) : (Number)storedValueForKey("applyTravelMarkup");
	}
	
	public void setApplyTravelMarkup(Number value)
	{
		takeStoredValueForKey(value, "applyTravelMarkup");
	}
 
	public Number clientLookupByEmail() {
		return ((Number)storedValueForKey("clientLookupByEmail") == null) ? (new Integer(0)) : (Number)storedValueForKey("clientLookupByEmail");		
	}
	
	public void setClientLookupByEmail(Number clientLookupByEmail) {
		takeStoredValueForKey(clientLookupByEmail, "clientLookupByEmail");
	}

    public String clientLookupLabel() {
        // Only 1 selects lookup by e-mail; 0, an unset column and any other value select last
        // name.
        return (clientLookupByEmail().intValue() == 1) ? "Client E-Mail" : "Client Last Name";
    }

	public Number allowTechApprovedFaqEdit()
  {
    // Tech editing permissions differ in default: FAQ and client editing read as 1 when unset,
    // while approved FAQ, problem, part, location, department and model editing read as 0.
    return ((Number)storedValueForKey("allowTechApprovedFaqEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechApprovedFaqEdit");
  }
	
 public void setAllowTechApprovedFaqEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechApprovedFaqEdit");
  }
  
    public Number allowTechProblemEdit()
    {
        Number value = (Number)storedValueForKey("allowTechProblemEdit");
        
        if (value == null) {
            value = new Integer(0);
        }
        
        return value;
    }
	
    public void setAllowTechProblemEdit(Number value)
    {
        takeStoredValueForKey(value, "allowTechProblemEdit");
    }
    
	public Number allowTechFaqEdit()
  {
    return ((Number)storedValueForKey("allowTechFaqEdit") == null) ? (new Integer(1)) : (Number)storedValueForKey("allowTechFaqEdit");
  }
	
  public void setAllowTechFaqEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechFaqEdit");
  }
	
  public Number allowTechPartEdit()
  {
    return ((Number)storedValueForKey("allowTechPartEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechPartEdit");
  }

  public void setAllowTechPartEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechPartEdit");
  }

	public Number allowTechClientEdit()
  {
    return ((Number)storedValueForKey("allowTechClientEdit") == null) ? (new Integer(1)) : (Number)storedValueForKey("allowTechClientEdit");
  }
	
  public void setAllowTechClientEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechClientEdit");
  }
	
  public Number allowTechLocationEdit()
  {
    return ((Number)storedValueForKey("allowTechLocationEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechLocationEdit");
  }
	
  public void setAllowTechLocationEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechLocationEdit");
  }

	public Number allowTechDeptEdit()
  {
    return ((Number)storedValueForKey("allowTechDeptEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechDeptEdit");
  }
	
 public void setAllowTechDeptEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechDeptEdit");
  }
  
    public Number billingEnabled()
    {
      // An unset column reads as 1, so billingEnabledBoolean is true and billingDisabled false
      // until billing is turned off.
      return ((Number)storedValueForKey("billingEnabled") == null) ? (new Integer(1)) : (Number)storedValueForKey("billingEnabled");
    }

    public void setBillingEnabled(Number value) 
    {
      takeStoredValueForKey(value, "billingEnabled");
    }
 
	public Number allowTechModelEdit()
  {
    return ((Number)storedValueForKey("allowTechModelEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechModelEdit");
  }
	
 public void setAllowTechModelEdit(Number value)
  {
    takeStoredValueForKey(value, "allowTechModelEdit");
  }
  
  public Number assetNumberIncrement()
    {
        // An unset increment reads as 1.
        return ((Number)storedValueForKey("assetNumberIncrement") == null) ? (new Integer(1)) : (Number)storedValueForKey("assetNumberIncrement");        
    }

    public boolean billingDisabled()
    {
        return !billingEnabledBoolean();
    }
    
	public boolean billingEnabledBoolean() {
        return billingEnabled().intValue() == 1;
    }
    
	public void setBillingEnabledBoolean(boolean value) {
		setBillingEnabled(new Integer(value ? 1 : 0)); 
	}
    
    public void setAssetNumberIncrement(Number value)
  {
    takeStoredValueForKey(value, "assetNumberIncrement");
  }

  public Number invoiceContactPref()
    {
        return ((Number)storedValueForKey("invoiceContactPref") == null) ? 
          (new Integer(1)) : (Number)storedValueForKey("invoiceContactPref");        
    }

	public void setInvoiceContactPref(Number value) 
    {
		takeStoredValueForKey(
            value, "invoiceContactPref");
	}

	public boolean ticketAttachmentsBoolean() {
  	// ticketAttachments reads an unset column as 0, so attachments are off by default.
  	return new Integer(1).equals(ticketAttachments());
  }

	public Number ticketAttachments() {
  	return ((Number)storedValueForKey("ticketAttachments") == null) ? 
      (new Integer(0)) : (Number)storedValueForKey("ticketAttachments");
  }
  
  public void setTicketAttachments(Number value) {
		takeStoredValueForKey(
      value, "ticketAttachments");
  }

	public double techSessionTimeout()
	{
		// Returned as a double, with 15 when unset; clientSessionTimeout below uses 10.
		return ((Number)storedValueForKey("techSessionTimeout") == null) ? 
      (new Integer(15).doubleValue()) : ((Number)storedValueForKey("techSessionTimeout")).doubleValue();
	}
	
	public void setTechSessionTimeout(Number value) 
  {
		takeStoredValueForKey(value, "techSessionTimeout");
	}

	public double clientSessionTimeout()
	{
		return ((Number)storedValueForKey("clientSessionTimeout") == null) ? 
      (new Integer(10).doubleValue()) : ((Number)storedValueForKey("clientSessionTimeout")).doubleValue();
	}
	
	public void setClientSessionTimeout(Number value) 
  {
		takeStoredValueForKey(value, "clientSessionTimeout");
	}
  
  public Number showLoginMessage()
  {
    return (Number)storedValueForKey("showLoginMessage") == null ? (new Integer(0)) : (Number)storedValueForKey("showLoginMessage");
  }
  
  public void setShowLoginMessage(Number value)
  {
    takeStoredValueForKey(value, "showLoginMessage");
  }
	
  public Number showForgotPasswordBtn()
  {
    // An unset column reads as 1, showing the button.
    return (storedValueForKey("showForgotPasswordBtn") == null) ? (new Integer(1)) : (Number)storedValueForKey("showForgotPasswordBtn");
  }
  
  public void setShowForgotPasswordBtn(Number value)
  {
    takeStoredValueForKey(value, "showForgotPasswordBtn");
  }

  public Number showTechEmailInClientMessage()
  {
  	return (storedValueForKey("showTechEmailInClientMessage") == null) ? (new Integer(1)) : (Number)storedValueForKey("showTechEmailInClientMessage");
  }
    
  public boolean showTechEmailInClientMessageBoolean() {
      // Compares the returned Number with an Integer 1; an unset column reads as 1, so the tech's
      // address is shown by default.
      return showTechEmailInClientMessage().equals(new Integer(1));
  }
  
  public void setShowTechEmailInClientMessage(Number value)
  {
    takeStoredValueForKey(value, "showTechEmailInClientMessage");
  }
  
  public String forgotPasswordMessage()
  {
  	String msg = (String)storedValueForKey("forgotPasswordMessage");
    
    // Empty counts as unset, and then a fixed request for the e-mail address is shown.
    if ( MDSUtils.isEmptyOrNullString(msg) ) {
      msg = "Please provide your e-mail address.";
    }
    
    return msg;
  }
  
  public void setForgotPasswordMessage(String value)
  {
    takeStoredValueForKey(value, "forgotPasswordMessage");
  }
  
  public String loginMessage()
  {
    return (String)storedValueForKey("loginMessage");
  }
	
  public void setLoginMessage(String value)
  {
    takeStoredValueForKey(value, "loginMessage");
  }
  
  public Number allowPOEdit()
  {
		Number allowPOEdit = (Number)storedValueForKey("allowPOEdit");
	
		if ( allowPOEdit == null) {
			// An unset column reads as 0.
			allowPOEdit = new Integer(0);
		}
	
		return allowPOEdit;
	}

	public void setAllowPOEdit(Number value)
	{
		takeStoredValueForKey(value, "allowPOEdit");
	}
	
	public Number showDueDateInEmail()
	{
		return (Number)storedValueForKey("showDueDateInEmail");
	}
	
	public void setShowDueDateInEmail(Number value)
	{
		takeStoredValueForKey(value, "showDueDateInEmail");
	}
	
	public boolean showDueDateInEmailBoolean()
	{
		// Null counts as off.
		return (showDueDateInEmail() != null) ? (showDueDateInEmail().intValue() == 1) : false;
	}
	
	public Number techGroupEscalation() 
  {
  	return (Number)storedValueForKey("techGroupEscalation");
  }

  public void setTechGroupEscalation(Number value) 
  {
  	takeStoredValueForKey(value, "techGroupEscalation");
  }
	
    public String hostAddress()
    {
        // Hosted installs take the host name from application properties, the secure one only when
        // HTTPS is always on; other installs use the stored column, which may be null.
        if (AppProperties.isHosted()) {
            if (USE_HTTPS_ALWAYS.equals(useHttps())) {
                return AppProperties.secureHostedHostName();
            }
            else {
                return AppProperties.hostedHostName();
            }
        }
        else {
            return (String)storedValueForKey("hostAddress");
        }
    }
	
	public void setHostAddress(String value)
    {
        // Reduces the input to its host part before storing, so a full URL entered in the settings
        // keeps only the host.
        value = MDSUtils.hostFromUrl(value);
        
        takeStoredValueForKey(value, "hostAddress");

        // The login URL is rebuilt only after the host is stored, because loginUrl reads
        // hostAddress; hosted installs ignore this column in hostAddress, so their rebuilt URL
        // keeps the property-based host.
        setSavedLoginUrl(loginUrl());
    }
	
	public Number emailTicketsEnabled()
	{
		return (Number)storedValueForKey("emailTicketsEnabled") == null ? (new Integer(0)) : (Number)storedValueForKey("emailTicketsEnabled");
	}

	public void setEmailTicketsEnabled(Number value)
	{
	    takeStoredValueForKey(value, "emailTicketsEnabled");
	}

	public Number allowTicketReplies()
	{
		return (Number)storedValueForKey("allowTicketReplies") == null ? (new Integer(0)) : (Number)storedValueForKey("allowTicketReplies");
    }

    public void setAllowTicketReplies(Number value) 
	{
        takeStoredValueForKey(value, "allowTicketReplies");
    }

	public String replyToAddress()
	{
		// With replies allowed (an Integer 1) the reply address is the ticket mailbox of the
		// linked email account, null when none is linked; otherwise it is the help desk address.
		if (new Integer(1).equals(allowTicketReplies())) {
			return mailTicketsEmail();
		}
		else {
			return email();
		}
	}
	
	/**
	 * Same construction as internetAddress but on replyToAddress, and any failure returns null
	 * without logging, so callers must check for null.
	 */
	public InternetAddress replyToInternetAddress()
	{
		InternetAddress address;
		String friendlyName = emailAccountName();
		
		try {
			if (friendlyName == null) {
				address = new InternetAddress(replyToAddress());
			}
			else {
				address = new InternetAddress(replyToAddress(), friendlyName, charset());
			}
		}
		catch (Exception e) {
			address = null;
		}
		
		return address;
	}

    public boolean sendReceiptConfirmationBoolean() {
        // True only for an Integer 1; an unset column reads as 1.
        return new Integer(1).equals(sendReceiptConfirmation());
    }

	public Number sendReceiptConfirmation()
	{
		return ((Number)storedValueForKey("sendReceiptConfirmation") == null) ? (new Integer(1)) : (Number)storedValueForKey("sendReceiptConfirmation");
    }

	public void setSendReceiptConfirmation(Number value) 
	{
        takeStoredValueForKey(value, "sendReceiptConfirmation");
    }	

    public Number noteVisibleDefault()
	{
		return ((Number)storedValueForKey("noteVisibleDefault") == null) ? (new Integer(0)) : (Number)storedValueForKey("noteVisibleDefault");
    }

	public void setNoteVisibleDefault(Number value) 
	{
        takeStoredValueForKey(value, "noteVisibleDefault");
    }

    public Number passwordLocked() 
	{
        return ((Number)storedValueForKey("passwordLocked") == null) ? (new Integer(0)) : (Number)storedValueForKey("passwordLocked");
    }

	public void setPasswordLocked(Number value)
    {
        takeStoredValueForKey(value, "passwordLocked");
    }	

    public Number limitTicketView() 
	{
        return ((Number)storedValueForKey("limitTicketView") == null) ? (new Integer(0)) : (Number)storedValueForKey("limitTicketView");
    }

	public void setLimitTicketView(Number value)
    {        
		takeStoredValueForKey(value, "limitTicketView");       
    }	

    public Number limitTicketByTechGroup() 
	{
		return ((Number)storedValueForKey("limitTicketByTechGroup") == null) ? (new Integer(0)) : (Number)storedValueForKey("limitTicketByTechGroup");
    }

	public void setLimitTicketByTechGroup(Number value)
	{
		takeStoredValueForKey(value, "limitTicketByTechGroup");
	}
	
	public ClientPermission clientPermission()
	{
		return (ClientPermission)storedValueForKey("clientPermission");
	}
	
	public void setClientPermission(ClientPermission value)
	{
		takeStoredValueForKey(value, "clientPermission");
	}
	
  public Number allowDateEdit() 
  {
	  // The tech permission getters from here down read as 0 when unset, except task editing and
	  // asset attachment editing, which read as 1.
	  return ((Number)storedValueForKey("allowDateEdit") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowDateEdit");
  }
  
  public void setAllowDateEdit(Number value) {
	  takeStoredValueForKey(value, "allowDateEdit");
  }
  
  public Number allowTechTaskEdit() 
  {
	  return ((Number)storedValueForKey("allowTechTaskEdit") == null) ? (new Integer(1)) : (Number)storedValueForKey("allowTechTaskEdit");
  }
  
  public void setAllowTechTaskEdit(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechTaskEdit");
  }
  
  public Number allowTechTicketDelete() 
  {
	  return ((Number)storedValueForKey("allowTechTicketDelete") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechTicketDelete");
  }
  
  public void setAllowTechTicketDelete(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechTicketDelete");
  }
  
  public Number allowTechAssetDelete() 
  {
	  return ((Number)storedValueForKey("allowTechAssetDelete") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechAssetDelete");
  }
  
  public void setAllowTechAssetDelete(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechAssetDelete");
  }
  
  public Number allowTechEditAssetAttachment() 
  {
	  return ((Number)storedValueForKey("allowTechEditAssetAttachment") == null) ? (new Integer(1)) : (Number)storedValueForKey("allowTechEditAssetAttachment");
  }
  
  public void setAllowTechEditAssetAttachment(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechEditAssetAttachment");
  }
  
  public Number allowTechClientDelete() 
  {
	  return ((Number)storedValueForKey("allowTechClientDelete") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechClientDelete");
  }
	
  public void setAllowTechClientDelete(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechClientDelete");
  }
  
  public Number allowTechCreateTechMessages() 
  {
	  return ((Number)storedValueForKey("allowTechCreateTechMessages") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechCreateTechMessages");
  }
	
  public void setAllowTechCreateTechMessages(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechCreateTechMessages");
  }
  
  public Number allowTechCreatePublicMessages() 
  {
	  return ((Number)storedValueForKey("allowTechCreatePublicMessages") == null) ? (new Integer(0)) : (Number)storedValueForKey("allowTechCreatePublicMessages");
  }
	
  public void setAllowTechCreatePublicMessages(Number value) 
  {
	  takeStoredValueForKey(value, "allowTechCreatePublicMessages");
  }
  
    public Number useRemoteLoggers()
    {
        return (Number)storedValueForKey("useRemoteLoggers");
    }
    
    public void setUseRemoteLoggers(Number value)
    {
        takeStoredValueForKey(value, "useRemoteLoggers");
    }
    
    public String remoteLoggerServers()
    {
        return (String)storedValueForKey("remoteLoggerServers");
    }
    
    public void setRemoteLoggerServers(String value)
    {
        takeStoredValueForKey(value, "remoteLoggerServers");
    }
    
    public TicketPermission ticketPermission()
    {
        return (TicketPermission)storedValueForKey("ticketPermission");
    }
    
    public void setTicketPermission(TicketPermission value)
    {
        takeStoredValueForKey(value, "ticketPermission");
    }
    
    public AssetPermission assetPermission()
    {
        return (AssetPermission)storedValueForKey("assetPermission");
    }
    
    public void setAssetPermission(AssetPermission value)
    {
        takeStoredValueForKey(value, "assetPermission");
    }
    
    public Number ticketReopenEnabled()
    {
        // An unset column reads as 0, so reopening is off by default.
        return (Number)storedValueForKey("ticketReopenEnabled") == null ? (new Integer(0)) : (Number)storedValueForKey("ticketReopenEnabled");
	}

    public void setTicketReopenEnabled(Number value) 
	{
        takeStoredValueForKey(value, "ticketReopenEnabled");
    }
    
    public StatusType ticketReopenStatus()
    {
        StatusType reopenStatus = (StatusType)storedValueForKey("ticketReopenStatus");
        
        if (reopenStatus == null) {
            // Falls back to the open status, which itself may be null.
            reopenStatus = statusTypeOpen();
        }
        
		return reopenStatus;
    }
    
    public void setTicketReopenStatus(StatusType value) 
	{
        takeStoredValueForKey(value, "ticketReopenStatus");
    }
	
	public MDSTimePeriod autoCloseIntervalPeriod()
	{
        // Casts both stored values to Integer, so they must be Integer instances or null for the
        // casts to succeed; a new period is built on every call.
        return new MDSTimePeriod(
            (Integer)autoCloseInterval(), (Integer)autoCloseIntervalUnit()
        );
	}
	
	public void setAutoCloseIntervalPeriod(MDSTimePeriod value)
	{
		// Writes amount and unit as two separate columns, so a period read back combines whatever
		// both hold.
		setAutoCloseInterval(value.amount());
		setAutoCloseIntervalUnit(value.unit());
	}

    public Number autoCloseIntervalUnit()
    {
        return (Number)storedValueForKey("autoCloseIntervalUnit");
	}
	
    public void setAutoCloseIntervalUnit(Number value)
    {
        takeStoredValueForKey(value, "autoCloseIntervalUnit");
    }
	
    public Number autoCloseInterval()
	{
        return (Number)storedValueForKey("autoCloseInterval");
	}
	
    public void setAutoCloseInterval(Number value)
    {
        takeStoredValueForKey(value, "autoCloseInterval");
    }

    public String currencySymbol()
    {
        String currencySymbol = (String)storedValueForKey("currencySymbol");
        
        // An unset symbol reads as $.
        return (currencySymbol == null)? "$" : currencySymbol;
	}
        
    public void setCurrencySymbol(String value) {
        takeStoredValueForKey(value, "currencySymbol");
        
        // Pushes the new symbol into whichever cached formatters already exist; those not yet
        // created pick it up when first built. The symbol is read back through currencySymbol, so
        // storing null puts $ into them.
        if (_simpleCurrencyFormatter != null) {
            _simpleCurrencyFormatter.setCurrencySymbol(currencySymbol());
        }
        
        if (_presentationCurrencyFormatter != null) {
            _presentationCurrencyFormatter.setCurrencySymbol(currencySymbol());
        }
    }
        
    /**
     * Created lazily and kept for this object's lifetime; it is not a stored column, so a new
     * object builds its own.
     */
    private NSNumberFormatter _simpleCurrencyFormatter = null;
    public NSNumberFormatter simpleCurrencyFormatter() {
        if (_simpleCurrencyFormatter == null) {
            // The $ in the pattern marks where the currency symbol goes, and setCurrencySymbol
            // chooses that symbol; with the default symbol 12.5 formats as $12.50.
            _simpleCurrencyFormatter = new NSNumberFormatter("$0.00");
            _simpleCurrencyFormatter.setCurrencySymbol(currencySymbol());
        }
        
        return _simpleCurrencyFormatter;
    }
    
    private NSNumberFormatter _presentationCurrencyFormatter = null;
    public NSNumberFormatter presentationCurrencyFormatter() {
        if (_presentationCurrencyFormatter == null) {
            // Adds thousands grouping: with the default symbol 1234.5 formats as $1,234.50.
            _presentationCurrencyFormatter = new NSNumberFormatter("$#,##0.00");
            _presentationCurrencyFormatter.setCurrencySymbol(currencySymbol());
        }
        
        return _presentationCurrencyFormatter;
    }

    public Survey defaultSurvey() {
        return (Survey)storedValueForKey("defaultSurvey");
    }
    
    public void setDefaultSurvey(Survey value) {
        takeStoredValueForKey(value, "defaultSurvey");
    }

    public Number usePrecedenceBulk() {
        Number value = (Number)storedValueForKey("usePrecedenceBulk");
        
        if (value == null) {
            // An unset column reads as 1, and usePrecedenceBulkBoolean is then true.
            value = new Integer(1);
        }
        
        return value;
    }

    public void setUsePrecedenceBulk(Number value) {
        takeStoredValueForKey(value, "usePrecedenceBulk");
    }

    public boolean usePrecedenceBulkBoolean() {
        return new Integer(1).equals(usePrecedenceBulk());
    }

    public Number noteSortOrder() {
		// An unset column reads as 1.
		return ((Number)storedValueForKey("noteSortOrder") == null) ? (new Integer(1)) : (Number)storedValueForKey("noteSortOrder");
    }

	public void setNoteSortOrder(Number value) 
	{
        takeStoredValueForKey(value, "noteSortOrder");
    }

    public Number ticketClientRequired()
	{
		// An unset column reads as 0.
		return ((Number)storedValueForKey("ticketClientRequired") == null) ? (new Integer(0)) : (Number)storedValueForKey("ticketClientRequired");
    }

	public void setTicketClientRequired(Number value) 
	{
        takeStoredValueForKey(value, "ticketClientRequired");
    }

    public EmailAccount emailAccount()
    {
        return (EmailAccount)storedValueForKey("emailAccount");
    }
    
    public void setEmailAccount(EmailAccount value)
    {
        takeStoredValueForKey(value, "emailAccount");
    }

    public NSArray customFieldDefs()
    {
        return (NSArray)storedValueForKey("customFieldDefs");
    }

    public void setCustomFieldDefs(NSArray value)
    {
        // Every change to the definition list clears the CustomFieldUtils cache after the store,
        // so the sorted per-type arrays below are rebuilt from the new list on next use; addTo and
        // removeFrom do the same.
        takeStoredValueForKey(value, "customFieldDefs");
        CustomFieldUtils.clearCustomFieldDefsCache();
    }
        
    public void addToCustomFieldDefs(CustomFieldDefinition object)
    {
        includeObjectIntoPropertyWithKey(object, "customFieldDefs");
        CustomFieldUtils.clearCustomFieldDefsCache();
    }
        
    public void removeFromCustomFieldDefs(CustomFieldDefinition object)
    {
        excludeObjectFromPropertyWithKey(object, "customFieldDefs");
        CustomFieldUtils.clearCustomFieldDefsCache();
    }

    public NSArray ticketCustomFieldDefs() {
        // Each per-type list comes from the CustomFieldUtils cache, which receives the full
        // definition list, the type constant and this record, and returns the sorted definitions
        // of that type.
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.TICKET_TYPE, this);
    }

    public NSArray clientCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.CLIENT_TYPE, this);
    }

    public NSArray assetCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.ASSET_TYPE, this);
    }

    public NSArray locationCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.LOCATION_TYPE, this);
    }

    public NSArray departmentCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.DEPARTMENT_TYPE, this);
    }

    public NSArray poCustomFieldDefs() {
        return CustomFieldUtils.cachedSortedCustomFieldDefsForType(customFieldDefs(), CustomField.PO_TYPE, this);
    }

    /**
     * The subscriber's business zone marked as default, or its first zone when none is marked;
     * null only when the subscriber has no zone.
     */
    public BusinessZone defaultBusinessZone() {
        // Fetches the subscriber's zones with the named fetch specification, bound by
        // subscriberId.
        NSArray zones = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
            editingContext(), "BusinessZone", "BusinessZones", new NSDictionary(subscriberId(), "subscriberId"));
        // Filters in memory rather than in a second fetch, so the same array serves both the
        // marked default and the first-zone fallback; when several zones are marked, the first in
        // the fetched order is taken.
        NSArray defaultZones = EOQualifier.filteredArrayWithQualifier(zones, EOQualifier.qualifierWithQualifierFormat("isDefault = 1", null));
        if (defaultZones.count() > 0) {
            return (BusinessZone)defaultZones.objectAtIndex(0);
        }
        return (zones.count() > 0) ? (BusinessZone)zones.objectAtIndex(0) : null;
    }

    /**
     * Days left in the trial: DEMO_DAYS less the whole days since the database was first set up
     * (its oldest DatabaseInfo row). 0 when that date cannot be read.
     */
    public int demoDaysRemaining() {
        // @min over updateDate of all DatabaseInfo rows yields the earliest date; with no rows, or
        // no dates, the minimum is null.
        NSTimestamp firstSetup = (NSTimestamp)EOUtilities.objectsForEntityNamed(editingContext(), "DatabaseInfo").valueForKeyPath("@min.updateDate");
        if (firstSetup == null) {
            return 0;
        }
        // Whole days elapsed, truncated by integer division: 10.7 days since setup counts as 10,
        // leaving 20 of the 30.
        long daysUsed = (System.currentTimeMillis() - firstSetup.getTime()) / (24L * 60 * 60 * 1000);
        // Clamped at 0, so after day 30 the result stays 0 rather than going negative.
        return (int)Math.max(0, DEMO_DAYS - daysUsed);
    }

    public String defaultPageTitle() {
        String value = (String)storedValueForKey("defaultPageTitle");
        // Empty counts as unset, as with the message getters.
        return MDSUtils.isEmptyOrNullString(value) ? DEFAULT_PAGE_TITLE : value;
    }

    /** How clients reach the help desk, for messages that send them there; the help desk address when not set. */
    public String helpDeskContactInfo() {
        String value = (String)storedValueForKey("helpDeskContactInfo");
        if (MDSUtils.isEmptyOrNullString(value)) {
            value = (email() == null) ? "" : email();
        }
        return value;
    }

    /** A closing sentence with the contact info, to append to error replies; empty without one. */
    public String helpDeskContactInfoAppendage() {
        String info = helpDeskContactInfo();
        // An empty contact string adds nothing; contact info such as ext 200 adds a blank line and
        // then For assistance, please contact ext 200.
        return info.length() == 0 ? "" : "\n\nFor assistance, please contact " + info + ".";
    }

    /** The reply to an e-mail from an unknown address, with the contact info appended. */
    public String formattedUnrecognizedEmailMessage() {
        String msg = (String)storedValueForKey("unrecognizedEmailMessage");
        if (MDSUtils.isEmptyOrNullString(msg)) {
            // The <email> tag is left in the text for the caller to fill; this method replaces no
            // tags.
            msg = "Your e-mail address <email> is not registered with the help desk, so your request could not be processed.";
        }
        // The contact sentence is appended to stored and default text alike.
        return msg + helpDeskContactInfoAppendage();
    }

    /** The reply to an e-mail from a client whose account may not create tickets. */
    public String formattedDisabledAccountMessage() {
        String msg = (String)storedValueForKey("disabledAccountMessage");
        if (MDSUtils.isEmptyOrNullString(msg)) {
            // The <first_name> tag is returned untouched here for the caller to fill.
            msg = "Hello <first_name>,\n\nYour help desk account is disabled, so your request could not be processed.";
        }
        return msg + helpDeskContactInfoAppendage();
    }

    /** The text sent to a tech's SMS address about a ticket. */
    public String smsMessageForTicket(JobTicket aTicket) {
        // For ticket 42 with subject Printer jam the text is Ticket #42: Printer jam; a null
        // subject leaves the text ending in the colon and a space.
        return "Ticket #" + aTicket.jobTicketId() + ": " + (aTicket.subject() == null ? "" : aTicket.subject());
    }

    // Web addresses
    public boolean useHttpsAlways() {
        // Boolean forms of the useHttps codes; both are false when nothing is stored.
        return USE_HTTPS_ALWAYS.equals(useHttps());
    }

    public boolean useHttpsForLoginOnly() {
        return USE_HTTPS_FOR_LOGIN_ONLY.equals(useHttps());
    }

    public Number hostPort() {
        // Unset ports read as 80 here and 443 below, the same numbers hostAddressAndPortForLinks
        // treats as standard.
        return (storedValueForKey("hostPort") == null) ? new Integer(80) : (Number)storedValueForKey("hostPort");
    }

    public Number hostPortSsl() {
        return (storedValueForKey("hostPortSsl") == null) ? new Integer(443) : (Number)storedValueForKey("hostPortSsl");
    }

    public String hostAddressForLoginPage() {
        // Returns hostAddress unchanged, in login-only mode as in every other mode.
        return hostAddress();
    }

    /** The protocol of pages after login: https only when every page is secure. */
    public String httpProtocolStringForNonLoginPage() {
        return useHttpsAlways() ? "https" : "http";
    }

    /** The host for links into the application, with the port when it is not the protocol's own. */
    public String hostAddressAndPortForLinks() {
        // Picks the port of the protocol in use: the SSL port when every page is HTTPS, the plain
        // port otherwise.
        int port = useHttpsAlways() ? hostPortSsl().intValue() : hostPort().intValue();
        boolean isStandardPort = port == (useHttpsAlways() ? 443 : 80);
        // Standard ports are left out: with HTTPS always and an SSL port of 443 the bare host is
        // returned, while plain HTTP on port 8080 gives host:8080. A null host is returned as null
        // whatever the port.
        return (hostAddress() == null || isStandardPort) ? hostAddress() : hostAddress() + ":" + port;
    }

    public String httpProtocolAndHostAddress() {
        // With HTTPS always and SSL port 8443 this gives the https scheme, then :// and host:8443.
        return httpProtocolStringForNonLoginPage() + "://" + hostAddressAndPortForLinks();
    }

    // Login
    public boolean allowAutoLoginBoolean() {
        // allowAutoLogin reads 0 when unset, so this is false by default.
        return new Integer(1).equals(allowAutoLogin());
    }

    /** 1 remembers the login id in a cookie. */
    public boolean allowLoginIdCookieBoolean() {
        // Compares the raw column with an Integer 1, so null and any other value are false.
        return new Integer(1).equals(storedValueForKey("allowLoginIdCookie"));
    }

    /** 0 turns client logins off; null or 1 leaves them on. */
    public Number clientLoginEnabled() {
        return (Number)storedValueForKey("clientLoginEnabled");
    }

    /** The first page clients see: 1 help request, 2 history, 3 FAQs, 4 profile. */
    public Number clientModuleOption() {
        return (storedValueForKey("clientModuleOption") == null) ? new Integer(1) : (Number)storedValueForKey("clientModuleOption");
    }

    // Tickets
    public boolean lockTicketLocationBoolean() {
        // lockTicketLocation reads an unset column as 0, so this is false by default.
        return new Integer(1).equals(lockTicketLocation());
    }

    public boolean allowTicketRepliesBoolean() {
        // The same test replyToAddress applies before choosing the ticket mailbox.
        return new Integer(1).equals(allowTicketReplies());
    }

    public Number clientCCEnabled() {
        return (Number)storedValueForKey("clientCCEnabled");
    }

    /** The status a ticket goes to when its client updates it; null keeps the status. */
    public StatusType clientUpdateStatusType() {
        return (StatusType)storedValueForKey("clientUpdateStatusType");
    }

    /** When clients may cancel: 0 always, 1 until assigned, 2 until the first tech note, 3 never. */
    public Number enableTktCancellationByClient() {
        return (storedValueForKey("enableTktCancellationByClient") == null) ? new Integer(0) : (Number)storedValueForKey("enableTktCancellationByClient");
    }

    /** The notes printed: 0 all, 1 those visible to the client, 2 solutions only. */
    public Number printNoteVisibility() {
        return (storedValueForKey("printNoteVisibility") == null) ? new Integer(0) : (Number)storedValueForKey("printNoteVisibility");
    }

    public Number defaultTicketPdfType() {
        return (Number)storedValueForKey("defaultTicketPdfType");
    }

    public Number noteCollapsingTresholdForClients() {
        // An unset column reads as Integer.MAX_VALUE, a threshold no realistic note count reaches,
        // so notes are not collapsed for clients by default.
        return (storedValueForKey("noteCollapsingTresholdForClients") == null) ? new Integer(Integer.MAX_VALUE) : (Number)storedValueForKey("noteCollapsingTresholdForClients");
    }

    /** The most rows a search fetches; null for no limit. */
    public Number maxFetchResults() {
        return (Number)storedValueForKey("maxFetchResults");
    }

    /** The largest attachment accepted, in megabytes. */
    public Number maxAttachmentSize() {
        // An unset column reads as 5.
        return (storedValueForKey("maxAttachmentSize") == null) ? new Integer(5) : (Number)storedValueForKey("maxAttachmentSize");
    }

    /** The largest batch a client may choose for the ticket history. */
    public Number maxBatchSize() {
        // An unset column reads as 100.
        return (storedValueForKey("maxBatchSize") == null) ? new Integer(100) : (Number)storedValueForKey("maxBatchSize");
    }

    public boolean serviceTimeEnabledBoolean() {
        // Compares the raw column with an Integer 1; null means service time is off.
        return new Integer(1).equals(storedValueForKey("serviceTimeEnabled"));
    }

    public Number useAssets() {
        return (Number)storedValueForKey("useAssets");
    }

    // Tickets left untouched are closed by the daemon with these e-mail flags when the override is 1
    public Number autoCloseMailOverride() {
        return (Number)storedValueForKey("autoCloseMailOverride");
    }

    public Number autoCloseTechEmail() {
        return (Number)storedValueForKey("autoCloseTechEmail");
    }

    public Number autoCloseClientEmail() {
        return (Number)storedValueForKey("autoCloseClientEmail");
    }

    public Number autoCloseCcEmail() {
        return (Number)storedValueForKey("autoCloseCcEmail");
    }

    // Assets
    public Tech assetAlertTech() {
        return (Tech)storedValueForKey("assetAlertTech");
    }

    /** How long before an expiration the asset alert goes out; never when no amount is stored. */
    public MDSTimePeriod assetAlertTimePeriod() {
        Number amount = (Number)storedValueForKey("assetAlertInterval");
        Number unit = (Number)storedValueForKey("assetAlertIntervalUnit");
        // Converting through intValue gives Integer arguments whatever Number type the columns
        // hold; nulls pass through unchanged.
        return new MDSTimePeriod(amount == null ? null : new Integer(amount.intValue()), unit == null ? null : new Integer(unit.intValue()));
    }

    // Database backup
    public String dbBackupCommand() {
        return (String)storedValueForKey("dbBackupCommand");
    }

    public String dbBackupFolder() {
        return (String)storedValueForKey("dbBackupFolder");
    }

    public Number dbBackupFolderIsDefault() {
        return (Number)storedValueForKey("dbBackupFolderIsDefault");
    }

    public void setDbBackupFolderIsDefault(Number value) {
        takeStoredValueForKey(value, "dbBackupFolderIsDefault");
    }

    // E-mail
    public EmailTemplatePref clientEmailTemplatePref() {
        return (EmailTemplatePref)storedValueForKey("clientEmailTemplatePref");
    }

    public void setClientEmailTemplatePref(EmailTemplatePref value) {
        takeStoredValueForKey(value, "clientEmailTemplatePref");
    }

    public EmailTemplatePref techEmailTemplatePref() {
        return (EmailTemplatePref)storedValueForKey("techEmailTemplatePref");
    }

    public void setTechEmailTemplatePref(EmailTemplatePref value) {
        takeStoredValueForKey(value, "techEmailTemplatePref");
    }

    public boolean isEmailSentToClientOnClientTicketCreation() {
        // The creation and update tests are the same: mail goes out unless sendReceiptConfirmation
        // is exactly 0, and an unset column reads as 1, so by default it goes out.
        return !NO_EMAIL_ON_CLIENT_UPDATES.equals(sendReceiptConfirmation());
    }

    public boolean isEmailSentToClientOnClientTicketUpdates() {
        return !NO_EMAIL_ON_CLIENT_UPDATES.equals(sendReceiptConfirmation());
    }

    public Number emailDeleteConfirmation() {
        return (Number)storedValueForKey("emailDeleteConfirmation");
    }

    // The most notes a ticket e-mail lists; null lists them all
    public Number emailNoteLimitForClients() {
        return (Number)storedValueForKey("emailNoteLimitForClients");
    }

    public Number emailNoteLimitForTechs() {
        // As for clients, null lists every note.
        return (Number)storedValueForKey("emailNoteLimitForTechs");
    }

    // Regular expressions: incoming mail whose subject or body matches is ignored
    public String emailSubjectFilter() {
        return (String)storedValueForKey("emailSubjectFilter");
    }

    public String emailBodyFilter() {
        return (String)storedValueForKey("emailBodyFilter");
    }

    public Number stripEmailSignatures() {
        return (Number)storedValueForKey("stripEmailSignatures");
    }

    /** Images in HTML mail are embedded in the message when 1, otherwise linked. */
    public boolean useEmbeddedImages() {
        // Compares the raw column with an Integer 1; null and any other value leave images linked.
        return new Integer(1).equals(storedValueForKey("useEmbeddedImages"));
    }

    /** HTML mail is sent without images when 1. */
    public boolean useNoImages() {
        // Null and any value but 1 keep the images.
        return new Integer(1).equals(storedValueForKey("useNoImages"));
    }

    public String contentTransferEncodingForPlainTextEmail() {
        String value = (String)storedValueForKey("contentTransferEncodingForPlainTextEmail");
        // An unset encoding reads as quoted-printable; the HTML getter below uses the same
        // default.
        return (value == null) ? "quoted-printable" : value;
    }

    public String contentTransferEncodingForHtmlEmail() {
        String value = (String)storedValueForKey("contentTransferEncodingForHtmlEmail");
        return (value == null) ? "quoted-printable" : value;
    }

    /** Seconds to wait for the SMTP server. */
    public Number smtpTimeout() {
        // An unset timeout reads as 10.
        return (storedValueForKey("smtpTimeout") == null) ? new Integer(10) : (Number)storedValueForKey("smtpTimeout");
    }

    /** Seconds to wait for the incoming mail server; null leaves the account's default. */
    public Number mailTimeout() {
        return (Number)storedValueForKey("mailTimeout");
    }
}
