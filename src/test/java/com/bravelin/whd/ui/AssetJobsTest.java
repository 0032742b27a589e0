/*
 * Drives the asset pages of the web UI through one shared TestHost browser, signed in as the admin
 * tech, against a database created once for the class. Setup grants admin permissions, saves a
 * bulk action named "Attach the manual", and inserts a Server asset type, an Initech manufacturer
 * and a Box 1 model under subscriber 1, which later tests build on. The helpers saveNew, newAsset
 * and saveNewAsset click through list and detail components and read back the dialog message. The
 * tests then check results by fetching stored rows. Because all tests share one database, each
 * uses its own asset numbers and names, so the counts it asserts do not pick up rows from other
 * tests.
 */
package com.bravelin.whd.ui;

import static com.bravelin.whd.ui.JobsTestSupport.*;
import static org.junit.Assert.*;

import com.bravelin.whd.Asset;
import com.bravelin.whd.BulkActionTarget;
import com.bravelin.whd.TestHost;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import org.junit.BeforeClass;
import org.junit.Test;

/** Asset jobs, from the web UI's start, signed in as the admin tech. */
public class AssetJobsTest {

    /**
     * Signed in once in start() and reused by every test and helper.
     */
    static TestHost browser;
    /**
     * The saved bulk action; bulkUpdateAssets attaches a file to it in its own editing context and
     * later runs it by its name.
     */
    static EOEnterpriseObject action;

    @BeforeClass
    public static void start() throws Throwable {
        // Must run first, since every later step reads or writes this database.
        TestHost.startWithNewDatabase("whd_assets");
        // Grants the permission flags these tests exercise: deleting assets, editing models, and
        // creating and editing assets.
        grantAdmin("allowTechAssetDelete", "allowTechModelEdit", "createAsset", "editAsset");
        action = saveBulkAction("AssetBulkAction", new NSDictionary("Attach the manual", "name"));
        browser = signIn();
        EOEditingContext ec = new EOEditingContext();
        // objectAtIndex(0) throws if no subscriber with id 1 exists, so setup depends on the new
        // database holding it.
        EOEnterpriseObject subscriber = (EOEnterpriseObject) fetch(ec, "Subscriber", "id = 1").objectAtIndex(0);
        EOEnterpriseObject type = insert(ec, "AssetType", "assetType", "Server", "subscriber", subscriber, "deleted", 0);
        EOEnterpriseObject maker = insert(ec, "Manufacturer", "fullName", "Initech", "subscriber", subscriber, "deleted", 0);
        // Box 1 links the manufacturer and type above; saveNewAsset, the model-name test and the
        // import rows all refer to it by name.
        insert(ec, "Model", "modelName", "Box 1", "manufacturer", maker, "assettype", type, "subscriber", subscriber, "deleted", 0);
        // One saveChanges commits all three inserts together; until then none of them is in the
        // database.
        ec.saveChanges();
    }

