/* Stand-in for WebObjects' com.webobjects.eocontrol.EOQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on objects, evaluated in memory through key paths; a key path through a to-many
 * relationship matches when any of its objects does. Qualifiers are made with the subclasses or
 * parsed from a format string (qualifierWithQualifierFormat), and print in that format.
 */
public abstract class EOQualifier implements EOQualifierEvaluation, EOKeyValueArchiving, Serializable {
	private static final long serialVersionUID = 1L;
	static final Class[] _objectArgument = new Class[] {Object.class};

	public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", _objectArgument);
	public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo", _objectArgument);
	public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan", _objectArgument);
	public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan", _objectArgument);
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo", _objectArgument);
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo", _objectArgument);
	public static final NSSelector QualifierOperatorContains = new NSSelector("doesContain", _objectArgument);
	public static final NSSelector QualifierOperatorLike = new NSSelector("isLike", _objectArgument);
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike", _objectArgument);

	private static final NSSelector[] _operators = {QualifierOperatorEqual, QualifierOperatorNotEqual, QualifierOperatorLessThan,
			QualifierOperatorGreaterThan, QualifierOperatorLessThanOrEqualTo, QualifierOperatorGreaterThanOrEqualTo,
			QualifierOperatorContains, QualifierOperatorLike, QualifierOperatorCaseInsensitiveLike};
	private static final String[] _operatorStrings = {"=", "!=", "<", ">", "<=", ">=", "contains", "like", "caseInsensitiveLike"};

