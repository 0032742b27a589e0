package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.FAQ;
import com.bravelin.whd.FAQAttachment;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 *	Provides a form to upload File Attachments.
 * 
 */
public class FileUpload extends TicketAttachmentComponent {

	/** logging support */
    private static final Logger _logger = LoggerUtils.getLogger(FileUpload.class);

	public FAQAttachment aFAQAttachment;
 	public FAQ aFAQ;

	public InputStream inputStream;

    /**
     * Constructor.
     * @param context
     */
    public FileUpload(WOContext context) {
        super(context);
    }

    /**
     * Sets the attachment.
     * @param newFAQAttachment The Attachment to pass as the binding.
     */
    public void setAFAQAttachment(FAQAttachment newFAQAttachment) {
        aFAQAttachment = newFAQAttachment;
    }

    /** Reads the file and inserts it into the editing context.
     *
     */
    @Override
    public WOComponent uploadFile() {
        // check the request's content length against the maximum attachment size

        if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(),
            (aPreference().maxAttachmentSize().intValue()) * 1024000)) {
            fileTooLarge = true;
            return null;
        }

        // The name is decoded first, then reduced to its last path element.
        aFAQAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));
        aFAQAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
        // Empty data marks the upload as not complete and inserts nothing.
        if (aFAQAttachment.fileData().length() == 0) {
            setUploadComplete(false);
            return null;
        }

        // check the preference for maximum attachment size
        if (aFAQAttachment.fileData().length() > aPreference().maxAttachmentSize().intValue() * 1024000) {
            _logger.debug("Attachment size of " + aFAQAttachment.fileData().length() + "B exceeds max attachment size of " + aPreference().maxAttachmentSize() + "MB"); 
            fileTooLarge = true;
            return null;
        }
        
        // The attachment is inserted only after both size checks pass, so rejected uploads leave
        // the editing context unchanged.
        ec().insertObject(aFAQAttachment);
        aFAQAttachment.setUploadDate(new NSTimestamp());
        aFAQAttachment.addObjectToBothSidesOfRelationshipWithKey(aFAQ, "faq");
        setUploadComplete(true);
        return null;
    }

	public void setAFAQ(FAQ newAFAQ) {
		aFAQ = newAFAQ;
	}

	/**
	 * Creates a new attachment when the flag is set.
	 *
	 * Resets the default action flag so this component
	 * can be used in repetitions.
	 * 
	 * @param newDefaultAction
	 */
	@Override
	public void setDefaultAction(boolean newDefaultAction) {
		defaultAction = newDefaultAction;
		// The flag never stays true, so each true setting gives a new empty attachment.
		if (defaultAction) {
			setAFAQAttachment(new FAQAttachment());
			defaultAction = false;
		}
	}
}
