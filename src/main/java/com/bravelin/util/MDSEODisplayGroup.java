/*
 * Extends WODisplayGroup so that query values which are enterprise objects are moved into one
 * editing context before qualifying. qualifyDisplayGroup uses the context given through the
 * constructor or setEditingContext, or else the context of the first displayed object. It rewrites
 * queryMin, queryMatch and queryMax in place before the superclass builds its qualifier.
 */
package com.bravelin.util;

import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

/** WODisplayGroup subclass with a few standard add-ons useful for EO/EC operations.
 */
public class MDSEODisplayGroup extends WODisplayGroup {

    /**
     * Null until set or detected; once detected from the objects it is cached and reused.
     */
    private EOEditingContext _ec;

    public MDSEODisplayGroup() {
        _ec = null;
    }

    public MDSEODisplayGroup(EOEditingContext ec) {
        setEditingContext(ec);
    }

    public void setEditingContext(EOEditingContext ec) {
        _ec = ec;
    }

    /**
     * Sorts the full allObjects array, not only the filtered displayed objects, by the current
     * sortOrderings.
     */
    public NSArray allObjectsSorted() {
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(allObjects(),sortOrderings());
    }

    @Override
    public void qualifyDisplayGroup() {
        EOEditingContext ec = _ec;
        // If detection finds nothing, _ec stays null and detection is retried on the next call.
        if (_ec == null)
            ec = _ec = _detectEcFromObjects();
        if (ec != null) {
            _updateQueryDictToLocalInstances(ec, queryMin());
            _updateQueryDictToLocalInstances(ec, queryMatch());
            _updateQueryDictToLocalInstances(ec, queryMax());
        }
        super.qualifyDisplayGroup();
    }

    private EOEditingContext _detectEcFromObjects() {
        EOEditingContext ec = null;
        // Only the first object is inspected; an empty group or a first object that is not an EO
        // yields null.
        if (allObjects().count() > 0) {
            Object obj = allObjects().objectAtIndex(0);
            if (obj instanceof EOEnterpriseObject)
                ec = ((EOEnterpriseObject) obj).editingContext();
        }
        return ec;
    }

    private NSDictionary _updateQueryDictToLocalInstances(EOEditingContext ec, NSMutableDictionary dict) {
        if (ec != null && dict != null) {
            Enumeration objEnum = dict.allKeys().objectEnumerator();
            Object key, value;
            while (objEnum.hasMoreElements()) {
                key = objEnum.nextElement();
                value = dict.objectForKey(key);
                if (value instanceof EOEnterpriseObject) {
                    Object prevValue = value;
                    value = MDSUtils.localInstanceOfObject(ec, (EOEnterpriseObject)value);
                    // The dictionary is written only when a different instance comes back, so
                    // values already local stay untouched.
                    if (prevValue != value)
                        dict.setObjectForKey(value, key);
                }
            }
        }
        return dict;
    }

}
