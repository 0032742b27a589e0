/* Stand-in for WebObjects' com.webobjects.foundation.NSSet: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

/** An immutable set without null that keeps the order of insertion; the Set mutators throw. */
public class NSSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    final LinkedHashSet<E> _set = new LinkedHashSet<>();

    public NSSet() {
    }

    public NSSet(E object) {
        _add(object);
    }

    public NSSet(E[] objects) {
        for (E object : objects) {
            _add(object);
        }
    }

    public NSSet(Collection<? extends E> objects) {
        for (E object : objects) {
            _add(object);
        }
    }

    final boolean _add(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Attempt to insert null into an " + getClass().getName() + ".");
        }
        return _set.add(object);
    }

    public int count() {
        return _set.size();
    }

    public boolean containsObject(Object object) {
        return object != null && _set.contains(object);
    }

    public NSArray<E> allObjects() {
        return new NSArray<>(_set);
    }

    public NSSet<E> setBySubtractingSet(NSSet<?> set) {
        NSMutableSet<E> result = new NSMutableSet<>(this);
        result._set.removeAll(set._set);
        return result;
    }

    public NSSet<E> immutableClone() {
        return this;
    }

    public NSMutableSet<E> mutableClone() {
        return new NSMutableSet<>(this);
    }

    // java.util.Set

    public Iterator<E> iterator() {
        return Collections.unmodifiableSet(_set).iterator();
    }

    public int size() {
        return _set.size();
    }

    public boolean contains(Object object) {
        return _set.contains(object);
    }
}
