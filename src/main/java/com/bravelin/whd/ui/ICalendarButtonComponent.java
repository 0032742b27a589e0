/*
 * WebObjects button that is disabled by a true "disabled" binding, or when no calendar type id or
 * enterprise object is available.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

public class ICalendarButtonComponent extends ICalendarComponent {
    public ICalendarButtonComponent(WOContext context) {
        super(context);
    }
	
	public boolean disabled() {
		Boolean binding = (Boolean) valueForBinding("disabled");
		if (binding != null && binding.booleanValue()) {
			return true;
		} else {
			// An unbound or false binding reaches here, so either missing value still disables it.
			return calendarTypeId() == null || enterpriseObject() == null;
		}
	}
}
