/*
 * Persistent client type record holding its id, name and related clients. The id is compared with
 * the ADMIN, TECH and CLIENT codes to classify the type.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ClientType extends MDSGenericRecord {

	/**
	 * These codes are matched against clientTypeId: 1 admin, 2 tech, 3 client.
	 */
	public static final int ADMIN = 1;
	
	public static final int TECH = 2;
	
	public static final int CLIENT = 3;

	public Number clientTypeId() {
		return (Number) storedValueForKey("clientTypeId");
	}

	public void setClientTypeId(Number value) {
		takeStoredValueForKey(value, "clientTypeId");
	}

	public String clientType() {
		return (String) storedValueForKey("clientType");
	}

	public void setClientType(String value) {
		takeStoredValueForKey(value, "clientType");
	}

	public NSArray clients() {
		return (NSArray) storedValueForKey("clients");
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

	public boolean isAdminType() {
		// Requires clientTypeId to be set, because intValue is called on it directly.
		return this.clientTypeId().intValue() == ADMIN;
	}

	public boolean isClientType() {
		return this.clientTypeId().intValue() == CLIENT;
	}
}
