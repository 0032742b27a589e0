package com.bravelin.util;

import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Utility methods for managing a Dictionary and a Data attribute in a single EOGenericRecord.
 * 
 * This class uses MDSDictionaryConverter to convert between a dictionary of stuff and it's serialized form. It also does
 * the appropriate processing of possible EOs present within the dictionary. See MDSDictionaryConverter for details.
 */
public class DictionaryDataAttributeUtils {
	private static Logger _logger = LoggerUtils.getLogger(DictionaryDataAttributeUtils.class);

	/**
	 * Writes the in-use dictionary to the data, unless the database data has been changed, in which case we read that
	 * from the data and update the dictionary instance.
	 * 
	 * If the Data attribute differs from the committed snapshot, the dictionary is replaced by one deserialized from the Data.
	 * Otherwise, if there is a dictionary, it is serialized into the Data attribute and the serialized data is also stored
	 * in snapshotsCache under dataAttributeName.
	 * 
	 * @param record				the EOGenericRecord that contains the keys specified
	 * @param dataAttributeName		the name of the data attribute in the EOGenericRecord whose snapshot will be checked
	 * @param dictAttributeName		the name of the dictionary attribute of the EOGenericRecord to "mirror" with data
	 * @param snapshotsCache		the mutable dictionary that stores the last data written for the data attribute
	 */
	public static void updateDictionaryData(EOGenericRecord record, String dataAttributeName, String dictAttributeName,
			NSMutableDictionary snapshotsCache) {
		updateDictionaryData(record, dataAttributeName, dictAttributeName, snapshotsCache, null);
	}
	
	/**
	 * Writes the in-use dictionary to the data, unless the database data has been changed, in which case we read that
	 * from the data and update the dictionary instance.
	 * 
	 * If the Data attribute differs from the committed snapshot, the dictionary is replaced by one deserialized from the Data.
	 * Otherwise, if there is a dictionary, it is serialized into the Data attribute and the serialized data is also stored
	 * in snapshotsCache under dataAttributeName.
	 * 
	 * @param record				the EOGenericRecord that contains the keys specified
	 * @param dataAttributeName		the name of the data attribute in the EOGenericRecord whose snapshot will be checked
	 * @param dictAttributeName		the name of the dictionary attribute of the EOGenericRecord to "mirror" with data
	 * @param snapshotsCache		the mutable dictionary that stores the last data written for the data attribute
	 * @param classLoader			the class loader to use when deserializing objects
	 */
	public static void updateDictionaryData(EOGenericRecord record, String dataAttributeName, String dictAttributeName,
			NSMutableDictionary snapshotsCache, ClassLoader classLoader) {
		// The cast assumes the record always holds a mutable dictionary here; both branches below
		// keep that true by storing only NSMutableDictionary instances.
		NSMutableDictionary dict = (NSMutableDictionary)record.valueForKey(dictAttributeName);
		NSData data = (NSData)record.valueForKey(dataAttributeName);
		
		// changesFromSnapshot lists only keys whose values differ from the committed snapshot, so
		// a non-null entry means the Data attribute no longer matches what was last committed. The
		// record must be in an editing context, or editingContext() returns null and this throws.
		if(record.changesFromSnapshot(record.editingContext().committedSnapshotForObject(record)).objectForKey(dataAttributeName) != null) {
			_logger.debug("Data attribute was changed in the database snaphsot; updating dictionary to reflect...");
			// The data has changed, so the dictionary is rebuilt from it
			NSMutableDictionary updatedDict = new NSMutableDictionary();

			NSDictionary dictFromDb = (NSDictionary)
					MDSDictionaryConverter.serializableObjectFromDataWithEOPlaceholderConversion(
							record.editingContext(), data, classLoader);

			// Copies into a fresh mutable dictionary so that the cast on the dictionary attribute
			// stays valid on the next call.
			updatedDict.addEntriesFromDictionary(dictFromDb);
			
			record.takeValueForKey(updatedDict, dictAttributeName);
		} else if(dict != null) {
			NSData updatedData =
				MDSDictionaryConverter.dataForSerializableObjectWithEOPlaceholderConversion(dict);
			
			record.takeValueForKey(updatedData, dataAttributeName);
			// Recording the written bytes lets updatedDataDictionary tell this method's own writes
			// apart from later changes to the Data.
			snapshotsCache.setObjectForKey(updatedData, dataAttributeName);
		}
	}
	
