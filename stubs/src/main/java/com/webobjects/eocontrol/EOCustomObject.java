/* Stand-in for WebObjects' com.webobjects.eocontrol.EOCustomObject: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSValidation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Enterprise object keeping its stored values in a map by key. Key-value coding looks for the
 * object's own accessors first and falls back to the stored values for the keys of its class
 * description. To-one values are destination objects (possibly faults); to-many values are
 * _EOCheapCopyMutableArray instances, filled on first read when they are array faults.
 * Equality is identity.
 */
public class EOCustomObject implements EOEnterpriseObject, NSKeyValueCoding.ErrorHandling {
	private static final Map<EOClassDescription, Set<String>> _keysByDescription = Collections.synchronizedMap(new WeakHashMap<>());
	private static final EOClassDescription _emptyDescription = new EOClassDescription();
	private static final Map<Class<?>, Map<String, List<Method>>> _oneArgumentMethods = new ConcurrentHashMap<>();

	private final HashMap<String, Object> _eoStoredValues = new HashMap<>();
	private transient EOEditingContext _eoEditingContext;
	private EOClassDescription _eoClassDescription;
	private EOFaultHandler _eoFaultHandler;
	/** Above zero while a fault handler fills the object: its writes are no changes. */
	private int _eoFilling;

	public EOCustomObject() {
	}

	EOCustomObject(EOClassDescription classDescription) {
		_eoClassDescription = classDescription;
	}

	// editing context and description

	public EOEditingContext editingContext() {
		return _eoEditingContext;
	}

	void _setEditingContext(EOEditingContext ec) {
		_eoEditingContext = ec;
	}

	public EOClassDescription classDescription() {
		if (_eoClassDescription == null) {
			_eoClassDescription = EOClassDescription.classDescriptionForClass(getClass());
		}
		return _eoClassDescription != null ? _eoClassDescription : _emptyDescription;
	}

	public String entityName() {
		return classDescription().entityName();
	}

	public NSArray attributeKeys() {
		return classDescription().attributeKeys();
	}

	public NSArray toOneRelationshipKeys() {
		return classDescription().toOneRelationshipKeys();
	}

	public NSArray toManyRelationshipKeys() {
		return classDescription().toManyRelationshipKeys();
	}

	public String inverseForRelationshipKey(String key) {
		return classDescription().inverseForRelationshipKey(key);
	}

	private boolean _isToManyKey(String key) {
		return toManyRelationshipKeys().containsObject(key);
	}

	private boolean _isClassDescriptionKey(String key) {
		EOClassDescription description = classDescription();
		Set<String> keys = _keysByDescription.get(description);
		if (keys == null) {
			keys = new HashSet<>();
			keys.addAll(description.attributeKeys());
			keys.addAll(description.toOneRelationshipKeys());
			keys.addAll(description.toManyRelationshipKeys());
			_keysByDescription.put(description, keys);
		}
		return keys.contains(key);
	}

	// faulting

	public boolean isFault() {
		return _eoFaultHandler != null;
	}

	public EOFaultHandler faultHandler() {
		return _eoFaultHandler;
	}

	public void turnIntoFault(EOFaultHandler handler) {
		_eoStoredValues.clear();
		_eoFaultHandler = handler;
	}

	public void clearFault() {
		_eoFaultHandler = null;
	}

	/** Fills the object through its fault handler; it stays a fault if that fails. */
	public void willRead() {
		EOFaultHandler handler = _eoFaultHandler;
		if (handler == null) {
			return;
		}
		_eoFaultHandler = null;
		_eoFilling++;
		try {
			handler.completeInitializationOfObject(this);
		} catch (RuntimeException e) {
			_eoFaultHandler = handler;
			throw e;
		} finally {
			_eoFilling--;
		}
		if (_eoEditingContext != null && _eoEditingContext._committedSnapshotForObject(this) == null) {
			_eoEditingContext._objectWasInitialized(this);
		}
	}

	// stored values

	public Object storedValueForKey(String key) {
		return _storedValue(key);
	}

	public void takeStoredValueForKey(Object value, String key) {
		_takeStoredValue(value, key);
	}

	private Object _storedValue(String key) {
		willRead();
		Object value = _eoStoredValues.get(key);
		if (value instanceof EOFaulting && !(value instanceof EOEnterpriseObject)) {
			((EOFaulting)value).willRead();
		}
		return value;
	}

