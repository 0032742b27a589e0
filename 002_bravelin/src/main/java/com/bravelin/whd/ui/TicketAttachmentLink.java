/*
 * Renders a download link for the TicketAttachment in the "ticketAttachment" binding.
 * appendToResponse reads that binding into a field before rendering. href and string depend on
 * that field: href builds a CommonActions/download URL that carries an ActionKey made from the
 * attachment's primary key, and string supplies the link text.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ActionKey;
import com.bravelin.whd.Preference;
import com.bravelin.whd.TicketAttachment;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class TicketAttachmentLink extends WOComponent {

    private TicketAttachment _ticketAttachment = null;

    public TicketAttachmentLink(WOContext context) { super(context); }

    public boolean synchronizesVariablesWithBindings() { return false; }

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Must come before super because href() and string() read the field while the template
		// renders.
		_ticketAttachment = (TicketAttachment) valueForBinding("ticketAttachment");
		super.appendToResponse(aResponse, aContext);
	 }


    public Boolean noHtml() {
        Boolean noHtml = (Boolean) valueForBinding("noHtml");
        if (noHtml == null) { noHtml = new Boolean(false); }
        return noHtml;
    }


    /**
     * Builds the base URL from the preference's protocol, host and app URL, then appends ?id=
     * followed by an ActionKey made from the primary key and the license name.
     */
    public String href() {
        Integer entityId = MDSDatabaseUtils.primaryKeyForObject(_ticketAttachment);
        // Throws rather than produce a link with no id, because an object that has no primary key
        // cannot be addressed.
        if (entityId == null)
            throw new RuntimeException(
        		"INTERNAL ERROR: Null primary key value for enterprise _ticketAttachmentect.");

		Preference aPreference = _ticketAttachment.jobticket().preference();

		String licenseName = aPreference.licenseName();
		String hostName = aPreference.hostAddress();

        String downloadHref = MDSUtils.directActionURLForActionNamed(aPreference.httpProtocolString(),
																	 hostName,
																     aPreference.appUrl(),
														             "CommonActions/download",
														     		 null);
        ActionKey actionKey = new ActionKey();
        actionKey.setAction(entityId.intValue(), licenseName);
        downloadHref = new StringBuffer().append(downloadHref)
                                         .append("?id=")
                                         .append(actionKey)
                                         .toString();
        return downloadHref;
    }



    /**
     * A non-empty "string" binding takes precedence as the text. Otherwise the attachment's file
     * name is used, and a placeholder is shown when no attachment was bound.
     */
    public String string() {
        String string = (String) valueForBinding("string");
        if (MDSUtils.isEmptyOrNullString(string)) {
            if (_ticketAttachment == null) {
                string = "<<INTERNAL ERROR: Could not get attachment binding.>>";
            }else {
                string = _ticketAttachment.fileName();
            }
        }
        return string;
    }


}
