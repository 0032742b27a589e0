package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.ui.CalendarActions;
import com.bravelin.whd.ui.CustomLogoPref;
import com.bravelin.whd.ui.ICalendarComponent;
import com.bravelin.whd.ui.HtmlCalendar;
import com.bravelin.whd.ui.SimpleEvent;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.ui.Main;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The links outside callers use: DA createTicket and the tech's iCalendar feed. */
public class PublicLinksTest {

    /**
     * The SMTP server listens on fixed port 3128, and start writes the same host and port into
     * Preference 1, so the two must change together.
     */
    static GreenMail mail = new GreenMail(new ServerSetup(3128, "127.0.0.1", "smtp"));

    @BeforeClass
    public static void start() throws Throwable {
        // startWithNewDatabase only starts an application when none is running in this JVM;
        // otherwise it returns the running one and the database name has no effect.
        TestHost.startWithNewDatabase("whd_links");
        mail.start();
        EOEditingContext ec = new EOEditingContext();
        // Preference with primary key 1 is the row that every helper in this class reads and
        // writes.
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        preference.takeStoredValueForKey("127.0.0.1", "smtpHostAddress");
        preference.takeStoredValueForKey(3128, "smtpPort");
        // The SMTP target is saved before any test dispatches a request that sends mail.
        ec.saveChanges();
    }

    @AfterClass
    public static void stop() {
        // Only the mail server is stopped; the application and its database stay as they are.
        mail.stop();
    }

    /** The admin's setting that lets unknown e-mail addresses get an account. */
    static void selfEnroll(boolean enabled) {
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        preference.takeStoredValueForKey(enabled ? Preference.SELF_ENROLL_ENABLED : Preference.SELF_ENROLL_DISABLED, "selfEnroll");
        ec.saveChanges();
    }

    /**
     * The request goes through the application's full dispatch with no session, as a request from
     * an outside caller would.
     */
    static WOResponse get(String path) {
        return WOApplication.application().dispatchRequest(TestHost.request(path));
    }

