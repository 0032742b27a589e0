package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

/**  
 * The generic message that is used to provide basic information about a ticket
 * request when a more specific notification is not needed.
 */
public class GenericMessage extends HelpdeskUserMessageTemplate {
    
    //============================================================================================
    // Constants
    //============================================================================================
    
    /** Key for messageBody property. */
    public static final String MESSAGE_BODY_KEY = "messageBody";
    /** Key for flag: set to true if you want only partial page info printed out. */
    public static final String PARTIAL_DOCUMENT_KEY = "partialDocument";
    
    //============================================================================================
    // Properties
    //============================================================================================

    public boolean partialDocument = false;
    /**
     * Starts as an empty string, not null, and partialDocument starts false, so a message used
     * without setting either still has defined values.
     */
    public String messageBody      = "";

    //============================================================================================
    // Constructors
    //============================================================================================

    /** Default constructor, required by superclass. */
    public GenericMessage( WOContext context ) {
        super( context );
    }

    //============================================================================================
    // Self-Initializer
    //============================================================================================

    /**  Special init method for this class. */
    @Override
    public void init( Preference preference,
                                               // embedded attachments, if any
                                               EmbeddableResourcesManager mgr,
                                               // the person we're sending the message to
                                               HelpdeskUser recipientHelpdeskUser,
                                               // other people receiving the message:
                                               NSArray allRecipientAddresses ) {
        // This only passes the preference, embedded resources manager, recipient and full
        // recipient list to the superclass. messageBody and partialDocument are not touched by it.
        super.init( preference, mgr, recipientHelpdeskUser, allRecipientAddresses );
    }

}
