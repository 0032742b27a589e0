/*
 * Represents an asset as an Enterprise Objects record, reading and writing its attributes and
 * relationships through storedValueForKey and takeStoredValueForKey. Several getters derive their
 * answer rather than return a stored value. The purchase date comes from the invoice date of the
 * purchase order reached through poItem when one exists. The warranty type falls back to the
 * model's, and the warranty and lease expiration dates add a length in days to those dates.
 * Parents, children and clients are sorted on demand and joined into strings with HTML,
 * carriage-return or XSL-FO separators for reports, while validateForSave recomputes hasClients
 * and clears the new-record flag set by awakeFromInsertion.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.math.BigDecimal;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * CustomFieldsContainer is served through the lazily built customFieldHandler, and
 * BulkActionTarget through the in-memory selection flag below.
 */
public class Asset extends MDSGenericRecord implements CustomFieldsContainer, BulkActionTarget {
    
    protected static Logger _logger = LoggerUtils.getLogger(Asset.class);

    /**
     * Selection for bulk actions is kept in a plain field rather than through storedValueForKey,
     * so it is not one of the record's stored values and starts false on each new instance.
     */
    private boolean _selectedForBulkAction = false;
    public boolean selectedForBulkAction() { return _selectedForBulkAction; }
    public void setSelectedForBulkAction(boolean value) { _selectedForBulkAction = value; }
    
    /**
     * bgColor and resetFlag are plain fields set and read only through their accessors; they are
     * not stored attributes of the record.
     */
    protected String bgColor;
    protected Integer resetFlag;
    /**
     * True from awakeFromInsertion until the first validateForSave, so isNew() marks an insert
     * that has not yet passed save validation; an asset that was never inserted in this session
     * leaves it false.
     */
    private boolean _isNew = false;
    // Width to which asset numbers are pre-padded for sorting.
    public final static int PADDED_ASSET_NUMBER_WIDTH = 50;
    
    // Lazily created handler for this asset's custom fields
    
    private CustomFieldHandler _customFieldHandler = null;
    /**
     * Built on the first call and cached for the life of this instance; construction reads
     * subscriber().preference(), so the subscriber relationship must be set before the first call,
     * and a later change of subscriber is not picked up by the cached handler.
     */
    public CustomFieldHandler customFieldHandler() {
        if (_customFieldHandler == null) {
            _customFieldHandler = new CustomFieldHandler(this, CustomField.ASSET_TYPE, subscriber().preference(),
                    Preference.customFieldDefsAttributeForType(CustomField.ASSET_TYPE));
        }
        return _customFieldHandler;
    }
    
    // Validation
    
    public void awakeFromInsertion(EOEditingContext ec) {
        // The superclass runs first so the framework's insertion setup completes before the
        // new-record flag is raised.
        super.awakeFromInsertion(ec);
        _isNew = true;
    }

    public boolean isNew() {
        return _isNew;
    }

    /**
     * Updates the hasClients flag before saving the asset
     */
    public void validateForSave() throws NSValidation.ValidationException {
        // Superclass validation runs first; if it throws, hasClients and _isNew are left as they
        // were.
        super.validateForSave();

        // hasClients is a stored 0/1 copy of whether clients is non-empty, refreshed on every
        // save: two linked clients store 1, while an empty or null relationship stores 0.
        if (clients() != null && clients().count() != 0) {
            setHasClients(new Integer(1));
        } else {
            setHasClients(new Integer(0));
        }
        // Cleared once validation passes, so isNew() turns false even if the commit that follows
        // validation later fails.
        _isNew = false;
    }
    
    // Accessor methods
    
    /**
     * The asset number pre-padded to PADDED_ASSET_NUMBER_WIDTH. Used as the
     * sort key for parents and children.
     */
    public String paddedAssetNumber() {
        // The key "paddedAssetNumber" used by sortedParents and sortedChildren reaches this method
        // through key-value coding, so renaming the method silently breaks both sorts.
        return MDSUtils.stringPrePaddedToWidth(this.assetNumber(),
                PADDED_ASSET_NUMBER_WIDTH);
    }
    public Number purchaseOrderId() {
        return (Number) storedValueForKey("purchaseOrderId");
    }

