package com.bravelin.whd;

/**
 * Custom field attached to clients. The entity type is always CustomField.CLIENT_TYPE.
 */
public class ClientCustomField extends CustomField {
	/**
	 * Accessor for the entity type this class represents
	 * @return CustomField.CLIENT_TYPE
	 */
	protected Integer _entityType() {
		return CustomField.CLIENT_TYPE;
	}
}
