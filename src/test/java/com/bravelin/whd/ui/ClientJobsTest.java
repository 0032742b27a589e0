/*
 * Drives the client-management screens of the web UI through a signed-in TestHost session against
 * a database made for this class, then checks each outcome by fetching Client rows. start runs
 * once before any test: it creates the database, grants the admin the client-delete right, adds a
 * string client custom field labelled "Badge" and signs in. Most tests reuse that one session and
 * database, so rows left by one test stay visible to later ones, and each test uses its own names
 * and emails. details and insertClient rebuild the search page's detail panel so its actions can
 * be clicked directly. The LDAP tests each start an in-memory directory on a free local port and
 * shut it down in finally.
 */
package com.bravelin.whd.ui;

import static com.bravelin.whd.ui.JobsTestSupport.*;
import static org.junit.Assert.*;

import com.bravelin.util.MDSLdapClient;
import com.bravelin.whd.BulkActionTarget;
import com.bravelin.whd.ClientBulkAction;
import com.bravelin.whd.Client;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.CustomFieldDefinition;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Permission;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TestHost;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/** Client jobs, from the web UI's start, signed in as the admin tech. */
public class ClientJobsTest {

    /**
     * Session made once in start; the two bulk-action tests sign in again after saving their bulk
     * action and use that local session instead.
     */
    static TestHost browser;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_clients");
        // The delete step in createSearchEditDeleteAndExportClients depends on this right.
        grantAdmin("allowTechClientDelete");
        EOEditingContext ec = new EOEditingContext();
        // Client custom field of string type, editable by clients and techs and attached to
        // preference 1; its label "Badge" is what the spreadsheet export is later checked for.
        insert(ec, "CustomFieldDefinition", "type", CustomField.CLIENT_TYPE, "preference", fetch(ec, "Preference", "preferenceId = 1").objectAtIndex(0),
                "displayOrder", 1, "label", "Badge", "clientVisibility", Permission.EDIT, "techVisibility", Permission.EDIT, "dataType", CustomFieldDefinition.STRING_TYPE,
                "deleted", 0, "creationTime", new NSTimestamp());
        // Saved before signIn, so the field already exists in the database when the session
        // starts.
        ec.saveChanges();
        browser = signIn();
    }

    static NSArray clients(String qualifier, Object... values) {
        // Each call reads current database state, so counts include rows saved by earlier tests
        // and earlier steps.
        return fetch("Client", qualifier, values);
    }

    /** The client detail panel in a client search page, bound as the search page's template binds it. */
    static ClientDetails details(ClientSearch search) {
        // Values and keys pair by position: the panel's detailItemDG, dialogMessageObject,
        // firstView and editMode follow the same-named or listDG key paths on the search page, and
        // hideDetail is the constant action name "hideClientDetails".
        return TestHost.embed((ClientDetails) search.pageWithName("ClientDetails"), search, new NSDictionary(
                new Object[] {"listDG", "dialogMessageObject", "firstView", "editMode", WOAssociation.associationWithValue("hideClientDetails")},
                new String[] {"detailItemDG", "dialogMessageObject", "firstView", "editMode", "hideDetail"}));
    }

    /** Creates a client through a new client panel of the client search page; answers the panel. */
    static ClientDetails insertClient(TestHost browser, ClientSearch search, String first, String last, String email) {
        // Clicked before the panel is built, so the panel's bindings read the search page's
        // new-client state and aClient() answers the client to fill in.
        browser.click(search, "newClient");
        ClientDetails details = details(search);
        Client client = details.aClient();
        client.setFirstName(first);
        client.setLastName(last);
        // User name is the lowercased first name, e.g. "Ada" gives "ada", which the first test
        // queries for.
        client.setUserName(first.toLowerCase());
        client.setEmail(email);
        details.passwordResetSelection = 1;
        // The panel is answered whether or not the insert succeeded; callers read success or
        // failure from the search page's dialog message.
        browser.click(details, "insertClient");
        return details;
    }

    @Test
    public void createSearchEditDeleteAndExportClients() {
        ClientSearch search = (ClientSearch) browser.page("ClientSearch");
        // Two clients are inserted so the later export can be checked for one kept row (Turing)
        // and one deleted row (Lovelace).
        insertClient(browser, search, "Ada", "Lovelace", "ada@example.com");
        insertClient(browser, search, "Alan", "Turing", "alan@example.com");
        assertEquals(1, clients("userName = 'ada' and lastName = 'Lovelace'").count());

        // "Lov*" matches Lovelace but not Turing, so exactly one row is displayed.
        search.takeValueForKey("Lov*", "lastName");
        browser.click(search, "search");
        assertEquals(1, search.listDG().displayedObjects().count());
        // The single displayed row is selected first, since editClient opens the panel on the
        // search page's selected client.
        search.setAClient((Client) search.listDG().displayedObjects().objectAtIndex(0));
        browser.click(search, "editClient");
        ClientDetails details = details(search);
        details.aClient().setPhone("555-0100");
        details.aClient().customFieldHandler().setValueForCustomField("B-17", 1);
        browser.click(details, "saveChanges");
        assertEquals("The record was updated successfully.", search.dialogMessageObject().message().trim());
        // The qualifier follows the customFields relationship, so it matches only when the saved
        // client carries the string value "B-17".
        assertEquals(1, clients("phone = '555-0100' and customFields.stringValue = 'B-17'").count());

        browser.click(details, "deleteClient");
        // assertNull takes the dialog message as its failure text and checks "" when an error is
        // showing, null otherwise, so it passes only when no error message is shown.
        assertNull(search.dialogMessageObject().message(), search.dialogMessageObject().isShowingErrorMessage() ? "" : null);
        // The row still exists with deleted = 1, so deletion here marks the client rather than
        // removing it.
        assertEquals(1, clients("lastName = 'Lovelace' and deleted = 1").count());

        // Clearing the last-name filter widens the search to all clients before the export, so the
        // export can show Turing, leave out the deleted Lovelace and carry the Badge column.
        search.takeValueForKey(null, "lastName");
        browser.click(search, "search");
        String tsv = TestHost.render(browser.click(search, "makeSpreadsheet"));
        assertTrue(tsv, tsv.contains("Badge") && tsv.contains("Turing") && !tsv.contains("Lovelace"));
    }

    @Test
    public void newClientOptionOpensTheNewClientPanelAndIsRemembered() {
        ClientEditor editor = (ClientEditor) browser.page("ClientEditor");
        // goNewClient switches the editor to the new-client panel; fetching the page again shows
        // the choice is kept for the session.
        browser.click(editor, "goNewClient");
        assertEquals("ClientDetails", editor.componentName());
        assertEquals("ClientDetails", ((ClientEditor) browser.page("ClientEditor")).componentName());
        // Switches back to the search view, so the session does not keep the new-client choice.
        browser.click(editor, "goClientSearch");
    }

    @Test
    public void clientWithoutEmailOrWithTakenEmailIsRefused() {
        ClientSearch search = (ClientSearch) browser.page("ClientSearch");
        // A null email is refused with an error message.
        insertClient(browser, search, "Grace", "Hopper", null);
        assertTrue(search.dialogMessageObject().message(), search.dialogMessageObject().isShowingErrorMessage());
        insertClient(browser, search, "Grace", "Brewster", "grace@example.com");
        // Same address as Brewster's with a capital G; the final count of one Grace shows it is
        // refused, so the duplicate check ignores letter case.
        insertClient(browser, search, "Grace", "Again", "Grace@example.com");
        assertTrue(search.dialogMessageObject().message(), search.dialogMessageObject().isShowingErrorMessage());
        assertEquals(1, clients("firstName = 'Grace'").count());
    }

    @Test
    public void bulkUpdateClients() {
        // Bulk action named "Move to Springfield" that sets city and phone; the NSDictionary pairs
        // the values with the keys by position.
        saveBulkAction("ClientBulkAction", new NSDictionary(new Object[] {"Move to Springfield", "Springfield", "555-0199"},
                new String[] {"name", "city", "phone"}));
        // Local session shadowing the shared field, opened after the bulk action is saved.
        TestHost browser = signIn();
        ClientSearch search = (ClientSearch) browser.page("ClientSearch");
        insertClient(browser, search, "Bulk", "One", "bulk1@example.com");
        insertClient(browser, search, "Bulk", "Two", "bulk2@example.com");
        insertClient(browser, search, "Bulk", "Three", "bulk3@example.com");
        search.takeValueForKey("Bulk", "firstName");
        browser.click(search, "search");
        // Selects One and Two and leaves Three unselected, so the result shows the action touched
        // only selected clients.
        for (Object client : search.listDG().displayedObjects()) {
            ((BulkActionTarget) client).setSelectedForBulkAction(!"Three".equals(((Client) client).lastName()));
        }
        runBulkAction(browser, search, "listDG", "clientsForBulkAction", "Move to Springfield");
        assertEquals(2, clients("firstName = 'Bulk' and city = 'Springfield' and phone = '555-0199'").count());
        // Three was not selected, so its city is still empty.
        assertEquals(1, clients("lastName = 'Three' and city = nil").count());
    }

    /** A bulk change the database refuses (a number too large for its column) resets no password. */
    @Test
    public void refusedBulkChangeResetsNoPassword() {
        EOEditingContext ec = new EOEditingContext();
        Preference preference = (Preference) fetch(ec, "Preference", "preferenceId = 1").objectAtIndex(0);
        // Number-type client field "Seats", the target of the value the database refuses.
        CustomFieldDefinition seats = (CustomFieldDefinition) insert(ec, "CustomFieldDefinition", "type", CustomField.CLIENT_TYPE, "preference", preference,
                "displayOrder", 2, "label", "Seats", "clientVisibility", Permission.EDIT, "techVisibility", Permission.EDIT,
                "dataType", CustomFieldDefinition.NUMBER_TYPE, "deleted", 0, "creationTime", new NSTimestamp());
        // Set for this test only and cleared in finally, so the preference change does not outlast
        // it.
        preference.setEmail("helpdesk@example.com");
        ec.saveChanges();
        try {
            // customFieldsDict maps the Seats field's id to 1e16, and the same action asks for an
            // automatic password reset, so a reset would happen only if the change went through.
            saveBulkAction("ClientBulkAction", new NSDictionary(new Object[] {"Too many seats", new NSMutableDictionary(new BigDecimal("1e16"), seats.id()),
                    ClientBulkAction.AUTOMATIC_PASSWORD_RESET}, new String[] {"name", "customFieldsDict", "passwordResetAttribute"}));
            TestHost browser = signIn();
            ClientSearch search = (ClientSearch) browser.page("ClientSearch");
            insertClient(browser, search, "Seat", "Holder", "seat@example.com");
            // Password read before the bulk action, to compare with the one stored after it.
            String password = ((Client) clients("email = 'seat@example.com'").objectAtIndex(0)).password();
            search.takeValueForKey("Seat", "firstName");
            browser.click(search, "search");
            ((BulkActionTarget) search.listDG().displayedObjects().objectAtIndex(0)).setSelectedForBulkAction(true);
            runBulkAction(browser, search, "listDG", "clientsForBulkAction", "Too many seats");
            // The refusal is reported in the dialog message, which starts its list of failures
            // with "Errors:".
            assertTrue(search.dialogMessageObject().message(), search.dialogMessageObject().message().contains("Errors:"));
            // An unchanged password shows the reset was not applied together with the refused
            // change.
            assertEquals(password, ((Client) clients("email = 'seat@example.com'").objectAtIndex(0)).password());
        } finally {
            // Reuses the editing context that fetched the preference, so this save writes the
            // cleared email.
            preference.setEmail(null);
            ec.saveChanges();
        }
    }

    @Test
    public void importClientsReportingABadRow() throws Exception {
        WOComponent page = browser.page("ClientImport");
        // Rows are built from the page's own template header so their columns line up with what
        // the importer expects.
        String header = templateHeader(page);
        ImporterComponent form = importFile(browser, page, 3, header
                + row(header, "Ivy", "Imported", "ivy", "ivy@example.com", "", "ivy1", "555-0142", "", "")
                + row(header, "Ned", "Imported", "ned", "ned@example.com", "", "ned1", "555-0143", "", "")
                + row(header, "Lou", "Lost", "lou", "lou@example.com", "", "lou1", "555-0144", "", "Nowhere"));
        assertEquals(2, clients("lastName = 'Imported' and phone like '555-014*'").count());
        assertEquals(0, clients("lastName = 'Lost'").count());
        // The error message names the bad value, which ties the report to Lou's row.
        assertTrue(form.dialogMessage.message(), form.dialogMessage.message().contains("Nowhere"));
    }

    @Test
    public void ldapConnectionAndSyncNow() throws Exception {
        InMemoryDirectoryServer directory = startDirectory();
        try {
            // Base entry and people unit come first, because each person entry is placed under
            // them.
            directory.add("dn: dc=company,dc=com", "objectClass: top", "objectClass: domain", "dc: company");
            directory.add("dn: ou=people,dc=company,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
            for (String[] person : new String[][] {{"jdoe", "John", "Doe"}, {"mroe", "Mary", "Roe"}}) {
                directory.add("dn: uid=" + person[0] + ",ou=people,dc=company,dc=com", "objectClass: inetOrgPerson", "uid: " + person[0],
                        "givenName: " + person[1], "sn: " + person[2], "cn: " + person[1] + " " + person[2], "mail: " + person[0] + "@company.com");
            }
            LdapConfigListPanel panel = (LdapConfigListPanel) browser.page("LdapConfigListPanel");
            browser.click(panel, "newLdapConnection");
            // newLdapConnection makes a new connection and selects it in the list, which is how
            // the test gets hold of it.
            LdapConnection connection = (LdapConnection) panel.listDG().selectedObject();
            connection.setFriendlyName("Company directory");
            // The directory listens on a port chosen at start, so it is read back here rather than
            // fixed.
            connection.setPort(directory.getListenPort());
            connection.setMgrUserName("cn=Directory Manager");
            connection.setMgrPassword("secret");
            connection.setDetectSchema(0);
            connection.setIsActiveConnection(true);
            browser.click(panel, "saveAction");
            // sync works on aLdapConnection, so the saved connection is set there before clicking.
            panel.aLdapConnection = connection;
            finish(browser, (WOComponent) browser.click(panel, "sync"));
            // Both directory people have company.com mail, so two synced clients are expected; the
            // dialog message is the failure text.
            assertEquals(panel.dialogMessageObject().message(), 2, clients("email like '*@company.com'").count());

            // Renaming jdoe's surname in the directory lets the second sync show that an existing
            // client is updated from it.
            directory.modify("uid=jdoe,ou=people,dc=company,dc=com", new Modification(ModificationType.REPLACE, "sn", "Doe-Smith"));
            finish(browser, (WOComponent) browser.click(panel, "sync"));
            assertEquals(panel.dialogMessageObject().message(), 1, clients("email = 'jdoe@company.com' and lastName = 'Doe-Smith'").count());
        } finally {
            directory.shutDown(true);
        }
    }

    /** A directory that lacks the chosen DIGEST-MD5 bind, without SSL: the connection is refused, not made with a plain password. */
    @Test
    public void digestBindIsNotDowngradedToAPlainPassword() throws Exception {
        InMemoryDirectoryServer directory = startDirectory();
        try {
            // Inserted but never saved: assertConnection works on the in-memory object, and the
            // in-memory directory only has simple-bind credentials, so DIGEST-MD5 is not offered.
            LdapConnection connection = (LdapConnection) insert(new EOEditingContext(), "LdapConnection", "host", "127.0.0.1",
                    "port", directory.getListenPort(), "baseDN", "dc=company,dc=com", "mgrUserName", "cn=Directory Manager",
                    "mgrPassword", "secret", "authenticationTypeId", LdapConnection.DIGEST_MD5);
            try {
                connection.assertConnection();
                fail("connected with a simple bind");
            } catch (MDSLdapClient.MDSLdapConnectionException e) {
                // The exception names the missing mechanism, which separates this refusal from
                // other connection failures.
                assertTrue(e.getMessage(), e.getMessage().contains("AuthenticationNotSupported"));
            }
        } finally {
            directory.shutDown(true);
        }
    }

    /** An LDAP directory on this machine with the manager account "cn=Directory Manager"/"secret". */
    static InMemoryDirectoryServer startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=company,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system pick a free port, read back with getListenPort; the null socket
        // factory means a plain LDAP listener without SSL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.startListening();
        return directory;
    }
}
