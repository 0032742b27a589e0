package com.bravelin.whd;

/**
 * Field storing a user-defined value for a PurchaseOrder object
 */
public class POCustomField extends CustomField {

	/**
	 * Marks these fields as belonging to purchase orders.
	 */
	@Override
	protected Integer _entityType(){ return CustomField.PO_TYPE; }

}
