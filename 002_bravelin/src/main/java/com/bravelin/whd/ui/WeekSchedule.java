/*
 * Expands the bound daysOfWeekBitfield into seven DayOfWeek objects for the template, then packs
 * the objects' flags back into the binding after a form submission. appendToResponse clears the
 * cached editMode, bitfield and day array so that the render rebuilds them from the current
 * bindings. On the next request, takeValuesFromRequest first lets the template write checkbox
 * values into the objects built during that render, and then writes the packed value back.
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
 * Lets the user pick days of the week. The selection is kept in the
 * daysOfWeekBitfield binding, bit 0 being Sunday and bit 6 Saturday.
 */
public class WeekSchedule extends WOComponent {

	private Logger _logger = LoggerUtils.getLogger(WeekSchedule.class);

	/**
	 * 62 is 2+4+8+16+32, bits 1 to 5; 65 is 1+64, bits 0 and 6.
	 */
	public static final int WEEK_DAYS = 62;   /* Mon-Fri */
	public static final int WEEK_ENDS = 65;   /* Sunday and Saturday*/

	private boolean _didAppendToResponse = false;
    private WOContext _lastContext;


    public static final String _DAYS_OF_WEEK_BITFIELD_KEY = "daysOfWeekBitfield";
	public static final String _EDIT_MODE_KEY = "editMode";

	public WeekSchedule(WOContext context) {
        super(context);
        _lastContext = context;
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		_logger.debug("WeekSchedule.takeValuesFromRequest: _wasFormSubmitted = " + aContext._wasFormSubmitted() +
							", _wasActionInvoked = " + aContext._wasActionInvoked());
		// Runs first so that the checkbox values are stored in the DayOfWeek flags before they are
		// packed.
		super.takeValuesFromRequest(aRequest, aContext);
		_setComponentBindingsFromLocalBindings();
		_didAppendToResponse = false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_logger.debug("In WeekSchedule.appendToResponse()...");
		// Drops the cached values so that a change made to the bindings by an action shows up in
		// this render.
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

		public DayOfWeek(String name, boolean isSelected) {
			this.name = name;
			this.isSelected = isSelected;
		}
	}

	public DayOfWeek aDayOfWeek;
	public boolean viewMode;

    private NSArray _daysOfWeek;

	private Number _daysOfWeekBitfield;

	public NSArray daysOfWeek() {
		if (_daysOfWeek == null) {
			// Example: 62 marks M through F as selected and leaves Su and Sa clear.
			int daysBitfield = daysOfWeekBitfield().intValue();
			_daysOfWeek = new NSArray(new DayOfWeek[] {
				new DayOfWeek("Su", (daysBitfield & (1 << 0)) != 0),
				new DayOfWeek("M",  (daysBitfield & (1 << 1)) != 0),
				new DayOfWeek("Tu", (daysBitfield & (1 << 2)) != 0),
				new DayOfWeek("W",  (daysBitfield & (1 << 3)) != 0),
				new DayOfWeek("Th", (daysBitfield & (1 << 4)) != 0),
				new DayOfWeek("F",  (daysBitfield & (1 << 5)) != 0),
				new DayOfWeek("Sa", (daysBitfield & (1 << 6)) != 0)
			});
		}
		return _daysOfWeek;
	}

	public Number daysOfWeekBitfield() {
		if (_daysOfWeekBitfield == null) {
			_daysOfWeekBitfield = (Number) valueForBinding(_DAYS_OF_WEEK_BITFIELD_KEY);
			// An unbound or null binding means that no days are selected.
			if (_daysOfWeekBitfield == null) {
				_daysOfWeekBitfield = new Integer(0);
			}
		}
		return _daysOfWeekBitfield;
	}


	/**
	 * Array index i matches bit i because the array runs from Sunday to Saturday; for example, Su
	 * and Sa checked gives 1|64 = 65, the same as WEEK_ENDS.
	 */
	private void _setComponentBindingsFromLocalBindings() {
		int daysBitfield = 0;
		for (int i = 0; i < daysOfWeek().count(); i++) {
			DayOfWeek day = (DayOfWeek) daysOfWeek().objectAtIndex(i);
			if (day.isSelected)
				daysBitfield |= (1 << i);
		}
		setValueForBinding(new Integer(daysBitfield), _DAYS_OF_WEEK_BITFIELD_KEY);
	}




	Boolean _editMode = null;

	/**
	 * Returns the inverse of the editMode binding, which is read once and kept until the next
	 * appendToResponse.
	 */
	public boolean viewMode() {
		if (_editMode == null) {
			_editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
		}

		if (_editMode) {
			return false;
		} else {
			return true;
		}
    }

}
