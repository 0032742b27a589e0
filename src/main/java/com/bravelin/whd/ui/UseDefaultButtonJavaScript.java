package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Component that supplies the JavaScript for a form's default button.
 */
public class UseDefaultButtonJavaScript extends WOComponent
{

/**
 * Constructor
 * @param aContext
 */
	public UseDefaultButtonJavaScript(WOContext aContext) {
		super(aContext);
	}
}
