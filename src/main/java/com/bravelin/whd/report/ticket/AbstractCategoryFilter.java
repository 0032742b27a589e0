package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Provides the basics of a category filter that depends on a category.
 */
public abstract class AbstractCategoryFilter implements CategoryFilterProvider {
	/**
	 * Static and transient, so it is not serialized with the filter.
	 */
	private static transient Logger _logger = LoggerUtils.getLogger(AbstractCategoryFilter.class);

	/** Category this filter provider is related */
	private transient CategoryProvider _provider;

	/**
	 * Set by init and handed to the category only once, when category() first creates it.
	 */
	private transient Report _report;
	private transient HelpdeskUser _currentUser;
	

	///////////////////////////////////////
	//////////  Initialization ////////////
	///////////////////////////////////////

	public AbstractCategoryFilter() {
	}
	
	public AbstractCategoryFilter(Report report, HelpdeskUser currentUser) {
		this.init(report, currentUser);
	}
	
	/**
	 * Does not reset a category that was already created, so that category keeps the report and
	 * user it was built with.
	 */
	public void init(Report report, HelpdeskUser currentUser) {
		this._report = report;
		this._currentUser = currentUser;
	}
	
	public Report report() {
		return _report;
	}

	public HelpdeskUser currentUser() {
		return _currentUser;
	}


	/**
	 * Created lazily through the subclass factory and initialized with this filter's report and
	 * user as they are at that moment.
	 */
	public CategoryProvider category() {
		if (_provider == null) {
			_provider = this.createCategoryProvider();
			_provider.init(this.report(), this.currentUser());
		}
		return _provider;
	}


	///////////////////////////////////////
	/////////  Abstract Methods ////////////
	///////////////////////////////////////


	/**
	 * If the category the filter is based on supports lockdown, should it?
	 */
	public abstract boolean allowsLockingToUser();

	/**
	 * E.g. a category named "Alert Level" gives "Report user's Alert Level(s)".
	 */
	public String lockingToUserLabel() {
		return "Report user's " + this.category().name() + "(s)";
	}

	public abstract CategoryProvider createCategoryProvider();



	///////////////////////////////////////
	////////////  Equality //////////////
	///////////////////////////////////////
	public boolean equals(Object obj) {
		// Equal only when the classes are identical and the argument has a non-null report equal
		// to this one. A null report on the argument always gives false.
		boolean result = false;

		if (obj != null && obj.getClass() == this.getClass()) {
			AbstractCategoryFilter filter = (AbstractCategoryFilter) obj;
			if (filter.report() != null) { 
				if (filter.report().equals(this.report())) {
					result = true;
				}
			}
		}
		return result;
	}

	/////////////////////////////
	///// Category Items  //////
	///////////////////////////
	
	public NSArray filteredCategoryItems(CategoryFilterSetting filterSetting) {
		NSMutableArray filteredCatItems = new NSMutableArray();

		// Works on the unfiltered items, so any user lockdown of the category does not hide items
		// here. The fetched order is kept.
		NSArray fetchedCategoryItems = this.category().unfilteredCategoryItems();

		// Filter items according to the filter setting
		CategoryItem fetchedCatItem;
			NSArray theSelectedCatItems = filterSetting.selectedCategoryItemsIncludingCurrentUserItems();
		for (Enumeration catItemEnumer = fetchedCategoryItems.objectEnumerator(); catItemEnumer.hasMoreElements(); ) {
			fetchedCatItem = (CategoryItem) catItemEnumer.nextElement();

			// Skip null category items.
			if (fetchedCatItem == null) {
				_logger.debug("AbstractCategoryFilter.filteredCategoryItems(): Encountered null cat item in category '"+ this.category() +"'. Skipping...");
				continue;
			}
			
			// Filter out the items that are or are not in the selected cat. items list depending upon the inclusive flag
			_logger.debug("    Looking up cat item '"+ fetchedCatItem +"' in selected filter items: "+ theSelectedCatItems); 
			// Membership uses containsObject, so matching depends on CategoryItem equality.
			boolean catItemInSelectedList = theSelectedCatItems.containsObject(fetchedCatItem);
			_logger.debug("    Found? "+ catItemInSelectedList);

			// Inclusive keeps the selected items and exclusive keeps the rest. E.g. items A, B, C
			// with B selected give [B] or [A, C].
			if (filterSetting.isInclusiveFilter() && catItemInSelectedList
					|| 
				! filterSetting.isInclusiveFilter() && ! catItemInSelectedList
			) {
				filteredCatItems.addObject(fetchedCatItem);
			}
		}
		return filteredCatItems;
	}
	
	
	/////////////////////////////
	///// Supporting GEN  //////
	///////////////////////////
	
	/**
	 * Whether the given container category is related to this filter's
	 * category, so that {@link #isContainerAccepted} should check the
	 * objects related to the container's category item.
	 * Subclasses returning <code>true</code> must override
	 * {@link #keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem)} and
	 * {@link #labelKeyPathForRelatedObject(Object)}.
	 */
	public boolean isContainerCategoryRelated(CategoryProvider category) {
		// With the default false, isContainerAccepted accepts every container and never calls the
		// two key-path methods.
		return false;
	}
	
