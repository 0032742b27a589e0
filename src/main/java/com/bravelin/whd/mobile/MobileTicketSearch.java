/*
 * Mobile ticket search component that adds nothing to WOComponent's own behavior.
 */
package com.bravelin.whd.mobile;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class MobileTicketSearch extends WOComponent {

	public MobileTicketSearch(WOContext context) {
		super(context);
	}
}
