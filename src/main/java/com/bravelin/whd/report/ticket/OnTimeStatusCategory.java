/*
 * Splits tickets into two fixed items, "Past-Due" and "On-Time", by their isPastDue boolean. The
 * items are built in memory from constant qualifiers rather than fetched from the database.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class OnTimeStatusCategory extends AbstractCategory {

	public OnTimeStatusCategory() {super();}
	public OnTimeStatusCategory(Report r, HelpdeskUser currentUser) {
		super(r, currentUser);
	}

	
	// Concrete methods.
	// ----------------------------------------------------------------------
	public int categoryId() {
		return 138;
	}
	protected NSArray createCategoryItems() {
		Report r = report();
		// The report is required because each CategoryItem is built with it; without one, the
		// method fails immediately with an explanatory message.
		if (r == null) {
			throw new RuntimeException(	"INTERNAL ERROR: Attempt to create categoryItems " + 
										"without setting report for category " + this);
		}
	    NSMutableArray result = new NSMutableArray();
	    // The %@ placeholder is bound to Boolean.TRUE. The item's key is the id plus a suffix, for
	    // example "138_true".
	    EOQualifier q = EOQualifier.qualifierWithQualifierFormat("isPastDue = %@", new NSArray(Boolean.TRUE));
	    CategoryItem item = new CategoryItem(r, this, Boolean.TRUE, "Past-Due", q, categoryId() + "_true"); 
		result.addObject(item);
		// Uses the same format with FALSE, so the two items together cover tickets whose isPastDue
		// is true or false.
		q = EOQualifier.qualifierWithQualifierFormat("isPastDue = %@", new NSArray(Boolean.FALSE));
	    item = new CategoryItem(r, this, Boolean.FALSE, "On-Time", q, categoryId() + "_false"); 
		result.addObject(item);
		return result;
	}

	public int sqlFetchPriority() {return 0;}
	public String name() {return "On-Time Status";}
    
}
