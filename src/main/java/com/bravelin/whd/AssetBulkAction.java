/*
 * Stores an asset bulk action as a record whose name, one-time flag, sharing flag, creator,
 * subscriber and attachments are read and written through stored values. A caller runs
 * applyChangesToObjects with a shared editing context, a dialog message and a progress status. It
 * walks the assets in order, linking each attachment not yet linked to the current asset. It then
 * saves or reverts that asset alone and writes a summary of saved assets and errors at the end. A
 * flags dictionary lets another thread request a stop between assets.
 */
package com.bravelin.whd;

import com.bravelin.util.AssetModificationHandler;
import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSProgressStatus;
import com.bravelin.util.MDSUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Stored bulk action for assets: the files uploaded to it are attached to every asset it is run
 * on, with a line in each asset's history.
 */
public class AssetBulkAction extends MDSGenericRecord implements BulkAction {

	/** logging support */
	private static final Logger _logger = LoggerUtils.getLogger(AssetBulkAction.class);

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public Number isForOneTimeUse() {
		return (Number) storedValueForKey("isForOneTimeUse");
	}

	public void setIsForOneTimeUse(Number value) {
		takeStoredValueForKey(value, "isForOneTimeUse");
	}

	public Number allTechs() {
		return (Number) storedValueForKey("allTechs");
	}

	public void setAllTechs(Number value) {
		takeStoredValueForKey(value, "allTechs");
	}

	/** True when allTechs is 1, i.e. every tech may run this action. */
	public boolean isShared() {
		// Integer.equals is false for null and for any Number that is not an Integer, so a stored
		// Long or BigDecimal 1 reads as not shared.
		return Integer.valueOf(1).equals(allTechs());
	}

	public Tech bulkActionCreator() {
		return (Tech) storedValueForKey("bulkActionCreator");
	}

	public void setBulkActionCreator(Tech value) {
		takeStoredValueForKey(value, "bulkActionCreator");
	}

	public Subscriber subscriber() {
		return (Subscriber) storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber value) {
		takeStoredValueForKey(value, "subscriber");
	}

	public NSArray genericAttachments() {
		return (NSArray) storedValueForKey("genericAttachments");
	}

	public void addToGenericAttachments(GenericAttachment object) {
		includeObjectIntoPropertyWithKey(object, "genericAttachments");
	}

	/** An asset bulk action is never the "New ..." entry of a selector. */
	public boolean isPlaceHolderForNewBulkAction() {
		return false;
	}

	public String descriptionOfChanges(Preference preference, Tech currentTech, NSDictionary translationDict) {
		// Without attachments the action changes nothing, so it adds no line to the description.
		if (MDSUtils.isEmptyOrNullArray(genericAttachments())) {
			return "";
		}
		// The text starts with a literal backslash and n, not a line break; files a.pdf and b.txt
		// give "\n  - Attachments: a.pdf, b.txt".
		return "\\n  - Attachments: " + ((NSArray) genericAttachments().valueForKey("fileName")).componentsJoinedByString(", ");
	}

	/**
	 * Attaches this action's files to each asset and saves each asset on its own, so an asset
	 * that fails does not undo the others.
	 */
	public void applyChangesToObjects(EOEditingContext ec, DialogMessage dialogMessageObject, MDSProgressStatus progressStatus,
			NSArray assetsForBulkAction, Tech localCurrentTech, Preference localPreference, NSDictionary translationDict,
			NSDictionary flags) throws BulkActionAbortedException {

		dialogMessageObject.clearMessage();
		progressStatus.currentCount = 0;
		// stopCount is the full number of assets, so currentCount/stopCount gives the progress.
		progressStatus.stopCount = assetsForBulkAction.count();

		NSMutableArray assetsSaved = new NSMutableArray();
		NSMutableArray errorStrings = new NSMutableArray();
		// Local instances let the attachment relationships be edited in the same context that is
		// saved per asset; a null relationship counts as no attachments.
		NSArray attachments = MDSUtils.localInstancesOfObjects(ec, genericAttachments() == null ? NSArray.EmptyArray : genericAttachments());

		try {
			Enumeration assetEnum = assetsForBulkAction.objectEnumerator();
			while (assetEnum.hasMoreElements()) {
				Asset anAsset = (Asset) assetEnum.nextElement();
				// The flag is checked only before an asset, so the asset in progress always
				// finishes; the message counts assets attempted so far, failed ones included.
				if (Boolean.TRUE.equals(flags.objectForKey("stopFlag"))) {
					throw new BulkActionAbortedException("Performing of bulk action '" + name() + "' terminated after "
							+ progressStatus.currentCount + " asset" + (progressStatus.currentCount == 1 ? "" : "s") + ".");
				}
				progressStatus.currentCount++;
				progressStatus.setStatusString("Applying changes to " + progressStatus.currentCount + " of "
						+ assetsForBulkAction.count() + " assets...");
				try {
					AssetModificationHandler handler = new AssetModificationHandler(ec, anAsset, localCurrentTech);
					Enumeration attachmentEnum = attachments.objectEnumerator();
					while (attachmentEnum.hasMoreElements()) {
						GenericAttachment anAttachment = (GenericAttachment) attachmentEnum.nextElement();
						// Skipping assets already linked keeps a rerun from adding the link or its
						// history entry twice.
						if (!MDSUtils.eoArrayContainsEo(anAttachment.assets(), anAsset)) {
							anAttachment.addObjectToBothSidesOfRelationshipWithKey(anAsset, "assets");
							handler.createHistoryEntry("Attached " + anAttachment.fileName());
						}
					}
					ec.saveChanges();
					assetsSaved.addObject(anAsset.assetNumber());
				} catch (Exception e) {
					_logger.error("Error while applying bulk action '" + name() + "' to asset " + anAsset.assetNumber() + ": ", e);
					// Each failure is kept as its asset number, a break and the beautified
					// message, for the summary below.
					errorStrings.addObject(anAsset.assetNumber() + ":<br>" + MDSUtils.beautifiedMessageForThrowable(e));
					// Reverting drops this asset's unsaved links and history so the next asset's
					// saveChanges does not save them.
					ec.revert();
				}
			}
		} finally {
			// Running in finally, the summary is written even when the run is aborted or an
			// exception escapes the loop.
			String msg = "Assets saved successfully: " + MDSUtils.arrayToPrettyCommaSeparatedList(assetsSaved);
			dialogMessageObject.appendMessage(msg, 1, false);
			if (errorStrings.count() > 0) {
				dialogMessageObject.appendMessage("<br><br>Errors:<br>" + errorStrings.componentsJoinedByString("<br><br>"), 2, false);
			}
		}
	}
}
