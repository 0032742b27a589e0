/*
 * Edits a time of day stored as minutes since midnight in the minuteOfDay binding, shown as hour
 * and minute choices plus an AM/PM choice. Rendering splits minuteOfDay into selectedHour,
 * selectedMinute and isAM, and submitting joins them back and writes the binding, but only in edit
 * mode. The use24HourTime binding switches between 12-hour and 24-hour hour lists and controls
 * whether AM/PM is applied.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class MDSTimeSelection extends WOComponent {
	
	private static Logger _logger = LoggerUtils.getLogger( MDSTimeSelection.class );
	
	
	// Boilerplate:
	public MDSTimeSelection(WOContext context) { super(context); }
	public boolean synchronizesVariablesWithBindings() { return false; }
	
	
	// Inputs:
	private Boolean _use24HourTime;
	private Number _minuteOfDay;
	private Boolean _editMode;
	
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_thisElementCount = _incrementedElementCount();
		
		_editMode       = null;
		_minuteOfDay    = null;
		_use24HourTime  = null;
		
		_initFromMinuteOfDay( minuteOfDay(), use24HourTime() );
		
		// The element ID is captured here and again in takeValuesFromRequest, so
		// uniqueAmPmRadioButtonName gives each instance on a page its own radio group name.
		_elementId = aContext.elementID();
		super.appendToResponse(aResponse, aContext);
	}
	
	
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_elementId = aContext.elementID();
		
		// Outside edit mode the superclass is never called, so submitted values are ignored and
		// the binding stays untouched.
		if ( editMode() ) {
			super.takeValuesFromRequest(aRequest, aContext);
			Number value = _minuteOfDayFromHourAndMinute( selectedHour, selectedMinute, use24HourTime(), isAM );
			setValueForBinding( value, "minuteOfDay" );
		}
	}
	
	
	/////////////////////////////////
	//	Accessors
	/////////////////////////////////
	
	public boolean use24HourTime() {
		if ( _use24HourTime == null ) {
			_use24HourTime = (Boolean) valueForBinding( "use24HourTime" );
			if ( _use24HourTime == null ) _use24HourTime = Boolean.FALSE;
		}
		return _use24HourTime.booleanValue();
	}
	
	
	public Number minuteOfDay() {
		// No default is set, so a null binding is read again on every call; _initFromMinuteOfDay
		// then treats null as midnight.
		if ( _minuteOfDay == null )
			_minuteOfDay = (Number) valueForBinding( "minuteOfDay" );
		
		return _minuteOfDay;
	}
	
	
	public boolean editMode() {
		if ( _editMode == null ) {
			_editMode = (Boolean) valueForBinding( "editMode" );
			if ( _editMode == null ) _editMode = Boolean.TRUE;
		}
		return _editMode.booleanValue();
	}
	
	
	public NSArray hours() { return ( use24HourTime() ? _hours24 : _hours12 ); }
	
	
	private NSArray _hours12 =
	new NSArray( new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" } );
	
	
	private NSArray _hours24 =
	new NSArray( new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" } );
	
	public NSArray minutes =
	new NSArray( new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" } );
	
	
	public String selectedHour = "";
	
	public String selectedMinute = "";
	
	/**
	 * Holds 1 for AM and 0 for PM; in the conversion below, any value other than 1, including
	 * null, counts as PM.
	 */
	public Number isAM;
	
	
	public String uniqueAmPmRadioButtonName() { return "am_pm_radio_" + _elementId; }
	
	
	/**
	 * Example in 12-hour mode: "12", "30" with isAM 1 gives 0*60+30 = 30, and "3", "15" as PM
	 * gives 15*60+15 = 915; empty hour or minute counts as 0.
	 */
	private static Integer _minuteOfDayFromHourAndMinute( String hour, String minute, boolean use24HourTime, Number isAM ) {
		int hourInt = 0;
		if ( !MDSUtils.isEmptyOrNullString( hour ) )
			hourInt = Integer.parseInt( hour );
		
		if ( !use24HourTime ) {
			// 12 AM is midnight; PM hours other than 12 are shifted by 12.
			if ( hourInt == 12 && ( new Integer(1) ).equals( isAM ) )
				hourInt = 0;
			else if ( !( new Integer(1) ).equals( isAM ) && hourInt != 12 )
				hourInt += 12;
		}
		
		int minuteInt = 0;
		if ( !MDSUtils.isEmptyOrNullString( minute ) )
			minuteInt = Integer.parseInt( minute );
		
		return new Integer( ( hourInt * 60 ) + minuteInt );
	}
	
	
	/**
	 * Example in 12-hour mode: 915 gives hour 15, shown as 3 PM with minute 15, and 0 gives 12 AM;
	 * 1440 gives hour 24, which becomes 12 with isAM set back to 1.
	 */
	private void _initFromMinuteOfDay( Number minuteOfDayInteger, boolean use24HourTime ) {
		int minuteCount = 0;
		if ( minuteOfDayInteger != null )
			minuteCount = minuteOfDayInteger.intValue();
		
		int hour = minuteCount / 60;
		if ( !use24HourTime ) {
			if ( hour >= 12 ) {
				isAM = new Integer(0);
				if ( hour > 12 ) {
					hour -= 12;
					if (  hour == 12 ) isAM = new Integer(1);
				}
			}
			else {
				isAM = new Integer(1);
				// Hour 0 is shown as 12 in 12-hour mode, since the hour list runs from 1 to 12.
				if ( hour < 1 && ( new Integer(1) ).equals( isAM ) ) hour = 12;
			}
		}
		
		int minute = minuteCount % 60;
		// Round down to a 5 minute increment to match the selectable minutes.
		minute = ( minute / 5 ) * 5;
		
		selectedHour = Integer.toString( hour );
		
		selectedMinute = Integer.toString( minute );
		// Pads single digits so the value matches the "00" and "05" entries in minutes.
		if ( minute < 10 )  selectedMinute = "0" + selectedMinute;
	}
	
	private String _elementId;
	private static int _elementCount = 0;
	private int _thisElementCount;
	
	
	/**
	 * Synchronized because the static counter is shared by every instance across concurrent
	 * requests; it wraps to 0 at Integer.MAX_VALUE instead of overflowing.
	 */
	private static synchronized int _incrementedElementCount() {
		_elementCount += 1;
		if ( _elementCount == Integer.MAX_VALUE ) _elementCount = 0;
		return _elementCount;
	}
	
}
