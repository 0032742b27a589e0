/* Stand-in for WebObjects' com.webobjects.eocontrol.EOKeyValueUnarchiver: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/** Makes objects again from a dictionary written by EOKeyValueArchiver. */
public class EOKeyValueUnarchiver {

	/** Turns a stored value that is no archived object (e.g. an enterprise object) into the object to use. */
	public interface Delegate {
		Object unarchiverObjectForReference(EOKeyValueUnarchiver unarchiver, Object reference);
	}

	private final NSDictionary _dictionary;
	private Delegate _delegate;

	public EOKeyValueUnarchiver(NSDictionary dictionary) {
		_dictionary = dictionary;
	}

	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}

	public Object decodeObjectForKey(String key) {
		return _decoded(_dictionary.objectForKey(key));
	}

	public boolean decodeBoolForKey(String key) {
		Object value = decodeObjectForKey(key);
		return value instanceof Boolean ? ((Boolean)value).booleanValue()
				: value instanceof Number ? ((Number)value).intValue() != 0 : value != null && Boolean.parseBoolean(value.toString());
	}

	public int decodeIntForKey(String key) {
		Object value = decodeObjectForKey(key);
		return value instanceof Number ? ((Number)value).intValue() : value == null ? 0 : Integer.parseInt(value.toString().trim());
	}

	/** Objects here are complete once decoded; nothing is left to do. */
	public void finishInitializationOfObjects() {
	}

	/** Objects here are complete once decoded; nothing is left to do. */
	public void awakeObjects() {
	}

	private Object _decoded(Object value) {
		if (value instanceof NSDictionary) {
			NSDictionary dictionary = (NSDictionary)value;
			Object className = dictionary.objectForKey(EOKeyValueArchiver.ClassKey);
			if (className instanceof String) {
				return _objectOfClass((String)className, dictionary);
			}
			NSMutableDictionary<Object, Object> result = new NSMutableDictionary<>();
			for (Object key : dictionary.allKeys()) {
				Object decoded = _decoded(dictionary.objectForKey(key));
				if (decoded != null) {
					result.setObjectForKey(decoded, key);
				}
			}
			return result;
		}
		if (value instanceof NSArray) {
			NSMutableArray<Object> result = new NSMutableArray<>();
			for (Object element : (NSArray<?>)value) {
				Object decoded = _decoded(element);
				if (decoded != null) {
					result.addObject(decoded);
				}
			}
			return result;
		}
		// In this stub, while a delegate is set, every plain value this method meets passes
		// through unarchiverObjectForReference, strings and keys included. WebObjects asks the
		// delegate only for values decoded through decodeObjectReferenceForKey.
		return value == null || _delegate == null ? value : _delegate.unarchiverObjectForReference(this, value);
	}

	private Object _objectOfClass(String className, NSDictionary dictionary) {
		Object text = dictionary.objectForKey("value");
		switch (className) {
			case "NSTimestamp":
				return new NSTimestamp(Long.parseLong(dictionary.objectForKey("time").toString()));
			case "java.lang.Boolean":
				return Boolean.valueOf(text.toString());
			case "java.lang.Integer":
				return Integer.valueOf(text.toString());
			case "java.lang.Long":
				return Long.valueOf(text.toString());
			case "java.lang.Double":
				return Double.valueOf(text.toString());
			case "java.math.BigDecimal":
				return new BigDecimal(text.toString());
			default:
				break;
		}
		if (className.startsWith("java.lang.")) {
			return new BigDecimal(text.toString());
		}
		try {
			Class<?> aClass;
			try {
				aClass = Class.forName(EOKeyValueUnarchiver.class.getPackage().getName() + "." + className);
			} catch (ClassNotFoundException e) {
				aClass = Class.forName(className);
			}
			Method decode = aClass.getMethod("decodeWithKeyValueUnarchiver", EOKeyValueUnarchiver.class);
			EOKeyValueUnarchiver unarchiver = new EOKeyValueUnarchiver(dictionary);
			unarchiver.setDelegate(_delegate);
			return decode.invoke(null, unarchiver);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalArgumentException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot unarchive an object of class " + className, e);
		}
	}
}
