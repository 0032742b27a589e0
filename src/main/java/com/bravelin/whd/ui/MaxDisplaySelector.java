/*
 * Offers a list of display batch sizes capped by the maxBatchSize binding and the application's
 * maximum allowable batch size. The chosen size is read from and written to the selection binding
 * and defaults to that maximum.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class MaxDisplaySelector extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(MaxDisplaySelector.class);
	
	public MaxDisplaySelector(WOContext context) { super(context); }
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	// Constants:
	private static final String _MAX_BATCH_SIZE  = "maxBatchSize";
	private static final String _SELECTION     = "selection";
	
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Clearing the list makes it rebuild on each render from the current binding value.
		_maxDisplayList = null;
		super.appendToResponse(aResponse, aContext);
	}
	
	public Number selection() {
		// Defaults to the maximum allowable batch size.
		Number selection = (Number) valueForBinding( _SELECTION );
		return ( selection == null ? AppProperties.maxAllowableBatchSize() : selection );
	}
	
	public void setSelection( Number value ) { setValueForBinding( value, _SELECTION ); }
	
	private NSArray _maxDisplayListValues = new NSArray(
		new Integer[] { new Integer( 10 ), new Integer( 25 ), new Integer( 50 ), new Integer( 100 ), new Integer( 250 ), new Integer( 500 ), new Integer( 1000 ) } );
	
	private NSMutableArray _maxDisplayList = null;
	public NSArray maxDisplayList() {
		// Example: a binding of 300 with an allowed maximum of 500 yields 10, 25, 50, 100, 250,
		// while a null binding uses 500 as the cap; stopping at the first larger value works
		// because the values are in ascending order.
		if ( _maxDisplayList == null ) {
			_maxDisplayList = new NSMutableArray();
			
			Integer maxBatchSize =
			(Integer) valueForBinding( _MAX_BATCH_SIZE );
			Integer maxAllowableBatchSize = AppProperties.maxAllowableBatchSize();
			if ( maxBatchSize == null || ( maxBatchSize.intValue() > maxAllowableBatchSize.intValue() ) )
				maxBatchSize = maxAllowableBatchSize;
			
			for ( int i = 0; i < _maxDisplayListValues.count(); i++ ) {
				Integer aValue = (Integer)( _maxDisplayListValues.objectAtIndex( i ) );
				if ( aValue.compareTo( maxBatchSize ) > 0 ) break;
				_maxDisplayList.addObject( aValue );
			}
		}
		return _maxDisplayList;
	}
	
	
}
