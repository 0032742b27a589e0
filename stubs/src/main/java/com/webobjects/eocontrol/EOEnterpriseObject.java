/* Stand-in for WebObjects' com.webobjects.eocontrol.EOEnterpriseObject: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSValidation;

/** An object managed by an editing context. EOCustomObject is the implementation. */
public interface EOEnterpriseObject extends NSKeyValueCodingAdditions, NSValidation, EOFaulting {

	EOEditingContext editingContext();

	EOClassDescription classDescription();

	String entityName();

	Object storedValueForKey(String key);

	void takeStoredValueForKey(Object value, String key);

	NSArray attributeKeys();

	NSArray toOneRelationshipKeys();

	NSArray toManyRelationshipKeys();

	String inverseForRelationshipKey(String key);

	/** Attribute and relationship values by key; NSKeyValueCoding.NullValue for null; to-many arrays copied. */
	NSDictionary snapshot();

	NSDictionary changesFromSnapshot(NSDictionary snapshot);

	void reapplyChangesFromDictionary(NSDictionary changes);

	void updateFromSnapshot(NSDictionary snapshot);

	void awakeFromFetch(EOEditingContext ec);

	void awakeFromInsertion(EOEditingContext ec);

	void willChange();

	void validateForSave();

	void validateForInsert();

	void validateForUpdate();

	void validateForDelete();

	void addObjectToPropertyWithKey(Object object, String key);

	void removeObjectFromPropertyWithKey(Object object, String key);

	void addObjectToBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);

	void removeObjectFromBothSidesOfRelationshipWithKey(EOEnterpriseObject object, String key);
}
