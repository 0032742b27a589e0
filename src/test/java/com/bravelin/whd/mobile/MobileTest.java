/*
 * Starts the mobile application on a database set up through the web application, then adds a tech
 * group level and seven tickets at that level, six with the admin tech as client tech. The tests
 * drive the mobile login page through TestHost: a correct admin login must reach the home page and
 * the ticket lists, while a wrong password and a client login are turned back.
 */
package com.bravelin.whd.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** The mobile application's start, its login and its ticket lists. */
public class MobileTest {

    @BeforeClass
    public static void startMobileApplication() throws Throwable {
        startWithNewDatabase("whd_mobile");
        EOEditingContext ec = new EOEditingContext();
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "loginId", "admin");
        Preference preference = admin.subscriber().preference();
        // The level is added to the tech group that admin manages, which is how all seven tickets
        // reach the group list the test counts.
        TechGroupLevel level = (TechGroupLevel) EOUtilities.createAndInsertInstance(ec, "TechGroupLevel");
        level.setLevel(1);
        level.setName("Level 1");
        ((TechGroup) EOUtilities.objectMatchingKeyAndValue(ec, "TechGroup", "manager", admin)).addToTechGroupLevels(level);
        for (int i = 1; i <= 7; i++) {
            JobTicket ticket = new JobTicket();
            ec.insertObject(ticket);
            ticket.setSubscriber(admin.subscriber());
            ticket.setStatustype(preference.statusTypeOpen());
            ticket.setPrioritytype(preference.defaultPriority());
            ticket.setSubject("Printer jam " + i);
            ticket.setTechGroupLevel(level);
            // Tickets 1 to 6 get admin as client tech and ticket 7 does not, so the tech's own
            // list holds 6 and the group list 7.
            if (i <= 6) {
                ticket.setClientTech(admin);
            }
        }
        ec.saveChanges();
    }

    /**
     * The database is set up through the web UI's setup path (it needs the web application), then the
     * mobile application starts through its main against the same database, as it shares it.
     */
    private static void startWithNewDatabase(String database) throws Throwable {
        TestHost.startWithNewDatabase(database);
        Application.main(new String[0]);
    }

    private static MobileMain login(TestHost browser, String loginId, String password) {
        // The default direct action returns the login page for a new request; credentials are only
        // set on it, and the caller submits them by clicking authenticate.
        MobileMain main = (MobileMain) new DirectAction(browser.nextCycle().request()).performActionNamed("default");
        main.takeValueForKey(loginId, "loginId");
        main.takeValueForKey(password, "password");
        return main;
    }

    @Test
    public void techSignsInAndListsHisTickets() {
        assertTrue(WOApplication.application() instanceof Application);
        TestHost browser = new TestHost();
        WOActionResults home = browser.click(login(browser, "admin", "admin"), "authenticate");
        assertTrue(home instanceof MobileHome);

        MobileMyTickets mine = (MobileMyTickets) browser.page("MobileMyTickets");
        // All objects against displayed objects: 6 and 7 tickets in all, but 5 shown in each list.
        assertEquals(6, mine.ticketDG.allObjects().count());
        assertEquals(5, mine.ticketDG.displayedObjects().count());
        MobileGroupTickets group = (MobileGroupTickets) browser.page("MobileGroupTickets");
        assertEquals(7, group.ticketDG.allObjects().count());
        assertEquals(5, group.ticketDG.displayedObjects().count());
        assertTrue(browser.page("MobileTicketSearch") instanceof MobileTicketSearch);
    }

    @Test
    public void wrongPasswordIsRefused() {
        TestHost browser = new TestHost();
        MobileMain main = login(browser, "admin", "wrong");
        // A refused login makes authenticate return null, leaving the page with its message shown
        // and no tech on the session.
        assertNull(browser.click(main, "authenticate"));
        assertTrue(main.showMessage);
        assertNull(((com.bravelin.whd.Session) browser.context().session()).currentTech());
    }

    @Test
    public void clientIsRefused() {
        TestHost browser = new TestHost();
        MobileMain main = login(browser, "client", "client");
        assertNull(browser.click(main, "authenticate"));
        assertEquals("Client Login Disabled", main.dialogMessage);
    }
}
