/*
 * Exercises FAQs and bulletin messages through their components and public direct actions.
 * Everything runs against a whd_faq database set up once per JVM. A single admin browser, signed
 * in at class start, is shared by every test, so rows one test writes stay visible to the others.
 * For that reason tests look FAQs up by question texts they alone use. Most tests embed a detail
 * component into the page that would hold it, then call actions through TestHost.click so each
 * action runs in its own request cycle.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FaqActions;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Message;
import com.bravelin.whd.MessageActions;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** FAQ jobs and bulletin messages, from the web UI's start and the public links. */
public class FaqAndMessagesTest {

    /**
     * Shared by all tests. Its session's editing context outlives each test and can hold stale
     * objects, which is why the bulletin test refaults it.
     */
    static TestHost admin;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_faq");
        // Test accounts sign in with a password equal to the login name, as signIn below relies
        // on.
        admin = signIn("admin");
    }

    static TestHost signIn(String user) {
        TestHost browser = new TestHost();
        browser.signIn(user, user);
        return browser;
    }

    static FAQ faq(String question) {
        // A new editing context returns what was saved, not the admin session's copy. The first
        // match is returned, or null when none is found, so question texts must differ between
        // tests.
        NSArray faqs = new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification("FAQ",
                EOQualifier.qualifierWithQualifierFormat("question = %@", new NSArray(question)), null));
        return faqs.count() == 0 ? null : (FAQ) faqs.objectAtIndex(0);
    }

    /** The tech writes an FAQ in the FAQs tab: FAQView's new FAQ in its FAQEntry detail. */
    static FAQ writeFaq(String question, String answer, int approved) {
        FAQView view = (FAQView) admin.page("FAQView");
        TestHost.render(view);
        // newFAQ inserts and selects a new FAQ in the view's list; the embedded entry reads it
        // through its detailItemDG binding to that list.
        admin.click(view, "newFAQ");
        FAQEntry entry = TestHost.embed((FAQEntry) admin.page("FAQEntry"), view, new NSDictionary<String, Object>(
                new Object[] {"listDG", "dialogMessageObject", "ec"}, new String[] {"detailItemDG", "dialogMessageObject", "ec"}));
        TestHost.render(entry);
        FAQ faq = entry.aFAQ();
        faq.setQuestion(question);
        faq.setAnswer(answer);
        faq.setApproved(approved);
        admin.click(entry, "save");
        // A first save without a category is refused with this message. Setting ProblemType 1 then
        // lets the second save succeed.
        assertEquals("Please select a category", entry.dialogMessageObject().message());
        faq.setProblemtype((ProblemType) EOUtilities.objectWithPrimaryKeyValue(entry.ec(), "ProblemType", 1));
        admin.click(entry, "save");
        assertEquals("The FAQ was saved successfully.", entry.dialogMessageObject().message());
        // Returns a fresh fetch, so callers check stored values.
        return faq(question);
    }

    @Test
    public void techWritesFaq() {
        FAQ faq = writeFaq("How do I reset my PIN?", "Hold the star key.", 1);
        assertEquals("Hold the star key.", faq.answer());
        // techUpdater records the tech who saved the FAQ, here the admin browser's user.
        assertEquals("admin", faq.techUpdater().userName());
    }

    @Test
    public void techTurnsClientQuestionIntoFaq() {
        // The ticket is filed through the public createTicket action, outside the admin's session,
        // so the admin finds it by searching its detail text.
        WOApplication.application().dispatchRequest(TestHost.request(
                "/wa/createTicket?problem_id=2&priority_id=1&subject=Scanner&detail=How+do+I+scan+to+e-mail%3F&email=client"));
        QuestionView questions = (QuestionView) admin.page("QuestionView");
        questions.searchText = "scan to e-mail";
        admin.click(questions, "search");
        questions.aJobTicket = (JobTicket) questions.ticketDG.displayedObjects().objectAtIndex(0);
        // createFAQ seeds a new FAQ from the selected ticket; the lookup by the ticket's detail
        // text below shows that it becomes the question.
        admin.click(questions, "createFAQ");
        FAQEntry entry = TestHost.embed((FAQEntry) admin.page("FAQEntry"), questions, new NSDictionary<String, Object>(
                new Object[] {"listDG", "dialogMessageObject", "ec"}, new String[] {"detailItemDG", "dialogMessageObject", "ec"}));
        TestHost.render(entry);
        admin.click(entry, "save");
        // The seeded FAQ has no answer yet, so the first save is refused.
        assertEquals("A FAQ requires an answer.", entry.dialogMessageObject().message());
        entry.aFAQ().setAnswer("Press Scan, then E-mail.");
        admin.click(entry, "save");
        FAQ faq = faq("How do I scan to e-mail?");
        assertEquals("Press Scan, then E-mail.", faq.answer());
        assertEquals("Sample Problem", faq.problemtype().problemTypeName());
    }

    @Test
    public void techTurnsNoteIntoFaq() {
        WOApplication.application().dispatchRequest(TestHost.request(
                "/wa/createTicket?problem_id=2&priority_id=1&subject=Wifi&detail=Why+does+the+wifi+drop%3F&email=client"));
        WOComponent menubar = admin.page("Menubar");
        com.bravelin.whd.Session session = (com.bravelin.whd.Session) menubar.session();
        // The ticket is fetched in the session's editing context, the same one handed to the
        // editor as ec.
        JobTicket ticket = (JobTicket) EOUtilities.objectMatchingKeyAndValue(session.defaultEditingContext(), "JobTicket", "subject", "Wifi");
        // These bindings are constant values rather than key paths, so the editor gets the ticket,
        // tech and context directly.
        TechNoteEditor editor = TestHost.embed((TechNoteEditor) admin.page("TechNoteEditor"), menubar, new NSDictionary<String, Object>(
                new Object[] {WOAssociation.associationWithValue(Boolean.TRUE), WOAssociation.associationWithValue(ticket),
                        WOAssociation.associationWithValue(session.currentTech()), WOAssociation.associationWithValue(session.defaultEditingContext()),
                        WOAssociation.associationWithValue(new DialogMessage())},
                new String[] {"initEditor", "aJobTicket", "currentTech", "ec", "dialogMessageObject"}));
        TestHost.render(editor);
        admin.click(editor, "createFAQFromNote");
        // With no note text, createFAQFromNote only sets this message.
        assertEquals("You must have note text to create a new FAQ.", editor.dialogMessageObject().message());
        editor.aTechNoteToEditLocalInstance.setNoteText("The access point reboots nightly at 2am.");
        admin.click(editor, "createFAQFromNote");
        FAQ faq = faq("Why does the wifi drop?");
        assertEquals("The access point reboots nightly at 2am.", faq.answer());
        // An FAQ made from a note is stored unapproved, with approved 0.
        assertEquals("waits for an admin's approval", 0, faq.approved().intValue());
        JobTicket noted = (JobTicket) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "JobTicket", "subject", "Wifi");
        // Making the FAQ also saved the note on the ticket, as the fresh context shows.
        assertEquals(1, noted.technotes().count());
    }

    @Test
    public void publicFaqPagesAndFeed() {
        FAQ shown = writeFaq("How do I book a room?", "Use the calendar.", 1);
        writeFaq("Draft: VPN tokens", "Not yet.", 0);
        // The feed for id=1 comes back as Atom and leaves out the unapproved draft written with
        // approved 0; type=rss gives an RSS document instead.
        String atom = WOApplication.application().dispatchRequest(TestHost.request("/wa/FaqActions/rss?id=1")).contentString();
        assertTrue(atom, atom.contains("<feed") && atom.contains("How do I book a room?"));
        assertFalse(atom.contains("Draft: VPN tokens"));
        String rss = WOApplication.application().dispatchRequest(TestHost.request("/wa/FaqActions/rss?type=rss")).contentString();
        assertTrue(rss, rss.contains("<rss") && rss.contains("Use the calendar."));

        String link = shown.faqBookmarkableLink();
        // Only the query string of the bookmarkable link is reused, appended to the view action's
        // path.
        FaqPopupPage page = (FaqPopupPage) new FaqActions(TestHost.request("/wa/FaqActions/view" + link.substring(link.indexOf('?'))))
                .performActionNamed("view");
        assertEquals("How do I book a room?", page.faq().question());
        // An action parameter that matches no FAQ answers the error page instead of a popup.
        DownloadErrorPage stale = (DownloadErrorPage) new FaqActions(TestHost.request("/wa/FaqActions/view?action=XYZ"))
                .performActionNamed("view");
        assertEquals("Invalid FAQ link", stale.headingMessage);
    }

    @Test
    public void faqPopupWithIdOpensNoSession() {
        FAQ shown = writeFaq("How do I order paper?", "Ask the front desk.", 1);
        String link = shown.faqBookmarkableLink();
        // The bookmarkable link carries the subscriber's id parameter.
        FaqActions actions = new FaqActions(TestHost.request("/wa/FaqActions/view" + link.substring(link.indexOf('?'))));
        FaqPopupPage page = (FaqPopupPage) actions.performActionNamed("view");
        assertEquals("How do I order paper?", page.faq().question());
        // The public popup is served from the action's own context, which must not have started a
        // session.
        assertFalse("a public FAQ popup must not start a session", actions.context().hasSession());
    }

    @Test
    public void bulletinMessageForTechsAndClients() {
        MessageList list = (MessageList) admin.page("MessageList");
        TestHost.render(list);
        admin.click(list, "newMessage");
        MessageEditor editor = TestHost.embed((MessageEditor) admin.page("MessageEditor"), list, new NSDictionary<String, Object>(
                new Object[] {"ec", "aMessageToEdit", "editorVisible", "localTechGroupArray"},
                new String[] {"ec", "aMessage", "editorVisible", "techGroupArray"}));
        // Saving an empty message is refused before any text is set.
        admin.click(editor, "saveAction");
        assertEquals("Please add a message.", editor.dialogMessageObject().message());
        editor.aMessage().setText("Mail server maintenance tonight");
        // A start time one hour ago (3600000 ms) puts the message in effect at once.
        editor.aMessage().setScheduledStartDate(new NSTimestamp(System.currentTimeMillis() - 3600000));
        editor.setMessageAudience(3);
        admin.click(editor, "saveAction");
        assertTrue(editor.dialogMessageObject().message().startsWith("Changes have been saved."));
        PublicMessageViewer board = (PublicMessageViewer) new MessageActions(TestHost.request("/wa/MessageActions/viewClientMessages?id=1"))
                .performActionNamed("viewClientMessages");
        // The first save uses audience 3 while the admin still lacks the public-message right, so
        // the client board stays empty.
        assertEquals("a tech without the public-message right writes for techs only", 0, board.preference().subscriber().clientMessages().count());

        EOEditingContext ec = new EOEditingContext();
        // The right is granted in a separate context and saved. The admin session's objects are
        // then refaulted so its editor sees the new flag before the same message is saved again.
        EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", "admin").takeValueForKey(1, "allowTechCreatePublicMessages");
        ec.saveChanges();
        admin.context().session().defaultEditingContext().refaultAllObjects();
        editor.setMessageAudience(3);
        admin.click(editor, "saveAction");
        board = (PublicMessageViewer) new MessageActions(TestHost.request("/wa/MessageActions/viewClientMessages?id=1"))
                .performActionNamed("viewClientMessages");
        assertEquals("Mail server maintenance tonight", ((Message) board.preference().subscriber().clientMessages().objectAtIndex(0)).text());
        TestHost client = signIn("client");
        // The client's session lists the one message now open to clients.
        assertEquals(1, ((com.bravelin.whd.Session) client.context().session()).clientMessages().count());
        MessageViewer techView = (MessageViewer) admin.click(list, "showMessageViewer");
        // The same message is also visible to techs through the viewer that showMessageViewer
        // answers.
        assertEquals("Mail server maintenance tonight", ((Message) techView.aTech().visibleMessages().objectAtIndex(0)).text());
    }

    @Test
    public void clientSearchesAndRatesFaqs() {
        writeFaq("How do I print double-sided?", "Tick the duplex box.", 1);
        writeFaq("Where is the scanner?", "Room 12.", 1);
        TestHost client = new TestHost();
        ClientTools tools = (ClientTools) client.signIn("client", "client");
        client.click(tools, "goFaqViewer");
        // After goFaqViewer, componentName() names the tools' subcomponent, and the viewer is
        // embedded under it with the client bound.
        FaqViewer viewer = TestHost.embed((FaqViewer) client.page(tools.componentName()), tools,
                new NSDictionary<String, Object>(new Object[] {"aClient"}, new String[] {"aClient"}));
        viewer.searchText = "duplex";
        // The search matches answer text: "duplex" appears only in the first FAQ's answer, never
        // in a question, so one row is left.
        client.click(viewer, "filterFAQs");
        assertEquals(1, viewer.listDG.displayedObjects().count());
        viewer.aFAQ = (FAQ) viewer.listDG.displayedObjects().objectAtIndex(0);
        assertEquals("How do I print double-sided?", viewer.aFAQ.question());

        // The rating totals and item id are bound by key path to the selected FAQ, so a vote
        // updates that FAQ's columns.
        MDSRatingComponent rating = TestHost.embed((MDSRatingComponent) client.page("MDSRatingComponent"), viewer,
                new NSDictionary<String, Object>(new Object[] {"aFAQ.totalRatingPoints", "aFAQ.totalRatingVotes", "aFAQ.faqId", "cookieListHandler"},
                        new String[] {"points", "numVotes", "itemId", "cookieListHandler"}));
        assertFalse(rating.voteHasAlreadyBeenMade());
        // Option index 3 is worth 4 points, as the stored totals of 4 points over 1 vote show.
        rating.selectedRatingOption = (MDSRatingComponent.RatingOption) MDSRatingComponent.RatingOption.options().objectAtIndex(3);
        client.click(rating, "addRating");
        FAQ rated = faq("How do I print double-sided?");
        assertEquals(4, rated.totalRatingPoints().intValue());
        assertEquals(1, rated.totalRatingVotes().intValue());
        TestHost.render(rating);
        // Rendering again shows the vote as recorded for this browser.
        assertTrue(rating.voteHasAlreadyBeenMade());
    }

    @Test
    public void adminImportsFaqs() throws Exception {
        // The import template's first line is its tab-separated column header, reused as the
        // file's first line.
        String header = JobsTestSupport.templateHeader(admin.page("FaqImport"));
        assertTrue(header, header.startsWith("FAQ Number\t*Category"));
        // Each row leaves FAQ Number empty to make a new FAQ. The Y in the third column approves
        // the first FAQ, and the Y in the sixth column makes the second one private.
        JobsTestSupport.importFile(admin, admin.page("FaqImport"), 0, header.trim() + "\n"
                + "\tSample Problem\tY\tHow do I map a drive?\tUse the Connect button.\tN\tN\n"
                + "\tSample Problem\tN\tWhere are the toner spares?\tIn cupboard B.\tY\tN\n");
        FAQ mapped = faq("How do I map a drive?");
        assertEquals("Sample Problem", mapped.problemtype().problemTypeName());
        assertEquals(1, mapped.approved().intValue());
        assertEquals(1, faq("Where are the toner spares?").isPrivate().intValue());
    }
}
