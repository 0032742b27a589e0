package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

/**
 * Results container whose children are the containers for the items
 * of a sub-category.
 */
public class CategoryResultsSubcategoryContainer extends CategoryResultsContainer {
	
	private CategoryProvider _subCategory;
	private NSArray _subCategoryContainers;
	
	public CategoryResultsSubcategoryContainer(CategoryResultsContainer parentContainer, 
			CategoryItem catItem, CategoryProvider subCategory) {
		super(parentContainer, catItem);
		this._subCategory = subCategory;
	}
	
	/**
	 * Concatenates the children's objects on every call, keeping duplicates.
	 * setSubCategoryContainers must have been called first.
	 */
	public NSArray objects() {
		NSMutableArray objects;
		CategoryResultsContainer resultsContainer;
		Enumeration en;
		objects = new NSMutableArray();
		en = this.subCategoryContainers().objectEnumerator();
		while (en.hasMoreElements()) {
			resultsContainer = (CategoryResultsContainer) en.nextElement();
			objects.addObjectsFromArray(resultsContainer.objects());
		}	
		return objects;
	}

	/**
	 * Each child computes its own statistics before they are added into this node's, so one call
	 * on the root covers the whole subtree.
	 */
	public void computeStatistics() {
		CategoryResultsContainer con;
		Enumeration en;
		en = this.subCategoryContainers().objectEnumerator();
		while (en.hasMoreElements()) {
			con = (CategoryResultsContainer) en.nextElement();
			
			// Containers must be prepared to calculate their own statistics.
			// We're already cheating by gathering objects, but at least the
			// container doesn't have to do a lot of work here.
			con.computeStatistics();
			this.statistics().add(con.statistics());
		}
	}

	/**
	 * @return The category elected to traverse for results
	 *         associated with this container. 
	 */
	public CategoryProvider subCategory() {
		return _subCategory;
	}

	public NSArray subCategoryContainers() {
		return _subCategoryContainers;
	}
	
	/**
	 * Performs no type checking on the containers' class.
	 * 
	 * containers Array of objects of some subtype of <code>CategoryResultsContainer</code>
	 */
	public void setSubCategoryContainers(NSArray containers) {
		_subCategoryContainers = containers;
	}

	public String toString() {
		String string;
		string = "";
		string += "SubContainer [" + this.categoryItem() + "]: (" + this.statistics() + ")";
		string += " subCategory = " + _subCategory; 
		string += " (";
		// Tolerates containers not yet set.
		string += this.subCategoryContainers() == null ? "null" : this.subCategoryContainers().componentsJoinedByString(", ");
		string += ")";
		return string;
	}
}
