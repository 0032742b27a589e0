package com.bravelin.whd.util;

import com.bravelin.whd.CustomFieldUtils;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.util.Enumeration;

/**
 * Handles setting of selected columns for a list in addition to additional columns selected for display.
 * Note that this class is currently more flexible with the entity it applies to than intended,
 * and generally requires a 1 to 1 relationship between the columns selected to custom fields.
 * If this assumption ever changes the assumptions in columnCount() need to change as well!
 *
 */

public class ColumnSelectionsHandler {

    // Keys in column selections
    private NSArray _columnSelectionKeys;
    private int _minColCount;
    private Tech _currentTech;
    private String _selectionsPropListStringKey;
    private Number _entityType;
    private NSDictionary _columnSelections;

    /**
     *
     * @param currentTech Tech whose list this is for
     * @param selectionsPropListStringKey Key in Tech EO that points to property list string containing
     *			dictionary of selected columns (keys)
     * @param columnSelectionKeys Keys in column selections that can be controlled by this handler. Can be subset list
     */

    public ColumnSelectionsHandler( Number			entityType,
    Tech			currentTech,
    String			selectionsPropListStringKey,
    int				minColCount,
    NSArray			columnSelectionKeys ) {
        _entityType						= entityType;
        _columnSelectionKeys	= columnSelectionKeys;
        _minColCount					= minColCount;
        _currentTech					= currentTech;
        _selectionsPropListStringKey	= selectionsPropListStringKey;
    }

    /**
     * Both caches are cleared together because the count is derived from the selections. Call this
     * after the tech's property list string changes.
     */
    public void clearCaches() {
        _columnSelections	= null;
        _columnCount		= null;
    }

    public NSDictionary columnSelections() {
        // Parsed once and cached until clearCaches. The mutable clone is not written back to the
        // tech here.
        if( _columnSelections == null ) {
            // Get property list string from tech record
            String selectionsStr = (String) _currentTech.valueForKey( _selectionsPropListStringKey );

            // Parse it
            _columnSelections = (NSDictionary) NSPropertyListSerialization.propertyListFromString( selectionsStr );

            // Make a mutable version
            _columnSelections = _columnSelections.mutableClone();
        }

        return _columnSelections;
    }

    private Number _columnCount = null;

    public Number columnCount() {
        // Count = minColCount + selected controllable keys + visible custom fields. E.g. min 2,
        // three keys true and one false, two visible custom fields gives 7.
        if( _columnCount == null ) {
            int numColumns = _minColCount;

            // First count the selected columns (this logic assumes these occupy the top 'minColCount' columns)
            NSArray keys = columnSelections().allKeys();
            Enumeration enumeration = keys.objectEnumerator();
            while( enumeration.hasMoreElements() ) {
                String key = (String) enumeration.nextElement();
                // Dict stores as string since we're already String source property list
                if( NSPropertyListSerialization.booleanForString( (String) columnSelections().objectForKey( key ) ) &&
                        _columnSelectionKeys.containsObject( key ) ) {
                    numColumns++;
                }
            }

            // NOTE: This assumes a 1-1 relationship with selected columns!, otherwise, be smarter!
            // Grab the custom field selections
            NSArray selectedCustomFieldDefs = CustomFieldUtils.getSelectedCustomFieldDefsForTechAndType( _currentTech, _entityType );
            // Filter to what the user wants to see, since we never show the ones they don't want!
            selectedCustomFieldDefs = CustomFieldUtils.customFieldDefsFilteredForUser( selectedCustomFieldDefs, _currentTech );

            int selectedCustomFieldsCount = selectedCustomFieldDefs.count();

            // Add 'selected columns' column count
            numColumns += selectedCustomFieldsCount;

            _columnCount = new Integer( numColumns );
        }

        return _columnCount;
    }
}
