/*
 * Edits a days-of-week selection held as an integer bitfield binding, where bit 0 is Sunday and
 * bit 6 is Saturday. Rendering decodes the binding into a cached list of seven DayOfWeek rows. On
 * form submission the framework writes into those same rows, and the selections are then
 * re-encoded and pushed back to the parent through the binding. Bindings are not synchronized
 * automatically, so the parent sees the new value only through that explicit push.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class WeekSchedule extends com.webobjects.appserver.WOComponent {

	private Logger _logger = LoggerUtils.getLogger(WeekSchedule.class);
	/**
	 * In this encoding 62 is binary 0111110, which is bits 1 to 5, Monday through Friday. 65 is
	 * binary 1000001, which is bits 0 and 6, Sunday and Saturday.
	 */
	public static final int WEEK_DAYS = 62;
	public static final int WEEK_ENDS = 65;
	public static final String _DAYS_OF_WEEK_BITFIELD_KEY = "daysOfWeekBitfield";

	private boolean _didAppendToResponse = false;
	private WOContext _lastContext;
	public DayOfWeek aDayOfWeek;
	public boolean viewMode;

	public WeekSchedule(WOContext context) {
		super(context);
		_lastContext = context;
	}

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_logger.debug("WeekSchedule.takeValuesFromRequest: _wasFormSubmitted = " + aContext._wasFormSubmitted() + ", _wasActionInvoked = " + aContext._wasActionInvoked());
		super.takeValuesFromRequest(aRequest, aContext);
		// This runs after super so that the rows already carry the submitted selections before
		// they are re-encoded.
		_setComponentBindingsFromLocalBindings();
		_didAppendToResponse = false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("In WeekSchedule.appendToResponse()...");
		// The caches are cleared before rendering so each render rereads the bindings. The list
		// built during this render is then the one the next request fills in.
		_editMode = null;
		_daysOfWeekBitfield = null;
		_daysOfWeek = null;
		super.appendToResponse(aResponse, aContext);
		_didAppendToResponse = true;
		_lastContext = aContext;
	}

	public class DayOfWeek {

		public String name;
		public boolean isSelected;

		public DayOfWeek(String aName, boolean selection) {
			super();
			this.name = aName;
			this.isSelected = selection;
		}

	}

	public NSArray daysOfWeek() {
		if (_daysOfWeek == null) {
			int daysBitfield = daysOfWeekBitfield().intValue();
			_daysOfWeek = new NSArray(new DayOfWeek[]{
					new DayOfWeek("Su", ((daysBitfield & (1 << 0)) != 0)),
					new DayOfWeek("M", ((daysBitfield & (1 << 1)) != 0)),
					new DayOfWeek("Tu", ((daysBitfield & (1 << 2)) != 0)),
					new DayOfWeek("W", ((daysBitfield & (1 << 3)) != 0)),
					new DayOfWeek("Th", ((daysBitfield & (1 << 4)) != 0)),
					new DayOfWeek("F", ((daysBitfield & (1 << 5)) != 0)),
					new DayOfWeek("Sa", ((daysBitfield & (1 << 6)) != 0))});
		}
		return _daysOfWeek;
	}
	private  NSArray _daysOfWeek;

	public Number daysOfWeekBitfield() {
		if (_daysOfWeekBitfield == null) {
			_daysOfWeekBitfield = (Number)valueForBinding(_DAYS_OF_WEEK_BITFIELD_KEY);
			if (_daysOfWeekBitfield == null) {
				_daysOfWeekBitfield = new Integer(0);
			}
		}
		return _daysOfWeekBitfield;
	}
	private Number _daysOfWeekBitfield;

	/**
	 * Each selected row sets the bit at its index. For example, Monday and Wednesday selected give
	 * 2 | 8 = 10.
	 */
	private void _setComponentBindingsFromLocalBindings() {
		int daysBitfield = 0;
		for (int i = 0; i < daysOfWeek().count(); i++) {
			DayOfWeek aDayOfWeek = (DayOfWeek)daysOfWeek().objectAtIndex(i);
			if (aDayOfWeek.isSelected) {
				daysBitfield |= (1 << i);
			}
		}
		setValueForBinding(new Integer(daysBitfield), _DAYS_OF_WEEK_BITFIELD_KEY);
	}

	Boolean _editMode = null;

	/**
	 * The editMode binding must yield a non-null Boolean because it is unboxed. The value stays
	 * cached until the next render.
	 */
	public boolean viewMode() {
		if (_editMode == null) {
			_editMode = (Boolean)valueForBinding(_EDIT_MODE_KEY);
		}
		if (_editMode.booleanValue()) {
			return false;
		}
		return true;
	}

	public static final String _EDIT_MODE_KEY = "editMode";

}
