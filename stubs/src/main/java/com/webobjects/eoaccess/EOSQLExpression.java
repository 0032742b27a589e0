/* Stand-in for WebObjects' com.webobjects.eoaccess.EOSQLExpression: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyComparisonQualifier;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One SQL statement and the values bound to its ? placeholders (bind variable dictionaries). The
 * prepare methods build SELECT, INSERT, UPDATE and DELETE statements for an entity; qualifiers
 * become WHERE clauses (attributes, to-one comparisons with objects or nil, and key paths through
 * relationships as IN sub-selects) with every value as a bind variable.
 */
public class EOSQLExpression {
	public static final String BindVariableNameKey = "BindVariableName";
	public static final String BindVariablePlaceHolderKey = "BindVariablePlaceHolder";
	public static final String BindVariableAttributeKey = "BindVariableAttribute";
	public static final String BindVariableValueKey = "BindVariableValue";
	public static final String BindVariableColumnKey = "BindVariableColumn";

	/** A value that cannot be given to a column of the attribute's type. */
	static final Object _NotConvertible = new Object();

	protected EOEntity _entity;
	protected String _statement;
	protected StringBuffer _listString = new StringBuffer();
	protected NSMutableDictionary _aliasesByRelationshipPath = new NSMutableDictionary("t0", "");
	private final NSMutableArray<NSDictionary> _bindings = new NSMutableArray<>();
	private boolean _useAliases;

	public EOSQLExpression(EOEntity entity) {
		_entity = entity;
	}

	public String statement() {
		return _statement;
	}

	public void setStatement(String statement) {
		_statement = statement;
	}

	public String listString() {
		return _listString.toString();
	}

	public void appendItemToListString(String itemString, StringBuffer listString) {
		if (listString.length() > 0) {
			listString.append(", ");
		}
		listString.append(itemString);
	}

	public NSArray<NSDictionary> bindVariableDictionaries() {
		return _bindings.immutableClone();
	}

	public void addBindVariableDictionary(NSDictionary binding) {
		_bindings.addObject(binding);
	}

