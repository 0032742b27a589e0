package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOSession;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOObjectStore;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Simple configurable sorting panel. Variables/fields:
 * <ul>
 * <li>sortableColumns: A dictionary of the SortableColumns in your List Panel
 * <li>listDG: The DisplayGroup of your List Panel
 * <li>panelName: A short descriptive String representing your panel
 * <li>currentTech: A Tech object that has a preferences dictionary in which
 * sort-related preferences will be stored
 * </ul>
 * You may customize behavior in sortableColumnForColumnNamed(String)
 * depending on your desired functionality.
 */

public class ListPanel
{
	public WODisplayGroup listDG;
	public String panelName;
	public Tech currentTech;
	public NSMutableDictionary sortableColumns;
	public WOSession session;
	/**
	 * While true, saveAction saves only this panel's own editing context and none of its parent
	 * stores.
	 */
	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	protected static Logger _logger = LoggerUtils.getLogger(SortingColumnHeader.class);

	// CONSTRUCTORS
	public ListPanel(String aPanelName, Tech aTech, WODisplayGroup aDisplayGroup, WOSession aSession)
	{
		this.panelName = aPanelName;
		this.session = aSession;
		this.listDG = aDisplayGroup;
		this.sortableColumns = new NSMutableDictionary();
		// The tech is copied into the panel's own editing context so that its sort preferences are
		// saved by saveAction. Session must be assigned before this line, because ec() casts it to
		// Session to register the new context.
		this.currentTech = (com.bravelin.whd.Tech)EOUtilities.localInstanceOfObject(this.ec(), aTech);
	}

	// EDITING CONTEXT ACCESS
	private EOEditingContext _ecCache = null;
	/**
	 * Created on first use and registered once with the session's lock manager. The session must
	 * be a Session.
	 */
	public EOEditingContext ec()
	{
		if(this._ecCache == null)
		{
			this._ecCache = new MDSConflictResolvingEditingContext("ListPanelEc");
				((Session)session).ecLockManager().registerEditingContext(this._ecCache);
		}
		return this._ecCache;
	}

	/**
	 * Called after every sort change. Any failure is logged and the panel context is reverted, so
	 * unsaved sort preferences are dropped. It always returns null, so the page stays where it is.
	 */
	public WOComponent saveAction()
	{
		String msg = "";
		try {
			this.ec().saveChanges();
			if (!_SAVE_CHANGES_TO_CURRENT_EC_ONLY) {
				EOEditingContext ec = this.ec();
				EOObjectStore parentObjectStore;
				while ((parentObjectStore = ec.parentObjectStore()) instanceof EOEditingContext) {
					ec = (EOEditingContext)parentObjectStore;
					ec.saveChanges();
				}
			}
			msg = "Changes have been saved.";
		} catch (Exception e) {
			msg = "An error occurred while attempting to save changes: " + MDSUtils.beautifiedMessageForThrowable(e);
			_logger.error("SortingColumnHeader: " + msg, e);
			try {
				// A failed revert is only logged. The original save error still decides the
				// outcome.
				this.ec().revert();
			} catch (Exception e2) {
				_logger.error("SortingColumnHeader: An error occurred while attempting to revert editing context after save failure: " + MDSUtils.beautifiedMessageForThrowable(e2), e2);
			}
		}
		return null;
	}

	// SORT HELPERS

	/**
	 * Returns the cached SortableColumn for the sort key, creating and
	 * caching it on first use.
	 */
	public SortableColumn sortableColumnForColumnNamed(String sortKey)
	{
		// One SortableColumn per sort key. Later calls return the same instance, so state kept on
		// it survives between requests.
		if (this.sortableColumns.objectForKey(sortKey) != null)
		{
			return (SortableColumn) this.sortableColumns.objectForKey(sortKey);
		} else {
			SortableColumn column = new SortableColumn(this, sortKey);
			this.sortableColumns.setObjectForKey(column, sortKey);
			return column;
		}
	}

	/**
	 * 
	 * @param selectedColumn The selected SortableColumn object
	 */
	public void selectColumn(SortableColumn selectedColumn)
	{
		// Preferences are updated first. The orderings are then rebuilt from the whole key list,
		// with the primary key first, and saved at once.
		this._selectSortKeyOrToggleDirectionIfAlreadySelected(selectedColumn.sortKey);

		NSMutableArray orderings = new NSMutableArray();

		// MAKE A NEW LIST OF EOSORTORDERINGS
		Enumeration enumerator = this._currentSortKeySelections().objectEnumerator();
		while (enumerator.hasMoreElements())
		{
			String aKey = (String) enumerator.nextElement();
			// Keys that have no stored direction are recorded as ascending here.
			orderings.addObject(this.sortKeyOrdering(this.sortableColumnForColumnNamed(aKey)));
		}

		this.listDG.setSortOrderings(new NSArray(orderings));
		this.listDG.updateDisplayedObjects();
		this.saveAction();
	}

	/*
	 * allows setting of the sort key without switching direction 
	 */
	public void selectColumnNoToggle(SortableColumn selectedColumn)
	{
		// Same as selectColumn, except that reselecting the primary key keeps its direction.
		this._selectSortKeyAndMaintainDirectionIfAlreadySelected(selectedColumn.sortKey);

		NSMutableArray orderings = new NSMutableArray();

		Enumeration enumerator = this._currentSortKeySelections().objectEnumerator();
		while (enumerator.hasMoreElements())
		{
			String aKey = (String) enumerator.nextElement();
			orderings.addObject(this.sortKeyOrdering(this.sortableColumnForColumnNamed(aKey)));
		}

		this.listDG.setSortOrderings(new NSArray(orderings));
		this.listDG.updateDisplayedObjects();
		this.saveAction();
	}