    public void setPurchaseOrderId(Number value) {
        takeStoredValueForKey(value, "purchaseOrderId");
    }

    public String assetNumber() {
        return (String) storedValueForKey("assetNumber");
    }

    public void setAssetNumber(String value) {
        takeStoredValueForKey(value, "assetNumber");
    }

    public String networkName() {
        return (String) storedValueForKey("networkName");
    }

    public void setNetworkName(String value) {
        takeStoredValueForKey(value, "networkName");
    }

    public String serialNumber() {
        return (String) storedValueForKey("serialNumber");
    }

    public void setSerialNumber(String value) {
        takeStoredValueForKey(value, "serialNumber");
    }

    public Number modelId() {
        return (Number) storedValueForKey("modelId");
    }

    public void setModelId(Number value) {
        takeStoredValueForKey(value, "modelId");
    }

    public String networkAddress() {
        return (String) storedValueForKey("networkAddress");
    }

    public void setNetworkAddress(String value) {
        takeStoredValueForKey(value, "networkAddress");
    }

    public Number roomId() {
        return (Number) storedValueForKey("roomId");
    }

    public void setRoomId(Number value) {
        takeStoredValueForKey(value, "roomId");
    }

    public Number warrantyTypeId() {
        return (Number) storedValueForKey("warrantyTypeId");
    }

    public void setWarrantyTypeId(Number value) {
        takeStoredValueForKey(value, "warrantyTypeId");
    }

    public String notes() {
        return (String) storedValueForKey("notes");
    }
    
    /**
     * Passes the notes through MDSUtils.stripNewlines for tab-separated output; a null note is
     * handed on as null.
     */
    public String notesForTSV() {
	return MDSUtils.stripNewlines(notes());
    }

    public void setNotes(String value) {
        takeStoredValueForKey(value, "notes");
    }

    public Number parentId() {
        return (Number) storedValueForKey("parentId");
    }

    public void setParentId(Number value) {
        takeStoredValueForKey(value, "parentId");
    }
    
    public boolean isParentBoolean() {
        // Relies on the default in isParent(), so an asset with no stored flag counts as a parent
        // here.
        return new Integer(1).equals(this.isParent());
    }

    public Number isParent() {
        // A missing stored value reads as 1, so records without the flag are treated as parents;
        // isMultiInstall and isParentBoolean both depend on this default.
        return (Number) storedValueForKey("isParent") == null ? new Integer(1) : (Number) storedValueForKey("isParent");
    }

    public void setIsParent(Number value) {
        takeStoredValueForKey(value, "isParent");
    }

    public Number locationId() {
        return (Number) storedValueForKey("locationId");
    }

    public void setLocationId(Number value) {
        takeStoredValueForKey(value, "locationId");
    }

    public Number assetId() {
        return (Number) storedValueForKey("assetId");
    }

    public void setAssetId(Number value) {
        takeStoredValueForKey(value, "assetId");
    }

    public String macAddress() {
        return (String) storedValueForKey("macAddress");
    }

