/*
 * Lists a manufacturer's models in a display group of 25 rows per batch and edits one model at a
 * time in an inline editor, which showEditor turns on and off. editModel and newModel revert the
 * editing context before choosing aModelToEdit, so only that model's changes are ever pending.
 * save checks the name and asset type and rejects a name already used by another model of the same
 * subscriber and manufacturer. After a successful save it clears the session's cached model array
 * and sets the subscriber's refresh flag, and deleteModel does the same. Attachments are uploaded
 * on a separate page that works in this page's editing context.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.WarrantyType;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOObjectNotAvailableException;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class ModelEditor extends ManufacturerContainer {

    protected static Logger _logger = LoggerUtils.getLogger( ModelEditor.class );
    public Model aModel;
    /**
     * The model bound to the editor; editModel copies aModel into it, and newModel creates it
     * fresh.
     */
    public Model aModelToEdit;
    public AssetType aAssetType;
    public WarrantyType aWarrantyType;
	/**
	 * Turned on by editModel and newModel, and turned off by a successful save, by cancel and by
	 * delete.
	 */
	public boolean showEditor;
	public NSArray /*Model*/ aModelArray;
	public GenericAttachment aGenericAttachment;
	
	
    public ModelEditor( WOContext context ) {
        super( context );
        listDG.setNumberOfObjectsPerBatch( 25 );
    }


    public void appendToResponse( WOResponse res, WOContext context ) {

        // The list panel is built lazily on the first render and reused on every render after
        // that.
        if( listPanel == null ) {
            listPanel = new ListPanel( "ModelEditor", currentTech(), listDG, ( Session ) session() );
        }

        super.appendToResponse( res, context );
    }


	public WODisplayGroup listDG() {
        // The array is reloaded from the manufacturer's sorted models on every call, so saved, new
        // or deleted models show without a separate refresh.
        listDG.setObjectArray( aManufacturer().sortedModels() );
        return listDG;
    }


	/**
	 *  =========================== Action Elements ==========================
	 */
	public WOComponent save() {
        // Each failed check shows a dialog error and returns null, so the page redraws with the
        // editor still open and nothing saved.
        if( aModelToEdit.modelName() == null ) {
             dialogMessageObject().displayErrorMessage( "You must provide a model name." );
             return null;
        }

        if( aModelToEdit.assettype() == null ) {
            dialogMessageObject().displayErrorMessage( "You must provide an asset type." );
            return null;
        }

        try {
            // The lookup matches on subscriber id, manufacturer and name through the "Models"
            // fetch specification of the "Model" entity.
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey( (( Session ) session() ).subscriber().id(), "subscriberId" );
            bindings.setObjectForKey( aModelToEdit.manufacturer(), "manufacturer" );
            bindings.setObjectForKey( aModelToEdit.modelName(), "modelName" );
            Model modelWithSameName = ( Model ) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings( ec(), "Model", "Models", bindings );

            // A match that is the edited model itself is allowed, so re-saving model "X" under its
            // own name "X" passes the check.
            if( modelWithSameName != null && ! MDSUtils.eoEqualsEo( modelWithSameName, aModelToEdit ) ) {
                dialogMessageObject().displayErrorMessage( "This model name is already in use." );
                return null;
            }
        }
        catch( EOObjectNotAvailableException e ) {
			// No model has this name, so the save goes ahead.
			setShowMessage( false );
		}
        catch( Exception e ) {
			// If the lookup throws otherwise, the save stops, so a duplicate name is not stored unchecked.
			setShowMessage( false );
			_logger.error( "Problem checking model name " + e );
			dialogMessageObject().displayErrorMessage( "The model name could not be checked." );
			return null;
		}

        // If saving fails, the error is logged and shown, the editor stays open and the edits
        // remain pending in the editing context.
        try {
			ec().saveChanges();
		}
		catch( Exception ex ) {
			_logger.error( "Problem inserting model " + ex );
			dialogMessageObject().displayErrorMessage( "The model could not be saved." );
			return null;
		}

        (( Session ) session())._modelArray = null;
        // Tell the app to refresh any cached lists of model arrays for users of this subscriber
        RefreshFlagHandler.updateRefreshFlagForSubscriberId( subscriber().id(), false );
		// The editor closes only after the save has succeeded.
		showEditor = false;
		return null;
	}


    public WOComponent saveAndNew() {
        // save always returns null, so success is judged by whether it left an error message
        // showing.
        save();

        if( dialogMessageObject().isShowingErrorMessage() ) {
            return null;
        }

        newModel();
    	return null;
   }


	public WOComponent cancelModel() {
		// Reverting discards all unsaved edits, including a model inserted by newModel that was
		// never saved.
		ec().revert();
		showEditor = false;
		return null;
	}


    public WOComponent deleteModel() {
		// Deletion only sets the flag to 1 and saves; the row is not removed from the database.
		aModelToEdit.setDeleted(new Integer(1));
		ec().saveChanges();
		(( Session ) session())._modelArray = null;
        // Tell the app to refresh any cached lists of model arrays for users of this subscriber
        RefreshFlagHandler.updateRefreshFlagForSubscriberId( subscriber().id(), false );
		showEditor = false;
		return null;
	}


    public WOComponent editModel() {
		// Reverting first drops any unsaved edits to the previously chosen model before switching
		// to the new one.
		ec().revert();
		aModelToEdit = aModel;
		showEditor = true;
		return null;
	}
	

	public WOComponent newModel() {
		ec().revert();
		aModelToEdit = new Model();
		ec().insertObject(aModelToEdit);
		// The new model is tied to the current manufacturer and subscriber, which are the values
		// the name check in save binds against.
		aModelToEdit.addObjectToBothSidesOfRelationshipWithKey( aManufacturer(), "manufacturer" );
		aModelToEdit.setSubscriber( subscriber() );
		showEditor = true;
		return null;
	}


    public WOComponent showAttchmentWindow() {
        ModelAttachmentUpload nextPage = (ModelAttachmentUpload) pageWithName( "ModelAttachmentUpload" );
        nextPage.setAModel( aModelToEdit );
        // The upload page gets this editing context, so a new attachment joins the pending changes
        // that save commits or cancel reverts.
        nextPage.setEc( ec() );
        nextPage.setUploadComplete( false );     
        nextPage.setDefaultAction( true );
        return nextPage;
    }


    public WOComponent deleteAttachment() {
		// The attachment is removed on both sides and deleted in the editing context only; the
		// database changes on the next save.
		aModelToEdit.removeObjectFromBothSidesOfRelationshipWithKey( aGenericAttachment, "genericAttachments" );
		ec().deleteObject( aGenericAttachment );
    	return null;
	}
}
