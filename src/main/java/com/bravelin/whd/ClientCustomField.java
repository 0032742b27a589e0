/*
 * Custom field subclass whose entity type is always the inherited CLIENT_TYPE constant.
 */
package com.bravelin.whd;

public class ClientCustomField extends CustomField {

	protected Integer _entityType() {
		return CLIENT_TYPE;
	}
}
