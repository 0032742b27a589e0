/* Stand-in for WebObjects' com.webobjects.jdbcadaptor.OraclePlugIn: a small working replacement for this program (see README). */
package com.webobjects.jdbcadaptor;

import com.webobjects.eoaccess.EOAdaptor;
import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOSynchronizationFactory;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The plug-in for Oracle (no Oracle server is to be had here): keys come from a sequence TABLE_SEQ per table. */
public class OraclePlugIn extends JDBCPlugIn {

	public static class OracleExpression extends JDBCExpression {
		public OracleExpression(EOEntity entity) {
			super(entity);
		}
	}

	/** Oracle's DDL: a key sequence per table as primary key support. */
	public static class OracleSynchronizationFactory extends EOSynchronizationFactory {
		public OracleSynchronizationFactory(EOAdaptor adaptor) {
			super(adaptor);
		}

		@Override
		public NSArray primaryKeySupportStatementsForEntityGroup(NSArray entityGroup) {
			if (entityGroup == null || entityGroup.count() == 0) {
				return NSArray.EmptyArray;
			}
			EOEntity entity = (EOEntity)entityGroup.objectAtIndex(0);
			return new NSArray<>(_expressionForString("CREATE SEQUENCE " + entity.externalName() + "_SEQ"));
		}
	}

	public OraclePlugIn(JDBCAdaptor adaptor) {
		super(adaptor);
	}

	@Override
	public String defaultDriverName() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	@Override
	public String databaseProductName() {
		return "Oracle";
	}

	@Override
	public Class defaultExpressionClass() {
		return OracleExpression.class;
	}

	@Override
	public EOSynchronizationFactory createSynchronizationFactory() {
		return new OracleSynchronizationFactory(_adaptor);
	}

	@Override
	public NSArray newPrimaryKeys(int count, EOEntity entity, JDBCChannel channel) {
		NSArray<EOAttribute> primaryKey = entity.primaryKeyAttributes();
		if (primaryKey.count() != 1 || primaryKey.objectAtIndex(0).adaptorValueType() != EOAttribute.AdaptorNumberType) {
			return null;
		}
		EOAttribute attribute = primaryKey.objectAtIndex(0);
		NSMutableArray<NSDictionary> keys = new NSMutableArray<>();
		try (Statement statement = ((JDBCContext)channel.adaptorContext()).connection().createStatement()) {
			for (int i = 0; i < count; i++) {
				try (ResultSet result = statement.executeQuery("SELECT " + entity.externalName() + "_SEQ.NEXTVAL FROM DUAL")) {
					result.next();
					keys.addObject(new NSDictionary<String, Object>(attribute._numberOfValueType(result.getBigDecimal(1)), attribute.name()));
				}
			}
		} catch (SQLException e) {
			throw new JDBCAdaptorException(e);
		}
		return keys;
	}
}
