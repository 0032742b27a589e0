/*
 * Drives the settings pages through one TestHost browser signed in as admin against a new
 * database: general, ticket, e-mail and billing preferences, logger levels, help text, request
 * types and custom fields. tab() rebuilds the Preferences page, a container and one tab on every
 * call, binding both to the page's local preference instance, and message() reads whichever dialog
 * message that tab was bound to. Each test edits values on the bound objects, clicks the page's
 * action, then reads saved rows through rows() or preference() in a fresh context. Mail tests
 * start GreenMail servers on fixed local ports, and logger tests open a loopback socket as a
 * remote log target. billedTicket() needs the Onsite rate, which ratesTaxesAndTerms creates before
 * calling it.
 */
package com.bravelin.whd.ui;

import static org.junit.Assert.*;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Alert;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.Condition;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.LoggerSetting;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.TaxRate;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TestHost;
import com.bravelin.whd.TicketTaxRate;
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
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSRange;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.net.SocketAppender;

import org.junit.BeforeClass;
import org.junit.Test;

/** Setup jobs from the web UI's start, signed in as the admin tech. */
public class SetupJobsTest {

    /**
     * Set once in start(); every test and helper uses this session except the standalone logger
     * check, which builds its own.
     */
    static TestHost browser;

    @BeforeClass
    public static void start() throws Throwable {
        // Runs once before any test; if sign-in does not answer with the Menubar page, the whole
        // class fails.
        TestHost.startWithNewDatabase("whd_setup");
        browser = new TestHost();
        assertTrue(browser.signIn("admin", "admin") instanceof Menubar);
    }

    /**
     * Reads through a new EOEditingContext, so only saved data is seen. %@ placeholders are filled
     * from values in order, and with no sort order lastObject() picks a definite row only when one
     * row matches.
     */
    static NSArray rows(String entity, String qualifier, Object... values) {
        return new EOEditingContext().objectsWithFetchSpecification(new EOFetchSpecification(entity,
                EOQualifier.qualifierWithQualifierFormat(qualifier, new NSArray(values)), null));
    }

    /**
     * The preference row with id 1, read fresh on each call so assertions see what the last save
     * stored rather than an edited copy.
     */
    static Preference preference() {
        return (Preference) rows("Preference", "preferenceId = 1").lastObject();
    }

    /** A tab of the Preferences page inside its container, bound as their templates bind them (aPreference = ^aPreference). */
    @SuppressWarnings("unchecked")
    static <T extends WOComponent> T tab(String container, String name) {
        // A new Preferences page on each call, so a tab never carries edits left by an earlier
        // test.
        Preferences preferences = (Preferences) browser.page("Preferences");
        // One association holds the page's local preference; container and tab both receive it as
        // aPreference, so both edit the same object.
        WOAssociation preference = WOAssociation.associationWithValue(preferences.preferenceLocalInstance());
        WOComponent holder = TestHost.embed(preferences.pageWithName(container), preferences,
                new NSDictionary(new Object[] {"ec", preference}, new String[] {"ec", "aPreference"}));
        // The string names a key of the container: the billing container keeps its message under
        // dialogMessage, and the other containers under dialogMessageObject.
        String dialog = holder instanceof BillingPrefContainer ? "dialogMessage" : "dialogMessageObject";
        WOComponent tab = holder.pageWithName(name);
        NSMutableDictionary bindings = new NSMutableDictionary(new Object[] {"ec", preference}, new String[] {"ec", "aPreference"});
        // A tab that does not synchronize its variables reads its bindings itself, so it also gets
        // the preference as "preference" and the container's message under both
        // dialogMessageObject and dialogMessage.
        if (!tab.synchronizesVariablesWithBindings()) {
            bindings.setObjectForKey(preference, "preference");
            bindings.setObjectForKey(dialog, "dialogMessageObject");
        }
        // A synchronizing tab gets dialogMessage only when its class declares a public field of
        // that name; otherwise only ec and aPreference are bound.
        if (!tab.synchronizesVariablesWithBindings() || hasDialogMessage(tab)) {
            bindings.setObjectForKey(dialog, "dialogMessage");
        }
        return (T) TestHost.embed(tab, holder, bindings);
    }

