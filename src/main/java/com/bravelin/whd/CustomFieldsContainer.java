package com.bravelin.whd;

/**
 * An entity that owns custom fields (assets, clients, locations, departments, tickets).
 */
public interface CustomFieldsContainer {

	public CustomFieldHandler customFieldHandler();
}
