/*
 * Lets a user pick a time period as an amount plus a unit, read either from one timePeriod binding
 * or from separate amount and unit bindings and written back the same way. Before rendering,
 * appendToResponse clears the cached binding values, loads the period and fills selectedAmount and
 * selectedUnit. On submit the superclass pushes form values into those fields, and then, only in
 * edit mode, a new MDSTimePeriod is built from them and set on the bindings. Optional flag
 * bindings are read lazily and cached in Boolean fields, where null means not yet read.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MDSTimePeriodSelection extends WOComponent {
    
	private static Logger _logger = LoggerUtils.getLogger(MDSTimePeriodSelection.class);
    
    // Inputs:
    private static final String _TIME_PERIOD_KEY         = "timePeriod";
    private static final String _AMOUNT_KEY              = "amount";
    private static final String _UNIT_KEY                = "unit";
    private static final String _USE_BUSINESS_TIME_KEY   = "useBusinessTime";
    private static final String _USE_AMOUNT_POPUP_KEY    = "useAmountPopup";
    private static final String _HIDE_MINS_AND_HOURS_KEY = "hideMinutesAndHours";
    private static final String _EDIT_MODE_KEY           = "editMode";
    
    
    // Instance variables:
    private MDSTimePeriod _timePeriod;
    private Boolean       _useAmountPopup;
    private Boolean       _useBusinessTime;
    private Boolean       _hideMinsAndHours;
    private Boolean       _editMode;
    
    
    // WOComponent boilerplate
    public MDSTimePeriodSelection(WOContext context) { super(context); }
    /**
     * Returning false turns off automatic binding synchronization, so every binding is read with
     * valueForBinding and written with setValueForBinding by hand.
     */
    public boolean synchronizesVariablesWithBindings() { return false; }
    
    
    /** Takes values from the request. **/
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // The superclass call must come first so the submitted amount and unit are already in
        // selectedAmount and selectedUnit when they are read below.
        super.takeValuesFromRequest(aRequest, aContext);
        if ( editMode() ) {
            // Both selections must be Integer or null here, because they are cast directly to
            // Integer.
            MDSTimePeriod timePeriod = new MDSTimePeriod( (Integer) selectedAmount(), (Integer) selectedUnit );
            _logger.debug( "MDSTimePeriodSelection.takeValuesFromRequest(): timePeriod = " + timePeriod );
    		// The result goes back in the same shape it came in: as a whole object when timePeriod
    		// is bound, otherwise split into its amount and unit.
    		if ( hasBinding( _TIME_PERIOD_KEY ) )
    			setValueForBinding( timePeriod, _TIME_PERIOD_KEY );
    		else {
    			setValueForBinding( timePeriod.amount(), _AMOUNT_KEY );
    			setValueForBinding( timePeriod.unit(),   _UNIT_KEY );
    		}
    	}
    }
    
    
    /** Appends the HTML to the response. **/
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Clearing the caches makes each render read the bindings again instead of reusing values
        // from an earlier request.
        _timePeriod         = null;
        _useAmountPopup     = null;
        _useBusinessTime  = null;
        _hideMinsAndHours   = null;
        _editMode           = null;
        
        MDSTimePeriod timePeriod = timePeriod();
        _logger.debug( "MDStimePeriodSelection.appendToResponse(): timePeriod = " + timePeriod );
        // In popup mode the amount is snapped to an entry of timeNumberArray; otherwise a never
        // period shows a blank amount.
        if ( useAmountPopup() )
            setSelectedAmount( _closestSelectableAmountFromTimePeriod( timePeriod ) );
        else
            setSelectedAmount( timePeriod().isNever() ? null : timePeriod().amount() );
        
        selectedUnit  = timePeriod.unit();
        super.appendToResponse(aResponse, aContext);
    }
    
    
    
    public MDSTimePeriod timePeriod() {
    	// When timePeriod is not bound, a new object is always built from amount and unit, so the
    	// null fallback below applies only when the timePeriod binding itself yields null.
    	if ( _timePeriod == null ) {
    		if ( hasBinding( _TIME_PERIOD_KEY ) )
    			_timePeriod = (MDSTimePeriod) valueForBinding( _TIME_PERIOD_KEY );
    		else {
    			Integer amount = (Integer) valueForBinding( _AMOUNT_KEY );
    			Integer unit   = (Integer) valueForBinding( _UNIT_KEY );
    			
    			_timePeriod = new MDSTimePeriod( amount, unit );
    		}
            if ( _timePeriod == null )
                _timePeriod = new MDSTimePeriod( MDSTimePeriod.NEVER, MDSTimePeriod.HOURS );
        }
        
        return _timePeriod;
    }
    
    
    public boolean useAmountPopup() {
        // Defaults when the binding is absent or null: popup true here, business time true, hide
        // minutes and hours false, edit mode true.
        if ( _useAmountPopup == null ) {
            _useAmountPopup = (Boolean) valueForBinding( _USE_AMOUNT_POPUP_KEY );
            if ( _useAmountPopup == null ) _useAmountPopup = Boolean.TRUE;
        }
        return _useAmountPopup.booleanValue();
    }
    
    
    public boolean useBusinessTime() {
        if ( _useBusinessTime == null ) {
            _useBusinessTime = (Boolean) valueForBinding( _USE_BUSINESS_TIME_KEY );
            if ( _useBusinessTime == null ) _useBusinessTime = Boolean.TRUE;
        }
        return _useBusinessTime.booleanValue();
    }
    
    
    public boolean hideMinsAndHours() {
        if ( _hideMinsAndHours == null ) {
            _hideMinsAndHours = (Boolean) valueForBinding( _HIDE_MINS_AND_HOURS_KEY );
            if ( _hideMinsAndHours == null ) _hideMinsAndHours = Boolean.FALSE;
        }
        return _hideMinsAndHours.booleanValue();
    }
    
    
    public boolean editMode() {
        if ( _editMode == null ) {
            _editMode = (Boolean) valueForBinding( _EDIT_MODE_KEY );
            if ( _editMode == null ) _editMode = Boolean.TRUE;
        }
        return _editMode.booleanValue();
    }
    
    
    public NSArray timeUnitLabels() {
        // When hiding, the first two entries (minutes and hours) are removed from a copy so the
        // shared list is left intact; index 0 is removed twice because the hours entry shifts into
        // slot 0 after the first removal.
        NSMutableArray labels = ( useBusinessTime() ? _businessTimeUnitLabels : _timeUnitLabels );
        if ( hideMinsAndHours() ) {
            labels = labels.mutableClone();
            labels.removeObjectAtIndex( 0 );
            labels.removeObjectAtIndex( 0 );
        }
        return labels;
    }
    
    
    /**
     * Both label lists run parallel to _timeUnitValues, so entry i of a list labels value i.
     */
    private NSMutableArray _timeUnitLabels           = new NSMutableArray( new String[] { "Min(s)", "Hr(s)", "Day(s)", "Week(s)", "Month(s)", "Year(s)" } );
    private NSMutableArray _businessTimeUnitLabels = new NSMutableArray( new String[] { "Business Min(s)", "Business Hr(s)", "Business Day(s)", "Week(s)", "Month(s)", "Year(s)" } );
    
    
    /**
     * The same two-entry trim as timeUnitLabels keeps values and labels aligned index by index.
     */
    public NSMutableArray timeUnitValues() {
        NSMutableArray values = _timeUnitValues;
        if ( hideMinsAndHours() ) {
            values = values.mutableClone();
            values.removeObjectAtIndex( 0 );
            values.removeObjectAtIndex( 0 );
        }
        return values;
    }
    
    
    private NSMutableArray _timeUnitValues = new NSMutableArray( new Number[] {
        MDSTimePeriod.MINUTES, MDSTimePeriod.HOURS, MDSTimePeriod.DAYS,
        MDSTimePeriod.WEEKS, MDSTimePeriod.MONTHS, MDSTimePeriod.YEARS } );
    
    
    // Time amount management:
    public NSArray timeNumberArray = new NSArray( new Integer[] {
        new Integer(0), new Integer(1), new Integer(2), new Integer(3), new Integer(4),
        new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9),
        new Integer(10), new Integer(11), new Integer(12), new Integer(13),
        new Integer(14), new Integer(15), new Integer(16), new Integer(17),
        new Integer(18), new Integer(19), new Integer(20), new Integer(25),
        new Integer(30), new Integer(35), new Integer(40), new Integer(45),
        new Integer(50), new Integer(60), new Integer(70), new Integer(80),
        new Integer(90), new Integer(100) } );
    
    
    public Integer anAmount;
    public Number selectedUnit;
    private Number _selectedAmount;
    
    
    public Number selectedAmount() { return _selectedAmount; }
    /**
     * Accepts Object so it can take either a Number or the raw form string; a null, empty or
     * unparsable string clears the amount, and any other type throws.
     */
    public void setSelectedAmount( Object amount ) {
        if ( null == amount )
            _selectedAmount = null;
        else if ( amount instanceof Number )
            _selectedAmount = (Number) amount;
        else if ( amount instanceof String ) {
            if ( MDSUtils.isEmptyOrNullString( (String) amount ) )
                _selectedAmount = null;
            else {
                try {
                    // The float parse and int cast truncate toward zero, so "12.7" becomes 12 and
                    // "-3.9" becomes -3.
                    int intAmount = (int) Float.parseFloat( (String) amount );
                    _selectedAmount = new Integer( intAmount );
                }
                catch ( NumberFormatException e ) {
                    _selectedAmount = null;
                }
            }
        }
        else
            throw new RuntimeException( "Invalid object type for argument to 'setSelectedAmount().'" );
    }
    
    
    // Returns the first selectable amount not less than the period's amount, or the largest one.
    private Number _closestSelectableAmountFromTimePeriod( MDSTimePeriod timePeriod ) {
        // A null amount is treated as NEVER, and NEVER is returned unchanged; for example, 22 maps
        // to 25, the first list entry not below it.
        Number selectedAmount = timePeriod.amount();
        if ( selectedAmount == null )
            selectedAmount = MDSTimePeriod.NEVER;
        if ( !MDSTimePeriod.NEVER.equals( selectedAmount ) ) {
            Number aNumber = new Integer( 0 ), closestAmount = null;
            Enumeration numbers = timeNumberArray.objectEnumerator();
            while ( numbers.hasMoreElements() ) {
                aNumber = (Integer) numbers.nextElement();
                if ( selectedAmount.intValue() <= aNumber.intValue() ) {
                    closestAmount = aNumber;
                    break;
                }
            }
            
            // If no entry is large enough, aNumber still holds the last element after the loop, so
            // 150 maps to 100.
            if ( closestAmount == null ) closestAmount = aNumber;
            selectedAmount = closestAmount;
        }
        return selectedAmount;
    }
    
}
