/*
 * Drives the tech web UI end to end against a fresh database and an in-process SMTP server. signIn
 * seeds a printer tech group, a tax rate, a billing rate, a stocked part and a quick ticket, then
 * signs the admin into one shared TestHost that every test clicks through. Tests get pages with
 * browser.page and wire child components to their parents with TestHost.embed and a binding
 * dictionary. They fire actions with click, then check results by fetching rows afresh in a new
 * editing context. createTicket is the common path: it enters and saves a Printer ticket through
 * MyJobs, so auto-assignment, mail and history all run. Tickets from one test stay for the rest,
 * so assertions mostly key on a ticket id or on a subject no other test uses.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.InvoiceData;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.JobTicketPart;
import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Query;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.TaskElement;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TestHost;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ticket jobs of the tech's web UI, signed in as the admin tech. */
public class TicketJobsTest {

    /**
     * SMTP server on loopback port 3135; signIn points the subscriber's SMTP preference at the
     * same host and port, so ticket mail sent by the app lands here and createAndEditTicket can
     * read it back.
     */
    static GreenMail mail = new GreenMail(new ServerSetup(3135, "127.0.0.1", "smtp"));
    /**
     * One signed-in host shared by every test; its session and the database persist between tests,
     * so tickets, saved queries, column and home-tab preferences left by one test are visible to
     * the next.
     */
    static TestHost browser;

    /** A tech group "Printers" (level 1: Sam, level 2: the admin) whose problem type "Printer" auto-assigns. */
    @BeforeClass
    public static void signIn() throws Throwable {
        // The database must be up before the editing context below is made, and the mail server
        // must be listening before the first ticket save sends mail.
        TestHost.startWithNewDatabase("whd_tickets");
        mail.start();
        EOEditingContext ec = new MDSAutoLockingEditingContext();
        // Subscriber 1 owns every object created below; its Preference holds the SMTP settings and
        // the billing switch.
        Subscriber subscriber = (Subscriber) EOUtilities.objectWithPrimaryKeyValue(ec, "Subscriber", 1);
        Preference preference = subscriber.preference();
        preference.takeStoredValueForKey("127.0.0.1", "smtpHostAddress");
        preference.takeStoredValueForKey(3135, "smtpPort");
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", "admin");
        admin.setEmail("admin@example.com");
        Client client = (Client) EOUtilities.objectMatchingKeyAndValue(ec, "Client", "userName", "client");
        client.setEmail("demo.client@example.com");
        // The client's location carries the tax rate and the part stock added below, so tickets
        // reported by this client are taxed and draw parts from here.
        client.setLocation((Location) EOUtilities.objectMatchingKeyAndValue(ec, "Location", "locationName", "Sample Location"));
        // Sam is made the level 1 tech, so new Printer tickets are expected to go to Sam and
        // escalation to move them to the admin at level 2, as createAndEditTicket checks.
        Tech sam = new Tech();
        ec.insertObject(sam);
        sam.setSubscriber(subscriber);
        sam.setUserName("sam");
        sam.setEmail("sam@example.com");
        sam.setFirstName("Sam");
        sam.setLastName("Level");
        sam.setClientTypeId(2);
        sam.setOnVacation(0);
        sam.setLocked(0);
        sam.setDeleted(0);
        sam.setSmsEnabled(0);
        TechGroup group = new TechGroup();
        ec.insertObject(group);
        group.setSubscriber(subscriber);
        group.setName("Printers");
        group.setManager(admin);
        // Auto-assign with ALL_GROUP_TECHS is what quickTicket and createAndEditTicket rely on
        // when they expect Sam on a fresh Printer ticket.
        group.setAutoAssign(1);
        group.setAutoAssignType(TechGroup.ALL_GROUP_TECHS);
        level(ec, group, 1, sam);
        level(ec, group, 2, admin);
        ProblemType printer = new ProblemType();
        ec.insertObject(printer);
        printer.setSubscriber(subscriber);
        printer.setProblemTypeName("Printer");
        // Linking the problem type to the group is what routes Printer tickets into the group's
        // levels and auto-assignment.
        printer.setTechgroup(group);
        printer.setDeleted(0);
        printer.setLocked(0);
        // Billing must be on for the labor, part and tax lines that billTicket invoices.
        preference.setBillingEnabled(1);
        // Tax of 0.10 on labor and parts but not shipping: in billTicket, 90.00 labor plus a 20.00
        // part gives 11.00 tax.
        EOEnterpriseObject tax = EOUtilities.createAndInsertInstance(ec, "TaxRate");
        set(tax, new String[] {"name", "rate", "applyToLabor", "applyToParts", "applyToShipping", "displayOrder", "deleted", "subscriber"}, "Sales tax", new BigDecimal("0.10"), 1, 1, 0, 1, 0, subscriber);
        client.location().addObjectToBothSidesOfRelationshipWithKey(tax, "taxRates");
        // 60.00 per hour, so the 90 billing minutes in billTicket come to 90.00 labor.
        EOEnterpriseObject rate = EOUtilities.createAndInsertInstance(ec, "BillingRate");
        set(rate, new String[] {"rateName", "rateValue", "isTravel", "deleted", "displayOrder", "subscriber"}, "Standard", new BigDecimal("60.00"), 0, 0, 1, subscriber);
        EOEnterpriseObject part = EOUtilities.createAndInsertInstance(ec, "Part");
        set(part, new String[] {"number", "partDescription", "ourCost", "customerCost", "isTaxFree", "deleted", "subscriber"}, "TONER-1", "Toner cartridge", new BigDecimal("12.00"), new BigDecimal("20.00"), 0, 0, subscriber);
        // Five units at the client's location; billTicket expects 4 after one is put on a ticket.
        EOEnterpriseObject stock = EOUtilities.createAndInsertInstance(ec, "PartLocationPart");
        set(stock, new String[] {"count", "part", "partLocation"}, 5, part, client.location());
        // A reusable quick ticket open to all techs that sets problem type Printer and status
        // Pending; quickTicket applies it and checks both values.
        TicketBulkAction quick = new TicketBulkAction();
        ec.insertObject(quick);
        quick.setName("Toner swap");
        quick.setIsQuickTicket(1);
        quick.setAllTechs(1);
        quick.setIsForOneTimeUse(0);
        quick.setSubscriber(subscriber);
        quick.setBulkActionCreator(admin);
        quick.setProblemtype(printer);
        quick.setStatustype((StatusType) EOUtilities.objectMatchingKeyAndValue(ec, "StatusType", "statusTypeName", "Pending"));
        // One save commits every insert and change above together; the UI sees none of them before
        // this.
        ec.saveChanges();

        // Signed in once for all tests; a Menubar page is the landing page expected after a good
        // admin sign-in.
        browser = new TestHost();
        assertTrue(browser.signIn("admin", "admin") instanceof Menubar);
    }

