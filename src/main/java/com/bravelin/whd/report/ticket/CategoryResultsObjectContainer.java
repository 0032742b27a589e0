package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;

/**
 * This class is a node in which no more sub-categories are used to
 * break down results.  Instead, this object contains references to
 * objects that represent categorizable results but, in and of itself,
 * offers no further appeal to grouping.  For this reason, this node
 * gathers information on an ancestor's behalf.
 */
public class CategoryResultsObjectContainer extends CategoryResultsContainer {
	
	private NSArray _objects;
	/**
	 * One empty array shared by all instances, since leaves never have children.
	 */
	private static NSArray _subContainers =  new NSArray();
	
	public CategoryResultsObjectContainer(CategoryResultsContainer parentContainer, 
			CategoryItem catItem) {
		super(parentContainer, catItem);
		this._objects = new NSArray();
	}

	public NSArray subCategoryContainers() {
		return _subContainers;
	}
	
	public void setObjects(NSArray objects) {
		_objects = objects;
	}
	
	public NSArray objects() {
		// After setObjects(null), this returns a new empty array.
		return _objects == null ? new NSArray() : _objects;
	}
	
	/**
	 * Statistics come from this leaf's own objects only.
	 */
	public void computeStatistics() {
		this.statistics().computeStatisticsForObjects(this.objects());
	}

	/**
	 * The point to noting a container's category item is to let one know
	 * what the statistics mean.
	 */
	public String toString() {
		// Calling statistics() here creates the statistics, so a factory must be reachable or
		// toString throws.
		return "ObjectContainer [" + this.categoryItem() + "] (" + this.statistics() + ") objects: " + (this.objects() == null ? "null" : this.objects().count() + "");
	}
	
}
