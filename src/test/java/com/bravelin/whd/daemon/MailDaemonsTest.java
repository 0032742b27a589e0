/*
 * Starts the daemon application in this JVM on its own database through TestHost, with its timers
 * set a day apart so that only passes run by hand do any work. GreenMail serves SMTP, IMAP and
 * POP3 on free ports, and the start-up step points the settings row, both mail accounts, the admin
 * tech and the demo client at it. Each test delivers mail or saves tickets, runs one daemon pass
 * with the shared lock, and then reads the results back in new editing contexts. The database, the
 * mailboxes and the received mail are shared by all tests. Tests that change a setting put back
 * the old value at their end.
 */
package com.bravelin.whd.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TestHost;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The daemon application and its mail daemons, each pass run once by hand against GreenMail on localhost. */
public class MailDaemonsTest {

    /**
     * The same name is used to recreate the database and in the settings that point the
     * application at it.
     */
    private static final String DATABASE = "whd_daemons_mail";
    /**
     * The same lock object is handed to every daemon pass.
     */
    private static final Object lock = new Object();
    /**
     * StatusType primary keys: tickets start open, and closed and cancelled are the expected
     * outcomes of the subject actions.
     */
    private static final int OPEN = 1, CLOSED = 3, CANCELLED = 4;
    private static GreenMail mail;
    private static GreenMailUser imapBox, pop3Box;
    /**
     * The port is chosen before the start and written into the settings, so the listener and
     * finger agree on it.
     */
    private static int fingerPort;

