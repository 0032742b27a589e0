/*
 * Renders a popup whose entries come from the "values" and "labels" bindings, each given as an
 * NSArray or a comma/semicolon-delimited string. Every render first clears the cached bindings and
 * rebuilds labelsDict, which maps each value to its label. It also reads the current "selection".
 * When the form is submitted, the chosen value is written back to "selection". If the "sort"
 * binding is TRUE, values() orders the entries by their labels.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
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
    
    public LabelValuePopupButton(WOContext context) {
        super(context);
    }
    
    /**
     * Returning false means nothing is pulled or pushed automatically. Each binding is read or
     * written explicitly through valueForBinding and setValueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    public NSMutableDictionary labelsDict = null;
    
    public Object selectedValue = null;
    public Object aValue = null;
    private NSArray _valuesFromBinding;
    private NSArray _labelsFromBinding;
    
    /**
     * Looks up the label for the iteration value aValue. It returns null when that value has no
     * entry.
     */
    public String labelForCurrentValue() {
    	return (String) labelsDict.objectForKey(aValue);
    }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	// Resets the caches so bindings that changed since the last render are read again.
    	_valuesFromBinding = null;
    	_labelsFromBinding = null;
    	// NSMutableDictionary takes the objects first and the keys second, so values become the
    	// keys and labels the objects.
    	labelsDict = new NSMutableDictionary(_labelsFromBinding(), _valuesFromBinding());
    	selectedValue = valueForBinding("selection");
    	super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    	// super fills selectedValue from the submitted form. Only after that is the value pushed
    	// back to the parent.
    	setValueForBinding(selectedValue, "selection");
    }
    
    private NSArray _valuesFromBinding() {
    	if (_valuesFromBinding == null) {
    		Object obj = valueForBinding("values");
    		if (obj instanceof NSArray) {
    			_valuesFromBinding = (NSArray) obj;
    		}
    		else if (obj instanceof String) {
    			// Splits on ',' or ';'. For example, "1,2;3" gives the tokens "1", "2", "3", which
    			// become the Integers 1, 2, 3.
    			NSArray strLabels = MDSUtils.parseValuesFromDelimitedString((String)obj, ",;", false, false);
    			NSMutableArray labels = new NSMutableArray();
    			Enumeration objEnum = strLabels.objectEnumerator();
    			while (objEnum.hasMoreElements()) {
    				// A token that is not an integer makes new Integer throw
    				// NumberFormatException.
    				labels.addObject(new Integer((String)objEnum.nextElement()));
    			}
    			_valuesFromBinding = labels;
    		}
    		else { // error - only NSArray and String accepted
    			throw new IllegalArgumentException("Value for binding 'values' must be String of delimited Integers or an NSArray of Integers");
    		}
    	}
    	return _valuesFromBinding;
    }
    
    private NSArray _labelsFromBinding() {
    	if (_labelsFromBinding == null) {
    		Object obj = valueForBinding("labels");
    		if (obj instanceof NSArray) {
    			_labelsFromBinding = (NSArray) obj;
    		}
    		else if (obj instanceof String) {
    			_labelsFromBinding = MDSUtils.parseValuesFromDelimitedString(
    					(String)obj, ",;", false, false);
    		}
    		else { // error - only NSArray and String accepted
    			throw new IllegalArgumentException("Value for binding 'labels' must be String of delimited Strings or an NSArray of Strings");
    		}
    	}
    	return _labelsFromBinding;
    }
    
    
    public NSArray values() {
    	// Only Boolean.TRUE turns sorting on. A missing or other value returns the bound values in
    	// their given order.
    	if (!Boolean.TRUE.equals(valueForBinding("sort"))) {
    		return _valuesFromBinding();
    	}
    	else {
    		NSDictionary valuesDict = new NSDictionary();
    		if (labelsDict != null) {
    			// Inverts labelsDict into a label-to-value map. If no render has built labelsDict
    			// yet, the map stays empty and the result is empty.
    			valuesDict = new NSDictionary(labelsDict.allKeys(), labelsDict.allValues());
    		}
    		NSArray sortedLabels;
    		try {
    			// Sorts labels case-insensitively. For example, labels "beta" (value 2) and
    			// "Alpha" (value 1) give the values [1, 2].
    			sortedLabels = valuesDict.allKeys().sortedArrayUsingComparator(NSComparator.AscendingCaseInsensitiveStringComparator);
    		}
    		catch (NSComparator.ComparisonException e) {
    			_logger.error("Error while sorting labels for LabelValuePopupButton "+labelsDict+": "+e, e);
    			// If comparison fails, falls back to the dictionary's key order, unsorted.
    			sortedLabels = valuesDict.allKeys();
    		}
    		NSMutableArray sortedValues = new NSMutableArray(sortedLabels.count());
    		Enumeration objEnum = sortedLabels.objectEnumerator();
    		while (objEnum.hasMoreElements()) {
    			sortedValues.addObject(valuesDict.objectForKey(objEnum.nextElement()));
    		}
    		return sortedValues;
    	}
    }
    
}
