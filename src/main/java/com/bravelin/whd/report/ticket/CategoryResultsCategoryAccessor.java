/*
 * Reads the shape of a results tree four levels deep, following only the first child at each
 * level: root, then repeat, group and major containers, then an object container at the minor
 * level. At each step it stores the category items of the node's children and their labels, which
 * serve as headings. All the work happens once in the constructor. The constructor throws
 * NoItemsInCategoryException when any level has no children, so an accessor that was built has
 * every level filled.
 */
package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

// Gives access to the category items and titles of each level (repeat,
// group, major, minor) of a results tree, taken from the first container
// of each level.
public class CategoryResultsCategoryAccessor {
	
	private NSArray _repeatTitles, _groupTitles, _majorTitles, _minorTitles;
	private CategoryResultsSubcategoryContainer _rootContainer;
	private NSArray _repeatCategoryItems, _groupCategoryItems, _majorCategoryItems,
			_minorCategoryItems;
	
	private CategoryResultsSubcategoryContainer _firstRepeatContainer;
	private CategoryResultsSubcategoryContainer _firstGroupContainer;
	private CategoryResultsSubcategoryContainer _firstMajorContainer;
	private CategoryResultsObjectContainer _firstMinorContainer;
	
	public CategoryResultsCategoryAccessor(CategoryResultsContainer rootContainer) {
		super();
		// The root must be a subcategory container; any other subtype fails this cast.
		_rootContainer = (CategoryResultsSubcategoryContainer) rootContainer;
		this._initTitles();
	}
	
	/**
	 * Titles for the group, major and minor levels come only from the first container at the level
	 * above. They describe the whole level only when sibling containers have the same children.
	 */
	private void _initTitles() {
		NSArray repeatContainers, groupContainers, majorContainers, minorContainers;
		
		_repeatCategoryItems = this._categoryItemsForSubcategoriesInContainer(_rootContainer);
		_repeatTitles = _titlesForCategoryItems(_repeatCategoryItems);
		
		repeatContainers = _rootContainer.subCategoryContainers();
		if (repeatContainers.count() == 0)
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in repeat category.");
		_firstRepeatContainer = (CategoryResultsSubcategoryContainer) repeatContainers.objectAtIndex(0);
		_groupCategoryItems = this._categoryItemsForSubcategoriesInContainer(_firstRepeatContainer);
		_groupTitles = _titlesForCategoryItems(_groupCategoryItems);
		
		groupContainers = _firstRepeatContainer.subCategoryContainers();
		if (groupContainers.count() == 0)
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in group category.");
		_firstGroupContainer = (CategoryResultsSubcategoryContainer) groupContainers.objectAtIndex(0);
		_majorCategoryItems = this._categoryItemsForSubcategoriesInContainer(_firstGroupContainer);
		_majorTitles = _titlesForCategoryItems(_majorCategoryItems);
		
		majorContainers = _firstGroupContainer.subCategoryContainers();
		if (majorContainers.count() == 0)
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in major category.");
		_firstMajorContainer = (CategoryResultsSubcategoryContainer) majorContainers.objectAtIndex(0);
		
		_minorCategoryItems = this._categoryItemsForSubcategoriesInContainer(_firstMajorContainer);
		_minorTitles = _titlesForCategoryItems(_minorCategoryItems);
		
		minorContainers = _firstMajorContainer.subCategoryContainers();
		if (minorContainers.count() == 0)
			throw new TicketCategoryResultsBuilder.NoItemsInCategoryException("No items in minor category.");
		// Children at the fourth level are cast to object containers, so a tree with a further
		// subcategory level fails here.
		_firstMinorContainer = (CategoryResultsObjectContainer) 
				minorContainers.objectAtIndex(0);
	}
	
	public CategoryResultsSubcategoryContainer firstRepeatContainer() {
		return _firstRepeatContainer;
	}
	
	public CategoryResultsSubcategoryContainer firstGroupContainer() {
		return _firstGroupContainer;
	}
	
	public CategoryResultsSubcategoryContainer firstMajorContainer() {
		return _firstMajorContainer;
	}
	
	public CategoryResultsObjectContainer firstMinorContainer() {
		return _firstMinorContainer;
	}
	 
	/**
	 * Children that are null or have no category item are skipped, so the list can be shorter than
	 * the child count.
	 */
	private NSArray _categoryItemsForSubcategoriesInContainer(CategoryResultsSubcategoryContainer container) {
		CategoryResultsContainer subContainer;
		NSMutableArray catItems;
		Enumeration enumeration;
		
		catItems = new NSMutableArray();
		enumeration = container.subCategoryContainers().objectEnumerator();
		while (enumeration.hasMoreElements()) {
			subContainer = (CategoryResultsContainer) enumeration.nextElement();
			if (subContainer != null && subContainer.categoryItem() != null)
				catItems.addObject(subContainer.categoryItem());
		}
		return catItems;
	}
	
	// Labels of the items, followed by a "Total" title.
	private NSArray _titlesForCategoryItems(NSArray categoryItems) {
		NSArray labels;
		NSMutableArray labelsMutable;
		// valueForKey on the array collects each item's label in order; items labelled A and B
		// give [A, B, Total].
		labels = (NSArray) categoryItems.valueForKey("label");
		labelsMutable = labels.mutableClone();
		labelsMutable.addObject("Total");
		return labelsMutable;
	}
	
	public NSArray repeatTitles() {
		return _repeatTitles;
	}

	public NSArray groupTitles() {
		return _groupTitles;
	}

	public NSArray majorTitles() {
		return _majorTitles;
	}

	public NSArray minorTitles() {
		return _minorTitles;
	}

	public NSArray repeatCategoryItems() {
		return _repeatCategoryItems;
	}

	public NSArray groupCategoryItems() {
		return _groupCategoryItems;
	}

	public NSArray majorCategoryItems() {
		return _majorCategoryItems;
	}

	public NSArray minorCategoryItems() {
		return _minorCategoryItems;
	}

	/**
	 * Each title list ends with Total, so a count above one means the level has at least one
	 * labelled item.
	 */
	public boolean hasRepeats() {
		return _repeatTitles.count() > 1;
	}
	
	public boolean hasGroups() {
		return _groupTitles.count() > 1;
	}
	
	public boolean hasMajors() {
		return _majorTitles.count() > 1;
	}
	
	public boolean hasMinors() {
		return _minorTitles.count() > 1;
	}
}