    /**
     * Sets each key to the value at the same index through key-value coding; there must be at
     * least as many values as keys, or values[i] throws, and extra values are ignored.
     */
    private static void set(EOEnterpriseObject object, String[] keys, Object... values) {
        for (int i = 0; i < keys.length; i++) {
            object.takeValueForKey(values[i], keys[i]);
        }
    }

    /**
     * Adds the group's level with the given number and the tech as its only member, joined by a
     * TechGroupLevelTech row; both sides of each relationship are set so the graph is consistent
     * before ec is saved.
     */
    private static void level(EOEditingContext ec, TechGroup group, int number, Tech tech) {
        TechGroupLevel level = new TechGroupLevel();
        ec.insertObject(level);
        level.setLevel(number);
        level.setName("Level " + number);
        level.setAutoAssign(1);
        level.setTechGroup(group);
        group.addToTechGroupLevels(level);
        EOEnterpriseObject member = EOUtilities.createAndInsertInstance(ec, "TechGroupLevelTech");
        member.addObjectToBothSidesOfRelationshipWithKey(level, "techGroupLevel");
        member.addObjectToBothSidesOfRelationshipWithKey(tech, "tech");
    }

    @AfterClass
    public static void stop() {
        // Shuts down the SMTP server once all tests have run.
        mail.stop();
    }

    /** MyJobs' new ticket in its Ticket editor, as the list's template binds it. */
    static Ticket newTicket(TicketSearch list) {
        browser.click(list, "newTicket");
        // The Ticket page reads the new ticket through detailItemDG, bound to the list's ticketDG,
        // and shares the list's firstView; NSDictionary takes values first and keys second.
        Ticket ticket = TestHost.embed((Ticket) browser.page("Ticket"), list,
                new NSDictionary<>(new Object[] {"ticketDG", "firstView"}, new String[] {"detailItemDG", "firstView"}));
        // Renders once, as a browser would on showing it, so callers get a page that has been
        // through its display pass.
        TestHost.render(ticket);
        return ticket;
    }

    /** The Ticket editor's Ticket Details tab. */
    static JobDetails details(TestHost host, Ticket ticket) {
        // Binding names of JobDetails, each paired by index with the value below it.
        String[] keys = {"aJobTicket", "ec", "dialogMessageObject", "editMode", "detailFirstView", "initialTechNote",
                "quickTicketArray", "saveAction", "escalateAction", "deescalateAction", "refreshTicketInfo"};
        // Plain strings are keys of the Ticket, so saveAction maps to the Ticket's dummyAction;
        // the escalate and deescalate bindings instead get fixed values naming the actions.
        Object[] values = {"aJobTicket", "ec", "dialogMessageObject", "editMode", "detailFirstView", "initialTechNote",
                "quickTicketArray", "dummyAction", WOAssociation.associationWithValue("escalateTicket"),
                WOAssociation.associationWithValue("deescalateTicket"), "refreshTicketInfo"};
        return TestHost.embed((JobDetails) host.page("JobDetails"), ticket, new NSDictionary<>(values, keys));
    }

    static String message(WOComponent component) {
        // Returns the text of the component's dialogMessageObject, the message shown to the user,
        // which tests compare against expected wording.
        return ((DialogMessage) component.valueForKey("dialogMessageObject")).message();
    }