    /** The daemon application, as TestHost.startWithNewDatabase starts the web UI; its timers wait a day. */
    @BeforeClass
    public static void startDaemonApplication() throws Throwable {
        try (ServerSocket socket = new ServerSocket(0)) {
            fingerPort = socket.getLocalPort();
        }
        long started = System.currentTimeMillis();
        // mysqlSettings ends with a newline, so the appended keys each start their own line. 86400
        // s makes both intervals one day.
        TestHost.start(Application.class, DATABASE, TestHost.mysqlSettings(DATABASE) + "WHDFingerPort=" + fingerPort + "\nWHDDaemonInterval=86400\nWHDEmailCheckInterval=86400\n");
        TestHost.setUpDatabase();
        // The e-mail daemon's timer runs it once 30 s after the start, whatever its interval: let that run end first.
        Thread.sleep(Math.max(0, started + 35000 - System.currentTimeMillis()));
        // Locking and then unlocking the default editing context waits for any holder to release
        // it, so a run still under way finishes before the test setup touches the database.
        if (DaemonDBManager.mgr.isOkayToUseDatabase()) {
            DaemonDBManager.mgr.defaultEditingContext().lock();
            DaemonDBManager.mgr.defaultEditingContext().unlock();
        }

        // Port 0 gives each service a free port, read back below for the settings.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3")});
        mail.start();
        // Account 1 reads the first box over IMAP and account 2 the second over POP3. Both use the
        // password "secret" that account sets.
        imapBox = mail.setUser("helpdesk@helpdesk.test", "helpdesk", "secret");
        pop3Box = mail.setUser("support@helpdesk.test", "support", "secret");
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        preference.setSmtpHostAddress("127.0.0.1");
        preference.setSmtpPort(mail.getSmtp().getPort());
        preference.takeValueForKey("helpdesk@helpdesk.test", "email");
        // Unknown senders are accepted here, so new addresses become clients. One test switches
        // this off for its own run.
        preference.takeValueForKey(Preference.ACCEPT_UNKNOWN_MAIL, "rejectUnknownMail");
        account(ec, 1, "helpdesk", EmailAccount.IMAP, mail.getImap().getPort());
        account(ec, 2, "support", EmailAccount.POP3, mail.getPop3().getPort());
        // The admin tech's address is the sender of the tech subject actions, and its delete and
        // close flags are set for TechDelete and Status:Closed.
        EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1).takeValueForKey("admin@helpdesk.test", "email");
        EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1).takeValueForKey(1, "allowTechTicketDelete");
        EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1).takeValueForKey(1, "allowTechTicketClose");
        // The demo client's address sends the client subject actions and receives the client
        // reminders.
        EOUtilities.objectWithPrimaryKeyValue(ec, "Client", 1).takeValueForKey("client@example.org", "email");
        ec.saveChanges();
    }

    @AfterClass
    public static void stopMail() {
        // mail is still null if the start-up step failed before creating GreenMail.
        if (mail != null) {
            mail.stop();
        }
    }

    /**
     * The account is changed in the caller's editing context without saving;
     * startDaemonApplication saves once after all changes. The timeout counter starts at 0.
     */
    private static void account(EOEditingContext ec, int id, String user, int protocol, int port) {
        EmailAccount account = (EmailAccount) EOUtilities.objectWithPrimaryKeyValue(ec, "EmailAccount", id);
        account.setEmailEnabled(1);
        account.setEmailHost("127.0.0.1");
        account.setPort(port);
        account.setUserName(user);
        account.setPassword("secret");
        account.setMailTicketsEmail(user + "@helpdesk.test");
        account.setMailTicketsProtocol(protocol);
        account.setEmailDaemonTimeoutCounter(0);
    }

    /** Puts a mail into the mailbox, as the mail server would on its arrival. */
    private static void deliver(GreenMailUser box, String from, String subject, String body, String... headers) throws Exception {
        // Extra headers come as name/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        MimeMessage message = new MimeMessage(mail.getSmtp().createSession());
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(box.getEmail()));
        message.setSubject(subject);
        message.setText(body);
        for (int i = 0; i < headers.length; i += 2) {
            message.setHeader(headers[i], headers[i + 1]);
        }
        box.deliver(message);
    }

    /** A ticket of the demo client, saved with that status. */
    private static int ticket(String subject, int statusTypeId) {
        // The report date is the current time.
        return ticket(subject, statusTypeId, new NSTimestamp());
    }

    /** A ticket of the demo client assigned to the admin tech, reported at that time and saved with that status. */
    private static int ticket(String subject, int statusTypeId, NSTimestamp reported) {
        // Each ticket uses its own new editing context. It gets subscriber 1, problem type 2,
        // location 1, priority 3, client 1 and tech 1, and its jobTicketId is read after the save.
        EOEditingContext ec = new EOEditingContext();
        JobTicket ticket = (JobTicket) EOUtilities.createAndInsertInstance(ec, "JobTicket");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1), "subscriber");
        ticket.setSubscriberId(1);
        ticket.setSubject(subject);
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "ProblemType", 2), "problemtype");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Location", 1), "location");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Client", 1), "clientReporter");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "PriorityType", 3), "prioritytype");
        ticket.setStatustype((StatusType) EOUtilities.objectWithPrimaryKeyValue(ec, "StatusType", statusTypeId));
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1), "clientTech");
        ticket.takeValueForKey(reported, "reportDate");
        ticket.takeValueForKey(reported, "lastUpdated");
        ec.saveChanges();
        return ticket.jobTicketId().intValue();
    }

    private static JobTicket ticket(int id) {
        // Each call fetches in a new editing context.
        return (JobTicket) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "jobTicketId", id);
    }

    private static int messagesIn(GreenMailUser box) throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(box).getMessageCount();
    }

    @Test
    public void daemonApplicationRunsAgainstTheSharedDatabase() {
        assertTrue(WOApplication.application() instanceof Application);
        assertTrue(DaemonDBManager.mgr.isOkayToUseDatabase());
        // pageWithName with a null name gives the default page, which must be a DaemonMain with a
        // working connection.
        assertTrue(((DaemonMain) WOApplication.application().pageWithName(null, new TestHost().context())).isValidConnection());
    }

    @Test
    public void mailBecomesTicketAndReplyBecomesNote() throws Exception {
        deliver(imapBox, "Pat Doe <pat@example.org>", "Printer on fire", "Smoke rises from printer 2.");
        // The Auto-Submitted header marks an automatic reply, which must not become a ticket.
        deliver(imapBox, "robot@example.org", "Out of office", "I am away.", "Auto-Submitted", "auto-replied");

        new WHDEmailTicketDaemon(lock).run();

        JobTicket created = (JobTicket) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Printer on fire");
        assertEquals("pat@example.org", created.clientReporter().email());
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Out of office").count());
        // The inbox ends empty, so the automatic reply is removed as well even though it made no
        // ticket.
        assertEquals(0, messagesIn(imapBox));

        // The reply subject carries the ticket id in the form "Re: Ticket <id> received:
        // <subject>", and its body must end up as the ticket's last client note.
        deliver(imapBox, "pat@example.org", "Re: Ticket " + created.jobTicketId() + " received: Printer on fire", "It is out now.");
        new WHDEmailTicketDaemon(lock).run();

        ClientNote note = (ClientNote) ticket(created.jobTicketId().intValue()).clientnotes().lastObject();
        assertEquals("It is out now.", note.noteText().trim());
    }

    @Test
    public void subjectActionsAct() throws Exception {
        // Four open tickets, one for each subject action.
        int update = ticket("Mouse broken", OPEN), delete = ticket("Duplicate", OPEN), cancel = ticket("Not needed", OPEN),
                note = ticket("Keyboard sticky", OPEN);
        // The subject syntax is "Ticket:<id> Action:<name>", with an optional "Status:<name>".
        // Tech actions come from the tech's address and client actions from the client's, all
        // through the POP3 account.
        deliver(pop3Box, "admin@helpdesk.test", "Ticket:" + update + " Action:TechUpdate Status:Closed", "New mouse given.");
        deliver(pop3Box, "admin@helpdesk.test", "Ticket:" + delete + " Action:TechDelete", "");
        deliver(pop3Box, "client@example.org", "Ticket:" + cancel + " Action:Cancel", "");
        deliver(pop3Box, "client@example.org", "Ticket:" + note + " Action:Update", "Still sticky.");

        new WHDEmailTicketDaemon(lock).run();

        assertEquals(CLOSED, ticket(update).statustype().statusTypeId().intValue());
        assertEquals("New mouse given.", ((TechNote) ticket(update).technotes().lastObject()).noteText().trim());
        assertEquals(1, ticket(delete).deleted().intValue());
        assertEquals(CANCELLED, ticket(cancel).statustype().statusTypeId().intValue());
        assertEquals("Still sticky.", ((ClientNote) ticket(note).clientnotes().lastObject()).noteText().trim());
    }

    @Test
    public void unknownSenderGetsTheErrorReplyWhenClientsMayNotBeCreated() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        // From here, mail from unknown addresses is refused. The accepting value is put back at
        // the end of the test.
        EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1).takeValueForKey(Preference.REJECT_UNKNOWN_MAIL, "rejectUnknownMail");
        ec.saveChanges();
        deliver(imapBox, "stranger@example.net", "Let me in", "Please.");

        new WHDEmailTicketDaemon(lock).run();

        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Let me in").count());
        // Only this test sends from example.net, so exactly one reply is expected there.
        MimeMessage[] replies = mail.getReceivedMessagesForDomain("example.net");
        assertEquals(1, replies.length);
        assertEquals("ERROR: Your support request could not be processed", replies[0].getSubject());
        EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1).takeValueForKey(Preference.ACCEPT_UNKNOWN_MAIL, "rejectUnknownMail");
        ec.saveChanges();
    }

    @Test
    public void mailAttachmentIsNotStoredWhileTicketAttachmentsAreOff() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        // The current value is kept so the test can restore it at its end.
        Object attachmentsOn = EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1).valueForKey("ticketAttachments");
        EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1).takeValueForKey(0, "ticketAttachments");
        ec.saveChanges();
        MimeMessage message = new MimeMessage(mail.getSmtp().createSession());
        message.setFrom(new InternetAddress("pat@example.org"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(imapBox.getEmail()));
        message.setSubject("Screen flickers");
        // A two-part message: the text, and a part marked as an attachment named screen.txt.
        MimeBodyPart text = new MimeBodyPart(), photo = new MimeBodyPart();
        text.setText("See the photo.");
        photo.setText("not really a photo");
        photo.setFileName("screen.txt");
        photo.setDisposition(Part.ATTACHMENT);
        message.setContent(new MimeMultipart(text, photo));
        imapBox.deliver(message);

        new WHDEmailTicketDaemon(lock).run();

        JobTicket created = (JobTicket) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Screen flickers");
        assertEquals(0, created.ticketAttachments().count());
        EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1).takeValueForKey(attachmentsOn, "ticketAttachments");
        ec.saveChanges();
    }

    private static String finger(String request) throws Exception {
        // No retry is needed, because the listener has been running since the start-up step.
        try (Socket socket = new Socket("127.0.0.1", fingerPort)) {
            OutputStream out = socket.getOutputStream();
            out.write((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void fingerTriggersTheMailCheck() throws Exception {
        deliver(imapBox, "pat@example.org", "Scanner jammed", "Paper stuck.");

        // A finger for another name answers with usage text but does not check mail, so the
        // message is still in the box.
        assertTrue(finger("someone").contains("Use 'finger nm_notifyuser' to trigger an e-mail check."));
        assertEquals(1, messagesIn(imapBox));
        // The listener answers with the banner, runs the check and then closes the connection.
        assertTrue(finger("nm_notifyuser").endsWith(" mail notification listener\n"));

        // After the finger the inbox is empty and the mail has become a ticket.
        assertEquals(0, messagesIn(imapBox));
        assertNotNull(EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Scanner jammed"));
    }

    private static NSTimestamp daysFromNow(int days) {
        // The long literal keeps the product in long arithmetic; for -10 days the result is
        // 864,000,000 ms before now.
        return new NSTimestamp(System.currentTimeMillis() + days * 86400000L);
    }

    /** The subjects of the mails received for addresses of that domain. */
    private static String subjects(String domain) throws Exception {
        StringBuilder subjects = new StringBuilder();
        // Every mail received since GreenMail started counts, including earlier tests' mail, so
        // callers tell their tickets apart by id.
        for (MimeMessage message : mail.getReceivedMessagesForDomain(domain)) {
            subjects.append(message.getSubject()).append('\n');
        }
        return subjects.toString();
    }

    @Test
    public void alertMailsTheTechOfATicketNotCompletedInTime() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        // Reminders are enabled on the open status. The stale ticket was reported ten days ago and
        // the fresh one now.
        EOUtilities.objectWithPrimaryKeyValue(ec, "StatusType", OPEN).takeValueForKey(1, "reminderEnabled");
        ec.saveChanges();
        int stale = ticket("Server slow", OPEN, daysFromNow(-10)), fresh = ticket("Server noisy", OPEN, new NSTimestamp());

        new AlertDaemon(lock).run();

        assertNotNull(ticket(stale).lastReminderDate());
        assertNull(ticket(fresh).lastReminderDate());
        // Alerts go to helpdesk.test, the domain of the admin tech's address.
        assertTrue(subjects("helpdesk.test").contains("Ticket " + stale + " alert level"));
        assertFalse(subjects("helpdesk.test").contains("Ticket " + fresh + " alert level"));
    }

    @Test
    public void clientReminderMailsTheClientAfterTheInterval() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        // Priority 3 gets a one-day client reminder interval, which the ten-day-old ticket has
        // passed and the new one has not.
        EOUtilities.objectWithPrimaryKeyValue(ec, "PriorityType", 3).takeValueForKey(1, "clientReminderInterval");
        EOUtilities.objectWithPrimaryKeyValue(ec, "PriorityType", 3).takeValueForKey(MDSTimePeriod.DAYS, "clientReminderIntervalUnit");
        ec.saveChanges();
        int old = ticket("Projector dim", OPEN, daysFromNow(-10)), recent = ticket("Projector loud", OPEN, new NSTimestamp());

        new ClientReminderDaemon(lock).run();

        assertNotNull(ticket(old).lastClientReminderDate());
        assertNull(ticket(recent).lastClientReminderDate());
        // The trailing space keeps "Ticket 12 " from matching a mail about ticket 123.
        assertTrue(subjects("example.org").contains("Ticket " + old + " "));
        assertFalse(subjects("example.org").contains("Ticket " + recent + " "));
    }

    /** The daemon application started through main exits with 1 when its mail daemon shows no activity. */
    @Test
    public void watchdogEndsADaemonProcessWhoseMailChecksStall() throws Exception {
        // The separate process gets a database name that does not exist, a finger port of -1, a
        // mail check every 15 s, and a maximum inactivity of 1.
        File config = new File(Files.createTempDirectory("whd").toFile(), "whd.properties");
        try (FileWriter writer = new FileWriter(config)) {
            // No such database: every mail check stops before it counts as activity.
            writer.write("whd.db.subprotocol=mysql\nwhd.db.host=127.0.0.1\nwhd.db.port=3306\nwhd.db.name=whd_daemons_mail_none"
                    + "\nwhd.db.username=whd\nwhd.db.password=whd\nwhd.db.embedded=NO\nWHDFingerPort=-1\n"
                    + "WHDEmailCheckInterval=15\nWHDActivityMonitorMaxInactivity=1\nWHDDaemonInterval=86400\n");
        }
        // It runs the daemon Application's main with the test's java binary and class path, and
        // its output is discarded.
        Process daemon = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-D" + AppProperties.CONFIG_FILE_PROPERTY + "=" + config.getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), Application.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Still running when its first checks have come and gone, then ended by the watchdog.
            assertFalse(daemon.waitFor(25, TimeUnit.SECONDS));
            assertTrue(daemon.waitFor(120, TimeUnit.SECONDS));
            assertEquals(1, daemon.exitValue());
        } finally {
            // The process is destroyed in case it never ended.
            daemon.destroy();
        }
    }
}
