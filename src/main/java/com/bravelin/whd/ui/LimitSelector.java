/*
 * Offers a fixed choice of row limits (1 to 10, 15, 20, and Integer.MAX_VALUE shown as "No Limit")
 * and reads and writes the choice through the limitSelection binding. The value is cached in a
 * field: appendToResponse clears the cache, limitSelection reloads it from the binding, and
 * setLimitSelection writes both the cache and the binding. limitList and limitListLabels are
 * parallel arrays, with the label at each index naming the limit at the same index.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

/**
A limit selector that provides a limit selection ranging from 1 to the <CODE>Integer.MAX_VALUE</CODE>. This
implementation cheats and labels <CODE>Integer.MAX_VALUE</CODE> as "No Limit."
<P><HR>
<P>
<DL><DT>Bindings</DT>
	<DD>[settable] limitSelection &nbsp; (Integer) Holds the current limit selection (eg from 1 to <CODE>Integer.MAX_VALUE</CODE>).</DD>
</DL>
*/
public class LimitSelector extends WOComponent 
{
	// ==========================================================================
	// STATIC DATA MEMBERS
	
	protected static Logger _logger = LoggerUtils.getLogger(LimitSelector.class);
	
	private static final String _LIMIT_SELECTION_KEY	= "limitSelection";
	
	// ==========================================================================
	// CONSTRUCTOR
	
	public LimitSelector(WOContext context) {
		super(context);
	}
	
	// ==========================================================================
	// GENERAL-PURPOSE METHODS
	
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	// ==========================================================================
	// AVA METHODS
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the cache makes each render read the binding again, so a value the parent
		// changed since the last request is shown.
		_limitSelection = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	// ==========================================================================
	// PSEUDO-BINDING ACCESSOR/UTILITY METHODS
	
	private Integer _limitSelection = null;
	
	public Integer limitSelection() {
		if (_limitSelection == null) {
			_limitSelection = (Integer)valueForBinding(_LIMIT_SELECTION_KEY);
			// An unbound or null binding counts as no limit, so a fresh parent shows "No Limit".
			if (_limitSelection == null) {
				_limitSelection = new Integer(Integer.MAX_VALUE);
			}
		}
		return _limitSelection;
	}
	public void setLimitSelection(Integer newLimitSelection) {
		// Updating the cache as well lets later reads in the same request see the new value
		// without going back to the binding.
		_limitSelection = newLimitSelection;
		setValueForBinding(newLimitSelection, _LIMIT_SELECTION_KEY);
	}
	
	// ==========================================================================
	// GENERAL-PURPOSE METHODS
	
	private static final NSArray _limitList = new NSArray(new Integer [] {
		new Integer(Integer.MAX_VALUE),	/*"No Limit"*/
		new Integer(1), new Integer(2), new Integer(3), new Integer(4), new Integer(5),
		new Integer(6), new Integer(7), new Integer(8), new Integer(9), new Integer(10),
		new Integer(15), new Integer(20)
	});
	private static final String _NO_LIMIT = "No Limit";
	public NSArray limitList() {
		return _limitList;
	}
	
	/**
	 * These 13 labels must keep the same order and count as _limitList, because the label at
	 * position i describes the limit at position i; adding a limit means adding its label at the
	 * same spot.
	 */
	private static final NSArray _limitListLabels = new NSArray(new String [] {
		_NO_LIMIT, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20"
	});
	public NSArray limitListLabels() {
		return _limitListLabels;
	}
	
	public String limitStr() {
		Integer limit = limitSelection();
		// For example, a selection of 15 gives "15", while Integer.MAX_VALUE gives "No Limit"
		// rather than "2147483647".
		return (limit.intValue() == Integer.MAX_VALUE) ? _NO_LIMIT : limit.toString();
	}
	
}
