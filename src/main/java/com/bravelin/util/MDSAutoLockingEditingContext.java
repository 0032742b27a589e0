package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.foundation.NSArray;

/**
 * Simple subclass of EOEditingContext which locks before performing an operation and
 * automatically unlocks after completing the operation.  Use this in situations where you
 * want to use autolocking to support concurrent access to a single editing context.
 * A good use for this is if you want this editingcontext to be the root shared
 * editingcontext for the application.
 *
 * NOTE: Multi-threaded CRUD access to an EOEditingContext should generally be avoided
 * because it you will exceedingly most-likely start having performance problems and it kills
 * the event-driven nature of an EOEditingContext.  The best practice is to create a 
 * new editingcontext per thread and sync your changes up with the database.
 *
 */

public class MDSAutoLockingEditingContext extends EOEditingContext {
	
	public MDSAutoLockingEditingContext() {
		super();
	}
	
	public MDSAutoLockingEditingContext(EOObjectStore eoStore) {
		super(eoStore);
	}

	/**
	 * Inserts the given object into the receiving EOEditingContext's EOObjectStoreCoordinator
	 * concurrent editing is enabled by using locking
	 * @param eochanges
	 */
	
	public void insertObject(EOEnterpriseObject eochanges) {
		this.lock();
		try {
			super.insertObject(eochanges);
		} finally {
			this.unlock();
		}
	}
	
	/**
	 * Invalidates all objects associated with the globalIds from the GlobalID
	 * array associated with the receiving EOEditingContext.
	 *
	 * @param globaleos	A NSArray of EOGlobalID objects
	 */
	
	public void invalidateObjectsWithGlobalIDs(NSArray globaleos) {
		this.lock();
		try {
			super.invalidateObjectsWithGlobalIDs(globaleos);
		} finally {
			this.unlock();
		}
	}
	
	/**
	 * Invalidates all objects in the receiving EOEditingContext
	 */
	
	public void invalidateAllObjects() {
		this.lock();
		try {
			super.invalidateAllObjects();
		} finally {
			this.unlock();
		}
	}
	
	/**
	 * Returns an NSArray of the enterprise objects that satisfy the given fetch
	 * specification.
	 * 
	 * @param fetchspec	The fetch specification representing the required
	 * object states.
	 * 
	 * @return	an NSArray presenting an array of the enterprise objects
	 * that satisfy the given fetch specification.
	 */
	public NSArray objectsWithFetchSpecification(EOFetchSpecification fetchspec) {
		this.lock();
		try {
			return super.objectsWithFetchSpecification(fetchspec);
		} finally {
			this.unlock();
		}
	}
	
	/**
	 * Causes all the current changes across all databases to be implemented
	 * in a single transaction.  If after performing the changes any operation
	 * fails, all changes are rolled back.  This is done by notifying the
	 * including EOEditingContext.
	 * <br/>
	 */
	public void saveChanges() {
		this.lock();
		try {
			super.saveChanges();
		} finally {
			this.unlock();
		}
	}
	
	/**
	 * Causes all the changes within the receiving editing context to be abandoned.
	 * This is accomplished by notifying the root EOObjectStore that it should revert
	 * all changes.  This will affect the enterprise objects in the EOEditingContext
	 * that is doing the refaults and the EOEditingContexts that are nested below the 
	 * receiving EOEditingContext
	 */
	public void revert() {
		this.lock();
		try {
			super.revert();
		} finally {
			this.unlock();
		}
	} 
	
	/**
	 *  Turns all of the receiving editing context's objects into faults
	 *  without clearing the list or changing the default values.  This alters
	 *  how relationships are resolved in order to ensure the correctness of the
	 *  entire object graph.
	 */
	public void refaultAllObjects() {
		this.lock();
		try {
			super.refaultAllObjects();
		} finally {
			this.unlock();
		}
	} 
}
