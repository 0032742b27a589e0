package com.bravelin.whd.ui;

import static org.junit.Assert.assertEquals;

import com.bravelin.whd.TestHost;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

import java.nio.charset.StandardCharsets;

/** What the client, asset and purchasing job tests share: signing in, fetching, importing, bulk actions. */
final class JobsTestSupport {

    /** Gives the admin tech permissions, as the tech editor would. */
    static void grantAdmin(String... permissions) {
        EOEditingContext ec = new EOEditingContext();
        EOEnterpriseObject admin = (EOEnterpriseObject) fetch(ec, "Tech", "userName = 'admin'").objectAtIndex(0);
        for (String permission : permissions) {
            admin.takeValueForKey(1, permission);
        }
        ec.saveChanges();
    }

    /** A browser signed in as the admin tech through Main. */
    static TestHost signIn() {
        TestHost browser = new TestHost();
        assertEquals("Menubar", browser.signIn("admin", "admin").getClass().getSimpleName());
        return browser;
    }

    /** A new record with those values, for a job that needs it (made as its own setup page would). */
    static EOEnterpriseObject insert(EOEditingContext ec, String entity, Object... keysAndValues) {
        EOEnterpriseObject object = EOUtilities.createAndInsertInstance(ec, entity);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.takeValueForKey(keysAndValues[i + 1], (String) keysAndValues[i]);
        }
        return object;
    }

    static NSArray fetch(EOEditingContext ec, String entity, String qualifier, Object... values) {
        return ec.objectsWithFetchSpecification(new EOFetchSpecification(entity,
                EOQualifier.qualifierWithQualifierFormat(qualifier, values.length == 0 ? null : new NSArray(values)), null));
    }

    /** The rows of the entity that match, fetched in a new editing context. */
    static NSArray fetch(String entity, String qualifier, Object... values) {
        return fetch(new EOEditingContext(), entity, qualifier, values);
    }

    /** Runs a long response page to its end, as the browser's refreshes would; answers the page it ends on. */
    static WOComponent finish(TestHost browser, WOComponent page) throws InterruptedException {
        TestHost.render(page);
        WOComponent next = page;
        for (int i = 0; i < 600 && next == page; i++) {
            Thread.sleep(100);
            next = (WOComponent) browser.click(page, "refresh");
        }
        return next;
    }

    /** A panel of the page, bound to the page's display group as the page's template binds it. */
    @SuppressWarnings("unchecked")
    static <T extends WOComponent> T panel(WOComponent page, String name, String detailItemDG) {
        return (T) TestHost.embed(page.pageWithName(name), page, new NSDictionary(
                new Object[] {detailItemDG, "ec", "dialogMessageObject", WOAssociation.associationWithValue("hideDetail"), WOAssociation.associationWithValue(Boolean.TRUE)},
                new String[] {"detailItemDG", "ec", "dialogMessageObject", "hideDetail", "editMode"}));
    }

    /**
     * Uploads the TSV text to the importer form of the page (bound as its template binds it) and imports it,
     * matching rows to records by the importer's column of that index.
     */
    static ImporterComponent importFile(TestHost browser, WOComponent page, int syncColumn, String tsv) throws InterruptedException {
        TestHost.render(page);
        ImporterComponent form = TestHost.embed((ImporterComponent) page.pageWithName("ImporterComponent"), page,
                new NSDictionary(new Object[] {"helpDeskImporter", "dialogMessageObject"}, new String[] {"helpDeskImporter", "dialogMessage"}));
        TestHost.render(form);
        form.syncKeyIndex = syncColumn;
        form.aFileContents = new NSData(tsv.getBytes(StandardCharsets.UTF_8));
        finish(browser, (WOComponent) browser.click(form, "importFile"));
        return form;
    }

    /** The header row of the import template of the page's importer. */
    static String templateHeader(WOComponent page) {
        TestHost.render(page);
        return ((HelpDeskImporter) page.valueForKey("helpDeskImporter")).importer().header('\t');
    }

    /** A bulk action for the selector: made and saved as the (absent) bulk action editor would. */
    static EOEnterpriseObject saveBulkAction(String entity, NSDictionary values) {
        EOEditingContext ec = new EOEditingContext();
        EOEnterpriseObject tech = (EOEnterpriseObject) fetch(ec, "Tech", "userName = 'admin'").objectAtIndex(0);
        EOEnterpriseObject action = EOUtilities.createAndInsertInstance(ec, entity);
        action.takeValueForKey(tech.valueForKey("subscriber"), "subscriber");
        action.takeValueForKey(tech, "bulkActionCreator");
        for (Object key : values.allKeys()) {
            action.takeValueForKey(values.objectForKey(key), (String) key);
        }
        ec.saveChanges();
        return action;
    }

    /** Runs the bulk action of that name, through the list page's bulk action selector, on the checked items. */
    static void runBulkAction(TestHost browser, ListComponent page, String displayGroup, String entitiesForBulkActionKey, String name) {
        BulkActionSelector selector = TestHost.embed((BulkActionSelector) page.pageWithName("BulkActionSelector"), page, new NSDictionary(
                new Object[] {"ec", "dialogMessageObject", displayGroup + ".displayedObjects", displayGroup + ".allObjects", "bulkActionDG", entitiesForBulkActionKey},
                new String[] {"ec", "dialogMessageObject", "displayedEntities", "allEntities", "bulkActionDG", "entitiesForBulkAction"}));
        TestHost.render(page);
        WODisplayGroup actions = (WODisplayGroup) page.valueForKey("bulkActionDG");
        for (Object action : actions.allObjects()) {
            if (name.equals(((EOEnterpriseObject) action).valueForKey("name"))) {
                actions.setSelectedObject(action);
            }
        }
        browser.click(selector, "performBulkActionOnCheckedItems");
    }

    /** A data row of the template: the values for its first columns, the rest left blank. */
    static String row(String header, String... values) {
        String[] cells = new String[header.trim().split("\t").length - 1];
        java.util.Arrays.fill(cells, "");
        System.arraycopy(values, 0, cells, 0, values.length);
        return String.join("\t", cells) + "\n";
    }
}
