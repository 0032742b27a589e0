/* Stand-in for WebObjects' com.webobjects.eocontrol.EOCooperatingObjectStore: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

/** A store under an EOObjectStoreCoordinator that serves some entities (the database context of a model). */
public abstract class EOCooperatingObjectStore extends EOObjectStore {

	public abstract boolean ownsGlobalID(EOGlobalID gid);

	public abstract boolean ownsObject(EOEnterpriseObject object);

	public abstract boolean handlesFetchSpecification(EOFetchSpecification fetchSpecification);
}