    static boolean hasDialogMessage(WOComponent tab) {
        try {
            // getField finds only public fields, inherited ones included, and throws
            // NoSuchFieldException when there is none, which is answered as false.
            return tab.getClass().getField("dialogMessage") != null;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    static String message(WOComponent tab) {
        // Follows the same split as tab(): synchronizing tabs are read at dialogMessage.message,
        // and the others at dialogMessageObject.message.
        return (String) (tab.valueForKeyPath(tab.synchronizesVariablesWithBindings() ? "dialogMessage.message" : "dialogMessageObject.message"));
    }

    @Test
    public void loginAndDateOptionsSaved() {
        LoginPref login = tab("GeneralPrefsContainer", "LoginPref");
        login.aPreference.setHostAddress("helpdesk.example.com");
        browser.click(login, "saveChanges");
        assertEquals("Preferences have been updated successfully.", message(login));
        assertEquals("helpdesk.example.com", preference().hostAddress());
        DateAndTime dates = tab("GeneralPrefsContainer", "DateAndTime");
        // The start is set later than the end, yet the test expects the saved start to be 480, the
        // smaller of the two values.
        dates.aPreference.defaultBusinessZone().setBizStartTime(1020);
        dates.aPreference.defaultBusinessZone().setBizEndTime(480);
        browser.click(dates, "saveChanges");
        assertEquals(480, preference().defaultBusinessZone().bizStartTime().intValue());
    }

    @Test
    public void passwordResetRuleAndCustomLogoSaved() {
        AccountPrefs account = tab("GeneralPrefsContainer", "AccountPrefs");
        TestHost.render(account);
        // Only the first three labels are compared, through a range of length 3 starting at index
        // 0.
        assertEquals(new NSArray(new Object[] {"Random", "E-Mail", "User Name"}),
                new NSArray(account.passwordAttributeSelectionLabels().subarrayWithRange(new NSRange(0, 3))));
        // The test expects selection 2 to be stored as PASSWORD_RESET_EMAIL.
        account.setSelectedResetAttribute(2);
        browser.click(account, "saveChanges");
        assertEquals(Preference.PASSWORD_RESET_EMAIL, preference().passwordResetAttribute());

        CustomLogoPref logo = tab("GeneralPrefsContainer", "CustomLogoPref");
        // Four bytes are uploaded, and the stored logo must keep exactly those 4 bytes.
        logo.aFileContents = new NSData(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        browser.click(logo, "uploadLogo");
        assertEquals("Preferences have been updated successfully.", message(logo));
        assertEquals(4, preference().customLogo().imageData().length());
    }

    @Test
    public void businessZoneAddedNamedAfterItsTimeZone() {
        BusinessZonesPref zones = tab("GeneralPrefsContainer", "BusinessZonesPref");
        // newAction opens a new zone. The editor's saveAction is bound to the list's
        // saveBusinessZoneAction and its message to the list's, which is why message(zones) is
        // read after the save.
        browser.click(zones, "newAction");
        BusinessZoneEditor editor = TestHost.embed((BusinessZoneEditor) zones.pageWithName("BusinessZoneEditor"), zones,
                new NSDictionary(new Object[] {"ec", "dialogMessageObject", "listDG", "isFirstView", "saveBusinessZoneAction", "cancelBusinessZoneAction"},
                        new String[] {"ec", "dialogMessageObject", "listDG", "isFirstView", "saveAction", "cancelAction"}));
        // The saved zone is looked up by the name "Europe/Berlin", so it must take its name from
        // its time zone.
        editor.businessZoneToEdit().setTimeZone("Europe/Berlin");
        editor.businessZoneToEdit().setBizStartTime(480);
        editor.businessZoneToEdit().setBizEndTime(1020);
        browser.click(editor, "saveAction");
        assertEquals("Changes have been saved.", message(zones));
        BusinessZone berlin = (BusinessZone) rows("BusinessZone", "name = 'Europe/Berlin'").lastObject();
        assertEquals(480, berlin.bizStartTime().intValue());
    }

    @Test
    public void loggerLevelsStoredAndRemoteServersApplied() throws Exception {
        // Port 0 lets the system pick a free port, bound to the loopback address with a backlog of
        // 5. The socket only gives the appender a server to connect to, and try-with-resources
        // closes it when the test ends.
        try (ServerSocket logServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            LoggerLevels levels = tab("GeneralPrefsContainer", "LoggerLevels");
            // Sets the level in the page's own context; the same save must store it in the
            // whd.helpdesk LoggerSetting row.
            levels.displayableHelpdeskLogger.setLevel(levels.ec(), Level.WARN.toInt());
            levels.aPreference().setUseRemoteLoggers(1);
            levels.aPreference().setRemoteLoggerServers("127.0.0.1:" + logServer.getLocalPort());
            browser.click(levels, "saveServerPrefs");
            assertEquals("Remote server list updated successfully.", levels.dialogMessage().message());
            assertEquals(Level.WARN, ((LoggerSetting) rows("LoggerSetting", "name = 'whd.helpdesk'").lastObject()).levelObject());
            // After the save, the first appender on the root logger must be a socket appender for
            // the listed server.
            assertTrue(LoggerUtils.whdRootLogger().getAllAppenders().nextElement() instanceof SocketAppender);
            // A host that cannot be resolved must be reported by name, with a trailing newline.
            levels.aPreference().setRemoteLoggerServers("no-such-host.invalid:4560");
            browser.click(levels, "saveServerPrefs");
            assertEquals("Unknown Host: no-such-host.invalid\n", levels.dialogMessage().message());
        }
    }

    @Test
    public void remoteServerListedAfterAnUnknownHostStillApplied() throws Exception {
        try (ServerSocket logServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            LoggerLevels levels = tab("GeneralPrefsContainer", "LoggerLevels");
            levels.aPreference().setUseRemoteLoggers(1);
            // The unknown host comes first in the comma-separated list; its error is still
            // reported, and the local server after it must still get a socket appender.
            levels.aPreference().setRemoteLoggerServers("no-such-host.invalid:4560, 127.0.0.1:" + logServer.getLocalPort());
            browser.click(levels, "saveServerPrefs");
            assertEquals("Unknown Host: no-such-host.invalid\n", levels.dialogMessage().message());
            assertTrue(LoggerUtils.whdRootLogger().getAllAppenders().nextElement() instanceof SocketAppender);
        }
    }

    @Test
    public void standaloneLoggerPageNeedsAnAdminSignIn() {
        // The Loggers direct action must answer with status 200 even though no session is signed
        // in.
        WOResponse response = WOApplication.application().dispatchRequest(TestHost.request("/wa/Loggers"));
        assertEquals(200, response.status());
        // A fresh session, so the admin sign-in of the shared browser plays no part in the
        // authentication below.
        TestHost logs = new TestHost();
        LoggerLevelsPage page = (LoggerLevelsPage) logs.page("LoggerLevelsPage");
        page.username = "admin";
        page.password = "wrong";
        logs.click(page, "authenticate");
        // The wrong password must produce this message, and the right one must set
        // successfullyAuthenticatedToLoggers.
        assertEquals("Incorrect username or password.  Please try again.", page.dialogMessage);
        page.password = "admin";
        logs.click(page, "authenticate");
        assertTrue(page.successfullyAuthenticatedToLoggers);
    }

    @Test
    public void helpTextSavedToTheHelpMessagesFile() throws Exception {
        // The code edits the help file of a project checkout: in test mode, beside the build folder the app runs from.
        File project = Files.createTempDirectory("whd-help").toFile();
        // The temporary project needs its Resources/labels folder before the help file can be
        // written there.
        new File(project, "Resources/labels").mkdirs();
        // The finally block puts test mode back to false and removes the application path again,
        // even when the save or an assertion fails, so later tests run with normal settings.
        AppProperties.setProperty(AppProperties.TEST_MODE_PROPERTY, "true");
        System.setProperty("WOApplicationPath", new File(project, "build/Helpdesk.woa").getPath());
        try {
            saveHelpText(project);
        } finally {
            AppProperties.setProperty(AppProperties.TEST_MODE_PROPERTY, "false");
            System.clearProperty("WOApplicationPath");
        }
    }

    static void saveHelpText(File project) throws Exception {
        // The key begins with helpMsg., so the text is saved; the file is then read back as
        // Properties and the key's value compared.
        MDSHelpWindow help = (MDSHelpWindow) browser.page("MDSHelpWindow");
        help.dictionaryKey = "helpMsg.setupTest";
        browser.click(help, "editHelpMessage");
        help.setRawHelpText("Fill in the name first.");
        browser.click(help, "saveHelpMessages");
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(project, "Resources/labels/HelpMessages.properties"))) {
            saved.load(in);
        }
        assertEquals("Fill in the name first.", saved.getProperty("helpMsg.setupTest"));
        // A key without that prefix must make the page warn that changes will not be saved.
        help.dictionaryKey = "setupTest";
        assertEquals("WARNING! dictionaryKey does not begin with 'helpMsg.' Changes will NOT be saved!", help.warningMessage());
    }

    @Test
    public void ticketOptionsSaved() {
        JobTicketPrefs prefs = tab("JobTicketPrefsContainer", "JobTicketPrefs");
        // Red and yellow are set together, but only the red value is read back.
        prefs.aPreference.setStatusRed(7);
        prefs.aPreference.setStatusYellow(3);
        browser.click(prefs, "saveChanges");
        assertEquals(7, preference().statusRed().intValue());
    }

    @Test
    public void statusTypesAddedAndSoftDeleted() {
        StatusTypePrefs prefs = tab("JobTicketPrefsContainer", "StatusTypePrefs");
        browser.click(prefs, "newStatusType");
        // Inserting a nameless status type is refused; after naming it, the insert stores it.
        browser.click(prefs, "insert");
        assertEquals("You must give the Status Type a name.", message(prefs));
        prefs.aStatusTypeToEdit.setStatusTypeName("Waiting on Vendor");
        browser.click(prefs, "insert");
        StatusType added = (StatusType) rows("StatusType", "statusTypeName = 'Waiting on Vendor'").lastObject();
        assertNotNull(added);
        browser.click(prefs, "newStatusType");
        prefs.aStatusTypeToEdit.setStatusTypeName("Waiting on Vendor");
        // A second type with the same name is refused, and cancel drops it.
        browser.click(prefs, "insert");
        assertEquals("Another Status Type already has this name.", message(prefs));
        browser.click(prefs, "cancel");
        prefs.aStatusType = added;
        browser.click(prefs, "edit");
        // Deleting keeps the row, and its deleted flag must be 1.
        browser.click(prefs, "delete");
        assertEquals(1, ((StatusType) rows("StatusType", "statusTypeName = 'Waiting on Vendor'").lastObject()).deleted().intValue());
    }

    @Test
    public void priorityTypeGetsThreeAlertLevels() {
        PriorityTypePrefs prefs = tab("JobTicketPrefsContainer", "PriorityTypePrefs");
        browser.click(prefs, "newPriorityType");
        prefs.aPriorityTypeToEdit.setPriorityTypeName("Critical");
        browser.click(prefs, "insert");
        PriorityType critical = (PriorityType) rows("PriorityType", "priorityTypeName = 'Critical'").lastObject();
        // Inserting a priority type must create three alerts with nine conditions between them.
        assertEquals(3, critical.alerts().count());
        assertEquals(9, rows("Condition", "alert.priorityType.priorityTypeName = 'Critical'").count());
        browser.click(prefs, "newPriorityType");
        prefs.aPriorityTypeToEdit.setPriorityTypeName("Critical");
        // A second type with the same name is refused.
        browser.click(prefs, "insert");
        assertEquals("Another Priority Type already has this name.", message(prefs));
    }

    @Test
    public void alertRuleOfAPriorityTypeSaved() {
        PriorityTypePrefs prefs = tab("JobTicketPrefsContainer", "PriorityTypePrefs");
        // The first priority type not marked deleted, brought into the page's context before edit
        // opens it.
        prefs.aPriorityType = (PriorityType) MDSUtils.localInstanceOfObject(prefs.ec(),
                (PriorityType) rows("PriorityType", "deleted = 0").objectAtIndex(0));
        browser.click(prefs, "edit");
        // The second condition of the first alert must use the NotUpdatedCondition editor, which
        // is embedded with its condition bound to the page's aCondition.
        prefs.aCondition = (Condition) ((Alert) prefs.aPriorityTypeToEdit.alerts().objectAtIndex(0)).conditions().objectAtIndex(1);
        assertEquals("NotUpdatedCondition", prefs.conditionComponent());
        NotUpdatedCondition editor = TestHost.embed((NotUpdatedCondition) prefs.pageWithName(prefs.conditionComponent()), prefs,
                new NSDictionary("aCondition", "condition"));
        browser.nextCycle(); // the form's values and its save button come in one request
        // A period of 4 hours replaces the condition's time period in its argument dictionary.
        editor.condition.argsDict().setObjectForKey(new MDSTimePeriod(4, MDSTimePeriod.HOURS), "timePeriod");
        // valueForKey invokes the page's save method directly rather than through a click.
        prefs.valueForKey("save");
        assertEquals("The Priority Type was saved successfully.", message(prefs));
        // The row is found by the edited type's id, the condition type and the edited condition's
        // alert level; its message must reflect the 4-hour period.
        Condition saved = (Condition) rows("Condition", "alert.priorityType.priorityTypeId = %@ and conditionType = 2 and alert.level = %@",
                prefs.aPriorityTypeToEdit.priorityTypeId(), editor.condition.alert().level()).lastObject();
        assertEquals("More than 4 hrs since last update.", saved.provider().messageForTicketAtTime(null, null));
    }

    @Test
    public void requestTypeTreeWithSettingsCopiedToChildren() {
        ProblemList list = (ProblemList) browser.page("ProblemList");
        DialogMessage dialog = new DialogMessage();
        browser.click(list, "newProblem");
        ProblemDetail detail = TestHost.embed((ProblemDetail) list.pageWithName("ProblemDetail"), list, new NSDictionary(
                new Object[] {"ec", "listDG", WOAssociation.associationWithValue(dialog), "hideDetail"},
                new String[] {"ec", "detailItemDG", "dialogMessageObject", "hideDetail"}));
        detail.aProblemType().setProblemTypeName("Hardware");
        browser.click(detail, "save");
        // Saving without a lead tech is refused; the admin from the session is then made local to
        // the panel's context and set as lead tech.
        assertEquals("You must assign a lead technician.", dialog.message());
        Tech admin = (Tech) MDSUtils.localInstanceOfObject(detail.ec(), ((Session) browser.context().session()).currentTech());
        detail.aProblemType().setClient(admin);
        detail.aProblemType().setDefaultText("Which printer?");
        // saveAndNew stores Hardware with its default text and opens a new request type in the
        // same panel.
        browser.click(detail, "saveAndNew");
        ProblemType hardware = (ProblemType) rows("ProblemType", "problemTypeName = 'Hardware'").lastObject();
        // The name is given with spaces around it and later found as "Printers", so it must be
        // saved trimmed.
        detail.aProblemType().setProblemTypeName(" Printers ");
        detail.aProblemType().setParent((ProblemType) MDSUtils.localInstanceOfObject(detail.ec(), hardware));
        detail.aProblemType().setClient(admin);
        browser.click(detail, "save");
        ProblemType printers = (ProblemType) rows("ProblemType", "problemTypeName = 'Printers'").lastObject();
        assertEquals("Hardware", printers.parent().problemTypeName());

        // The copy panel works on Hardware, made local to the list's context, and reports into the
        // same dialog as the detail panel.
        ProblemSettingsCopy copy = TestHost.embed((ProblemSettingsCopy) list.pageWithName("ProblemSettingsCopy"), list, new NSDictionary(
                new Object[] {"ec", WOAssociation.associationWithValue(MDSUtils.localInstanceOfObject(list.ec(), hardware)),
                        WOAssociation.associationWithValue(dialog)},
                new String[] {"ec", "aProblemType", "dialogMessageObject"}));
        // The child has no default text before the copy, so the value checked afterwards can come
        // only from its parent.
        assertNull(printers.defaultText());
        browser.click(copy, "copySettings");
        assertEquals("Settings copied to children successfully.", dialog.message());
        assertEquals("Which printer?", ((ProblemType) rows("ProblemType", "problemTypeName = 'Printers'").lastObject()).defaultText());
    }

    /** Opens the editor of a new ticket custom field from the custom-field settings, as the New button does. */
    private CustomFieldDefinitionEditor newTicketCustomFieldDefinitionEditor() {
        // Opens the custom fields tab, then embeds the definition list for ticket fields; its
        // preference binding maps to the tab's aPreference, and entityType is fixed to
        // TICKET_TYPE.
        CustomFieldsPref prefs = tab("JobTicketPrefsContainer", "CustomFieldsPref");
        CustomFieldsDefinitionListComponent list = TestHost.embed((CustomFieldsDefinitionListComponent) prefs.pageWithName(
                "CustomFieldsDefinitionListComponent"), prefs, new NSDictionary(
                new Object[] {"ec", "dialogMessageObject", "aPreference", WOAssociation.associationWithValue(CustomField.TICKET_TYPE)},
                new String[] {"ec", "dialogMessageObject", "preference", "entityType"}));
        // newAction opens a new definition. The editor's customFieldDefinitionDG is bound to the
        // list's listDG, and its saveAction to saveCustomFieldDefinitionAction.
        browser.click(list, "newAction");
        return TestHost.embed((CustomFieldDefinitionEditor) list.pageWithName("CustomFieldDefinitionEditor"),
                list, new NSDictionary(new Object[] {"ec", "dialogMessageObject", "listDG", "saveCustomFieldDefinitionAction"},
                        new String[] {"ec", "dialogMessageObject", "customFieldDefinitionDG", "saveAction"}));
    }

    @Test
    public void newTicketCustomFieldDefinition() {
        CustomFieldDefinitionEditor editor = newTicketCustomFieldDefinitionEditor();
        // The editor's parent is the list, which holds the message and the showCustomFieldEditor
        // flag.
        CustomFieldsDefinitionListComponent list = (CustomFieldsDefinitionListComponent) editor.parent();
        editor.customFieldDefToEdit().setLabel("");
        // A blank label is refused; the labelled definition then saves and must be listed last
        // among the preference's ticket fields.
        browser.click(editor, "saveAction");
        assertEquals("Label may not be blank.", list.dialogMessageObject().message());
        editor.customFieldDefToEdit().setLabel("Warranty Ref");
        browser.click(editor, "saveAction");
        assertEquals("Changes have been saved.", list.dialogMessageObject().message());
        assertEquals(1, rows("CustomFieldDefinition", "label = 'Warranty Ref'").count());
        NSArray ticketFields = CustomFieldUtils.getCustomFieldDefsForPreferenceAndType(preference(), CustomField.TICKET_TYPE);
        assertEquals("Warranty Ref", ((CustomFieldDefinition) ticketFields.lastObject()).label());
    }

    @Test
    public void failedCustomFieldDefinitionSaveShownAsError() {
        CustomFieldDefinitionEditor editor = newTicketCustomFieldDefinitionEditor();
        CustomFieldsDefinitionListComponent list = (CustomFieldsDefinitionListComponent) editor.parent();
        // The label is "Warranty reference " repeated 15 times, 19 × 15 = 285 characters. The save
        // must fail, show an error message and leave the editor shown.
        editor.customFieldDefToEdit().setLabel("Warranty reference ".repeat(15));
        browser.click(editor, "saveAction");
        assertTrue(list.dialogMessageObject().message(), list.dialogMessageObject().isShowingErrorMessage());
        assertTrue(list.showCustomFieldEditor);
    }

    @Test
    public void outgoingAndIncomingMailCheckedAgainstTheServers() {
        // SMTP on 3725 and IMAP on 3743, both on the loopback address; the finally block stops
        // them even when an assertion fails.
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(3725, "127.0.0.1", "smtp"), new ServerSetup(3743, "127.0.0.1", "imap")});
        mail.start();
        try {
            // The mailbox that the incoming settings log in to.
            mail.setUser("tickets@example.com", "tickets", "secret");
            EmailPref outgoing = tab("EmailPrefContainer", "EmailPref");
            outgoing.aPreference().setEmail("helpdesk@example.com");
            outgoing.aPreference().setSmtpHostAddress("127.0.0.1");
            outgoing.aPreference().setSmtpPort(3725);
            browser.click(outgoing, "saveChanges");
            assertEquals("Preferences were updated successfully.", message(outgoing));
            assertEquals(3725, preference().smtpPort().intValue());
            // The custom logo is 3 bytes and the e-mail logo 5; both lengths are checked, so the
            // two uploads must be stored separately.
            CustomLogoPref logo = tab("GeneralPrefsContainer", "CustomLogoPref");
            logo.aFileContents = new NSData(new byte[] {'G', 'I', 'F'});
            browser.click(logo, "uploadLogo");
            outgoing.aFileContents = new NSData(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1});
            browser.click(outgoing, "uploadLogo");
            assertEquals(5, preference().emailLogo().imageData().length());
            assertEquals(3, preference().customLogo().imageData().length());
            EmailGreetingPref greeting = tab("EmailPrefContainer", "EmailGreetingPref");
            greeting.aPreference.takeValueForKey("Thank you, the help desk", "signature");
            browser.click(greeting, "saveChanges");
            assertEquals("Thank you, the help desk", preference().valueForKey("signature"));

