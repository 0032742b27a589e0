/*
 * A popup list component that pairs a "labels" binding with a "values" binding and keeps a
 * "selection" binding in step by hand. Before each render it rebuilds a value-to-label dictionary
 * and reads the current selection. After the request is processed it writes selectedValue back.
 * values() supplies the list the template iterates, either as bound or reordered by label.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class LabelValuePopupButton extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(LabelValuePopupButton.class);

    /**
     * Keyed by value, with the label as the object. It is rebuilt on every render and stays null
     * until the first appendToResponse.
     */
    public NSMutableDictionary labelsDict = null;
    public Object selectedValue = null;
    public Object aValue = null;

    public LabelValuePopupButton(WOContext context) { super(context);}

    /**
     * Bindings are pulled and pushed explicitly in appendToResponse and takeValuesFromRequest
     * instead of being synchronized automatically.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Looks up the label of the item currently being iterated (aValue). It needs labelsDict, so it
     * only works during or after appendToResponse.
     */
    public String labelForCurrentValue() {
        return (String) labelsDict.objectForKey(aValue);
    }


    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // The dictionary constructor takes objects first and keys second, so values become keys
        // and labels become their objects; labels and values must pair up by index.
        labelsDict = new NSMutableDictionary((NSArray) valueForBinding("labels"), (NSArray) valueForBinding("values"));
        selectedValue = valueForBinding("selection");
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
        // After the superclass has taken the form values, whatever is now in selectedValue is
        // pushed out to the selection binding.
        setValueForBinding(selectedValue, "selection");
    }

    public NSArray values() {
        NSArray values;
        // Only an exact Boolean.TRUE on "sort" enables sorting; null, false or any other object
        // returns the values binding unchanged.
        if (!Boolean.TRUE.equals(valueForBinding("sort")))
            values = (NSArray) valueForBinding("values");
        else
        {
            NSDictionary values_by_label = new NSDictionary();
            if (labelsDict != null)
                values_by_label = new NSDictionary(labelsDict.allKeys(), labelsDict.allValues());
            NSArray sorted_labels;
            try {
                // Sorts labels ignoring case. For example, labels ["b","A"] with values [1,2] give
                // sorted labels ["A","b"] and values [2,1].
                sorted_labels = values_by_label.allKeys().sortedArrayUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
            } catch (NSComparator.ComparisonException e) {
                _logger.error("Error while sorting labels for LabelValuePopupButton " + labelsDict + ": " + e, e);
                // If the labels cannot be compared, for example because they are not strings, the
                // list keeps the dictionary's own key order and the page still renders.
                sorted_labels = values_by_label.allKeys();
            }
            NSMutableArray sorted_values = new NSMutableArray(sorted_labels.count());
            for (Enumeration labels_e = sorted_labels.objectEnumerator(); labels_e.hasMoreElements();)
                sorted_values.addObject(values_by_label.objectForKey(labels_e.nextElement()));
            values = sorted_values;
        }
	return values;
    }
}
