/*
 * Builds an importer and a TSV exporter for PurchaseOrder records from one column list, and hands
 * them out through the HelpDeskImporter and HelpDeskExporter accessors. The preference supplies
 * the date format, and the current tech's admin flag goes to the delete column. So each instance
 * is fixed to the preference and tech it was constructed with.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;

/**
 * Imports and exports purchase orders, keyed by PO number. Both use one column array, so exported
 * files can be imported again.
 */
public class POImporter implements HelpDeskImporter, HelpDeskExporter {

  private Importer _importer;
  private TsvExporter _tsvExporter;

  public POImporter(Preference aPreference, Tech currentTech) {
    // One parser serves both date columns, so order and invoice dates use the same preference
    // format.
    DateParser dateParser = new DateParser(aPreference.dateFormatter());

    // The array order is the column order of both the import and the export file.
    ImporterColumn[] cols = new ImporterColumn[] {
      new ImporterAttribute("PO Number", true, true, false, StringParser.instance, "purchaseOrderNumber"),
      new ImporterRelationship("Vendor", false, StringParser.instance, "vendor", "Vendor", "vendorName", null, null),
      new ImporterAttribute("Order Date", false, false, false, dateParser, "orderDate"),
      new ImporterAttribute("Invoice Date", false, false, false, dateParser, "invoiceDate"),
      new ImporterAttribute("Notes", false, false, false, StringParser.instance, "notes"),
      HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("purchaseOrderNumber", currentTech.isAdmin())
    };

    // The same array goes to both objects, so a change to a column here affects import and export
    // together.
    _importer = new Importer("PurchaseOrder", cols);
    _tsvExporter = new TsvExporter("PurchaseOrder", cols, "po_export");
  }

  public TsvExporter exporter() {
    return _tsvExporter;
  }

  public Importer importer() {
    return _importer;
  }

  public String templateFilename() {
    return "po_import_template";
  }
}