    /** A new "Printer" ticket of the demo client, entered through MyJobs' Ticket editor and saved with mail. */
    static JobDetails createTicket(String subject) {
        // Same as the two-argument form, with a hook that does nothing.
        return createTicket(subject, ticket -> { });
    }

    static JobDetails createTicket(String subject, Consumer<Ticket> beforeSave) {
        MyJobs myJobs = (MyJobs) browser.page("MyJobs");
        Ticket ticket = newTicket(myJobs);
        JobTicket job = ticket.aJobTicket();
        EOEditingContext ec = job.editingContext();
        // ClientPart shares the Ticket's job, editing context and message object, so the client
        // assigned here lands on the same job.
        ClientPart clientPart = TestHost.embed((ClientPart) browser.page("ClientPart"), ticket, new NSDictionary<>(
                new Object[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "initialTechNote"},
                new String[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "initialTechNote"}));
        clientPart.takeValueForKey(EOUtilities.objectMatchingKeyAndValue(ec, "Client", "userName", "client"), "aClient");
        // createAndEditTicket later expects this client's Sample Location as the ticket's
        // location.
        browser.click(clientPart, "assignClient");
        // Built before the fields are set; saveAndSendEmail reads them from the shared job when
        // clicked.
        JobDetails details = details(browser, ticket);
        job.setProblemtype((ProblemType) EOUtilities.objectMatchingKeyAndValue(ec, "ProblemType", "problemTypeName", "Printer"));
        job.setSubject(subject);
        job.setQuestionText(subject + ": it happens on every page.");
        // Hook for callers that need more on the ticket before its first save; billTicket uses it
        // to add a billed tech note.
        beforeSave.accept(ticket);
        browser.click(details, "saveAndSendEmail");
        // Passes when the job was saved, so isNew is false; if it is still new, the assertion
        // fails and reports the dialog message that explains the refusal.
        assertNull(message(ticket), job.isNew() ? message(ticket) : null);
        // Rendered again after the save so details shows the saved ticket for the caller's next
        // clicks.
        TestHost.render(details);
        return details;
    }

    static JobTicket fetched(Number ticketId) {
        // A new editing context each time, so the ticket comes from the database and not from the
        // UI's unsaved objects, which shows the save reached the store.
        return (JobTicket) EOUtilities.objectWithPrimaryKeyValue(new MDSAutoLockingEditingContext(), "JobTicket", ticketId);
    }

    @Test
    public void createAndEditTicket() throws Exception {
        JobDetails details = createTicket("Printer jams");
        Number id = details.aJobTicket().jobTicketId();
        JobTicket saved = fetched(id);
        // The reporter and location come from the assigned client, while status, priority and
        // Sam's assignment come from saving through the UI.
        assertEquals("Demo", saved.clientReporter().firstName());
        assertEquals("Sample Location", saved.location().locationName());
        assertEquals("Printer", saved.problemtype().problemTypeName());
        assertEquals("Open", saved.statustype().statusTypeName());
        assertEquals("Medium", saved.prioritytype().priorityTypeName());
        assertEquals("sam", saved.clientTech().userName());
        // TreeSet sorts the addresses, which fixes the order of the toString compared below.
        Set<String> to = new TreeSet<>();
        // Mail may arrive after the save returns, so this polls: up to 100 rounds with 100 ms
        // sleeps, about 10 s, stopping once two distinct addresses are seen.
        for (int i = 0; i < 100 && to.size() < 2; i++, Thread.sleep(100)) {
            for (MimeMessage sent : mail.getReceivedMessages()) {
                if (sent.getSubject().startsWith("Ticket " + id + " updated (Open")) {
                    // Only the first recipient of each message counts, so the client and Sam must
                    // each get a message.
                    to.add(((InternetAddress) sent.getAllRecipients()[0]).getAddress());
                }
            }
        }
        assertEquals("[demo.client@example.com, sam@example.com]", to.toString());

        // The click returns the upload component; the test fills in its stream and file name as a
        // browser upload would.
        TicketAttachmentComponent upload = (TicketAttachmentComponent) browser.click(details, "showAttachmentWindow");
        upload.inputStream = new ByteArrayInputStream("paper jam log".getBytes("UTF-8"));
        upload.aFilePath = "jam-log.txt";
        browser.click(upload, "uploadFile");
        assertTrue(upload.uploadComplete);
        // Escalating moves the ticket from level 1 (Sam) to level 2, whose only tech is the admin;
        // the save after it commits the escalation and the attachment.
        browser.click(details, "escalateTicket");
        browser.click(details, "save");
        saved = fetched(id);
        // The upload is the newest attachment, so it is expected last.
        assertEquals("jam-log.txt", ((TicketAttachment) saved.ticketAttachments().lastObject()).fileName());
        assertEquals("admin", saved.clientTech().userName());
        assertEquals(2, saved.techGroupLevel().level().intValue());
        // entryText of every history entry; all three events must be present, in any order.
        NSArray history = (NSArray) saved.historyentries().valueForKey("entryText");
        assertTrue(history.toString(), history.containsObject("Assigned to Sam Level") && history.containsObject("Attached jam-log.txt")
                && history.containsObject("Escalated to Joe Admin"));
    }