	/**
	 * Key path from the object of a related container category item to the
	 * objects that this filter checks.
	 * <p/>
	 * Must be overridden if {@link #isContainerCategoryRelated(CategoryProvider)}
	 * can return <code>true</code>; the default implementation throws an exception.
	 */
	public String keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem containerCategoryItem) {
		throw new RuntimeException("INTERNAL ERROR: CategoryFilterProvider "+ this.getClass().getName() +" must override 'AbstractCategoryFilter.keyPathToFilterFromRelatedContainerCategoryItem()' if isContainerCategoryRelated() == true.");
	}

	/**
	 * Key path to the label of a related object obtained via
	 * {@link #keyPathToFilterFromRelatedContainerCategoryItem(CategoryItem)}.
	 * <p/>
	 * Must be overridden if {@link #isContainerCategoryRelated(CategoryProvider)}
	 * can return <code>true</code>; the default implementation throws an exception.
	 */
	public String labelKeyPathForRelatedObject(Object relatedObjImpl) {
		throw new RuntimeException("INTERNAL ERROR: CategoryFilterProvider "+ this.getClass().getName() +" must override 'AbstractCategoryFilter.labelKeyPathForRelatedObject()' if isContainerCategoryRelated() == true.");
	}
	
	/**
	 * Determines whether the filter setting allows this container.
	 * <p/>
	 * Only containers whose category is related to this filter's category
	 * and which have a zero count are checked: their category item's related
	 * objects must include one accepted by the filter setting. All other
	 * containers are accepted.
	 *
	 * @return <code>true</code> if the container is accepted.
	 */
	public boolean isContainerAccepted(CategoryResultsContainer container, CategoryFilterSetting filterSetting) {
		// Starts out accepted. Only related containers with a zero or null count and a
		// key-value-coding object can be rejected.
		boolean isAllowed = true;

		CategoryProvider containerCat = (container.categoryItem() == null ? null : container.categoryItem().category());
		boolean isContainerCatRelated = (containerCat != null && this.isContainerCategoryRelated(containerCat));

		_logger.debug("AbstractCategoryFilter.isContainerAccepted(): container.categoryItem = '"+ container.categoryItem() +"', filter = '"+ filterSetting.provider().category().name() +"', isRelated = "+ isContainerCatRelated);
		
		if (isContainerCatRelated) {
			// Only TicketStatistics carry a count. Other statistics leave the container accepted.
			if (container.statistics() instanceof TicketStatistics) {
				TicketStatistics stats = (TicketStatistics)container.statistics();
				_logger.debug("  stats.count = "+ stats.count);
				if (stats.count == null || stats.count.intValue() == 0) {
					Object containerObj = container.categoryItem().object();
					// A null object, or one without key-path support, is accepted unchecked.
					if ( ! (containerObj instanceof NSKeyValueCodingAdditions) ) {
						if (containerObj == null) {
							_logger.debug("  Object for category item is null.");
						} else {
							_logger.debug("  Object for category item is of type "+ containerObj.getClass().getName() +". Instance of NSKeyValueCodingAddtions? "+ (containerObj instanceof NSKeyValueCodingAdditions));
						}
						// no filter; just return isAllowed.
					} else {
						// From here the container is rejected unless a related object passes the
						// filter. A null related value leaves it rejected.
						isAllowed = false;
						_logger.debug("  Container categoryItem '"+ container.categoryItem() +"' extends NSKeyValueCodingAdditions");
						Object relatedObjectOrPrimitive = ((NSKeyValueCodingAdditions)containerObj).valueForKeyPath(this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem()));
						if (relatedObjectOrPrimitive == null) {
							_logger.debug("  "+ container.categoryItem() +"."+ this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem()) +" == null");
						} else {
							// A single value is wrapped in a one-element array, so to-one and
							// to-many paths share the same checks.
							NSArray relatedObjects = (relatedObjectOrPrimitive instanceof NSArray ? (NSArray)relatedObjectOrPrimitive : new NSArray(relatedObjectOrPrimitive));
							if (relatedObjects.count() == 0) {
								// An empty to-many relationship is accepted only for an exclusive
								// filter.
								isAllowed = (!filterSetting.isInclusiveFilter()); // unrelated to filter are only allowed if filter is exclusive
								_logger.debug("  Object has no related objects. Filter is "+ (filterSetting.isInclusiveFilter() ? "inclusive" : "exclusive") +". isAllowed = "+ isAllowed);
							}
							if (relatedObjects.count() > 0) {
								_logger.debug("Related objects ("+ container.categoryItem() +"."+ this.keyPathToFilterFromRelatedContainerCategoryItem(container.categoryItem()) +"): "+ relatedObjects.valueForKeyPath(this.labelKeyPathForRelatedObject(relatedObjects.objectAtIndex(0))));
								NSKeyValueCodingAdditions relatedObject;
								// Accepted as soon as one related object is accepted. Each element
								// is cast to NSKeyValueCodingAdditions.
								isAllowed = false;
								for (Enumeration relatedObjectEnumer = relatedObjects.objectEnumerator(); relatedObjectEnumer.hasMoreElements(); ) {
									relatedObject = (NSKeyValueCodingAdditions)relatedObjectEnumer.nextElement();
									_logger.debug("Checking if related object "+ relatedObject.valueForKeyPath(this.labelKeyPathForRelatedObject(relatedObject)) +" is allowed by "+ filterSetting.provider().category().name() +" filter...");
									if (filterSetting.isObjectAccepted(relatedObject)) {
										_logger.debug("Related object IS allowed by this filter.");
										isAllowed = true;
										break;
									}
								}
								if ( ! isAllowed ) {
									_logger.debug("Related object is NOT allowed by this filter.");
								}
							}
						}
					}
				}
			}
		}
		return isAllowed;
	}
		
}
