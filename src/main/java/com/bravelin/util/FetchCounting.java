package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;

public class FetchCounting {

	/**
	 * The number of objects the fetch specification finds. The qualifier may follow to-many
	 * relationships; each object is counted once.
	 */
	public static int objectCountWithFetchSpecification(EOEditingContext ec, EOFetchSpecification fetchSpec) {
		return ec.objectsWithFetchSpecification(fetchSpec).count();
	}
}
