/* Stand-in for WebObjects' com.webobjects.appserver.WODisplayGroup: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSRange;
import com.webobjects.foundation.NSSelector;

/**
 * A list of objects for a page: all objects, those the qualifier lets through in sort order (the
 * displayed objects, shown one batch at a time), and a selection among them. The program gives its
 * display groups their objects with setObjectArray; there is no data source, so fetching only
 * redisplays them.
 */
public class WODisplayGroup {
    private NSMutableArray<Object> _allObjects = new NSMutableArray<>();
    private NSMutableArray<Object> _filteredObjects = new NSMutableArray<>();
    private NSMutableArray<Object> _selectedObjects = new NSMutableArray<>();
    private int _numberOfObjectsPerBatch;
    private int _currentBatchIndex = 1;
    private NSArray _sortOrderings;
    private EOQualifier _qualifier;
    private final NSMutableDictionary<String, Object> _queryMatch = new NSMutableDictionary<>();
    private final NSMutableDictionary<String, Object> _queryOperator = new NSMutableDictionary<>();
    private final NSMutableDictionary<String, Object> _queryMin = new NSMutableDictionary<>();
    private final NSMutableDictionary<String, Object> _queryMax = new NSMutableDictionary<>();

    public WODisplayGroup() {
    }

    public NSArray allObjects() {
        return _allObjects;
    }

    public void setObjectArray(NSArray objects) {
        _allObjects = objects == null ? new NSMutableArray<>() : new NSMutableArray<Object>(objects);
        updateDisplayedObjects();
    }

    /** Filters and sorts all objects again; the selection keeps the objects still displayed. */
    public void updateDisplayedObjects() {
        NSArray objects = _qualifier == null ? _allObjects : EOQualifier.filteredArrayWithQualifier(_allObjects, _qualifier);
        if (_sortOrderings != null && _sortOrderings.count() > 0) {
            objects = EOSortOrdering.sortedArrayUsingKeyOrderArray(objects, _sortOrderings);
        }
        _filteredObjects = new NSMutableArray<Object>(objects);
        NSMutableArray<Object> selected = new NSMutableArray<>();
        for (Object object : _selectedObjects) {
            if (_filteredObjects.indexOfIdenticalObject(object) != NSArray.NotFound) {
                selected.addObject(object);
            }
        }
        _selectedObjects = selected;
        setCurrentBatchIndex(_currentBatchIndex);
    }

    /** The current batch of the displayed objects. */
    public NSArray displayedObjects() {
        if (_numberOfObjectsPerBatch == 0) {
            return _filteredObjects;
        }
        int first = indexOfFirstDisplayedObject() - 1;
        return _filteredObjects.subarrayWithRange(new NSRange(first, indexOfLastDisplayedObject() - first));
    }

    public Object selectedObject() {
        return _selectedObjects.count() == 0 ? null : _selectedObjects.objectAtIndex(0);
    }

    /** Sets the selection to the object, displayed or not (selectObject selects displayed objects only). */
    public void setSelectedObject(Object object) {
        _selectedObjects = new NSMutableArray<>();
        if (object != null) {
            _selectedObjects.addObject(object);
        }
    }

    public boolean selectObject(Object object) {
        _selectedObjects = new NSMutableArray<>();
        if (object != null && _filteredObjects.indexOfIdenticalObject(object) != NSArray.NotFound) {
            _selectedObjects.addObject(object);
            return true;
        }
        return false;
    }

    public boolean clearSelection() {
        _selectedObjects = new NSMutableArray<>();
        return true;
    }

    /** The next displayed object, or the first after the last one or with no selection. */
    public Object selectNext() {
        if (_filteredObjects.count() > 0) {
            int index = _indexOfSelection();
            selectObject(_filteredObjects.objectAtIndex(index < 0 || index == _filteredObjects.count() - 1 ? 0 : index + 1));
        }
        return null;
    }

    /** The previous displayed object, or the last before the first one or with no selection. */
    public Object selectPrevious() {
        if (_filteredObjects.count() > 0) {
            int index = _indexOfSelection();
            selectObject(_filteredObjects.objectAtIndex(index <= 0 ? _filteredObjects.count() - 1 : index - 1));
        }
        return null;
    }

    /** Removes the selected objects from the group. */
    public boolean deleteSelection() {
        for (Object object : _selectedObjects) {
            _allObjects.removeIdenticalObject(object);
            _filteredObjects.removeIdenticalObject(object);
        }
        _selectedObjects = new NSMutableArray<>();
        return true;
    }

    /** Inserts the object at that index of the displayed objects (and of all objects) and selects it. */
    public void insertObjectAtIndex(Object object, int index) {
        _allObjects.insertObjectAtIndex(object, Math.min(index, _allObjects.count()));
        _filteredObjects.insertObjectAtIndex(object, Math.min(index, _filteredObjects.count()));
        selectObject(object);
    }

    public int numberOfObjectsPerBatch() {
        return _numberOfObjectsPerBatch;
    }

