/* Stand-in for WebObjects' com.webobjects.foundation.NSMutableSet: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.util.Collection;
import java.util.Iterator;

/** The mutable NSSet; null is refused. */
public class NSMutableSet<E> extends NSSet<E> {
    private static final long serialVersionUID = 1L;

    public NSMutableSet() {
        super();
    }

    public NSMutableSet(Collection<? extends E> objects) {
        super(objects);
    }

    public void addObject(E object) {
        _add(object);
    }

    public void unionSet(NSSet<? extends E> set) {
        _set.addAll(set._set);
    }

    public void removeObject(Object object) {
        _set.remove(object);
    }

    public NSSet<E> immutableClone() {
        return new NSSet<>(this);
    }

    // java.util.Set mutators

    public boolean add(E object) {
        return _add(object);
    }

    public boolean remove(Object object) {
        return _set.remove(object);
    }

    public Iterator<E> iterator() {
        return _set.iterator();
    }
}
