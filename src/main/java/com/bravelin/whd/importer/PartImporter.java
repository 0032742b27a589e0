/*
 * Builds one fixed set of columns that describes a part as a tab-separated row: the part number, a
 * manufacturer looked up by name, a description, two decimal costs, and a last delete column
 * shaped by the current tech's admin flag. That one array feeds both an Importer and a TsvExporter
 * for the "Part" entity, so import and export share one column layout.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.BigDecimalParser;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;

public class PartImporter implements HelpDeskImporter, HelpDeskExporter {
  private Importer _importer;
  private TsvExporter _tsvExporter;

  /**
   * Only currentTech's admin flag shapes these columns, through the delete column keyed on the
   * part number.
   */
  public PartImporter(Preference aPreference, Tech currentTech) {
    // The array order is the column order for both import and export, so reordering or inserting
    // entries changes both.
    ImporterColumn[] cols = new ImporterColumn[] {
      
      // part number string
      new ImporterAttribute("Part Number", true, true, false, StringParser.instance, "number"),
  
      // Manufacturer
      new ImporterRelationship("Manufacturer", true, StringParser.instance, "manufacturer", "Manufacturer", "name", null, null),
  
      // String Parser
      new ImporterAttribute("Description", false, false, false, StringParser.instance, "partDescription"),
      
      //  decimal parser
      new ImporterAttribute("Our Cost", true, false, false, BigDecimalParser.instance, "ourCost"),
      
      //  decimal parser
      new ImporterAttribute("Customer Cost", true, false, false, BigDecimalParser.instance, "customerCost"),
      
      HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("number", currentTech.isAdmin())
    };

    // Both objects share this same array instance, so any change to a column definition affects
    // import and export together.
    _importer = new Importer("Part", cols);
    _tsvExporter = new TsvExporter("Part", cols, "part_export");
  }
  
  
  public TsvExporter exporter() {
    return _tsvExporter;
  }

  public Importer importer() {
    return _importer;
  }
  
  public String templateFilename() {
    return "part_import_template"; 
  }    
}