    @Test
    public void homeQueuesListTheTechsTickets() {
        // Escalation to level 2 assigns the ticket to the admin, so it should show in the admin's
        // own queue as well as the recent and group ones.
        JobDetails details = createTicket("Toner low");
        browser.click(details, "escalateTicket");
        browser.click(details, "save");
        Number id = details.aJobTicket().jobTicketId();
        for (String queue : new String[] {"MyJobs", "RecentTickets", "GroupJobs"}) {
            TicketSearch list = (TicketSearch) browser.page(queue);
            // Each list is refreshed so it fetches after the save.
            browser.click(list, "updateTicketDisplay");
            assertTrue(queue, ((NSArray) list.ticketDG.allObjects().valueForKey("jobTicketId")).containsObject(id));
        }

        WHD home = (WHD) browser.page("WHD");
        // The chosen home tab is stored in the tech's subOptionPrefs, read back here from a fresh
        // context.
        home.selectedTabName = WHD.GROUP_TICKETS;
        browser.click(home, "saveSelectedTab");
        Tech tech = (Tech) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Tech", "userName", "admin");
        assertTrue(tech.subOptionPrefs(), tech.subOptionPrefs().contains("HOME = \"Group Tickets\""));

        MyJobs myJobs = (MyJobs) browser.page("MyJobs");
        // The selector edits MyJobs' currentTech, and its selectedColumnsPropListStringKey is
        // fixed to ticketColumnPrefs, the key it writes to.
        TicketColumnSelector selector = TestHost.embed((TicketColumnSelector) browser.page("TicketColumnSelector"), myJobs,
                new NSDictionary<>(new Object[] {"currentTech", WOAssociation.associationWithValue("ticketColumnPrefs")},
                        new String[] {"tech", "selectedColumnsPropListStringKey"}));
        // Turns on the last selectable ticket column, then checks it is saved on the tech and
        // picked up by MyJobs after updateColumnSet.
        String column = (String) ColumnSet.columnSelectionKeysForType(ColumnSet.TICKET_TYPE).lastObject();
        selector.prefsDict().setObjectForKey("true", column);
        browser.click(selector, "saveAction");
        assertEquals("Changes have been saved.", message(selector));
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Tech", "userName", "admin");
        assertTrue(admin.ticketColumnPrefs().contains(column));
        // formSubmitAction dispatches to the method named here, as the page's own form would.
        myJobs.formSubmitActionMethodName = "updateColumnSet";
        browser.click(myJobs, "formSubmitAction");
        assertEquals("true", myJobs.columnSelectionsHandler().columnSelections().objectForKey(column));
    }

    @Test
    public void billTicket() throws Exception {
        // The hook fills the initial tech note before the first save: 90 minutes at the Standard
        // 60.00 rate, billed as 90.00 labor.
        JobDetails details = createTicket("Replace toner", ticket -> {
            ticket.initialTechNote().setNoteText("Replaced the toner cartridge.");
            ticket.initialTechNote().setBillingMinutes(90);
            ticket.initialTechNote().setBillingRate((BillingRate) EOUtilities.objectMatchingKeyAndValue(
                    ticket.ec(), "BillingRate", "rateName", "Standard"));
        });
        Ticket ticket = (Ticket) details.parent();
        // TicketParts gets the Ticket's dummyAction as its saveAction, so its save runs
        // saveJobTicketNoEmail.
        ticket.dummyAction = "saveJobTicketNoEmail";
        TicketParts parts = TestHost.embed((TicketParts) browser.page("TicketParts"), ticket, new NSDictionary<>(
                new Object[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "billingFirstView", "dummyAction", "detailItemDG"},
                new String[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "billingFirstView", "saveAction", "detailItemDG"}));
        TestHost.render(parts);
        // Searches parts by number, then takes the last part found and its last stock row, the one
        // signIn created at the client's location.
        parts.takeValueForKey("TONER-1", "partNumber");
        browser.click(parts, "search");
        Part part = (Part) parts.listDG().allObjects().lastObject();
        parts.takeValueForKey(part.partLocationParts().lastObject(), "aPartLocationPart");
        browser.click(parts, "selectPart");
        browser.click(parts, "save");

        // Fresh fetch: the stock count drops from 5 to 4 once the part is on the ticket.
        JobTicket saved = fetched(details.aJobTicket().jobTicketId());
        assertEquals(4, ((Number) ((JobTicketPart) saved.parts().lastObject()).partLocationPart().valueForKey("count")).intValue());
        InvoiceData invoice = InvoiceData.createInvoiceDataForTicket(saved);
        // Two lines, labor and part: 90.00 + 20.00 = 110.00, tax at 0.10 of 110.00 = 11.00, total
        // 121.00.
        assertEquals(2, invoice.lineItems().count());
        assertEquals(new BigDecimal("110.00"), invoice.subtotal());
        assertEquals(new BigDecimal("11.00"), invoice.taxTotal());
        assertEquals(new BigDecimal("121.00"), invoice.grandTotal());
        // A tax-free part takes no tax; a tax-free ticket takes none at all.
        ((JobTicketPart) saved.parts().lastObject()).setIsTaxFree(1);
        // With the part tax-free only the 90.00 labor is taxed, at 0.10, giving 9.00; neither
        // tax-free flag is saved.
        assertEquals(new BigDecimal("9.00"), InvoiceData.createInvoiceDataForTicket(saved).taxTotal());
        saved.setIsTaxFree(1);
        // A tax-free ticket's total equals the 110.00 subtotal.
        assertEquals(new BigDecimal("110.00"), InvoiceData.createInvoiceDataForTicket(saved).grandTotal());

        // Sets the PDF type the invoice action reads before it is clicked.
        details.aJobTicket().selectedPDFType = 1;
        WOComponent pdf = (WOComponent) browser.click(parts, "invoicePDF");
        assertEquals("Invoice_" + saved.jobTicketId(), pdf.valueForKey("fileName"));
        // The FO text comes from Invoice's template, which the tree does not hold: FOP gets the page's own output.
        assertTrue(pdf.generateResponse().headerForKey("content-type").startsWith("application/pdf"));
    }

