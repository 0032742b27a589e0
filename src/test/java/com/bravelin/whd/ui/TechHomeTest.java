package com.bravelin.whd.ui;

import com.bravelin.whd.Survey;
import com.bravelin.whd.SurveyQuestion;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The tech's own account (J13) and survey authoring (J60), signed in as the admin tech. */
public class TechHomeTest {

    static TestHost admin;
    static Menubar menubar;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_techhome");
        admin = new TestHost();
        WOComponent main = admin.page("Main");
        main.takeValueForKey("admin", "loginId");
        main.takeValueForKey("admin", "password");
        menubar = (Menubar) admin.click(main, "authenticate");
    }

    @Test
    public void j13TechEditsOwnAccount() {
        admin.click(menubar, "goMyAccount");
        assertTrue(((com.bravelin.whd.Session) menubar.session()).isMyAccountSelected);
        MyAccount account = (MyAccount) admin.page("MyAccount");
        TechPrefIndividual panel = TestHost.embed((TechPrefIndividual) admin.page("TechPrefIndividual"), account,
                new NSDictionary<String, Object>(new Object[] {"ec", "detailItemDG", "dialogMessageObject"},
                        new String[] {"ec", "detailItemDG", "dialogMessageObject"}));
        TestHost.render(panel);
        Tech me = panel.aTechnician();
        assertEquals("admin", me.userName());
        me.setLastName(null);
        admin.click(panel, "save");
        assertEquals("You must enter a Last Name.", panel.dialogMessageObject().message());
        me.setEmail("admin@example.com");
        me.setLastName("Lovelace");
        admin.click(panel, "save");
        Tech saved = (Tech) EOUtilities.objectMatchingKeyAndValue(new EOEditingContext(), "Tech", "userName", "admin");
        assertEquals("Lovelace", saved.lastName());
        assertEquals("admin@example.com", saved.email());
    }

    @Test
    public void j60AdminWritesSurveyAndMakesItDefault() {
        SurveyManagerContainer container = (SurveyManagerContainer) admin.page("SurveyManagerContainer");
        SurveyManager manager = TestHost.embed((SurveyManager) admin.page("SurveyManager"), container,
                new NSDictionary<String, Object>(new Object[] {"dialogMessage"}, new String[] {"dialogMessageObject"}));
        admin.click(manager, "newSurvey");
        SurveyCreator creator = TestHost.embed((SurveyCreator) admin.page("SurveyCreator"), manager, new NSDictionary<String, Object>(
                new Object[] {"aSurveyToEdit", "surveyDG", "dialogMessageObject", "ec"}, new String[] {"survey", "detailItemDG", "dialogMessage", "ec"}));
        admin.click(creator, "saveAllChangesToSurvey");
        assertEquals("Survey must have a title.", creator.dialogMessage().message());
        creator.survey().setTitle("After-call survey");
        admin.click(creator, "newSurveyQuestion");
        admin.click(creator, "saveSurveyQuestionChanges");
        assertEquals("You must enter the question text.", creator.dialogMessage().message());
        creator.aSurveyQuestionToEdit.setQuestion("Was the problem solved?");
        creator.aSurveyQuestionToEdit.setAnswerType(1);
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
        assertEquals("After-call survey", ((com.bravelin.whd.Preference) EOUtilities.objectWithPrimaryKeyValue(new EOEditingContext(), "Preference", 1)).defaultSurvey().title());
    }
}
