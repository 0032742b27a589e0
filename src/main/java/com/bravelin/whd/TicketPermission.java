/*
 * Checks a ticket's required fields for the current user by calling Permission's four-argument
 * check, passing null as the second argument.
 */
package com.bravelin.whd;

import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;

public class TicketPermission extends Permission {
	public void validateRequiredFields(
			HelpdeskUser currentUser, 
			EOEnterpriseObject aJobTicket, 
			NSDictionary translationDict)
	throws Permission.RequiredAttributeNotProvidedException
	{
		super.validateRequiredFields(currentUser,null, aJobTicket, translationDict);
	}
}