    @Test
    public void partMarkupWithFractionalRate() {
        // The ticket is saved as usual; the part line below is added only in memory.
        JobTicket job = createTicket("Replace drum").aJobTicket();
        EOEditingContext ec = job.editingContext();
        // One unit at 20.00 with a markup rate of 12.50, a rate with a fraction.
        JobTicketPart line = (JobTicketPart) EOUtilities.createAndInsertInstance(ec, "JobTicketPart");
        line.setPart((Part) EOUtilities.objectMatchingKeyAndValue(ec, "Part", "number", "TONER-1"));
        line.setCustomerCost(new BigDecimal("20.00"));
        line.setPartMarkupRate(new BigDecimal("12.50"));
        line.setItemCount(1);
        job.addObjectToBothSidesOfRelationshipWithKey(line, "parts");
        // 20.00 marked up by 12.50 % is 22.50, not 20.00 + 20.00 x 0.13.
        assertEquals(new BigDecimal("22.50"), InvoiceData.createInvoiceDataForTicket(job).subtotal());
        // Discards the unsaved part line so it never reaches the database or a later test.
        ec.revert();
    }

    static NSArray ids(TicketSearch search) {
        // The ids of all objects in the search's result list, in list order.
        return (NSArray) search.ticketDG.allObjects().valueForKey("jobTicketId");
    }

    @Test
    public void searchAndSavedQuery() {
        Number tray = createTicket("Paper tray broken").aJobTicket().jobTicketId();
        Number fuser = createTicket("Fuser noise").aJobTicket().jobTicketId();
        TicketSearch search = (TicketSearch) browser.page("TicketSearch");
        TestHost.render(search);
        // Free text 'tray' should match only the first ticket of this test.
        search.takeValueForKey("tray", "searchText");
        browser.click(search, "searchTickets");
        assertEquals(new NSArray(tray), ids(search));

        // clear resets the criteria before the second search.
        browser.click(search, "clear");
        search.takeValueForKey("Client", "lastName");
        search.takeValueForKey(new NSArray(EOUtilities.objectMatchingKeyAndValue(
                search.ec(), "StatusType", "statusTypeName", "Open")), "selectedStatusTypes");
        search.takeValueForKey("noise", "searchText");
        search.takeValueForKey("Noisy printers", "queryName");
        // Client last name, Open status and the text 'noise' combine; saveQuery stores the query
        // under queryName and runs it, leaving only the fuser ticket.
        browser.click(search, "saveQuery");
        assertEquals(new NSArray(fuser), ids(search));

        TicketSearch again = (TicketSearch) browser.page("TicketSearch");
        TestHost.render(again);
        // A new page lists saved queries; the one just saved is expected last, and executing it
        // must give the same result.
        Query query = (Query) again.queryDG.allObjects().lastObject();
        assertEquals("Noisy printers", query.name());
        again.takeValueForKey(query, "selectedQuery");
        browser.click(again, "executeQuery");
        assertEquals(new NSArray(fuser), ids(again));
    }

    @Test
    public void searchAgainKeepsTheChosenEndDate() {
        Number drum = createTicket("Drum worn").aJobTicket().jobTicketId();
        TicketSearch search = (TicketSearch) browser.page("TicketSearch");
        TestHost.render(search);
        search.takeValueForKey("Drum worn", "searchText");
        // toDate is the start of yesterday, so a ticket opened today falls outside the range.
        search.toDate = new com.webobjects.foundation.NSTimestamp(
                java.sql.Timestamp.valueOf(java.time.LocalDate.now().minusDays(1).atStartOfDay()).getTime());
        browser.click(search, "searchTickets");
        assertTrue(ids(search).count() == 0);
        // Searching again must still use the chosen toDate, so the result stays empty.
        browser.click(search, "searchTickets");
        assertTrue("ticket " + drum + " of today is outside a range ending yesterday", ids(search).count() == 0);
    }

