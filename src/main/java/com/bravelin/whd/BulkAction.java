package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.MDSProgressStatus;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * A saved set of changes that a tech applies to many objects at once (tickets, clients or
 * assets). The flags dictionary carries "stopFlag" and "demoModeFlag" across threads.
 */
public interface BulkAction {

	/** Thrown when the user stops a bulk action before every object was changed. */
	public static class BulkActionAbortedException extends Exception {
		public BulkActionAbortedException(String msg) {
			super(msg);
		}
	}

	public void applyChangesToObjects(EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus,
			NSArray objectsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict,
			NSDictionary flags) throws BulkActionAbortedException;

	public String descriptionOfChanges(Preference preference, Tech currentTech, NSDictionary translationDict);

	public Tech bulkActionCreator();

	public Number isForOneTimeUse();

	public boolean isPlaceHolderForNewBulkAction();
}
