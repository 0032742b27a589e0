/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyValueArchiver: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Date;

/**
 * Writes objects into a property-list dictionary. An EOKeyValueArchiving object becomes a
 * dictionary of its keys plus "class"; numbers, booleans and dates become small dictionaries
 * that survive a round trip through text; arrays and dictionaries are written element by
 * element; any other object (an enterprise object, say) is stored as it is.
 */
public class EOKeyValueArchiver {
	static final String ClassKey = "class";

	private final NSMutableDictionary<String, Object> _dictionary = new NSMutableDictionary<>();

	public EOKeyValueArchiver() {
	}

	public NSDictionary dictionary() {
		return _dictionary;
	}

	public void encodeObject(Object object, String key) {
		if (object != null) {
			_dictionary.setObjectForKey(_encoded(object), key);
		}
	}

	public void encodeBool(boolean value, String key) {
		encodeObject(Boolean.valueOf(value), key);
	}

	public void encodeInt(int value, String key) {
		encodeObject(Integer.valueOf(value), key);
	}

	private Object _encoded(Object object) {
		if (object instanceof EOKeyValueArchiving) {
			EOKeyValueArchiver archiver = new EOKeyValueArchiver();
			((EOKeyValueArchiving)object).encodeWithKeyValueArchiver(archiver);
			String className = object.getClass().getName();
			String prefix = EOKeyValueArchiver.class.getPackage().getName() + ".";
			archiver._dictionary.setObjectForKey(className.startsWith(prefix) ? className.substring(prefix.length()) : className, ClassKey);
			return archiver._dictionary;
		}
		if (object instanceof Number || object instanceof Boolean) {
			NSMutableDictionary<String, Object> number = new NSMutableDictionary<>();
			number.setObjectForKey(object.getClass().getName(), ClassKey);
			number.setObjectForKey(object.toString(), "value");
			return number;
		}
		if (object instanceof Date) {
			NSMutableDictionary<String, Object> date = new NSMutableDictionary<>();
			date.setObjectForKey("NSTimestamp", ClassKey);
			date.setObjectForKey(Long.toString(((Date)object).getTime()), "time");
			return date;
		}
		if (object instanceof NSArray) {
			NSMutableArray<Object> array = new NSMutableArray<>();
			for (Object element : (NSArray<?>)object) {
				array.addObject(_encoded(element));
			}
			return array;
		}
		if (object instanceof NSDictionary) {
			NSMutableDictionary<Object, Object> dictionary = new NSMutableDictionary<>();
			for (Object key : ((NSDictionary<?, ?>)object).allKeys()) {
				dictionary.setObjectForKey(_encoded(((NSDictionary<?, ?>)object).objectForKey(key)), key);
			}
			return dictionary;
		}
		return object;
	}
}
