/*
 * Defines the "Technician" report category, with category id 104, which groups billing report
 * tickets by technician. Its items are fetched through a descriptor built from "Tech", "fullName",
 * "Technicians" and "clientTech". A shared qualifier provider gives every descriptor and object
 * the same qualifier, built once from the format "jobTicketId = jobTicketId". When the current
 * user is a Tech, only that user is offered as a category item object.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Tech;
import com.bravelin.whd.report.ticket.AbstractCategory;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class BillingReportTechCategory extends AbstractCategory  implements Serializable
{
	private static transient Logger _logger =
		LoggerUtils.getLogger(BillingReportTechCategory.class);
	private static final long serialVersionUID = 1L;
	private static transient EOQualifier _qual =
		EOQualifier.qualifierWithQualifierFormat("jobTicketId = jobTicketId", null);
	/**
	 * Ignores both of its arguments and hands back the single static qualifier above.
	 */
	private static transient AbstractCategory.CategoryItemQualifierProvider
	_dummyCategoryItemQualifierProvider =
		new AbstractCategory.CategoryItemQualifierProvider()
	{
		public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor aDescriptor,
				Object anObject)
		{
			return _qual;
		}
	};


	// ===========================================================================
	// Lifecycle
	// ===========================================================================

	public BillingReportTechCategory() {}

	public BillingReportTechCategory(Report report, HelpdeskUser currentUser) { super(report, currentUser); }


	// ===========================================================================
	// Metadata
	// ===========================================================================

	public String name() { return "Technician"; }

	public int categoryId() { return 104; }

	public int sqlFetchPriority() { return 2; }

	/**
	 * This tells us that only objects inside this array should be used.
	 */
	protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user)
	{
		// Stays null unless the user is a Tech; a Tech user gets a one-element array that holds
		// only that user.
		NSArray groupedObjects = null;
		if (user instanceof Tech)
		{
			groupedObjects = new NSArray(user);
		}
		_logger.debug("TechCategory.categoryItemObjectsLockedToUser():"
				+ " user: " + user
				+ " objects: " + groupedObjects);
		return groupedObjects;
	}


	// ===========================================================================
	// Create
	// ===========================================================================


	protected NSArray createCategoryItems()
	{

		// The fetch uses the shared provider, so every category item gets the same qualifier
		// rather than one built for each technician.
		return fetchCategoryItemsForFetchDescriptor(new AbstractCategory.CategoryItemFetchDescriptor(
					"Tech",
					"fullName",
					"Technicians",
					"clientTech"
			),
			true,
			null,
			_dummyCategoryItemQualifierProvider);
	}


}
