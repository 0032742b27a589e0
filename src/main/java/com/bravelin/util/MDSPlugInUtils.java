/*
 * Lists the columns of an entity's table that the JDBC driver reports as nullable, upper-casing
 * each name. It reads the model's database metadata for every column of the table and closes the
 * result set afterwards.
 */
package com.bravelin.util;

import com.webobjects.eoaccess.EOEntity;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MDSPlugInUtils {
	private static Logger _logger = LoggerUtils.getLogger(MDSPlugInUtils.class);

	public static NSArray nullableColumnsDetectedForEntity(EOEntity entity, boolean lowerCaseIdentifiers) throws SQLException {
		NSMutableArray nullableColumns = new NSMutableArray();
		
		DatabaseMetaData metaData = MDSDatabaseUtils.jdbcMetaDataForModel(entity.model());
		String externalName = entity.externalName();
		// Metadata lookups match the table name as the database stores it, so callers whose
		// database reports lower-case identifiers ask for the lower-cased name.
		if (lowerCaseIdentifiers) externalName = externalName.toLowerCase();
		ResultSet rs = null;

		try {
			// Null catalog and schema apply no filter on those; the "%" pattern matches every
			// column of the table.
			rs = metaData.getColumns(
									 null, null, externalName, "%");
			rs.getMetaData();
			while (rs != null && rs.next()) {
				int nullable = rs.getInt("NULLABLE");
				String columnName = rs.getString("COLUMN_NAME");
				// Columns reported as columnNullableUnknown or columnNoNulls are left out.
				if (DatabaseMetaData.columnNullable==nullable) {
					if (columnName!=null) {
						nullableColumns.addObject(columnName.toUpperCase());
					}
					else {
						_logger.error("ERROR: Encountered nullable column with no name in table '" + entity.externalName() + "'");
					}
				}
			}
		}
		finally {
			// Closing in finally frees the cursor even when reading throws; a close failure is
			// only logged.
			if (rs!=null) {
				try {
					rs.close();
				} catch (Exception e) {
					_logger.warn("Error encountered while attempting to clsoe result set: " + e, e);
				}
			}
		}
		return nullableColumns;
	}
}
