package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;

/**
 * A ColumnHeader with title and disabled bindings.
 *
 * @binding title
 * @binding disabled
 * 
 */
public class SubMenuButton extends ColumnHeader {
    /**
     * Hold the 'title' and 'disabled' values described above.
     */
    public String title;
    public boolean disabled;
    
    public SubMenuButton(WOContext context) {
        super(context);
    }
}
