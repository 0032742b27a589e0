package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Common superclass for categories with support
 * for locking down category items to a user.
 * <p/>
 * <P>Subclass from <code>AbstractCategory</code> (rather than
 * implementing <code>CategoryProvider</code>), and override
 * {@link #categoryItemObjectsLockedToUser} to return the objects
 * associated with the {@link CategoryItem}s that should be used
 * in reports for a given user.</p>
 */
 
public abstract class AbstractCategory implements CategoryProvider, Serializable   {
	/**
	 * Static and transient, so the logger is never part of the serialized state of a category.
	 */
	private static transient Logger _logger = LoggerUtils.getLogger(AbstractCategory.class);
	private static final long serialVersionUID = 1L;


	/**
	 * All instance state is transient. A deserialized category has no report, user or items until
	 * init is called again.
	 */
	private transient Report _report;

	/** All the category items -- unfiltered */
	private transient NSArray _categoryItems;

	/** Current user */
	private transient HelpdeskUser _currentUser;
	
	/** Cache of filtered category items for the current user */
	private transient NSArray _catItemsForCurrentUser;

	/** 'Unassigned' label */
	public static final transient String UNASSIGNED_LABEL = "Unassigned";
	

	///////////////////////////////////////
	//////////  Initialization ////////////
	///////////////////////////////////////
	
	public AbstractCategory() {
	}

	/**
	 * Delegates to init so both construction paths set the same fields and start with an empty
	 * cache.
	 */
	public AbstractCategory(Report report, HelpdeskUser currentUser) {
		this.init(report, currentUser);
	}

	public Report report() {
		return _report;
	}

	public HelpdeskUser currentUser() {
		return _currentUser;
	}

	/**
	 * Binds the category to a report and user. The cache is cleared on every call, even when both
	 * are the same objects, so any init forces the items to be rebuilt on next access.
	 */
	public void init(Report report, HelpdeskUser currentUser) {
		if (_report != report || _currentUser != currentUser ) {
			this._report = report;
			this._currentUser = currentUser;
		}
		this.clearCategoryItemsCache();
	}
	
	/**
	 * Both caches are dropped together because the per-user list is derived from the unfiltered
	 * list.
	 */
	public void clearCategoryItemsCache() {
		_catItemsForCurrentUser = null;
		_categoryItems = null;
	}
	
	/**
	 * Compares the category ids.
	 */
	public boolean equals(Object o) {
		// Equality depends only on categoryId, so any CategoryProvider with the same id is equal,
		// whatever its class or bound report.
		boolean result = false;
		if (o != null && o instanceof CategoryProvider) {
			if (((CategoryProvider)o).categoryId() == this.categoryId()) {
				result = true; 
			}
		}
		return result;
	}
	///////////////////////////////////////	
	////////////// Sub-Class Overrides ////
	///////////////////////////////////////	

	public abstract String name();

	/**
	 * Used by equals and as the prefix of every item row identifier built here, so each category
	 * type needs its own id.
	 */
	public abstract int categoryId();

	public abstract int sqlFetchPriority();

	/**
	 * Generates the <code>CategoryItem</code>s; they are cached by
	 * {@link #categoryItems()}.
	 * @return {@link NSArray} of {@link CategoryItem}
	 */ 
	protected abstract NSArray createCategoryItems();

	
	
	/**
	 * Override to return the set of objects associated with the category
	 * items that should be the only ones available for users to select
	 * in a report. <code>null</code> means do not filter to the user.
	 */
	protected NSArray categoryItemObjectsLockedToUser(HelpdeskUser user) {
		// By default don't lock down any categories to a user.
		return null;
	}

	/**
	 * Will be filtered to current user, if desired (dependent upon 
	 * what's returned from {@link #categoryItemObjectsLockedToUser}).
	 * <p/>
	 * Returns the cached category items unchanged if 
	 * {@link #categoryItemObjectsLockedToUser(HelpdeskUser)} 
	 * returns <code>null</code>.
	 */
	public NSArray categoryItemsForCurrentUser() {
		// Computed once and reused until clearCategoryItemsCache or init resets it.
		if (_catItemsForCurrentUser == null) {
			_catItemsForCurrentUser = this._categoryItemsFilteredToUser(this.categoryItems(), _currentUser);
		}
		return _catItemsForCurrentUser;
	}

	/**
	 * Returns the unfiltered category items.
	 * <p/>
	 * Default implementation returns same results
	 * as {@link #categoryItems}.
	 */
	public NSArray unfilteredCategoryItems() {
		return this.categoryItems();
	}
	
	
	/**
	 * When the lock list is null, the same array instance is returned unchanged. Otherwise a new
	 * array holds only the matching items, in their original order, with null items dropped.
	 */
	private NSArray _categoryItemsFilteredToUser(NSArray categoryItems, HelpdeskUser currentUser) {
		NSArray results;

		NSArray objectsForCatItemsLockedToUser = this.categoryItemObjectsLockedToUser(currentUser);


		_logger.debug("AbstractCategory._categoryItemsFilteredToUser(): objects locked to user: "+ objectsForCatItemsLockedToUser);
		
		if (objectsForCatItemsLockedToUser == null) {
			
			results = categoryItems;
			
		} else {
			results = new NSMutableArray();
			CategoryItem catItem;
			for (Enumeration enumer = categoryItems.objectEnumerator(); enumer.hasMoreElements(); ) {
				catItem = (CategoryItem) enumer.nextElement();
				if (  catItem == null  )  continue;
				// Items without an object, such as the unassigned item, are kept only when the
				// lock list contains NSKeyValueCoding.NullValue as a marker.
				if (catItem.object() == null) {
					// If the object is null (representing "Unassigned" for example)
					if (objectsForCatItemsLockedToUser.containsObject(NSKeyValueCoding.NullValue)) {
						((NSMutableArray)results).addObject(catItem);
					}
					continue;
				}
				// Enterprise objects are matched through MDSUtils.eoArrayContainsEo rather than
				// containsObject. Any other item is matched by looking up its object
				// in the lock list.
				if (catItem.object() instanceof EOEnterpriseObject ) {
					if (MDSUtils.eoArrayContainsEo(objectsForCatItemsLockedToUser, (EOEnterpriseObject)catItem.object())) {
						((NSMutableArray)results).addObject(catItem);
					}
				} else {
					if (objectsForCatItemsLockedToUser.containsObject(catItem.object())) {
						((NSMutableArray)results).addObject(catItem);						
					}
				}
			}
		}
		_logger.debug("  cat items locked to user: "+ results);
		return results;

	}

	/**
	 * Built lazily by the subclass's createCategoryItems and cached until the cache is cleared.
	 */
	public NSArray categoryItems() {
		if (_categoryItems == null) {
			_categoryItems = this.createCategoryItems();
		}
		return _categoryItems;
	}

	/**
	 * Plain categories are neither date nor histogram categories, and report 0 as their date type.
	 */
	public boolean isDateCategory() {
		return false;
	}

	public int dateType() {
		return 0;
	}

	public boolean isHistogramStyle() {
		return false;
	}

	/**
	 * Debugging aid. Shows the class name, category id and hash code.
	 */
	public String toString() {
		// The hash code tells apart instances that share a category id.
		return this.getClass().getName() + " ["+ this.categoryId() +"-"+ this.hashCode() +"]";
	}
	
	
	///////////////////////////////////////////////
	////////// Common Fetch Implementation /////////
	///////////////////////////////////////////////
	/**
	 * Fetches category items using the fetch specification 
	 * <code>CategoryItemFetchDescriptor.fetchSpecName</code>
	 * via:
	 * <pre>{@code
	 * 	NSArray objects = EOUtilities.objectsWithFetchSpecificationAndBindings(editingContext, entityName, fetchSpecName, bindingsDict);
	 * }</pre>
	 * 
	 * The items generated will have labels for the target objects determined from the
	 * {@link CategoryItemFetchDescriptor#targetLabelAttributeName} attribute name 
	 * and the qualifiers from the default qualifier provider.
	 * For an unassigned category item, {@link #UNASSIGNED_LABEL} 
	 * is used as the label and the object is <code>null</code>.
	 */
	protected NSArray fetchCategoryItemsForFetchDescriptor(
					CategoryItemFetchDescriptor descrip, boolean includeUnassigned) 
	{
		// Uses the default unassigned label and the default qualifier provider.
		return fetchCategoryItemsForFetchDescriptor(descrip, includeUnassigned, null);
	}

	/**
	 * Same as {@link #fetchCategoryItemsForFetchDescriptor(CategoryItemFetchDescriptor, boolean)},
	 * but the unassigned item is labelled with <code>unassignedLabel</code>
	 * (or {@link #UNASSIGNED_LABEL} if that is <code>null</code>).
	 */
	protected NSArray fetchCategoryItemsForFetchDescriptor(
					CategoryItemFetchDescriptor descrip, boolean includeUnassigned, String unassignedLabel)
	{
		return fetchCategoryItemsForFetchDescriptor(descrip, includeUnassigned, unassignedLabel, _defaultCategoryItemQualifierProvider);
	}

	/**
	 * Fetches category items using the fetch specification 
	 * <code>CategoryItemFetchDescriptor.fetchSpecName</code>, bound to the
	 * report's subscriber id.
	 * <p/>
	 * The items generated will have labels for the target objects determined from the
	 * {@link CategoryItemFetchDescriptor#targetLabelAttributeName} attribute name 
	 * and qualifiers determined by the <code>qualProvider</code>.
	 * If <code>includeUnassigned</code> is set, an item with a <code>null</code>
	 * object labelled by <code>unassignedLabel</code> (or {@link #UNASSIGNED_LABEL})
	 * is appended.
	 */
	protected NSArray fetchCategoryItemsForFetchDescriptor(
					CategoryItemFetchDescriptor descrip, boolean includeUnassigned, String unassignedLabel, 
					CategoryItemQualifierProvider qualProvider)
	{
		// Fails fast, because the fetch needs the report's editing context and subscriber.
		Report report = this.report();
		if (report == null) {
			throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category "+ this);
		}
		
		report.subscriber();

		// The fetch binds "subscriberId" to the report subscriber's id, so the named fetch
		// specification must accept that binding.
		EOEditingContext ec = report.editingContext();
		
		// Fetch from database
		NSArray objects = 
			EOUtilities.objectsWithFetchSpecificationAndBindings(
							ec, descrip.entityName, descrip.fetchSpecName, 
							new NSDictionary(report.subscriber().id(),"subscriberId")
			);

		
		// Transform DB objects
		NSMutableArray categoryItems = new NSMutableArray();
		EOEnterpriseObject dbObj;
		for (Enumeration enumer = objects.objectEnumerator(); enumer.hasMoreElements(); ) {
			dbObj = (EOEnterpriseObject) enumer.nextElement();
			// The value at targetLabelAttributeName is cast to String. The row identifier is the
			// category id, "_" and the primary key, e.g. id 12 and key 5 give "12_5".
			categoryItems.addObject(
				new CategoryItem(report, this, dbObj, 
						// label
						(String) dbObj.valueForKey(descrip.targetLabelAttributeName),
						// qualifier
						qualProvider.qualifierForDescriptorAndObject(descrip, dbObj),
						// db row identifier
						this.categoryId() +"_"+ MDSDatabaseUtils.primaryKeyForObject(dbObj)
				)
			);
		}
		// Add unassigned category
		if (includeUnassigned) {
			// The unassigned item is always appended last, with a null object and -1 in place of a
			// primary key, e.g. "12_-1". Its qualifier is requested with a null object.
			categoryItems.addObject(
				new CategoryItem(this.report(), this,  null, 
						(unassignedLabel == null ? UNASSIGNED_LABEL : unassignedLabel), 
						qualProvider.qualifierForDescriptorAndObject(descrip, null), 
						this.categoryId() +"_"+ new Integer(-1)
				)
			);
		}
		return categoryItems;
	}

	/**
	 * Default category item qualifier provider used by
	 * {@link #fetchCategoryItemsForFetchDescriptor}.
	 */
	private static CategoryItemQualifierProvider _defaultCategoryItemQualifierProvider = new CategoryItemQualifierProvider() {
		// For a null object, the descriptor's unassigned format is used if set, else
		// "<relationshipName> = nil". Otherwise the object is bound, e.g. "location = %@" with the
		// object as argument.
		public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descrip, Object obj) {
			EOQualifier result;
			if (obj == null) {
				String qualFmt = (descrip.qualifierFormatForUnassignedItem != null 
									? descrip.qualifierFormatForUnassignedItem
									: descrip.relationshipName +" = nil"
								);
				result = EOQualifier.qualifierWithQualifierFormat(qualFmt, null);
			} else {
				result = EOQualifier.qualifierWithQualifierFormat(
								descrip.relationshipName +" = %@", 
								new NSArray(obj)
							);
			}
			return result;
		}
	};

	/**
	 * Object to generate the qualifer used for each {@link CategoryItem} in
	 * a call to {@link AbstractCategory#fetchCategoryItemsForFetchDescriptor}. 
	 * <p/>
	 * The object and the descriptor are provided as means 
	 * for determining how to handle both assigned
	 * and unassigned objects; <code>obj</code> is <code>null</code>
	 * for the unassigned item.
	 */
	protected static interface CategoryItemQualifierProvider {
		/**
		 * obj is null when the qualifier is for the unassigned item.
		 */
		public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descrip, Object obj);
	}

	/**
	 * Object with data needed to populate a category from
	 * an EOF fetch.
	 *
	 */
	protected static class CategoryItemFetchDescriptor {

		/**
		 * Entity name of the objects fetched to generate the category items.
		 */
		public String entityName;
		/**
		 * This is the key whose value will be used as the item label.
		 * This object must have this attribute.
		 */
		public String targetLabelAttributeName;

		/**
		 * Name of fetch specification used to get objects and thereby
		 * generate labels and category item criteria. It is bound with
		 * <code>subscriberId</code>.
		 */
		public String fetchSpecName;
		/**
		 * Qualifier format for the unassigned category item.
		 */
		public String qualifierFormatForUnassignedItem;
		/**
		 * Name of ticket field, column, relationship or computed
		 * target field, etc., to which this item will
		 * be equal in the case of a match.
		 */
		public String relationshipName;

		/**
		 * The ticket field name becomes relationshipName. With no unassigned format, the
		 * unassigned item uses the "= nil" qualifier.
		 */
		public CategoryItemFetchDescriptor(String entityName, String targetLabelAttributeName, 
						String fetchSpecName, String ticketRecordFieldName) 
		{
			this(entityName, targetLabelAttributeName, fetchSpecName, ticketRecordFieldName, null);
		}

		public CategoryItemFetchDescriptor(String entityName, String targetLabelAttributeName, 
						String fetchSpecName, String ticketRecordFieldName, String qualifierFormatForUnassignedItem) 
		{
			super();

			this.entityName = entityName;
			this.targetLabelAttributeName = targetLabelAttributeName;
			this.fetchSpecName = fetchSpecName;
			this.relationshipName = ticketRecordFieldName;
			this.qualifierFormatForUnassignedItem = qualifierFormatForUnassignedItem;
		}
	}

}