	private void _takeStoredValue(Object value, String key) {
		willRead();
		if (value == NSKeyValueCoding.NullValue) {
			value = null;
		}
		if (_eoStoredValues.get(key) != value || (value == null && !_eoStoredValues.containsKey(key))) {
			willChange();
		}
		_eoStoredValues.put(key, value);
	}

	/** The stored value without filling an array fault. */
	Object _rawStoredValue(String key) {
		return _eoStoredValues.get(key);
	}

	// key-value coding

	public Object valueForKey(String key) {
		willRead();
		return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
	}

	public void takeValueForKey(Object value, String key) {
		willRead();
		NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
	}

	public Object valueForKeyPath(String keyPath) {
		return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
	}

	public void takeValueForKeyPath(Object value, String keyPath) {
		NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
	}

	/** Keys without an accessor are answered from the stored values. */
	public Object handleQueryWithUnboundKey(String key) {
		willRead();
		if (_eoStoredValues.containsKey(key) || _isClassDescriptionKey(key)) {
			return _storedValue(key);
		}
		return NSKeyValueCoding.DefaultImplementation.handleQueryWithUnboundKey(this, key);
	}

	public void handleTakeValueForUnboundKey(Object value, String key) {
		willRead();
		if (_eoStoredValues.containsKey(key) || _isClassDescriptionKey(key)) {
			_takeStoredValue(value, key);
		} else {
			NSKeyValueCoding.DefaultImplementation.handleTakeValueForUnboundKey(this, value, key);
		}
	}

	public void unableToSetNullForKey(String key) {
		NSKeyValueCoding.DefaultImplementation.unableToSetNullForKey(this, key);
	}

	// validation

