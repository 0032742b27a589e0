/*
 * Drives first-run database setup through the running application's own components, with no HTTP
 * server. The JVM starts against an empty settings file and a freshly emptied whd database.
 * j04NewDatabase walks DBConfigPanel to a ready schema by polling the progress page until it
 * answers Main. Later tests depend on what that setup left behind: j05 signs in as the admin
 * account it created and backs up its tables. j04OldOracleUrl sorts after j04NewDatabase because N
 * precedes O, so it temporarily overwrites the settings file that setup wrote.
 */
package com.bravelin.whd.ui;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.DatabaseInfo;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSDictionary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the web UI's start with no database set up: the connection panel that Main shows,
 * the new database's schema and first rows, "backup now" and the model download. The methods run
 * in name order, as an admin would: the database is set up (j04) before it is backed up.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseSetupTest {

    /** The code's MySQL defaults: database whd on 127.0.0.1:3306, user whd, password whd. */
    @BeforeClass
    public static void startWithNoDatabaseSettings() throws Exception {
        // The empty settings text leaves the file blank, and start drops and recreates database
        // whd, so Main meets a database with no schema.
        TestHost.start(Application.class, "whd", "");
    }

    /** The panel as Main's template holds it, with Main's keys. */
    private static DBConfigPanel panelIn(WOComponent parent, NSDictionary<String, Object> bindings) {
        // The panel is rendered once, as a browser's first view would be, before the test reads or
        // sets its fields.
        DBConfigPanel panel = TestHost.embed((DBConfigPanel) parent.pageWithName("DBConfigPanel"), parent, bindings);
        panel.appendToResponse(new WOResponse(), parent.context());
        return panel;
    }

    private static DBConfigPanel panelInMain(Main main) {
        // Values come first and binding names second, paired by index. For example, the panel's
        // currentStep is bound to Main's dbConfigCurrentStep key, so step changes show on
        // main.dbConfigCurrentStep.
        return panelIn(main, new NSDictionary<>(
                new Object[] {"dbConfigCurrentStep", "dbConfigMessage", WOAssociation.associationWithValue("newDBSettings"),
                        WOAssociation.associationWithValue(false), "ec", "aPreference"},
                new String[] {"currentStep", "configMessage", "onSuccessfulSaveCallbackAction", "isInPreferencePane", "ec", "aPreference"}));
    }

    private static DBConfigPanel mysqlChosen(TestHost browser, DBConfigPanel panel) {
        // If no descriptor has subprotocol mysql, requestedDescriptor keeps its old value; if
        // several do, the last one wins.
        for (Object descriptor : panel.descriptors) {
            if ("mysql".equals(((MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) descriptor).subprotocol)) {
                panel.requestedDescriptor = (MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) descriptor;
            }
        }
        // A null answer keeps the same page. The re-render then refills the form for the chosen
        // vendor, which supplies the host checked in j04.
        assertNull(browser.click(panel, "step1UpdateFormForDBVendor"));
        panel.appendToResponse(new WOResponse(), panel.context());
        return panel;
    }

    @Test
    public void j04NewDatabaseIsSetUpFromMainAndAnEmptyNameRefused() throws Exception {
        TestHost browser = new TestHost();
        Main main = (Main) browser.page("Main");
        // With no set-up database, Main shows the connection panel at step 1 instead of the login
        // form.
        assertTrue(main.showDBConfig);
        assertEquals("1", main.dbConfigCurrentStep);
        DBConfigPanel panel = mysqlChosen(browser, panelInMain(main));
        assertEquals("127.0.0.1", panel.aHost);
        panel.aDBName = "";
        // An empty name is refused: the panel stays on step 1 and only sets a dialog message.
        assertNull(browser.click(panel, "step1Submit"));
        assertEquals("Please provide the database name.", panel.dialogMessage.message());
        assertEquals("1", panel.currentStep);

        panel.aDBName = "whd";
        assertNull(browser.click(panel, "step1Submit"));
        // A reachable database without the program's tables lands on step 3, which offers to
        // initialize it.
        assertEquals("3", panel.currentStep);
        assertTrue(panel.dialogMessage.message(), panel.dialogMessage.message().contains("has not been initialized"));

        WOActionResults next = browser.click(panel, "step3Continue");
        assertTrue(next instanceof DBUpdateProgress);
        TestHost.render(next);
        // Polls up to 600 times at 200 ms, about two minutes, clicking refresh each time until the
        // answer is no longer the progress page.
        for (int i = 0; i < 600 && next instanceof DBUpdateProgress; i++) {
            Thread.sleep(200);
            next = browser.click((WOComponent) next, "refresh");
        }
        assertTrue(String.valueOf(next), next instanceof Main);
        Main login = (Main) next;
        assertFalse(login.showDBConfig);
        TestHost.render(login);
        // Once setup is done, Main shows the login form, and with no license name set it reports a
        // trial period.
        assertTrue(login.loginMessage(), login.loginMessage().contains("days remaining in trial period"));

        assertTrue(DatabaseInfo.dbIsUpToDate());
        assertTrue(MDSUtils.isEmptyOrNullString(DatabaseInfo.licenseName(null)));
        assertEquals("Admin", ((Tech) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Tech", "userName", "admin")).lastName());
        // The connection chosen in the panel is written to the settings file that start pointed
        // the application at.
        assertTrue(Files.readString(AppProperties.propertiesFile().toPath()).contains("whd.db.subprotocol=mysql"));
    }

    /** A settings file of an old release holds only the connection URL; its parts are kept when read. */
    @Test
    public void j04OldOracleUrlKeepsItsSid() throws Exception {
        // The file's contents are saved here and written back in finally, so j05, j06 and the
        // running application still find the MySQL settings.
        File file = AppProperties.propertiesFile();
        String saved = Files.readString(file.toPath(), ISO_8859_1);
        try {
            Files.writeString(file.toPath(), "whd.db.url=jdbc:oracle:thin:@dbhost:1521:ORCL\n", ISO_8859_1);
            // currentlySavedDescriptor reads the file anew, so it parses the single old-style URL
            // just written into subprotocol, host and SID.
            MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor oracle = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
            assertEquals("oracle", oracle.subprotocol);
            assertEquals("dbhost", oracle.host);
            assertEquals("ORCL", oracle.sid);
        } finally {
            Files.writeString(file.toPath(), saved, ISO_8859_1);
        }
    }

    @Test
    public void j05BackupNowRunsTheBackupCommand() throws Exception {
        TestHost browser = new TestHost();
        Main main = (Main) browser.page("Main");
        main.loginId = "admin";
        main.password = "admin";
        // admin/admin is the account the j04 setup created; authenticate answers the Menubar page.
        Menubar menubar = (Menubar) browser.click(main, "authenticate");
        // Here the panel sits in the preference pane, bound by key path to the session's
        // preference and editing context rather than to Main's keys.
        DBConfigPanel panel = panelIn(menubar, new NSDictionary<>(
                new Object[] {"session.aPreference", "session.defaultEditingContext", WOAssociation.associationWithValue(true)},
                new String[] {"aPreference", "ec", "isInPreferencePane"}));
        File dump = new File(Files.createTempDirectory("whd-backup").toFile(), "whd.sql");
        // mysqldump writes the dump to a temporary file, which the loop below waits for.
        String command = "mysqldump -h 127.0.0.1 -u whd -pwhd whd --result-file=" + dump;
        panel.takeValueForKeyPath(command, "aPreference.dbBackupCommand");
        assertNull(browser.click(panel, "performBackupNow"));
        // The message only confirms the command was started; the dump finishes on its own.
        assertEquals("Backup Command was executed.", panel.dialogMessage.message());

        // Waits up to 300 times at 100 ms, 30 seconds, for the trailer line mysqldump writes last,
        // so the file is not read half-written.
        for (int i = 0; i < 300 && !(dump.exists() && Files.readString(dump.toPath(), ISO_8859_1).contains("-- Dump completed")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(dump.toPath(), ISO_8859_1).contains("CREATE TABLE `TECH`"));
        // A new editing context shows that the command was stored in the database, not only in the
        // session's copy.
        Preference saved = (Preference) EOUtilities.objectMatchingKeyAndValue(new MDSAutoLockingEditingContext(), "Preference", "preferenceId", 1);
        assertEquals(command, saved.dbBackupCommand());
    }

    @Test
    public void j06ModelFilesDownloadAsZip() throws Exception {
        // Goes straight through the direct action handler with no session and answers the model
        // files as a zip attachment.
        WOResponse response = WOApplication.application().dispatchRequest(TestHost.request("/wa/DBActions/generateModelFiles"));
        assertEquals("attachment; filename=\"models.zip\"", response.headerForKey("content-disposition"));
        TreeSet<String> names = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.content().bytes()))) {
            // A TreeSet keeps the names sorted, so a failing assertion prints a readable list.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.toString(), names.contains("dbwhd.eomodeld/index.eomodeld"));
        assertTrue(names.toString(), names.contains("dbwhd.eomodeld/Tech.plist"));
        assertTrue(names.toString(), names.contains("prototypes.eomodeld/index.eomodeld"));
    }
}
