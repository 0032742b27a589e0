/* Stand-in for WebObjects' com.webobjects.foundation.NSArray: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.RandomAccess;
import java.util.Vector;

/** An immutable list that does not hold null; the List mutators throw UnsupportedOperationException. */
public class NSArray<E> extends AbstractList<E> implements RandomAccess, Cloneable, Serializable, NSKeyValueCodingAdditions {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("rawtypes")
    public static final NSArray EmptyArray = new NSArray();
    public static final int NotFound = -1;

    final ArrayList<E> _list;

    public NSArray() {
        _list = new ArrayList<>();
    }

    public NSArray(E object) {
        this();
        _add(object);
    }

    public NSArray(E[] objects) {
        this();
        if (objects != null) {
            _list.ensureCapacity(objects.length);
            for (E object : objects) {
                _add(object);
            }
        }
    }

    public NSArray(NSArray<? extends E> array) {
        _list = array == null ? new ArrayList<>() : new ArrayList<>(array._list);
    }

    public NSArray(Collection<? extends E> collection) {
        this();
        if (collection != null) {
            _list.ensureCapacity(collection.size());
            for (E object : collection) {
                _add(object);
            }
        }
    }

    NSArray(int capacity) {
        _list = new ArrayList<>(capacity);
    }

    final void _add(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Attempt to insert null into an " + getClass().getName() + ".");
        }
        _list.add(object);
    }

    public int count() {
        return _list.size();
    }

    public E objectAtIndex(int index) {
        if (index < 0 || index >= _list.size()) {
            throw new IllegalArgumentException("Index (" + index + ") out of bounds [0, " + (_list.size() - 1) + "]");
        }
        return _list.get(index);
    }

    public E lastObject() {
        return _list.isEmpty() ? null : _list.get(_list.size() - 1);
    }

    public boolean containsObject(Object object) {
        return object != null && _list.contains(object);
    }

    public int indexOfObject(Object object) {
        return object == null ? NotFound : _list.indexOf(object);
    }

    public int indexOfIdenticalObject(Object object) {
        for (int i = 0; i < _list.size(); i++) {
            if (_list.get(i) == object) {
                return i;
            }
        }
        return NotFound;
    }

    /** An enumeration over a snapshot, so the array may change while it is enumerated. */
    public Enumeration<E> objectEnumerator() {
        return Collections.enumeration(new ArrayList<>(_list));
    }

    public Enumeration<E> reverseObjectEnumerator() {
        ArrayList<E> reversed = new ArrayList<>(_list);
        Collections.reverse(reversed);
        return Collections.enumeration(reversed);
    }

    public Object[] objects() {
        return _list.toArray();
    }

    public Vector<E> vector() {
        return new Vector<>(_list);
    }

    public NSArray<E> subarrayWithRange(NSRange range) {
        if (range.location() < 0 || range.maxRange() > _list.size()) {
            throw new IllegalArgumentException("Range " + range + " out of bounds [0, " + _list.size() + "]");
        }
        return new NSArray<>(_list.subList(range.location(), range.maxRange()));
    }

    public NSArray<E> arrayByAddingObjectsFromArray(NSArray<? extends E> array) {
        NSMutableArray<E> result = new NSMutableArray<>(this);
        if (array != null) {
            result.addObjectsFromArray(array);
        }
        return result.immutableClone();
    }

    public NSArray<E> sortedArrayUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
        NSMutableArray<E> result = new NSMutableArray<>(this);
        result.sortUsingComparator(comparator);
        return result.immutableClone();
    }

    public String componentsJoinedByString(String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < _list.size(); i++) {
            if (i > 0) {
                result.append(separator);
            }
            result.append(_list.get(i));
        }
        return result.toString();
    }

    public NSArray<E> immutableClone() {
        return this;
    }

    public NSMutableArray<E> mutableClone() {
        return new NSMutableArray<>(this);
    }

    public Object clone() {
        return this;
    }

    // key-value coding: keys go to every element; "@sum", "@avg", "@min", "@max", "@count" are operators

    public Object valueForKey(String key) {
        if (key != null && key.startsWith("@")) {
            return valueForKeyPath(key);
        }
        if ("count".equals(key)) {
            return count();
        }
        NSMutableArray<Object> values = new NSMutableArray<>(_list.size());
        for (E object : _list) {
            Object value = object == NSKeyValueCoding.NullValue ? null : NSKeyValueCoding.Utility.valueForKey(object, key);
            values.addObject(value == null ? NSKeyValueCoding.NullValue : value);
        }
        return values;
    }

    public void takeValueForKey(Object value, String key) {
        for (E object : _list) {
            NSKeyValueCoding.Utility.takeValueForKey(object, value, key);
        }
    }

    public Object valueForKeyPath(String keyPath) {
        if (keyPath != null && keyPath.startsWith("@")) {
            int dot = keyPath.indexOf('.');
            return dot < 0 ? _operate(keyPath.substring(1), null) : _operate(keyPath.substring(1, dot), keyPath.substring(dot + 1));
        }
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    private Object _operate(String operator, String keyPath) {
        if (operator.equals("count")) {
            return count();
        }
        List<Object> values = new ArrayList<>(_list.size());
        for (E object : _list) {
            Object value = keyPath == null ? object : NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
            if (value != null && value != NSKeyValueCoding.NullValue) {
                values.add(value);
            }
        }
        if (operator.equals("sum") || operator.equals("avg")) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object value : values) {
                sum = sum.add(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
            }
            if (operator.equals("sum")) {
                return sum;
            }
            return values.isEmpty() ? null : sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL64);
        }
        if (operator.equals("max") || operator.equals("min")) {
            Object best = null;
            for (Object value : values) {
                @SuppressWarnings("unchecked")
                int order = best == null ? 0 : ((Comparable<Object>) value).compareTo(best);
                if (best == null || (operator.equals("max") ? order > 0 : order < 0)) {
                    best = value;
                }
            }
            return best;
        }
        throw new IllegalArgumentException("Unknown array operator @" + operator);
    }

    // java.util.List

    public E get(int index) {
        return _list.get(index);
    }

    public int size() {
        return _list.size();
    }

    public boolean contains(Object object) {
        return _list.contains(object);
    }

    public int indexOf(Object object) {
        return _list.indexOf(object);
    }

    public Object[] toArray() {
        return _list.toArray();
    }

    public <T> T[] toArray(T[] array) {
        return _list.toArray(array);
    }

    public String toString() {
        StringBuilder result = new StringBuilder("(");
        for (int i = 0; i < _list.size(); i++) {
            result.append(i > 0 ? ", " : "").append(_list.get(i));
        }
        return result.append(")").toString();
    }
}
