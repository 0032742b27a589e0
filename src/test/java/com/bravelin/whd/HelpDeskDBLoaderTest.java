/*
 * Integration tests of database setup. A class-level step creates a fresh database through
 * TestHost, and the first test reads back the rows and settings a new installation should carry.
 * The PostgreSQL tests point the settings file at a local server and run
 * HelpDeskDBLoader.updateDatabase on a freshly created database, then again on one already set up.
 * They restore the earlier settings and reload the models in finally, and are skipped when no
 * PostgreSQL server answers.
 */
package com.bravelin.whd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravelin.util.MD5;
import com.bravelin.util.MDSAutoLockingEditingContext;
import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSProgressStatus;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own setup path (HelpDeskDBLoader.updateDatabase) on new databases: schema and first
 * rows on MariaDB, the same setup on PostgreSQL.
 */
public class HelpDeskDBLoaderTest {

    /**
     * One name serves both the class-level database and the PostgreSQL database that is dropped
     * and recreated.
     */
    private static final String DATABASE = "whd_loader";

    @BeforeClass
    public static void setUpDatabase() throws Throwable {
        TestHost.startWithNewDatabase(DATABASE);
    }

    @Test
    public void newDatabaseHasTheFirstRows() {
        // A fresh setup must report itself current and record the application's own version.
        assertTrue(DatabaseInfo.dbIsUpToDate());
        assertEquals(AppProperties.appVersion(), DatabaseInfo.latestDatabaseInfo().version());

        EOEditingContext ec = new MDSAutoLockingEditingContext();
        // Subscriber 1 owns the default preference, whose status, priority, permission and date
        // format links must all be filled.
        Subscriber subscriber = (Subscriber) EOUtilities.objectMatchingKeyAndValue(ec, "Subscriber", "id", 1);
        Preference preference = subscriber.preference();
        assertEquals(1, preference.preferenceId().intValue());
        assertEquals("Open", preference.statusTypeOpen().statusTypeName());
        assertEquals("Closed", preference.statusTypeClosed().statusTypeName());
        assertEquals("Cancelled", preference.statusTypeCancelled().statusTypeName());
        assertNotNull(preference.statusTypeResolved());
        assertEquals("Medium", preference.defaultPriority().priorityTypeName());
        assertNotNull(preference.ticketPermission());
        assertNotNull(preference.clientPermission());
        assertNotNull(preference.assetPermission());
        assertEquals("mm/dd/yy", preference.defaultBusinessZone().dateformat().displayString());
        assertNotNull(EOUtilities.objectMatchingKeyAndValue(ec, "DateFormat", "displayString", "mm/dd/yyyy"));
        // Expects three client types, one of them found by the AdminType fetch, and an admin-only
        // tech group for this subscriber.
        assertEquals(3, EOUtilities.objectsForEntityNamed(ec, "ClientType").count());
        assertNotNull(MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "ClientType", "AdminType", null));
        assertNotNull(MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(subscriber, "subscriber")));
        Tech admin = (Tech) EOUtilities.objectMatchingKeyAndValue(ec, "Tech", "userName", "admin");
        // The admin tech's stored password is compared with an MD5.encrypt hash, not plain text,
        // and the tech must be of client type 1.
        assertEquals(MD5.encrypt("admin"), admin.password());
        assertEquals(1, admin.clientTypeId().intValue());

        // A configured database means the Main page hides its database settings.
        assertFalse((Boolean) new TestHost().page("Main").valueForKey("showDBConfig"));
    }

    @Test
    public void setsUpANewPostgreSQLDatabase() throws Throwable {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/whd", "whd", "whd");
             Statement statement = connection.createStatement()) {
            // Drop and create run while connected to a different database, since PostgreSQL cannot
            // drop the database a session is connected to.
            statement.executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
            statement.executeUpdate("CREATE DATABASE " + DATABASE);
        } catch (SQLException e) {
            // A failed connection or statement marks the test as skipped rather than failed.
            Assume.assumeNoException("No PostgreSQL server on localhost", e);
        }
        MDSDatabaseConnectionDescriptors descriptors = new MDSDatabaseConnectionDescriptors();
        // The returned descriptor is whatever connection was saved before; it is kept to be
        // written back in finally.
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor mysql = usePostgreSQL(descriptors);
        try {
            HelpDeskDBLoader.updateDatabase(new MDSProgressStatus("Setting up " + DATABASE, 0, 0));
            assertTrue(DatabaseInfo.dbIsUpToDate());
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "whd", "whd");
                 ResultSet tables = connection.getMetaData().getTables(null, null, "job_ticket", null)) {
                // The job_ticket table existing shows the schema was created.
                assertTrue(tables.next());
            }
        } finally {
            descriptors.updateConfigFileWithDescriptor(mysql);
            // The old descriptor is written back and the models reloaded even when an assertion
            // above fails.
            HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
        }
    }

    @Test
    public void updatesAnExistingPostgreSQLDatabase() throws Throwable {
        // Builds the database with the test above, whose finally already restored the settings, so
        // PostgreSQL is selected again before the second updateDatabase runs on the existing
        // schema.
        setsUpANewPostgreSQLDatabase();
        MDSDatabaseConnectionDescriptors descriptors = new MDSDatabaseConnectionDescriptors();
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor mysql = usePostgreSQL(descriptors);
        try {
            HelpDeskDBLoader.updateDatabase(new MDSProgressStatus("Updating " + DATABASE, 0, 0));
            assertTrue(DatabaseInfo.dbIsUpToDate());
        } finally {
            descriptors.updateConfigFileWithDescriptor(mysql);
            HelpDeskDBLoader.loadModelsWithPrototypeReplacement();
        }
    }

    /** Saves the PostgreSQL database of this test as the settings file's connection; returns the one saved before. */
    static MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor usePostgreSQL(MDSDatabaseConnectionDescriptors descriptors) throws Exception {
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor saved = descriptors.currentlySavedDescriptor();
        MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor postgresql = null;
        // If several descriptors have the postgresql subprotocol, the last one wins.
        for (Object descriptor : descriptors.descriptors()) {
            if ("postgresql".equals(((MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) descriptor).subprotocol)) {
                postgresql = (MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor) descriptor;
            }
        }
        postgresql.host = "127.0.0.1";
        postgresql.setPort(5432);
        postgresql.dbName = DATABASE;
        postgresql.username = "whd";
        postgresql.password = "whd";
        // The settings file is written before returning, so the caller's next updateDatabase uses
        // this database; the descriptor saved beforehand is returned for the restore.
        descriptors.updateConfigFileWithDescriptor(postgresql);
        return saved;
    }
}
