/*
 * Starts the daemon application on its own database with a local SMTP server, then runs one pass
 * of each scheduled daemon directly and checks the rows, dump file or mail it leaves. Class setup
 * points the preference's mail settings at the local server and gives tech 1 an address, so
 * daemons that mail can deliver. Each test inserts its rows through a new editing context, saves
 * them, runs the daemon with the shared lock, and reads the outcome through further new contexts.
 * All tests share one database, so the subjects, names and asset numbers they look up must stay
 * unique across the class.
 */
package com.bravelin.whd.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MDSTimePeriod;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.ServiceTimeBlock;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Task;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TestHost;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The daemons of the shared timer, each pass run once by hand against the daemon application's database. */
public class ScheduledDaemonsTest {

    /**
     * Given to TestHost and also spliced into the dump command in dailyBackup, so the backup reads
     * the same database the tests write.
     */
    private static final String DATABASE = "whd_daemons_rest";
    /**
     * The one lock instance handed to every daemon constructor in this class.
     */
    private static final Object lock = new Object();
    private static GreenMail mail;
    /**
     * Status type primary keys, passed to ticket() and compared with statustype().statusTypeId();
     * they have to match the status rows the database setup creates.
     */
    private static final int OPEN = 1, CLOSED = 3, RESOLVED = 5;

