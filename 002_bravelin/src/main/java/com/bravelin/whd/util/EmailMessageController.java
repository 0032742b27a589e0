package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

/**
 *  This class acts as a central controller to manage sending e-mail messages. The class
 *  is static, i.e., do not instantiate it.
 *
 *  <p>Messages are built from EmailMessageDescriptor implementations.
 *  </p>
 *  
 */
public class EmailMessageController {
    
    // Cached class reference used to look up the logger.
    static Class emailMessageControllerClass;

    protected static Logger _logger = 
      LoggerUtils.getLogger( emailMessageControllerClass == null 
            ? (emailMessageControllerClass = loadClass( "com.bravelin.whd.util.EmailMessageController" )) 
            : emailMessageControllerClass);
    
    // Message types
    public final static int UPDATED    = 2;
    /**
     * The values are not contiguous. sendMessage maps 5, and anything below DELETED, to UPDATED.
     */
    public final static int DELETED    = 3;
    public final static int ALERT      = 4;
    public final static int REASSIGNED = 6;
    
    //
    //  =================================  PUBLIC INTERFACE  =================================
    //  
    
    /**
     *  Creates e-mail messages for the passed-in data and sends them.
     *  Messaging exceptions while sending are logged but not re-thrown.
     *
     *  @param  aJobTicket should be the subscriber's current ticket that has
     *      just been edited.
     *  @param  ec is the editing context to use
     *  @param  type should be UPDATED, DELETED, ALERT, or REASSIGNED.
     *      Any other value below DELETED, or 5, is treated as UPDATED.
     *  @param  comparer should be the EmailSystemComparer to keep track of
     *      e-mails that have been sent.
     */
    public static EmailResults sendMessage( JobTicket aJobTicket, EOEditingContext ec, int type, 
        Preference aPreference, HelpdeskUser currentUser,
        EmailSystemComparer comparer ) throws Exception {
            
        // Convert anything less than a proper setting, and type 5, to be an UPDATE email. 
        if ((type < DELETED) || (type == 5)) type = UPDATED;
        
        // Initialize the comparer with the message type otherwise it won't get
        // properly registered when adding the new e-mail.
        comparer.setMessageType( type );
        
        // Returned to the caller even when sending fails. Per-message failures are recorded in it.
        EmailResults emailResults = new EmailResults();

        // Start a new mail session for this message
        Session mailSession = EmailUtils.newMailSessionForPreference( aPreference );
        // For a type above REASSIGNED no case matches, so this stays null and nothing is sent.
        NSArray messages = null; // store message list
        
        TicketEmailFactory emailFactory = new TicketEmailFactory( 
            mailSession, aPreference, currentUser 
        );
        
        // Create the messages and send them.
        switch ( type ) {
        case UPDATED:
            messages = emailFactory.createMessages(
                ec, new UpdateEmailMessageDescriptor(), aJobTicket, emailResults 
            );
            break;
        case DELETED:
            messages = emailFactory.createMessages(
                ec, new DeletedEmailMessageDescriptor(), aJobTicket, emailResults
            );
            break;
        case ALERT:
            messages = emailFactory.createMessages(
                ec, new AlertEmailMessageDescriptor(), aJobTicket, emailResults
            );
            break;
        case REASSIGNED:
            messages = emailFactory.createMessages(
                ec, new ReassignedEmailMessageDescriptor(), aJobTicket, emailResults
            );
            break;            
        }

        // Send messages
        try {
            // Only a MessagingException from this step is swallowed. Exceptions raised while
            // building the messages propagate to the caller.
            _sendMessages( mailSession, aPreference, messages, emailResults, comparer );
        }
        catch ( MessagingException e ) {
            _logger.warn( "Error while attempting to send email messages:", e );
        }
        
        return emailResults;
    }

    private static void _sendMessages( 
        Session mailSession, Preference aPreference, NSArray messages, EmailResults emailResults, EmailSystemComparer comparer 
    ) throws MessagingException {
        // Send messages now
        if ( (messages != null) && (messages.count() > 0) ) {
            Transport transport = null;
            
            try {
                transport = EmailUtils.newConnectedMailTransportForSessionAndPreference( 
                    mailSession, aPreference 
                );
            }
            finally {
                // The transport is closed right after connecting
                if ( transport != null ) {
                    transport.close();
                }
            }
            
            // Hand each message to the transport and register it with the comparer.
            for ( Enumeration messages_e = messages.objectEnumerator(); messages_e.hasMoreElements(); ) {
                // The cast requires the factory to return MDSMimeMessage instances.
                MDSMimeMessage aMessage = (MDSMimeMessage) messages_e.nextElement();
                
                try {
                    sendMessageToAllRecipients( transport, aMessage, true );
                }
                catch ( MessagingException e ) {
                    // Record the failure and continue with the remaining messages.
                    emailResults.addToExceptions( e, new NSArray( aMessage.getAllRecipients() ), false );
                }
                
                // Registered whether or not sending failed, so the comparer sees every built
                // message.
                comparer.addNewSystemMessage( aMessage );
            } // for each message

            if ( transport != null ) { 
                transport.close(); 
            }
        } // if messages need to be sent
    }
    
    /**
     *  Sends the passed-in message to all its recipients with the transport.
     *  Does nothing if newSystem is true or if the transport or message is null.
     */
    public static void sendMessageToAllRecipients( Transport aTransport, Message aMessage, boolean newSystem )
        throws MessagingException {

        // Sends to every recipient address the message itself carries, not to a list supplied by
        // the caller.
        if (( aTransport != null ) && (aMessage != null) && ! newSystem ) {
            aTransport.sendMessage( aMessage, aMessage.getAllRecipients() );
        }
    }

    // Loads a class by name for the logger lookup.
    
    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