    /**
     * The fetch has no sort ordering, so with several matches the order is undefined. The callers
     * take index 0, which relies on each subject being used by one test only.
     */
    static NSArray tickets(String subject) {
        return new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification("JobTicket",
                EOQualifier.qualifierWithQualifierFormat("subject = %@", new NSArray(subject)), null));
    }

    @Test
    public void outsideFormCreatesTicketClientAndLocation() throws Exception {
        // problem_id=x is not a number, so the action answers its Main page with a parse error in
        // dialogMessage instead of creating a ticket.
        Main refused = (Main) new com.bravelin.whd.ui.DirectAction(TestHost.request("/wa/createTicket?problem_id=x&priority_id=1"))
                .performActionNamed("createTicket");
        assertTrue(refused.dialogMessage, refused.dialogMessage.startsWith("Unable to parse form values for ticket"));

        // The e-mail value is URL-encoded, so %40 arrives as @. The tech value is a login name.
        String form = "/wa/createTicket?problem_id=1&priority_id=1&subject=VPN+down&detail=No+connection+since+9&email=grace%40example.com"
                + "&first_name=Grace&last_name=Hopper&location=Annex&department=Research&tech=admin";
        Main unknown = (Main) new com.bravelin.whd.ui.DirectAction(TestHost.request(form)).performActionNamed("createTicket");
        // The assertion expects the refusal given while self-enroll is not enabled.
        assertEquals("Unable to create ticket: No account exists for e-mail \"grace@example.com\".", unknown.dialogMessage);
        // Once self-enroll is on, dispatching the same form creates the ticket together with the
        // client, location and department named in it.
        selfEnroll(true);
        get(form);
        JobTicket ticket = (JobTicket) tickets("VPN down").objectAtIndex(0);
        assertEquals("grace@example.com", ticket.clientReporter().email());
        assertEquals("Hopper", ticket.clientReporter().lastName());
        assertEquals("Annex", ticket.location().locationName());
        assertEquals("Research", ticket.department().name());
        assertEquals("admin", ticket.clientTech().userName());
        // waitForIncomingEmail waits up to 5000 ms for at least one message. The expected
        // recipient combines the form's first and last name with its address.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals("Grace Hopper <grace@example.com>", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
    }

    @Test
    public void techCalendarFeedHoldsTheTechsTickets() {
        selfEnroll(true);
        get("/wa/createTicket?problem_id=1&priority_id=1&subject=Laptop+battery&detail=Swells&email=alan%40example.com&tech=admin");
        JobTicket ticket = (JobTicket) tickets("Laptop battery").objectAtIndex(0);

        TestHost browser = new TestHost();
        // signIn returns the page reached after authentication, which then serves as parent for
        // the embedded component.
        WOComponent menubar = (WOComponent) browser.signIn("admin", "admin");
        // The component is bound as a template would bind it: calendar type 0 and the signed-in
        // tech as its enterprise object.
        ICalendarComponent subscribe = TestHost.embed((ICalendarComponent) menubar.pageWithName("ICalendarComponent"), menubar,
                new NSDictionary<String, Object>(new Object[] {WOAssociation.associationWithValue(0),
                        WOAssociation.associationWithValue(((com.bravelin.whd.Session) menubar.session()).currentTech())},
                        new String[] {"calendarTypeId", "enterpriseObject"}));
        // Only the query string of the subscribe link is kept, from its '?', and appended to the
        // iCalendar.ics action path. The feed is therefore fetched with no session, as a calendar
        // client would fetch it.
        String href = subscribe.calendarHref();
        String feed = get("/wa/CalendarActions/iCalendar.ics" + href.substring(href.indexOf('?'))).contentString();
        assertTrue(feed, feed.startsWith("BEGIN:VCALENDAR"));
        // Each of the tech's tickets appears as an event whose summary is its id followed by "
        // due".
        assertTrue(feed, feed.contains("SUMMARY:" + ticket.jobTicketId() + " due"));

        Number techId = MDSDatabaseUtils.primaryKeyForObject(ticket.clientTech());
        // The month page is asked for the tech's primary key, calendar type 0 and subscriber 1,
        // and carries the signed-in session through wosid.
        HtmlCalendar month = (HtmlCalendar) new CalendarActions(TestHost.request("/wa/CalendarActions/htmlCalendar?id=" + techId
                + "&calendarType=0&subscriberId=1&wosid=" + menubar.session().sessionID())).performActionNamed("htmlCalendar");
        TestHost.render(month); // in the signed-in tech's session, whose time zone it shows
        StringBuilder summaries = new StringBuilder();
        // Weeks hold days, and a day's dayEvents may be null when it has no events. Summaries are
        // joined with '|' so that the assertion message lists them all.
        for (Object week : month.weeksInMonth()) {
            for (Object day : (NSArray) week) {
                NSArray events = ((HtmlCalendar.Day) day).dayEvents;
                for (int i = 0; events != null && i < events.count(); i++) {
                    summaries.append(((SimpleEvent) events.objectAtIndex(i)).summary()).append('|');
                }
            }
        }
        assertTrue(summaries.toString(), summaries.toString().contains(ticket.jobTicketId() + " due"));
    }

    @Test
    public void dueTimeShortlyAfterMidnightShowsOnItsOwnDay() {
        selfEnroll(true);
        get("/wa/createTicket?problem_id=1&priority_id=1&subject=Night+backup&detail=Fails&email=alan%40example.com&tech=admin");
        JobTicket ticket = (JobTicket) tickets("Night backup").objectAtIndex(0);
        TestHost browser = new TestHost();
        WOComponent menubar = (WOComponent) browser.signIn("admin", "admin");
        String path = "/wa/CalendarActions/htmlCalendar?id=" + MDSDatabaseUtils.primaryKeyForObject(ticket.clientTech())
                + "&calendarType=0&subscriberId=1&wosid=" + menubar.session().sessionID();
        HtmlCalendar month = (HtmlCalendar) new CalendarActions(TestHost.request(path)).performActionNamed("htmlCalendar");
        // The due time is built in the month page's own time zone and not the JVM's. It falls on
        // the 15th of the current month at 00:30:00.000 local time, 30 minutes after that day
        // starts.
        java.util.Calendar due = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone(month.timeZone().getID()));
        due.set(java.util.Calendar.DAY_OF_MONTH, 15);
        due.set(java.util.Calendar.HOUR_OF_DAY, 0);
        due.set(java.util.Calendar.MINUTE, 30);
        due.set(java.util.Calendar.SECOND, 0);
        due.set(java.util.Calendar.MILLISECOND, 0);
        // The flag and the override date are both set and then saved through the ticket's own
        // editing context.
        ticket.setUseDueDateOverride(true);
        ticket.setDueDateOverride(new com.webobjects.foundation.NSTimestamp(due.getTime()));
        ticket.editingContext().saveChanges();

        // The page is requested again after the save, so it is built from the new due date.
        month = (HtmlCalendar) new CalendarActions(TestHost.request(path)).performActionNamed("htmlCalendar");
        TestHost.render(month);
        StringBuilder days = new StringBuilder();
        for (Object week : month.weeksInMonth()) {
            for (Object day : (NSArray) week) {
                NSArray events = ((HtmlCalendar.Day) day).dayEvents;
                for (int i = 0; events != null && i < events.count(); i++) {
                    // Each matching event adds its day of month. "15|" allows exactly one entry,
                    // on the 15th; an event on any other day, or on two days, changes the string.
                    if (((SimpleEvent) events.objectAtIndex(i)).summary().startsWith(ticket.jobTicketId() + " due")) {
                        days.append(((HtmlCalendar.Day) day).dayOfMonth).append('|');
                    }
                }
            }
        }
        assertEquals("15|", days.toString());
    }

    @Test
    public void mailLogoServesTheUploadedLogo() {
        TestHost browser = new TestHost();
        WOComponent menubar = (WOComponent) browser.signIn("admin", "admin");
        // Before any upload, the e-mail icon action answers an empty body.
        assertEquals("", get("/wa/CommonActions/emailIcon?id=1").contentString());
        // The logo preference is embedded with the session's preference and a fresh DialogMessage
        // bound, as its parent page would bind them.
        CustomLogoPref logo = TestHost.embed((CustomLogoPref) menubar.pageWithName("CustomLogoPref"), menubar, new NSDictionary<String, Object>(
                new Object[] {WOAssociation.associationWithValue(((Session) menubar.session()).aPreference()), WOAssociation.associationWithValue(new DialogMessage())},
                new String[] {"aPreference", "dialogMessage"}));
        // aFileContents is set directly, as an upload would fill it. The bytes begin with the
        // GIF89a header, and the test expects image/gif back for them.
        logo.aFileContents = new NSData("GIF89a-logo".getBytes());
        // click runs uploadLogo in a new request cycle of the same browser session.
        browser.click(logo, "uploadLogo");
        WOResponse icon = get("/wa/CommonActions/emailIcon?id=1");
        assertEquals("image/gif", icon.headerForKey("content-type"));
        assertEquals("GIF89a-logo", icon.contentString());
    }
}
