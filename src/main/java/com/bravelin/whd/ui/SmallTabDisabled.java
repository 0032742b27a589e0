/*
 * WebObjects component holding a display string and left-end and right-end flags, each stored
 * unchanged by its setter.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class SmallTabDisabled extends WOComponent {

	public String displayText;
	public boolean isRightEnd;
	public boolean isLeftEnd;
	
	/**
	 * No field is set here, so both flags start false and the text null until a setter runs.
	 */
	public SmallTabDisabled(WOContext context) {
		super(context);
	}
	
	public void setDisplayText(String newDisplayText) {
		displayText = newDisplayText;
	}
	
	public void setIsLeftEnd(boolean newIsLeftEnd) {
		isLeftEnd = newIsLeftEnd;
	}

	public void setIsRightEnd(boolean newIsRightEnd) {
		isRightEnd = newIsRightEnd;
	}
	
}
