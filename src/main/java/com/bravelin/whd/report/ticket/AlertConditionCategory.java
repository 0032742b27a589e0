/*
 * Builds the Alert Condition report category from fixed values rather than a fetch. It makes four
 * items: first a 'No Alert' item for tickets with no condition, then one item for each condition
 * type 1 to 3. Each item gets its own qualifier and an id made of the category id and the type
 * number.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Condition;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;

/**
 * Implementation of alert conditions.
 */
public class AlertConditionCategory extends AbstractCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	
	///////////////////////////////////////
	//////////  Initialization ////////////
	///////////////////////////////////////
	
	public AlertConditionCategory() {
	}

	public AlertConditionCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}
	
	/**
	 * The human-readable name for this categories type. 
	 */
	public String name() {
		return "Alert Condition";
	}

	/**
	 * Unique identifier for category.
	 */
	public int categoryId() {
		return 110;
	}

	public int sqlFetchPriority() {
		return 0;
	}
	

	
	
	/**
	 * Needs a report set first, through the constructor or init; otherwise it throws.
	 */
	protected NSArray createCategoryItems() {
		Report report = this.report();
		if (report == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category "+ this);
		}
		NSMutableArray conditionItems = new NSMutableArray(); 

		// Add an item for null value
		conditionItems.addObject(
			new CategoryItem(
						report, this, null, 
						"No Alert",
						EOQualifier.qualifierWithQualifierFormat(
								"condition = nil", null
						),
						this.categoryId()+"_"+ new Integer(-1)
			)
		);
		
		Integer condType;
		String condTypeName;
		EOQualifier qual;
		// Each type number is written straight into the qualifier format, and the Integer itself
		// becomes the item's object. For example, cT = 2 gives 'condition.conditionType = 2' and
		// the id '110_2'.
		for (int cT = 1; cT <= 3; cT++) {
				condType = new Integer(cT);
				condTypeName = Condition.labelForConditionType(condType);
				qual = EOQualifier.qualifierWithQualifierFormat(
						"condition.conditionType = "+ condType , null
				);
				conditionItems.addObject(
						new CategoryItem(
									report, this, condType,
									condTypeName,
									qual,
									this.categoryId()+"_"+ condType
									
						)
				);
		} // loop on condType
		
		return conditionItems;
	}
}
