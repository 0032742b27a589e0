package com.bravelin.util;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver._private.WOKeyValueAssociation;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSSelector;

import java.lang.reflect.InvocationTargetException;

/**
 * A method to call later, and the object to call it on, e.g. an action of a parent component to
 * run when a long operation is done.
 */
public class MDSSelector {
	private Object _object;
	private NSSelector _selector;

	public MDSSelector(Object object, NSSelector selector) {
		_object = object;
		_selector = selector;
	}

	/**
	 * The action a component's binding names (a key path such as "refreshList"), to call on the
	 * component's parent; null when the binding is no key path.
	 */
	public static MDSSelector selectorForBinding(WOComponent component, String bindingName) {
		WOAssociation association = (WOAssociation) MDSUtils._keyAssociationsOfComponent(component).objectForKey(bindingName);
		if (!(association instanceof WOKeyValueAssociation)) {
			return null;
		}
		return new MDSSelector(component.parent(), new NSSelector(((WOKeyValueAssociation) association).keyPath()));
	}

	public Object object() {
		return _object;
	}

	public NSSelector selector() {
		return _selector;
	}

	/** Calls the method on the object and returns its result; failures are thrown unchecked. */
	public Object invoke() {
		try {
			return _selector.invoke(_object);
		} catch (InvocationTargetException e) {
			throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
		} catch (IllegalAccessException | NoSuchMethodException e) {
			throw new NSForwardException(e);
		}
	}
}
