package com.bravelin.util;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;

/**
 * Call init before starting the thread and read schemaNames() once it has finished. Null means not
 * run or failed.
 */
public class LdapSchemaRetrievalThread implements Runnable {
	LdapContext _ctx = null;
	NSArray _schemaNames = null;
	
	/**
	 * initializes the ldap context so can be used to retrieve schema names in a separate thread
	 *
	 */
	public void init(LdapContext ctx) {
		_ctx = ctx;
	}
	
	public NSArray schemaNames() {
		return _schemaNames;
	}
	
	public void run() {
		try {
			retrieveAvailableSchemaNames();
		} catch (MDSLdapClient.MDSLdapSchemaException ex) {
			_schemaNames = null;
		}
	}
	
	/**
	 * Queries the LDAP server for all available schema names and stores them,
	 * sorted case-insensitively, in {@link #_schemaNames _schemaNames}.
	 */
	private void retrieveAvailableSchemaNames() throws MDSLdapClient.MDSLdapSchemaException {
		DirContext schemaContext;
		NamingEnumeration schemaNameClassPairEnum;
		NSMutableArray schemaNames = new NSMutableArray();
	
		try {
			schemaContext = _ctx.getSchema("");
			// Lists the names of all object class definitions in the root schema.
			schemaNameClassPairEnum = schemaContext.list("ClassDefinition");
	
			while (schemaNameClassPairEnum.hasMore()) {
				// get the next schema
				NameClassPair schemaNameClassPair = (NameClassPair)schemaNameClassPairEnum.next();
				// got a schema, add it to the list
				schemaNames.addObject(schemaNameClassPair.getName());
			}
		}
		catch (NamingException e) {
			throw new MDSLdapClient.MDSLdapSchemaException("Error retrieving schema names: " + e);			
		}
	
		// Unlike the attribute names, schema names are sorted without regard to case.
		EOSortOrdering alphaSortOrdering = new EOSortOrdering("toString", EOSortOrdering.CompareCaseInsensitiveAscending);
		EOSortOrdering.sortArrayUsingKeyOrderArray(schemaNames, new NSArray(alphaSortOrdering));
	
		// Set only once the list is complete and sorted. On failure it stays unassigned and run
		// leaves it null.
		_schemaNames = schemaNames;
	}
}