    @Test
    public void printAndExportTicketList() {
        Number id = createTicket("Export me").aJobTicket().jobTicketId();
        TicketSearch search = (TicketSearch) browser.page("TicketSearch");
        TestHost.render(search);
        // Searching by ticket number narrows the list to the one ticket.
        search.takeValueForKey(String.valueOf(id), "ticketNumberStr");
        browser.click(search, "searchTickets");
        assertEquals(1, search.ticketDG.allObjects().count());
        // The export action returns a page whose response is a download named WHD_Tickets.tsv.
        WOResponse tsv = ((WOComponent) browser.click(search, "jobsToTSV")).generateResponse();
        assertEquals("attachment; filename=\"WHD_Tickets.tsv\"", tsv.headerForKey("content-disposition"));
        assertEquals("application/vnd.ms-excel; charset=MDS-UTF-16LE-BOM; name=\"WHD_Tickets.tsv\"", tsv.headerForKey("content-type"));
        tsv.appendContentString("A"); // the stand-in renders no template: a row's first letter, encoded as the page set
        // The body starts with a byte order mark and each character is written as UTF-16LE, as the
        // charset in the header names.
        assertEquals("\uFEFFA", new String(tsv.content().bytes(), StandardCharsets.UTF_16LE));
        // Both PDF list actions must produce a PDF response.
        assertTrue(((WOComponent) browser.click(search, "jobsToPDF")).generateResponse().headerForKey("content-type").startsWith("application/pdf"));
        assertTrue(((WOComponent) browser.click(search, "jobsToPDFInvoice")).generateResponse().headerForKey("content-type").startsWith("application/pdf"));
    }

    @Test
    public void mailDeepLinkResolvesOrReopensTicket() {
        // Runs twice: resolve y should close a resolved ticket, n should reopen it.
        for (String resolve : new String[] {"y", "n"}) {
            JobDetails created = createTicket("Deep link " + resolve);
            // The message checked below starts from Resolved, so the ticket is set to it and saved
            // first.
            created.aJobTicket().setStatustype(created.aJobTicket().preference().statusTypeResolved());
            browser.click(created, "save");
            Number id = created.aJobTicket().jobTicketId();

            // A second host with its own session, as a user following the mail link.
            TestHost mailReader = new TestHost();
            String sessionID = mailReader.context().session().sessionID();
            // The link is dispatched with that session id before sign-in, and the sign-in that
            // follows is expected to land on the requested ticket, flagged by viewSpecificTicket.
            WOApplication.application().dispatchRequest(
                    TestHost.request("/wa/ticket?ticketId=" + id + "&resolve=" + resolve + "&wosid=" + sessionID));
            assertTrue(((Menubar) mailReader.signIn("admin", "admin")).viewSpecificTicket);
            MyJobs myJobs = (MyJobs) mailReader.page("MyJobs");
            TestHost.render(myJobs);
            // MyJobs selects the linked ticket and shows the pending change; the status is stored
            // only when Save is clicked below.
            assertEquals(id, ((JobTicket) myJobs.ticketDG.selectedObject()).jobTicketId());
            String closedOrOpen = resolve.equals("y") ? "Closed" : "Open";
            assertEquals("The status of ticket " + id + " will be changed from Resolved to " + closedOrOpen + ". Click 'Save' to confirm the change.",
                    message(myJobs));
            // Ticket and JobDetails are wired to MyJobs as in newTicket and details, so the save
            // commits the status change.
            Ticket ticket = TestHost.embed((Ticket) mailReader.page("Ticket"), myJobs,
                    new NSDictionary<>(new Object[] {"ticketDG", "firstView"}, new String[] {"detailItemDG", "firstView"}));
            TestHost.render(ticket);
            JobDetails details = details(mailReader, ticket);
            TestHost.render(details);
            mailReader.click(details, "save");
            assertEquals(closedOrOpen, fetched(id).statustype().statusTypeName());
        }
    }

    @Test
    public void bulkUpdateTickets() {
        // Both tickets contain 'Bulk scanner', so one search finds both.
        Number first = createTicket("Bulk scanner one").aJobTicket().jobTicketId();
        Number second = createTicket("Bulk scanner two").aJobTicket().jobTicketId();
        TicketSearch search = (TicketSearch) browser.page("TicketSearch");
        TestHost.render(search);
        search.takeValueForKey("Bulk scanner", "searchText");
        browser.click(search, "searchTickets");
        assertEquals(2, search.ticketDG.allObjects().count());
        // displayedEntities reads ticketDG.displayedObjects and entitiesForBulkAction reads
        // ticketsForBulkAction on the search page.
        BulkActionSelector selector = TestHost.embed((BulkActionSelector) browser.page("BulkActionSelector"), search, new NSDictionary<>(
                new Object[] {"ec", "dialogMessageObject", "ticketDG.displayedObjects", "bulkActionDG", "ticketsForBulkAction", "showBulkActionEditorAction"},
                new String[] {"ec", "dialogMessageObject", "displayedEntities", "bulkActionDG", "entitiesForBulkAction", "showBulkActionEditorAction"}));
        // Every found ticket is marked, as ticking its checkbox would.
        for (Object ticket : search.ticketDG.allObjects()) {
            ((JobTicket) ticket).setSelectedForBulkAction(true);
        }
        // newBulkAction opens the editor on the search page, shown by showBulkActionComponent.
        browser.click(selector, "newBulkAction");
        assertTrue(search.showBulkActionComponent);
        TestHost.render(search);
        BulkActionComponent editor = TestHost.embed((BulkActionComponent) browser.page("BulkActionComponent"), search, new NSDictionary<>(
                new Object[] {"dialogMessageObject", "bulkActionEditorDG", "ticketsForBulkAction", "firstView", "cancelBulkAction"},
                new String[] {"dialogMessageObject", "bulkActionDG", "ticketsForBulkAction", "firstView", "cancelAction"}));
        TestHost.render(editor);
        TicketBulkAction change = editor.bulkTicket();
        // Only the priority changes; applying it must write High to both marked tickets, checked
        // by fresh fetches.
        change.setPrioritytype((PriorityType) EOUtilities.objectMatchingKeyAndValue(change.editingContext(), "PriorityType", "priorityTypeName", "High"));
        browser.click(editor, "applyChangesToTickets");
        assertEquals("High", fetched(first).prioritytype().priorityTypeName());
        assertEquals("High", fetched(second).prioritytype().priorityTypeName());
    }

