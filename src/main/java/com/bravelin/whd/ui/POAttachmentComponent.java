/*
 * Uploads one file as a POAttachment linked to a purchase order, using the input stream and
 * preference it inherits from the ticket attachment component. setDefaultAction(true) prepares a
 * fresh attachment, uploadFile fills it, checks it and inserts it, and uploadComplete tells the
 * page whether the upload step is finished. cancelUpload sets that flag without inserting
 * anything.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.POAttachment;
import com.bravelin.whd.PurchaseOrder;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class POAttachmentComponent extends TicketAttachmentComponent {

	protected static Logger _logger
        = LoggerUtils.getLogger(POAttachmentComponent.class);

    public POAttachment aPOAttachment;
    public PurchaseOrder aPurchaseOrder;
    public boolean uploadComplete;
    public boolean defaultAction;
    public String aFilePath;
    public boolean fileTooLarge;

    public POAttachmentComponent(WOContext context) {
        super(context);
    }

    public void setAPOAttachment(POAttachment newAPOAttachment) {
        this.aPOAttachment = newAPOAttachment;
        _logger.info("file name is: " + aPOAttachment.fileName());
        _logger.info("file data is: " + aPOAttachment.fileData());
    }

    public void setAPurchaseOrder(PurchaseOrder newAPurchaseOrder) {
        this.aPurchaseOrder = newAPurchaseOrder;
    }

    public WOComponent uploadFile() {
		// The limit is maxAttachmentSize times 1024000 bytes; for example, 5 gives 5,120,000. The
		// request header is checked before the body is read, and the data that was read is checked
		// again below.
		if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(), aPreference().maxAttachmentSize().intValue() * 1024000)) {
			fileTooLarge = true;
			return null;
		}
        aPOAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));

        aPOAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));
        // Empty data leaves uploadComplete false and inserts nothing.
        if (aPOAttachment.fileData().length() == 0) {
            setUploadComplete(false);
            return null;
        }
        if (aPOAttachment.fileData().length() > (aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;
			return null;
		}

        // The object is inserted, dated and then linked on both sides of the purchaseOrder
        // relationship; nothing is saved here, so the save depends on a later commit of the
        // editing context.
        ec().insertObject(aPOAttachment);
        aPOAttachment.setUploadDate(new NSTimestamp());
        aPOAttachment.addObjectToBothSidesOfRelationshipWithKey(aPurchaseOrder, "purchaseOrder");
        setUploadComplete(true);
        return null;
    }

    public void setUploadComplete(boolean newUploadComplete) {
        uploadComplete = newUploadComplete;
    }

    public WOComponent cancelUpload() {
        setUploadComplete(true);
        return null;
    }

    /**
     * One-shot: a true value creates a new POAttachment, and the flag is reset directly.
     */
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setAPOAttachment(new POAttachment());
            defaultAction = false;
        }
    }
}