    public void setMacAddress(String value) {
        takeStoredValueForKey(value, "macAddress");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    /**
     * The asset's purchase date. If the asset is associated with a
     * purchase order, then return the invoice date of the associated
     * purchase order. If not, use the asset's stored purchase date.
     */
    public NSTimestamp purchaseDate() {
        // While a purchase order is linked, the stored purchaseDate is not read at all, so
        // setPurchaseDate has no visible effect until the poItem link is removed;
        // warrantyExpirationDate inherits this choice.
        if (this.purchaseorder() != null) {
            return this.purchaseorder().invoiceDate();
        } else {
            return (NSTimestamp) storedValueForKey("purchaseDate");
        }
    }

    public void setPurchaseDate(NSTimestamp value) {
        takeStoredValueForKey(value, "purchaseDate");
    }

    public String version() {
        return (String) storedValueForKey("version");
    }

    public void setVersion(String value) {
        takeStoredValueForKey(value, "version");
    }

    public Number initializedCustomFields() {
        return (Number) storedValueForKey("initializedCustomFields");
    }

    public void setInitializedCustomFields(Number value) {
        takeStoredValueForKey(value, "initializedCustomFields");
    }
    
    public String custom1() {
        return (String) storedValueForKey("custom1");
    }

    public void setCustom1(String value) {
        takeStoredValueForKey(value, "custom1");
    }

    public String custom2() {
        return (String) storedValueForKey("custom2");
    }

    public void setCustom2(String value) {
        takeStoredValueForKey(value, "custom2");
    }
    
    public Number departmentId() {
        return (Number) storedValueForKey("departmentId");
    }

    public void setDepartmentId(Number value) {
        takeStoredValueForKey(value, "departmentId");
    }

    public Number statusId() {
        return (Number) storedValueForKey("statusId");
    }

    public void setStatusId(Number value) {
        takeStoredValueForKey(value, "statusId");
    }

    public NSTimestamp auditDate() {
        return (NSTimestamp) storedValueForKey("auditDate");
    }

    public void setAuditDate(NSTimestamp value) {
        takeStoredValueForKey(value, "auditDate");
    }
    
    public String custom3() {
        return (String) storedValueForKey("custom3");
    }

    public void setCustom3(String value) {
        takeStoredValueForKey(value, "custom3");
    }

    public String custom4() {
        return (String) storedValueForKey("custom4");
    }

    public void setCustom4(String value) {
        takeStoredValueForKey(value, "custom4");
    }
    
    public Number serviceContract() {
        // A missing value reads as 0, so callers such as serviceContractToString always get a
        // number.
        return (Number) storedValueForKey("serviceContract") == null ? new Integer(0) : (Number) storedValueForKey("serviceContract");
    }

    public void setServiceContract(Number value) {
        takeStoredValueForKey(value, "serviceContract");
    }
    
    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Room room() {
        return (Room) storedValueForKey("room");
    }

    public void setRoom(Room value) {
        takeStoredValueForKey(value, "room");
    }
    
    public Client client() {
        // Return the first of the sorted clients
        if ((sortedClients() != null) && (sortedClients().count() > 0)) {
            return (Client) sortedClients().objectAtIndex(0);
        } else {
            return null;
        }
    }

    public void setClient(Client value) {
        // Writes the "client" key, which client() does not read back.
        takeStoredValueForKey(value, "client");
    }

    public Location location() {
        return (Location) storedValueForKey("location");
    }

    public void setLocation(Location value) {
        takeStoredValueForKey(value, "location");
    }
    
    public WarrantyType warrantyType() {
            // These debug lines log the editing contexts of the asset, its model and the model's
            // warranty type, showing whether the returned object shares the asset's context.
            _logger.debug("Asset ec: " + this.editingContext());
        // If there is a warranty type associated with the asset, return
        // that one. The asset's warranty type overrides the model's
        // warranty type.
        if ((WarrantyType) storedValueForKey("warrantyType") != null) {
            return (WarrantyType) storedValueForKey("warrantyType");
        } else if (this.model() != null) {
            _logger.debug("Asset.model ec: " + this.model().editingContext());
            // If no warranty type is associated with the asset, return
            // the associated model's warranty type.
            if (this.model().warrantyType() != null) {
                _logger.debug("Asset.model.warrantyType ec: " + this.model().warrantyType().editingContext());
                return this.model().warrantyType();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void setWarrantyType(WarrantyType value) {
        takeStoredValueForKey(value, "warrantyType");
    }

    public Model model() {
        return (Model) storedValueForKey("model");
    }

    public void setModel(Model value) {
        takeStoredValueForKey(value, "model");
    }
    
    /**
     * A purchase order is reachable only through poItem; without a PO item, this returns null,
     * cost() returns null and purchaseDate() falls back to the stored date.
     */
    public PurchaseOrder purchaseorder() {
        // If there is an associated PO item, the asset has been associated
        // with a PO and is considered purchased.
        if (this.poItem() != null) {
            return this.poItem().purchaseorder();
        } else {
            return null;
        }
    } 

    public Department department() {
        return (Department) storedValueForKey("department");
    }

    public void setDepartment(Department value) {
        takeStoredValueForKey(value, "department");
    }

    public AssetStatus assetstatus() {
        return (AssetStatus) storedValueForKey("assetstatus");
    }

    public void setAssetstatus(AssetStatus value) {
        takeStoredValueForKey(value, "assetstatus");
    }
    
    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
    public POItem poItem() {
        return (POItem) storedValueForKey("poItem");
    }

    public void setPoItem(POItem value) {
        takeStoredValueForKey(value, "poItem");
    }
    
    public NSArray jobtickets() {
        return (NSArray) storedValueForKey("jobtickets");
    }

    public void setJobtickets(NSMutableArray value) {
        takeStoredValueForKey(value, "jobtickets");
    }

    public void addToJobtickets(JobTicket object) {
        // The cast assumes the stored relationship array is mutable; willChange() must come before
        // the in-place change so the editing context records the old state and notices the edit.
        // Only this side is changed, not the job ticket's inverse.
        NSMutableArray array = (NSMutableArray) jobtickets();

        willChange();
        array.addObject(object);
    }

    public void removeFromJobtickets(JobTicket object) {
        // Same pattern as addToJobtickets: notify first, then change the array in place, leaving
        // the inverse side untouched.
        NSMutableArray array = (NSMutableArray) jobtickets();

        willChange();
        array.removeObject(object);
    }
        
    public NSArray parents() {
        return (NSArray) storedValueForKey("parents");
    }
    
    public NSArray sortedParents() {
        // Builds a freshly sorted copy on every call, ascending by padded asset number; parent()
        // calls this up to three times, sorting again each time.
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey(
                "paddedAssetNumber",
                EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                this.parents(), orderings);
    }
    
    public Asset parent() {
        // Return the first of the sorted parents
        if ((this.sortedParents() != null) && (this.sortedParents().count() > 0)) {
            return (Asset) this.sortedParents().objectAtIndex(0);
        } else {
            return null;
        }    
    }

    public void setParents(NSMutableArray value) {
        takeStoredValueForKey(value, "parents");
    }

    public void addToParents(Asset object) {
        // Changes only this side of the parents relationship; the parent's children array is not
        // updated here.
        NSMutableArray array = (NSMutableArray) parents();

        willChange();
        array.addObject(object);
    }

    public void removeFromParents(Asset object) {
        NSMutableArray array = (NSMutableArray) parents();

        willChange();
        array.removeObject(object);
    }
  
    public NSArray children() {
        return (NSArray) storedValueForKey("children");
    }
    
    public NSArray sortedChildren() {
        // Same ordering as sortedParents, applied to children and rebuilt on every call.
        EOSortOrdering order = EOSortOrdering.sortOrderingWithKey(
                "paddedAssetNumber",
                EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(order);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                this.children(), orderings);
    }

    public Asset child() {
        // Return the first of the sorted children
        if ((this.sortedChildren() != null) && (this.sortedChildren().count() > 0)) {
            return (Asset) this.sortedChildren().objectAtIndex(0);
        } else {
            return null;
        } 
    }

    public void setChildren(NSMutableArray value) {
        takeStoredValueForKey(value, "children");
    }

    public void addToChildren(Asset object) {
        // Like addToParents, this changes only this side; the child's parents array is not
        // touched.
        NSMutableArray array = (NSMutableArray) children();

        willChange();
        array.addObject(object);
    }

    public void removeFromChildren(Asset object) {
        NSMutableArray array = (NSMutableArray) children();

        willChange();
        array.removeObject(object);
    }
	
    /**
	* Returns the serial number with a break after its first 21 characters when it is longer than 20
	* characters. This keeps the table column narrow for long serial numbers.
	*/
    public String prettySerialNumber() {
	String prettySerialNumber = serialNumber();
	// A 25-character serial becomes its first 21 characters, then "<BR>", then its last 4; a null
	// or short serial is returned unchanged.
	if (serialNumber() != null && serialNumber().length() > 20) {
		prettySerialNumber = serialNumber().substring(0,21) + "<BR>" + serialNumber().substring(21, serialNumber().length());
	}
	return prettySerialNumber;
    }

    public void setBgColor(String newBgColor) {
	bgColor = newBgColor;
    }

    public String bgColor() {
	return bgColor;
    }
    
    public String serviceContractToString() {
	// Only a stored value of exactly 1 reads "Yes"; 0, any other number, and a missing value,
	// which serviceContract() turns into 0, all read "No".
	String serviceContractString = "No";

	if (serviceContract() == null)
		return serviceContractString;

	if (serviceContract().intValue() == 1) {
		serviceContractString = "Yes";
	}
	return serviceContractString;
    }
    
    public Integer resetFlag() {
	    return resetFlag;
    }
    
    public void setResetFlag(Integer newResetFlag) {
	    resetFlag = newResetFlag;
    }
    
    public String parentsStringForReport() {
	Asset aAsset;
	int count = 0;
	String parentsString = "";
	// Walks parents() in stored order, unlike the carriage-return and FO versions, which use
	// sortedParents(); every parent must have a model, because model().modelName() is called
	// directly.
	Enumeration enumerator = parents().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    // Inside the loop, count never exceeds parents().count(), so this test reduces to count !=
	    // 1: the separator precedes every entry but the first, as in "A1-Laptop<BR>B2-Dock (Lab)".
	    if (count <= parents().count() && count != 1 ) {
		parentsString = parentsString + "<BR>" + aAsset.assetNumber() + "-" + aAsset.model().modelName() 
                        + locationNameForReport(aAsset);
	    } else {
		parentsString = parentsString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    }
	}
	return parentsString;
    }
    
    public String locationNameForReport(Asset aAsset) {
        // For a location named "Lab" this gives " (Lab)"; a missing location or a null name gives
        // the empty string, so entries then end at the model name.
        return ((aAsset.location() == null) || (aAsset.location().locationName() == null)) ? ""
                : " (" + aAsset.location().locationName() + ")";
    }
    
    public String parentsStringForTSV() {
	Asset aAsset;
	int count = 0;
	String parentsString = "";
	// Same entry format as parentsStringForReport, but in padded-asset-number order and joined
	// with carriage returns; no parents gives "".
	Enumeration enumerator = sortedParents().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    if (count <= parents().count() && count != 1 ) {
		parentsString = parentsString + "\r" + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    } else {
		parentsString = parentsString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    }
	}
	return parentsString;
    }

    /**
	*	Return a string of the parents of this asset separated by FO blocks.
    */
    public String parentsStringForFOP() {
	Asset aAsset;
	int count = 0;
	String parentsString = "";
	Enumeration enumerator = sortedParents().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    // "<fo:block/>" is an empty XSL-FO block, which starts a new line between entries in FO
	    // output.
	    if (count <= parents().count() && count != 1 ) {
		parentsString = parentsString + "<fo:block/>" + aAsset.assetNumber() 
                        + "-" + aAsset.model().modelName() + locationNameForReport(aAsset);
	    } else {
		parentsString = parentsString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    }
	}
	return parentsString;
    }
    
    public String childrenStringForReport() {
	Asset aAsset;
	int count = 0;
	String childrenString = "";
	// Uses sortedChildren(); the separator test works as in the parents builders, so "<BR>" goes
	// before every child but the first.
	Enumeration enumerator = sortedChildren().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    if (count <= children().count() && count != 1 ) {
		childrenString = childrenString + "<BR>" + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    } else {
		childrenString = childrenString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    }
	}
	return childrenString;
    }
    
