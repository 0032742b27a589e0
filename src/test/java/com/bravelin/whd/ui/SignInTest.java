/*
 * Drives the web UI's entry pages through `TestHost` browsers against a fresh database. It covers
 * sign-in and sign-out for a tech, sign-in for a client, direct-action login, a refused password,
 * the demo ticket limit, client self-registration and the forgotten-password flow. A single
 * GreenMail SMTP server, started once for the class, receives the outgoing mail, and setup points
 * the stored `Preference` row at it so tests can read what the application sent. All tests share
 * that database and mail server, so each one mails its own address. The ticket-limit test removes
 * the tickets it adds, in a `finally` block, so sign-in still works for the others.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TestHost;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** From the web UI's start: sign-in and sign-out, client self-registration, forgotten password. */
public class SignInTest {

    private static GreenMail mail;

    @BeforeClass
    public static void startApplication() throws Throwable {
        TestHost.startWithNewDatabase("whd_signin");
        // Port 0 lets the server bind any free port, so the port is read back from the running
        // SMTP service when the preferences are filled in below.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        EOEditingContext ec = new MDSAutoLockingEditingContext();
        // Preference row 1 must exist in the new database; the mail and self-enrolment settings
        // the later tests depend on are all written to it.
        Preference preference = (Preference) EOUtilities.objectMatchingKeyAndValue(ec, "Preference", "preferenceId", 1);
        preference.setSmtpHostAddress("127.0.0.1");
        preference.setSmtpPort(mail.getSmtp().getPort());
        // Anonymous authentication without SSL matches the plain, unauthenticated SMTP service
        // GreenMail runs.
        preference.setSmtpAuthTypeId(Preference.SMTP_ANONYMOUS);
        preference.setSmtpUseSsl(0);
        preference.setEmail("helpdesk@example.com");
        // Self-enrolment and mail on account creation are what the registration tests need to
        // reach `NewAccount` and receive a welcome message.
        preference.setSelfEnroll(Preference.SELF_ENROLL_ENABLED);
        preference.setEmailOnAccountCreation(1);
        // The settings are saved before any test runs, so the application reads them back from the
        // database through its own editing contexts.
        ec.saveChanges();
    }

    @AfterClass
    public static void stopMail() {
        // Only the mail server is stopped; the database started in setup is left as it is.
        mail.stop();
    }

    /**
     * Only fills in the login form's fields; the caller clicks "authenticate" itself, after first
     * rendering the page if it needs to.
     */
    private static Main loginPage(TestHost browser, String loginId, String password) {
        Main main = (Main) browser.page("Main");
        main.loginId = loginId;
        main.password = password;
        return main;
    }

    /** The page a direct action's response shows, as the browser's next request would restore it. */
    private static WOComponent pageOf(WOResponse response) {
        // Every cookie is scanned and the last `wosid` value wins; if the response sets none, the
        // id stays null and the restore below is made with it.
        String sessionID = null;
        for (WOCookie cookie : response.cookies()) {
            sessionID = "wosid".equals(cookie.name()) ? cookie.value() : sessionID;
        }
        WOContext context = WOApplication.application().createContextForRequest(TestHost.request("/wo/" + sessionID));
        // The `x-webobjects-context-id` header names the page cached in the session for that
        // response, which is the page the next request would resume.
        WOComponent page = WOApplication.application().restoreSessionWithID(sessionID, context)
                .restorePageForContextID(response.headerForKey("x-webobjects-context-id"));
        // Saving the session for the context checks the restored session back in, so later
        // requests in the same test can restore it again.
        WOApplication.application().saveSessionForContext(context);
        return page;
    }

    /**
     * Inserts and saves an unlocked, undeleted client under subscriber 1 with fixed names and the
     * password "old password"; the returned object belongs to the given editing context.
     */
    private static Client newClient(EOEditingContext ec, String userName, String email) {
        Client client = new Client();
        ec.insertObject(client);
        client.setFirstName("Pat");
        client.setLastName("Round");
        client.setUserName(userName);
        client.setEmail(email);
        client.setPassword("old password");
        client.setDeleted(0);
        client.setLocked(0);
        client.setSubscriber((Subscriber) EOUtilities.objectMatchingKeyAndValue(ec, "Subscriber", "id", 1));
        ec.saveChanges();
        return client;
    }

