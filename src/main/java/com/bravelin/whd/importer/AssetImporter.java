/*
 * Defines the import and export columns for assets and adds the extra logic that column mapping
 * alone cannot express. _cols builds the column list: plain attributes, lookups of related
 * records, the preference's custom asset fields and a delete column. Several columns carry post
 * processors. These record history against the current tech, link the asset to a purchase order
 * line item, default the parent flag, and rebuild parent/child links from the "Related Asset Sync
 * Keys" text. importer() and exporter() each build their own column array once and cache it.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.BooleanIntegerParser;
import com.bravelin.util.importer.CurrencyParser;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.KeyPathFormattingParser;
import com.bravelin.util.importer.ObjectParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.util.importer.TsvExporter;
import com.bravelin.whd.Asset;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.POItem;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PurchaseOrder;
import com.bravelin.whd.Tech;
import com.bravelin.whd.Vendor;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class AssetImporter extends ClientSyncingHelpDeskImporter implements HelpDeskExporter {
  private static Logger _logger = LoggerUtils.getLogger(AssetImporter.class);

  private static final String _PO_NUMBER_HEADER = "PO Number";
  private static final String _COST_HEADER = "Cost";
  private static final String _VENDOR_HEADER = "Vendor";

  private Importer _importer;
  private Tech _currentTech;
  private CurrencyParser _currencyParser;
  private TsvExporter _tsvExporter;
  
  /**
   * Runs for the Cost column and reads the parsed PO Number, Cost and Vendor values of the current
   * record from the record cache, keyed by their headers. The values combine as follows. With
   * ignoreBlanks, a blank PO Number falls back to the asset's current purchase order. If there is
   * still no order, Cost and Vendor must both be blank. In that case the line item is detached,
   * but only when blanks are not ignored.
   */
  private ImporterColumnPostProcessor _poPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      Asset aAsset = (Asset)baseObject;
      PurchaseOrder po = (PurchaseOrder)context.recordCacheObjectForKey(_PO_NUMBER_HEADER);
      BigDecimal cost = (BigDecimal)context.recordCacheObjectForKey(_COST_HEADER);
      Vendor vendor = (Vendor)context.recordCacheObjectForKey(_VENDOR_HEADER);

      // With blanks ignored, a blank PO Number means "keep the current order", so Cost and Vendor
      // can still update the existing link.
      if (context.ignoreBlanks() && (po == null)) {
        po = aAsset.purchaseorder();
      }

      if (po == null) {
        if ((cost == null) && (vendor == null)) {
          if (!context.ignoreBlanks()) {
            // Both sides of the asset/line item link are cleared so that neither object keeps a
            // one-sided reference.
            if (aAsset.poItem() != null) {
              aAsset.poItem().setAsset(null);
              aAsset.setPoItem(null);
            }
          }
          return;
        }
        String msg = "Since PO Number is blank";
        if (context.ignoreBlanks()) {
          msg += " and asset currently has no associated purchase order";
        }
        msg += ", Vendor and Cost must also be blank.";
        throw new ImporterException(msg);
      }
      else { // purchase order specified
        _setAssetPoItemRelationship(aAsset, po);

        // A blank cost clears the line item price unless blanks are ignored. For example, Cost
        // blank with ignoreBlanks false sets the price to null.
        if ((cost != null) || (!context.ignoreBlanks())) {
          aAsset.poItem().setPrice(cost);
        }

        // Vendors are compared by vendorId, and the check only applies when both the row and the
        // order name a vendor.
        if ((vendor != null) && (aAsset.purchaseorder().vendor() != null) && (!aAsset.purchaseorder().vendor().vendorId().equals(vendor.vendorId()))) {
          throw new ImporterException("If specified, the vendor must match that of the purchase order.");
        }
      }
    }

    // Keeps the asset's current line item if its model equals the asset's model. Otherwise it
    // detaches that item and takes the first line item of po whose model matches and which is
    // either free or already holds an asset with this asset number. An existing item with a
    // matching model is kept even if it belongs to a different order than po.
    private void _setAssetPoItemRelationship(Asset anAsset, PurchaseOrder po) throws ImporterException {
      boolean assetHasValidPoItem = ((anAsset.poItem() != null) && MDSUtils.eoEqualsEo(anAsset.model(), anAsset.poItem().model()));
      if (!assetHasValidPoItem) {
        if (anAsset.poItem() != null) {
          _logger.debug("Removing poItem for model '" + anAsset.poItem().model().modelName() + "' from asset...");
          anAsset.poItem().setAsset(null);
          anAsset.setPoItem(null);
        }

        Enumeration enumeration = po.poItems().objectEnumerator();
        boolean found = false;
        _logger.debug("Searching through " + po.poItems().count() + " line items of PO " + po.purchaseOrderNumber() + " for model '" + anAsset.model().modelName() + "...");

        while (!found && enumeration.hasMoreElements()) {
          POItem item = (POItem)enumeration.nextElement();
          _logger.debug("  Found line item for model '" + ((item.model() == null) ? "null" : item.model().modelName()) + "'. Current asset for line item = " + ((item.asset() == null) ? "null" : item.asset().assetNumber()));

          // A line item already tied to another asset is skipped. This means a PO with two line
          // items for the same model can supply at most two assets of that model.
          if (MDSUtils.eoEqualsEo(anAsset.model(), item.model()) && ((item.asset() == null) || anAsset.assetNumber().equals(item.asset().assetNumber()))) {
            _logger.debug("    Matches!");
            anAsset.setPoItem(item);
            item.setAsset(anAsset);
            found = true;
          }
        }

        // At this point any earlier line item has already been detached, so the exception leaves
        // the asset with no line item at all.
        if (!found) {
          _logger.debug("Asset model = " + ((anAsset.model() == null) ? "null" : anAsset.model().modelName()) + " po model = " + ((anAsset.poItem() == null) ? "null" : anAsset.poItem().model().modelName()));
          throw new ImporterException("Purchase order " + po.purchaseOrderNumber() + " contains no line items for model '" + anAsset.model().modelName() + "' that have not already been associated with an asset.");
        }
      }
    }
  };

  /**
   * Fills in a parent flag when the row left it blank. A null isParent becomes 1, while a value
   * parsed from "Child Asset? (Y/N)" that is not 1 is left as it is.
   */
  private ImporterColumnPostProcessor _isParentPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      Asset anAsset = (Asset)baseObject;
      _logger.debug("AssetImporter._isParentPostProcessor(): Asset = '" + anAsset.assetNumber() + "', anAsset.isParent = " + anAsset.isParent());
      if ((anAsset.isParent() == null) || (new Integer(1).equals(anAsset.isParent()))) {
        _logger.debug("  anAsset.isParent == null. Setting to 1...");
        anAsset.setIsParent(new Integer(1));
      }
    }
  };
  
  /**
   * Handles the "Related Asset Sync Keys" column. On import, parse returns the raw text unchanged,
   * and _parentChildAssetNumbersPostProcessor later splits it.
   */
  private ObjectParser _relatedAssetsParser = new ObjectParser() {
    public Object parse(String data) throws ImporterException {
      return data;
    }

    // On export, a parent lists its children and a child lists its parents. For example, a parent
    // with children A1 and A2 gives "A1;A2". A related asset with the same parent flag is logged
    // and left out, so the export never writes a link that import would reject.
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
      Asset anAsset = (Asset)rootObject;
      String relatedAssetNumbersStr = "";
      NSArray relatedAssets = anAsset.isParentBoolean() ? anAsset.children() : anAsset.parents();
      if (relatedAssets != null) {
        NSMutableArray cleanedRelatedAssets = new NSMutableArray();

        Enumeration enumeration = relatedAssets.objectEnumerator();
        while (enumeration.hasMoreElements()) {
          Asset relatedAsset = (Asset)enumeration.nextElement();
          if (anAsset.isParentBoolean() == relatedAsset.isParentBoolean()) {
            _logger.warn(((anAsset.isParentBoolean()) ? "Parent" : "Child") + " asset '" + anAsset.assetNumber() + "'" + 
                                " is invalidly related to another " + ((anAsset.isParentBoolean()) ? "parent" : "child") + " asset ('" + relatedAsset.assetNumber() + "'). Relationship will not be included in the export.");
          }
          else {
            cleanedRelatedAssets.addObject(relatedAsset);
          }
        }
        relatedAssetNumbersStr = ((NSArray)cleanedRelatedAssets.valueForKey("assetNumber")).componentsJoinedByString(";");
      }
      return relatedAssetNumbersStr;
    }
  };
  
  /**
   * Adds a history entry for each imported asset, attributed to the tech passed to the
   * constructor.
   */
  private ImporterColumnPostProcessor _assetNumberPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      Asset anAsset = (Asset)baseObject;
      if (anAsset != null) {
        // The tech is brought into the asset's editing context, because the history entry relates
        // two objects that must share one context.
        Tech localTech = (Tech)EOUtilities.localInstanceOfObject(anAsset.editingContext(), _currentTech);
        // A null assetId is taken to mean that the asset has not been saved yet, so the row
        // created it rather than synchronizing an existing one.
        if (anAsset.assetId() == null) {
          anAsset.createHistoryEntry("Created by import", localTech);
        }
        else {
          anAsset.createHistoryEntry("Synchronized by import", localTech);
        }
      }
    }
  };
  
  /**
   * Replaces the asset's whole children set (for a parent) or parents set (for a child) with the
   * assets named in the column. A related asset that is left out of the list is therefore
   * unlinked.
   */
  private ImporterColumnPostProcessor _parentChildAssetNumbersPostProcessor = new ImporterColumnPostProcessor() {
    public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
      // If the column was ignored for this record, the existing relationships stay as they are.
      if (context.colWasIgnored()) {
        return;
      }
      Asset anAsset = (Asset)baseObject;
      if (anAsset != null) {
        String assetNumbersStr = (String)context.recordCacheObjectForKey(col.name);
        
        NSArray assetNumbers = MDSUtils.parseValuesFromDelimitedString(assetNumbersStr, null);
        
        // A parent may list no related assets, which clears its children. A child must name at
        // least one parent.
        if ((assetNumbers.count() == 0) && !anAsset.isParentBoolean()) {
          throw new ImporterException("Child asset must provide at least one parent asset.");
        }
        
        NSMutableArray newRelatedAssets = new NSMutableArray();
        Enumeration enumeration = assetNumbers.objectEnumerator();
        while (enumeration.hasMoreElements()) {
          String assetNumberStr = (String)enumeration.nextElement();
          // The self-reference check trims the name and ignores case. So " a100 " on asset "A100"
          // is rejected.
          if (assetNumberStr.trim().equalsIgnoreCase(anAsset.assetNumber())) {
            throw new ImporterException("Asset '" + assetNumberStr + "' may not be included in its own list of related assets ('" + assetNumbersStr + "').");
          }
          _logger.debug("Looking up related asset '" + assetNumberStr + "'...");

          // Related assets are resolved only through the context's base object cache, keyed by
          // sync key. An asset missing from that cache fails the row even if it exists elsewhere.
          Asset relatedAsset = (Asset)context.baseObjectForKey(assetNumberStr);
          if (relatedAsset == null) {
            NSDictionary cache = context.baseObjectCache();
            _logger.debug("Cached base objects: " + cache.allKeys());
            throw new ImporterException("Could not find " + (anAsset.isParentBoolean() ? "child" : "parent") + " asset '" + assetNumberStr + "'.");
          }
          // The related asset is moved into the changes editing context before it is linked, so
          // that both ends of the relationship share a context.
          relatedAsset = (Asset)MDSUtils.localInstanceOfObject(context.changesEc(), relatedAsset);
          
          _logger.debug("Found asset '" + relatedAsset.assetNumber() + "'. Setting relationship.");
          // Links may only join a parent to a child. For example, a parent that lists another
          // parent is rejected.
          if (anAsset.isParentBoolean() == relatedAsset.isParentBoolean()) {
            String relationship = ((anAsset.isParentBoolean()) ? "parent" : "child");
            throw new ImporterException("Asset '" + relatedAsset.assetNumber() + "' is itself a " + relationship + " asset, so it cannot be made a " + relationship + " of asset '" + anAsset.assetNumber() + "'.");
          }
          newRelatedAssets.addObject(relatedAsset);
        }

        if (anAsset.isParentBoolean()) {
          anAsset.setChildren(newRelatedAssets);
        }
        else {
          anAsset.setParents(newRelatedAssets);
        }
      }
    }
  };
   
  /**
   * The currency parser uses the preference's presentation currency format, and the Cost column
   * uses it to read and write prices.
   */
  public AssetImporter(Preference aPreference, Tech currentTech) {
    super(aPreference, "clients", true);
    _currentTech = currentTech;
    _currencyParser = new CurrencyParser(aPreference.presentationCurrencyFormatter());
  }

  /**
   * Builds a new column array on each call, using the preference's date format and custom asset
   * fields. The delete column identifies assets by assetNumber, and whether the current tech is an
   * admin is passed to it.
   */
  private ImporterColumn[] _cols() {
    DateParser dateParser = new DateParser(preference().dateFormatter());

    NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
      new ImporterAttribute("Asset Number", true, true, false, StringParser.instance, "assetNumber", _assetNumberPostProcessor),
      new ImporterRelationship("Asset Type", true, new KeyPathFormattingParser("model.assettype.assetType"), null, "AssetType", "assetType", null, null),
      new ImporterRelationship("Manufacturer", true, new KeyPathFormattingParser("model.manufacturer.name"), null, "Manufacturer", "name", null, HelpDeskImportUtils.manufacturerInitializer),
      new ImporterRelationship("Model", true, StringParser.instance, "model", "Model", "modelName", new HelpDeskImportUtils.ModelOfManufacturerLocator(), null),
      new ImporterAttribute("Version", false, false, false, StringParser.instance, "version"),
      new ImporterRelationship("Status", false, StringParser.instance, "assetstatus", "AssetStatus", "name", null, null),
      new ImporterAttribute("Serial Number", false, true, false, StringParser.instance, "serialNumber"),
      new ImporterAttribute("IP Address", false, false, false, StringParser.instance, "networkAddress"),
      new ImporterAttribute("Network Name", false, false, false, StringParser.instance, "networkName"),
      new ImporterAttribute("MAC Address", false, false, false, StringParser.instance, "macAddress"),
      new ImporterRelationship("Location", false, StringParser.instance, "location", "Location", "locationName", null, HelpDeskImportUtils.locationInitializer),
      new ImporterRelationship("Room", false, StringParser.instance, "room", "Room", "roomName", new HelpDeskImportUtils.RoomInLocationLocator(), null),
      new ImporterRelationship("Department", false, StringParser.instance, "department", "Department", "name", null, null),
      clientRelationship(),
      new ImporterAttribute("Purchase Date", false, false, false, dateParser, "purchaseDate"),
      new ImporterRelationship(_PO_NUMBER_HEADER, false, new KeyPathFormattingParser("poItem.purchaseorder.purchaseOrderNumber"), null, "PurchaseOrder", "purchaseOrderNumber", new EOLocator.MandatoryExistenceLocator(), null),
      new ImporterRelationship(_VENDOR_HEADER, false, new KeyPathFormattingParser("poItem.purchaseorder.vendor.vendorName"), null, "Vendor", "vendorName", null, null),
      new ImporterAttribute(_COST_HEADER, false, false, false, new KeyPathFormattingParser("poItem.price", _currencyParser), null, _poPostProcessor),
      new ImporterAttribute("Audit Date", false, false, false, dateParser, "auditDate"),
      new ImporterAttribute("Service Contract? (Y/N)", false, false, false, BooleanIntegerParser.instance, "serviceContract"),
      new ImporterAttribute("Notes", false, false, false, StringParser.instance, "notes"),
      new ImporterRelationship("Warranty Type", false, StringParser.instance, "warrantyType", "WarrantyType", "warrantyName", null, HelpDeskImportUtils.warrantyTypeInitializer),
      new ImporterAttribute("Child Asset? (Y/N)", false, false, false, BooleanIntegerParser.negateInstance, "isParent", _isParentPostProcessor),
      new ImporterAttribute("Related Asset Sync Keys", false, false, false, _relatedAssetsParser, null, _parentChildAssetNumbersPostProcessor),
      new ImporterAttribute("Multi-Install? (Y/N, child assets only)", false, false, false, BooleanIntegerParser.instance, "isMultiInstall"),
      new ImporterAttribute("Install Count (child assets only)", false, false, false, IntegerParser.instance, "multiInstallCount")
    });
    // Custom asset fields come after the fixed columns, and the delete column comes last.
    cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForPreferenceAndType(preference(), CustomField.ASSET_TYPE));
    cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("assetNumber", _currentTech.isAdmin()));

    return ImporterUtils.importerColumnArrayFromNSArray(cols);
  }

  /**
   * The column set is built on the first call and reused afterwards. Later changes to the
   * preference therefore do not reach this importer.
   */
  public Importer importer() {
    if (_importer == null) {
      _importer = new Importer("Asset", _cols());
      _logger.debug("Creating new Asset importer...");
    }
    
    return _importer;
  }

  /**
   * Builds its own column array, separate from importer(), although the parser and post processor
   * fields are shared between the two.
   */
  public TsvExporter exporter() {
    if (_tsvExporter == null) {
      _tsvExporter = new TsvExporter("Asset", _cols(), "asset_export");
    }
    return _tsvExporter;
  }

  public String templateFilename() {
    return "asset_import_template";
  }
}
