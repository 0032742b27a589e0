/*
 * Uploads a file as a GenericAttachment, linking it either to one Asset or to an AssetBulkAction,
 * whichever setter ran last. Setting defaultAction to true creates a fresh attachment object.
 * uploadFile checks the request size, reads and names the file, rejects empty or oversized data,
 * and then inserts the attachment into the editing context. Saving that context is left to its
 * owner.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetBulkAction;
import com.bravelin.whd.GenericAttachment;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

public class AssetAttachmentUpload extends TicketAttachmentComponent {
    public GenericAttachment aGenericAttachment;
    public Asset aAsset;
    public AssetBulkAction bulkAction;
    public boolean usingBulkAction;
    public EOEditingContext ec;

    public AssetAttachmentUpload(WOContext context) {
        super(context);
    }

    public EOEditingContext ec() {
        // Taken from the "ec" binding on first use and cached; setEc replaces the cached context.
        if (ec == null) {
            ec = (EOEditingContext)valueForBinding("ec");
        }
        return ec;
    }
    
    public void setEc(EOEditingContext newEc) {
        ec = newEc;
    }

    public void setAAsset(Asset newAAsset) {
        aAsset = newAAsset;
        // This setter and setAssetBulkAction each set usingBulkAction, so whichever ran last
        // decides where uploadFile attaches the file.
        usingBulkAction = false;
    }
    
    public void setAssetBulkAction(AssetBulkAction assetBulkAction) {
        bulkAction = assetBulkAction;
        usingBulkAction = true;
    }

    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        // A true value starts a new attachment and then clears the flag, so each true assignment
        // yields a fresh object.
        if (defaultAction) {
            aGenericAttachment = new GenericAttachment();
            defaultAction = false;
        }
    }

    public WOComponent uploadFile() {
        // The limit is maxAttachmentSize times 1024000 bytes, so 5 allows 5,120,000. This is int
        // arithmetic, so any setting above 2097 exceeds the int range.
        if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(), aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;
            return null;
        }
        aGenericAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
        // HTML Unicode entities are decoded before the directory part of the path is stripped.
        aGenericAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));
        // An empty upload returns before insertion, so nothing is added to the editing context.
        if (aGenericAttachment.fileData().length() == 0) {
            setUploadComplete(false);
            return null;
        }
        // The Content-Length header covers the whole request, so the actual file size is checked
        // again against the same limit.
        if (aGenericAttachment.fileData().length() > aPreference().maxAttachmentSize().intValue() * 1024000) {
            fileTooLarge = true;
            return null;
        }
        // Insertion happens only after every check passes, so rejected uploads leave the editing
        // context unchanged.
        ec().insertObject(aGenericAttachment);
        aGenericAttachment.setUploadDate(new NSTimestamp());
        if (usingBulkAction) {
            bulkAction.addToGenericAttachments(aGenericAttachment);
        }
        else {
            aGenericAttachment.addObjectToBothSidesOfRelationshipWithKey(aAsset, "assets");
        }
        setUploadComplete(true);
        return null;
    }
}
