/*
 * Drives the vendor, purchase order and parts pages through one TestHost browser against a new
 * database, using JobsTestSupport helpers for fetching, inserting rows, embedding panels and
 * importing files. start() grants two permissions, signs in, and seeds in a single save a printer
 * asset type, manufacturer, model, asset 5001, a vendor and a stock location. Later tests look
 * these seeded rows up by name. Each job saves a good entry and a refused one, then checks the
 * saved rows and the dialog message, and revert() drops a refused unsaved object before the page's
 * context is used again. The import tests check that good rows are stored and that bad ones are
 * named in the importer's message.
 */
package com.bravelin.whd.ui;

import static com.bravelin.whd.ui.JobsTestSupport.*;
import static org.junit.Assert.*;

import com.bravelin.whd.Location;
import com.bravelin.whd.Part;
import com.bravelin.whd.TestHost;
import com.bravelin.whd.Vendor;
import com.webobjects.appserver.WOAssociation;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/** Vendor, purchase order and parts jobs, from the web UI's start, signed in as the admin tech. */
public class PurchasingJobsTest {

    static TestHost browser;

    @BeforeClass
    public static void start() throws Throwable {
        TestHost.startWithNewDatabase("whd_purchasing");
        grantAdmin("allowPOEdit", "allowTechPartEdit");
        browser = signIn();
        EOEditingContext ec = new EOEditingContext();
        // Every seeded row belongs to subscriber 1 with deleted set to 0; all are inserted in one
        // context and committed together by saveChanges().
        EOEnterpriseObject subscriber = (EOEnterpriseObject) fetch(ec, "Subscriber", "id = 1").objectAtIndex(0);
        EOEnterpriseObject type = insert(ec, "AssetType", "assetType", "Printer", "subscriber", subscriber, "deleted", 0);
        EOEnterpriseObject maker = insert(ec, "Manufacturer", "fullName", "Hooli", "name", "Hooli", "subscriber", subscriber, "deleted", 0);
        // The model links the manufacturer and the asset type; asset 5001 uses it, and the line
        // item test finds it by model name.
        EOEnterpriseObject model = insert(ec, "Model", "modelName", "P-1", "manufacturer", maker, "assettype", type, "subscriber", subscriber, "deleted", 0);
        insert(ec, "Asset", "assetNumber", "5001", "model", model, "subscriber", subscriber, "deleted", 0);
        insert(ec, "Vendor", "vendorName", "Supply Co", "subscriber", subscriber, "deleted", 0);
        // The stock location has hasParts set to 1, and the inventory test expects the part
        // additions to be recorded there.
        insert(ec, "Location", "locationName", "Store Room", "hasParts", 1, "subscriber", subscriber, "deleted", 0);
        ec.saveChanges();
    }

    @Test
    public void vendors() {
        VendorEditor vendors = (VendorEditor) browser.page("VendorEditor");
        TestHost.render(vendors);
        VendorDetails details = panel(vendors, "VendorDetails", "listDG");
        // The named vendor saves and the null name is refused, so exactly one vendor with that
        // name and city exists.
        for (String name : new String[] {"Acme Supply", null}) {
            browser.click(vendors, "newVendor");
            vendors.aVendorToEdit.setVendorName(name);
            vendors.aVendorToEdit.takeValueForKey("Leeds", "city");
            browser.click(details, "save");
        }
        assertEquals("You must include a Vendor Name.", vendors.dialogMessageObject().message().trim());
        assertEquals(1, fetch("Vendor", "vendorName = 'Acme Supply' and city = 'Leeds'").count());
    }

