/* Stand-in for WebObjects' com.webobjects.eoaccess.EOAdaptorChannel: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/** Runs statements on the connection of its adaptor context and hands out the fetched rows. */
public abstract class EOAdaptorChannel {
	private final EOAdaptorContext _context;

	public EOAdaptorChannel(EOAdaptorContext context) {
		_context = context;
		context._registerAdaptorChannel(this);
	}

	public EOAdaptorContext adaptorContext() {
		return _context;
	}

	public abstract void openChannel();

	public abstract void closeChannel();

	public abstract boolean isOpen();

	/** Runs the statement with its bind variables; a SELECT starts a fetch read with fetchRow. */
	public abstract void evaluateExpression(EOSQLExpression expression);

	/** Starts a fetch of the attributes' columns of the entity's rows that match the fetch specification. */
	public abstract void selectAttributes(NSArray attributes, EOFetchSpecification fetchSpecification, boolean lock, EOEntity entity);

	/**
	 * The next row of the fetch, null after the last (the fetch then ends). Keys are the attribute
	 * names after selectAttributes, else the upper-case column labels; NullValue stands for null.
	 */
	public abstract NSMutableDictionary fetchRow();

	public abstract boolean isFetchInProgress();

	public abstract void cancelFetch();

	public abstract NSArray attributesToFetch();

	public abstract void setAttributesToFetch(NSArray attributes);

	public abstract void insertRow(NSDictionary row, EOEntity entity);

	public abstract int updateValuesInRowsDescribedByQualifier(NSDictionary row, EOQualifier qualifier, EOEntity entity);

	public abstract int deleteRowsDescribedByQualifier(EOQualifier qualifier, EOEntity entity);

	/** New primary keys (dictionaries of key attribute name to value), or null when the adaptor cannot make them. */
	public abstract NSArray primaryKeysForNewRowsWithEntity(int count, EOEntity entity);

	public abstract NSArray describeTableNames();

	/** A model with one entity per table, named by the upper-case table name, with attributes named by upper-case column names. */
	public abstract EOModel describeModelWithTableNames(NSArray tableNames);
}
