/*
 * Builds the report category items that group tickets by tech group level. It scans every tech
 * group of the report's subscriber for the highest visible numbered level. It then makes a "No
 * Tech Group" item, one item for each level from 1 up to that maximum, and two flag-based items
 * for Manager and Lead Tech. Each item carries an EOQualifier that the results builder uses to
 * select tickets, and an id built from the category id. report() must be set before
 * createCategoryItems runs.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Iterator;

public class TechGroupLevelCategory extends AbstractCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	public TechGroupLevelCategory() {
		super();
	}

	public TechGroupLevelCategory(Report report, HelpdeskUser currentUser) {
		super(report, currentUser);
	}

	public String name() {
		return "Tech Group Level";
	}


	public int categoryId() {
		return 114;
	}

	/**
	 * A nonzero priority makes TicketCategoryResultsBuilder put this category's item qualifiers
	 * into the SQL fetch instead of filtering the tickets in memory afterwards.
	 */
	public int sqlFetchPriority() { return 2; }

	/**
	 * Creates the category items for this category based on report info.
	 * @return The constructed category items.
	 */
	protected NSArray createCategoryItems() {
		Report rep = report();
		// Items are built from the report's subscriber and editing context, so a category with no
		// report cannot produce any.
		if (rep == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category " + this);
		}
		// Stays 0 when no visible level is numbered above 0; then only the "No Tech Group",
		// Manager and Lead Tech items are made.
		int maxTechGroupLevel = 0;
		for (Iterator<TechGroup> techGroupsIter = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
				rep.editingContext(), "TechGroup",
				"TechGroups",
				new NSDictionary(rep.subscriberId(),
						"subscriberId")).iterator();
						techGroupsIter.hasNext(); ) {
			TechGroup tg = techGroupsIter.next();
			for (Iterator<TechGroupLevel> levelsIter = tg.techGroupLevels().iterator();
			levelsIter.hasNext(); ) {
				TechGroupLevel level = levelsIter.next();
				// Hidden levels and levels without a number never raise the maximum. For example,
				// visible levels 1 and 3 plus a hidden level 5 give a maximum of 3, so Levels 1, 2
				// and 3 are all created, even though no group uses level 2.
				if (!level.isHidden() && (level.level() != null) && (level.level().intValue() > maxTechGroupLevel)) {
					maxTechGroupLevel = level.level().intValue();
				}
			}
		}
		NSMutableArray categoryItems = new NSMutableArray();
		for (int levelNum = 0; levelNum <= maxTechGroupLevel; ++levelNum) {
			String itemName = (levelNum == 0) ? "No Tech Group" : ("Level " + levelNum);
			EOQualifier itemQual;
			if (levelNum == 0) {
				// Level 0 stands for tickets with no tech group level at all, so it is matched
				// with a nil test rather than a level number.
				itemQual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel = nil", null);
			} else {
				itemQual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.level = " + levelNum, null);
			}
			// The item id is the category id, an underscore and the level number, e.g. "114_2" for
			// Level 2.
			categoryItems.addObject(new CategoryItem(rep, this, new Integer(levelNum), itemName, itemQual, categoryId() + "_" + levelNum));
		}

		// Manager and Lead Tech match on flags of the level rather than its number, so a ticket
		// whose level has a number and a flag can fall in both a numbered item and one of these.
		EOQualifier mgrQual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.managerLevel = 1", null);
		categoryItems.addObject(new CategoryItem(rep, this, new Integer(TechGroupLevel.MANAGER_LEVEL), "Manager", mgrQual, categoryId() + "_" + TechGroupLevel.MANAGER_LEVEL));

		EOQualifier ltQual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.leadTechLevel = 1", null);
		categoryItems.addObject(new CategoryItem(rep, this, new Integer(TechGroupLevel.LEAD_TECH_LEVEL), "Lead Tech", ltQual, categoryId() + "_" + TechGroupLevel.LEAD_TECH_LEVEL));
		return categoryItems;
	}

}
