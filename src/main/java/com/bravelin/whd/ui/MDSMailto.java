package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.eocontrol.EOEnterpriseObject;

import org.apache.log4j.Logger;

/**
 * A Mailto mail link component.
 */
public class MDSMailto extends WOComponent
{
    /**
     * The logger is keyed to this class.
     */
    protected static Logger _logger = LoggerUtils.getLogger(MDSMailto.class);

    public MDSMailto(WOContext aContext)
    {
        super(aContext);
    }
    public boolean synchronizesVariablesWithBindings()
    {
        return false;
    }
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
    {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    ////////////////////////////////////////////  Bindings  /////////////////////////////////////////////////

    /**
     * This is the string to display in the hyperlink display.  Note that if
     * no email address is found through the email binding or the person object,
     * the email address to be used will be taken from this string.
     * @binding
     */
    public String displayString()
    {
        return (String) valueForBinding("displayString");
    }

    /**
     * This binding is needed to get the TD 'class' value from the parent.
     * @binding
     */
    public String tdClass()
    {
        // Falls back to the "defaultFont" class when the parent binds no tdClass.
        return ((String) valueForBinding("tdClass") != null) ? (String) valueForBinding("tdClass") : "defaultFont";
    }

    /**
     * This is the Person object whose email address to use, if not set in
     * the email binding.
     * @binding
     */
    public EOEnterpriseObject aPerson()
    {
        return (EOEnterpriseObject) valueForBinding("aPerson");
    }

    /**
     * This binding is for a related object to generate a specific ticket/asset
     * subject in the mailto link.
     * @binding
     */
    public EOEnterpriseObject aLinkedObject()
    {
        return (EOEnterpriseObject) valueForBinding("aLinkedObject");
    }

    /**
     * This is the preferred means of delivering the email address to use.
     * @binding
     */
    public String email()
    {
        // If an email binding exists, it wins even when it evaluates to null. The person's email
        // is consulted only when there is no such binding.
        String result = null;
        // First try the email binding...
        if (hasBinding("email")) result = (String) valueForBinding("email");
        // Second try the person object
        else if (aPerson() != null) result = (String) aPerson().valueForKey("email");

        return result;
    }

    ///////////////////////////////////////// Computed Properties ////////////////////////////////////////////

    public String mailtoLink()
    {
        String result = "";
        String email = email();
        // With no address from the binding or the person, the display string itself becomes the
        // address.
        if (email == null) email = displayString();
        // A JobTicket always takes the ticket branch, and gets no subject if its jobTicketId is
        // null. Any other linked entity gets a subject only when it has an assetNumber. Spaces are
        // pre-escaped as %20 because the text goes into a URL, e.g. ticket 42 gives
        // "?Subject=Ticket%2042".
        if ((aLinkedObject() != null) && aLinkedObject().entityName().equals("JobTicket"))
            {
            // Set up the mailto subject line for the given ticket
            if ((Integer) aLinkedObject().valueForKey("jobTicketId") != null)
                email += "?Subject=Ticket%20" + ((Integer) aLinkedObject().valueForKey("jobTicketId")).toString();
            }
        else if ((aLinkedObject() != null) && ((String) aLinkedObject().valueForKey("assetNumber") != null))
            {
            // Set up the mailto subject line for the given asset...
            email += "?Subject=Asset%20Number%20" + (String) aLinkedObject().valueForKey("assetNumber");
            }
        result = "mailto:" + email;
        return result;
    }
    public boolean hasEmail()
    {
        // The displayString fallback is ignored here, so this can be false while mailtoLink still
        // builds a link from the display text.
        return (email() != null);
    }
}
