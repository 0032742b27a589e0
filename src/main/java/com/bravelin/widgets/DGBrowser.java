/*
 * A WebObjects component that pages a display group bound as aDisplayGroup, with first, previous,
 * next and last actions and item range and total figures. Bindings are read by hand and cached for
 * one render, and the caches are cleared at the start of each appendToResponse.
 */
package com.bravelin.widgets;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;

public class DGBrowser extends WOComponent {
	private static String DisplayGroupKey = "aDisplayGroup";
	public int batchStartNumber, batchEndNumber;
	public int total = -1;
	public NSDictionary translationDict;

	private int _total = -1;
	private WODisplayGroup _displayGroup;
	private NSDictionary _translationDict;

	public DGBrowser(WOContext context) {
		super(context);
	}

	/**
	 * Returning false means values are pulled through valueForBinding instead of being pushed into
	 * fields.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}  

	public void appendToResponse(WOResponse response, WOContext context) {
		// Clearing caches before rendering makes each page read the current bindings and recount.
		_displayGroup = null;
		_total = -1;
		_translationDict = null;

		super.appendToResponse(response, context);
	}

	/**
	 * Without batching it counts displayed objects. With batching it steps through batches
	 * 1..batchCount, sums their sizes and restores the original batch. Example: batches of 10, 10
	 * and 3 give 23.
	 */
	public int total() {
		if (_total == -1) {
			WODisplayGroup dg = _displayGroup();
			if (dg.numberOfObjectsPerBatch() == 0) {
				_total = dg.displayedObjects().count();
			} else {
				int origBatch = dg.currentBatchIndex();
				int objectCount = 0;
				for (int i = 1; i <= dg.batchCount(); i++) {
					dg.setCurrentBatchIndex(i);
					objectCount += dg.displayedObjects().count();
				}
				dg.setCurrentBatchIndex(origBatch);
				_total = objectCount;
			}
		}

		return _total;
	}

	public int batchStartNumber() {
		// Clamped to the total so the shown range never exceeds the item count.
		return Math.min(total(), _displayGroup().indexOfFirstDisplayedObject());
	}

	public int batchEndNumber() {
		return Math.min(total(), _displayGroup().indexOfLastDisplayedObject());
	}

	public WOComponent showFirst() {
		_displayGroup().setCurrentBatchIndex(1);
		// Returning null redisplays the current page with the changed batch.
		return null;
	}

	public WOComponent showPrevious() {
		_displayGroup().displayPreviousBatch();
		return null;
	}

	public WOComponent showNext() {
		_displayGroup().displayNextBatch();
		return null;
	}

	public WOComponent showLast() {
		_displayGroup().setCurrentBatchIndex(_displayGroup().batchCount());
		return null;
	}

	private WODisplayGroup _displayGroup() {
		if (_displayGroup == null) {
			_displayGroup = (WODisplayGroup)valueForBinding(DGBrowser.DisplayGroupKey);
		}
		// Falls back to an empty display group when the binding yields null.
		if (_displayGroup == null) {
			_displayGroup = new WODisplayGroup();
		}
		return _displayGroup;
	}

	public NSDictionary translationDict() {
		if (_translationDict == null) {
			_translationDict = (NSDictionary)valueForBinding("translationDict");
		}
		return _translationDict;
	}

	public boolean isMultipleBatches() {
		// False without batching or when everything fits in one batch.
		return _displayGroup().numberOfObjectsPerBatch() > 0 && total() > _displayGroup().numberOfObjectsPerBatch();
	}

	public boolean isOneItem() {
		return total() == 1;
	}
}
