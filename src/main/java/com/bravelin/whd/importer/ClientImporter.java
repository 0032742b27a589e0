/*
 * Defines the client import and export columns once in the constructor, and shares the same column
 * array between the importer and the TSV exporter. Whether a user name is required depends on the
 * preference: it is required only when the e-mail attribute is not in use. The same choice decides
 * which attribute the delete column uses to identify clients. Custom client fields come after the
 * fixed columns, and the delete column comes last.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.PasswordParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSMutableArray;

public class ClientImporter implements HelpDeskImporter, HelpDeskExporter {

  private Importer _importer;
  private TsvExporter _tsvExporter;

  /**
   * Everything is built eagerly here, so the preference and the tech's admin status are read once,
   * when the object is constructed.
   */
  public ClientImporter(Preference aPreference, Tech currentTech) {
    // When the preference uses the e-mail attribute, User Name becomes optional and E-Mail labels
    // the delete column instead.
    boolean requireUsername = !aPreference.usingEmailAttribute();
    
    NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
      new ImporterAttribute("First Name", false, false, false, StringParser.instance, "firstName"),
      new ImporterAttribute("Last Name", true, false, false, StringParser.instance, "lastName"),
      new ImporterAttribute("User Name", requireUsername, true, false, StringParser.instance, "userName"),
      new ImporterAttribute("E-Mail", true, true, false, StringParser.instance, "email"),
      new ImporterAttribute("Secondary E-Mail", false, false, false, StringParser.instance, "secondaryEmail"),
      new ImporterAttribute("Password", false, false, false, PasswordParser.instance, "password"),
      new ImporterAttribute("Phone", false, false, false, StringParser.instance, "phone"),
      new ImporterAttribute("Phone 2", false, false, false, StringParser.instance, "phone2"),
      new ImporterRelationship("Location", false, StringParser.instance, "location", "Location", "locationName", null, HelpDeskImportUtils.locationInitializer),
      new ImporterRelationship("Room", false, StringParser.instance, "room", "Room", "roomName", new HelpDeskImportUtils.RoomInLocationLocator(), null),
      new ImporterRelationship("Department", false, StringParser.instance, "department", "Department", "name", null, null),
      new ImporterAttribute("Address", false, false, false, StringParser.instance, "address"),
      new ImporterAttribute("City", false, false, false, StringParser.instance, "city"),
      new ImporterAttribute("State", false, false, false, StringParser.instance, "state"),
      new ImporterAttribute("Zip", false, false, false, StringParser.instance, "zip")
    });
    cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForPreferenceAndType(aPreference, CustomField.CLIENT_TYPE));
    cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute(requireUsername ? "userName" : "email", currentTech.isAdmin()));
    
    // Only one column array is made, so the importer and the exporter work from the same column
    // objects.
    ImporterColumn[] colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);

    _importer = new Importer("Client", colArray);
    _tsvExporter = new TsvExporter("Client", colArray, "client_export");
  }

  public TsvExporter exporter() {
    return _tsvExporter;
  }
  
  public Importer importer() {
    return _importer;
  }
  
  public String templateFilename() {
    return "client_import_template";
  }
}