	/**
	 * Gets the instance of the data dictionary contained by this record. If currentDict is null, or the record's data
	 * differs from the data stored in snapshotsCache, the data is deserialized and its entries are merged into currentDict
	 * (a new dictionary is created if currentDict is null). Entries already present in currentDict are never replaced.
	 * 
	 * @param record				the EOGenericRecord that contains the keys specified
	 * @param dataAttributeName		the name of the data attribute in the EOGenericRecord
	 * @param currentDict			the dictionary currently in memory, possibly null, representing the current virtual
	 * 								instance of the record's dictionary
	 * @param snapshotsCache		the mutable dictionary that stores the last data written for the data attribute
	 */
	public static NSMutableDictionary updatedDataDictionary(EOGenericRecord record, String dataAttributeName,
			NSMutableDictionary currentDict, NSMutableDictionary snapshotsCache) {
		return updatedDataDictionary(record, dataAttributeName, currentDict, snapshotsCache, null);
	}
	
	/**
	 * On a key present in both, toDict keeps its own value. A null fromDict leaves toDict
	 * untouched.
	 */
	private static void _mergeEntriesFromDictionary(NSMutableDictionary toDict, NSDictionary fromDict) {
		if(fromDict != null) {
			// Only keys not already present in toDict are copied over
			NSArray toKeys = toDict.allKeys();
			Enumeration objEnum = fromDict.allKeys().objectEnumerator();
			while(objEnum.hasMoreElements()) {
				Object fromKey = objEnum.nextElement();
				if(!toKeys.containsObject(fromKey)) {
					toDict.setObjectForKey(fromDict.objectForKey(fromKey), fromKey);
				}
			}
		}
	}
	
	/**
	 * Gets the instance of the data dictionary contained by this record. If currentDict is null, or the record's data
	 * differs from the data stored in snapshotsCache, the data is deserialized and its entries are merged into currentDict
	 * (a new dictionary is created if currentDict is null). Entries already present in currentDict are never replaced.
	 * 
	 * @param record				the EOGenericRecord that contains the keys specified
	 * @param dataAttributeName		the name of the data attribute in the EOGenericRecord
	 * @param currentDict			the dictionary currently in memory, possibly null, representing the current virtual
	 * 								instance of the record's dictionary
	 * @param snapshotsCache		the mutable dictionary that stores the last data written for the data attribute
	 * @param classLoader			the class loader to use when deserializing objects
	 */
	public static NSMutableDictionary updatedDataDictionary(EOGenericRecord record, String dataAttributeName,
			NSMutableDictionary currentDict, NSMutableDictionary snapshotsCache, ClassLoader classLoader) {
		NSData data = (NSData)record.valueForKey(dataAttributeName);
		NSData snapshotData = (NSData)snapshotsCache.objectForKey(dataAttributeName);
		
		// Rebuilds only when there is no dictionary yet or the Data differs from the bytes cached
		// by updateDictionaryData. Null data with an existing dictionary never triggers a rebuild.
		if(currentDict == null || (data != null && !data.equals(snapshotData))) {
			// Update our snapshotData:
			snapshotData = data;
			if(snapshotData != null) {
				snapshotsCache.setObjectForKey(snapshotData, dataAttributeName);
			}

			if(currentDict == null) {
				currentDict = new NSMutableDictionary();
			}
			// Merge in the new data, but preserve currentDict's contents so that any changes are maintained:
			NSDictionary dictFromDb = (NSDictionary)
					MDSDictionaryConverter.serializableObjectFromDataWithEOPlaceholderConversion(
							record.editingContext(),
							data, classLoader);
			
			// Merging instead of replacing keeps entries the caller has edited in memory but not
			// yet written to the Data.
			_mergeEntriesFromDictionary(currentDict, dictFromDb);
		}
		
		// Called on every call, merged or not. The caller gets the mutable dictionary and may edit
		// it in place without any takeValueForKey.
		record.willChange();

		return currentDict;
	}
}
