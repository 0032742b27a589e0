/*
 * Per-field permission record for asset attributes: each attribute key stores a Number read back
 * with a fallback to the inherited EDIT constant, so an unset field behaves as EDIT.
 * validateRequiredFields builds the list of asset attribute names to check, adding room only when
 * the first linked Preference enables rooms, and hands it with the user, asset and translation
 * dictionary to the inherited validateRequiredFields. friendlyNameDictionary lazily builds and
 * caches a map from attribute keys to display labels, which friendlyNameForAttributeName looks up.
 * preference() supplies both the rooms switch and the assetNumber fallback, so those paths need a
 * non-empty preferences relationship.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Roles have attributes called AssetPermissions that regulate who can edit which fields, not edit which fields, and who can just view which fields.
 */
public class AssetPermission extends Permission {

    /**
     * Per-instance cache of the attribute-to-label map; null until friendlyNameDictionary first
     * runs, then kept for the life of this object since nothing here clears it.
     */
    private NSDictionary _friendlyNameDictionary;

    /**
     * Returns a dictionary mapping asset attribute names to user-friendly labels. The dictionary is created the first time this method is called and
     * re-used for subsequent invocations.
     */
    public NSDictionary friendlyNameDictionary() {

        // The map is built only when the cache is empty, so every later call returns the same
        // dictionary instance rather than a new one.
        if (_friendlyNameDictionary == null) {

            NSMutableDictionary assetAttrLabelDict = new NSMutableDictionary();

            // NSMutableDictionary.setObjectForKey takes the value first and the key second, so
            // each line maps an attribute key such as "department" to its label "Department".
            assetAttrLabelDict.setObjectForKey("Department", "department");
            assetAttrLabelDict.setObjectForKey("Asset Number", "assetNumber");
            assetAttrLabelDict.setObjectForKey("Model", "model");
            assetAttrLabelDict.setObjectForKey("Location", "location");
            assetAttrLabelDict.setObjectForKey("Room", "room");
            assetAttrLabelDict.setObjectForKey("Asset Status", "assetstatus");
            assetAttrLabelDict.setObjectForKey("Serial Number", "serialNumber");
            assetAttrLabelDict.setObjectForKey("Version", "version");
            assetAttrLabelDict.setObjectForKey("Network Address", "networkAddress");
            assetAttrLabelDict.setObjectForKey("Network Name", "networkName");
            assetAttrLabelDict.setObjectForKey("MAC Address", "macAddress");
            assetAttrLabelDict.setObjectForKey("Purchase Order", "purchaseorder");
            assetAttrLabelDict.setObjectForKey("Purchase Date", "purchaseDate");
            assetAttrLabelDict.setObjectForKey("Warranty Type", "warrantyType");
            assetAttrLabelDict.setObjectForKey("Audit Date", "auditDate");
            assetAttrLabelDict.setObjectForKey("Clients", "clients");
            // The isParent key is labelled "Relation", and purchaseorder, clients and isParent
            // have labels here although validateRequiredFields never lists them.
            assetAttrLabelDict.setObjectForKey("Relation", "isParent");
            assetAttrLabelDict.setObjectForKey("Notes", "notes");

            // The cache is assigned only once all 18 entries have been added.
            _friendlyNameDictionary = assetAttrLabelDict;
        }

        return _friendlyNameDictionary;
    }

    /**
     * Given the name (as a string) of an asset attribute, returns the user-friendly name that corresponds to this attribute.
     */
    protected String friendlyNameForAttributeName(String attrName) {

        // Goes through friendlyNameDictionary so the map is built on demand even if this is the
        // first lookup.
        NSDictionary assetAttrLabelDict = friendlyNameDictionary();
        String friendlyName = attrName;

        try {

            // The lookup result replaces the attrName default; for example "macAddress" yields
            // "MAC Address" and "isParent" yields "Relation".
            friendlyName = (String) assetAttrLabelDict.objectForKey(attrName);

        } catch (NSKeyValueCoding.UnknownKeyException exception) {
        }

        return friendlyName;
    }

    /**
     * Validates that all 'required' attributes in the given asset are not null, and are not marked as 'hidden' or 'read-only' from the point of view of this
     * AssetPermission record. Throws an exception if any such attribute is marked required.
     */
    public void validateRequiredFields(HelpdeskUser aUser, EOEnterpriseObject anAsset, NSDictionary translationDict)
            throws RequiredAttributeNotProvidedException {

        // Asset attribute names to validate; room only when rooms are in use.
        NSMutableArray attributeNamesToValidate = new NSMutableArray(new String[] { 
        		"assetNumber",
                "model", 
                "location", 
                "department", 
                "assetstatus", 
                "serialNumber",
                "version", 
                "networkAddress", 
                "networkName", 
                "macAddress",
                "purchaseDate", 
                "warrantyType", 
                "auditDate", 
                "notes" 
        	});
        
        // useRooms must come back as an Integer equal to 1; a null, any other number, or a 1 held
        // in another Number type leaves room out of the list, because Integer.equals needs an
        // Integer argument.
        if (new Integer(1).equals(preference().useRooms())) {
        	attributeNamesToValidate.addObject("room");
        }


        // Pass the array of attribute names we'd like to validate
        // up to our parent to do the real heavy lifting.
        super.validateRequiredFields(aUser, attributeNamesToValidate, anAsset, translationDict);
    }

