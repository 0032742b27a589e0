package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.TicketBulkAction;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.InputStream;

import org.apache.log4j.Logger;

/** The uploadAttachment form in the ticketEditor */

public class TicketAttachmentComponent extends DetailComponent {
    /* ********************************************************* */
    /*              INSTANCE VARIABLES                           */
    /* ********************************************************* */

    protected static Logger _logger = LoggerUtils.getLogger(TicketAttachmentComponent.class);

    public TicketAttachment aTicketAttachment;
    public JobTicket aJobTicket;
    public HelpdeskUser currentUser;
    public boolean uploadComplete;
    public boolean defaultAction;
    public String aFilePath;
    private NSDictionary _translationDict = null;
    public TicketBulkAction bulkTicket;
    public boolean usingTicketBulkAction;
    // toggle file too large error message
    //  Used to notify user about a file exceeding the max attachment size.
    public boolean fileTooLarge;
    // Uploaded file data
    public InputStream inputStream;
 
    /* ********************************************************* */
    /*              CONSTRUCTOR                                  */
    /* ********************************************************* */

    public TicketAttachmentComponent(WOContext context) {
        super(context);
    }

    /* ********************************************************* */
    /*              COMPONENT METHODS                            */
    /* ********************************************************* */

    public NSDictionary translationDict() {
        return _translationDict;
    }

    public void setTranslationDict(NSDictionary newDictionary) {
        _translationDict = newDictionary;
    }

    /**
     * Logging reads fileName and fileData from the new attachment, so a null argument fails here
     * when info logging is on.
     */
    public void setATicketAttachment(TicketAttachment newATicketAttachment) {
        aTicketAttachment = newATicketAttachment;

        if (_logger.isInfoEnabled())
        {
            _logger.info("file name is: " + aTicketAttachment.fileName());
            _logger.info("file data is: " + aTicketAttachment.fileData());
        }

    }

    /**
     * usingTicketBulkAction follows whichever of this setter or setTicketBulkAction was called
     * last.
     */
    public void setAJobTicket(JobTicket newAJobTicket) {
        aJobTicket = newAJobTicket;
        usingTicketBulkAction = false;
    }

    public void setTicketBulkAction(TicketBulkAction newBulkTicket) {
        bulkTicket = newBulkTicket;
        usingTicketBulkAction = true;
    }

    public void setCurrentUser(HelpdeskUser user) {
        currentUser = user;
    }

    /**
     * Size is checked twice: first against the Content-Length header before the stream is read,
     * then against the bytes received. The limit is maxAttachmentSize times 1024000, e.g. 5 gives
     * 5,120,000 bytes. This is int arithmetic, so values above 2097 wrap around.
     */
    public WOComponent uploadFile() {
        // Notify user if the Content-Length header exceeds the max attachment size.
        if (MDSUtils.contentLengthHeaderExceedsMaximum(
                context().request(), 
                aPreference().maxAttachmentSize().intValue() * 1024000)) 
        {
            fileTooLarge = true;
            return null;
        }

        aTicketAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
        aTicketAttachment.setFileName(MDSUtils.fileNameFromPath(
            MDSUtils.decodeHtmlUnicode(aFilePath)));


        // If the length is zero set upload to Complete false and return
        if (aTicketAttachment.fileData().length() == 0) {
            setUploadComplete(false);
            return null;
        }

        if (aTicketAttachment.fileData().length() > aPreference().maxAttachmentSize().intValue() * 1024000) {
            fileTooLarge = true;
            return null;
        } else {
            fileTooLarge = false;
        }

        // OK, so now we've received an attachment and have a name to use
        // to save it... but first we've got a few more steps to complete:
        // 1. Set the "uploadDate" for the file attachment
        // 2. Add the attachment to the ticket
        // 3. Add an item to the ticket history log for the ticket
        // 4. if the user that added the attachment is not a client
        //    then we set the updatedBy flag for the ticket to 1

        // Set the upload date for the attachment
        aTicketAttachment.setUploadDate(new NSTimestamp());

        // The attachment is inserted into the same editing context as the object it joins. The
        // bulk path adds no history entry and leaves updatedByTechFlag unchanged.
        if (usingTicketBulkAction) {
            bulkTicket.editingContext().insertObject(aTicketAttachment);
            bulkTicket.addToTicketAttachments(aTicketAttachment);
        }
        else {
            ec().insertObject(aTicketAttachment);
            aTicketAttachment.addObjectToBothSidesOfRelationshipWithKey(
                aJobTicket, "jobticket");
    
            // Add an item to the history log
            aJobTicket.createHistoryEntry(ec(),
                                     "Attached " + aTicketAttachment.fileName(),
                                     currentUser);
    
            // Now set the updatedByTechFlag to 1 if the current user isn't a client
            if (currentUser != null) {
                if (!currentUser.isClientUser()) {
                    aJobTicket.setUpdatedByTechFlag(new Integer(1));
                }
            }
        }
        // Set the flag so the UI knows we got it
        setUploadComplete(true);
        return null;
    }

    public void setUploadComplete(boolean newUploadComplete) {
        uploadComplete = newUploadComplete;
    }

    /**
     * Sets the same flag as a finished upload, but nothing is stored.
     */
    public WOComponent cancelUpload() {
        setUploadComplete(true);
        return null;
    }

    /**
     * A true binding acts as a trigger. It starts a new attachment and then drops back to false,
     * so a later read does not start another one.
     */
    @Override
    public void setDefaultAction(boolean newDefaultAction) {
        defaultAction = newDefaultAction;
        if (defaultAction) {
            setATicketAttachment(new TicketAttachment());
            defaultAction = false;
        }
    }
}