	/**
	 * In WebObjects this method is abstract and each adaptor's subclass supplies it; here it is
	 * concrete and gives every attribute the same ? placeholder.
	 */
	public NSMutableDictionary bindVariableDictionaryForAttribute(EOAttribute attribute, Object value) {
		NSMutableDictionary<String, Object> binding = new NSMutableDictionary<>();
		binding.setObjectForKey(attribute.name(), BindVariableNameKey);
		binding.setObjectForKey("?", BindVariablePlaceHolderKey);
		binding.setObjectForKey(attribute, BindVariableAttributeKey);
		binding.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, BindVariableValueKey);
		return binding;
	}

	public boolean useAliases() {
		return _useAliases;
	}

	public String externalNameQuoteCharacter() {
		return "";
	}

	public String sqlStringForSchemaObjectName(String name) {
		String quote = externalNameQuoteCharacter();
		return quote + name + quote;
	}

	/** The escape character of LIKE patterns. */
	public char sqlEscapeChar() {
		return '\\';
	}

	public String tableListWithRootEntity(EOEntity entity) {
		return sqlStringForSchemaObjectName(entity.valueForSQLExpression(this));
	}

	private String _column(EOAttribute attribute) {
		return sqlStringForSchemaObjectName(attribute.columnName());
	}

	// schema

	/** The external type with its width, or precision and scale, when the type takes them. */
	public String columnTypeStringForAttribute(EOAttribute attribute) {
		String type = attribute.externalType();
		if (type == null) {
			throw new IllegalStateException("No external type for attribute " + attribute);
		}
		switch (_createParameterCount(type)) {
			case 1:
				return attribute.width() > 0 ? type + "(" + attribute.width() + ")" : type;
			case 2:
				if (attribute.precision() <= 0) {
					return type;
				}
				return attribute.scale() > 0 ? type + "(" + attribute.precision() + "," + attribute.scale() + ")" : type + "(" + attribute.precision() + ")";
			default:
				return type;
		}
	}

	/** 1 for types that take a width (character and binary strings), 2 for precision and scale (decimals), else 0. */
	static int _createParameterCount(String externalType) {
		if (externalType == null || externalType.indexOf('(') >= 0) {
			return 0;
		}
		String type = externalType.toUpperCase();
		if (type.contains("DECIMAL") || type.contains("NUMERIC") || type.equals("NUMBER")) {
			return 2;
		}
		if ((type.contains("CHAR") || type.contains("BINARY") || type.equals("BIT VARYING")) && !type.contains("LOB")) {
			return 1;
		}
		return 0;
	}

	public void addCreateClauseForAttribute(EOAttribute attribute) {
		appendItemToListString(_column(attribute) + " " + columnTypeStringForAttribute(attribute) + (attribute.allowsNull() ? "" : " NOT NULL"), _listString);
	}

	// statements

	/** SELECT of the attributes' columns, restricted by the fetch specification's qualifier and the entity's restricting qualifier. */
	public void prepareSelectExpressionWithAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification) {
		StringBuffer columns = new StringBuffer();
		for (Object attribute : attributes) {
			appendItemToListString(_column((EOAttribute)attribute), columns);
		}
		NSMutableArray<String> clauses = new NSMutableArray<>();
		EOQualifier qualifier = fetchSpecification == null ? null : fetchSpecification.qualifier();
		if (qualifier != null) {
			clauses.addObject(_requiredSQL(qualifier));
		}
		EOQualifier restricting = _entity.restrictingQualifier();
		String restrictingSQL = restricting == null ? null : sqlStringForQualifier(restricting);
		if (restrictingSQL != null) {
			clauses.addObject(restrictingSQL);
		}
		// The fetch specification's sort orderings are ignored here, so the statement never gets
		// an ORDER BY clause; WebObjects builds one from them.
		_statement = "SELECT " + columns + " FROM " + tableListWithRootEntity(_entity)
				+ (clauses.count() > 0 ? " WHERE " + clauses.componentsJoinedByString(" AND ") : "") + (lock ? " FOR UPDATE" : "");
	}

	public void prepareInsertExpressionWithRow(NSDictionary row) {
		StringBuffer values = new StringBuffer();
		for (Object key : row.allKeys()) {
			EOAttribute attribute = _entity.attributeNamed((String)key);
			if (attribute != null && attribute._isColumn()) {
				appendItemToListString(_column(attribute), _listString);
				appendItemToListString("?", values);
				addBindVariableDictionary(bindVariableDictionaryForAttribute(attribute, _valueForColumn(attribute, row.objectForKey(key))));
			}
		}
		_statement = "INSERT INTO " + sqlStringForSchemaObjectName(_entity.externalName()) + " (" + _listString + ") VALUES (" + values + ")";
	}

	public void prepareUpdateExpressionWithRow(NSDictionary row, EOQualifier qualifier) {
		for (Object key : row.allKeys()) {
			EOAttribute attribute = _entity.attributeNamed((String)key);
			if (attribute != null && attribute._isColumn()) {
				appendItemToListString(_column(attribute) + " = ?", _listString);
				addBindVariableDictionary(bindVariableDictionaryForAttribute(attribute, _valueForColumn(attribute, row.objectForKey(key))));
			}
		}
		_statement = "UPDATE " + sqlStringForSchemaObjectName(_entity.externalName()) + " SET " + _listString + " WHERE " + _requiredSQL(qualifier);
	}

	public void prepareDeleteExpressionForQualifier(EOQualifier qualifier) {
		_statement = "DELETE FROM " + sqlStringForSchemaObjectName(_entity.externalName()) + " WHERE " + _requiredSQL(qualifier);
	}

	private Object _valueForColumn(EOAttribute attribute, Object value) {
		Object converted = _adaptorValue(attribute, value);
		if (converted == _NotConvertible) {
			throw new IllegalArgumentException("The value " + value + " cannot be stored in " + attribute);
		}
		return converted;
	}

	private String _requiredSQL(EOQualifier qualifier) {
		String sql = sqlStringForQualifier(qualifier);
		if (sql == null) {
			throw new IllegalArgumentException("The qualifier " + qualifier + " cannot be expressed in SQL for entity " + _entity.name());
		}
		return sql;
	}

	// qualifiers

	/**
	 * The WHERE clause for the qualifier, its values added as bind variables; null (and nothing
	 * added) when some part of it has no SQL form, e.g. a key that is no attribute or relationship,
	 * an unbound variable, or an operator other than the comparisons and like.
	 */
	public String sqlStringForQualifier(EOQualifier qualifier) {
		NSMutableArray<NSDictionary> bindings = new NSMutableArray<>();
		String sql = _sql(qualifier, _entity, bindings);
		if (sql != null) {
			_bindings.addObjectsFromArray(bindings);
		}
		return sql;
	}

	private String _sql(EOQualifier qualifier, EOEntity entity, NSMutableArray<NSDictionary> bindings) {
		if (qualifier instanceof EOAndQualifier || qualifier instanceof EOOrQualifier) {
			boolean and = qualifier instanceof EOAndQualifier;
			NSArray qualifiers = and ? ((EOAndQualifier)qualifier).qualifiers() : ((EOOrQualifier)qualifier).qualifiers();
			if (qualifiers.count() == 0) {
				return and ? "1 = 1" : "1 = 0";
			}
			NSMutableArray<String> parts = new NSMutableArray<>();
			for (Object part : qualifiers) {
				String sql = _sql((EOQualifier)part, entity, bindings);
				if (sql == null) {
					return null;
				}
				parts.addObject(sql);
			}
			return "(" + parts.componentsJoinedByString(and ? " AND " : " OR ") + ")";
		}
		if (qualifier instanceof EONotQualifier) {
			String sql = _sql(((EONotQualifier)qualifier).qualifier(), entity, bindings);
			return sql == null ? null : "NOT (" + sql + ")";
		}
		if (qualifier instanceof EOKeyValueQualifier) {
			EOKeyValueQualifier q = (EOKeyValueQualifier)qualifier;
			return _sqlForKeyPath(entity, q.key().split("\\."), 0, q.selector(), q.value(), bindings);
		}
		if (qualifier instanceof EOKeyComparisonQualifier) {
			EOKeyComparisonQualifier q = (EOKeyComparisonQualifier)qualifier;
			EOAttribute left = entity.attributeNamed(q.leftKey());
			EOAttribute right = entity.attributeNamed(q.rightKey());
			String operator = _comparisonOperator(q.selector());
			if (left == null || right == null || !left._isColumn() || !right._isColumn() || operator == null) {
				return null;
			}
			return _column(left) + " " + operator + " " + _column(right);
		}
		return null;
	}

	private String _sqlForKeyPath(EOEntity entity, String[] path, int index, NSSelector selector, Object value, NSMutableArray<NSDictionary> bindings) {
		String key = path[index];
		boolean last = index == path.length - 1;
		EOAttribute attribute = entity.attributeNamed(key);
		EORelationship relationship = attribute == null ? entity.relationshipNamed(key) : null;
		String definition = attribute != null && attribute.isFlattened() ? attribute.definition() : relationship != null ? relationship.definition() : null;
		if (definition != null) {
			String[] expanded = definition.split("\\.");
			String[] newPath = new String[expanded.length + path.length - index - 1];
			System.arraycopy(expanded, 0, newPath, 0, expanded.length);
			System.arraycopy(path, index + 1, newPath, expanded.length, path.length - index - 1);
			return _sqlForKeyPath(entity, newPath, 0, selector, value, bindings);
		}
		if (attribute != null) {
			return last && attribute._isColumn() ? _comparison(attribute, selector, value, bindings) : null;
		}
		if (relationship == null) {
			return null;
		}
		if (last) {
			return _relationshipComparison(relationship, selector, value, bindings);
		}
		String inner = _sqlForKeyPath(relationship.destinationEntity(), path, index + 1, selector, value, bindings);
		return inner == null ? null : _subselect(relationship, inner, bindings);
	}

	/** Rows whose join column is among the destination rows matching the clause. */
	private String _subselect(EORelationship relationship, String where, NSMutableArray<NSDictionary> bindings) {
		if (relationship.joins().count() != 1) {
			return null;
		}
		EOJoin join = relationship.joins().objectAtIndex(0);
		EOEntity destination = relationship.destinationEntity();
		EOQualifier restricting = destination.restrictingQualifier();
		if (restricting != null) {
			String restrictingSQL = _sql(restricting, destination, bindings);
			if (restrictingSQL == null) {
				return null;
			}
			where = "(" + where + ") AND " + restrictingSQL;
		}
		String destinationColumn = _column(join.destinationAttribute());
		return _column(join.sourceAttribute()) + " IN (SELECT " + destinationColumn + " FROM " + sqlStringForSchemaObjectName(destination.externalName())
				+ " WHERE " + where + " AND " + destinationColumn + " IS NOT NULL)";
	}

	private static String _comparisonOperator(NSSelector selector) {
		switch (selector == null ? "" : selector.name()) {
			case "isEqualTo":
				return "=";
			case "isNotEqualTo":
				return "<>";
			case "isLessThan":
				return "<";
			case "isGreaterThan":
				return ">";
			case "isLessThanOrEqualTo":
				return "<=";
			case "isGreaterThanOrEqualTo":
				return ">=";
			default:
				return null;
		}
	}

	private String _comparison(EOAttribute attribute, NSSelector selector, Object value, NSMutableArray<NSDictionary> bindings) {
		String column = _column(attribute);
		boolean isNull = value == null || value == NSKeyValueCoding.NullValue;
		String operator = _comparisonOperator(selector);
		if (isNull) {
			return "=".equals(operator) ? column + " IS NULL" : "<>".equals(operator) ? column + " IS NOT NULL" : null;
		}
		if (operator == null) {
			boolean like = selector.name().equals("isLike");
			if (!(like || selector.name().equals("isCaseInsensitiveLike")) || !(value instanceof String)
					|| attribute.adaptorValueType() != EOAttribute.AdaptorCharactersType) {
				return null;
			}
			bindings.addObject(bindVariableDictionaryForAttribute(attribute, _likePattern((String)value)));
			String escape = " ESCAPE '" + sqlEscapeChar() + "'";
			return like ? column + " LIKE ?" + escape : "UPPER(" + column + ") LIKE UPPER(?)" + escape;
		}
		Object converted = _adaptorValue(attribute, value);
		if (converted == _NotConvertible) {
			return null;
		}
		bindings.addObject(bindVariableDictionaryForAttribute(attribute, converted));
		return column + " " + operator + " ?";
	}

	/** A qualifier pattern (* any text, ? one character) as a LIKE pattern. */
	private String _likePattern(String pattern) {
		char escape = sqlEscapeChar();
		StringBuilder result = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				result.append('%');
			} else if (c == '?') {
				result.append('_');
			} else {
				if (c == '%' || c == '_' || c == escape) {
					result.append(escape);
				}
				result.append(c);
			}
		}
		return result.toString();
	}

	private String _relationshipComparison(EORelationship relationship, NSSelector selector, Object value, NSMutableArray<NSDictionary> bindings) {
		String operator = _comparisonOperator(selector);
		boolean isNull = value == null || value == NSKeyValueCoding.NullValue;
		if (!"=".equals(operator) && !"<>".equals(operator)) {
			return null;
		}
		EOEntity destination = relationship.destinationEntity();
		EOKeyGlobalID gid = isNull ? null : _keyGlobalID(value);
		if (!isNull && gid == null) {
			return null;
		}
		if (relationship.isToMany()) {
			if (isNull || !"=".equals(operator)) {
				return null;
			}
			NSMutableArray<String> parts = new NSMutableArray<>();
			NSArray<EOAttribute> primaryKey = destination.primaryKeyAttributes();
			Object[] values = gid.keyValues();
			for (int i = 0; i < primaryKey.count() && i < values.length; i++) {
				parts.addObject(_column(primaryKey.objectAtIndex(i)) + " = ?");
				bindings.addObject(bindVariableDictionaryForAttribute(primaryKey.objectAtIndex(i), values[i]));
			}
			return _subselect(relationship, parts.componentsJoinedByString(" AND "), bindings);
		}
		NSArray<EOJoin> joins = relationship.joins();
		if (joins.count() == 0 || ("<>".equals(operator) && joins.count() != 1)) {
			return null;
		}
		NSMutableArray<String> parts = new NSMutableArray<>();
		for (EOJoin join : joins) {
			if (isNull) {
				parts.addObject(_column(join.sourceAttribute()) + ("=".equals(operator) ? " IS NULL" : " IS NOT NULL"));
				continue;
			}
			int index = destination.primaryKeyAttributeNames().indexOfObject(join.destinationAttribute().name());
			if (index < 0 || index >= gid.keyValues().length) {
				return null;
			}
			Object converted = _adaptorValue(join.sourceAttribute(), gid.keyValues()[index]);
			if (converted == _NotConvertible) {
				return null;
			}
			parts.addObject(_column(join.sourceAttribute()) + " " + operator + " ?");
			bindings.addObject(bindVariableDictionaryForAttribute(join.sourceAttribute(), converted));
		}
		return parts.count() == 1 ? parts.objectAtIndex(0) : "(" + parts.componentsJoinedByString(" AND ") + ")";
	}

	private static EOKeyGlobalID _keyGlobalID(Object value) {
		if (value instanceof EOEnterpriseObject) {
			EOEditingContext ec = ((EOEnterpriseObject)value).editingContext();
			EOGlobalID gid = ec == null ? null : ec.globalIDForObject((EOEnterpriseObject)value);
			return gid instanceof EOKeyGlobalID ? (EOKeyGlobalID)gid : null;
		}
		return value instanceof EOKeyGlobalID ? (EOKeyGlobalID)value : null;
	}

	// values

	/** The value as the attribute's column takes it, null for null, or _NotConvertible. */
	static Object _adaptorValue(EOAttribute attribute, Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return null;
		}
		switch (attribute.adaptorValueType()) {
			case EOAttribute.AdaptorNumberType:
				if (value instanceof Boolean) {
					return "java.lang.Boolean".equals(attribute.className()) ? value : Integer.valueOf(((Boolean)value).booleanValue() ? 1 : 0);
				}
				if (value instanceof Number) {
					return value;
				}
				if (value instanceof String) {
					try {
						return attribute._numberOfValueType(new BigDecimal(((String)value).trim()));
					} catch (NumberFormatException e) {
						return _NotConvertible;
					}
				}
				return _NotConvertible;
			case EOAttribute.AdaptorDateType:
				return value instanceof Date ? value : _NotConvertible;
			case EOAttribute.AdaptorBytesType:
				return value instanceof NSData || value instanceof byte[] ? value : _NotConvertible;
			default:
				return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character ? value.toString() : _NotConvertible;
		}
	}

	@Override
	public String toString() {
		return "<" + getClass().getSimpleName() + " \"" + _statement + "\"" + (_bindings.count() > 0 ? " withBindings: " + _bindingValues() : "") + ">";
	}

	private String _bindingValues() {
		StringBuilder result = new StringBuilder();
		int i = 1;
		for (NSDictionary binding : _bindings) {
			Object value = binding.objectForKey(BindVariableValueKey);
			if (value instanceof NSData) {
				value = "<" + ((NSData)value).length() + " bytes>";
			}
			result.append(i > 1 ? ", " : "").append(i++).append(":").append(value);
		}
		return result.toString();
	}
}
