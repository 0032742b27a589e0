/* Stand-in for WebObjects' com.webobjects.foundation.NSMutableDictionary: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.util.Map;
import java.util.Set;

/** The mutable NSDictionary; null keys and values are refused. */
public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
    private static final long serialVersionUID = 1L;

    public NSMutableDictionary() {
        super();
    }

    public NSMutableDictionary(int capacity) {
        // The capacity is ignored in this stub; in WebObjects it only sets the initial size of the
        // storage, so the dictionary's contents and results are the same either way.
        super();
    }

    public NSMutableDictionary(V object, K key) {
        super(object, key);
    }

    public NSMutableDictionary(V[] objects, K[] keys) {
        super(objects, keys);
    }

    public NSMutableDictionary(NSArray<? extends V> objects, NSArray<? extends K> keys) {
        super(objects, keys);
    }

    public NSMutableDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        super(dictionary);
    }

    public NSMutableDictionary(Map<? extends K, ? extends V> map) {
        super(map);
    }

    public void setObjectForKey(V object, K key) {
        _put(key, object);
    }

    public V removeObjectForKey(Object key) {
        return _map.remove(key);
    }

    public void removeAllObjects() {
        _map.clear();
    }

    public void addEntriesFromDictionary(NSDictionary<? extends K, ? extends V> dictionary) {
        if (dictionary != null) {
            _map.putAll(dictionary._map);
        }
    }

    public NSDictionary<K, V> immutableClone() {
        return new NSDictionary<>(this);
    }

    public Object clone() {
        return new NSMutableDictionary<>(this);
    }

    /** Sets the key's value; null removes the key. */
    @SuppressWarnings("unchecked")
    public void takeValueForKey(Object value, String key) {
        if (value == null) {
            removeObjectForKey(key);
        } else {
            setObjectForKey((V) value, (K) key);
        }
    }

    // java.util.Map mutators

    public V put(K key, V object) {
        V old = _map.get(key);
        _put(key, object);
        return old;
    }

    public V remove(Object key) {
        return _map.remove(key);
    }

    public void clear() {
        _map.clear();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return _map.entrySet();
    }
}
