package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.HistoryEntry;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

/**
 * Component to display ticket history. A binding
 * called "historyEntries" must be used to set the data source for this component.
 */

public class TicketHistory extends WOComponent {

	/** Used to hold the current entry being filled in during repetition. */
	public HistoryEntry aHistoryEntry;

	/** Used to track if entries are displayed or not */
	public boolean entriesVisible;

	/** Generates row colors */
	public RowColorGenerator rowColorGenerator = new RowColorGenerator();

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            the context for the associated page
	 */
	public TicketHistory(WOContext context) {
		super(context);
	}

	/**
	 * Do not synchronize variables
	 * 
	 * @return false
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	/**
	 * Pre-render operations, reset caches, etc.
	 * 
	 * @param aResponse
	 *            the response
	 * @param aContext
	 *            the context
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Restarting the color sequence gives every render the same first-row color. Clearing the
		// cache forces the binding to be read again.
		rowColorGenerator.reset();
		_historyEntries = null;

		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Cache so we don't have to refetch it over and over
	 */
	public NSArray _historyEntries = null;

	/** Key for bindings access */
	private static final String _HISTORY_ENTRIES_KEY = "historyEntries";

	/**
	 * List of history entries
	 * 
	 * @return history entries
	 */
	public NSArray historyEntries() {
		// The binding is read at most once per render. If it yields null, it is read again on
		// every call.
		if (_historyEntries == null) {
			_historyEntries = (NSArray) valueForBinding(_HISTORY_ENTRIES_KEY);
		}
		return _historyEntries;
	}

	/**
	 * If displaying entries or not
	 * 
	 * @return true if showing entries
	 */
	public boolean entriesVisible() {
		return entriesVisible;
	}

	/**
	 * Set if entries are visible
	 * 
	 * @param newEntriesVisible
	 *            true if showing entries
	 */
	public void setEntriesVisible(boolean newEntriesVisible) {
		entriesVisible = newEntriesVisible;
	}

	/**
	 * Action for toggling entry visibility
	 * 
	 * @return null
	 */
	public WOComponent toggleEntries() {
		// Toggle the value of the boolean so that toggling
		// is possible.
		if (entriesVisible) {
			// The flag lives on this instance and is not reset in appendToResponse, so visibility
			// persists across requests.
			setEntriesVisible(false);
		} else {
			setEntriesVisible(true);
		}
		return null;
	}
	
	public boolean emailEncounteredErrors () {
		// Valid only inside the repetition that sets aHistoryEntry. Putting the constant on the
		// left means a null type yields false.
		return HistoryEntry.EMAIL_WITH_ERROR.equals(aHistoryEntry.type());
	}

}
