package com.bravelin.whd;

import java.math.BigDecimal;

/**
 * One line of a purchase order. An item that was received as an asset points at that asset, and
 * the asset back at it through its "poItem".
 */
public class POItem extends MDSGenericRecord {

	public BigDecimal price() {
		return (BigDecimal) storedValueForKey("price");
	}

	public void setPrice(BigDecimal value) {
		takeStoredValueForKey(value, "price");
	}

	/** The price as the older integer column held it; read only to convert it into price. */
	public Number oldPrice() {
		return (Number) storedValueForKey("oldPrice");
	}

	public String vendorItemId() {
		return (String) storedValueForKey("vendorItemId");
	}

	public void setVendorItemId(String value) {
		takeStoredValueForKey(value, "vendorItemId");
	}

	public Asset asset() {
		return (Asset) storedValueForKey("asset");
	}

	public void setAsset(Asset value) {
		takeStoredValueForKey(value, "asset");
	}

	public Model model() {
		return (Model) storedValueForKey("model");
	}

	public void setModel(Model value) {
		takeStoredValueForKey(value, "model");
	}

	public PurchaseOrder purchaseorder() {
		return (PurchaseOrder) storedValueForKey("purchaseorder");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}
}
