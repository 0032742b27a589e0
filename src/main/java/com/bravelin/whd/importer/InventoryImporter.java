/*
 * Imports stock additions as PartAdd records from part number, location and count columns, and
 * exports them with the same columns. For each record, the count column's post-processor fills in
 * the current tech, the location's parts flag and the add date. It then adds the count to the
 * PartLocationPart total for that part and location, first creating that row at zero if the fetch
 * finds none.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.PartAdd;
import com.bravelin.whd.PartLocationPart;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

public class InventoryImporter implements HelpDeskImporter, HelpDeskExporter {
  private Importer _importer;
  private TsvExporter _tsvExporter;
  private Tech _currentTech;
  
  public InventoryImporter(Preference aPreference, Tech aCurrentTech) {
    _currentTech = aCurrentTech;
    // _partAddPostProcessor is already set when this array is built, because instance field
    // initializers run before the constructor body.
    ImporterColumn[] cols = new ImporterColumn[] {

      new ImporterRelationship("Part Number", true, StringParser.instance, "part", "Part", "number", new EOLocator.MandatoryExistenceLocator(), null),
      new ImporterRelationship("Location", true, StringParser.instance, "location", "Location", "locationName", 
        null,
        new HelpDeskImportUtils.LocationInitializerForSubscriberId(aPreference.subscriberId())),
      new ImporterAttribute("Count", true, false, false, IntegerParser.instance, "count", _partAddPostProcessor)
 
    };
    
    _importer = new Importer("PartAdd", cols);
    _tsvExporter = new TsvExporter("PartAdd", cols, "inventory_export");
  }
  
  private ImporterColumnPostProcessor _partAddPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      PartAdd aPartAdd = (PartAdd)baseObject;

      if (aPartAdd != null) {
        Tech localTech = (Tech)EOUtilities.localInstanceOfObject(aPartAdd.editingContext(), _currentTech);
        aPartAdd.setTech(localTech);
        // Flags the location as holding parts.
        aPartAdd.location().setHasParts(new Integer(1));
        // And use this date as the 'add date' for the PartAdd
        aPartAdd.setAddDate(new NSTimestamp());
        
        _updateInventoryWithPartAdd(aPartAdd);
      }

    }
  
    private void _updateInventoryWithPartAdd(PartAdd aPartAdd) {
      // Fetches the running total with the named fetch specification, binding part and
      // partLocation to this addition's part and location.
      EOEditingContext ec = aPartAdd.editingContext();
      NSMutableDictionary bindings = new NSMutableDictionary();
      bindings.setObjectForKey(aPartAdd.part(), "part");
      bindings.setObjectForKey(aPartAdd.location(), "partLocation");
      PartLocationPart aPartLocationPart;
      try {
        aPartLocationPart = (PartLocationPart)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "PartLocationPart", "PartLocationPartToUpdate", bindings);
      }  catch (EOObjectNotAvailableException ex) {
        // No instances of this part/partLocation, so create one.
        aPartLocationPart = new PartLocationPart();
        ec.insertObject(aPartLocationPart);
        aPartLocationPart.setPart(aPartAdd.part());
        aPartLocationPart.setPartLocation(aPartAdd.location());
        // Starts the new row at 0, so the addition below sets its first total.
        aPartLocationPart.setCount(new Integer(0));
      }
      // Example: a stored count of 5 plus an added count of 3 gives 8, and a newly created row
      // gives 3.
      int partCount = aPartLocationPart.count().intValue();
      partCount += aPartAdd.count().intValue();
      aPartLocationPart.setCount(new Integer(partCount));      
    }    
    
  };
  
  public TsvExporter exporter() {
    return _tsvExporter;
  }

  public Importer importer() {
    return _importer;
  }
  
  public String templateFilename() {
    return "inventory_import_template"; 
  }    
}
