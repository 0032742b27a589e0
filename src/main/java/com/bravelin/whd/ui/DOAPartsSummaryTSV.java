/*
 * WebObjects component holding DOA part summary items, a title and a current item, with a fixed
 * filename.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

public class DOAPartsSummaryTSV extends TSVComponent
{
	public NSArray doaPartSummaryItems;
	public String title;
	public BillingReport.PartSummaryItem aPartSummaryItem;

	public DOAPartsSummaryTSV(WOContext context) {
		super(context);

		// Each instance passes this same constant filename to the inherited setter.
		setFilename("WHD_DOAParts.tsv");
	}
}
