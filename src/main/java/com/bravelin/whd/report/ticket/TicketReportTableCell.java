/*
 * Holds one cell of a ticket report table, keyed by up to four category items (repeat, group,
 * major, minor), together with the objects and statistics assigned to it. Cells come from one of
 * two factory methods, and totals cells also keep the cells they sum. preQualifier and
 * postQualifier split the cell's items by sqlFetchPriority: items with a nonzero priority form a
 * qualifier for fetching, and items with zero form one applied to objects already in memory. label
 * and toString join the non-null items, broadest level first.
 */
package com.bravelin.whd.report.ticket;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class TicketReportTableCell {

    /**
     * Any of the four may be null; null items are skipped by both qualifier builders and by
     * categoryItems().
     */
    public CategoryItem repeatCategoryItem,groupCategoryItem,majorCategoryItem,minorCategoryItem;
    public boolean isTotalsCell;

    public NSArray contributingCells;   // only if isTotalsCell = true
    public NSArray objects;
    /**
     * Declared as the interface, but TicketReportTableHtml casts it to TicketStatistics, so any
     * cell rendered there must hold that type.
     */
    public CategoryResultsStatistics statistics;


    public TicketReportTableCell() {
    }


    /**
     * Used for totals row/col.
     */
    public static TicketReportTableCell createTotalsCell(CategoryItem repeatCatItem,CategoryItem groupCatItem,CategoryItem majorCatItem,
                                                            CategoryItem minorCatItem,NSArray contributingCells) {

        TicketReportTableCell newCell;

        newCell = new TicketReportTableCell();

        newCell.repeatCategoryItem = repeatCatItem;
        newCell.groupCategoryItem = groupCatItem;
        newCell.majorCategoryItem = majorCatItem;
        newCell.minorCategoryItem = minorCatItem;

        newCell.isTotalsCell = true;
        // The array is stored as passed rather than copied, so later changes to it show through
        // this cell.
        newCell.contributingCells = contributingCells;

        return newCell;
    }


    public static TicketReportTableCell createCell(CategoryItem repeatCatItem,CategoryItem groupCatItem,CategoryItem majorCatItem,
                                                                                                                CategoryItem minorCatItem)
    {
        TicketReportTableCell newCell;

        newCell = new TicketReportTableCell();

        newCell.repeatCategoryItem = repeatCatItem;
        newCell.groupCategoryItem = groupCatItem;
        newCell.majorCategoryItem = majorCatItem;
        newCell.minorCategoryItem = minorCatItem;

        // contributingCells stays null for an ordinary cell.
        newCell.isTotalsCell = false;

        return newCell;

    }


    public EOQualifier preQualifier() {

        NSMutableArray qualifiers;
        // Ordered minor to repeat, which fixes the order of the AND terms; null slots are skipped
        // below.
        CategoryItem catItems[] = { minorCategoryItem,majorCategoryItem,groupCategoryItem,repeatCategoryItem };

        qualifiers = new NSMutableArray();

        for (int i=0; i<catItems.length; i++) {
            if (catItems[i] != null) {
                CategoryItem catItem = catItems[i];
                // A nonzero priority marks a category that can be qualified at fetch time; week
                // and year categories return 2 and so land here.
                if ( catItem.category().sqlFetchPriority() != 0 )
                    qualifiers.addObject(catItem.qualifier());
            }
        }

        return new EOAndQualifier(qualifiers);
    }


	/**
     * Returns a qualifier consisting of statistics categories only, (i.e., categories whose sqlFetchPriority
	 * is 0).  Think of these as 'in-memory' categories, since the qualifier can only be applied to a set of
	 * objects already stored in memory.
	 */
	public EOQualifier postQualifier() {

		NSMutableArray qualifiers = new NSMutableArray();
		CategoryItem[] catItems = { minorCategoryItem, majorCategoryItem, groupCategoryItem, repeatCategoryItem };

		for (int i=0; i < catItems.length; i++) {

			if (catItems[i] != null) {
				CategoryItem catItem = catItems[i];
				// This is the exact complement of the test in preQualifier, so each non-null item
				// falls into exactly one of the two qualifiers.
				if ( catItem.category().sqlFetchPriority() == 0 )
					qualifiers.addObject(catItem.qualifier());
			}

		} // end for i

		return new EOAndQualifier(qualifiers);
	}


    public void computeStatistics() {

    }


    /*=============== Useful Accessors ================*/

    public String toString() { return label(); }

    /**
     * Returns array of non-null category items belonging to this Cell.
     */
    public NSArray categoryItems() {

        NSMutableArray result = new NSMutableArray();
        // Ordered repeat to minor, the reverse of the qualifier order, so the label reads from the
        // broadest level down.
        CategoryItem[] catItems = { repeatCategoryItem, groupCategoryItem, majorCategoryItem, minorCategoryItem };
    
        for (int i=0; i < catItems.length; i++) {

            if ( catItems[i] != null ) result.addObject(catItems[i]);
        }

        return result;
    }


    public String label() {
        // Each item is rendered through its own toString; for example, items A and B give "A, B",
        // and a cell with no items gives an empty string.
        return categoryItems().componentsJoinedByString(", ");
    }

}
