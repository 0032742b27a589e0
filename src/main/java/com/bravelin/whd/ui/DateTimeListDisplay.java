/*
 * Component for showing dates and times in a list. Bindings are pulled on demand, and a missing
 * empty-value text falls back to an empty string.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class DateTimeListDisplay extends WOComponent {
	
    /** Creates a new instance of DateTimeListDisplay */
    public DateTimeListDisplay(WOContext context) {
        super(context);
    }
	
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
    
    public String valueWhenEmpty()
    {
        String value=(String) valueForBinding("valueWhenEmpty");
        // An unbound or null binding gives "" rather than null, so templates can always render it.
        if(value==null)
            value="";
            
        return value;
    }

}
