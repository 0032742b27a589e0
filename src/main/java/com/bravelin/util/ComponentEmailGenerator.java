/*
 * Builds a MIME mail message whose body is the rendered output of a named WebObjects component.
 * The bindings are set on a freshly created page, its response text becomes the body, and
 * MDSMailDelivery composes either an HTML message given both an HTML and a plain-text body, or a
 * plain-text-only message. The HTML body comes from a second component named with "HTML" appended,
 * so HTML mail needs both components to exist.
 */
package com.bravelin.util;

import com.bravelin.whd.util.MDSMimeMessage;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.util.Enumeration;

import javax.mail.Session;

/**
 * 
 * Utility class for converting the (HTML or plain text) output of a specified WOComponent into an e-mail
 * message (MDSMimeMessage).
 * 
 */
public class ComponentEmailGenerator {
    
    public static MDSMimeMessage buildComponentEmailMessage( String componentName, NSDictionary bindings,
                                                             boolean useHTMLEmail, String from, String friendlyFrom,
                                                             String replyTo, NSArray to, String subject, String charset,
                                                             String contentTransferEncodingForPlainText,
                                                             String contentTransferEncodingForHtml,
                                                             String hostName, Session mailSession, boolean usePrecedenceBulk )
        throws MDSMailDelivery.MailDeliveryException 
    {
        // Convenience overload without copy recipients; it passes null for both cc and bcc.
        return buildComponentEmailMessage( componentName, bindings, useHTMLEmail, from, friendlyFrom,
                                           replyTo, to, null, null, subject, charset, contentTransferEncodingForPlainText,
                                           contentTransferEncodingForHtml, hostName, mailSession, usePrecedenceBulk );
    }
    
    public static MDSMimeMessage buildComponentEmailMessage( String componentName, NSDictionary bindings,
            boolean useHTMLEmail, String from, String friendlyFrom,
            String replyTo, NSArray to, NSArray ccTo, NSArray bccTo,
            String subject, String charset,
            String contentTransferEncodingForPlainText,
            String contentTransferEncodingForHtml, String hostName,
            Session mailSession, boolean usePrecedenceBulk ) 

    	throws MDSMailDelivery.MailDeliveryException 
    {
        // An empty or null reply-to falls back to the sender address.
        if ( MDSUtils.isEmptyOrNullString(replyTo) ) replyTo = from;
        MDSMimeMessage message = null;
        // The HTML branch renders two components, componentName + "HTML" and componentName, with
        // the same bindings; the component name is also handed to the composer.
        if ( useHTMLEmail )
            message = MDSMailDelivery.composeHtmlEmail( from, friendlyFrom, replyTo, 
                                                        to, ccTo, bccTo, subject,
                                                        htmlContent( componentName, bindings ),
                                                        plainTextContent( componentName, bindings ), 
                                                        charset, contentTransferEncodingForPlainText, 
                                                        contentTransferEncodingForHtml, hostName,
                                                        mailSession, usePrecedenceBulk, componentName, null );
        else
            message = MDSMailDelivery.composePlainTextEmail( from, friendlyFrom, replyTo, 
			             to, ccTo, bccTo, subject, 
                         plainTextContent( componentName, bindings ), 
                         charset, contentTransferEncodingForPlainText, 
                         hostName, mailSession, usePrecedenceBulk, componentName );
        return message;
    }

	protected static String plainTextContent( String componentName, NSDictionary bindings ) {
		// A synthetic GET request gives the page a context of its own, so rendering does not
		// depend on any incoming request.
		WOContext context =
            new WOContext( new WORequest( "GET", "/", "HTTP/1.0", null, null, null ) );
		WOComponent messageComponent = WOApplication.application().pageWithName( componentName, context );
		// Each binding is set on the component by key-value coding under its key; keys must be
		// Strings or the cast fails.
		Enumeration bindingKeys = bindings.keyEnumerator();
		while ( bindingKeys.hasMoreElements() ) {
		    String key = (String)bindingKeys.nextElement();
		    messageComponent.takeValueForKey( bindings.valueForKey( key ), key );
		}
		return messageComponent.generateResponse().contentString();
	}

	protected static String htmlContent( String componentName, NSDictionary bindings ) {
		// For example, componentName "Welcome" renders the HTML body from component "WelcomeHTML"
		// with the same bindings.
		return plainTextContent( componentName + "HTML", bindings );
	}

}
