package com.bravelin.whd.util;

import com.bravelin.whd.ColumnSet;
import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

/**
 * Helper class for processing column settings for various table displays.
 * Primary purpose is to count the number of selected columns.
 *  
 */
public class ColumnSelectionsHandler
	{
	private NSArray _columnSelectionKeys;
	private int _minColCount;

	/**
	 * Current user
	 */
	private Tech _currentTech;
	
	/**
	 * Key for getting a tech's column selections in property list form.
	 */
	private String _selectionsPropListStringKey;

	/**
	 * Entity type used to look up the selected custom field definitions.
	 */
	private Number _entityType;

	/**
	 * Cache: converted properties dictionary from colum selections property list
	 */
	private NSDictionary _columnSelections;

	/**
	 * Constructor for a <code>Tech</code>.
	 * @param entityType
	 * @param currentTech
	 * @param selectionsPropListStringKey
	 * @param minColCount Minimum columns for this table selection.
	 */
	public ColumnSelectionsHandler(
		Number entityType,
		Tech currentTech,
		String selectionsPropListStringKey,
		int minColCount)
		{
		_entityType = entityType;
		// The selection keys are fixed here from the entity type; clearCaches does not refresh
		// them.
		_columnSelectionKeys = ColumnSet.columnSelectionKeysForType(ColumnSet.columnSetTypeForCustomFieldType(entityType).intValue());
		_minColCount = minColCount;
		_currentTech = currentTech;
		_selectionsPropListStringKey = selectionsPropListStringKey;
		}

	/**
	 * Clears local caches. Use this is you want to update the object
	 * to avoid it having to be recreated. Handy in some situations.
	 */
	public void clearCaches()
		{
		System.out.println("CLEARING CACHES");
		// Both caches are dropped together because the column count is derived from the
		// selections.
		_columnSelections = null;
		_columnCount = null;
		}
	
	/**
	 * Returns the column selections for this handler as a mutable 
	 * dictionary.
	 * @return Column selections as a dictionary.
	 */
	public NSDictionary columnSelections()
		{
		if (_columnSelections == null)
			{
			// The tech's property must hold a property-list string; a null plist yields an empty
			// selection set.
			String selectionsStr = (String)_currentTech.valueForKey(_selectionsPropListStringKey);
			NSDictionary propList = 
				(NSDictionary)NSPropertyListSerialization.propertyListFromString(selectionsStr);
			// A mutable clone, so edits change this cache but not the tech's stored string; call
			// clearCaches afterwards or columnCount stays stale.
			_columnSelections =	propList == null ? new NSMutableDictionary() : propList.mutableClone();
			}
		
		return _columnSelections;
		}

	/**
	 * Returns the current user.
	 * 
	 * @return The current user.
	 */
	public Tech currentTech()
		{
		return _currentTech;
		}

	private Number _columnCount = null;

	/**
	 * "Column Count". Sums the number of columns by starting from the minimum
	 * column count and adding one for each checked column selection and one for
	 * each selected custom field. This is used by the list to determine what column span value
	 * to use for the last column to force all others to line up appropriately.
	 * 
	 * @return Column count for the current selected items
	 */
	public Number columnCount()
		{
		if (_columnCount == null)
			{
			// E.g. minimum 2, three checked keys of which two are column keys, plus one visible
			// custom field: 2 + 2 + 1 = 5.
			int numColumns = _minColCount;
			// A key counts only if its value is a string parsing as true and it is a known column
			// key; non-string values fail the cast.
			NSArray keys = columnSelections().allKeys();
			for (Enumeration objEnum = keys.objectEnumerator(); objEnum.hasMoreElements();)
				{
				String key;

				// extract the next key
				key = (String)objEnum.nextElement();

				// is this a checked key?
				if (NSPropertyListSerialization.booleanForString((String)
					columnSelections().objectForKey(key)))
					{
					// if so, is it in the list of keys with associated columns?
					if (_columnSelectionKeys.containsObject(key))
						{
						// yes. include the column
						++numColumns;
						}
					}
				}

			// now, add one for each custom field to the list
			NSArray selectedCustomFieldDefs = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType(_currentTech, _entityType);
			// Custom fields the user may not see are dropped before counting.
			selectedCustomFieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser(selectedCustomFieldDefs, _currentTech);
			int selectedCustomFieldsCount = selectedCustomFieldDefs.count();
			numColumns += selectedCustomFieldsCount;
	
			_columnCount = new Integer(numColumns);
			}
		return _columnCount;
		}

	}