    @Test
    public void techSignsInToMenubarAndSignsOut() {
        TestHost browser = new TestHost();
        Main main = loginPage(browser, "admin", "admin");
        TestHost.render(main);
        // Before sign-in, the login page of the seeded database reports trial days remaining, so
        // the message must be rendered first.
        assertTrue(main.loginMessage(), main.loginMessage().contains("days remaining in trial period"));
        WOActionResults menubar = browser.click(main, "authenticate");
        assertTrue(menubar instanceof Menubar);
        // After a successful sign-in, the session's current tech is the one whose credentials were
        // typed.
        assertEquals("admin", ((Session) browser.context().session()).currentTech().userName());

        WOActionResults logout = browser.click((Menubar) menubar, "logout");
        assertTrue(logout instanceof LogoutPage);
        // Rendering the logout page and then moving to the next cycle is what lets the test check
        // that no session remains afterwards.
        TestHost.render(logout);
        browser.nextCycle();
        assertFalse(browser.context().hasSession());
    }

    @Test
    public void clientSignsInToClientTools() {
        TestHost browser = new TestHost();
        assertTrue(browser.click(loginPage(browser, "client", "client"), "authenticate") instanceof ClientTools);
        Client client = (Client) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Client", "userName", "client");
        assertNotNull(client.lastActivity());
        // After sign-in, the stored password equals `MD5.encrypt` of the plain password typed at
        // the login page.
        assertEquals(MD5.encrypt("client"), client.password());
    }

    @Test
    public void directActionsShowTheLoginPageAndSignIn() {
        // The default direct action with `id=1` shows the login page and records 1 as the
        // subscriber id on the new session.
        WOComponent main = pageOf(WOApplication.application().dispatchRequest(TestHost.request("/wa/default?id=1")));
        assertTrue(main instanceof Main);
        assertEquals(1, ((Session) main.session()).subscriberIdFromDirectAction.intValue());
        // The login direct action takes its credentials from the query string; its response is
        // turned back into a page through `pageOf`.
        WOResponse response = WOApplication.application().dispatchRequest(TestHost.request("/wa/login?username=admin&password=admin"));
        assertTrue(pageOf(response) instanceof Menubar);
    }

    @Test
    public void wrongPasswordIsRefused() {
        TestHost browser = new TestHost();
        Main main = loginPage(browser, "admin", "wrong");
        // A null action result keeps the browser on the login page, where the refusal appears in
        // `dialogMessage`.
        assertNull(browser.click(main, "authenticate"));
        assertEquals("Incorrect e-mail or password.", main.dialogMessage);
        assertNull(((Session) browser.context().session()).currentTech());
    }

    @Test
    public void demoOverItsTicketLimitRefusesSignIn() {
        EOEditingContext ec = new MDSAutoLockingEditingContext();
        Client client = (Client) EOUtilities.objectMatchingKeyAndValue(ec, "Client", "userName", "client");
        Preference preference = client.subscriber().preference();
        // Adds 51 open tickets reported by the seeded client under its subscriber, enough in this
        // database for the admin's sign-in to be refused.
        for (int i = 0; i < 51; i++) {
            JobTicket ticket = new JobTicket();
            ec.insertObject(ticket);
            ticket.setSubscriber(client.subscriber());
            ticket.setClientReporter(client);
            ticket.setStatustype(preference.statusTypeOpen());
            ticket.setPrioritytype(preference.defaultPriority());
            ticket.setSubject("Ticket " + i);
        }
        ec.saveChanges();
        try {
            TestHost browser = new TestHost();
            Main main = loginPage(browser, "admin", "admin");
            assertNull(browser.click(main, "authenticate"));
            assertTrue(main.dialogMessage, main.dialogMessage.startsWith("The demo's ticket limit has been reached."));
        } finally {
            // Deletes every `JobTicket` in the database, not only the 51 added above, so that
            // other tests can sign in again.
            for (Object ticket : EOUtilities.objectsForEntityNamed(ec, "JobTicket")) {
                ec.deleteObject((JobTicket) ticket);
            }
            ec.saveChanges();
        }
    }

