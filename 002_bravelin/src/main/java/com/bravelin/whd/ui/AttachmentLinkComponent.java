/*
 * Renders a link or size label for one attachment and supplies its download page and URL.
 * appendToResponse reads the attachment and preference bindings at the start of each render.
 * sizeString(), href(), attachmentHasPrimaryKey() and downloadAttachment() all read those fields,
 * so they assume a render has set them. The static helpers map the four attachment entity names to
 * integer type ids 0 to 3 and back. href() packs that id, the primary key, the subscriber id and
 * the license name into an action key, then appends it to a direct-action download URL.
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

//
// FILE:    AttachmentLinkComponent.java
// PACKAGE: com.bravelin.whd.ui
// 
public class AttachmentLinkComponent extends WOComponent {

    protected static Logger _logger = LoggerUtils.getLogger(com.bravelin.whd.ui.AttachmentLinkComponent.class);

    
    /**
     * Two bits can hold the four type ids 0 to 3 defined below.
     */
    public static final int NUM_ACTION_TYPE_BITS      = 2;
    
    /**
     * Type ids used by entityNameForTypeId and entityTypeIdForName; each pairs with the entity
     * name constant of the same kind.
     */
    public static final int TICKET_ATTACHMENT_TYPE    = 0;
    public static final int FAQ_ATTACHMENT_TYPE       = 1;
    public static final int PO_ATTACHMENT_TYPE        = 2;
    public static final int GENERIC_ATTACHMENT_TYPE   = 3;
    
    public static final String TICKET_ATTACHMENT_ENTITY  = "TicketAttachment";
    public static final String PO_ATTACHMENT_ENTITY      = "POAttachment";
    public static final String FAQ_ATTACHMENT_ENTITY     = "FAQAttachment";
    public static final String GENERIC_ATTACHMENT_ENTITY = "GenericAttachment";

    // Instance Variables
    private Attachment _attachment;
    private Preference _preference;
    
    // 
    // Synchronize Variables With Bindings
    //
    public boolean synchronizesVariablesWithBindings() { return false; }

    //
    // Append To Response
    //
    public void appendToResponse(WOResponse aResponse, WOContext aContext)
    {
        // Fetched again on every render because variables are not synchronized with bindings.
        _attachment = (Attachment)valueForBinding("attachment");
        _preference = (Preference)valueForBinding("preference");
        
        super.appendToResponse(aResponse, aContext);
    }

    //
    // Constructors
    //
    public AttachmentLinkComponent(WOContext context) { super(context); }

    //
    // Show Size Only?
    //        
    public boolean showSizeOnly() {
        // An unbound or null binding falls back to false.
        Boolean value = (Boolean)valueForBinding("showSizeOnly");
        if (value == null) {
            value = new Boolean(false);
        }
        return value.booleanValue();
    }
    
    /**
     * Same default as showSizeOnly: false unless the binding yields TRUE.
     */
    public boolean noHtml() {
        Boolean noHtml = (Boolean)valueForBinding("noHtml");
        if (noHtml == null) {
            noHtml = new Boolean(false);
        }
        return noHtml.booleanValue();
    }

    //
    // Size String
    //
    public String sizeString() {
        // Stays empty when the attachment has no file data.
        String sizeStr = "";
        
        if (_attachment.fileData() != null) {
            // Formats the data length in bytes, letting the unit-aware format choose the unit
            // scale, with at most one digit after the decimal point.
            NumberFormat formatter = new ERXUnitAwareDecimalFormat("byte");
            formatter.setMaximumFractionDigits(1);
            
            sizeStr = formatter.format(_attachment.fileData().length());
        }
        
        return sizeStr;
    }

    //
    // Bindings
    //        
    public Preference preference() { return _preference; }
    public Attachment attachmentObj() { return _attachment; }
    
    //
    // Attachment Has Primary Key
    //
    // This method is used to determine whether the link for the attachment should be displayed
    // to the user.  Creating links to uncommitted objects is not supported and results in an exception.
    // Instead, we'll display the link for committed attachments and non-link text for uncommitted
    // attachments (e.g. those created during the view/update/add cycle).
    // 
    public boolean attachmentHasPrimaryKey() {
        boolean hasPrimaryKey = false;
        try {
            // Any exception from the lookup is logged and treated as no key, so the template gets
            // false and shows plain text instead of a link.
            hasPrimaryKey = (MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject)_attachment) != null);
        } catch (Exception e) {
            _logger.error("Exception while attempting to find primary key for attachment:" + e, e);
            hasPrimaryKey = false;
        }
        
        return hasPrimaryKey;
    }

    //
    // Entity Name for Type Id
    //    
    public static String entityNameForTypeId(int typeId) {
        // Inverse of entityTypeIdForName; for example, 2 yields "POAttachment". Ids outside 0 to 3
        // throw rather than return this empty initial value.
        String entityName = "";
                
        switch(typeId) {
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
              throw new RuntimeException("INTERNAL ERROR: Unsupported attachment type: " + typeId);
        }
        
        return entityName;
    }

    //
    // Entity Type Id for Attachment
    // 
    public static int entityTypeIdForAttachment(Attachment attachmentObj) {
        // Uses the EOF entity name of the attachment. The object must be an EOEnterpriseObject
        // whose entity is one of the four attachment entities, or the cast or the lookup throws.
        return entityTypeIdForName(((EOEnterpriseObject)attachmentObj).entityName());
    }

    public static int entityTypeIdForName(String entityName) {
        // The -1 is never returned, because every unmatched name falls into the throwing else. A
        // null name throws NullPointerException from equals.
        int typeId = -1;
        
        if (entityName.equals(TICKET_ATTACHMENT_ENTITY)) { typeId = TICKET_ATTACHMENT_TYPE; }
        else if (entityName.equals(FAQ_ATTACHMENT_ENTITY)) { typeId = FAQ_ATTACHMENT_TYPE; }
        else if (entityName.equals(PO_ATTACHMENT_ENTITY)) { typeId = PO_ATTACHMENT_TYPE; }
        else if (entityName.equals(GENERIC_ATTACHMENT_ENTITY)) { typeId = GENERIC_ATTACHMENT_TYPE; }
        else { throw new RuntimeException("INTERNAL ERROR: Unsupported attachment entity: " + entityName); }
        
        return typeId;
    }

    //
    // Href
    //    
    public String href() {
        // Precondition: the attachment must be committed, because a null key throws here.
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject((EOEnterpriseObject)_attachment);
        if (entityId == null) {
            throw new RuntimeException("INTERNAL ERROR: Null primary key value for attachment object.");
        }
        
        Preference aPreference = _preference;
        String licenseName     = aPreference.licenseName();
        String hostName        = aPreference.hostAddress();

        // Base URL for the CommonActions/download direct action, built from the preference's
        // protocol, host and application URL.
        String downloadHref = MDSUtils.directActionURLForActionNamed(aPreference.httpProtocolString(),
                                                                     hostName, aPreference.appUrl(),
                                                                     "CommonActions/download", null);

        try {
            // 2 is the download-attachment action type
            ActionKey actionKey = new TypeEntitySubscriberActionKey(2,
                                                                    entityTypeIdForAttachment(_attachment),
                                                                    entityId.intValue(),
                                                                    aPreference.subscriberId().intValue(),
                                                                    licenseName);
            
            // The action key is appended in its string form, followed by the subscriber id as the
            // id parameter. For example, a TicketAttachment with key 57 encodes type id 0 and
            // entity id 57.
            downloadHref = downloadHref + "?action=" + actionKey + "&id=" + aPreference.subscriberId();

            return downloadHref;
        } catch (Exception e) {
            String msg = "INTERNAL ERROR: Unable to generate action key for downloading attachment. ";
            _logger.error(msg, e);
            throw new RuntimeException(msg + e);
        }
    }

    //
    // Download Attachment
    //    
    public DownloadFile downloadAttachment() {
        // Action method that returns the DownloadFile page loaded with this attachment's file name
        // and data.
        DownloadFile nextPage = (DownloadFile)pageWithName("DownloadFile");
        nextPage.setFilename(_attachment.fileName());
        nextPage.setData(_attachment.fileData());
        
        return nextPage;
    }
}
