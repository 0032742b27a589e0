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
 * Wrapper around com.bravelin.util.MDSMailDelivery - renders the body of 
 * an email from a WOComponent. 
 */

public class ComponentEmailGenerator {
	/*
	 * Build a message using MDSMailDelivery.composePlainTextEmail or composeHtmlEmail.
	 * The message body will be taken from the WebObjects component with the provided name. 
	 * There should be two components in the application called "<componentName>" and
	 * "<componentName>HTML" - the HTML component will be used for the HTML part, and the 
	 * plain text one will be used for the plain text part. 
	 * 
	 * The data to be placed into the page component is provided in the NSDictionary "componentData".
	 * The keys and values will be used as the keys and values for a call to takeValueForKey() 
	 * on the component.
	 * 
	 * @param componentName the component to use for the message.
	 * @param useHTMLEmail if true, compose an HTML email from <name>HTML and <name>, otherwise a plain text email from <name>. 
	 * @param from a String with the sender's email address
	 * @param friendlyFrom the "friendly" version of the sender's email address
	 * @param replyTo a String with the Reply-To address to use; if empty, the sender's address is used.
	 * @param to the recipients
	 * @param subject the subject line to use. 
	 * @param charset the character set to use, e.g. UTF-8
	 * @param hostName the name of the machine the mail will be delivered from
	 * @param mailSession the mail session to use. 
	 * @param usePrecedenceBulk passed on to MDSMailDelivery to mark the message as bulk mail. 
	 * @return the composed message
	 */
	
	public static MDSMimeMessage buildComponentEmailMessage(String componentName, NSDictionary componentData, 
													boolean useHTMLEmail, 
													String from, String friendlyFrom, String replyTo, 
													NSArray to, String subject, String charset, String hostName, Session mailSession,  
													boolean usePrecedenceBulk) 
							throws MDSMailDelivery.MailDeliveryException {

		// Same as the overload below with no CC recipients.
		return buildComponentEmailMessage(componentName, componentData, useHTMLEmail, from, friendlyFrom, replyTo, 
				to, null, // ccTo
				subject, charset, hostName, mailSession, usePrecedenceBulk);

	}

	/**
	 * As above, plus ccTo, which is handed to MDSMailDelivery as given.
	 */
	public static MDSMimeMessage buildComponentEmailMessage(String componentName, NSDictionary componentData, 
			boolean useHTMLEmail, 
			String from, String friendlyFrom, String replyTo, 
			NSArray to, NSArray ccTo, String subject, String charset, String hostName, Session mailSession,  
			boolean usePrecedenceBulk) 
					throws MDSMailDelivery.MailDeliveryException {

		MDSMimeMessage message;

		if (MDSUtils.isEmptyOrNullString(replyTo)) replyTo = from;

		message = null;

		// Only the HTML branch renders the "<componentName>HTML" component; both branches pass
		// componentName on to MDSMailDelivery as the last argument.
		if (useHTMLEmail) {
			message = MDSMailDelivery.composeHtmlEmail (from, friendlyFrom,
					replyTo, to,ccTo, subject,
					htmlContent (componentName, componentData),
					plainTextContent (componentName, componentData),  
					charset, hostName, mailSession, 
					usePrecedenceBulk, componentName);
		} else {
			message = MDSMailDelivery.composePlainTextEmail (from, friendlyFrom,
					replyTo, to, ccTo, subject,
					plainTextContent (componentName, componentData), 
					charset, hostName, mailSession, 
					usePrecedenceBulk, componentName);
		}

		return message;

	}


	// use the component to generate the content of the plain text part. 
	protected static String plainTextContent (String componentName, NSDictionary componentData) {
		// Despite its name this renders whichever component is named; htmlContent reuses it with
		// the "HTML" suffix. Needs a running WOApplication, since the page comes from
		// WOApplication.application().
		WORequest fakeRequest;
		WOContext fakeContext;
		WOComponent messageComponent;
		Enumeration keys;
		String key;

		// the page is rendered outside of any request-response cycle, so build a 
		// fake request and context to instantiate the component with. 

		fakeRequest = new WORequest ("GET", "/", "HTTP/1.0", null, null, null);
		fakeContext = new WOContext (fakeRequest);
		messageComponent = WOApplication.application().pageWithName (componentName, fakeContext);

		// Every key must be a String and settable on the component through key-value coding; all
		// values are set before the page is rendered.
		keys = componentData.keyEnumerator();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			messageComponent.takeValueForKey (componentData.valueForKey (key), key);
		}

		// The component's whole response content becomes the message body.
		return messageComponent.generateResponse().contentString();    
	}


	// use the HTML component to generate the content of the HTML part. 
	protected static String htmlContent (String componentName, NSDictionary componentData) {
		// For "Welcome" this renders "WelcomeHTML".
		return plainTextContent (componentName + "HTML", componentData);
	}

}
