/* Stand-in for WebObjects' com.webobjects.eoaccess.EOAdaptor: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/** Connects the access layer to one kind of database; the JDBC adaptor is the one there is. */
public abstract class EOAdaptor {
	private final String _name;
	private NSDictionary _connectionDictionary = NSDictionary.EmptyDictionary;
	private final NSMutableArray<EOAdaptorContext> _contexts = new NSMutableArray<>();
	private EOSQLExpressionFactory _expressionFactory;

	public EOAdaptor(String name) {
		_name = name;
	}

	/** "JDBC" (or "JDBCAdaptor", or a full class name) gives a new adaptor of that kind. */
	public static EOAdaptor adaptorWithName(String name) {
		String className = name == null || name.equals("JDBC") || name.equals("JDBCAdaptor") ? "com.webobjects.jdbcadaptor.JDBCAdaptor" : name;
		try {
			return (EOAdaptor)Class.forName(className).getConstructor(String.class).newInstance(name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No adaptor named " + name + ": " + e, e);
		}
	}

	/** An adaptor for the model's adaptor name and connection dictionary. */
	public static EOAdaptor adaptorWithModel(EOModel model) {
		EOAdaptor adaptor = adaptorWithName(model.adaptorName());
		adaptor.setConnectionDictionary(model.connectionDictionary());
		return adaptor;
	}

	public String name() {
		return _name;
	}

	public NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public void setConnectionDictionary(NSDictionary dictionary) {
		_connectionDictionary = dictionary == null ? NSDictionary.EmptyDictionary : dictionary;
	}

	/** Throws when no connection can be made with the connection dictionary. */
	public abstract void assertConnectionDictionaryIsValid();

	public abstract EOAdaptorContext createAdaptorContext();

	public abstract Class defaultExpressionClass();

	public abstract EOSynchronizationFactory synchronizationFactory();

	public Class expressionClass() {
		return defaultExpressionClass();
	}

	public synchronized EOSQLExpressionFactory expressionFactory() {
		if (_expressionFactory == null) {
			_expressionFactory = new EOSQLExpressionFactory(this);
		}
		return _expressionFactory;
	}

	public NSArray<EOAdaptorContext> contexts() {
		synchronized (_contexts) {
			return _contexts.immutableClone();
		}
	}

	void _registerAdaptorContext(EOAdaptorContext context) {
		synchronized (_contexts) {
			_contexts.addObject(context);
		}
	}

	public boolean hasOpenChannels() {
		for (EOAdaptorContext context : contexts()) {
			if (context.hasOpenChannels()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " " + _name + ">";
	}
}