    public String childrenStringForTSV() {
	Asset aAsset;
	int count = 0;
	String childrenString = "";
	// Children joined with carriage returns in padded-asset-number order; each child needs a
	// model.
	Enumeration enumerator = sortedChildren().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    if (count <= children().count() && count != 1 ) {
		childrenString = childrenString + "\r" + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    } else {
		childrenString = childrenString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                        + locationNameForReport(aAsset);
	    }
	}
	return childrenString;
    }

    public String childrenStringForFOP() {
	Asset aAsset;
	int count = 0;
	String childrenString = "";
	// Children separated by empty FO blocks, in the same order as the other children builders.
	Enumeration enumerator = sortedChildren().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aAsset = (Asset) enumerator.nextElement();
	    count++;
	    if (count <= children().count() && count != 1 ) {
		childrenString = childrenString + "<fo:block/>" + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                    + locationNameForReport(aAsset);
	    } else {
		childrenString = childrenString + aAsset.assetNumber() + "-" + aAsset.model().modelName()
                    + locationNameForReport(aAsset);
	    }
	}
	return childrenString;
    }
    
    public String clientsStringForReport() {
	Client aClient;
	int count = 0;
	String clientsString = "";
	// Clients come out in last-name order as lastFirst() values, with "<BR>" before every client
	// but the first.
	Enumeration enumerator = sortedClients().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aClient = (Client) enumerator.nextElement();
	    count++;
	    if (count <= clients().count() && count != 1 ) {
		clientsString = clientsString + "<BR>" + aClient.lastFirst();
	    } else {
		clientsString = clientsString + aClient.lastFirst();
	    }
	}
	return clientsString;
    }
	 
    public String clientsStringForTSV() {
	Client aClient;
	int count = 0;
	String clientsString = "";
	// The carriage-return variant of the client list, in the same last-name order.
	Enumeration enumerator = sortedClients().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aClient = (Client) enumerator.nextElement();
	    count++;
	    if (count <= clients().count() && count != 1 ) {
		clientsString = clientsString + "\r" + aClient.lastFirst();
	    } else {
		clientsString = clientsString + aClient.lastFirst();
	    }
	}
	return clientsString;
    }