    @Test
    public void purchaseOrdersWithLineItemsAttachmentsAndImport() throws Exception {
        PurchaseOrderEditor orders = (PurchaseOrderEditor) browser.page("PurchaseOrderEditor");
        TestHost.render(orders);
        PurchaseOrderComponent form = panel(orders, "PurchaseOrderComponent", "listDG");
        // The same number is saved twice: the first saves and the second is refused as a
        // duplicate.
        for (String number : new String[] {"PO-1", "PO-1"}) {
            browser.click(orders, "newPO");
            orders.aPurchaseOrderToEdit.setPurchaseOrderNumber(number);
            orders.aPurchaseOrderToEdit.setVendor((Vendor) fetch(orders.ec(), "Vendor", "vendorName = 'Supply Co'").objectAtIndex(0));
            orders.aPurchaseOrderToEdit.setInvoiceDate(new NSTimestamp(java.sql.Timestamp.valueOf("2026-03-01 00:00:00")));
            browser.click(form, "save");
        }
        assertEquals("A PO with this number already exists.", orders.dialogMessageObject().message().trim());
        // Reverting drops the refused unsaved order so it is not saved with later changes; the
        // saved PO-1 is then selected for the line items.
        orders.ec().revert();
        orders.listDG().setSelectedObject(fetch(orders.ec(), "PurchaseOrder", "purchaseOrderNumber = 'PO-1'").objectAtIndex(0));

        // editMode is bound to a fixed true, and the other keys map to the order page's own keys.
        LineItem lines = TestHost.embed((LineItem) orders.pageWithName("LineItem"), orders, new NSDictionary(
                new Object[] {"listDG", "ec", "dialogMessageObject", WOAssociation.associationWithValue(Boolean.TRUE), "editingLineItem"},
                new String[] {"detailItemDG", "ec", "dialogMessageObject", "editMode", "editingLineItem"}));
        // One line item carries asset number 5001 and one carries none; both are saved, and the
        // asset gets a purchase date.
        for (String assetNumber : new String[] {"5001", null}) {
            browser.click(lines, "createNewLineItem");
            lines.aPOItemToEdit.takeValueForKey(fetch(orders.ec(), "Model", "modelName = 'P-1'").objectAtIndex(0), "model");
            lines.aAssetNumber = assetNumber;
            browser.click(lines, "insertNewLineItem");
        }
        assertEquals(2, fetch("POItem", "purchaseorder.purchaseOrderNumber = 'PO-1'").count());
        assertNotNull(((EOEnterpriseObject) fetch("Asset", "assetNumber = '5001'").objectAtIndex(0)).valueForKey("purchaseDate"));

        // The click answers the attachment window; the file name and stream set on it are what
        // uploadFile stores, and saving the order keeps the attachment.
        POAttachmentComponent upload = (POAttachmentComponent) browser.click(form, "showAttchmentWindow");
        upload.aFilePath = "quote.txt";
        upload.inputStream = new ByteArrayInputStream("Quote 42".getBytes());
        browser.click(upload, "uploadFile");
        browser.click(form, "save");
        assertEquals(1, fetch("POAttachment", "fileName = 'quote.txt' and purchaseOrder.purchaseOrderNumber = 'PO-1'").count());

        PurchaseOrderImport page = (PurchaseOrderImport) browser.page("PurchaseOrderImport");
        // Three tab-separated rows follow the template header: two name the seeded vendor and one
        // an unknown vendor. PO-1 was given no notes, so the count of 2 covers only the two
        // imported orders, and the unknown vendor must be named in the message.
        ImporterComponent importer = importFile(browser, page, 0, templateHeader(page)
                + "PO-2\tSupply Co\t\t\tfirst\tN\n" + "PO-3\tSupply Co\t\t\tsecond\tN\n" + "PO-4\tNo Such Vendor\t\t\tthird\tN\n");
        assertEquals(2, fetch("PurchaseOrder", "purchaseOrderNumber like 'PO-*' and vendor.vendorName = 'Supply Co' and notes != nil").count());
        assertTrue(importer.dialogMessage.message(), importer.dialogMessage.message().contains("No Such Vendor"));
    }