    @Test
    public void quickTicket() {
        MyJobs myJobs = (MyJobs) browser.page("MyJobs");
        Ticket ticket = newTicket(myJobs);
        JobTicket job = ticket.aJobTicket();
        // No problem type and no problem report yet: the quick ticket must supply the type, and
        // continueAction must refuse the missing report.
        job.setClientReporter((Client) EOUtilities.objectMatchingKeyAndValue(job.editingContext(), "Client", "userName", "client"));
        job.setSubject("Quick toner swap");
        browser.click(ticket, "showQuickTicket");
        assertTrue(ticket.showQuickTicketEditor);
        // The editor runs as a quick ticket, isQuickTicket fixed to true, on the Ticket's quick
        // ticket list; its progressCompleteAction and cancelAction point at the Ticket's quick
        // ticket handlers.
        BulkActionComponent editor = TestHost.embed((BulkActionComponent) browser.page("BulkActionComponent"), ticket, new NSDictionary<>(
                new Object[] {"ec", "quickTicketDialogMessageObject", "quickTicketDG", "quickTicketArray", "isQuickTicketEditorFirstView",
                        WOAssociation.associationWithValue(Boolean.TRUE), "quickTicketProgressCompleteAction", "quickTicketEditorCancelAction"},
                new String[] {"ec", "dialogMessageObject", "bulkActionDG", "ticketsForBulkAction", "firstView", "isQuickTicket", "progressCompleteAction", "cancelAction"}));
        // Picks the last quick ticket in the list, expected to be Toner swap from signIn.
        ticket.quickTicketDG().setSelectedObject(ticket.quickTicketDG().allObjects().lastObject());
        TestHost.render(editor);
        assertEquals("Toner swap", editor.bulkTicket().name());
        // Applying copies Printer and Pending onto the job and closes the editor.
        browser.click(editor, "applyChangesToTickets");
        assertTrue(!ticket.showQuickTicketEditor);
        // The first continue is refused for the empty problem report; the ticket is saved only by
        // the second.
        browser.click(ticket, "continueAction");
        assertEquals("You must include a Problem Report.", message(ticket));
        job.setQuestionText("Swap the toner of the front desk printer.");
        browser.click(ticket, "continueAction");
        JobTicket saved = fetched(job.jobTicketId());
        assertEquals("Printer", saved.problemtype().problemTypeName());
        assertEquals("Pending", saved.statustype().statusTypeName());
        // Sam again, through the Printer group's auto-assignment.
        assertEquals("sam", saved.clientTech().userName());
        assertTrue(((NSArray) saved.historyentries().valueForKey("entryText")).containsObject("Assigned to Sam Level"));
    }