    /** 0 shows all objects in one batch. Goes back to the first batch. */
    public void setNumberOfObjectsPerBatch(int count) {
        _numberOfObjectsPerBatch = Math.max(count, 0);
        _currentBatchIndex = 1;
    }

    public int batchCount() {
        if (_numberOfObjectsPerBatch == 0 || _filteredObjects.count() == 0) {
            return 1;
        }
        return (_filteredObjects.count() - 1) / _numberOfObjectsPerBatch + 1;
    }

    public int currentBatchIndex() {
        return _currentBatchIndex;
    }

    /** Wraps around: past the last batch is the first, before the first is the last. */
    public void setCurrentBatchIndex(int index) {
        int count = batchCount();
        _currentBatchIndex = index > count ? 1 : index < 1 ? count : index;
    }

    public Object displayNextBatch() {
        setCurrentBatchIndex(_currentBatchIndex + 1);
        clearSelection();
        return null;
    }

    public Object displayPreviousBatch() {
        setCurrentBatchIndex(_currentBatchIndex - 1);
        clearSelection();
        return null;
    }

    public Object displayBatchContainingSelectedObject() {
        int index = _indexOfSelection();
        if (index >= 0 && _numberOfObjectsPerBatch > 0) {
            setCurrentBatchIndex(index / _numberOfObjectsPerBatch + 1);
        }
        return null;
    }

    /** 1-based, within all displayed objects. */
    public int indexOfFirstDisplayedObject() {
        return _numberOfObjectsPerBatch == 0 ? 1 : (_currentBatchIndex - 1) * _numberOfObjectsPerBatch + 1;
    }

    public int indexOfLastDisplayedObject() {
        return _numberOfObjectsPerBatch == 0 ? _filteredObjects.count()
                : Math.min(_currentBatchIndex * _numberOfObjectsPerBatch, _filteredObjects.count());
    }

    public NSArray sortOrderings() {
        return _sortOrderings;
    }

    public void setSortOrderings(NSArray sortOrderings) {
        _sortOrderings = sortOrderings;
    }

    public void setQualifier(EOQualifier qualifier) {
        _qualifier = qualifier;
    }

    public NSMutableDictionary queryMatch() {
        return _queryMatch;
    }

    public NSMutableDictionary queryOperator() {
        return _queryOperator;
    }

    public NSMutableDictionary queryMin() {
        return _queryMin;
    }

    public NSMutableDictionary queryMax() {
        return _queryMax;
    }

    /**
     * Builds the qualifier from the query dictionaries and redisplays. A string in queryMatch matches
     * by its operator: "starts with" (the default), "contains", "ends with", "is", or an operator such
     * as "=", "<", "like"; other values match with their operator or "=". queryMin and queryMax give
     * lower and upper bounds.
     */
    public void qualifyDisplayGroup() {
        NSMutableArray<EOQualifier> qualifiers = new NSMutableArray<>();
        for (String key : _queryMatch.allKeys()) {
            Object value = _queryMatch.objectForKey(key);
            String operator = (String) _queryOperator.objectForKey(key);
            NSSelector selector;
            if (value instanceof String && (operator == null || operator.equals("starts with"))) {
                selector = EOQualifier.QualifierOperatorCaseInsensitiveLike;
                value = value + "*";
            } else if (value instanceof String && operator.equals("contains")) {
                selector = EOQualifier.QualifierOperatorCaseInsensitiveLike;
                value = "*" + value + "*";
            } else if (value instanceof String && operator.equals("ends with")) {
                selector = EOQualifier.QualifierOperatorCaseInsensitiveLike;
                value = "*" + value;
            } else if (operator == null || operator.equals("is")) {
                selector = EOQualifier.QualifierOperatorEqual;
            } else {
                selector = EOQualifier.operatorSelectorForString(operator);
            }
            qualifiers.addObject(new EOKeyValueQualifier(key, selector, value));
        }
        for (String key : _queryMin.allKeys()) {
            qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorGreaterThanOrEqualTo, _queryMin.objectForKey(key)));
        }
        for (String key : _queryMax.allKeys()) {
            qualifiers.addObject(new EOKeyValueQualifier(key, EOQualifier.QualifierOperatorLessThanOrEqualTo, _queryMax.objectForKey(key)));
        }
        setQualifier(qualifiers.count() == 0 ? null : qualifiers.count() == 1 ? qualifiers.objectAtIndex(0) : new EOAndQualifier(qualifiers));
        updateDisplayedObjects();
    }

    /** No data source: qualifies the objects the group holds. */
    public void qualifyDataSource() {
        qualifyDisplayGroup();
    }

    /** No data source: redisplays the objects the group holds. */
    public Object fetch() {
        updateDisplayedObjects();
        return null;
    }

    private int _indexOfSelection() {
        Object selected = selectedObject();
        return selected == null ? -1 : _filteredObjects.indexOfIdenticalObject(selected);
    }
}
