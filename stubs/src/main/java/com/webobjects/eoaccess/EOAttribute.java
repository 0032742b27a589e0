/* Stand-in for WebObjects' com.webobjects.eoaccess.EOAttribute: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.math.BigDecimal;

/**
 * A property of an entity that maps to a column. A value the attribute does not set itself is
 * taken from its prototype (an attribute of the model's EOPrototypes entity), read at the time of
 * the call, so that prototypes swapped in later take effect.
 */
public class EOAttribute {
	public static final int AdaptorNumberType = 0;
	public static final int AdaptorCharactersType = 1;
	public static final int AdaptorBytesType = 2;
	public static final int AdaptorDateType = 3;

	private String _name;
	private EOEntity _entity;
	/** Values set on this attribute, by key; NullValue for a value set to null. */
	private final NSMutableDictionary<String, Object> _values = new NSMutableDictionary<>();
	private String _prototypeName;
	private EOAttribute _prototype;
	private boolean _prototypeIsSet;

	public EOAttribute() {
	}

	EOAttribute(EOEntity entity, NSDictionary plist) {
		_entity = entity;
		_name = (String)plist.objectForKey("name");
		_prototypeName = (String)plist.objectForKey("prototypeName");
		for (String key : new String[] {"columnName", "externalType", "valueType", "definition", "readFormat", "writeFormat"}) {
			if (plist.objectForKey(key) != null) {
				_set(key, plist.objectForKey(key));
			}
		}
		Object className = plist.objectForKey("valueClassName") != null ? plist.objectForKey("valueClassName") : plist.objectForKey("className");
		if (className != null) {
			_set("className", _javaClassName((String)className));
		}
		for (String key : new String[] {"width", "precision", "scale"}) {
			if (plist.objectForKey(key) != null) {
				_set(key, Integer.valueOf(plist.objectForKey(key).toString().trim()));
			}
		}
		for (String key : new String[] {"allowsNull", "isReadOnly"}) {
			if (plist.objectForKey(key) != null) {
				_set(key, Boolean.valueOf(NSPropertyListSerialization.booleanForString(plist.objectForKey(key).toString())));
			}
		}
		if (plist.objectForKey("userInfo") instanceof NSDictionary) {
			_set("userInfo", plist.objectForKey("userInfo"));
		}
	}

	EOAttribute(EOEntity entity, String name) {
		_entity = entity;
		_name = name;
	}

	private static String _javaClassName(String name) {
		switch (name) {
			case "NSNumber":
				return "java.lang.Number";
			case "NSDecimalNumber":
				return "java.math.BigDecimal";
			case "NSString":
				return "java.lang.String";
			case "NSCalendarDate":
			case "NSDate":
			case "NSTimestamp":
				return "com.webobjects.foundation.NSTimestamp";
			case "NSData":
				return "com.webobjects.foundation.NSData";
			default:
				return name;
		}
	}

	private Object _value(String key) {
		if (_values.containsKey(key)) {
			Object value = _values.objectForKey(key);
			return value == NSKeyValueCoding.NullValue ? null : value;
		}
		EOAttribute prototype = prototype();
		return prototype != null && prototype != this ? prototype._value(key) : null;
	}

	private void _set(String key, Object value) {
		_values.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
	}

