/*
 * Serves two direct actions that read from the database outside any session: one returns a
 * subscriber's custom logo image, the other an attachment named by an encoded action key. Each
 * action builds its own editing context, locks it before any fetch and unlocks it in a finally
 * block, so the lock is released whether or not the work fails. Failures never reach the caller as
 * exceptions: the logo action answers with an empty body and the download action falls back to an
 * error page.
 */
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

//--------------------------------------------------------------------------
/**
 * Direct actions for the e-mail icon and attachment downloads.
 * 
 */
//--------------------------------------------------------------------------
public class CommonActions extends WODirectAction {
    
    /**
     * Shared by both actions for debug tracing, failure logging and unlock problems.
     */
    protected static Logger _logger = LoggerUtils.getLogger(CommonActions.class);
	
    public CommonActions(WORequest aRequest) {
        super(aRequest);
    }
        
	/**
	 * Returns the subscriber's custom logo image as a GIF response.
	 * Any failure yields an empty response.
	 */
	public WOActionResults emailIconAction() {
		WOResponse response = new WOResponse();
		// Set the content type to image/gif
		response.setHeader("image/gif", "content-type");

		// Get editing context and lock it
		EOEditingContext ec = new MDSConflictResolvingEditingContext();
		// Locked before the try, so the finally block only ever unlocks a context this method has
		// locked.
		ec.lock();
		try {
	        // A missing or non-numeric id throws here and is swallowed below, giving an empty
	        // response.
	        Integer subscriberId = new Integer((String)request().formValueForKey("id"));
	        NSDictionary bindings = new NSDictionary(subscriberId, "subscriberId");
	        // Fetches through the Preference fetch specification with subscriberId bound; if
	        // nothing comes back, the next line throws and the response again stays empty.
	        Preference aPreference = (Preference)
	            MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(
	                    ec, "Preference", "Preference", bindings);
	        NSData imageData = aPreference.customLogoImage();
	        // Without a logo, the response keeps its content-type header but has no body.
	        if (imageData != null) {
	        	response.setContent(imageData);
	        }
		} catch (Throwable t) {
			// Ignored; the response is returned without content
		} finally {
			if (ec != null) {
				try {
					ec.unlock();
				} catch (Throwable t) {
					_logger.warn("Exception while attempting to unlock editing context: " + t, t);
				}
			}
		}
        return response;
	}
	
	public WOActionResults downloadAction() {
		WOActionResults page = null;
		
		// Create a new editing context, taking care to lock it
		EOEditingContext ec = new MDSConflictResolvingEditingContext();
		// Locked before the try, as in emailIconAction.
		ec.lock();
		try {
			
			// The host header is the default license name passed into the action key decoding.
			String licenseName = request().headerForKey("host");
			_logger.debug("Host from request header = " + licenseName);
			
			// An id parameter, if given, overrides the host header.
			String subscriberIdStr = (String)request().formValueForKey("id");
			if (subscriberIdStr != null) {
				// With an id present, that subscriber's stored license name replaces the host for
				// decoding; an unknown or non-numeric id throws and leads to the error page.
				Subscriber subscriber = (Subscriber)EOUtilities.objectMatchingKeyAndValue(
							ec, "Subscriber", "id", new Integer(subscriberIdStr));
				licenseName = subscriber.preference().licenseName();
				_logger.debug("Host overwritten by id parameter: " + licenseName);
			}
			
			_logger.debug("Getting action key for data: " + request().formValueForKey("action") + 
					" (" + licenseName + ") subscriber: " + subscriberIdStr);
			// Decodes the action form value into entity id, type id and subscriber id; an invalid
			// key raises InvalidKeyException, which is caught below.
			TypeEntitySubscriberActionKey actionKey = new TypeEntitySubscriberActionKey(2, 
																				(String)request().formValueForKey("action"), 
																				licenseName);
			int pk = actionKey.entityId();
			int typeId = actionKey.typeId();
			int akSubscriberId = actionKey.subscriberId();
			_logger.debug("Action Key: entityId = " + pk + ", typeId = " + typeId + ", subscriberId = " + akSubscriberId);
			_logger.debug("            entityName = " + 
					AttachmentLinkComponent.entityNameForTypeId(typeId));
			
			//			Make sure subscriber ID matches
			if ((subscriberIdStr != null) && 
				(new Integer(subscriberIdStr).intValue() != akSubscriberId)) {
				// Caught by the general handler below, so a mismatch ends on the error page like
				// any other failure.
				throw new RuntimeException("Error: subscriber ID in action doesn't match id value.");
			}
	
			// The type id chooses the entity to fetch the primary key from; if the result is not
			// an Attachment, the cast fails into the same error path.
			Attachment attachment = (Attachment) EOUtilities.objectWithPrimaryKeyValue(
			                		ec,
			                		AttachmentLinkComponent.entityNameForTypeId(typeId),
			                		new Integer(pk));
			
			// Return the attachment through the DownloadFile page
			DownloadFile downloadPage = (DownloadFile)pageWithName("DownloadFile");
			downloadPage.setFilename(attachment.fileName());
			downloadPage.setData(attachment.fileData());
			downloadPage.setContentType(attachment.contentType());
			page = downloadPage;
		} catch (InvalidKeyException ike) {
			// Records the sender of the request along with the rejected key.
			_logger.error("Attempt by " + MDSUtils.senderOfRequest(request()) +
							" to retrieve ticket attachment using invalid action key.", ike);
			page = null;
		} catch (Exception e) {
			_logger.error("Exception in downloadAction: " + e, e);
			page = null;
		} finally {
			if (ec != null) {
				try {
					ec.unlock();
				} catch (Throwable t) {
					_logger.warn("Exception while attempting to unlock editing context: " + t, t);
				}
			}
		}
		
		// Reached after every caught failure, since both handlers leave page null.
		if (page == null) {
			
			DownloadErrorPage nextPage = 
				(DownloadErrorPage)pageWithName("DownloadErrorPage");
			nextPage.headingMessage = "Invalid download link.";
			nextPage.errorMessage = "We're sorry, your download request is invalid. This is most likely " +
					"because the link used is outdated. If you used a link from an e-mail, " +
					"you may need an updated e-mail confirmation.";
			page = nextPage;
		}
		
		return page;
	}
}
