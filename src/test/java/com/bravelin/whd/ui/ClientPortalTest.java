/*
 * Exercises the client portal as the demo client "client": ClientTools is the signed-in page, its
 * tab actions switch which component it shows, and the helpers tab, open and surveyForm rebuild
 * those components with the bindings their templates would pass. start makes a new database,
 * points preference 1's SMTP settings at a GreenMail server on local port 3127 and signs in once;
 * all tests share that session and database, so each submits its own tickets through
 * submitRequest. Survey tests first save a default survey, take the link a ticket's mail would
 * carry from RemoteSurveyLink and open it as a SurveyActions request. Results are checked by
 * refetching tickets and clients in new editing contexts.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.CommonActions;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyActions;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.SurveyQuestionResponse;
import com.bravelin.whd.TestHost;
import com.bravelin.whd.TicketAttachment;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.*;

/** The client portal jobs and the attachment link, signed in as the demo client "client"; mail goes to GreenMail. */
public class ClientPortalTest {

    /**
     * Port and host must match the smtpPort and smtpHostAddress that start stores in the
     * preference.
     */
    static GreenMail mail = new GreenMail(new ServerSetup(3127, "127.0.0.1", "smtp"));
    static TestHost browser;
    /**
     * The page signIn answers; its componentName changes as tab actions are clicked.
     */
    static ClientTools tools;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_portal");
        // Started before the preference points at it, so the first ticket's mail has a server to
        // reach.
        mail.start();
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        // Stored-value setters write the SMTP host and port on preference 1; saveChanges below
        // makes them take effect.
        preference.takeStoredValueForKey("127.0.0.1", "smtpHostAddress");
        preference.takeStoredValueForKey(3127, "smtpPort");
        ec.saveChanges();
        browser = new TestHost();
        tools = (ClientTools) browser.signIn("client", "client");
    }

    @AfterClass
    public static void stop() {
        mail.stop();
    }

    /** The tab ClientTools shows, made as its switch component would, with the bindings it passes. */
    static <T extends WOComponent> T tab(String action, String componentName, Object callBack) {
        // The action must switch ClientTools to the named component before the tab is built; the
        // assertion fails fast if it did not.
        browser.click(tools, action);
        assertEquals(componentName, tools.componentName());
        // aClient and defaultAction follow the same-named keys on ClientTools, and callBackAction
        // is the constant action name passed in, e.g. "finalizeTicket" for the request form.
        T tab = TestHost.embed((T) browser.page(componentName), tools, new NSDictionary<String, Object>(
                new Object[] {"aClient", "defaultAction", WOAssociation.associationWithValue(callBack)},
                new String[] {"aClient", "defaultAction", "callBackAction"}));
        // Rendered once, so the tab has gone through a display cycle before any action is clicked
        // on it.
        TestHost.render(tab);
        return tab;
    }

    static JobTicket fetchTicket(Number id) {
        // A new editing context, so the ticket is not an object the UI's context has already
        // edited.
        return (JobTicket) EOUtilities.objectWithPrimaryKeyValue(new EOEditingContext(), "JobTicket", id);
    }

    /** The client fills in the request form (with one attached file) and sends it. */
    static JobTicket submitRequest(String subject) {
        HelpRequest request = tab("goRequestHelp", "HelpRequest", "finalizeTicket");
        // Problem type 1 and the first offered location fill the fields the form requires; the
        // first test shows that saving without a problem type is refused.
        request.aJobTicket.setProblemtype((ProblemType) EOUtilities.objectWithPrimaryKeyValue(request.ec(), "ProblemType", 1));
        request.aJobTicket.setLocation((Location) request.locationArray().objectAtIndex(0));
        request.aJobTicket.setSubject(subject);
        request.aJobTicket.setQuestionText("It jams on every page.");
        TicketAttachmentComponent upload = (TicketAttachmentComponent) browser.click(request, "showAttchmentWindow");
        // A Windows-style path whose stored file name the first test expects to be just "jam.txt".
        upload.aFilePath = "C:\\scans\\jam.txt";
        upload.inputStream = new ByteArrayInputStream("paper jam photo".getBytes());
        browser.click(upload, "uploadFile");
        browser.click(request, "save");
        // After a good save, ClientTools shows FinalizeTicket and holds the new ticket's id in
        // newTicketId.
        assertEquals("FinalizeTicket", tools.componentName());
        return fetchTicket(tools.newTicketId);
    }

    @Test
    public void clientSubmitsRequestAndGetsMail() throws Exception {
        HelpRequest request = tab("goRequestHelp", "HelpRequest", "finalizeTicket");
        // An empty form is refused and the tools page stays on HelpRequest.
        browser.click(request, "save");
        assertEquals("Please select a problem type.", request.dialogMessageObject().message());
        assertEquals("HelpRequest", tools.componentName());

        // Messages counted beforehand, so the wait is for one more than this and the new message
        // sits at index mails.
        int mails = mail.getReceivedMessages().length;
        JobTicket ticket = submitRequest("Printer jams");
        assertEquals("Printer jams", ticket.subject());
        assertEquals("client", ticket.clientReporter().userName());
        assertEquals("jam.txt", ((TicketAttachment) ticket.ticketAttachments().objectAtIndex(0)).fileName());
        // Mail may arrive after the request returns, so the test waits up to 5000 ms for it.
        assertTrue(mail.waitForIncomingEmail(5000, mails + 1));
        assertTrue(mail.getReceivedMessages()[mails].getSubject().contains("Printer jams"));
    }

    @Test
    public void attachmentLinkDownloadsTheFile() {
        JobTicket ticket = submitRequest("Scanner jams");
        TicketAttachment attachment = (TicketAttachment) ticket.ticketAttachments().objectAtIndex(0);
        // The link is bound to constant attachment and preference values, as the ticket view would
        // pass them.
        AttachmentLinkComponent link = TestHost.embed((AttachmentLinkComponent) browser.page("AttachmentLinkComponent"), tools,
                new NSDictionary<String, Object>(new Object[] {WOAssociation.associationWithValue(attachment),
                        WOAssociation.associationWithValue(ticket.preference())}, new String[] {"attachment", "preference"}));
        TestHost.render(link);
        String href = link.href();
        // Only the query part, from "?" on, is kept and sent to the download direct action, so the
        // test checks the parameters the link carries.
        String query = href.substring(href.indexOf('?'));
        WOResponse file = WOApplication.application().dispatchRequest(TestHost.request("/wa/CommonActions/download" + query));
        assertEquals(href, "paper jam photo", file.contentString());

        // An action value no link would carry gives the error page instead of a file.
        DownloadErrorPage stale = (DownloadErrorPage) new CommonActions(TestHost.request("/wa/CommonActions/download?action=XYZ&id=1"))
                .performActionNamed("download");
        assertEquals("Invalid download link.", stale.headingMessage);
    }

    @Test
    public void historyNoteCloseAndCancel() throws Exception {
        JobTicket first = submitRequest("Monitor flickers");
        JobTicket second = submitRequest("Mouse broken");
        HelpHistory history = tab("goHelpHistory", "HelpHistory", "cancelConfirm");
        // displayedObjects holds objects of the history page's context, so the ticket is moved
        // into that context before the containment check.
        assertTrue(history.listDG.displayedObjects().containsObject(EOUtilities.localInstanceOfObject(history.ec(), first)));

        TicketDetail detail = open(history, first);
        browser.click(detail, "editTicket");
        detail.aClientNoteToEdit.setNoteText("It flickers only in the morning.");
        browser.click(detail, "save");
        // The edited note is the ticket's first client note, read back from a fresh fetch.
        assertEquals("It flickers only in the morning.", ((com.bravelin.whd.ClientNote) fetchTicket(first.jobTicketId()).clientnotes().objectAtIndex(0)).noteText());

        browser.click(detail, "closeTicket");
        // Status types are compared by id because the two objects live in different editing
        // contexts.
        assertEquals(first.preference().statusTypeClosed().statusTypeId(), fetchTicket(first.jobTicketId()).statustype().statusTypeId());

        detail = open(history, second);
        // cancelJob on the second ticket sets the cancelled status, while the first stays closed.
        browser.click(detail, "cancelJob");
        assertEquals(first.preference().statusTypeCancelled().statusTypeId(), fetchTicket(second.jobTicketId()).statustype().statusTypeId());

    }

    @Test
    public void anotherClientsTicketOpensReadOnlyAfterOwnTicket() {
        JobTicket own = submitRequest("Docking station dead");
        JobTicket other = submitRequest("Docking station loose");
        EOEditingContext ec = new EOEditingContext();
        JobTicket otherTicket = (JobTicket) EOUtilities.localInstanceOfObject(ec, other);
        // A second client under the same subscriber becomes the reporter of the other ticket, so
        // the signed-in client no longer owns it.
        Client colleague = new Client();
        ec.insertObject(colleague);
        colleague.setFirstName("Kim");
        colleague.setLastName("Colleague");
        colleague.setUserName("kim");
        colleague.setEmail("kim@example.com");
        colleague.setDeleted(0);
        colleague.setLocked(0);
        colleague.setSubscriber(otherTicket.subscriber());
        otherTicket.setClientReporter(colleague);
        ec.saveChanges();

        HelpHistory history = tab("goHelpHistory", "HelpHistory", "cancelConfirm");
        open(history, own);
        // Opening the signed-in client's own ticket first turns edit mode on, so the next check
        // shows the other ticket turns it off rather than never having it on.
        assertTrue(history.editMode());
        open(history, fetchTicket(other.jobTicketId()));
        assertFalse("another client's ticket opens read-only", history.editMode());
    }

    @Test
    public void ccChangeSavedWithBlankNote() {
        JobTicket ticket = submitRequest("Speaker hums");
        HelpHistory history = tab("goHelpHistory", "HelpHistory", "cancelConfirm");
        TicketDetail detail = open(history, ticket);
        browser.click(detail, "editTicket");
        // Only the CC field changes and the note text is left blank, and the save still stores it.
        detail.aTicketToEdit.setCcAddressesForClient("boss@example.com");
        browser.click(detail, "save");
        assertEquals("boss@example.com", fetchTicket(ticket.jobTicketId()).ccAddressesForClient());
        // Rendered between saves, so the second save starts from a freshly displayed detail, as a
        // second visit would.
        TestHost.render(detail);
        detail.aTicketToEdit.setCcAddressesForClient("deputy@example.com");
        browser.click(detail, "save");
        assertEquals("deputy@example.com", fetchTicket(ticket.jobTicketId()).ccAddressesForClient());
    }

    @Test
    public void clientCancelsSurveyThenAnswersIt() {
        // Each call replaces preference 1's default survey, so this ticket uses the survey made
        // here.
        makeDefaultSurvey("Second-chance survey", "Anything else?");

        JobTicket ticket = submitRequest("Headset crackles");
        SurveyPopupPage page = openSurvey(surveyLink(ticket).group(1));
        // Unlike surveyForm, this binding adds cancelAction so the cancel path of the form can
        // run.
        SurveyComponent form = TestHost.embed((SurveyComponent) page.pageWithName("SurveyComponent"), page, new NSDictionary<String, Object>(
                new Object[] {"surveyResponse", "saveAction", "cancelAction", "dialogMessageObject", "ec"},
                new String[] {"surveyResponse", "submitAction", "cancelAction", "dialogMessageObject", "ec"}));
        TestHost.render(form);
        // Cancel followed by render, answer and submit shows that cancelling does not stop a later
        // answer from being saved.
        form.cancelSurvey();
        TestHost.render(form);
        ((SurveyQuestionResponse) form.surveyQuestionResponses().objectAtIndex(0)).setTextResponse("No, thanks.");
        form.submitSurvey();
        assertTrue(page.showThankYou);
        assertTrue(fetchTicket(ticket.jobTicketId()).isSurveyCompleted());
    }

    @Test
    public void clientTicksSecondCheckBoxOnly() {
        makeDefaultSurvey("Check-box survey", "Which parts failed?");
        EOEditingContext ec = new EOEditingContext();
        SurveyQuestion question = (SurveyQuestion) EOUtilities.objectMatchingKeyAndValue(ec, "SurveyQuestion", "question", "Which parts failed?");
        question.setAnswerType(SurveyQuestion.CHECKBOX);
        // Options are separated by ";", so index 0 is "Screen" and index 1 is "Keyboard".
        question.setAnswerOptions("Screen;Keyboard");
        ec.saveChanges();

        JobTicket ticket = submitRequest("Laptop broken");
        SurveyPopupPage page = openSurvey(surveyLink(ticket).group(1));
        SurveyComponent form = surveyForm(page);
        TestHost.render(form);
        SurveyQuestionResponse response = (SurveyQuestionResponse) form.surveyQuestionResponses().objectAtIndex(0);
        // the form sets each box in turn: "Screen" left unticked, "Keyboard" ticked
        for (int index = 0; index < 2; index++) {
            // A new check box per option, each bound to the same question response and pointed at
            // one option by index.
            SurveyAnswerCheckBox box = TestHost.embed((SurveyAnswerCheckBox) page.pageWithName("SurveyAnswerCheckBox"), form,
                    new NSDictionary<String, Object>(WOAssociation.associationWithValue(response), "aSurveyQuestionResponse"));
            box.answerOptionsArrayIndex = index;
            box.setChecked(index == 1);
        }
        form.submitSurvey();
        assertTrue(page.showThankYou);
        // Only the ticked option is stored, so the response string is "Keyboard" alone.
        assertEquals("Keyboard", ((SurveyQuestionResponse) fetchTicket(ticket.jobTicketId()).surveyResponse()
                .surveyQuestionResponses().objectAtIndex(0)).responseString());
    }

    /** A default survey with one required question, as the survey setup saves it. */
    static void makeDefaultSurvey(String title, String questionText) {
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
        Survey survey = new Survey();
        ec.insertObject(survey);
        survey.setTitle(title);
        survey.setDeleted(0);
        survey.setSubscriber(preference.subscriber());
        SurveyQuestion question = new SurveyQuestion();
        ec.insertObject(question);
        question.setQuestion(questionText);
        question.setDeleted(0);
        // Required response, which makes an empty submission fail with the "Please answer question
        // 1." message.
        question.setRequiresResponse(1);
        question.setDisplayOrder(1);
        // Sets both sides of the relationship, so the question belongs to the survey in both
        // directions before saving.
        survey.addObjectToBothSidesOfRelationshipWithKey(question, "surveyQuestions");
        preference.setDefaultSurvey(survey);
        ec.saveChanges();
    }

    /** The survey link that the ticket's mail carries, as RemoteSurveyLink writes it. */
    static java.util.regex.Matcher surveyLink(JobTicket ticket) {
        // isHtml bound to false gives the plain-text invitation, in which the link ends at the
        // first whitespace.
        RemoteSurveyLink link = TestHost.embed((RemoteSurveyLink) browser.page("RemoteSurveyLink"), tools, new NSDictionary<String, Object>(
                new Object[] {WOAssociation.associationWithValue(ticket), WOAssociation.associationWithValue(Boolean.FALSE)},
                new String[] {"ticket", "isHtml"}));
        // Group 1 captures the query from "?" up to the next whitespace, the part openSurvey
        // appends to the survey action path.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("SurveyActions/survey(\\?\\S+)")
                .matcher(link.surveyInvitationFormatter().format(link.survey()));
        // find must succeed before group(1) can be read by the callers.
        assertTrue(url.find());
        return url;
    }

    /** The survey page that the link with this query opens. */
    static SurveyPopupPage openSurvey(String query) {
        // Runs the survey direct action on a request built from the query, as a click on the
        // mailed link would.
        return (SurveyPopupPage) new SurveyActions(TestHost.request("/wa/SurveyActions/survey" + query)).performActionNamed("survey");
    }

    /** The survey form on the page, bound as the page's template binds it. */
    static SurveyComponent surveyForm(SurveyPopupPage page) {
        return TestHost.embed((SurveyComponent) page.pageWithName("SurveyComponent"), page, new NSDictionary<String, Object>(
                new Object[] {"surveyResponse", "saveAction", "dialogMessageObject", "ec"},
                new String[] {"surveyResponse", "submitAction", "dialogMessageObject", "ec"}));
    }

    /** The client clicks a ticket of the history list: its detail, as the list's template binds it. */
    static TicketDetail open(HelpHistory history, JobTicket ticket) {
        // The ticket is moved into the history page's context, since editTicket reads aJobTicket
        // from there.
        history.aJobTicket = (JobTicket) EOUtilities.localInstanceOfObject(history.ec(), ticket);
        browser.click(history, "editTicket");
        // Keys pair by position: aTicketToEdit and editMode follow the history page's keys,
        // defaultAction is its resetDetail, and hideDetail and cancelJobAction are constant action
        // names.
        TicketDetail detail = TestHost.embed((TicketDetail) browser.page("TicketDetail"), history, new NSDictionary<String, Object>(
                new Object[] {"aTicketToEdit", "editMode", "resetDetail", WOAssociation.associationWithValue("hideDetail"),
                        WOAssociation.associationWithValue("cancelJob")},
                new String[] {"aTicketToEdit", "editMode", "defaultAction", "hideDetail", "cancelJobAction"}));
        TestHost.render(detail);
        return detail;
    }

    @Test
    public void clientEditsProfile() {
        UserProfile profile = tab("goUserProfile", "UserProfile", "goUserProfile");
        profile.aClient.setPhone("555-0101");
        profile.aClient.setPassword("secret2");
        // A confirmation that differs from the new password is refused before anything is saved.
        profile.setPasswordConfirm("other");
        browser.click(profile, "save");
        assertEquals("Password and confirmation do not match.", profile.dialogMessageObject().message());
        profile.setPasswordConfirm("secret2");
        browser.click(profile, "save");
        Client saved = (Client) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Client", "userName", "client");
        assertEquals("555-0101", saved.phone());
        // The stored value equals MD5.encrypt of the new password, not the plain text.
        assertEquals("the new password is stored hashed", com.bravelin.util.MD5.encrypt("secret2"), saved.password());
    }

    @Test
    public void clientAnswersSurveyFromTheMailLink() {
        makeDefaultSurvey("After-call survey", "Was the problem solved?");

        JobTicket ticket = submitRequest("Keyboard sticky");
        java.util.regex.Matcher url = surveyLink(ticket);
        SurveyPopupPage page = openSurvey(url.group(1));
        assertEquals(ticket.jobTicketId(), page.ticket().jobTicketId());
        SurveyComponent form = surveyForm(page);
        TestHost.render(form);
        form.submitSurvey();
        // Submitting with the required question unanswered is refused with this message on the
        // survey page.
        assertEquals("Please answer question 1.", page.dialogMessageObject().message());
        ((SurveyQuestionResponse) form.surveyQuestionResponses().objectAtIndex(0)).setTextResponse("Yes, quickly.");
        form.submitSurvey();
        assertTrue(page.showThankYou);
        JobTicket answered = fetchTicket(ticket.jobTicketId());
        assertTrue(answered.isSurveyCompleted());
        assertEquals("Yes, quickly.", ((SurveyQuestionResponse) answered.surveyResponse().surveyQuestionResponses().objectAtIndex(0)).textResponse());
        // Only the action parameter of the real link is changed, so the error comes from that
        // value alone.
        SurveyPopupPage badLink = openSurvey(url.group(1).replaceFirst("action=[^&]*", "action=bad"));
        TestHost.render(badLink);
        assertEquals("We're sorry, an error occurred while attempting to locate your ticket information. Please try again later.",
                badLink.dialogMessageObject().message());
    }
}
