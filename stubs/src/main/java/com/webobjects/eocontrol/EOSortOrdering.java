/* Stand-in for WebObjects' com.webobjects.eocontrol.EOSortOrdering: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/** A key path and a comparison selector; arrays sort by a list of them, null first in ascending order. */
public class EOSortOrdering implements EOKeyValueArchiving, Serializable {
	private static final long serialVersionUID = 1L;
	private static final Class[] _objectArgument = new Class[] {Object.class};

	public static final NSSelector CompareAscending = new NSSelector("compareAscending", _objectArgument);
	public static final NSSelector CompareDescending = new NSSelector("compareDescending", _objectArgument);
	public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending", _objectArgument);
	public static final NSSelector CompareCaseInsensitiveDescending = new NSSelector("compareCaseInsensitiveDescending", _objectArgument);

	private final String _key;
	private final NSSelector _selector;

	public EOSortOrdering(String key, NSSelector selector) {
		_key = key;
		_selector = selector == null ? CompareAscending : selector;
	}

	public static EOSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new EOSortOrdering(key, selector);
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public static NSArray sortedArrayUsingKeyOrderArray(NSArray array, NSArray sortOrderings) {
		if (array == null) {
			return null;
		}
		List<Object> sorted = new ArrayList<Object>(array);
		if (sortOrderings != null && sortOrderings.count() > 0) {
			sorted.sort(_comparator(sortOrderings));
		}
		return new NSArray<Object>(sorted);
	}

	public static void sortArrayUsingKeyOrderArray(NSMutableArray array, NSArray sortOrderings) {
		if (array != null && sortOrderings != null && sortOrderings.count() > 0) {
			array.setArray(sortedArrayUsingKeyOrderArray(array, sortOrderings));
		}
	}

	private static Comparator<Object> _comparator(NSArray sortOrderings) {
		return (a, b) -> {
			for (Object o : sortOrderings) {
				EOSortOrdering ordering = (EOSortOrdering)o;
				String name = ordering.selector().name();
				boolean caseInsensitive = name.startsWith("compareCaseInsensitive");
				int result = _compareValues(_valueAtKeyPath(a, ordering.key()), _valueAtKeyPath(b, ordering.key()), caseInsensitive);
				if (result != 0) {
					return name.endsWith("Descending") ? -result : result;
				}
			}
			return 0;
		};
	}

	private static Object _valueAtKeyPath(Object object, String keyPath) {
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
		return value == NSKeyValueCoding.NullValue ? null : value;
	}

	/**
	 * Orders two values: null first, numbers by value (Boolean as 0/1, numeric strings against
	 * numbers), dates by time, strings (optionally ignoring case), other Comparables, else by text.
	 */
	static int _compareValues(Object a, Object b, boolean caseInsensitive) {
		if (a == NSKeyValueCoding.NullValue) {
			a = null;
		}
		if (b == NSKeyValueCoding.NullValue) {
			b = null;
		}
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = _number(a, b);
		BigDecimal y = _number(b, a);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date)a).getTime(), ((Date)b).getTime());
		}
		if (a instanceof String && b instanceof String) {
			return caseInsensitive ? ((String)a).compareToIgnoreCase((String)b) : ((String)a).compareTo((String)b);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable)a).compareTo(b);
		}
		String s = a.toString();
		String t = b.toString();
		return caseInsensitive ? s.compareToIgnoreCase(t) : s.compareTo(t);
	}

	/** The value as a number when it is one, or when it is a Boolean or numeric string met with a number. */
	static BigDecimal _number(Object value, Object other) {
		if (value instanceof Number) {
			if (value instanceof BigDecimal) {
				return (BigDecimal)value;
			}
			double d = ((Number)value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return null;
			}
			return new BigDecimal(value.toString());
		}
		if (other instanceof Number || other instanceof Boolean) {
			if (value instanceof Boolean) {
				return ((Boolean)value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			}
			if (value instanceof String && other instanceof Number) {
				try {
					return new BigDecimal(((String)value).trim());
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_key, "key");
		archiver.encodeObject(_selector.name(), "selectorName");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		String name = (String)unarchiver.decodeObjectForKey("selectorName");
		NSSelector selector = CompareAscending;
		for (NSSelector s : new NSSelector[] {CompareDescending, CompareCaseInsensitiveAscending, CompareCaseInsensitiveDescending}) {
			if (s.name().equals(name)) {
				selector = s;
			}
		}
		return new EOSortOrdering((String)unarchiver.decodeObjectForKey("key"), selector);
	}

	@Override
	public String toString() {
		return "(" + _key + ", " + _selector.name() + ")";
	}
}
