/*
 * Renders a download link or size label for one bound attachment and converts attachment entity
 * names to numeric type ids and back. appendToResponse caches the attachment and preference
 * bindings before rendering, so sizeString, href and the accessors read those cached fields. href
 * joins the preference's protocol, host and app URL with an action key built from the type id,
 * primary key and subscriber; downloadAttachment instead hands the stored bytes to a DownloadFile
 * page.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TypeEntitySubscriberActionKey;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Attachment;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEnterpriseObject;

import er.extensions.ERXUnitAwareDecimalFormat;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class AttachmentLinkComponent extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(AttachmentLinkComponent.class);
	
	
    /**
     * The four type ids below, 0 to 3, are the values two bits can hold.
     */
    public static final int NUM_ACTION_TYPE_BITS = 2;
    public static final int TICKET_ATTACHMENT_TYPE = 0;
    public static final int FAQ_ATTACHMENT_TYPE = 1;
    public static final int PO_ATTACHMENT_TYPE = 2;
    public static final int GENERIC_ATTACHMENT_TYPE = 3;
    
    public static final String TICKET_ATTACHMENT_ENTITY = "TicketAttachment";
    public static final String PO_ATTACHMENT_ENTITY = "POAttachment";
    public static final String FAQ_ATTACHMENT_ENTITY = "FAQAttachment";
    public static final String GENERIC_ATTACHMENT_ENTITY = "GenericAttachment";
    
	/** caches the bound attachment object */
	private Attachment _attachment;
	
	/** caches the bound preference object */
	private Preference _preference;
	
    public AttachmentLinkComponent(WOContext context) {
        super(context);
    }


	/**
	 * With false, bindings are never synced automatically, so each bound value is read through
	 * valueForBinding.
	 */
	@Override
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	
	/** overriding appendToResponse so we can init a few instance variables*/
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Cached before the template renders so the methods it calls see this pass's bindings.
		_attachment = (Attachment) valueForBinding("attachment");
		_preference = (Preference)valueForBinding("preference");
		
		super.appendToResponse(aResponse, aContext);
	}
	
	
	
	public boolean showSizeOnly() {
		Boolean value = (Boolean)valueForBinding("showSizeOnly");
		// An unbound showSizeOnly, like noHtml below, counts as false.
		if (value == null) {
			value = new Boolean(false);
		}
		return value.booleanValue();
	}
	
	public boolean noHtml() {
		Boolean noHtml = (Boolean)valueForBinding("noHtml");
		if (noHtml == null) {
			noHtml = new Boolean(false);
		}
		return noHtml.booleanValue();
	}
	
	
	
	public String sizeString() {
		
		String sizeStr = "";
		
		// Without file data this returns the empty string; otherwise the byte length is formatted
		// with a byte unit and at most one fraction digit.
		if (_attachment.fileData() != null) {
			NumberFormat formatter = new ERXUnitAwareDecimalFormat("byte");
			formatter.setMaximumFractionDigits(1);
			sizeStr = formatter.format(_attachment.fileData().length());
		}
		
		return sizeStr;
	}
	
	public Preference preference() {
		return _preference;
	}
	
	public Attachment attachmentObj() {
		return _attachment;
	}
	
	
	public boolean attachmentHasPrimaryKey() {
		boolean hasPrimaryKey = false;
		
		try {
			// Any lookup exception is logged at debug level and reported as no key, so this check
			// never throws, unlike href.
			hasPrimaryKey = MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject)_attachment) != null;
		} catch (Exception e) {
			_logger.debug("Exception while checking whether attachment has a primary key:" + e, e);
			hasPrimaryKey = false;
		}
		
		return hasPrimaryKey;
	}
	 
    /**
     * Maps an attachment type id to its entity name.
     */
    public static String entityNameForTypeId(int entTypeId) {
        String entityName = "";

        // Ids outside 0 to 3 throw, so the empty initial value is never returned.
        switch (entTypeId) {
            case TICKET_ATTACHMENT_TYPE:
                entityName = TICKET_ATTACHMENT_ENTITY;
                break;

            case FAQ_ATTACHMENT_TYPE:
                entityName = FAQ_ATTACHMENT_ENTITY;
                break;
                
            case PO_ATTACHMENT_TYPE:
                entityName = PO_ATTACHMENT_ENTITY;
                break;
                
            case GENERIC_ATTACHMENT_TYPE:
                entityName = GENERIC_ATTACHMENT_ENTITY;
                break;
                
            default:
                throw new RuntimeException("INTERNAL ERROR: Unsupported attachment type: " + entTypeId);
        }

        return entityName;
    }
    
    

    public static int entityTypeIdForAttachment(Attachment attachmentObj) {
        // For example, a POAttachment object yields 2, and entityNameForTypeId(2) maps back to
        // POAttachment.
        String entityName = ((EOEnterpriseObject) attachmentObj).entityName();
        return entityTypeIdForName(entityName);
    }
    
    /**
     * Maps an attachment entity name to its type id.
     */
    public static int entityTypeIdForName(String entityName) {
        int typeId = -1;

        // Names must match exactly; an unknown name throws instead of returning -1, and a null
        // name fails in equals.
        if (entityName.equals(TICKET_ATTACHMENT_ENTITY))  
            typeId = TICKET_ATTACHMENT_TYPE;
        else if (entityName.equals(FAQ_ATTACHMENT_ENTITY)) 
            typeId = FAQ_ATTACHMENT_TYPE;
        else if (entityName.equals(PO_ATTACHMENT_ENTITY))
        	typeId = PO_ATTACHMENT_TYPE;
        else if (entityName.equals(GENERIC_ATTACHMENT_ENTITY))
        	typeId = GENERIC_ATTACHMENT_TYPE;
        else
            throw new RuntimeException("INTERNAL ERROR: Unsupported attachment entity: " + entityName);

        return typeId;
    }

    
    /**
     * Builds the direct action download URL for the attachment.
     */
    public String href() {

        Integer entityId = MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject) _attachment);

        // Without a primary key the link cannot name the attachment, so this fails before any URL
        // is built.
        if (entityId == null)
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for attachment object.");
        
        Preference aPreference = this._preference;
        String licenseName = aPreference.licenseName();
        String hostName = aPreference.hostAddressAndPortForLinks();
        String downloadHref = MDSUtils.directActionURLForActionNamed(aPreference.httpProtocolStringForNonLoginPage(), hostName, aPreference.appUrl(), 
                "CommonActions/download", null);

        try {

            // The key carries the attachment's type id and primary key plus the subscriber id and
            // license name, and enters the URL through its string form.
            ActionKey actionKey = new TypeEntitySubscriberActionKey(2,
                    entityTypeIdForAttachment(_attachment), entityId.intValue(), aPreference.subscriberId().intValue(),
                    licenseName);

            downloadHref = downloadHref + "?action=" + actionKey + "&id="
                    + aPreference.subscriberId();

        } catch (Exception e) {
            // Key failures, including a null subscriber id, are logged and rethrown unchecked, so
            // rendering fails instead of emitting a broken link.
            String msg = "INTERNAL ERROR: Unable to generate action key for downloading attachment. ";
            _logger.error(msg, e);
            throw new RuntimeException(msg + e, e);
        }

        return downloadHref;
    }
    
    
    public DownloadFile downloadAttachment() {
        // Serves the bytes straight from the attachment, so no primary key is needed here.
        DownloadFile nextPage = (DownloadFile)this.pageWithName("DownloadFile");
        nextPage.setFilename(_attachment.fileName());
        nextPage.setData(_attachment.fileData());
        return nextPage;
    }
}
