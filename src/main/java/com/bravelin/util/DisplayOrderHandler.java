/*
 * Maintains a 1-based display order stored under a key on each object in a list, and moves one
 * current item to a new position while renumbering the others so the values stay consecutive. The
 * constructor picks the first object as current when none is given. setCurrentOrder reads the
 * current value and calls _moveCurrentItemToPosition, which writes the new value, re-sorts the
 * list and renumbers every object. refreshOrdering renumbers without moving anything, and
 * displayOrders lists the positions 1 to n for selection.
 */
package com.bravelin.util;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class DisplayOrderHandler {
	
	protected static Logger _logger = LoggerUtils.getLogger (DisplayOrderHandler.class);
	
	private NSArray _enterpriseObjects;
	private String _orderKey;
	private NSKeyValueCoding _currentItem;
	
	public DisplayOrderHandler (NSArray enterpriseObjects, String orderKey, NSKeyValueCoding currentItem) {
		_enterpriseObjects = enterpriseObjects;
		_orderKey = orderKey;
		_currentItem = currentItem;
		if (_currentItem == null && enterpriseObjects.count() > 0) {
			_currentItem = (NSKeyValueCoding) enterpriseObjects.objectAtIndex (0);
		}
	}
	
	
	public Number currentOrder () {
		return (Number) _currentItem.valueForKey (_orderKey);
	}
	
	
	public void setCurrentOrder (Number newOrder) {
		Number prevOrder;
		
		prevOrder = currentOrder();
		
		_logger.debug ("In DisplayOrderHandler.setCurrentOrder( " + newOrder + " ): prevOrder = " + prevOrder);
		_logger.debug ("  " + _displayOrdersString());
		// Number.equals also compares the class, so a Long 3 against an Integer 3 still enters the
		// move, where the int comparison stops it.
		if (!newOrder.equals (prevOrder)) {
			_moveCurrentItemToPosition (newOrder.intValue());
		}
		_logger.debug ("  After sorting:");
		_logger.debug ("  currentItem." + _orderKey + " = " + _currentItem.valueForKey (_orderKey));
		_logger.debug ("  " + _displayOrdersString());
	}
	
	
	// Sort by the current order values and renumber consecutively from 1, filling in any holes. 
	public void refreshOrdering () {
		Enumeration enumeration;
		NSKeyValueCoding obj;
		int curNewIdx;
		
		// Objects with equal values are numbered in whatever order the sort returns them.
		_enterpriseObjects = EOSortOrdering.sortedArrayUsingKeyOrderArray ( 
				_enterpriseObjects,
				new NSArray (new EOSortOrdering ( 
						_orderKey,
						EOSortOrdering.CompareAscending)));

		
		enumeration = _enterpriseObjects.objectEnumerator();
		curNewIdx = 1;
        while (enumeration.hasMoreElements()) {
        	obj = (NSKeyValueCoding) enumeration.nextElement();
        	obj.takeValueForKey (new Integer (curNewIdx), _orderKey);
        	curNewIdx++;
        }
	}

	
	private String _displayOrdersString() {
		String str = "Display orders = ( ";
		// Key-value coding on an NSArray returns an array holding each element's value for the
		// key.
		str += ((NSArray)_enterpriseObjects.valueForKey (_orderKey)).componentsJoinedByString (", ");
		str += " )"; 
		return str;
	}
	
	
	private void _moveCurrentItemToPosition (int newIdx) {
		int prevIdx;
		Enumeration enumeration;
		NSKeyValueCoding obj;
		NSKeyValueCoding winner;
		NSKeyValueCoding loser;
		int order;
		int curNewIdx;
		
		prevIdx = ((Number)_currentItem.valueForKey (_orderKey)).intValue();
		if (prevIdx != newIdx) {
			// Writing newIdx first makes the current item tie with the object that held that
			// position, so the sort places the two side by side.
			_currentItem.takeValueForKey (new Integer (newIdx), _orderKey);
			
			_enterpriseObjects = EOSortOrdering.sortedArrayUsingKeyOrderArray ( 
					_enterpriseObjects,
					new NSArray (new EOSortOrdering ( 
							_orderKey,
							EOSortOrdering.CompareAscending)));
	
			
			enumeration = _enterpriseObjects.objectEnumerator();
			curNewIdx = 1;
	        while (enumeration.hasMoreElements()) {
	            obj = (NSKeyValueCoding) enumeration.nextElement();
	            
	            // rebuild entire array, normalizing it so 
	            // there are no duplicates or gaps. 
	            order = _orderOfObj (obj);
	            // A tie is only handled when another element follows, since the pair needs a
	            // second object.
	            if (order == newIdx && enumeration.hasMoreElements()) {
	            	// two objects share the target position: the current item keeps it,
	            	// the other one is renumbered around it. 
	            	winner = null;
	            	loser = null;
	            	if (_currentItem.equals (obj)) {
	            		winner = obj;
	            		loser = (NSKeyValueCoding) enumeration.nextElement();
	            	} else {
	            		loser = obj;
	            		winner = (NSKeyValueCoding) enumeration.nextElement();
	            	}
	            	// The winner keeps newIdx unchanged and the loser takes the position beside
	            	// it. Moving A from 1 to 3 in A1 B2 C3 D4: B becomes 1, then the A/C pair has
	            	// winner A at 3 with counter 2, so C gets 2, the counter ends at 4 and D gets
	            	// 4. Moving C to 1 instead, winner C already equals counter 1, so A gets 2.
	            	if (_orderOfObj (winner) != curNewIdx) {
	            		_setOrderOfObj (curNewIdx++, loser);
	            	} else {
	            		curNewIdx++;
	            		_setOrderOfObj (curNewIdx, loser);
	            	}
	            } else {
	            	// just update the order value in place. 
	            	_setOrderOfObj (curNewIdx, obj);
	            }
	            // Advances past the object just numbered; in the tie branch it also accounts for
	            // the second object taken from the enumeration.
	            curNewIdx++;
	        }
		}
	}  //  ----------------------- private void _moveCurrentItemToPosition ----------------------

	
	/**
	 * Returns 1 to n for n objects, regardless of the stored values.
	 */
	public NSArray displayOrders() {
		int count;
		NSMutableArray displayOrders;
		
		count = _enterpriseObjects.count();
		displayOrders = new NSMutableArray();
		for (int i = 0; i < count; i++) {
			displayOrders.addObject (new Integer (i + 1));
		}
		return displayOrders;
	}  //  -------------------- public NSArray displayOrders () -------------------------------
	
	
	private int _orderOfObj (NSKeyValueCoding obj) {
		Number order;
		
		order = (Number) obj.valueForKey (_orderKey);
		return order.intValue();
	}  //  -------------------- private _orderOfObj (NSKeyValueCoding obj) -------------------------------
	
	
	private void _setOrderOfObj (int order, NSKeyValueCoding obj) {
		obj.takeValueForKey (new Integer (order), _orderKey);
	}  //  -------------------- private _setOrderOfObj (int order, NSKeyValueCoding obj) -------------------------------
	
}
