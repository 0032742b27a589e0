/* Stand-in for WebObjects' com.webobjects.eoaccess.EOModel: a small working replacement for this program (see README). */
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A model read from a .eomodeld folder of old-style property lists: index.eomodeld (name,
 * adaptorName, connectionDictionary, entities), one Entity.plist per entity and an optional
 * Entity.fspec with its named fetch specifications. The folder may be a file or a jar URL.
 */
public class EOModel {
	private String _name;
	private URL _pathURL;
	private String _adaptorName = "JDBC";
	private NSDictionary _connectionDictionary = NSDictionary.EmptyDictionary;
	private final NSMutableArray<EOEntity> _entities = new NSMutableArray<>();
	private final Map<String, EOEntity> _entitiesByName = new HashMap<>();
	private EOModelGroup _modelGroup;

	public EOModel() {
	}

	public EOModel(URL url) {
		_pathURL = url;
		try {
			URL folder = url.toString().endsWith("/") ? url : new URL(url.toString() + "/");
			NSDictionary index = (NSDictionary)NSPropertyListSerialization.propertyListFromString(_read(new URL(folder, "index.eomodeld")));
			String path = url.getPath().endsWith("/") ? url.getPath().substring(0, url.getPath().length() - 1) : url.getPath();
			String folderName = path.substring(path.lastIndexOf('/') + 1);
			_name = index.objectForKey("name") != null ? (String)index.objectForKey("name")
					: folderName.endsWith(".eomodeld") ? folderName.substring(0, folderName.length() - ".eomodeld".length()) : folderName;
			if (index.objectForKey("adaptorName") != null) {
				_adaptorName = (String)index.objectForKey("adaptorName");
			}
			if (index.objectForKey("connectionDictionary") instanceof NSDictionary) {
				_connectionDictionary = (NSDictionary)index.objectForKey("connectionDictionary");
			}
			Object entities = index.objectForKey("entities");
			for (Object entry : entities instanceof NSArray ? (NSArray)entities : NSArray.EmptyArray) {
				String entityName = (String)((NSDictionary)entry).objectForKey("name");
				NSDictionary plist = (NSDictionary)NSPropertyListSerialization.propertyListFromString(_read(new URL(folder, entityName + ".plist")));
				NSDictionary fetchSpecifications = null;
				try {
					fetchSpecifications = (NSDictionary)NSPropertyListSerialization.propertyListFromString(_read(new URL(folder, entityName + ".fspec")));
				} catch (FileNotFoundException e) {
					// an entity without named fetch specifications
				}
				_addEntity(new EOEntity(this, plist, fetchSpecifications));
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read the model at " + url + ": " + e, e);
		}
	}

	/** A model of entities given as property lists (as in an Entity.plist), e.g. described from database tables. */
	public static EOModel _modelWithEntityPlists(String name, NSArray entityPlists) {
		EOModel model = new EOModel();
		model._name = name;
		for (Object plist : entityPlists) {
			model._addEntity(new EOEntity(model, (NSDictionary)plist, null));
		}
		return model;
	}

	private static String _read(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public String name() {
		return _name;
	}

	public URL pathURL() {
		return _pathURL;
	}

	public String adaptorName() {
		return _adaptorName;
	}

	public NSDictionary connectionDictionary() {
		return _connectionDictionary;
	}

	public void setConnectionDictionary(NSDictionary connectionDictionary) {
		_connectionDictionary = connectionDictionary == null ? NSDictionary.EmptyDictionary : connectionDictionary;
	}

	public NSArray<EOEntity> entities() {
		return _entities.immutableClone();
	}

	public EOEntity entityNamed(String name) {
		return _entitiesByName.get(name);
	}

	private void _addEntity(EOEntity entity) {
		_entities.addObject(entity);
		_entitiesByName.put(entity.name(), entity);
	}

	public EOModelGroup modelGroup() {
		return _modelGroup;
	}

	public void setModelGroup(EOModelGroup group) {
		_modelGroup = group;
	}

	/** An entity of this model or, failing that, of another model of its group. */
	EOEntity _entityNamedInGroup(String name) {
		EOEntity entity = entityNamed(name);
		if (entity == null && _modelGroup != null) {
			entity = _modelGroup.entityNamed(name);
		}
		return entity;
	}

	/** The prototype of that name: the model's own EOPrototypes entity first, then the group's. */
	EOAttribute _prototypeAttributeNamed(String name) {
		for (String entityName : new String[] {"EOPrototypes", "EO" + _adaptorName + "Prototypes"}) {
			EOEntity prototypes = _entityNamedInGroup(entityName);
			EOAttribute attribute = prototypes == null ? null : prototypes.attributeNamed(name);
			if (attribute != null) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "<EOModel " + _name + " " + _pathURL + ">";
	}
}