	/** Thrown by qualifierWithBindings when a variable must be bound and is not. */
	public static class QualifierVariableSubstitutionException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public QualifierVariableSubstitutionException(String message) {
			super(message);
		}
	}

	public EOQualifier() {
	}

	public abstract boolean evaluateWithObject(Object object);

	/**
	 * The qualifier with its $variables replaced by the values of the bindings (looked up as key
	 * paths). A clause whose variable is unbound is dropped, or throws when requiresAll is set;
	 * null when nothing is left.
	 */
	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		return this;
	}

	// operators

	public static NSSelector operatorSelectorForString(String string) {
		if (string == null) {
			return null;
		}
		String s = string.trim();
		if (s.equals("==")) {
			return QualifierOperatorEqual;
		}
		if (s.equals("<>")) {
			return QualifierOperatorNotEqual;
		}
		for (int i = 0; i < _operators.length; i++) {
			if (_operatorStrings[i].equalsIgnoreCase(s)) {
				return _operators[i];
			}
		}
		return null;
	}

	public static String stringForOperatorSelector(NSSelector selector) {
		for (int i = 0; i < _operators.length; i++) {
			if (_operators[i].equals(selector)) {
				return _operatorStrings[i];
			}
		}
		return selector == null ? null : selector.name();
	}

	// arrays

	public static NSArray filteredArrayWithQualifier(NSArray array, EOQualifier qualifier) {
		if (array == null || qualifier == null) {
			return array;
		}
		NSMutableArray<Object> result = new NSMutableArray<>();
		for (Object object : array) {
			if (qualifier.evaluateWithObject(object)) {
				result.addObject(object);
			}
		}
		return result;
	}

	public static void filterArrayWithQualifier(NSMutableArray array, EOQualifier qualifier) {
		if (array != null && qualifier != null) {
			array.setArray(filteredArrayWithQualifier(array, qualifier));
		}
	}

	/** An AND of one equality test per key path of the dictionary. */
	public static EOQualifier qualifierToMatchAllValues(NSDictionary values) {
		NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<>();
		for (Object key : values.allKeys()) {
			qualifiers.addObject(new EOKeyValueQualifier((String)key, QualifierOperatorEqual, values.objectForKey(key)));
		}
		return new EOAndQualifier(qualifiers);
	}

	// evaluation helpers

	/**
	 * The values at a key path. Through a to-many array each object's value is taken (any-of
	 * semantics); "count" of an array is its size; "self" is the object itself.
	 */
	static List<Object> _valuesAtKeyPath(Object object, String keyPath, boolean[] throughToMany) {
		List<Object> values = new ArrayList<>();
		_collect(object, keyPath == null ? new String[0] : keyPath.split("\\."), 0, values, throughToMany);
		return values;
	}

	private static void _collect(Object object, String[] keys, int index, List<Object> values, boolean[] throughToMany) {
		if (object == NSKeyValueCoding.NullValue) {
			object = null;
		}
		if (index == keys.length || object == null) {
			values.add(object);
			return;
		}
		String key = keys[index];
		if (key.equals("self")) {
			_collect(object, keys, index + 1, values, throughToMany);
		} else if (object instanceof Collection && !key.startsWith("@")) {
			if (key.equals("count")) {
				_collect(Integer.valueOf(((Collection<?>)object).size()), keys, index + 1, values, throughToMany);
				return;
			}
			throughToMany[0] = true;
			for (Object element : (Collection<?>)object) {
				_collect(element, keys, index, values, throughToMany);
			}
		} else {
			_collect(NSKeyValueCoding.Utility.valueForKey(object, key), keys, index + 1, values, throughToMany);
		}
	}

	/** Whether value (left) stands in the selector's relation to argument (right). */
	static boolean _compare(Object value, NSSelector selector, Object argument) {
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		if (argument == NSKeyValueCoding.NullValue) {
			argument = null;
		}
		if (selector.equals(QualifierOperatorEqual)) {
			return _equal(value, argument);
		}
		if (selector.equals(QualifierOperatorNotEqual)) {
			return !_equal(value, argument);
		}
		if (selector.equals(QualifierOperatorLike) || selector.equals(QualifierOperatorCaseInsensitiveLike)) {
			return value != null && argument != null && _like(value.toString(), argument.toString(), selector.equals(QualifierOperatorCaseInsensitiveLike));
		}
		if (selector.equals(QualifierOperatorContains)) {
			if (value instanceof Collection) {
				return ((Collection<?>)value).contains(argument);
			}
			return value != null && argument != null && value.toString().contains(argument.toString());
		}
		boolean lessThan = selector.equals(QualifierOperatorLessThan);
		boolean greaterThan = selector.equals(QualifierOperatorGreaterThan);
		boolean lessOrEqual = selector.equals(QualifierOperatorLessThanOrEqualTo);
		boolean greaterOrEqual = selector.equals(QualifierOperatorGreaterThanOrEqualTo);
		if (lessThan || greaterThan || lessOrEqual || greaterOrEqual) {
			if (value == null || argument == null) {
				return false;
			}
			int order = EOSortOrdering._compareValues(value, argument, false);
			return lessThan ? order < 0 : greaterThan ? order > 0 : lessOrEqual ? order <= 0 : order >= 0;
		}
		return _invokeSelector(value, selector, argument);
	}

	/** A selector that is no operator names a method of the value taking the argument and answering a boolean. */
	private static boolean _invokeSelector(Object value, NSSelector selector, Object argument) {
		if (value == null) {
			return false;
		}
		for (java.lang.reflect.Method method : value.getClass().getMethods()) {
			if (method.getName().equals(selector.name()) && method.getParameterCount() == 1
					&& (argument == null || _boxed(method.getParameterTypes()[0]).isInstance(argument))) {
				try {
					Object result = method.invoke(value, argument);
					return result instanceof Boolean ? ((Boolean)result).booleanValue() : result != null;
				} catch (java.lang.reflect.InvocationTargetException e) {
					Throwable cause = e.getTargetException();
					throw cause instanceof RuntimeException ? (RuntimeException)cause : new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException("The qualifier selector " + selector.name() + " is not implemented by " + value.getClass().getName());
	}

	private static Class<?> _boxed(Class<?> type) {
		return type == boolean.class ? Boolean.class : type == int.class ? Integer.class : type == long.class ? Long.class
				: type == double.class ? Double.class : type;
	}

	/** Equality as a database sees it: numbers by value, enterprise objects by global ID across editing contexts. */
	static boolean _equal(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof EOEnterpriseObject && b instanceof EOEnterpriseObject) {
			EOEditingContext ecA = ((EOEnterpriseObject)a).editingContext();
			EOEditingContext ecB = ((EOEnterpriseObject)b).editingContext();
			if (ecA == null || ecB == null || ecA == ecB) {
				return false;
			}
			EOGlobalID gid = ecA.globalIDForObject((EOEnterpriseObject)a);
			return gid != null && gid.equals(ecB.globalIDForObject((EOEnterpriseObject)b));
		}
		BigDecimal x = EOSortOrdering._number(a, b);
		BigDecimal y = EOSortOrdering._number(b, a);
		if (x != null && y != null) {
			return x.compareTo(y) == 0;
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return ((java.util.Date)a).getTime() == ((java.util.Date)b).getTime();
		}
		return a.equals(b);
	}

	/** Pattern match with * (any run of characters) and ? (one character). */
	static boolean _like(String value, String pattern, boolean caseInsensitive) {
		if (caseInsensitive) {
			value = value.toLowerCase();
			pattern = pattern.toLowerCase();
		}
		int v = 0;
		int p = 0;
		int starP = -1;
		int starV = 0;
		while (v < value.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
				v++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				starP = p++;
				starV = v;
			} else if (starP >= 0) {
				p = starP + 1;
				v = ++starV;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	/** A value as it is written in a qualifier format. */
	static String _formatValue(Object value) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return "nil";
		}
		if (value instanceof String) {
			return "'" + ((String)value).replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
		if (value instanceof EOQualifierVariable || value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof NSTimestamp) {
			return "(NSTimestamp)'" + value + "'";
		}
		return "(" + value.getClass().getName() + ")'" + value + "'";
	}

	// parsing

	/**
	 * Parses a qualifier format: comparisons (=, ==, !=, <>, <, >, <=, >=, like,
	 * caseInsensitiveLike, contains, or a method name) of key paths with 'strings', "strings",
	 * numbers, nil/null, true/false, other key paths, $variables and arguments (%@, %s, %d, %f;
	 * %@ or %K on the left gives a key path), joined by and, or, not and parentheses.
	 */
	public static EOQualifier qualifierWithQualifierFormat(String format, NSArray arguments) {
		return new _Parser(format, arguments).parse();
	}

	private static final class _Parser {
		private final String _format;
		private final NSArray _arguments;
		private int _position;
		private int _argumentIndex;

		_Parser(String format, NSArray arguments) {
			_format = format;
			_arguments = arguments == null ? NSArray.EmptyArray : arguments;
		}

		EOQualifier parse() {
			EOQualifier qualifier = _or();
			_skipSpace();
			if (_position < _format.length()) {
				throw _error("unexpected text");
			}
			return qualifier;
		}

		private IllegalArgumentException _error(String message) {
			return new IllegalArgumentException("Unable to parse qualifier format \"" + _format + "\" at " + _position + ": " + message);
		}

		private EOQualifier _or() {
			NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<>(_and());
			while (_keyword("or")) {
				qualifiers.addObject(_and());
			}
			return qualifiers.count() == 1 ? qualifiers.objectAtIndex(0) : new EOOrQualifier(qualifiers);
		}

		private EOQualifier _and() {
			NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<>(_not());
			while (_keyword("and")) {
				qualifiers.addObject(_not());
			}
			return qualifiers.count() == 1 ? qualifiers.objectAtIndex(0) : new EOAndQualifier(qualifiers);
		}

		private EOQualifier _not() {
			if (_keyword("not")) {
				return new EONotQualifier(_not());
			}
			_skipSpace();
			if (_peek() == '(') {
				_position++;
				EOQualifier qualifier = _or();
				_skipSpace();
				if (_peek() != ')') {
					throw _error("missing )");
				}
				_position++;
				return qualifier;
			}
			return _comparison();
		}

		private EOQualifier _comparison() {
			_skipSpace();
			String key;
			if (_format.startsWith("%@", _position) || _format.startsWith("%K", _position)) {
				_position += 2;
				key = String.valueOf(_nextArgument());
			} else {
				key = _identifier();
				if (key == null) {
					throw _error("key expected");
				}
			}
			NSSelector selector = _operator();
			_skipSpace();
			char c = _peek();
			Object value;
			if (c == '%') {
				value = _argumentValue();
			} else if (c == '\'' || c == '"') {
				value = _string();
			} else if (c == '$') {
				_position++;
				value = new EOQualifierVariable(_identifier());
			} else if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && _position + 1 < _format.length()
					&& Character.isDigit(_format.charAt(_position + 1)))) {
				value = _number();
			} else {
				String word = _identifier();
				if (word == null) {
					throw _error("value expected");
				}
				if (word.equalsIgnoreCase("nil") || word.equalsIgnoreCase("null")) {
					value = NSKeyValueCoding.NullValue;
				} else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("yes")) {
					value = Boolean.TRUE;
				} else if (word.equalsIgnoreCase("false") || word.equalsIgnoreCase("no")) {
					value = Boolean.FALSE;
				} else {
					return new EOKeyComparisonQualifier(key, selector, word);
				}
			}
			return new EOKeyValueQualifier(key, selector, value);
		}

		private NSSelector _operator() {
			_skipSpace();
			int start = _position;
			while (_position < _format.length() && "=!<>".indexOf(_format.charAt(_position)) >= 0) {
				_position++;
			}
			if (_position > start) {
				NSSelector selector = operatorSelectorForString(_format.substring(start, _position));
				if (selector == null) {
					throw _error("unknown operator " + _format.substring(start, _position));
				}
				return selector;
			}
			String word = _identifier();
			if (word == null) {
				throw _error("operator expected");
			}
			NSSelector selector = operatorSelectorForString(word);
			return selector != null ? selector : new NSSelector(word, _objectArgument);
		}

		private Object _argumentValue() {
			char kind = _position + 1 < _format.length() ? _format.charAt(_position + 1) : ' ';
			_position += 2;
			Object argument = _nextArgument();
			if (argument == null) {
				return NSKeyValueCoding.NullValue;
			}
			switch (kind) {
				case 's':
					return argument.toString();
				case 'd':
					return argument instanceof Number ? Integer.valueOf(((Number)argument).intValue()) : Integer.valueOf(argument.toString().trim());
				case 'f':
					return argument instanceof Number ? Double.valueOf(((Number)argument).doubleValue()) : Double.valueOf(argument.toString().trim());
				case '@':
					return argument;
				default:
					throw _error("unknown argument %" + kind);
			}
		}

		private Object _nextArgument() {
			if (_argumentIndex >= _arguments.count()) {
				throw _error("too few arguments");
			}
			return _arguments.objectAtIndex(_argumentIndex++);
		}

		private String _string() {
			char quote = _format.charAt(_position++);
			StringBuilder result = new StringBuilder();
			while (_position < _format.length() && _format.charAt(_position) != quote) {
				char c = _format.charAt(_position++);
				if (c == '\\' && _position < _format.length()) {
					c = _format.charAt(_position++);
				}
				result.append(c);
			}
			if (_position >= _format.length()) {
				throw _error("unterminated string");
			}
			_position++;
			return result.toString();
		}

		private Number _number() {
			int start = _position;
			if (_peek() == '-' || _peek() == '+') {
				_position++;
			}
			while (_position < _format.length() && (Character.isDigit(_format.charAt(_position)) || _format.charAt(_position) == '.')) {
				_position++;
			}
			String text = _format.substring(start, _position);
			if (text.startsWith("+")) {
				text = text.substring(1);
			}
			BigDecimal number = new BigDecimal(text);
			if (text.indexOf('.') < 0) {
				return number.toBigInteger().bitLength() < 32 ? (Number)Integer.valueOf(number.intValue()) : (Number)Long.valueOf(number.longValue());
			}
			return number;
		}

		private String _identifier() {
			_skipSpace();
			int start = _position;
			while (_position < _format.length()) {
				char c = _format.charAt(_position);
				if (Character.isLetterOrDigit(c) || c == '_' || c == '@' || (c == '.' && _position > start)) {
					_position++;
				} else {
					break;
				}
			}
			return _position > start ? _format.substring(start, _position) : null;
		}

		/** Consumes the keyword (any case) when it comes next as a whole word. */
		private boolean _keyword(String keyword) {
			_skipSpace();
			int end = _position + keyword.length();
			if (_format.regionMatches(true, _position, keyword, 0, keyword.length())
					&& (end == _format.length() || !(Character.isLetterOrDigit(_format.charAt(end)) || _format.charAt(end) == '_'))) {
				_position = end;
				return true;
			}
			return false;
		}

		private void _skipSpace() {
			while (_position < _format.length() && Character.isWhitespace(_format.charAt(_position))) {
				_position++;
			}
		}

		private char _peek() {
			return _position < _format.length() ? _format.charAt(_position) : '\0';
		}
	}
}