    /**
     * Unlike the other field getters, this one falls back in two steps: the stored value, then the
     * first preference's editAssetNumber, and only then EDIT.
     */
    public Number assetNumber() {

        Number value = (Number) storedValueForKey("assetNumber");

        if (value == null) {
            _logger.debug("assetNumber is null.  Taking value from preference . . .");
            // This calls preference(), so reading assetNumber while it is unset needs at least one
            // linked preference.
            Number valueFromPreferenceObject = preference().editAssetNumber();
            _logger.debug("\tvalue from preference object: " + valueFromPreferenceObject);
            value = valueFromPreferenceObject;
        }

        // Example: stored null and editAssetNumber null give EDIT; stored null and editAssetNumber
        // set give that preference value unchanged.
        return value == null ? EDIT : value;
    }

    public void setAssetNumber(Number value) {

        takeStoredValueForKey(value, "assetNumber");
    }

    /**
     * From here on each getter maps only a null stored value to EDIT and consults no preference,
     * so a row with an empty column reads as EDIT for that attribute; the setters store the value
     * as given, including null, which the getters then report as EDIT.
     */
    public Number model() {

        Number value = (Number) storedValueForKey("model");
        return value == null ? EDIT : value;
    }

    public void setModel(Number value) {

        takeStoredValueForKey(value, "model");
    }

    public Number location() {

        Number value = (Number) storedValueForKey("location");
        return value == null ? EDIT : value;
    }

    public void setLocation(Number value) {

        takeStoredValueForKey(value, "location");
    }

    public Number room() {

        Number value = (Number) storedValueForKey("room");
        return value == null ? EDIT : value;
    }

    public void setRoom(Number value) {

        takeStoredValueForKey(value, "room");
    }

    public Number department() {

        Number value = (Number) storedValueForKey("department");
        return value == null ? EDIT : value;
    }

    public Number clients() {

        Number value = (Number) storedValueForKey("clients");
        return value == null ? EDIT : value;
    }

    public void setClients(Number value) {

        takeStoredValueForKey(value, "clients");
    }

    public Number isParent() {

        Number value = (Number) storedValueForKey("isParent");
        return value == null ? EDIT : value;
    }

    public void setIsParent(Number value) {

        takeStoredValueForKey(value, "isParent");
    }

    public void setDepartment(Number value) {

        takeStoredValueForKey(value, "department");
    }

    public Number assetstatus() {

        Number value = (Number) storedValueForKey("assetstatus");
        return value == null ? EDIT : value;
    }

    public void setAssetstatus(Number value) {

        takeStoredValueForKey(value, "assetstatus");
    }

    public Number serialNumber() {

        Number value = (Number) storedValueForKey("serialNumber");
        return value == null ? EDIT : value;
    }

    public void setSerialNumber(Number value) {

        takeStoredValueForKey(value, "serialNumber");
    }

    public Number version() {

        Number value = (Number) storedValueForKey("version");
        return value == null ? EDIT : value;
    }

    public void setVersion(Number value) {

        takeStoredValueForKey(value, "version");
    }

    public Number networkAddress() {

        Number value = (Number) storedValueForKey("networkAddress");
        return value == null ? EDIT : value;
    }

    public void setNetworkAddress(Number value) {

        takeStoredValueForKey(value, "networkAddress");
    }

    public Number networkName() {

        Number value = (Number) storedValueForKey("networkName");
        return value == null ? EDIT : value;
    }

    public void setNetworkName(Number value) {

        takeStoredValueForKey(value, "networkName");
    }

    public Number macAddress() {

        Number value = (Number) storedValueForKey("macAddress");
        return value == null ? EDIT : value;
    }

    public void setMacAddress(Number value) {

        takeStoredValueForKey(value, "macAddress");
    }

    public Number purchaseorder() {

        Number value = (Number) storedValueForKey("purchaseorder");
        return value == null ? EDIT : value;
    }

    public void setPurchaseorder(Number value) {

        takeStoredValueForKey(value, "purchaseorder");
    }

    public Number purchaseDate() {

        Number value = (Number) storedValueForKey("purchaseDate");
        return value == null ? EDIT : value;
    }

    public void setPurchaseDate(Number value) {

        takeStoredValueForKey(value, "purchaseDate");
    }

    public Number warrantyType() {

        Number value = (Number) storedValueForKey("warrantyType");
        return value == null ? EDIT : value;
    }

    public void setWarrantyType(Number value) {

        takeStoredValueForKey(value, "warrantyType");
    }

    public Number auditDate() {

        Number value = (Number) storedValueForKey("auditDate");
        return value == null ? EDIT : value;
    }

    public void setAuditDate(Number value) {

        takeStoredValueForKey(value, "auditDate");
    }

    public Number notes() {

        Number value = (Number) storedValueForKey("notes");
        return value == null ? EDIT : value;
    }

    public void setNotes(Number value) {

        takeStoredValueForKey(value, "notes");
    }

    /**
     * Raw to-many relationship of Preference records, returned as stored with no sorting, so which
     * one counts as first depends on the array's order.
     */
    public NSArray preferences() {

        return (NSArray) storedValueForKey("preferences");
    }

    /**
	 * Returns the first associated preference.
	 */
    public Preference preference() {

        // Takes element 0 without checking size, so callers such as assetNumber and
        // validateRequiredFields need preferences to hold at least one record.
        return (Preference) preferences().objectAtIndex(0);
    }
}
