/*
 * Base node of a results tree. Each node knows its parent, its category item and statistics built
 * on demand. Subclasses supply the children, the objects under the node and the way statistics are
 * computed. The statistics factory is looked up through the parents, so a factory set on the root
 * serves the whole tree.
 */
package com.bravelin.whd.report.ticket;

import com.webobjects.foundation.NSArray;

public abstract class CategoryResultsContainer {
	
	private CategoryResultsStatisticsFactory _statsFactory;
	private CategoryResultsStatistics _statistics;
	private CategoryItem _categoryItem;
	/**
	 * Null only for the root; statisticsFactory climbs through it to reach an ancestor's factory.
	 */
	CategoryResultsContainer _parentContainer;
	
	public CategoryResultsContainer(CategoryResultsContainer parentContainer, 
			CategoryItem catItem) {
		super();
		this._parentContainer = parentContainer;
		this._categoryItem = catItem;
		_statistics = null;
	}
	
	abstract public NSArray subCategoryContainers();
	
	/**
	 * @return Returns the statisticsFactory, taken from the parent
	 *         container if none was set.
	 */
	public CategoryResultsStatisticsFactory statisticsFactory() {
		if (_statsFactory == null) { 
			if (this._parentContainer == null)
				throw new RuntimeException("Container has no statistics factory, nor do any of its parents.");
			// The inherited factory is cached here, so a later change to an ancestor's factory
			// does not reach nodes that have already asked for one.
			_statsFactory = this._parentContainer.statisticsFactory();
		}
		return _statsFactory;
	}
	/**
	 * @param statisticsFactory The statisticsFactory to set.
	 */
	public void setStatisticsFactory(CategoryResultsStatisticsFactory statisticsFactory) {
		_statsFactory = statisticsFactory;
	}
	
	/**
	 * @return Returns the statistics.
	 */
	public CategoryResultsStatistics statistics() {
		// Built on first use from the factory and this node's category item, then reused; calling
		// setCategoryItem afterwards does not rebuild it.
		if (_statistics == null)
			_statistics = statisticsFactory().createStatistics(_categoryItem);
		return _statistics;
	}
	
	/**
	 * @return Returns the categoryItem.
	 */
	public CategoryItem categoryItem() {
		return _categoryItem;
	}
	/**
	 * @param categoryItem The categoryItem to set.
	 */
	public void setCategoryItem(CategoryItem categoryItem) {
		this._categoryItem = categoryItem;
	}
	
	abstract public NSArray objects();
	
	abstract public void computeStatistics();
	
	public String toString() {
		return this.getClass().getName();
	}
	
	public CategoryResultsContainer parentContainer() {
		return _parentContainer;
	}
}
