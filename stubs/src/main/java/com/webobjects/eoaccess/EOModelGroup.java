/* Stand-in for WebObjects' com.webobjects.eoaccess.EOModelGroup: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * The models an application uses. The default group starts empty; models are added to it by the
 * program. Adding a model registers a class description for each of its entities.
 */
public class EOModelGroup {
	private static EOModelGroup _defaultGroup;

	static {
		EOFetchSpecification._setNamedFetchSpecificationSource((name, entityName) -> {
			EOEntity entity = defaultGroup().entityNamed(entityName);
			return entity == null ? null : entity.fetchSpecificationNamed(name);
		});
		EODatabaseContext._registerStoreObserver();
	}

	private final NSMutableArray<EOModel> _models = new NSMutableArray<>();

	public EOModelGroup() {
	}

	public static synchronized EOModelGroup defaultGroup() {
		if (_defaultGroup == null) {
			_defaultGroup = new EOModelGroup();
		}
		return _defaultGroup;
	}

	/** Class delegates are not used; the call is accepted. */
	public static void setClassDelegate(Object delegate) {
	}

	public synchronized void addModel(EOModel model) {
		if (modelNamed(model.name()) != null) {
			throw new IllegalArgumentException("The model group already has a model named " + model.name());
		}
		_models.addObject(model);
		model.setModelGroup(this);
		for (EOEntity entity : model.entities()) {
			EOEntityClassDescription description = entity.classDescriptionForInstances();
			EOClassDescription.registerClassDescription(description, description._instanceClass());
		}
	}

	public synchronized NSArray<EOModel> models() {
		return _models.immutableClone();
	}

	public synchronized NSArray<String> modelNames() {
		NSMutableArray<String> names = new NSMutableArray<>();
		for (EOModel model : _models) {
			names.addObject(model.name());
		}
		return names;
	}

	public synchronized EOModel modelNamed(String name) {
		for (EOModel model : _models) {
			if (model.name().equals(name)) {
				return model;
			}
		}
		return null;
	}

	public synchronized EOEntity entityNamed(String name) {
		for (EOModel model : _models) {
			EOEntity entity = model.entityNamed(name);
			if (entity != null) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "<EOModelGroup " + modelNames() + ">";
	}
}