	/**
	 * @return Whether or not the column's sort key is sorted ascending.
	 */
	public boolean isAscending(SortableColumn column)
	{
		// This has a side effect: a key with no stored direction is written to the preferences as
		// ascending.
		return this._isSortKeyAscending(column.sortKey);
	}

	/**
	 * Returns the appropriate case-insensitive EOSortOrdering for the column.
	 */
	public EOSortOrdering sortKeyOrdering(SortableColumn column)
	{
		if (this.isAscending(column))
		{
			return new EOSortOrdering(column.sortKey, EOSortOrdering.CompareCaseInsensitiveAscending);
		} else {
			return new EOSortOrdering(column.sortKey, EOSortOrdering.CompareCaseInsensitiveDescending);
		}
	}

	/**
	 * @return Whether this sort key is the most recently selected (a.k.a. primary sort key)
	 */
	public boolean isCurrentSelection(SortableColumn column)
	{
		// An empty key list means no column is current.
		if (this._currentSortKeySelections().count() != 0)
		{
			return ((String)this._currentSortKeySelections().objectAtIndex(0)).equals(column.sortKey);    
		} else { 
			return false;
		}
	}

	// PRIVATE STATE MAINTENANCE
	/**
	 * If the sort key is the primary sort key, toggle the direction
	 * of the sort order. If the sort key is not the current primary sort
	 * key, swap it to the primary sort key.
	 */
	private void _selectSortKeyOrToggleDirectionIfAlreadySelected(String sortKey)
	{
		// The key list holds at most three keys, newest first. Reselecting the primary key flips
		// its direction. Any other key is pushed to the front.
		if (this._currentSortKeySelections().count() != 0)
		{
			if (((String)this._currentSortKeySelections().objectAtIndex(0)).equals(sortKey))
			{
				if (_isSortKeyAscending(sortKey))
				{
					this._setIsSortKeyAscending(Boolean.FALSE, sortKey);
				} else {
					this._setIsSortKeyAscending(Boolean.TRUE, sortKey);
				}
			} else {
				// When the list is full the oldest key is dropped first. For example, [a, b, c]
				// plus d gives [d, a, b].
				this._currentSortKeySelections().removeObject(sortKey);
				if (this._currentSortKeySelections().count() == 3)
				{
					((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).removeLastObject();
				}
				((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);
			}
		} else {
			((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);			
		}
	}

	/**
	 * If the sort key is the primary sort key, maintain the direction
	 * of the sort order. If the sort key is not the current primary sort
	 * key, swap it to the primary sort key.
	 */
	private void _selectSortKeyAndMaintainDirectionIfAlreadySelected(String sortKey)
	{
		if (this._currentSortKeySelections().count() != 0)
		{
			if (!((String)this._currentSortKeySelections().objectAtIndex(0)).equals(sortKey))
			{
				this._currentSortKeySelections().removeObject(sortKey);
				if (this._currentSortKeySelections().count() == 3)
				{
					((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).removeLastObject();
				}
				((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);
			} 
		} else {
			((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys")).insertObjectAtIndex(sortKey, 0);			
		}
	}


	/** Returns the current sort keys of this panel for this tech */
	private NSMutableArray _currentSortKeySelections()
	{
		// Creates the panel's dictionary and its currentSortKeys array if they are missing. The
		// other helpers expect this to have run first.
		if ((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName) == null)
		{
			this.currentTech.sortPrefsDict().setObjectForKey(new NSMutableDictionary(), this.panelName);
		}
		if ((NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys") == null)
		{
			((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).setObjectForKey(new NSMutableArray(), "currentSortKeys");
		}
		// This returns the stored array itself, so changes to it change the tech's preferences
		// directly.
		return (NSMutableArray)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("currentSortKeys");
	}

	private boolean _isSortKeyAscending(String sortKey)
	{
		// A missing direction defaults to ascending and is stored.
		if ((Boolean) this._sortKeys().objectForKey(sortKey) == null) this._setIsSortKeyAscending(Boolean.TRUE, sortKey);
		return (Boolean)this._sortKeys().objectForKey(sortKey);
	}

	/**
	 * Expects the sortKeys dictionary to exist already. _sortKeys creates it.
	 */
	private void _setIsSortKeyAscending(Boolean isAscending, String sortKey)
	{
		((NSMutableDictionary)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("sortKeys")).setObjectForKey(isAscending, sortKey);
	}

	/** Returns hash map of ascending/descending sort info */
	private NSMutableDictionary _sortKeys()
	{
		// Assumes the panel's dictionary already exists. Only _currentSortKeySelections creates
		// it.
		if ((NSMutableDictionary)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("sortKeys") == null)
		{
			((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).setObjectForKey(new NSMutableDictionary(), "sortKeys");
		}
		return (NSMutableDictionary)((NSMutableDictionary)this.currentTech.sortPrefsDict().objectForKey(this.panelName)).objectForKey("sortKeys");
	}
}