            EmailReceivePref incoming = tab("EmailPrefContainer", "EmailReceivePref");
            EmailAccount account = incoming.aPreference().emailAccount();
            account.setEmailHost("127.0.0.1");
            account.setPort(3743);
            account.setMailTicketsProtocol(EmailAccount.IMAP);
            account.setUserName("tickets");
            account.setPassword("wrong");
            account.setMailTicketsEmail("tickets@example.com");
            browser.click(incoming, "saveChanges");
            // With the wrong password the check against the IMAP server fails; the message ends in
            // HTML markup after the server's reason.
            assertTrue(message(incoming), message(incoming).endsWith("Authentication failed.</font>"));
            account.setPassword("secret");
            // An unclosed bracket is not a valid regular expression, so this save is refused
            // before a valid filter is saved.
            incoming.aPreference().takeValueForKey("[unclosed", "emailSubjectFilter");
            browser.click(incoming, "saveChanges");
            assertTrue(message(incoming).startsWith("E-mail subject filter is an invalid regular expression."));
            incoming.aPreference().takeValueForKey("^Out of office", "emailSubjectFilter");
            browser.click(incoming, "saveChanges");
            assertEquals("Preferences were updated successfully.", message(incoming));
            // After a successful save the daemon timeout counter must be 0, and the user name must
            // be stored.
            assertEquals(0, preference().emailAccount().emailDaemonTimeoutCounter().intValue());
            assertEquals("tickets", preference().emailAccount().userName());
        } finally {
            mail.stop();
        }
    }

    /** A mailbox with SSL on port 143 (STARTTLS) on a server that offers no STARTTLS: no login over a plain connection. */
    @Test
    public void mailboxWithSslIsNotCheckedOverAPlainConnection() {
        // A plain IMAP server on port 3744, offering no secure upgrade.
        GreenMail mail = new GreenMail(new ServerSetup(3744, "127.0.0.1", "imap"));
        mail.start();
        try {
            mail.setUser("tickets@example.com", "tickets", "secret");
            EmailReceivePref incoming = tab("EmailPrefContainer", "EmailReceivePref");
            EmailAccount account = incoming.aPreference().emailAccount();
            account.setEmailHost("127.0.0.1");
            account.setPort(3744);
            account.setMailTicketsProtocol(EmailAccount.IMAP);
            account.setUserName("tickets");
            account.setPassword("secret");
            account.setMailTicketsEmail("tickets@example.com");
            // With SSL on, the message must mention STARTTLS; with SSL off, the same login must
            // succeed.
            account.setUseSsl(1);
            browser.click(incoming, "saveChanges");
            assertTrue(message(incoming), message(incoming).contains("STARTTLS"));
            account.setUseSsl(0);
            browser.click(incoming, "saveChanges");
            assertEquals("Preferences were updated successfully.", message(incoming));
        } finally {
            mail.stop();
        }
    }

    /** A ticket of the demo client with an hour of billed work, entered through MyJobs' ticket editor. */
    static JobTicket billedTicket() {
        MyJobs myJobs = (MyJobs) browser.page("MyJobs");
        // Opens a new ticket from MyJobs; the ticket page's detailItemDG is bound to MyJobs'
        // ticketDG.
        browser.click(myJobs, "newTicket");
        Ticket ticket = TestHost.embed((Ticket) browser.page("Ticket"), myJobs,
                new NSDictionary(new Object[] {"ticketDG", "firstView"}, new String[] {"detailItemDG", "firstView"}));
        // Renders the ticket before aJobTicket is read; the ticket's editing context is then used
        // for every lookup below.
        TestHost.render(ticket);
        JobTicket job = ticket.aJobTicket();
        EOEditingContext ec = job.editingContext();
        String[] keys = {"aJobTicket", "ec", "dialogMessageObject", "editMode", "initialTechNote"};
        // The same key names on both sides, so ClientPart shares the ticket's job, context,
        // message, edit mode and initial note.
        ClientPart client = TestHost.embed((ClientPart) browser.page("ClientPart"), ticket, new NSDictionary(keys, keys));
        // The client with user name "client" is set on the panel and then assigned to the job.
        client.takeValueForKey(EOUtilities.objectMatchingKeyAndValue(ec, "Client", "userName", "client"), "aClient");
        browser.click(client, "assignClient");
        // The details panel's saveAction is bound to the ticket's dummyAction.
        JobDetails details = TestHost.embed((JobDetails) browser.page("JobDetails"), ticket, new NSDictionary(
                new Object[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "initialTechNote", "dummyAction"},
                new String[] {"aJobTicket", "ec", "dialogMessageObject", "editMode", "initialTechNote", "saveAction"}));
        job.setProblemtype((ProblemType) EOUtilities.objectMatchingKeyAndValue(ec, "ProblemType", "problemTypeName", "Sample Problem"));
        job.setSubject("Install the new server");
        job.setQuestionText("The new file server needs racking.");
        ticket.initialTechNote().setNoteText("Racked and cabled.");
        ticket.initialTechNote().setBillingMinutes(60);
        // The Onsite rate must already exist; ratesTaxesAndTerms creates it before calling this.
        ticket.initialTechNote().setBillingRate((BillingRate) EOUtilities.objectMatchingKeyAndValue(ec, "BillingRate", "rateName", "Onsite"));
        browser.click(details, "save");
        // A new object stays new until it is saved; the ticket's message is shown if the save did
        // not happen.
        assertFalse(String.valueOf(ticket.valueForKeyPath("dialogMessageObject.message")), job.isNew());
        return job;
    }

    @Test
    public void ratesTaxesAndTerms() {
        RatesPref rates = tab("BillingPrefContainer", "RatesPref");
        // A second rate with the same name must be refused.
        browser.click(rates, "newBillingRate");
        rates.aBillingRateToEdit.setRateName("Onsite");
        rates.aBillingRateToEdit.setRateValue(new BigDecimal("95.00"));
        browser.click(rates, "save");
        assertEquals(1, rows("BillingRate", "rateName = 'Onsite'").count());
        browser.click(rates, "newBillingRate");
        rates.aBillingRateToEdit.setRateName("Onsite");
        browser.click(rates, "save");
        assertEquals("Another Billing Rate already has this name.", message(rates));

        TermsPref terms = tab("BillingPrefContainer", "TermsPref");
        browser.click(terms, "newBillingTerm");
        terms.aBillingTermToEdit.setName("Net 30");
        browser.click(terms, "save");
        assertEquals(1, rows("BillingTerm", "name = 'Net 30'").count());
        // Billing terms follow the same rule: a second term named Net 30 is refused.
        browser.click(terms, "newBillingTerm");
        terms.aBillingTermToEdit.setName("Net 30");
        browser.click(terms, "save");
        assertEquals("Another Billing Term already has this name.", message(terms));

        TaxesPref taxes = tab("BillingPrefContainer", "TaxesPref");
        browser.click(taxes, "newTaxRate");
        taxes.aTaxRateToEdit.setName("State");
        taxes.aTaxRateToEdit.setRate(new BigDecimal("6.5"));
        browser.click(taxes, "save");
        // A tax with no application is refused; labor is then chosen and the rate made default
        // before the save succeeds.
        assertEquals("You must select at least one application of the tax (labor, parts, or shipping).", message(taxes));
        taxes.aTaxRateToEdit.setApplyToLabor(1);
        taxes.aTaxRateToEdit.setIsDefault(1);
        browser.click(taxes, "save");
        assertEquals(1, rows("TaxRate", "name = 'State'").count());
        // A billed ticket is entered after the tax exists; updateAllTicketsWithCurrentRates must
        // then give it a tax rate row named State.
        Number ticketId = billedTicket().jobTicketId();
        browser.click(taxes, "updateAllTicketsWithCurrentRates");
        TicketTaxRate pushed = (TicketTaxRate) rows("TicketTaxRate", "jobTicket.jobTicketId = %@", ticketId).lastObject();
        assertEquals("State", pushed.name());
    }
}
