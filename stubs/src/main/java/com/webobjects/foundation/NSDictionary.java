/* Stand-in for WebObjects' com.webobjects.foundation.NSDictionary: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** An immutable map without null keys or values that keeps the order of insertion; the Map mutators throw. */
public class NSDictionary<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable, NSKeyValueCodingAdditions {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("rawtypes")
    public static final NSDictionary EmptyDictionary = new NSDictionary();

    final LinkedHashMap<K, V> _map = new LinkedHashMap<>();

    public NSDictionary() {
    }

    public NSDictionary(V object, K key) {
        _put(key, object);
    }

    public NSDictionary(V[] objects, K[] keys) {
        if (objects.length != keys.length) {
            throw new IllegalArgumentException("Attempt to create an NSDictionary with a different number of objects and keys.");
        }
        for (int i = 0; i < keys.length; i++) {
            _put(keys[i], objects[i]);
        }
    }

    public NSDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
        if (objects.count() != keys.count()) {
            throw new IllegalArgumentException("Attempt to create an NSDictionary with a different number of objects and keys.");
        }
        for (int i = 0; i < keys.count(); i++) {
            _put(keys.objectAtIndex(i), objects.objectAtIndex(i));
        }
    }

    public NSDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        if (dictionary != null) {
            _map.putAll(dictionary._map);
        }
    }

    public NSDictionary(Map<? extends K, ? extends V> map) {
        if (map != null) {
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                _put(entry.getKey(), entry.getValue());
            }
        }
    }

    final void _put(K key, V object) {
        if (key == null || object == null) {
            throw new IllegalArgumentException("Attempt to insert null " + (key == null ? "key" : "object") + " into an "
                    + getClass().getName() + ".");
        }
        _map.put(key, object);
    }

    public int count() {
        return _map.size();
    }

    public V objectForKey(Object key) {
        return key == null ? null : _map.get(key);
    }

    public NSArray<K> allKeys() {
        return new NSArray<>(_map.keySet());
    }

    public NSArray<V> allValues() {
        return new NSArray<>(_map.values());
    }

    public NSArray<K> allKeysForObject(Object object) {
        NSMutableArray<K> keys = new NSMutableArray<>();
        for (Map.Entry<K, V> entry : _map.entrySet()) {
            if (entry.getValue().equals(object)) {
                keys.addObject(entry.getKey());
            }
        }
        return keys;
    }

    public Enumeration<K> keyEnumerator() {
        return allKeys().objectEnumerator();
    }

    public Enumeration<V> objectEnumerator() {
        return allValues().objectEnumerator();
    }

    public NSDictionary<K, V> immutableClone() {
        return this;
    }

    public NSMutableDictionary<K, V> mutableClone() {
        return new NSMutableDictionary<>(this);
    }

    public Object clone() {
        return this;
    }

    // key-value coding: a key is a dictionary key

    public Object valueForKey(String key) {
        Object value = objectForKey(key);
        if (value == null && key != null) {
            if (key.equals("allKeys")) {
                return allKeys();
            } else if (key.equals("allValues")) {
                return allValues();
            } else if (key.equals("count")) {
                return count();
            }
        }
        return value;
    }

    public void takeValueForKey(Object value, String key) {
        throw new IllegalStateException(getClass().getName() + " is immutable.");
    }

    public Object valueForKeyPath(String keyPath) {
        Object value = objectForKey(keyPath);
        return value != null ? value : NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    // java.util.Map

    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(_map).entrySet();
    }

    public int size() {
        return _map.size();
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public V get(Object key) {
        return _map.get(key);
    }

    public String toString() {
        StringBuilder result = new StringBuilder("{");
        for (Map.Entry<K, V> entry : _map.entrySet()) {
            result.append(entry.getKey()).append(" = ").append(entry.getValue()).append("; ");
        }
        return result.append("}").toString();
    }
}
