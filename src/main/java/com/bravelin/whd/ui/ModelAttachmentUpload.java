/*
 * Takes an uploaded file for a Model as a variant of AssetAttachmentUpload. uploadFile checks the
 * size limit, loads the data and file name into aGenericAttachment, inserts it into the editing
 * context and links it either to bulkAction or to aModel. Any rejected upload returns before the
 * insert. aModel, set through setAModel, is the link target whenever usingBulkAction is false.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Model;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSTimestamp;

public class ModelAttachmentUpload extends AssetAttachmentUpload {

    //  instance variables
    protected Model aModel;

    public ModelAttachmentUpload(WOContext context) {
        super(context);
    }

    public Model aModel() {
        return aModel;
    }

    public void setAModel(Model newAModel) {
        aModel = newAModel;
    }

    public WOComponent uploadFile() {
        //  check request size before attempting to load it into memory
        if (MDSUtils.contentLengthHeaderExceedsMaximum(context().request(), aPreference().maxAttachmentSize().intValue() * 1024000)) {
            fileTooLarge = true;

            return null;
        }

        //  load the data
        aGenericAttachment.setFileData(MDSUtils.dataFromInputStream(inputStream));
        // The name is taken from the final part of the path after HTML unicode entities are
        // decoded.
        aGenericAttachment.setFileName(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(aFilePath)));

        //  disallow file upload if it failed
        if (aGenericAttachment.fileData().length() == 0) {
            // Empty data is treated as a failed upload: it is marked incomplete and nothing is
            // inserted.
            setUploadComplete(false);

            return null;
        }

        //  make sure file is not too big
        if (aGenericAttachment.fileData().length() > aPreference().maxAttachmentSize().intValue() * 1024000) {
            // Repeats the size check on the bytes actually read, which catches a request whose
            // header was absent or understated.
            fileTooLarge = true;

            return null;
        }

        //  add to current editing context
        ec().insertObject(aGenericAttachment);
        // Insertion happens only after every check has passed, so a rejected file never enters the
        // editing context.
        aGenericAttachment.setUploadDate(new NSTimestamp());

        if (usingBulkAction) {
            // In bulk mode the attachment goes to bulkAction's attachments instead of to the
            // model.
            bulkAction.addToGenericAttachments(aGenericAttachment);

        } else {
            aGenericAttachment.addObjectToBothSidesOfRelationshipWithKey(aModel, "models");
        }

        setUploadComplete(true);

        return null;
    }
}
