/* Stand-in for WebObjects' com.webobjects.eoaccess.EOSchemaSynchronization: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

/** Schema synchronization: changing tables and columns of a database to match a model. */
public interface EOSchemaSynchronization {

	/** The type of a column: external type name, width, precision and scale. */
	public interface ColumnTypes {
		String name();

		int width();

		int precision();

		int scale();
	}
}