/**
*	Returns a line separated list of the clients associated with this asset
**/
    public String clientsStringForFOP() {
	Client aClient;
	int count = 0;
	String clientsString = "";
	// The FO variant of the client list, separated by empty FO blocks.
	Enumeration enumerator = sortedClients().objectEnumerator();
	while (enumerator.hasMoreElements()) {
	    aClient = (Client) enumerator.nextElement();
	    count++;
	    if (count <= clients().count() && count != 1 ) {
		clientsString = clientsString + "<fo:block/>" + aClient.lastFirst();
	    } else {
		clientsString = clientsString + aClient.lastFirst();
	    }
	}
	return clientsString;
    }
	
    public NSArray clients() {
        return (NSArray) storedValueForKey("clients");
    }

    public void setAdditionalClient(Client aClient) {
	// Despite the setter name, a non-null client is added alongside the existing ones rather than
	// replacing them, while null clears every client.
	if (aClient == null) {
		// if null was passed in, remove all clients from asset
		NSArray clients = clients();
		// The clients are first copied into a plain array because
		// removeObjectFromBothSidesOfRelationshipWithKey shrinks the very array clients() returns,
		// which could not be walked reliably while it changes.
		Enumeration oe = clients.objectEnumerator();
		Object[] array = new Object[clients.count()];
		int i = 0;
		while (oe.hasMoreElements()) {
		    array[i++] = oe.nextElement();
		}
		int total = clients.count();
		for (i=0; i<total; i++) {
		    Client client = (Client) array[i];
		    // Removing from both sides also takes this asset out of each client's inverse
		    // relationship.
		    removeObjectFromBothSidesOfRelationshipWithKey(client, "clients");
		}
	} else {
		// Adds on this side and then on the client's assets; both calls are needed or the two
		// sides of the relationship disagree.
		this.addToClients(aClient);
		aClient.addToAssets(this);
	}
    }

    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }

    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();

        willChange();
        array.addObject(object);
    }

    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray) clients();

        willChange();
        array.removeObject(object);
    }
    
    /**
    * Sort our clients by last name
    */
    public NSArray sortedClients() {
        // A freshly sorted copy built on every call; client() and the three client string builders
        // all go through it.
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey(
                "lastName",
                EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(
                this.clients(), orderings);
    }

   /**
    * Calculates the asset's warranty expiration date from the date
    * it was purchased plus the length of the warranty in days. If no
    * purchase date or warranty type is associated with the asset, this
    * returns null. If there is a purchase date and a warranty type,
    * but those values are somehow corrupted such that an exception is
    * thrown, this catches the exception and returns null.
    */
    public NSTimestamp warrantyExpirationDate() {
        NSTimestamp expirationDate = null;

        if ((this.purchaseDate() != null) && (this.warrantyType() != null)) {
            try {
                // purchaseDate() may be the purchase order's invoice date, and warrantyType() may
                // be the model's. Only the day argument is set, so a 365-day warranty ends 365
                // days after that date. A null lengthInDays also throws inside the try and yields
                // null.
                expirationDate = this.purchaseDate().timestampByAddingGregorianUnits(
                        0,
                        0,
                        this.warrantyType().lengthInDays().intValue(),
                        0,
                        0,
                        0);
            } catch (Exception ex) {
                // If this throws an exception, the asset's purchase date is
                // likely corrupted, so return null.
            }
        }

        return expirationDate;
    }

    public NSTimestamp leaseExpirationDate() {
        NSTimestamp expirationDate = null;

        // The lease term comes only from the purchase order's lease type, never from the asset; a
        // null invoiceDate or lengthInDays throws inside the try, leaving the result null.
        if ((this.purchaseorder() != null) && (this.purchaseorder().leasetype() != null)) {
            try {
                expirationDate = this.purchaseorder().invoiceDate().timestampByAddingGregorianUnits(
                        0,
                        0,
                        this.purchaseorder().leasetype().lengthInDays().intValue(),
                        0,
                        0,
                        0);
            } catch (Exception ex) {
                // If this throws an exception, the purchase order's invoice date is
                // likely missing or corrupted, so return null.
            }
        }

        return expirationDate;
    }
    
    public NSArray tickets() {
        // Passes the named fetch specification "AssetTickets" on JobTicket, with this asset bound
        // to "asset", to MDSDatabaseUtils on each call; it does not read the jobtickets
        // relationship.
        return MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
                this.editingContext(),
                "JobTicket",
                "AssetTickets",
                new NSDictionary(this, "asset"));
    }
    
    public NSArray historyEntries() {
        return (NSArray) storedValueForKey("historyEntries");
    }

    public void setHistoryEntries(NSMutableArray value) {
        takeStoredValueForKey(value, "historyEntries");
    }

    public void addToHistoryEntries(AssetHistory object) {
        NSMutableArray array = (NSMutableArray) historyEntries();

        willChange();
        array.addObject(object);
    }

    public void removeFromHistoryEntries(AssetHistory object) {
        NSMutableArray array = (NSMutableArray) historyEntries();

        willChange();
        array.removeObject(object);
    }
    
    public Number hasClients() {
        return (Number) storedValueForKey("hasClients");
    }

    public void setHasClients(Number value) {
        takeStoredValueForKey(value, "hasClients");
    }
    
    public void createHistoryEntry(String entryText, Tech tech) {
        AssetHistory aAssetHistory = new AssetHistory();

        // The entry is inserted into this asset's editing context before its values are set, so
        // the asset must already belong to an editing context.
        editingContext().insertObject(aAssetHistory);
        
        aAssetHistory.setHistoryEntry(entryText);
        // Each entry is stamped with the current time when it is created, not with a time supplied
        // by the caller.
        aAssetHistory.setEntryDate(new NSTimestamp());
        aAssetHistory.setTech(tech);
        
        // Set on both sides, so the new entry is also linked back to this asset through the
        // inverse relationship.
        this.addObjectToBothSidesOfRelationshipWithKey(aAssetHistory, "historyEntries");
    }
    
    public NSArray genericAttachments() {
        return (NSArray) storedValueForKey("genericAttachments");
    }

    public void setGenericAttachments(NSArray value) {
        takeStoredValueForKey(value, "genericAttachments");
    }

    public void addToGenericAttachments(GenericAttachment object) {
        // Lets the framework update the property instead of casting and mutating the stored array
        // as the other addTo methods do.
        includeObjectIntoPropertyWithKey(object, "genericAttachments");
    }

    public void removeFromGenericAttachments(GenericAttachment object) {
        excludeObjectFromPropertyWithKey(object, "genericAttachments");
    }
        
    /**
    * Returns the stored multi-install flag (0 if unset) when isParent is 0.
    * Otherwise, it returns 0.
    */
    public Number isMultiInstall() {
	// Because isParent() defaults to 1, only assets stored with isParent 0 can report
	// multi-install; a parent whose stored isMultiInstall is 1 still returns 0.
	if (this.isParent().equals(new Integer(0))) {
		return (Number) storedValueForKey("isMultiInstall") == null ? new Integer(0) : (Number) storedValueForKey("isMultiInstall");
	} else {
		return new Integer(0);
	}
    }

    public void setIsMultiInstall(Number value) {
        takeStoredValueForKey(value, "isMultiInstall");
    }
	
    /**
    * Returns the number of installs a multi-install asset allows, or 0 if unset.
    */
    public Number multiInstallCount() {
	// A missing count reads as 0.
	return (Number) storedValueForKey("multiInstallCount") == null ? new Integer(0) : (Integer) storedValueForKey("multiInstallCount");
    }

    public void setMultiInstallCount(Number value) {
        takeStoredValueForKey(value, "multiInstallCount");
    }
	
    /**
    * Calculates the number of installs an asset can still do based on the number of configured
    * installations and how many have already been installed. If not a multi-install asset, return null.
    */
    public Integer multiInstallCountRemaining() {
	if (this.isMultiInstall().equals(new Integer(1))) {
		// Each parent counts as one install: a configured count of 5 with 2 parents leaves 3.
		return new Integer(multiInstallCount().intValue() - this.parents().count());
	} else {
		return null;
	}
    }
    
    /**
     * Returns whether this asset's status is "active" and therefore should be visible to clients.
     */
    public boolean statusIsVisibleToClient() {
        // A missing status counts as visible, so assets without one are shown to clients.
        return (this.assetstatus() == null) || (this.assetstatus().isActive());
    }
    
    /**
     * Returns the price of the associated PO item, or null if there is none.
     */
    public BigDecimal cost() {
        if (this.poItem() != null) {
            // The cost is the PO item's price.
            return this.poItem().price();
        } else {
            return null;
        }
    }

    public Preference preference() {
        // Requires the subscriber relationship to be set; this is the same preference that
        // customFieldHandler reads.
        return subscriber().preference();
    }

    /** The rate billed for work on this asset; null means the location's or the default rate. */
    public BillingRate billingRate() {
        return (BillingRate) storedValueForKey("billingRate");
    }

    public NSTimestamp contractExpiration() {
        return (NSTimestamp) storedValueForKey("contractExpiration");
    }

    // Set to 1 once the expiration alert went out, back to 0 when the dates change.
    public void setContractExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "contractExpirationAlerted");
    }

    public void setLeaseExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "leaseExpirationAlerted");
    }

    public void setWarrantytExpirationAlerted(Number value) {
        takeStoredValueForKey(value, "warrantytExpirationAlerted");
    }
}
