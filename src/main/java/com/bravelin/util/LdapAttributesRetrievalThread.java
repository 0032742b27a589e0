package com.bravelin.util;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

/**
 * Call init before starting the thread and read attributeNames() once it has finished.
 */
public class LdapAttributesRetrievalThread implements Runnable {
	LdapContext _ctx = null;
	String _schemaName = null;
	NSArray _attributeNames = null;
	
	/**
	 * initializes the ldap context and schema name so they can be used to retrieve attribute names in a separate thread
	 *
	 */
	public void init(LdapContext ctx, String schemaName) {
		this._ctx = ctx;
		this._schemaName = schemaName;
	}
	
	/**
	 * Null before run completes, and also null when the schema could not be read.
	 */
	public NSArray attributeNames() {
		return _attributeNames;
	}
	
	public void run() {
		try {
			_attributeNames = retrieveAttributeNamesForSchemaName(_schemaName);
		} catch (MDSLdapClient.MDSLdapSchemaException ex) {
			// The failure is swallowed, so a null result is the only sign of it.
			_attributeNames = null;
		}
	}
	
	/**
	 * Gets the names of the MAY and MUST attributes of the schema class <code>schemaName</code>
	 * and of its superior classes, sorted ascending.
	 *
	 * @param schemaName Name of schema for which attribute names should be retrieved
	 */
	private NSArray retrieveAttributeNamesForSchemaName(String schemaName) throws MDSLdapClient.MDSLdapSchemaException {
		DirContext schemaContext, aSchema;
		Attributes atts;
	
		try {
			// The empty name selects the schema tree of the context root.
			schemaContext = _ctx.getSchema("");
			
			aSchema = (DirContext)schemaContext.lookup("ClassDefinition/" + schemaName);    	
			atts = aSchema.getAttributes("");
			
			NSMutableArray attrNames = new NSMutableArray();
			attrNames.addObjectsFromArray(arrayOfValuesOfAttribute(atts.get("MAY")));
			attrNames.addObjectsFromArray(arrayOfValuesOfAttribute(atts.get("MUST")));
			
			// Recurses through each SUP class and stops at classes with no SUP value. An attribute
			// reached by more than one path appears more than once.
			NSArray superiorSchemaNames = arrayOfValuesOfAttribute(atts.get("SUP"));
			Enumeration superiorSchemaNamesEnum = superiorSchemaNames.objectEnumerator();
			while (superiorSchemaNamesEnum.hasMoreElements())
				attrNames.addObjectsFromArray(retrieveAttributeNamesForSchemaName((String)superiorSchemaNamesEnum.nextElement()));
		
			// Sorts in place at every recursion level, case-sensitively, so the outermost call
			// fixes the final order.
			EOSortOrdering.sortArrayUsingKeyOrderArray(attrNames, new NSArray(new EOSortOrdering("toString", EOSortOrdering.CompareAscending)));
			
			return attrNames;
		}
		catch (NamingException e) {
			throw new MDSLdapClient.MDSLdapSchemaException("Error retrieving schema names: " + e);
		}
	}
	
	/**
	 * A missing attribute gives an empty array, so classes without MAY, MUST or SUP need no
	 * special case. Null values are dropped.
	 */
	private NSArray arrayOfValuesOfAttribute(Attribute attr) throws NamingException {
		NamingEnumeration valuesEnum;
		NSMutableArray values = new NSMutableArray();
		if (attr != null) {
			valuesEnum = attr.getAll();
			while (valuesEnum.hasMore()) {				
				Object val = valuesEnum.next();
				if (val != null)
					values.addObject(val);
			}
		}
		return values;
	}
}
