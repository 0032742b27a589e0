package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Convenience UI component for choosing time zones to use in pop-up menus.
 * This component works in terms of the time zone ID strings.
 * IDs returned by TimeZone.getAvailableIDs() that start with "US/" or "SystemV/" are skipped.
 * <P>
 * You must set the selection binding "id" to the time zone identifier of the selected timezone.
 */

public class TimeZonePicker extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(TimeZonePicker.class);

    public static final String _TIME_ZONE_ID_KEY = "id";
	
	public TimeZoneDescriptor aTimeZoneDescriptor;
	public TimeZoneDescriptor selectedTimeZoneDescriptor;
	
    public TimeZonePicker(WOContext context) {
        super(context);
    }
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Looked up on every render, so the pop-up reflects the current id binding.
		selectedTimeZoneDescriptor = (TimeZoneDescriptor) _timeZoneDescriptorsKeyedByID().objectForKey(valueForBinding(_TIME_ZONE_ID_KEY));//sets to null if the id we get back isn't found.  That's OK.
		super.appendToResponse(aResponse, aContext);
	}
	
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
		// Runs after the form values are taken, pushing the chosen ID back to the binding; with no
		// selection, null is written.
		setValueForBinding(selectedTimeZoneDescriptor == null ? null : selectedTimeZoneDescriptor.tz.getID(), _TIME_ZONE_ID_KEY);
    }
	
	
    //**************************
    //* Internal TimeZoneDescriptor Class *//
    //**************************	
	public static class TimeZoneDescriptor {
		public TimeZone tz;
		public TimeZoneDescriptor(TimeZone tz) {
			this.tz = tz;
		}
		public String name() {
			// Uses the raw offset, so daylight saving is not shown. For example, -12600000 ms
			// gives -210 min, hour -3 and min 30, which prints "(GMT-3:30)".
			int minOffset = tz.getRawOffset()/60000;//convert ms into min
			int hour = minOffset / 60;
			int min = Math.abs(minOffset % 60);
			return "(GMT" + (hour >= 0 ? "+" : "") + hour + ":" + (min < 10 ? "0":"")+min + ") " +
				tz.getID().replaceAll("_", " ");
		}
		public String toString() {
			return (tz == null) ? "null" : name();
		}
	}

	
	
	private static NSDictionary _timeZoneDescriptorsKeyedByID;
	/**
	 * Built once on first use and shared by all instances. Entries are keyed by the ID of the zone
	 * that TimeZone.getTimeZone returns.
	 */
	private static NSDictionary _timeZoneDescriptorsKeyedByID() {
		if( _timeZoneDescriptorsKeyedByID == null ) {					
			NSMutableDictionary timeZoneDescriptorsKeyedByID = new NSMutableDictionary();
			NSMutableArray timeZoneDescriptors = new NSMutableArray();
			String[] ids = TimeZone.getAvailableIDs();
			for(String id : ids) {
				if( ! id.startsWith("US/") && ! id.startsWith("SystemV/")) {//skip these alias IDs
					TimeZone aZone = TimeZone.getTimeZone(id);
					timeZoneDescriptorsKeyedByID.setObjectForKey(new TimeZoneDescriptor(aZone),aZone.getID());
				}
			}
			_timeZoneDescriptorsKeyedByID = timeZoneDescriptorsKeyedByID;
		}
		return _timeZoneDescriptorsKeyedByID;
	}
	
	private static NSArray _timeZoneDescriptors;
	/**
	 * Sorted by raw offset, then by ID, and cached for all instances. The key paths call
	 * getRawOffset and getID on each descriptor's tz.
	 */
	public NSArray timeZoneDescriptors() {
		if( _timeZoneDescriptors == null ) {
			NSMutableArray sortOrderings = new NSMutableArray();
			sortOrderings.addObject( new EOSortOrdering("tz.getRawOffset", EOSortOrdering.CompareAscending) );
			sortOrderings.addObject( new EOSortOrdering("tz.getID", EOSortOrdering.CompareAscending) );
			_timeZoneDescriptors = EOSortOrdering.sortedArrayUsingKeyOrderArray( _timeZoneDescriptorsKeyedByID().allValues(), sortOrderings);
		}
		return _timeZoneDescriptors;
	}
	

}
