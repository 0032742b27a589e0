/*
 * Exercises the admin tech's own account page, survey authoring, the default-survey setting,
 * survey list paging, cloning and survey invitations. One sign-in as admin happens in setup, and
 * its browser and `Menubar` are reused by every test, so all tests share one session and one
 * database and can see each other's surveys. Subcomponents are embedded into a parent page through
 * `TestHost.embed`, with a dictionary pairing each child binding name with a parent key or a
 * constant association. Actions are then clicked on them and their dialog messages checked.
 * Results are read back through fresh editing contexts to show that they reached the database.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TestHost;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The tech's own account, survey authoring and invitations, signed in as the admin tech. */
public class TechHomeTest {

    /**
     * Shared browser signed in as admin; tests run on its single session.
     */
    static TestHost admin;
    static Menubar menubar;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_techhome");
        admin = new TestHost();
        // `signIn` returns the page reached after authentication, which here is the `Menubar`.
        menubar = (Menubar) admin.signIn("admin", "admin");
    }

    @Test
    public void techEditsOwnAccount() {
        admin.click(menubar, "goMyAccount");
        // Clicking "goMyAccount" only flips the session's selection flag, so the account page is
        // built directly below.
        assertTrue(((com.bravelin.whd.Session) menubar.session()).isMyAccountSelected);
        MyAccount account = (MyAccount) admin.page("MyAccount");
        // The panel binds `ec`, `detailItemDG` and `dialogMessageObject` to keys of the same name
        // on `MyAccount`.
        TechPrefIndividual panel = TestHost.embed((TechPrefIndividual) admin.page("TechPrefIndividual"), account,
                new NSDictionary<String, Object>(new Object[] {"ec", "detailItemDG", "dialogMessageObject"},
                        new String[] {"ec", "detailItemDG", "dialogMessageObject"}));
        TestHost.render(panel);
        Tech me = panel.aTechnician();
        assertEquals("admin", me.userName());
        // Clearing the last name makes the first save fail validation with the message checked
        // next.
        me.setLastName(null);
        admin.click(panel, "save");
        assertEquals("You must enter a Last Name.", panel.dialogMessageObject().message());
        me.setEmail("admin@example.com");
        me.setLastName("Lovelace");
        admin.click(panel, "save");
        // A new editing context fetches from the database, proving the second save was committed.
        Tech saved = (Tech) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Tech", "userName", "admin");
        assertEquals("Lovelace", saved.lastName());
        assertEquals("admin@example.com", saved.email());
    }

    @Test
    public void adminWritesSurveyAndMakesItDefault() {
        SurveyManagerContainer container = (SurveyManagerContainer) admin.page("SurveyManagerContainer");
        SurveyManager manager = TestHost.embed((SurveyManager) admin.page("SurveyManager"), container,
                new NSDictionary<String, Object>(new Object[] {"dialogMessage"}, new String[] {"dialogMessageObject"}));
        admin.click(manager, "newSurvey");
        SurveyCreator creator = TestHost.embed((SurveyCreator) admin.page("SurveyCreator"), manager, new NSDictionary<String, Object>(
                new Object[] {"aSurveyToEdit", "surveyDG", "dialogMessageObject", "ec"}, new String[] {"survey", "detailItemDG", "dialogMessage", "ec"}));
        // Saving before a title is set checks the title validation; the question save below is
        // likewise tried first without text.
        admin.click(creator, "saveAllChangesToSurvey");
        assertEquals("Survey must have a title.", creator.dialogMessage().message());
        creator.survey().setTitle("After-call survey");
        admin.click(creator, "newSurveyQuestion");
        admin.click(creator, "saveSurveyQuestionChanges");
        assertEquals("You must enter the question text.", creator.dialogMessage().message());
        creator.aSurveyQuestionToEdit.setQuestion("Was the problem solved?");
        creator.aSurveyQuestionToEdit.setAnswerType(SurveyQuestion.CHECKBOX);
        admin.click(creator, "saveSurveyQuestionChanges");
        creator.dialogMessage().clearMessage(); // as the page's message panel does once it has been shown
        admin.click(creator, "saveAllChangesToSurvey");
        assertEquals("Changes have been saved.", creator.dialogMessage().message());

        Survey survey = (Survey) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Survey", "title", "After-call survey");
        assertEquals("Was the problem solved?", ((SurveyQuestion) survey.surveyQuestions().objectAtIndex(0)).question());

        SurveySettings settings = TestHost.embed((SurveySettings) admin.page("SurveySettings"), container,
                new NSDictionary<String, Object>(new Object[] {"dialogMessage"}, new String[] {"dialogMessageObject"}));
        ((com.bravelin.whd.Session) settings.session()).aPreference().setDefaultSurvey((Survey) EOUtilities.localInstanceOfObject(settings.ec, survey));
        admin.click(settings, "save");
        assertEquals("Settings have been saved.", settings.dialogMessage().message());
        // Preference 1 re-fetched from the database must now name the new survey as its default.
        assertEquals("After-call survey", ((com.bravelin.whd.Preference) EOUtilities.objectWithPrimaryKeyValue(new EOEditingContext(), "Preference", 1)).defaultSurvey().title());
    }

    @Test
    public void surveyListKeepsItsPageAndFollowsSavedChanges() {
        SurveyManager manager = TestHost.embed((SurveyManager) admin.page("SurveyManager"), admin.page("SurveyManagerContainer"),
                new NSDictionary<String, Object>(new Object[] {"dialogMessage"}, new String[] {"dialogMessageObject"}));
        // Eleven new surveys, added to those from other tests, are enough here to give the list a
        // second batch, which the batch index check confirms.
        for (int i = 1; i <= 11; i++) {
            admin.click(manager, "newSurvey");
            manager.aSurveyToEdit.setTitle("Paged survey " + i);
            admin.click(manager, "saveChangesToSurvey");
        }
        assertTrue(((NSArray) manager.surveyDG().allObjects().valueForKey("title")).containsObject("Paged survey 11"));
        manager.surveyDG().displayNextBatch();
        assertEquals(2, manager.surveyDG().currentBatchIndex());
        // The survey picked is the first one shown on batch 2, so editing and deletion start from
        // a later page.
        manager.aSurvey = (Survey) manager.surveyDG().displayedObjects().objectAtIndex(0);
        admin.click(manager, "editSurvey");
        SurveyCreator creator = TestHost.embed((SurveyCreator) admin.page("SurveyCreator"), manager, new NSDictionary<String, Object>(
                new Object[] {"aSurveyToEdit", "surveyDG", "dialogMessageObject", "ec"}, new String[] {"survey", "detailItemDG", "dialogMessage", "ec"}));
        admin.click(creator, "deleteSurvey");
        // `manager.aSurvey` still holds the deleted object, so its title can be looked for in the
        // refreshed list.
        assertFalse(((NSArray) manager.surveyDG().allObjects().valueForKey("title")).containsObject(manager.aSurvey.title()));
    }

    @Test
    public void adminClonesSurveyTitledWithEmptyParentheses() {
        EOEditingContext ec = new EOEditingContext();
        Survey survey = new Survey();
        ec.insertObject(survey);
        // The title already contains empty parentheses, and cloning must keep them and append "
        // (2)".
        survey.setTitle("Feedback ()");
        survey.setDeleted(0);
        survey.setSubscriber(((Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1)).subscriber());
        ec.saveChanges();
        SurveyManager manager = TestHost.embed((SurveyManager) admin.page("SurveyManager"), admin.page("SurveyManagerContainer"),
                new NSDictionary<String, Object>(new Object[] {"dialogMessage"}, new String[] {"dialogMessageObject"}));
        // The survey saved in this test's context is moved into the manager's context before the
        // clone action uses it.
        manager.aSurvey = (Survey) EOUtilities.localInstanceOfObject(manager.ec(), survey);
        admin.click(manager, "cloneSurvey");
        assertEquals("Feedback () (2)", manager.aSurveyToEdit.title());
    }

    @Test
    public void invitationsAreMailedToTheClientsOfTheSearch() throws Exception {
        // The fixed port 3129 must match the SMTP port written into the preferences below.
        GreenMail mail = new GreenMail(new ServerSetup(3129, "127.0.0.1", "smtp"));
        mail.start();
        try {
            EOEditingContext ec = new EOEditingContext();
            Preference preference = (Preference) EOUtilities.objectWithPrimaryKeyValue(ec, "Preference", 1);
            // The host and port are set through stored-value key coding rather than typed setters,
            // and are saved together with the client's new address.
            preference.takeStoredValueForKey("127.0.0.1", "smtpHostAddress");
            preference.takeStoredValueForKey(3129, "smtpPort");
            Client client = (Client) EOUtilities.objectMatchingKeyAndValue(ec, "Client", "userName", "client");
            client.setEmail("client@example.com");
            Survey survey = new Survey();
            ec.insertObject(survey);
            survey.setTitle("Quarterly survey");
            survey.setDeleted(0);
            survey.setSubscriber(preference.subscriber());
            ec.saveChanges();

            ClientSearch search = (ClientSearch) admin.page("ClientSearch");
            admin.click(search, "openSurveySelector");
            SurveyInvitationMailer mailer = TestHost.embed((SurveyInvitationMailer) admin.page("SurveyInvitationMailer"), search,
                    new NSDictionary<String, Object>(WOAssociation.associationWithValue(new NSArray(client)), "clients"));
            mailer.selectedSurvey = (Survey) EOUtilities.localInstanceOfObject(mailer.session().defaultEditingContext(), survey);
            admin.click(mailer, "sendInvitations");
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("client@example.com", ((javax.mail.internet.InternetAddress) mail.getReceivedMessages()[0].getAllRecipients()[0]).getAddress());
            // Sending an invitation also creates one `SurveyResponse` row for the client, found
            // here through a fresh context.
            assertEquals(1, EOUtilities.objectsMatchingKeyAndValue(new EOEditingContext(), "SurveyResponse", "client",
                    EOUtilities.localInstanceOfObject(new EOEditingContext(), client)).count());
            admin.click(mailer, "cancel");
            // Cancelling the mailer hides the survey selector on the search page that embeds it.
            assertFalse(search.showSurveySelectorComponent);
        } finally {
            // Stopped in `finally` so the fixed port is released even when an assertion fails.
            mail.stop();
        }
    }
}