    @Test
    public void importTicketsFromTsv() throws Exception {
        TicketImport page = (TicketImport) browser.page("TicketImport");
        page.setDefaultAction(true);
        ImporterComponent importer = TestHost.embed((ImporterComponent) browser.page("ImporterComponent"), page, new NSDictionary<>(
                new Object[] {"helpDeskImporter", "dialogMessageObject"}, new String[] {"helpDeskImporter", "dialogMessage"}));
        TestHost.render(importer);
        // The downloaded template's first line is the tab-separated column header; rows are built
        // against it by column name, so column order does not matter.
        String header = TestHost.render(browser.click(importer, "templateDownload")).trim();
        List<String> columns = Arrays.asList(header.split("\t"));
        assertTrue(header, columns.contains("Subject") && columns.contains("*Open Date"));
        StringBuilder file = new StringBuilder(header).append("\n");
        // The second row names an unknown tech; it should be rejected while the first is imported.
        String[][] rows = {{"Imported jam", "sam"}, {"Imported bad row", "nobody"}};
        for (String[] row : rows) {
            String[] cells = new String[columns.size()];
            // Every column not set stays empty, so each row has as many cells as the header.
            Arrays.fill(cells, "");
            cells[columns.indexOf("Subject")] = row[0];
            cells[columns.indexOf("*Problem Report")] = row[0] + " in the mail room.";
            cells[columns.indexOf("*Problem Type (semicolon delimited)")] = "Printer";
            cells[columns.indexOf("Location")] = "Sample Location";
            cells[columns.indexOf("Tech User Name")] = row[1];
            cells[columns.indexOf("*Open Date")] = "12/01/26";
            cells[columns.indexOf("Status Type")] = "Open";
            cells[columns.indexOf("Client E-Mail")] = "demo.client@example.com";
            cells[columns.indexOf("Priority Type")] = "Low";
            file.append(String.join("\t", cells)).append("\n");
        }
        // Uses the first column the importer offers for matching existing rows.
        importer.syncKeyIndex = (Integer) importer.whdImporter.importer().syncCandidateColumnIndexes().objectAtIndex(0);
        // Encoded as ISO-8859-1; the text is plain ASCII, so each character is one byte.
        importer.aFileContents = new NSData(file.toString().getBytes("ISO-8859-1"));
        WOComponent progress = (WOComponent) browser.click(importer, "importFile");
        TestHost.render(progress);
        WOComponent result = progress;
        // The import runs in the background: refresh until it returns another page, up to 300
        // tries 100 ms apart, about 30 s.
        for (int i = 0; i < 300 && result == progress; i++) {
            Thread.sleep(100);
            result = (WOComponent) browser.click(progress, "refresh");
        }
        assertTrue(message(page), message(page).contains("Line 3: No Tech User Name matching 'nobody' could be found."));
        // Fresh context: the good row was stored once and the bad one not at all.
        EOEditingContext other = new MDSAutoLockingEditingContext();
        assertEquals(1, EOUtilities.objectsMatchingKeyAndValue(other, "JobTicket", "subject", "Imported jam").count());
        assertEquals(0, EOUtilities.objectsMatchingKeyAndValue(other, "JobTicket", "subject", "Imported bad row").count());
    }

    @Test
    public void scheduledTaskCreatesItsTicket() {
        TaskManager manager = (TaskManager) browser.page("TaskManager");
        browser.click(manager, "newTask");
        // The container reads the new task through detailItemDG, bound to the manager's listDG.
        TaskContainer container = TestHost.embed((TaskContainer) browser.page("TaskContainer"), manager, new NSDictionary<>(
                new Object[] {"listDG", "firstView", "editMode", "dialogMessageObject"}, new String[] {"detailItemDG", "firstView", "editMode", "dialogMessageObject"}));
        TestHost.render(container);
        TaskBasics basics = TestHost.embed((TaskBasics) browser.page("TaskBasics"), container, new NSDictionary<>(
                new Object[] {"aTask", "ec", "detailItemDG", "dialogMessageObject"}, new String[] {"aTask", "ec", "detailItemDG", "dialogMessageObject"}));
        // Saving without a name is refused with a message; then the name and client are set and
        // the save succeeds.
        browser.click(basics, "save");
        assertEquals("The Task must have a name.", message(basics));
        basics.aTask().setName("Monthly printer check");
        basics.aClient = (Client) EOUtilities.objectMatchingKeyAndValue(container.ec(), "Client", "userName", "client");
        browser.click(basics, "assignClient");
        browser.click(basics, "save");
        assertEquals("The Task was created successfully.  You may now add Elements.", message(basics));

        TaskElements elements = TestHost.embed((TaskElements) browser.page("TaskElements"), container, new NSDictionary<>(
                new Object[] {"aTask", "ec"}, new String[] {"aTask", "ec"}));
        browser.click(elements, "newTaskElement");
        // newTaskElement leaves the new element in aTaskElementToEdit.
        TaskElement element = elements.aTaskElementToEdit;
        element.setSubject("Check the printers");
        browser.click(elements, "saveTaskElement");
        // Refused with only a subject; detail, problem type and location are added before saving
        // again.
        assertEquals("The Task Element must have both a Subject and Detail.", elements.valueForKey("message"));
        element.setProblemDetail("Clean and test every printer.");
        element.setProblemtype((ProblemType) EOUtilities.objectMatchingKeyAndValue(container.ec(), "ProblemType", "problemTypeName", "Printer"));
        element.setLocation((Location) EOUtilities.objectMatchingKeyAndValue(container.ec(), "Location", "locationName", "Sample Location"));
        browser.click(elements, "saveTaskElement");

        // Running the task makes a ticket from the element, with the element's subject and the
        // task's client.
        browser.click(basics, "runTask");
        assertEquals("The Task was run successfully.", message(basics));
        NSArray made = EOUtilities.objectsMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "JobTicket", "subject", "Check the printers");
        assertEquals(1, made.count());
        assertEquals("Demo", ((JobTicket) made.lastObject()).clientReporter().firstName());
    }

    @Test
    public void ticketWithoutProblemTypeIsRefused() {
        MyJobs myJobs = (MyJobs) browser.page("MyJobs");
        Ticket ticket = newTicket(myJobs);
        // Saving a new ticket with no problem type is refused, and the job stays unsaved.
        browser.click(ticket, "saveJobTicketAndSendEmail");
        assertEquals("You must assign a Problem Type.", message(ticket));
        assertTrue(ticket.aJobTicket().isNew());
    }
}

