/*
 * Filters a billing report by technician. It behaves as TechFilter does, except that its category
 * provider is a BillingReportTechCategory.
 */
package com.bravelin.whd.report.billing;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.report.ticket.CategoryProvider;
import com.bravelin.whd.report.ticket.TechFilter;

import java.io.Serializable;

public class BillingReportTechFilter extends TechFilter implements Serializable
{


	// ===========================================================================
	// Metadata
	// ===========================================================================
	private static final long serialVersionUID = 1L;

	public BillingReportTechFilter()
	{
	}


	public BillingReportTechFilter(Report report, HelpdeskUser currentUser)
	{
		super(report, currentUser);
	}


	public CategoryProvider createCategoryProvider()
	{

		// Created with the no-argument constructor, so no report or current user is passed to the
		// category here.
		return new BillingReportTechCategory();


	}

}