    @Test
    public void clientRegistersAndGetsWelcomeMail() throws Exception {
        TestHost browser = new TestHost();
        Main main = (Main) browser.page("Main");
        assertTrue(main.selfEnroll);
        NewAccount newAccount = (NewAccount) browser.click(main, "goNewAccount");
        newAccount.aClient.setFirstName("Sam");
        newAccount.aClient.setLastName("Field");
        newAccount.aClient.setEmail("sam.field@example.com");
        newAccount.aClient.setPassword("sam's secret");
        newAccount.passwordConfirm = "sam's secret";
        // A successful insert lands on `ClientTools` with the new client already signed in on the
        // session.
        assertTrue(browser.click(newAccount, "insertClient") instanceof ClientTools);
        assertEquals("sam.field@example.com", ((Session) browser.context().session()).currentClient().email());

        Client saved = (Client) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Client", "email", "sam.field@example.com");
        assertEquals("Field", saved.lastName());
        // GreenMail finds the messages by recipient address, so only mail sent to this client is
        // counted.
        MimeMessage[] received = mail.getReceivedMessagesForDomain("sam.field@example.com");
        assertEquals(1, received.length);
        MimeMessage welcome = received[0];
        assertEquals("helpdesk@example.com", ((InternetAddress) welcome.getFrom()[0]).getAddress());
        assertTrue(welcome.getSubject(), welcome.getSubject().endsWith(" account"));
    }

    @Test
    public void welcomeMailIsSentForAPasswordWithDollarSigns() throws Exception {
        TestHost browser = new TestHost();
        NewAccount newAccount = (NewAccount) browser.click(browser.page("Main"), "goNewAccount");
        newAccount.aClient.setFirstName("Kim");
        newAccount.aClient.setLastName("Rand");
        newAccount.aClient.setEmail("kim.rand@example.com");
        // The password contains `$` characters, and the welcome mail must still be sent for it.
        newAccount.aClient.setPassword("pa$$word");
        newAccount.passwordConfirm = "pa$$word";
        assertTrue(browser.click(newAccount, "insertClient") instanceof ClientTools);
        assertEquals(1, mail.getReceivedMessagesForDomain("kim.rand@example.com").length);
    }

    @Test
    public void mismatchedPasswordsAreRefused() {
        TestHost browser = new TestHost();
        NewAccount newAccount = (NewAccount) browser.click(browser.page("Main"), "goNewAccount");
        newAccount.aClient.setFirstName("Lee");
        newAccount.aClient.setLastName("Mart");
        newAccount.aClient.setEmail("lee.mart@example.com");
        newAccount.aClient.setPassword("one");
        newAccount.passwordConfirm = "two";
        assertNull(browser.click(newAccount, "insertClient"));
        assertEquals("Password and confirmation do not match.", newAccount.message());
        // `lastObject` returns null for an empty result, which shows that no client with this
        // address was saved.
        assertNull(EOUtilities.objectsMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Client", "email", "lee.mart@example.com").lastObject());
    }

    @Test
    public void forgottenPasswordIsResetAndMailed() throws Exception {
        String oldPassword = newClient(new MDSAutoLockingEditingContext(), "pround", "pat.round@example.com").password();
        TestHost browser = new TestHost();
        ForgotPassword forgotPassword = (ForgotPassword) browser.click(browser.page("Main"), "forgotPassword");
        // The address is typed in a different case from the stored one, and the account must still
        // be found.
        forgotPassword.email = "Pat.Round@example.com";
        // The page stays in place, shows no error and hides its form once the reset has been
        // mailed.
        assertNull(browser.click(forgotPassword, "submitEmail"));
        assertNull(forgotPassword.errorMessage);
        assertFalse(forgotPassword.showForm);

        MimeMessage[] received = mail.getReceivedMessagesForDomain("pat.round@example.com");
        assertEquals(1, received.length);
        MimeMessage reset = received[0];
        assertTrue(reset.getSubject(), reset.getSubject().endsWith(" login information"));
        Client client = (Client) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Client", "userName", "pround");
        // The stored password must differ from the one `newClient` saved, which shows that a new
        // password was set.
        assertNotEquals(oldPassword, client.password());
    }

    @Test
    public void unknownAddressIsRefused() {
        TestHost browser = new TestHost();
        ForgotPassword forgotPassword = (ForgotPassword) browser.click(browser.page("Main"), "forgotPassword");
        forgotPassword.email = "nobody@example.com";
        assertNull(browser.click(forgotPassword, "submitEmail"));
        assertEquals("No account was found for this e-mail address.", forgotPassword.errorMessage);
    }
}
