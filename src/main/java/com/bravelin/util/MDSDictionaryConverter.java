package com.bravelin.util;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.eocontrol.EOKeyValueArchiver;
import com.webobjects.eocontrol.EOKeyValueUnarchiver;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Enumeration;

/**
 * Turns dictionaries (saved queries, alert arguments, attribute maps) into bytes or text for the
 * database and back. The data forms use Java serialization, the string form a property list.
 * With EO placeholder conversion, each enterprise object in the dictionary, at any depth, is
 * stored as a placeholder dictionary naming its entity and primary key, and comes back as the
 * object (a fault) in the given editing context.
 */
public class MDSDictionaryConverter {
	private static final String _ENTITY_NAME_KEY = "_EOPlaceholderEntityName";
	private static final String _KEY_VALUES_KEY = "_EOPlaceholderKeyValues";

	public static NSData dataForSerializableObject(Object object) {
		if (object == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return new NSData(bytes.toByteArray());
		} catch (IOException e) {
			throw new NSForwardException(e, "Unable to serialize " + object);
		}
	}

	/** The object serialized in the data; null for null or empty data. */
	public static Object serializableObjectFromData(NSData data) {
		return _objectFromData(data, null);
	}

	public static NSData dataForSerializableObjectWithEOPlaceholderConversion(NSDictionary dictionary) {
		return dataForSerializableObject(_withEOPlaceholders(dictionary));
	}

	/**
	 * The dictionary serialized in the data, with its enterprise objects in ec. The class loader,
	 * if not null, finds classes that only a report plug-in has.
	 */
	public static Object serializableObjectFromDataWithEOPlaceholderConversion(EOEditingContext ec, NSData data,
			ClassLoader classLoader) {
		return _withEnterpriseObjects(ec, _objectFromData(data, classLoader));
	}

	/** A property list of the dictionary (e.g. an EOKeyValueArchiver's), with placeholders for its enterprise objects. */
	public static String stringFromEOObjectDictionary(NSDictionary dictionary) {
		return NSPropertyListSerialization.stringFromPropertyList(_withEOPlaceholders(dictionary));
	}

	/** The dictionary of a stringFromEOObjectDictionary string, with its enterprise objects in ec. */
	public static NSDictionary eoObjectDictionaryFromString(EOEditingContext ec, String string) {
		return (NSDictionary) _withEnterpriseObjects(ec, NSPropertyListSerialization.propertyListFromString(string));
	}

	private static Object _objectFromData(NSData data, final ClassLoader classLoader) {
		if (data == null || data.length() == 0) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.bytes())) {
				@Override
				protected Class resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
					if (classLoader != null) {
						try {
							return Class.forName(description.getName(), false, classLoader);
						} catch (ClassNotFoundException e) {
							// Not a plug-in class: resolved the usual way below.
						}
					}
					return super.resolveClass(description);
				}
			};
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new NSForwardException(e, "Unable to read serialized data");
		}
	}

	/** A copy in which every enterprise object is replaced by a placeholder dictionary. */
	private static Object _withEOPlaceholders(Object value) {
		if (value instanceof EOEnterpriseObject) {
			EOEnterpriseObject eo = (EOEnterpriseObject) value;
			EOGlobalID gid = eo.editingContext() == null ? null : eo.editingContext().globalIDForObject(eo);
			if (!(gid instanceof EOKeyGlobalID)) {
				throw new IllegalArgumentException("Cannot store " + eo + ": it has not been saved.");
			}
			EOKeyValueArchiver archiver = new EOKeyValueArchiver();
			archiver.encodeObject(((EOKeyGlobalID) gid).entityName(), _ENTITY_NAME_KEY);
			archiver.encodeObject(((EOKeyGlobalID) gid).keyValuesArray(), _KEY_VALUES_KEY);
			return archiver.dictionary();
		}
		if (value instanceof NSDictionary) {
			NSDictionary dictionary = (NSDictionary) value;
			NSMutableDictionary converted = new NSMutableDictionary();
			Enumeration keyEnum = dictionary.keyEnumerator();
			while (keyEnum.hasMoreElements()) {
				Object key = keyEnum.nextElement();
				converted.setObjectForKey(_withEOPlaceholders(dictionary.objectForKey(key)), key);
			}
			return converted;
		}
		if (value instanceof NSArray) {
			NSMutableArray converted = new NSMutableArray();
			Enumeration objEnum = ((NSArray) value).objectEnumerator();
			while (objEnum.hasMoreElements()) {
				converted.addObject(_withEOPlaceholders(objEnum.nextElement()));
			}
			return converted;
		}
		return value;
	}

	/** The reverse of _withEOPlaceholders: each placeholder becomes the enterprise object in ec. */
	private static Object _withEnterpriseObjects(EOEditingContext ec, Object value) {
		if (value instanceof NSDictionary) {
			NSDictionary dictionary = (NSDictionary) value;
			if (dictionary.objectForKey(_ENTITY_NAME_KEY) != null) {
				EOKeyValueUnarchiver unarchiver = new EOKeyValueUnarchiver(dictionary);
				String entityName = (String) unarchiver.decodeObjectForKey(_ENTITY_NAME_KEY);
				NSArray keyValues = (NSArray) unarchiver.decodeObjectForKey(_KEY_VALUES_KEY);
				return ec.faultForGlobalID(EOKeyGlobalID.globalIDWithEntityName(entityName, keyValues.objects()), ec);
			}
			NSMutableDictionary converted = new NSMutableDictionary();
			Enumeration keyEnum = dictionary.keyEnumerator();
			while (keyEnum.hasMoreElements()) {
				Object key = keyEnum.nextElement();
				converted.setObjectForKey(_withEnterpriseObjects(ec, dictionary.objectForKey(key)), key);
			}
			return converted;
		}
		if (value instanceof NSArray) {
			NSMutableArray converted = new NSMutableArray();
			Enumeration objEnum = ((NSArray) value).objectEnumerator();
			while (objEnum.hasMoreElements()) {
				converted.addObject(_withEnterpriseObjects(ec, objEnum.nextElement()));
			}
			return converted;
		}
		return value;
	}
}
