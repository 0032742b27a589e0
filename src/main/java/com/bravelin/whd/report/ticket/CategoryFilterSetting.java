/*
 * Holds one report's filter on a category: which category items are chosen, whether they are
 * included or excluded, and whether the current user's own items are added. Only item ids are
 * stored, and selectedCategoryItems maps them back to the provider's current items on each call.
 * init passes the report and user to the provider; _currentUser is transient, so it is not kept
 * when the setting is serialized. The resolved items feed isObjectAccepted, which tests objects in
 * memory, and qualifier, which builds a query from the items' qualifiers.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class CategoryFilterSetting implements Serializable {
	
	static private transient Logger _logger = LoggerUtils.getLogger(CategoryFilterSetting.class);
	
	/**
	 * Codes for the user-options choice, compared with equals, so only an Integer of the same
	 * value matches one of them.
	 */
	static private transient Number
	USER_OPTIONS_NONE = new Integer(1),
	USER_OPTIONS_FILTERED = new Integer(2),
	USER_OPTIONS_ALL = new Integer(3);

	static private final long serialVersionUID = 1L;
	
	/**
	 * While this or its category is null, selectedCategoryItems returns an empty array and the
	 * locked-user items are not added.
	 */
	private CategoryFilterProvider _provider;
	private boolean _isLockedToUser;
	private boolean _isInclusiveFilter = true;
	/**
	 * Ids rather than CategoryItem objects, so the selection can be resolved again against freshly
	 * built items.
	 */
	private NSArray _selectedCategoryItemIds;
	private transient HelpdeskUser _currentUser;
	private Number _userOptionsSetting = USER_OPTIONS_NONE;
	private boolean _isInitialized = false;
	
	public void setProvider(CategoryFilterProvider provider) {
		_provider = provider;
	}
	
	public CategoryFilterProvider provider() {
		return _provider;
	}
	
	public void init(Report report, HelpdeskUser currentUser) {
		_currentUser = currentUser;
		CategoryFilterProvider p;
		p = provider();
		if (p != null) 
			p.init(report, currentUser);
		_isInitialized = true;
	}

	/**
	 * A stored true flag only takes effect when a provider exists and allows locking to the user.
	 */
	public boolean isLockedToUser() {
		return (provider() != null) && provider().allowsLockingToUser()
				&& _isLockedToUser;
	}
	public void setIsLockedToUser(boolean isLockedToUser) {
		_isLockedToUser = isLockedToUser;
	}
	
	public Number userOptionsSetting() {
		// A null setting reads as USER_OPTIONS_NONE.
		return (_userOptionsSetting == null) ? USER_OPTIONS_NONE : _userOptionsSetting;
	}
	
	public boolean isCategoryResultsContainerAccepted(CategoryResultsContainer con) { 
		return provider().isContainerAccepted(con, this);
	}
	
	/**
	 * Any code other than the three constants yields an empty label.
	 */
	public String userOptionsLabel() {
		String value;
		value = "";
		if (USER_OPTIONS_NONE.equals(userOptionsSetting()))
			value = "None";
		else if (USER_OPTIONS_FILTERED.equals(userOptionsSetting()))
			value = "Filtered Values";
		else if (USER_OPTIONS_ALL.equals(userOptionsSetting()))
			value = "All Values";
		return value;
	}
	public void setUserOptionsSetting(Number userOptions) {
		_userOptionsSetting = userOptions;
	}

	public boolean isInclusiveFilter() {
		return _isInclusiveFilter;
	}
	public void setIsInclusiveFilter(boolean isInclusiveFilter) {
		_isInclusiveFilter = isInclusiveFilter;
	}
			
	/**
	 * Null input clears the selection. Null items and items with null ids are skipped with a
	 * warning, so the stored id list can be shorter than the input.
	 */
	public void setSelectedCategoryItems(NSArray categoryItems) {
		_logger.debug("CategoryFilterSettings.setSelectedCategoryItems( " + categoryItems + " )");
		NSMutableArray ids;
		Enumeration en;
		if (categoryItems == null)
			categoryItems = new NSArray();
		
		// Create a new category array with references only to the
		// categories (in case we are applying to the current user).
		_logger.debug("About to get ids from " + categoryItems.count() + " items...");
		ids = new NSMutableArray(categoryItems.count());
		en = categoryItems.objectEnumerator();
		while (en.hasMoreElements()) {
			_logger.debug("  Getting id from array " + categoryItems);
			CategoryItem catItem;
			catItem = (CategoryItem) en.nextElement();
			if (catItem == null) {
				_logger.warn("Encountered null catItem in array " + categoryItems);
				continue;
			}
			_logger.debug("  id = " + catItem.id());
			// Only add if not null.
			if (catItem.id() != null) {
				_logger.debug("  adding id '" + catItem.id() + "'...");
				ids.addObject(catItem.id());
			}
			else
				_logger.warn("Encountered null id for cat item " + catItem);
		}
		_logger.debug("Got ids...");

		_logger.debug("CategoryFilterSetting.setSelectedCategoryItems(): Setting ids: " + ids);
		setSelectedCategoryItemIds(ids);
	}

	public String selectedCategoryItemsIncludingCurrentUserItemsString() {
		return selectedCategoryItemsIncludingCurrentUserItems().componentsJoinedByString(", ");
	}
	
	/**
	 * When locked to the user, this joins the category's items for the current user to the
	 * selected ones and drops duplicates. Otherwise it returns just the selected items. With a
	 * missing provider or category, only an error is logged.
	 */
	public NSArray selectedCategoryItemsIncludingCurrentUserItems() {
		NSArray catItems;
		catItems = selectedCategoryItems().mutableClone();
		_logger.debug("CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems(): selectedCategoryItems = " + catItems);
		// Calculate items for current user.  Should a valid CategoryProvider
		// not yet have been set, this value may be out of date.
		if (isLockedToUser()) {
			NSArray lockedCategoryItems;
			CategoryFilterProvider provider;
			if ((provider=provider()) != null && provider.category() != null) {
				lockedCategoryItems = provider.category().categoryItemsForCurrentUser();
				_logger.debug("CategoryFilterSetting.selectedCategoryItems: Got locked category items: " + lockedCategoryItems);
				catItems = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(catItems, lockedCategoryItems);
			}
			else {
				_logger.error("INTERNAL ERROR: CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems() has null provider or provider.category. provider = " + provider());
			}
			_logger.debug("CategoryFilterSetting.selectedCategoryItemsIncludingCurrentUserItems(): items after filtering for items locked to user = " + catItems);
		}
		return catItems;
	}
	/**
	 * Resolves each stored id by scanning the category's current items and taking the first one
	 * whose id equals it. Ids with no match are dropped silently, and the result follows the order
	 * of the stored ids. For example, ids [7, 3] against items with ids 3, 5 and 7 give the item
	 * for 7 and then the item for 3.
	 */
	public NSArray selectedCategoryItems() {
		NSArray selCatItems, categoryItems, selectedCategoryItemIds;
		
		if (provider() == null ||
				provider().category() == null) {
			_logger.debug("CategoryFilterSetting.selectedCategoryItems(): provider = " + provider()); 
			if (provider() != null)
				_logger.debug("  provider.category = " + provider().category()); 
			selCatItems = new NSArray();
		}
		else {
			NSMutableArray newCategories;
			Enumeration en, en2;
			selectedCategoryItemIds = selectedCategoryItemIds();
			_logger.debug("CategoryFilterSetting.selectedCategoryItems(): selectedCategoryItemIds = " + selectedCategoryItemIds);	
			if (selectedCategoryItemIds == null)
				selectedCategoryItemIds = new NSArray();
			// Get a reference to category items and then get reference to selected items.
			// This will handle the items locked to the current user, as well as getting
			// updated version of references that may change over time (or per editing context).
			_logger.debug("CategoryFilterSetting.selectedCategoryItems: getting categories for ids: " + selectedCategoryItemIds);
			categoryItems = provider().category().categoryItems();
			_logger.debug("  CategoryItems: " + categoryItems);
			newCategories = new NSMutableArray(selectedCategoryItemIds.count());
			en = selectedCategoryItemIds.objectEnumerator();
			while (en.hasMoreElements()) {
				Object itemId;
				CategoryItem catItem;
				itemId = en.nextElement();
				_logger.debug("  Getting cat item for id " + itemId);
				// Skip null categories (could be set to have no limiter,
				// if, for example, we are limited to the CategoryItems belonging
				// to the current user).
				if (itemId == null) 
					continue;
				en2 = categoryItems.objectEnumerator();
				while (en2.hasMoreElements()) {
					catItem = (CategoryItem) en2.nextElement();
					if (catItem == null) {
						_logger.warn("Encountered null in category items");
						continue;
					}
					// Check reference by equality.
					if (itemId.equals(catItem.id())) {
						newCategories.addObject(catItem);
						_logger.debug("  Got categoryItem '" + catItem.label() + "'");
						break;
					}
				}
			}
			selCatItems = newCategories;
		}
		return selCatItems;
	}
	
	/**
	 * Collects the object of each selected item and tests whether the argument is among them.
	 * Enterprise objects are compared through MDSUtils.eoArrayContainsEo rather than
	 * containsObject. An exclusive filter inverts the answer, so with no selected items a
	 * non-enterprise object is accepted when the filter is exclusive and rejected when it is
	 * inclusive.
	 */
	public boolean isObjectAccepted(Object object) {
		NSArray objects;
		boolean matchesAtLeastOneCat;
		
		// first, get objects from category items.
		objects = (NSArray) selectedCategoryItemsIncludingCurrentUserItems().valueForKey("object");
		if (object instanceof EOEnterpriseObject)
			matchesAtLeastOneCat = MDSUtils.eoArrayContainsEo(objects, (EOEnterpriseObject) object);
		else
			matchesAtLeastOneCat = objects.containsObject(object);
		return isInclusiveFilter() ? matchesAtLeastOneCat : ! matchesAtLeastOneCat;
	}
	
	/**
	 * Each non-null selected item adds its qualifier to a single EOOrQualifier. For an exclusive
	 * filter that OR is wrapped in an EONotQualifier, so records matching any selected item are
	 * left out.
	 */
	public EOQualifier qualifier() {
		NSArray selCatItems;
		NSMutableArray quals;
		Enumeration en;
		CategoryItem catItem;
		
		Object qualifier = null;
		
		selCatItems = selectedCategoryItemsIncludingCurrentUserItems();
		quals = new NSMutableArray();
		en = selCatItems.objectEnumerator();
		while (en.hasMoreElements()) {
			catItem = (CategoryItem) en.nextElement();
			_logger.debug("CategoryFilterSetting.qualifier(): catItem = " + catItem + (catItem == null ? "" : " catItem.qualifier = " + catItem.qualifier())); 
			if (catItem != null)
				quals.addObject(catItem.qualifier());
		}
		
		// Always include, if only to make it easier to negate.
		if (quals.count() >= 0) {
			qualifier = new EOOrQualifier(quals);
			// Negate if not inclusive.
			if (! isInclusiveFilter())
				qualifier = new EONotQualifier((EOQualifier)qualifier);
		}
		return (EOQualifier) qualifier;
	}
	
	public NSArray selectedCategoryItemIds() {
		return _selectedCategoryItemIds;
	}
	public void setSelectedCategoryItemIds(NSArray selectedCategoryItemIds) {
		this._selectedCategoryItemIds = selectedCategoryItemIds;
	}
	
}