	public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
		Object result = NSValidation.DefaultImplementation.validateValueForKey(this, value, key);
		return classDescription().validateValueForKey(result, key);
	}

	public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
		return NSValidation.DefaultImplementation.validateTakeValueForKeyPath(this, value, keyPath);
	}

	/** The class description's rules, then each attribute and to-one value through validateValueForKey. */
	public void validateForSave() throws NSValidation.ValidationException {
		classDescription().validateObjectForSave(this);
		NSMutableArray<NSValidation.ValidationException> problems = new NSMutableArray<>();
		NSMutableArray keys = new NSMutableArray(classDescription().attributeKeys());
		keys.addObjectsFromArray(classDescription().toOneRelationshipKeys());
		for (Object key : keys) {
			Object value = _storedValue((String)key);
			try {
				Object validated = validateValueForKey(value, (String)key);
				if (validated != value) {
					_takeStoredValue(validated, (String)key);
				}
			} catch (NSValidation.ValidationException e) {
				problems.addObject(e);
			}
		}
		if (problems.count() > 0) {
			throw NSValidation.ValidationException.aggregateExceptionWithExceptions(problems);
		}
	}

	public void validateForInsert() throws NSValidation.ValidationException {
		validateForSave();
	}

	public void validateForUpdate() throws NSValidation.ValidationException {
		validateForSave();
	}

	public void validateForDelete() throws NSValidation.ValidationException {
		classDescription().validateObjectForDelete(this);
	}

	// life cycle

	public void awakeFromInsertion(EOEditingContext ec) {
		classDescription().awakeObjectFromInsertion(this, ec);
	}

	public void awakeFromFetch(EOEditingContext ec) {
		classDescription().awakeObjectFromFetch(this, ec);
		if (ec != null) {
			ec._objectWasInitialized(this);
		}
	}

	/** Tells the editing context that the object is about to change; call it before the change. */
	public void willChange() {
		if (_eoFilling == 0 && _eoEditingContext != null) {
			_eoEditingContext.objectWillChange(this);
		}
	}

	// snapshots

	/**
	 * Attribute and relationship values by key, NSKeyValueCoding.NullValue for null. To-many
	 * arrays are copied, except an array fault not yet filled, which is given as it is (it stands
	 * for "unchanged").
	 */
	public NSDictionary snapshot() {
		willRead();
		NSMutableDictionary<String, Object> snapshot = new NSMutableDictionary<>();
		NSMutableArray keys = new NSMutableArray(attributeKeys());
		keys.addObjectsFromArray(toOneRelationshipKeys());
		for (Object key : keys) {
			Object value = storedValueForKey((String)key);
			snapshot.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, (String)key);
		}
		for (Object key : toManyRelationshipKeys()) {
			Object value = _eoStoredValues.get(key);
			if (value instanceof NSArray && !(value instanceof EOFaulting && ((EOFaulting)value).isFault())) {
				value = new NSArray((NSArray)value);
			}
			snapshot.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, (String)key);
		}
		return snapshot;
	}

	/**
	 * The keys whose current values differ from the snapshot, with the current values; for a
	 * to-many key an array of two arrays, the objects added and the objects removed.
	 */
	public NSDictionary changesFromSnapshot(NSDictionary snapshot) {
		NSMutableDictionary<String, Object> changes = new NSMutableDictionary<>();
		NSDictionary current = snapshot();
		NSArray toManyKeys = toManyRelationshipKeys();
		for (Object k : current.allKeys()) {
			String key = (String)k;
			Object now = current.objectForKey(key);
			Object then = snapshot.objectForKey(key);
			if (then == null) {
				then = NSKeyValueCoding.NullValue;
			}
			if (toManyKeys.containsObject(key)) {
				NSArray[] difference = _toManyDifference(then, now);
				if (difference != null) {
					changes.setObjectForKey(new NSArray<Object>(difference), key);
				}
			} else if (!_valuesEqual(then, now)) {
				changes.setObjectForKey(now, key);
			}
		}
		return changes;
	}

	/** Added and removed objects between two to-many values, or null when they hold the same objects. */
	static NSArray[] _toManyDifference(Object then, Object now) {
		if (then == now) {
			return null;
		}
		NSArray before = _filledArray(then);
		NSArray after = _filledArray(now);
		NSMutableArray added = new NSMutableArray();
		NSMutableArray removed = new NSMutableArray();
		for (Object o : after) {
			if (before.indexOfIdenticalObject(o) == NSArray.NotFound) {
				added.addObject(o);
			}
		}
		for (Object o : before) {
			if (after.indexOfIdenticalObject(o) == NSArray.NotFound) {
				removed.addObject(o);
			}
		}
		return added.count() == 0 && removed.count() == 0 ? null : new NSArray[] {added, removed};
	}

	private static NSArray _filledArray(Object value) {
		if (value instanceof EOFaulting) {
			((EOFaulting)value).willRead();
		}
		return value instanceof NSArray ? (NSArray)value : NSArray.EmptyArray;
	}

	/** Equality of attribute values: numbers by value, objects by equals, enterprise objects by identity. */
	static boolean _valuesEqual(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a instanceof EOEnterpriseObject || b instanceof EOEnterpriseObject) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return a.equals(b);
	}

	public void reapplyChangesFromDictionary(NSDictionary changes) {
		NSArray toManyKeys = toManyRelationshipKeys();
		for (Object k : changes.allKeys()) {
			String key = (String)k;
			Object value = changes.objectForKey(key);
			if (toManyKeys.containsObject(key) && value instanceof NSArray && ((NSArray)value).count() == 2
					&& ((NSArray)value).objectAtIndex(0) instanceof NSArray) {
				for (Object added : (NSArray)((NSArray)value).objectAtIndex(0)) {
					includeObjectIntoPropertyWithKey(added, key);
				}
				for (Object removed : (NSArray)((NSArray)value).objectAtIndex(1)) {
					excludeObjectFromPropertyWithKey(removed, key);
				}
			} else {
				takeStoredValueForKey(value == NSKeyValueCoding.NullValue ? null : value, key);
			}
		}
	}

	public void updateFromSnapshot(NSDictionary snapshot) {
		NSArray toManyKeys = toManyRelationshipKeys();
		for (Object k : snapshot.allKeys()) {
			String key = (String)k;
			Object value = snapshot.objectForKey(key);
			if (value == NSKeyValueCoding.NullValue) {
				value = null;
			}
			if (toManyKeys.containsObject(key) && value instanceof NSArray && !(value instanceof EOFaulting && ((EOFaulting)value).isFault())) {
				value = new _EOCheapCopyMutableArray((NSArray)value);
			}
			takeStoredValueForKey(value, key);
		}
	}

	// relationships

	/** Calls the object's addToKey method if it has one, else includes the object (to-many) or sets it (to-one). */
	public void addObjectToPropertyWithKey(Object object, String key) {
		if (!_invokeRelationshipMethod("addTo", object, key)) {
			if (_isToManyKey(key) || _eoStoredValues.get(key) instanceof NSArray) {
				includeObjectIntoPropertyWithKey(object, key);
			} else {
				takeValueForKey(object, key);
			}
		}
	}

	/** Calls the object's removeFromKey method if it has one, else excludes the object (to-many) or clears it (to-one). */
	public void removeObjectFromPropertyWithKey(Object object, String key) {
		if (!_invokeRelationshipMethod("removeFrom", object, key)) {
			if (_isToManyKey(key) || _eoStoredValues.get(key) instanceof NSArray) {
				excludeObjectFromPropertyWithKey(object, key);
			} else if (valueForKey(key) == object) {
				takeValueForKey(null, key);
			}
		}
	}

	private boolean _invokeRelationshipMethod(String prefix, Object object, String key) {
		if (object == null) {
			return false;
		}
		String name = prefix + Character.toUpperCase(key.charAt(0)) + key.substring(1);
		Map<String, List<Method>> methods = _oneArgumentMethods.computeIfAbsent(getClass(), EOCustomObject::_oneArgumentMethodsOfClass);
		for (Method method : methods.getOrDefault(name, Collections.emptyList())) {
			if (method.getParameterTypes()[0].isInstance(object)) {
				try {
					method.invoke(this, object);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getTargetException();
					throw cause instanceof RuntimeException ? (RuntimeException)cause : new RuntimeException(cause);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
		}
		return false;
	}

	private static Map<String, List<Method>> _oneArgumentMethodsOfClass(Class<?> aClass) {
		Map<String, List<Method>> methods = new HashMap<>();
		for (Method method : aClass.getMethods()) {
			if (method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())) {
				methods.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(method);
			}
		}
		return methods;
	}

	/** Adds the object to the to-many array (a new array is stored, so enumerations of the old one stay valid). */
	public void includeObjectIntoPropertyWithKey(Object object, String key) {
		if (object == null) {
			return;
		}
		NSArray current = (NSArray)_storedValue(key);
		willChange();
		NSMutableArray array = current == null ? new _EOCheapCopyMutableArray() : new _EOCheapCopyMutableArray(current);
		if (array.indexOfIdenticalObject(object) == NSArray.NotFound) {
			array.addObject(object);
		}
		_takeStoredValue(array, key);
	}

	public void excludeObjectFromPropertyWithKey(Object object, String key) {
		NSArray current = (NSArray)_storedValue(key);
		if (object == null || current == null || current.indexOfIdenticalObject(object) == NSArray.NotFound) {
			return;
		}
		willChange();
		NSMutableArray array = new _EOCheapCopyMutableArray(current);
		array.removeIdenticalObject(object);
		_takeStoredValue(array, key);
	}

	/**
	 * Sets the relationship on this object and its inverse (as the class description names it) on
	 * the other one; an object already in a to-many array is not added twice, and a to-one
	 * relationship given up on either side is removed from the old destination's inverse.
	 */
	public void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		String inverse = inverseForRelationshipKey(key);
		if (_isToManyKey(key)) {
			if (object == null) {
				return;
			}
			if (!_containsIdentical(valueForKey(key), object)) {
				addObjectToPropertyWithKey(object, key);
			}
		} else {
			Object old = storedValueForKey(key);
			if (old == object) {
				return;
			}
			if (old instanceof EOEnterpriseObject && inverse != null) {
				((EOEnterpriseObject)old).removeObjectFromPropertyWithKey(this, inverse);
			}
			if (object == null) {
				takeValueForKey(null, key);
				return;
			}
			addObjectToPropertyWithKey(object, key);
		}
		if (inverse == null) {
			return;
		}
		if (object.toManyRelationshipKeys().containsObject(inverse)) {
			if (!_containsIdentical(object.valueForKey(inverse), this)) {
				object.addObjectToPropertyWithKey(this, inverse);
			}
		} else {
			Object oldOwner = object.valueForKey(inverse);
			if (oldOwner != this) {
				if (oldOwner instanceof EOEnterpriseObject) {
					((EOEnterpriseObject)oldOwner).removeObjectFromPropertyWithKey(object, key);
				}
				object.addObjectToPropertyWithKey(this, inverse);
			}
		}
	}

	private static boolean _containsIdentical(Object array, Object object) {
		return array instanceof NSArray && ((NSArray)array).indexOfIdenticalObject(object) != NSArray.NotFound;
	}

	public void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key) {
		if (object == null) {
			return;
		}
		removeObjectFromPropertyWithKey(object, key);
		String inverse = inverseForRelationshipKey(key);
		if (inverse != null) {
			object.removeObjectFromPropertyWithKey(this, inverse);
		}
	}

	@Override
	public final boolean equals(Object other) {
		return this == other;
	}

	@Override
	public final int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		if (isFault()) {
			return "<" + getClass().getName() + " (fault) " + Integer.toHexString(hashCode()) + ">";
		}
		return "<" + getClass().getName() + " " + Integer.toHexString(hashCode()) + " " + _eoStoredValues.keySet() + ">";
	}
}