    /** The daemon application, as TestHost.startWithNewDatabase starts the web UI; its timers wait a day. */
    @BeforeClass
    public static void startDaemonApplication() throws Throwable {
        // The interval settings appended to the database settings are what make the timers wait,
        // so the only passes that touch a test's rows are the ones it calls itself.
        TestHost.start(Application.class, DATABASE, TestHost.mysqlSettings(DATABASE) + "WHDFingerPort=-1\nWHDDaemonInterval=86400\nWHDEmailCheckInterval=86400\nWHDCleanupInterval=24\nWHDMessageCloserInterval=1440\n");
        TestHost.setUpDatabase();
        // Port 0 leaves the choice of port to the system; the port actually bound is read back
        // from the server below and stored in the preference.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.start();
        // Saved before any test runs, so every mailing daemon finds the local server, and the
        // asset alert test can expect its mail at tech 1's address.
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        preference.setSmtpHostAddress("127.0.0.1");
        preference.setSmtpPort(mail.getSmtp().getPort());
        ((Tech) EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1)).setEmail("admin@helpdesk.test");
        ec.saveChanges();
    }

    @AfterClass
    public static void stopMail() {
        mail.stop();
    }

    private static EOEnterpriseObject insert(EOEditingContext ec, String entityName) {
        return EOUtilities.createAndInsertInstance(ec, entityName);
    }

    private static NSTimestamp daysFromNow(int days) {
        // The L suffix makes the product a long, so large day counts can't overflow int;
        // daysFromNow(-10) is now minus 864,000,000 ms.
        return new NSTimestamp(System.currentTimeMillis() + days * 86400000L);
    }

    /** A ticket of the demo client at the sample location, saved with that status since the given time. */
    private static JobTicket ticket(EOEditingContext ec, String subject, int statusTypeId, NSTimestamp statusSince) {
        // The related objects are fetched by primary key into the same context ec as the ticket;
        // nothing is saved here, the caller saves.
        JobTicket ticket = (JobTicket) insert(ec, "JobTicket");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1), "subscriber");
        ticket.setSubscriberId(1);
        ticket.setSubject(subject);
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "ProblemType", 2), "problemtype");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Location", 1), "location");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Client", 1), "clientReporter");
        ticket.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "PriorityType", 3), "prioritytype");
        ticket.setStatustype((StatusType) EOUtilities.objectWithPrimaryKeyValue(ec, "StatusType", statusTypeId));
        ticket.setLastStatusUpdateTime(statusSince);
        return ticket;
    }

    private static JobTicket ticketWithSubject(String subject) {
        // EOUtilities.objectMatchingKeyAndValue throws unless exactly one row matches, so each
        // subject looked up this way must be unique in the shared database.
        return (JobTicket) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", subject);
    }

    @Test
    public void ticketCloserClosesTicketsResolvedLongerThanTheInterval() {
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        // One day: the ticket resolved ten days ago is past it and must become CLOSED, the one
        // resolved now is not, and the open one is not resolved at all, so its age leaves it OPEN.
        preference.setAutoCloseInterval(1);
        preference.setAutoCloseIntervalUnit(MDSTimePeriod.DAYS);
        ticket(ec, "resolved long ago", RESOLVED, daysFromNow(-10));
        ticket(ec, "resolved just now", RESOLVED, new NSTimestamp());
        ticket(ec, "open long ago", OPEN, daysFromNow(-10));
        ec.saveChanges();

        new TicketCloserDaemon(lock).run();

        assertEquals(CLOSED, ticketWithSubject("resolved long ago").statustype().statusTypeId().intValue());
        assertEquals(RESOLVED, ticketWithSubject("resolved just now").statustype().statusTypeId().intValue());
        assertEquals(OPEN, ticketWithSubject("open long ago").statustype().statusTypeId().intValue());
    }

    @Test
    public void cleanupFlagsTicketsWithoutSubscriberAndDeletesOneTimeBulkActions() {
        EOEditingContext ec = new EOEditingContext();
        JobTicket orphan = ticket(ec, "no subscriber", OPEN, new NSTimestamp());
        // Both the relationship and its id column are cleared, so the saved row really has no
        // subscriber.
        orphan.takeValueForKey(null, "subscriber");
        orphan.setSubscriberId(null);
        // A null deleted flag; after cleanup it must read 0.
        ticket(ec, "deleted unknown", OPEN, new NSTimestamp()).setDeleted(null);
        // The loop counter is both the name suffix and the isForOneTimeUse flag: bulk action 0
        // must be kept and bulk action 1, the one-time one, deleted.
        for (int oneTime = 0; oneTime < 2; oneTime++) {
            EOEnterpriseObject action = insert(ec, "TicketBulkAction");
            action.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1), "subscriber");
            action.takeValueForKey("bulk action " + oneTime, "name");
            action.takeValueForKey(oneTime, "isForOneTimeUse");
        }
        ec.saveChanges();

        new WHDCleanupDaemon(lock).run();

        assertEquals(1, ticketWithSubject("no subscriber").deleted().intValue());
        assertEquals(0, ticketWithSubject("deleted unknown").deleted().intValue());
        NSArray actions = EOUtilities.objectsForEntityNamed(new EOEditingContext(), "TicketBulkAction");
        // Compares the names of every TicketBulkAction in the database, so any other bulk action
        // saved there would fail this test.
        assertEquals(new NSArray<>("bulk action 0"), actions.valueForKey("name"));
    }

    /**
     * A scheduled task started 30 days ago that repeats weekly, with next as its next run; its
     * single TaskElement carries the subject and problem detail the created ticket is expected to
     * take. Nothing is saved here.
     */
    private static Task task(EOEditingContext ec, String subject, NSTimestamp next) {
        Task task = (Task) insert(ec, "Task");
        task.setSubscriber((Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1));
        task.setSubscriberId(1);
        task.setName(subject);
        task.setTech((Tech) EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1));
        task.setClient((Client) EOUtilities.objectWithPrimaryKeyValue(ec, "Client", 1));
        task.setScheduled(1);
        task.setStartDate(daysFromNow(-30));
        task.setScheduledIntervalPeriod(new MDSTimePeriod(1, MDSTimePeriod.WEEKS));
        task.setNextScheduledDate(next);
        TaskElement element = (TaskElement) insert(ec, "TaskElement");
        element.setSubject(subject);
        element.setProblemDetail("Check the backup tapes.");
        element.setProblemtype((ProblemType) EOUtilities.objectWithPrimaryKeyValue(ec, "ProblemType", 2));
        element.setLocation((Location) EOUtilities.objectWithPrimaryKeyValue(ec, "Location", 1));
        element.setTech((Tech) EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1));
        element.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "PriorityType", 3), "prioritytype");
        element.takeValueForKey(1, "displayOrder");
        // Both sides of taskelements are set so the element is saved with its task.
        task.addObjectToBothSidesOfRelationshipWithKey(element, "taskelements");
        return task;
    }

    @Test
    public void taskDaemonCreatesTheTicketsOfDueTasks() {
        EOEditingContext ec = new EOEditingContext();
        // One task is a day overdue and one is due in a week; only the first may produce a ticket.
        task(ec, "weekly tape check", daysFromNow(-1));
        task(ec, "next week's tape check", daysFromNow(7));
        ec.saveChanges();

        new TaskDaemon(lock).run();

        JobTicket created = ticketWithSubject("weekly tape check");
        assertEquals("Check the backup tapes.", created.questionText());
        assertEquals(OPEN, created.statustype().statusTypeId().intValue());
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "next week's tape check").count());
        Task due = (Task) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Task", "name", "weekly tape check");
        // The due task's next date must have moved past the current time after the pass.
        assertTrue(due.nextScheduledDate().after(new NSTimestamp()));
    }

    @Test
    public void serviceExpirationExpiresBlocksPastTheirDate() {
        EOEditingContext ec = new EOEditingContext();
        // Two blocks, expiring yesterday and in seven days, each created 30 days before its
        // expiry.
        for (int days : new int[] {-1, 7}) {
            ServiceTimeBlock block = (ServiceTimeBlock) insert(ec, "ServiceTimeBlock");
            block.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Location", 1), "location");
            block.setTimeOriginal(600);
            block.setCreationDate(daysFromNow(days - 30));
            block.setExpirationDate(daysFromNow(days));
        }
        ec.saveChanges();

        new ServiceExpirationDaemon(lock).run();

        NSArray blocks = EOUtilities.objectsForEntityNamed(new EOEditingContext(), "ServiceTimeBlock");
        for (Object block : blocks) {
            ServiceTimeBlock each = (ServiceTimeBlock) block;
            // Expected values follow from each block's own date rather than fetch order: a past
            // block must read expired 1 and timeActual 0, a future one expired 0 or null and
            // timeActual null.
            boolean past = each.expirationDate().before(new NSTimestamp());
            assertEquals(past ? 1 : 0, each.expired() == null ? 0 : each.expired().intValue());
            assertEquals(past ? 0 : null, each.timeActual());
        }
        // Exactly two blocks, so this test requires that no other ServiceTimeBlock rows exist in
        // the database.
        assertEquals(2, blocks.count());
    }

    @Test
    public void supportExpirationPostsNoNoticeInTrialMode() {
        // No rows are prepared: the pass runs on what the setup leaves, and must neither post a
        // message about a support contract nor stamp the preference's notification date.
        new SupportExpirationDaemon(lock).run();

        EOEditingContext check = new EOEditingContext();
        for (Object message : EOUtilities.objectsForEntityNamed(check, "Message")) {
            assertFalse(((Message) message).text().contains("support contract"));
        }
        assertNull(((Preference) EOUtilities.objectWithPrimaryKeyValue(check, "Preference", 1)).lastSupportExpNotificationDate());
    }

    @Test
    public void assetAlertMailsTheAlertTechBeforeAContractExpires() throws Exception {
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        // A one-week alert window with tech 1 as the alert tech: the contract ending in 2 days
        // falls inside it, the one ending in 60 days does not.
        preference.takeValueForKey(1, "assetAlertInterval");
        preference.takeValueForKey(MDSTimePeriod.WEEKS, "assetAlertIntervalUnit");
        preference.takeValueForKey(EOUtilities.objectWithPrimaryKeyValue(ec, "Tech", 1), "assetAlertTech");
        for (int days : new int[] {2, 60}) {
            Asset asset = (Asset) insert(ec, "Asset");
            asset.setSubscriber((Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1));
            asset.setSubscriberId(1);
            asset.setLocation((Location) EOUtilities.objectWithPrimaryKeyValue(ec, "Location", 1));
            asset.setAssetNumber("A" + days);
            asset.setServiceContract(1);
            asset.takeValueForKey(daysFromNow(days), "contractExpiration");
        }
        ec.saveChanges();

        new AssetAlertDaemon(lock).run();

        EOEditingContext check = new EOEditingContext();
        // The alerted flag is read as a raw value: 1 on the near asset, still null on the far one.
        assertEquals(1, ((Asset) EOUtilities.objectMatchingKeyAndValue(check, "Asset", "assetNumber", "A2")).valueForKey("contractExpirationAlerted"));
        assertNull(((Asset) EOUtilities.objectMatchingKeyAndValue(check, "Asset", "assetNumber", "A60")).valueForKey("contractExpirationAlerted"));
        List<String> alerts = new ArrayList<>();
        // The server keeps mail from the whole class, so only messages whose subject names one of
        // these asset numbers are collected, as first recipient plus subject.
        for (MimeMessage received : mail.getReceivedMessages()) {
            if (received.getSubject().contains("A2") || received.getSubject().contains("A60")) {
                alerts.add(received.getAllRecipients()[0] + ": " + received.getSubject());
            }
        }
        assertEquals(1, alerts.size());
        // The collected line is the assertion's message, so a failure shows the recipient and
        // subject that arrived.
        assertTrue(alerts.get(0), alerts.get(0).startsWith("Joe Admin <admin@helpdesk.test>: ") && alerts.get(0).contains("A2"));
    }

    @Test
    public void backupRunsTheBackupCommandOnceADay() throws Exception {
        // With > the shell writes the dump itself, and the file may still be growing when run
        // returns, so the loop below polls for it.
        File dump = dailyBackup(" > ");

        new BackupDaemon(lock).run();

        String text = "";
        // Polls every 200 ms, up to 300 times (about 60 seconds), until the dump's closing line
        // appears; a missing file reads as empty.
        for (int tries = 0; tries < 300 && !text.contains("-- Dump completed"); tries++) {
            Thread.sleep(200);
            // ISO-8859-1 maps every byte to a character, so any dump content decodes without
            // error.
            text = dump.exists() ? new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        assertTrue(text.contains("CREATE TABLE `JOB_TICKET`"));
        // The date stamped by the first pass, kept to compare after a second pass.
        NSTimestamp backedUp = ((Preference) EOUtilities.objectWithPrimaryKeyValue(new EOEditingContext(), "Preference", 1)).lastDbBackupDate();
        // With the file deleted and a second pass run the same day, the stored backup date must
        // stay as it was.
        assertTrue(dump.delete());
        new BackupDaemon(lock).run();
        assertEquals(backedUp, ((Preference) EOUtilities.objectWithPrimaryKeyValue(new EOEditingContext(), "Preference", 1)).lastDbBackupDate());
    }

    @Test
    public void backupThatPrintsTheDumpIsCompleteWhenThePassEnds() throws Exception {
        // Piping through tee both prints the dump and writes the file; the file is read right
        // after run without polling, so the pass has to return only once the command is done.
        File dump = dailyBackup(" | tee ");

        new BackupDaemon(lock).run();

        assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1).contains("-- Dump completed"));
    }

    /** A backup due every day from midnight and not yet made, its dump handed through the pipe to a new file. */
    private static File dailyBackup(String pipe) throws IOException {
        // A new temporary directory per call keeps each test's dump file apart.
        File dump = new File(Files.createTempDirectory("whd").toFile(), "backup.sql");
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        preference.takeValueForKey("mariadb-dump -h127.0.0.1 -uwhd -pwhd " + DATABASE + pipe + dump, "dbBackupCommand");
        preference.takeValueForKey(127, "dbBackupDaysFlags");
        preference.takeValueForKey(0, "dbBackupMinuteOfDay");
        preference.takeValueForKey(null, "lastDbBackupDate");
        // Saved at once, so the daemon sees the new command and schedule in the database.
        ec.saveChanges();
        return dump;
    }

    /** A connection to the directory on that localhost port, due for its sync every day. */
    private static LdapConnection ldapConnection(EOEditingContext ec, int port) {
        // Not saved here; the caller saves ec. The manager name and password match the bind
        // credentials the sync test gives its in-memory directory.
        LdapConnection connection = (LdapConnection) insert(ec, "LdapConnection");
        connection.setSubscriber((Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1));
        connection.setSubscriberId(1);
        connection.setHost("127.0.0.1");
        connection.setPort(port);
        connection.setBaseDN("dc=example,dc=com");
        connection.setMgrUserName("cn=Directory Manager");
        connection.setMgrPassword("secret");
        connection.setDeleted(0);
        connection.setAutoSyncDaysFlags(127);
        connection.setAutoSyncMinuteOfDay(0);
        return connection;
    }

    @Test
    public void ldapSyncImportsThePeopleOfADueConnection() throws Exception {
        // An in-memory directory on the loopback interface at port 0, so a free port is chosen;
        // getListenPort then gives the connection that port.
        InMemoryDirectoryServerConfig directoryConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        directoryConfig.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        directoryConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(directoryConfig);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // Two people, one with a uid and one without; only the one with a uid is expected to
        // become a Client, with user name, names and email from its entry.
        directory.add("dn: uid=jsmith,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jsmith", "cn: Jane Smith",
                "givenName: Jane", "sn: Smith", "mail: jsmith@example.com");
        directory.add("dn: cn=No Login,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: No Login", "sn: Login",
                "mail: nologin@example.com");
        directory.startListening();
        try {
            EOEditingContext ec = new EOEditingContext();
            ldapConnection(ec, directory.getListenPort());
            ec.saveChanges();

            new WHDLdapSyncDaemon(lock).run();
        } finally {
            // Shut down in finally, so a failing sync doesn't leave the listener open.
            directory.shutDown(true);
        }

        EOEditingContext check = new EOEditingContext();
        Client jane = (Client) EOUtilities.objectMatchingKeyAndValue(check, "Client", "userName", "jsmith");
        assertEquals("Jane Smith jsmith@example.com", jane.firstName() + " " + jane.lastName() + " " + jane.email());
        // The entry without a uid must leave no Client with its address.
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(check, "Client", "email", "nologin@example.com").count());
    }

    private static LdapConnection unreachable() {
        // Found by friendly name, which in this class only the backoff test's connection carries;
        // each call uses a new editing context.
        return (LdapConnection) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "LdapConnection", "friendlyName", "unreachable");
    }

    @Test
    public void ldapSyncBacksOffFromAnUnreachableDirectory() throws Exception {
        int closedPort;
        // The socket is opened on port 0 and closed at once, leaving a local port that nothing in
        // this test listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EOEditingContext ec = new EOEditingContext();
        LdapConnection connection = ldapConnection(ec, closedPort);
        connection.setFriendlyName("unreachable");
        ec.saveChanges();
        // WHDtimeouts is on only around these passes; the finally turns it back off for the other
        // tests.
        AppProperties.setProperty("WHDtimeouts", "true");
        try {
            WHDLdapSyncDaemon daemon = new WHDLdapSyncDaemon(lock);
            daemon.run();
            // The same daemon instance runs twice; the unreachable connection's counter must read
            // 6 after the first failed pass and 5 after the second.
            assertEquals(6, unreachable().daemonTimeoutCounter());
            daemon.run();
            assertEquals(5, unreachable().daemonTimeoutCounter());
        } finally {
            AppProperties.setProperty("WHDtimeouts", "false");
            // In the same finally the connection is flagged deleted, so it doesn't stay saved as
            // an active connection to a closed port.
            connection.setDeleted(1);
            ec.saveChanges();
        }
    }

    @Test
    public void messageCloserDeletesMessagesPastTheirCloseDate() {
        EOEditingContext ec = new EOEditingContext();
        Object subscriber = EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1);
        // Each text is also its lookup key: past closed a day ago, future closes in a day.
        String[] texts = {"past", "future"};
        for (String text : texts) {
            Message message = (Message) insert(ec, "Message");
            message.takeValueForKey(subscriber, "subscriber");
            message.setText(text);
            message.setScheduledCloseDate(daysFromNow(text.equals("past") ? -1 : 1));
        }
        ec.saveChanges();

        new MessageCloserDaemon(lock).run();

        EOEditingContext check = new EOEditingContext();
        // Only the message whose close date has passed is flagged deleted; the other must still
        // read 0.
        assertEquals(1, ((Message) EOUtilities.objectMatchingKeyAndValue(check, "Message", "text", "past")).deleted().intValue());
        assertEquals(0, ((Message) EOUtilities.objectMatchingKeyAndValue(check, "Message", "text", "future")).deleted().intValue());
    }
}
