package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSConflictResolvingEditingContext;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.whd.ui.AttachmentLinkComponent;
import com.bravelin.whd.ui.DownloadErrorPage;
import com.bravelin.whd.ui.DownloadFile;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class CommonActions extends WODirectAction {

    /*==========================================================================================*/
    /* ---------------------------------        Constants        -------------------------------- */
    /*==========================================================================================*/

    protected static Logger _logger = LoggerUtils.getLogger(
							(CommonActions.commonActionsClass == null
							 ? (CommonActions.commonActionsClass = classForName("com.bravelin.whd.CommonActions"))
							 : CommonActions.commonActionsClass));
	/**
	 * This field has no initializer, so the value stored while _logger is initialized above is
	 * kept, even though the field is declared later.
	 */
	static Class commonActionsClass;

    /*==========================================================================================*/
    /* ---------------------------------        Constructors        ------------------------------ */
    /*==========================================================================================*/

    /**
     * Constructor
     */
    public CommonActions(WORequest aRequest) {
        super(aRequest);
    }

    /*==========================================================================================*/
    /* ---------------------------------          Actions           ------------------------------ */
    /*==========================================================================================*/

    /**
     * Returns the custom logo image of the subscriber given by the "id" form value,
     * as a GIF response. If anything goes wrong, an empty response is returned.
     * @return a WOActionResults
     */
    public WOActionResults emailIconAction() {

		WOResponse response = new WOResponse();
		/* the response content is served as a GIF image */
		response.setHeader("image/gif", "content-type");

		// The context is created and locked by hand, so every path must reach the unlock in the
		// finally block.
		EOEditingContext ec = new MDSConflictResolvingEditingContext();
		ec.lock();
		try {
            // A missing or non-numeric "id" throws NumberFormatException. Like any other failure,
            // it is swallowed below.
            Integer subscriberId = new Integer((String)this.request().formValueForKey("id"));
            // fetch the preference for this subscriber
            NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
            Preference aPreference = (Preference)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "Preference", "Preference", bindings);
            NSData imageData; 
            imageData = aPreference.customLogoImage();
            if(imageData != null)
                response.setContent(imageData);
		} catch (Throwable t) {
			/* any failure results in a response without image data */
		} finally {
			/* Unlock the editing context */
            try { ec.unlock(); } catch (Throwable t) {
				_logger.warn("Exception while attempting to unlock editing context: " + t, t);
			}
		}

		// This always returns a plain response. On failure, or when there is no logo, the response
		// simply has no content.
		return response;

    }


    /** 
     * This is the action invoked by the DownloadAttachment hyperlink. Returns the
     * attachment as a download page, or an error page if the action key is invalid.
     * 
     * @return a WOActionResults object.
     */
    public WOActionResults downloadAction() {
		// A null page marks failure. Every failure path leaves it null, so the caller always gets
		// the same generic error page.
		WOActionResults page = null;
		EOEditingContext ec = new MDSConflictResolvingEditingContext();
		ec.lock();
		try {
            // By default the Host header is used as the license name for decoding the action key.
            // An "id" parameter replaces it with the license name of that subscriber.
            String licenseName = request().headerForKey("host");
            String subscriberIdStr;
            
            _logger.debug("Host from request header = " + licenseName);
            
            // Support for an "id" parameter, to identify the Subscriber
            if ((subscriberIdStr = (String)this.request().formValueForKey("id")) != null) {
                // A non-numeric id makes the Integer constructor throw, and that lands in the
                // generic handler.
                Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(
                                                        ec,
                                                        "Subscriber",
                                                        "id",
                                                        new Integer(subscriberIdStr));
                licenseName = subscriber.preference().licenseName();
                _logger.debug("Host overwritten by id parameter: " + licenseName);
            }
			/* Get the action key from raw action value */
			_logger.debug("Getting action key for data: " + this.request().formValueForKey("action") + " (" + licenseName + ") subscriber: " + subscriberIdStr);
			TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(2, (String)this.request().formValueForKey("action"), licenseName);
            int pk = actionKey.entityId();
            int typeId = actionKey.typeId();
            int akSubscriberId = actionKey.subscriberId();
            _logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
            _logger.debug("            entityName = " + AttachmentLinkComponent.entityNameForTypeId(typeId));
            // When an id is given, it must match the subscriber encoded in the action key. A
            // mismatch raises an exception that ends on the error page.
            if (subscriberIdStr != null && new Integer(subscriberIdStr).intValue() != akSubscriberId) {
                throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
            }

			// The type id in the key picks the entity, and the entity id picks the row. The result
			// is cast to Attachment whatever entity name is returned.
			Attachment attachment = (Attachment)EOUtilities.objectWithPrimaryKeyValue(ec, AttachmentLinkComponent.entityNameForTypeId(typeId), new Integer(pk));
			DownloadFile downloadPage = (DownloadFile)pageWithName("DownloadFile");
			downloadPage.setFilename(attachment.fileName());
			downloadPage.setData(attachment.fileData());
			page = downloadPage;
		} catch (InvalidKeyException ike) {
			/* Notify of an attempt to load an attachment using an invalid action key */
			_logger.error("Attempt by " + MDSUtils.senderOfRequest(request()) +
                          " to retrieve ticket attachment using invalid action key.", ike);
			page = null;
		} catch (Exception e) {
			_logger.error("Exception in downloadAction: " + e, e);
			page = null;
		} finally {
			/* Unlock the editing context */
            try { ec.unlock(); } catch (Throwable t) {
				_logger.warn("Exception while attempting to unlock editing context: " + t, t);
			}
		}

		if (page == null) {
            DownloadErrorPage nextPage = (DownloadErrorPage)pageWithName("DownloadErrorPage");
			nextPage.headingMessage = "Invalid download link.";
			nextPage.errorMessage = "We're sorry, your download request is invalid. This is most likely"+
				" because the link used is outdated. If you used a link "+
				"from an e-mail, you may need an updated e-mail confirmation.";
			page = nextPage;
		}

		return page;
    }

    /*==========================================================================================*/
    /* ---------------------------------     Class Methods         ----------------------------- */
    /*==========================================================================================*/

    /**
     * @return Class with the given name if it is found, otherwise it throws a
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
