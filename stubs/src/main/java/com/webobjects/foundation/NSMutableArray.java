/* Stand-in for WebObjects' com.webobjects.foundation.NSMutableArray: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The mutable NSArray; null elements are refused. */
public class NSMutableArray<E> extends NSArray<E> {
    private static final long serialVersionUID = 1L;

    public NSMutableArray() {
        super();
    }

    public NSMutableArray(int capacity) {
        super(capacity);
    }

    public NSMutableArray(E object) {
        super(object);
    }

    public NSMutableArray(E[] objects) {
        super(objects);
    }

    public NSMutableArray(NSArray<? extends E> array) {
        super(array);
    }

    public NSMutableArray(Collection<? extends E> collection) {
        super(collection);
    }

    public void addObject(E object) {
        _add(object);
        modCount++;
    }

    @SafeVarargs
    public final void addObjects(E... objects) {
        for (E object : objects) {
            addObject(object);
        }
    }

    public void addObjectsFromArray(NSArray<? extends E> array) {
        if (array != null) {
            _list.addAll(array._list);
            modCount++;
        }
    }

    public void insertObjectAtIndex(E object, int index) {
        if (object == null) {
            throw new IllegalArgumentException("Attempt to insert null into an NSMutableArray.");
        }
        if (index < 0 || index > _list.size()) {
            throw new IllegalArgumentException("Index (" + index + ") out of bounds [0, " + _list.size() + "]");
        }
        _list.add(index, object);
        modCount++;
    }

    public E replaceObjectAtIndex(E object, int index) {
        if (object == null) {
            throw new IllegalArgumentException("Attempt to insert null into an NSMutableArray.");
        }
        objectAtIndex(index);
        return _list.set(index, object);
    }

    public E removeObjectAtIndex(int index) {
        objectAtIndex(index);
        modCount++;
        return _list.remove(index);
    }

    public E removeLastObject() {
        return _list.isEmpty() ? null : removeObjectAtIndex(_list.size() - 1);
    }

    /** Removes every element equal to object. */
    public boolean removeObject(Object object) {
        modCount++;
        return object != null && _list.removeIf(object::equals);
    }

    public boolean removeIdenticalObject(Object object) {
        modCount++;
        return _list.removeIf(element -> element == object);
    }

    public void removeObjectsInArray(NSArray<?> array) {
        for (Object object : array._list) {
            removeObject(object);
        }
    }

    public void removeObjectsInRange(NSRange range) {
        subarrayWithRange(range);
        _list.subList(range.location(), range.maxRange()).clear();
        modCount++;
    }

    public void removeAllObjects() {
        _list.clear();
        modCount++;
    }

    public void setArray(NSArray<? extends E> array) {
        _list.clear();
        if (array != null) {
            _list.addAll(array._list);
        }
        modCount++;
    }

    public void sortUsingComparator(NSComparator comparator) throws NSComparator.ComparisonException {
        List<E> sorted = new ArrayList<>(_list);
        try {
            sorted.sort((a, b) -> {
                try {
                    return comparator.compare(a, b);
                } catch (NSComparator.ComparisonException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof NSComparator.ComparisonException) {
                throw (NSComparator.ComparisonException) e.getCause();
            }
            throw e;
        }
        _list.clear();
        _list.addAll(sorted);
        modCount++;
    }

    public NSArray<E> immutableClone() {
        return new NSArray<>(this);
    }

    public Object clone() {
        return new NSMutableArray<>(this);
    }

    // java.util.List mutators

    public void add(int index, E object) {
        insertObjectAtIndex(object, index);
    }

    public E set(int index, E object) {
        return replaceObjectAtIndex(object, index);
    }

    public E remove(int index) {
        return removeObjectAtIndex(index);
    }

    public void clear() {
        removeAllObjects();
    }
}
