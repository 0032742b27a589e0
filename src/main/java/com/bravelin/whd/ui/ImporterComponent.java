package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.Importer;
import com.bravelin.whd.Session;
import com.bravelin.whd.importer.HelpDeskImporter;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;

import org.apache.log4j.Logger;

/**
 * Helper for the Import component.
 */
public class ImporterComponent extends WOComponent {

    /**
     * CONSTANTS:
     */
    /** Logger:                                                               */
    protected static Logger _logger =
        LoggerUtils.getLogger(ImporterComponent.class);

    /**
     * State variables:
     */
    /** Default action flag.                                                  */
    public boolean defaultAction;

    /** Contents of the text file to import from the browser.                 */
    public NSData aFileContents;

    /** Path of a file to import.                                             */
    public String filePath;

    /** Index of column chosen for synchronization.                           */
    public Integer syncKeyIndex;

    /**
     * If true, aborts the importing on the first row with errors. Otherwise,
     * ignores the bad rows and continues.
     */
    public boolean abortOnFirstError;

    /**
     * If true, it is considered an error if a related item cannot be found.
     */
    public boolean errIfRelationshipNotFound = true;

    /** Character sets.                                                       */
    public NSArray charsets = MDSUtils.availableCharsets();
    public String aCharset;

    /** Dialog message object used to show messages.                          */
    public DialogMessage dialogMessage;
    /**
     * Holds the last dialogMessage binding seen. The local dialogMessage is replaced only when the
     * bound object changes, so a locally created DialogMessage survives while the binding stays
     * null.
     */
    private DialogMessage _prevDialogMessageBinding = null;

    /** If true, blank fields are ignored.                                    */
    public Boolean ignoreBlankFields = new Boolean(true);

    /** The help desk importer taken from the binding. */
    public HelpDeskImporter whdImporter;

    /** Required column name. */
    public String aRequiredColumnName;
    
    
    /**
     * CONSTRUCTOR.
     */
    public ImporterComponent(WOContext context) {
        super(context);
    }

    /**
     * Standard overrides to handle bindings:
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    /**
     * Reads the importer and dialog message bindings before rendering.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        // Read the importer binding:
        whdImporter = (HelpDeskImporter)valueForBinding("helpDeskImporter");

        // Take the dialog message binding when it has changed:
        DialogMessage currentDialogMessageBinding = (DialogMessage)valueForBinding("dialogMessage");
        // This compares identity, not equality; rebinding the same object keeps the current
        // dialogMessage.
        if(currentDialogMessageBinding != _prevDialogMessageBinding) {
            dialogMessage = currentDialogMessageBinding;
            _prevDialogMessageBinding = dialogMessage;
        }
        // Ensures the actions always have a dialog message to write to, even when none is bound.
        if(dialogMessage == null) {
            dialogMessage = new DialogMessage();
        }

        super.appendToResponse(aResponse, aContext);
    }

    /**
     * Forces the component to re-render itself.
     */
    public WOComponent redrawComponent() {
        // Returning null redisplays the current page.
        return null;
    }

    /**
     * Imports the uploaded file.
     */
    public WOComponent importFile() {

        // Don't allow in demo mode:
        if(((Session)session()).demoMode()) {
            dialogMessage.displayMessage(
                "Sorry, you cannot import in the online demo.",
                3, true);
            return null;
        }

        // Save changes:
        _saveChanges();

        // A missing or empty upload leaves the user on the same page with no message; it is only
        // logged at debug level.
        if(aFileContents != null && aFileContents.length() > 0) {

            _logger.debug("ImporterComponent: Received uploaded file.");

            // The progress page does the actual import. It receives this component as the caller
            // along with all the chosen options.
            ImporterProgressComponent progressComponent =
                (ImporterProgressComponent)pageWithName("ImporterProgressComponent");

            progressComponent.setFileContents(aFileContents);
            progressComponent.setSyncColumnIndex(syncKeyIndex);
            progressComponent.setCallingComponent(this);
            progressComponent.setDialogMessageObject(dialogMessage);
            // The charset always comes from the session preference at import time.
            whdImporter.importer().setCharset(((Session)session()).aPreference().importerCharset());
            progressComponent.setImporter(whdImporter.importer());
            progressComponent.setIgnoreBlankFields(ignoreBlankFields);
            // The primitive flags are boxed because the progress page setters take Boolean.
            progressComponent.setAbortOnFirstError(new Boolean(abortOnFirstError));
            progressComponent.setErrIfRelationshipNotFound(new Boolean(errIfRelationshipNotFound));
            return progressComponent;
        }
        else {
            _logger.debug("ImporterComponent: Upload file was null or length was 0.");
            return null;
        }
    }

    /**
     * Private helper method which saves any changes.
     */
    private void _saveChanges() {
        // A failed save is only logged, and the import or template download carries on.
        try {
            // Save any changes made:
            ((Session)session()).aPreference().editingContext().saveChanges();
        }
        catch(Exception ex) {
            _logger.error("Error while saving changes to importer: " + ex, ex);
        }
    }

    /**
     * Returns null so that the page is redrawn.
     */
    public WOComponent clearFile() {
        return null;
    }


    /**
    * Returns the import template file for download.
    */
    public WOComponent templateDownload() {

        // Save changes:
        _saveChanges();

        // whdImporter comes from the binding read during the last render; if that binding was
        // missing, this throws a NullPointerException.
        Importer importer = whdImporter.importer();

        // Set character encoding to use:
        importer.setCharset(((Session)session()).aPreference().importerCharset());

        return importer.templateWithFilename(context(), whdImporter.templateFilename());
    }


}
