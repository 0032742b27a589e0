package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

/**
 * Generates and formats an email message from templates and supplied bindings.
 */
public class MDSTemplateEmailFactory {
    /**
     * Instantiates a new MDSTemplateEmailFactory
     * @param mailSession
     * @param charset optional charset, typically "ISO-8859-1" or "UTF-8"
     * @param hostName optional sender host name 
     * @param usePrecedenceBulk if true message is marked "Precedence: bulk"
     */
    public MDSTemplateEmailFactory(Session mailSession, String charset, String hostName, boolean usePrecedenceBulk) {
        // charset and hostName are stored as given, possibly null, and passed unchanged to
        // MDSMailDelivery.
        super();
        _mailSession = mailSession;
        _charset = charset;
        _hostName = hostName;
        _usePrecedenceBulk = usePrecedenceBulk;
    }
    
    /**
     * Creates a new, fully formatted message ready for delivery using the specified templates and 
     * data bindings.
     * @see MDSMailDelivery#composeHtmlEmail
     * @param subject
     * @param plainTextTemplateName may be null if message contains an html body
     * @param htmlTemplateName may be null if message contains a plaintext body
     * @param bindings dictionary of key/value objects to be bound to template
     * @param fromAddress
     * @param replyToAddress
     * @param toRecipients
     * @param ccRecipients
     * @return the composed message
     * @throws MDSMailDelivery.MailDeliveryException
     */
    public Message createMessage(String subject, String plainTextTemplateName, String htmlTemplateName, NSDictionary bindings, InternetAddress fromAddress, InternetAddress replyToAddress, NSArray toRecipients, NSArray ccRecipients) 
        throws MDSMailDelivery.MailDeliveryException 
    {
        Message message = null;
        
        // A non-null HTML template always selects the HTML message, which also renders the
        // plain-text template, when one is given, as its alternative body.
        if(htmlTemplateName != null) { 
            message = MDSMailDelivery.composeHtmlEmail(
                            fromAddress, replyToAddress, toRecipients, ccRecipients, subject, 
                            messageContent(htmlTemplateName, bindings), 
                            plainTextTemplateName != null ? messageContent(plainTextTemplateName, bindings) : null, 
                            _charset, _hostName, _mailSession, _usePrecedenceBulk, htmlTemplateName);        
        } else {
            // This branch requires plainTextTemplateName; with both template names null it is
            // passed to messageContent as null.
            message = MDSMailDelivery.composePlainTextEmail(
                            fromAddress, replyToAddress, toRecipients, ccRecipients, subject, 
                            messageContent(plainTextTemplateName, bindings), 
                            _charset, _hostName, _mailSession, _usePrecedenceBulk, plainTextTemplateName);
        }
        
        return message;
    }
    
    /**
     * Generates a message content of a component
     * @param componentName the component to get the content from
     * @param bindings values from this dictionary will be bound as values to keys in the component. EG, 
     * bindings "firstName=Fred" would have "firstName" bound to "Fred" in the component.
     * @return a string representation of "componentName"
     */
    public static String messageContent(String componentName, NSDictionary bindings) {
        // The synthetic GET request lets components render outside any real request cycle.
        // pageWithName needs a context, and this also requires a running WOApplication.
        WORequest request = new WORequest("GET", "/", "HTTP/1.0", null, null, null);
        WOContext context = new WOContext(request);
        WOComponent messageComponent = WOApplication.application().pageWithName(componentName, context);
        
        // bindings must be non-null and its keys must be Strings, since every key is cast. Each
        // value is pushed into the component by key-value coding before rendering.
        for(Enumeration keys = bindings.keyEnumerator(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            
            messageComponent.takeValueForKey(bindings.valueForKey(key), key);
        }
        
        // Rendering happens only here, after all bindings are set, so values bound in the loop
        // above appear in the content.
        WOResponse response = messageComponent.generateResponse();

        return response.contentString();
    }

    private Session _mailSession;
    private String _charset;
    private String _hostName;
    private boolean _usePrecedenceBulk;
}
