/*
 * Turns a ticket report's categories and filter settings into a tree of result containers: one
 * level of subcategory containers per category, with object containers at the leaves that hold the
 * matching JobTicket objects. buildCategoryResults runs its steps in a fixed order: build the
 * tree, fetch tickets into it, compute statistics, give each trimmer a post-order look at every
 * container, then drop the containers that any trimmer rejects. Tickets are fetched from the
 * database at the first container on each path that has a category item; deeper containers filter
 * those tickets in memory. The filter qualifiers and settings are read from the report once, in
 * the constructor, and are shared by every step.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TicketCategoryResultsBuilder {

	private static Logger _logger = LoggerUtils.getLogger(TicketCategoryResultsBuilder.class);

	private TicketReport _ticketReport;
	private HelpdeskUser _currentUser;
	private EOQualifier _fetchFilterQual;
	private EOQualifier _postFetchFilterQual;
	private NSArray _filterSettings;

	/**
	 * Trimmers are used in two passes: inspectContainerInFirstPassTraversal sees every container
	 * after statistics exist, then isContainerAllowed decides for each container whether it stays
	 * in its parent.
	 */
	public interface CategoryResultsTreeTrimmer {

		public boolean isContainerAllowed(CategoryResultsContainer container, String path);
		public void inspectContainerInFirstPassTraversal(CategoryResultsContainer container);
	}

	/**
	 * Thrown while the tree is built when a category has no items left after filtering; as an
	 * IllegalArgumentException it is unchecked.
	 */
	public static class NoItemsInCategoryException extends IllegalArgumentException {
		public NoItemsInCategoryException(String message) {
			super(message);
		}
	}

	/**
	 * Set on the root container so that each category item's statistics are created as
	 * TicketStatistics for this report.
	 */
	public static class TicketStatisticsFactory implements CategoryResultsStatisticsFactory {
		private TicketReport _ticketReport;

		public TicketStatisticsFactory(TicketReport report) {
			_ticketReport = report;
		}

		public CategoryResultsStatistics createStatistics(CategoryItem categoryItem) {
			return new TicketStatistics(_ticketReport, categoryItem);
		}
	}

	/**
	 * The qualifiers and initialized filter settings are captured here, so filter changes made on
	 * the report after construction are not seen by this builder.
	 */
	public TicketCategoryResultsBuilder(TicketReport ticketReport, HelpdeskUser currentUser) {
		this._ticketReport = ticketReport;
		this._currentUser = currentUser;
		_fetchFilterQual = _ticketReport.fetchQualifierForFilterSettings();
		_postFetchFilterQual = _ticketReport.postFetchQualifierForFilterSettings();
		_filterSettings = _ticketReport.initializedFilterSettings(this._currentUser);
		_logger.debug("TicketCategoryResultsBuilder(): _fetchFilterQual = " + _fetchFilterQual + " _postFetchFilterQual = " + _postFetchFilterQual + " _filterSettings = " + _filterSettings);
	}

	/**
	 * Linear search returning the first non-null setting whose provider's category equals the
	 * given one, or null. Because the match uses equals, custom field categories must also have
	 * matching definition ids.
	 */
	private CategoryFilterSetting _filterSettingForCategory(CategoryProvider category) {
		boolean filterSettingFound = false;
		CategoryFilterSetting filterSetting = null;
		for (Enumeration filtersEnum = _filterSettings.objectEnumerator();
		filtersEnum.hasMoreElements() && !filterSettingFound; ) {
			filterSetting = (CategoryFilterSetting)filtersEnum.nextElement();
			if ((filterSetting != null) && filterSetting.provider().category().equals(category)) {
				filterSettingFound = true;
			}
		}
		return (filterSettingFound) ? filterSetting : null;
	}

	public CategoryResultsContainer buildCategoryResults() {
		CategoryProvider[] categories = _ticketReport.categories();

		// Categories are initialized with the report and user before the tree is built, because
		// item creation reads report(); TechGroupLevelCategory, for one, throws without it.
		CategoryProviderUtils.initCategories(categories, _ticketReport.report(), _currentUser);
		NSMutableArray<CategoryResultsTreeTrimmer> treeTrimmersArray = new NSMutableArray<CategoryResultsTreeTrimmer>();
		treeTrimmersArray.addObject(new ReportFiltersTrimmer(_filterSettings));
		treeTrimmersArray.addObject(new ZeroValuesTrimmer(_ticketReport));
		final Collection<CategoryResultsTreeTrimmer> treeTrimmers = treeTrimmersArray;
		// Fetching fills the leaves before computeStatistics runs, and the first trim pass follows
		// it, so trimmers see containers with their objects and statistics in place.
		CategoryResultsSubcategoryContainer rootContainer = _buildCategoryResultsTree(categories);
		_fetchResultsIntoObjectContainer(rootContainer, null);
		rootContainer.computeStatistics();
		_runTrimFiltersFirstPass(treeTrimmers, rootContainer, "root");
		_trimFilteredContainers(treeTrimmers, rootContainer, "root");

		return rootContainer;
	}

	/**
	 * With a nonzero sqlFetchPriority, the item qualifier is ANDed with the fetch filter into the
	 * SQL, and only the post-fetch filter runs in memory. With priority 0, the SQL gets only the
	 * fetch filter, and the item qualifier is ANDed with the post-fetch filter in memory.
	 * TicketCustomFieldCategory, for example, has priority 0, so its option qualifiers are applied
	 * after fetching.
	 */
	private NSArray _fetchFilteredObjectsForCategoryItem(CategoryItem catItem) {
		// a fetch priority of 0 means the category item's qualifier is applied after the fetch
		boolean fetchQualificationOnCatItem = catItem.category().sqlFetchPriority() != 0;
		EOQualifier catItemFetchQual = null;
		_logger.debug("TicketCategoryResultsBuilder._fetchFilteredObjectsForQualifier(): catItemQual = " + catItem.qualifier());
		if ((_fetchFilterQual != null) || fetchQualificationOnCatItem) {
			if (fetchQualificationOnCatItem) {
				catItemFetchQual = (_fetchFilterQual != null) ?
						new EOAndQualifier(new NSArray(new EOQualifier[] { catItem.qualifier(), _fetchFilterQual })) :
							catItem.qualifier();
			} else {
				catItemFetchQual = _fetchFilterQual;
			}
		}
		// Basic qualifiers are always added, even when both the item and fetch qualifiers left
		// this null.
		catItemFetchQual = _ticketReport.addBasicQualifiers(catItemFetchQual);
		// JobTicket rows are fetched distinct, unsorted, not deep, and with no hints.
		EOFetchSpecification fetchSpec = new EOFetchSpecification("JobTicket", catItemFetchQual, null, true, false, null);
		NSArray results = _ticketReport.report().editingContext().objectsWithFetchSpecification(fetchSpec);
		_logger.debug("Fetched " + results.count() + " objects with spec " + fetchSpec + ".");

		EOQualifier catItemPostFetchQual = null;
		if (fetchQualificationOnCatItem) {
			catItemPostFetchQual = _postFetchFilterQual;
		} else {
			catItemPostFetchQual = (_postFetchFilterQual != null) ?
					new EOAndQualifier(new NSArray(new EOQualifier[] { catItem.qualifier(), _postFetchFilterQual })) :
					catItem.qualifier();
		}
		// This is null only when the item qualifier already went into the SQL and there is no
		// post-fetch filter.
		if (catItemPostFetchQual != null) {
			results = EOQualifier.filteredArrayWithQualifier(results, catItemPostFetchQual);
		}
		_logger.debug("  " + results.count() + " objects after post-fetch filter " + _postFetchFilterQual + ".");
		return results;
	}

	/**
	 * Post-order traversal, so every child is inspected by all trimmers before its parent.
	 */
	private void _runTrimFiltersFirstPass(final Collection<CategoryResultsTreeTrimmer> treeTrimmers, CategoryResultsSubcategoryContainer rootContainer, String debugPath) {
		CategoryResultsTraverser.visitDepthFirst(CategoryResultsTraverser.POST_ORDER, rootContainer, new CategoryResultsTraverser.Visitor() {
			public void visit(CategoryResultsContainer container) {
				for (CategoryResultsTreeTrimmer treeTrimmer : treeTrimmers) {
					treeTrimmer.inspectContainerInFirstPassTraversal(container);
				}
			}
		});
	}

	/**
	 * Trims bottom-up: each subcategory child is trimmed before it is itself tested. A container
	 * stays only if every trimmer allows it, and the first rejection ends the checks for that
	 * container.
	 */
	private void _trimFilteredContainers(Collection<CategoryResultsTreeTrimmer> treeTrimmers, CategoryResultsSubcategoryContainer rootContainer, String debugPath) {
		_logger.debug("TicketCategoryResultsBuilder._trimFilteredContainers(): Trimming filtered subcategory containers in " + debugPath + " container...");
		NSMutableArray filteredArray = new NSMutableArray();
		for (Enumeration subCatEnum = rootContainer.subCategoryContainers().objectEnumerator();
		subCatEnum.hasMoreElements(); ) {
			CategoryResultsContainer container = (CategoryResultsContainer)subCatEnum.nextElement();
			if (container instanceof CategoryResultsSubcategoryContainer) {
				_trimFilteredContainers(treeTrimmers, (CategoryResultsSubcategoryContainer)container, debugPath + ":" + container.categoryItem());
			}
			boolean filterAllowsContainer = true;
			for (CategoryResultsTreeTrimmer treeTrimmer : treeTrimmers) {
				if (!treeTrimmer.isContainerAllowed(container, debugPath)) {
					filterAllowsContainer = false;
					_logger.debug("   TicketCategoryResultsBuilder._trimFilteredContainers(): Filter DOES NOT allow container " + container.categoryItem());
					break;
				}
			}
			if (filterAllowsContainer) {
				filteredArray.addObject(container);
			}
		}
		// When every child is rejected, the first child is kept with its category item cleared, so
		// the container still has one branch to draw.
		if (filteredArray.count() == 0) {
			// if the zero values are the outermost contraint (only one level exists), we should keep enough to draw the report.
			CategoryResultsContainer zerothSubCat = (CategoryResultsContainer)rootContainer.subCategoryContainers().objectAtIndex(0);
			zerothSubCat.setCategoryItem(null);
			filteredArray.addObject(zerothSubCat);
		}
		rootContainer.setSubCategoryContainers(filteredArray);
	}

	/**
	 * A container with a category item fetches from the database when no tickets were passed down;
	 * otherwise it filters the passed tickets by its own qualifier. A container without an item
	 * passes its inherited tickets on unchanged (null at the root). For example, with categories
	 * [A, B], each B container fetches, and each A leaf below it filters that B container's
	 * tickets.
	 */
	private void _fetchResultsIntoObjectContainer(CategoryResultsContainer categoryContainer, NSArray preFilteredTickets) {
		_logger.debug("TicketCategoryResultsBuilder._fetchResultsIntoObjectContainer(): container = " + categoryContainer);
		NSArray tickets = preFilteredTickets;
		if (categoryContainer.categoryItem() != null) {
			EOQualifier qualifier = categoryContainer.categoryItem().qualifier();
			if (preFilteredTickets != null) {
				// filter based on our qualifier
				tickets = EOQualifier.filteredArrayWithQualifier(preFilteredTickets, qualifier);
			} else {
				tickets = _fetchFilteredObjectsForCategoryItem(categoryContainer.categoryItem());
			}
		}
		if (categoryContainer instanceof CategoryResultsObjectContainer) {
			((CategoryResultsObjectContainer)categoryContainer).setObjects(tickets);
		} else {
			for (Enumeration subCatEnum = categoryContainer.subCategoryContainers().objectEnumerator(); subCatEnum.hasMoreElements(); ) {
				CategoryResultsContainer subContainer = (CategoryResultsContainer)subCatEnum.nextElement();
				if (subContainer == null) {
					_logger.debug("Encountered null subContainer inside container: " + categoryContainer + ". Skipping...");
					continue;
				}
				_fetchResultsIntoObjectContainer(subContainer, tickets);
			}
		}
	}

	/**
	 * The root has no category item and is tagged with the outermost category, the last array
	 * entry. Tree level 0 is built from that same entry, level 1 from the entry before it, and so
	 * on, down to index 0 at the leaves.
	 */
	private CategoryResultsSubcategoryContainer _buildCategoryResultsTree(CategoryProvider[] categories) {
		CategoryResultsSubcategoryContainer rootContainer = new CategoryResultsSubcategoryContainer(null, null, categories[categories.length - 1]);
		rootContainer.setStatisticsFactory(new TicketCategoryResultsBuilder.TicketStatisticsFactory(_ticketReport));
		NSArray rootSubCatContainers = _buildContainers(rootContainer, categories, 0);
		rootContainer.setSubCategoryContainers(rootSubCatContainers);
		return rootContainer;
	}

	private NSArray _buildContainers(CategoryResultsContainer rootContainer, CategoryProvider[] categories, int level) {
		NSMutableArray containers = new NSMutableArray();
		int categoryIndex = categories.length - 1 - level;
		CategoryProvider category = categories[categoryIndex];
		// A null category at a level gives a single container with no category item, so that level
		// does not split the tickets.
		if (level == categories.length - 1) {	// The leaf level
			if (category == null) {
				containers.addObject(new CategoryResultsObjectContainer(rootContainer, null));
			} else {
				for (Enumeration categoryItemsEnum = _filteredCategoryItemsForCategory(category, categoryIndex).objectEnumerator();
				categoryItemsEnum.hasMoreElements(); ) {
					CategoryItem categoryItem = (CategoryItem)categoryItemsEnum.nextElement();
					containers.addObject(new CategoryResultsObjectContainer(rootContainer, categoryItem));
				}
			}
		} else {	// not at the leaf level yet...
			if (category == null) {
				_addSubCategoryContainer(rootContainer, containers, categories, null, level);
			} else {
				for (Enumeration categoryItemsEnum = _filteredCategoryItemsForCategory(category, categoryIndex).objectEnumerator();
				categoryItemsEnum.hasMoreElements(); ) {
					CategoryItem categoryItem = (CategoryItem)categoryItemsEnum.nextElement();
					_addSubCategoryContainer(rootContainer, containers, categories, categoryItem, level);
				}
			}
		}
		return containers;
	}

	/**
	 * When a filter setting matches, its provider filters the items; otherwise all of the
	 * category's items are used. An empty result aborts the whole build with a
	 * NoItemsInCategoryException naming the report's label for that index.
	 */
	private NSArray _filteredCategoryItemsForCategory(CategoryProvider category, int categoryIndex) {
		_logger.debug("TicketCategoryResultsBuilder._filteredCategoryItmemsForCategory(): looking up filter setting for category '" + category + "'...");
		CategoryFilterSetting filterSetting = _filterSettingForCategory(category);
		_logger.debug("  filterSetting = " + filterSetting);
		NSArray filteredCategoryItems = null;
		if (filterSetting == null) {
			filteredCategoryItems = category.unfilteredCategoryItems();
		} else {
			filteredCategoryItems = filterSetting.provider().filteredCategoryItems(filterSetting);
		}
		_logger.debug("Category '" + category + "' filtered category items: " + filteredCategoryItems);
		if (filteredCategoryItems.count() == 0) {
			throw new NoItemsInCategoryException("No unfiltered " + category.name() + " items in " + TicketReport.labelForCategoryIndex(categoryIndex) + ".");
		}
		return filteredCategoryItems;
	}

	/**
	 * The sub-container's whole subtree is built through the next level before the sub-container
	 * is added to the list.
	 */
	private void _addSubCategoryContainer(CategoryResultsContainer rootContainer, NSMutableArray containers, CategoryProvider[] categories, CategoryItem categoryItem, int level) {
		CategoryResultsSubcategoryContainer subContainer = new CategoryResultsSubcategoryContainer(rootContainer, categoryItem, categories[categories.length - 1 - level]);
		NSArray subSubContainers = _buildContainers(subContainer, categories, level + 1);
		subContainer.setSubCategoryContainers(subSubContainers);
		containers.addObject(subContainer);
	}

}