	private int _int(String key) {
		Object value = _value(key);
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	public String name() {
		return _name;
	}

	public EOEntity entity() {
		return _entity;
	}

	void _setEntity(EOEntity entity) {
		_entity = entity;
	}

	public String columnName() {
		return (String)_value("columnName");
	}

	public void setColumnName(String columnName) {
		_set("columnName", columnName);
	}

	public String externalType() {
		return (String)_value("externalType");
	}

	public void setExternalType(String externalType) {
		_set("externalType", externalType);
	}

	/** The Java class of the attribute's values, e.g. java.lang.Number, java.lang.String, NSTimestamp, NSData. */
	public String className() {
		return (String)_value("className");
	}

	public void setClassName(String className) {
		_set("className", className == null ? null : _javaClassName(className));
	}

	public String valueType() {
		return (String)_value("valueType");
	}

	public void setValueType(String valueType) {
		_set("valueType", valueType);
	}

	public int width() {
		return _int("width");
	}

	public void setWidth(int width) {
		_set("width", Integer.valueOf(width));
	}

	public int precision() {
		return _int("precision");
	}

	public void setPrecision(int precision) {
		_set("precision", Integer.valueOf(precision));
	}

	public int scale() {
		return _int("scale");
	}

	public void setScale(int scale) {
		_set("scale", Integer.valueOf(scale));
	}

	public boolean allowsNull() {
		return Boolean.TRUE.equals(_value("allowsNull"));
	}

	public void setAllowsNull(boolean allowsNull) {
		_set("allowsNull", Boolean.valueOf(allowsNull));
	}

	public boolean isReadOnly() {
		return Boolean.TRUE.equals(_value("isReadOnly")) || isDerived();
	}

	public void setReadOnly(boolean readOnly) {
		_set("isReadOnly", Boolean.valueOf(readOnly));
	}

	public String definition() {
		return (String)_value("definition");
	}

	public void setDefinition(String definition) {
		_set("definition", definition);
	}

	public String readFormat() {
		return (String)_value("readFormat");
	}

	public void setReadFormat(String readFormat) {
		_set("readFormat", readFormat);
	}

	public String writeFormat() {
		return (String)_value("writeFormat");
	}

	public void setWriteFormat(String writeFormat) {
		_set("writeFormat", writeFormat);
	}

	public NSDictionary userInfo() {
		return (NSDictionary)_value("userInfo");
	}

	public void setUserInfo(NSDictionary userInfo) {
		_set("userInfo", userInfo);
	}

	/** A computed attribute: it has a definition that is not a key path through relationships. */
	public boolean isDerived() {
		return definition() != null && !isFlattened();
	}

	/** An attribute of a related entity, reached through the relationship path of its definition. */
	public boolean isFlattened() {
		String definition = definition();
		if (definition == null || definition.indexOf('.') < 0 || _entity == null) {
			return false;
		}
		return _entity.relationshipNamed(definition.substring(0, definition.indexOf('.'))) != null;
	}

	public String prototypeName() {
		return _prototypeName;
	}

	/** The attribute of that name in the EOPrototypes entity of the model (or of its model group). */
	public EOAttribute prototype() {
		if (!_prototypeIsSet && _prototypeName != null && _entity != null && _entity.model() != null) {
			return _entity.model()._prototypeAttributeNamed(_prototypeName);
		}
		return _prototype;
	}

	public void setPrototype(EOAttribute prototype) {
		_prototype = prototype;
		_prototypeIsSet = true;
		_prototypeName = prototype == null ? null : prototype.name();
	}

	/** True when the attribute has its own value for the key instead of the prototype's. */
	public boolean overridesPrototypeDefinitionForKey(String key) {
		return _values.containsKey("valueClassName".equals(key) ? "className" : key);
	}

	public int adaptorValueType() {
		String className = className();
		if (className == null || className.equals("java.lang.String")) {
			return AdaptorCharactersType;
		}
		if (className.equals("com.webobjects.foundation.NSData") || className.equals("[B")) {
			return AdaptorBytesType;
		}
		if (className.equals("com.webobjects.foundation.NSTimestamp") || className.startsWith("java.sql.") || className.equals("java.util.Date")) {
			return AdaptorDateType;
		}
		if (className.startsWith("java.lang.") || className.startsWith("java.math.")) {
			return AdaptorNumberType;
		}
		return AdaptorCharactersType;
	}

	/** A primary key or read-only attribute: an update may not change it. */
	public boolean _isNonUpdateable() {
		return isReadOnly() || (_entity != null && _entity.primaryKeyAttributes().containsObject(this));
	}

	/** Turns a column-style name (JOB_TICKET_ID) into an attribute-style name (jobTicketId). */
	public void beautifyName() {
		if (_name == null) {
			return;
		}
		StringBuilder result = new StringBuilder();
		boolean upper = false;
		for (char c : _name.toLowerCase().toCharArray()) {
			if (c == '_') {
				upper = result.length() > 0;
			} else {
				result.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		_name = result.toString();
	}

	/** A column with a name that is neither derived nor flattened: it is read and written. */
	boolean _isColumn() {
		return columnName() != null && columnName().length() > 0 && definition() == null;
	}

	/** The number as the attribute's value class and value type want it (i Integer, l Long, d Double, B BigDecimal, c Boolean...). */
	public Object _numberOfValueType(BigDecimal number) {
		String className = className() == null ? "" : className();
		String valueType = valueType() == null ? "" : valueType();
		if (className.equals("java.math.BigDecimal") || valueType.equals("B")) {
			return number;
		}
		if (className.equals("java.lang.Boolean") || valueType.equals("c")) {
			return Boolean.valueOf(number.signum() != 0);
		}
		if (className.equals("java.lang.Double") || valueType.equals("d")) {
			return Double.valueOf(number.doubleValue());
		}
		if (className.equals("java.lang.Float") || valueType.equals("f")) {
			return Float.valueOf(number.floatValue());
		}
		if (className.equals("java.lang.Long") || valueType.equals("l")) {
			return Long.valueOf(number.longValue());
		}
		if (className.equals("java.lang.Short") || valueType.equals("s")) {
			return Short.valueOf(number.shortValue());
		}
		if (className.equals("java.lang.Byte") || valueType.equals("b")) {
			return Byte.valueOf(number.byteValue());
		}
		if (className.equals("java.lang.Integer") || valueType.equals("i")) {
			return Integer.valueOf(number.intValue());
		}
		BigDecimal stripped = number.stripTrailingZeros();
		if (number.signum() == 0 || stripped.scale() <= 0) {
			long value = number.longValue();
			return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Object)Integer.valueOf((int)value) : Long.valueOf(value);
		}
		return number;
	}

	@Override
	public String toString() {
		return "<EOAttribute " + (_entity == null ? "" : _entity.name() + ".") + _name + " " + columnName() + " " + externalType() + ">";
	}
}