    @Test
    public void partsCatalogueAndInventory() {
        PartsTabPanel tab = (PartsTabPanel) browser.page("PartsTabPanel");
        PartsList list = TestHost.embed((PartsList) tab.pageWithName("PartsList"), tab, new NSDictionary(
                new Object[] {"listDG", "ec", "searchInitiated", "hideTabs", "dialogMessageObject"},
                new String[] {"listDG", "ec", "searchInitiated", "hideTabs", "dialogMessageObject"}));
        PartDetail detail = panel(list, "PartDetail", "listDG");
        // Two numbered parts save; the null number is refused with the message checked below.
        for (String number : new String[] {"P-100", "P-200", null}) {
            browser.click(list, "newPart");
            list.aPartToEdit.setNumber(number);
            list.aPartToEdit.setPartDescription("Toner " + number);
            list.aPartToEdit.setOurCost(new BigDecimal("12.50"));
            browser.click(detail, "save");
        }
        assertEquals("The Part must have a number", tab.dialogMessageObject().message().trim());
        // Drops the refused part before searching, so only saved parts remain.
        list.ec().revert();

        // The wildcard pattern matches the two saved parts, P-100 and P-200.
        tab.partNumber = "P-*";
        browser.click(tab, "search");
        assertEquals(2, tab.listDG().allObjects().count());
        AddInventory inventory = TestHost.embed((AddInventory) tab.pageWithName("AddInventory"), tab, new NSDictionary(
                new Object[] {"listDG", "ec", "dialogMessageObject"}, new String[] {"listDG", "ec", "dialogMessageObject"}));
        TestHost.render(inventory);
        // Each round puts 5 of P-100 and 3 of the other part at the first listed location. After
        // two rounds the counts are 10 and 6, with 2 parts × 2 rounds = 4 addition records at the
        // stock location.
        for (int round = 0; round < 2; round++) {
            for (Object part : tab.listDG().allObjects()) {
                ((Part) part).addPartLocation = (Location) inventory.partLocationArray.objectAtIndex(0);
                ((Part) part).addPartCount = "P-100".equals(((Part) part).number()) ? 5 : 3;
            }
            browser.click(inventory, "save");
        }
        assertEquals(1, fetch("PartLocationPart", "part.number = 'P-100' and count = 10").count());
        assertEquals(1, fetch("PartLocationPart", "part.number = 'P-200' and count = 6").count());
        assertEquals(4, fetch("PartAdd", "location.locationName = 'Store Room'").count());
        // The spreadsheet action answers a page whose rendered text must hold the part numbers and
        // descriptions.
        String tsv = TestHost.render(browser.click(list, "makeSpreadsheet"));
        assertTrue(tsv, tsv.contains("P-100") && tsv.contains("Toner P-200"));
    }

    @Test
    public void importPartsAndInventoryReportingBadRows() throws Exception {
        ImportParts parts = (ImportParts) browser.page("ImportParts");
        // The third row names a manufacturer that does not exist, so only the two rows with the
        // seeded manufacturer become parts, and the unknown one is named in the message.
        ImporterComponent form = importFile(browser, parts, 0, templateHeader(parts)
                + row(templateHeader(parts), "Q-1", "Hooli", "Drum", "20.00", "30.00")
                + row(templateHeader(parts), "Q-2", "Hooli", "Fuser", "40.00", "55.00")
                + row(templateHeader(parts), "Q-3", "Nobody Inc", "Belt", "5.00", "9.00"));
        assertEquals(2, fetch("Part", "number like 'Q-*' and manufacturer.name = 'Hooli'").count());
        assertTrue(form.dialogMessage.message(), form.dialogMessage.message().contains("Nobody Inc"));

        ImportInventory stock = (ImportInventory) browser.page("ImportInventory");
        // Q-1 was just imported, so its stock of 7 is stored; Q-9 does not exist and must be named
        // in the message.
        form = importFile(browser, stock, 2, templateHeader(stock)
                + row(templateHeader(stock), "Q-1", "Store Room", "7")
                + row(templateHeader(stock), "Q-9", "Store Room", "2"));
        assertEquals(1, fetch("PartLocationPart", "part.number = 'Q-1' and count = 7").count());
        assertTrue(form.dialogMessage.message(), form.dialogMessage.message().contains("Q-9"));
    }
}