    /** Makes a new item on a setup list page, sets its values, and saves it; answers the page's message. */
    static String saveNew(String page, String newAction, String itemKey, String... keysAndValues) {
        WOComponent list = browser.page(page);
        TestHost.render(list);
        browser.click(list, newAction);
        // After newAction, the list component holds the new unsaved item under itemKey, so values
        // are set on that object directly.
        EOEnterpriseObject item = (EOEnterpriseObject) list.valueForKey(itemKey);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments come in key and value pairs. Keys ending in lengthInDays get an Integer,
            // so "1095" becomes 1095, and other values stay strings. An odd count of arguments
            // throws on i + 1. With no pairs, the item is saved blank.
            item.takeValueForKey(keysAndValues[i].endsWith("lengthInDays") ? Integer.valueOf(keysAndValues[i + 1]) : keysAndValues[i + 1], keysAndValues[i]);
        }
        browser.click(list, "save");
        // The page must be a DetailComponent, or the cast throws; the message is the one left by
        // the save click.
        return ((DetailComponent) list).dialogMessageObject().message();
    }

    @Test
    public void assetSetupLists() {
        saveNew("AssetTypes", "newAssetType", "aAssetTypeToEdit", "assetType", "Laptop");
        saveNew("WarrantyTypes", "newWarrantyType", "aWarrantyTypeToEdit", "warrantyName", "Three years", "lengthInDays", "1095");
        saveNew("LeaseTypesEditor", "newLeaseType", "aLeaseTypeToEdit", "leaseType", "Operating", "lengthInDays", "730");
        saveNew("StatusTypesEditor", "newStatusType", "aAssetStatusTypeToEdit", "name", "In repair");
        // Fetches without an editing context count stored rows, so each assert confirms the save
        // reached the database.
        assertEquals(1, fetch("AssetType", "assetType = 'Laptop'").count());
        assertEquals(1, fetch("WarrantyType", "warrantyName = 'Three years' and lengthInDays = 1095").count());
        assertEquals(1, fetch("LeaseType", "leaseType = 'Operating' and lengthInDays = 730").count());
        assertEquals(1, fetch("AssetStatus", "name = 'In repair'").count());

        AssetPref prefs = (AssetPref) browser.page("AssetPref");
        // The page's preference is taken from the session before it is changed, so saveChanges
        // writes that object.
        prefs.aPreference = ((com.bravelin.whd.Session) prefs.session()).aPreference();
        prefs.aPreference.setAssetNumberIncrement(1);
        browser.click(prefs, "saveChanges");
        assertEquals(1, fetch("Preference", "assetNumberIncrement = 1").count());
    }

    @Test
    public void setupItemsWithoutNameAreRefused() {
        // No values are given, so the asset type is saved without a name; trim drops whitespace
        // around the message.
        assertEquals("You must provide a name for the Asset Type.", saveNew("AssetTypes", "newAssetType", "aAssetTypeToEdit").trim());
        assertEquals("You must provide both Warranty Name and Expiration.",
                saveNew("WarrantyTypes", "newWarrantyType", "aWarrantyTypeToEdit", "warrantyName", "Forever").trim());
        // A warranty with a name but no lengthInDays is not stored at all.
        assertEquals(0, fetch("WarrantyType", "warrantyName = 'Forever'").count());
    }

    @Test
    public void manufacturersAndModels() {
        AllManufacturers list = (AllManufacturers) browser.page("AllManufacturers");
        TestHost.render(list);
        browser.click(list, "newManufacturer");
        list.aManufacturerToEdit.takeValueForKey("Globex", "fullName");
        ManufacturerDetail detail = panel(list, "ManufacturerDetail", "listDG");
        browser.click(detail, "save");
        ModelEditor models = panel(list, "ModelEditor", "listDG");
        for (String name : new String[] {"G-100", "G-200", "G-100"}) {
            browser.click(models, "newModel");
            models.aModelToEdit.takeValueForKey(name, "modelName");
            // The type is fetched in the list's editing context so that the model and its type
            // share one context.
            models.aModelToEdit.takeValueForKey(fetch(list.ec(), "AssetType", "assetType = 'Server'").objectAtIndex(0), "assettype");
            browser.click(models, "save");
        }
        assertEquals("This model name is already in use.", list.dialogMessageObject().message().trim());
        assertEquals(2, fetch("Model", "manufacturer.fullName = 'Globex'").count());
    }

    @Test
    public void modelNameHeldByTwoModelsIsRefused() {
        EOEditingContext ec = new EOEditingContext();
        EOEnterpriseObject box = (EOEnterpriseObject) fetch(ec, "Model", "modelName = 'Box 1'").objectAtIndex(0);
        // Inserts two Box 2 models directly, without the editor, so the name is already held twice
        // before the UI tries a third.
        for (int i = 0; i < 2; i++) {
            insert(ec, "Model", "modelName", "Box 2", "manufacturer", box.valueForKey("manufacturer"), "assettype", box.valueForKey("assettype"),
                    "subscriber", box.valueForKey("subscriber"), "deleted", 0);
        }
        ec.saveChanges();
        AllManufacturers list = (AllManufacturers) browser.page("AllManufacturers");
        TestHost.render(list);
        // Selects Initech so that editManufacturer opens that manufacturer and its models.
        list.aManufacturer = (com.bravelin.whd.Manufacturer) fetch(list.ec(), "Manufacturer", "fullName = 'Initech'").objectAtIndex(0);
        browser.click(list, "editManufacturer");
        ModelEditor models = panel(list, "ModelEditor", "listDG");
        browser.click(models, "newModel");
        models.aModelToEdit.takeValueForKey("Box 2", "modelName");
        models.aModelToEdit.takeValueForKey(fetch(list.ec(), "AssetType", "assetType = 'Server'").objectAtIndex(0), "assettype");
        browser.click(models, "save");
        // The third Box 2 from the editor is not stored, so the count stays at two.
        assertEquals(2, fetch("Model", "modelName = 'Box 2'").count());
    }

    /** Opens a new asset on the search page and answers its basics panel, bound as the templates bind it. */
    static AssetBasics newAsset(AssetSearch search) {
        browser.click(search, "newAsset");
        // The first array holds the values and the second the container's binding names. Each
        // string value names a key on the search page, while hideDetail gets a constant value
        // association.
        AssetContainer container = TestHost.embed((AssetContainer) search.pageWithName("AssetContainer"), search, new NSDictionary(
                new Object[] {"assetDisplayGroup", "dialogMessageObject", "firstView", "editMode", WOAssociation.associationWithValue("hideDetail")},
                new String[] {"detailItemDG", "dialogMessageObject", "firstView", "editMode", "hideDetail"}));
        TestHost.render(container);
        // Binding names and values match one to one here, so the basics panel shares the
        // container's asset, editing context and message object.
        return TestHost.embed((AssetBasics) search.pageWithName("AssetBasics"), container, new NSDictionary(
                new Object[] {"aAsset", "assetModificationHandler", "historyDict", "detailItemDG", "ec", "dialogMessageObject", "selectedAssetType", "firstView"},
                new String[] {"aAsset", "assetModificationHandler", "historyDict", "detailItemDG", "ec", "dialogMessageObject", "selectedAssetType", "firstView"}));
    }

    /** Saves a new asset of the Box 1 model with that number, and as the child of a parent asset if one is named. */
    static String saveNewAsset(AssetSearch search, String number, String parentNumber) {
        AssetBasics basics = newAsset(search);
        basics.aAsset().setAssetNumber(number);
        basics.aAsset().setSerialNumber("SN-" + number);
        // The model is fetched in the panel's own editing context, so the asset and its model
        // share one context.
        basics.aAsset().setModel((com.bravelin.whd.Model) fetch(basics.ec(), "Model", "modelName = 'Box 1'").objectAtIndex(0));
        if (parentNumber != null) {
            // toggleRelation comes before the editor is embedded; that editor's componentAsset is
            // bound to the panel's aAsset.
            browser.click(basics, "toggleRelation");
            ParentChildEditor links = TestHost.embed((ParentChildEditor) search.pageWithName("ParentChildEditor"), basics, new NSDictionary(
                    new Object[] {"aAsset", "assetModificationHandler", "ec", "dialogMessageObject"},
                    new String[] {"componentAsset", "assetModificationHandler", "ec", "dialogMessageObject"}));
            links.aAssetNumber = parentNumber;
            browser.click(links, "insertParentAsset");
        }
        browser.click(basics, "save");
        // The message is read from the search page, which receives the outcome of the save.
        return search.dialogMessageObject().message();
    }

    @Test
    public void assetRecordsSearchAndOutputs() {
        AssetSearch search = (AssetSearch) browser.page("AssetSearch");
        TestHost.render(search);
        assertEquals("The Asset was saved successfully.", saveNewAsset(search, "1001", null).trim());
        saveNewAsset(search, "1002", "1001");
        EOEnterpriseObject child = (EOEnterpriseObject) fetch("Asset", "assetNumber = '1002'").objectAtIndex(0);
        // The parents key path yields an array of numbers; for asset 1002 its first element is
        // 1001.
        assertEquals("1001", ((NSArray) child.valueForKeyPath("parents.assetNumber")).objectAtIndex(0));

        // The range 1001-1002 picks up both assets made above and excludes 2001, which another
        // test saves.
        search.assetNumber = "1001-1002";
        browser.click(search, "assetSearch");
        String tsv = TestHost.render(browser.click(search, "makeSpreadsheet"));
        // The sheet must hold SN-1001 and a tab-bounded "Y" cell just before 1001, and it must not
        // contain 2001 from the range.
        assertTrue(tsv, tsv.contains("SN-1001") && tsv.contains("\tY\t1001\t") && !tsv.contains("2001"));
        AssetReport report = (AssetReport) browser.click(search, "makeReport");
        assertEquals(2, report.assetDG.allObjects().count());
        // Starting a ticket from the results lands on a Menubar whose selected tab index is 2.
        assertEquals(2, ((Menubar) browser.click(search, "newTicket")).selectedTabIndex);
    }

    @Test
    public void duplicateAssetNumberIsRefused() {
        AssetSearch search = (AssetSearch) browser.page("AssetSearch");
        TestHost.render(search);
        saveNewAsset(search, "2001", null);
        // A second save of 2001 is refused with this message, and the count stays at one.
        assertEquals("This Asset Number is already in use.", saveNewAsset(search, "2001", null).trim());
        assertEquals(1, fetch("Asset", "assetNumber = '2001'").count());
    }

    @Test
    public void bulkUpdateAssets() throws Exception {
        AssetAttachmentUpload upload = (AssetAttachmentUpload) browser.page("AssetAttachmentUpload");
        // The upload uses the action's editing context, so the saveChanges below stores the
        // attachment along with it.
        upload.setEc(action.editingContext());
        upload.setAssetBulkAction((com.bravelin.whd.AssetBulkAction) action);
        upload.setDefaultAction(true);
        upload.aFilePath = "manual.txt";
        upload.inputStream = new java.io.ByteArrayInputStream("Read me first.".getBytes());
        browser.click(upload, "uploadFile");
        action.editingContext().saveChanges();

        AssetSearch search = (AssetSearch) browser.page("AssetSearch");
        TestHost.render(search);
        for (String number : new String[] {"3001", "3002", "3003"}) {
            saveNewAsset(search, number, null);
        }
        search.assetNumber = "3001-3003";
        browser.click(search, "assetSearch");
        // Marks 3001 and 3002 for the bulk action and leaves 3003 unmarked.
        for (Object asset : search.assetDisplayGroup.displayedObjects()) {
            ((BulkActionTarget) asset).setSelectedForBulkAction(!"3003".equals(((Asset) asset).assetNumber()));
        }
        runBulkAction(browser, search, "assetDisplayGroup", "assetsForBulkAction", "Attach the manual");
        // Only the two marked assets get manual.txt, and 3003 gets none.
        assertEquals(2, fetch("Asset", "genericAttachments.fileName = 'manual.txt'").count());
        assertEquals(0, fetch("Asset", "assetNumber = '3003' and genericAttachments.fileName = 'manual.txt'").count());
    }

    @Test
    public void importAssetsReportingABadRow() throws Exception {
        WOComponent page = browser.page("AssetImport");
        // Each row is built against this header, so the values fall under the template's columns.
        String header = templateHeader(page);
        // The third row carries an extra value, "Atlantis", in a later column. That row is
        // expected to fail while the first two import.
        ImporterComponent form = importFile(browser, page, 0, header
                + row(header, "4001", "Server", "Initech", "Box 1", "", "", "SN-4001")
                + row(header, "4002", "Server", "Initech", "Box 1", "", "", "SN-4002")
                + row(header, "4003", "Server", "Initech", "Box 1", "", "", "SN-4003", "", "", "", "Atlantis"));
        // The like pattern matches all three serials, but only SN-4001 and SN-4002 are stored.
        assertEquals(2, fetch("Asset", "serialNumber like 'SN-400*'").count());
        // The form's message names the bad value, so the failing row can be found.
        assertTrue(form.dialogMessage.message(), form.dialogMessage.message().contains("Atlantis"));
    }
}
