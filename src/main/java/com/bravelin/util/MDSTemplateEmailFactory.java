/*
 * Builds javax.mail messages whose bodies come from WebObjects components rendered as templates.
 * The constructor fixes the mail session, charset, transfer encodings, host name and
 * bulk-precedence flag. Each createMessage call passes these settings, together with the subject
 * and addresses for that message, to MDSMailDelivery. messageContent produces each body by
 * rendering a named component in a throwaway context after pushing every binding into it. The
 * presence of an HTML template name alone chooses between an HTML email with plain-text content
 * and a plain-text-only email.
 */
package com.bravelin.util;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/** Creates Emails from given templates. */
public class MDSTemplateEmailFactory {

	private static Logger _logger = LoggerUtils.getLogger(MDSTemplateEmailFactory.class);
	
	private Session _mailSession;
	private String _charset;
	private String _contentTransferEncodingForPlainText;
	private String _contentTransferEncodingForHtml;
	private String _hostName;
	private boolean _usePrecedenceBulk;
	
	public MDSTemplateEmailFactory(Session mailSession, String charset, String contentTransferEncodingForPlainText, String contentTransferEncodingForHtml, String hostName, boolean usePrecedenceBulk) {
		_mailSession = mailSession;
		_charset = charset;
		_contentTransferEncodingForPlainText = contentTransferEncodingForPlainText;
		_contentTransferEncodingForHtml = contentTransferEncodingForHtml;
		_hostName = hostName;
		_usePrecedenceBulk = usePrecedenceBulk;
	}

	/** Creates a new populated email message instance based on the given information. */
	public Message createMessage(String subject, String plainTextTemplateName, String htmlTemplateName, NSDictionary bindingsForTemplate, InternetAddress fromAddress,
																	 InternetAddress replyToAddress, NSArray toRecipients, NSArray ccRecipients, 
																	 NSArray bccRecipients, EmbeddedResourceRegistry embeddedResourceRegistry) throws MDSMailDelivery.MailDeliveryException {
		Message message = null; 
		// With an HTML template name, the plain-text template is still rendered and passed to the
		// HTML composer alongside the HTML body.
		if(htmlTemplateName != null){
			_logger.debug("MDSTemplateEmailFactory.createMessage(): "
					+ "toRecipients = " + toRecipients
					+ " ccRecipients = " + ccRecipients
					+ " bccRecipients = " + bccRecipients);
			message = MDSMailDelivery.composeHtmlEmail(fromAddress, replyToAddress, toRecipients, ccRecipients, bccRecipients, 
								  																						 subject, messageContent(htmlTemplateName, bindingsForTemplate), 
								  																						 messageContent(plainTextTemplateName, bindingsForTemplate), 
								  																						 _charset, _contentTransferEncodingForPlainText, _contentTransferEncodingForHtml, _hostName, _mailSession,
								  																						 _usePrecedenceBulk, htmlTemplateName, embeddedResourceRegistry);
		}else{
			// Without an HTML template, the HTML transfer encoding and the embedded resource
			// registry are not used.
			message = MDSMailDelivery.composePlainTextEmail(fromAddress, replyToAddress, toRecipients, ccRecipients, bccRecipients, 
					 																						subject, messageContent(plainTextTemplateName, bindingsForTemplate), 
					 																						_charset, _contentTransferEncodingForPlainText, _hostName, _mailSession,
					 																						_usePrecedenceBulk, plainTextTemplateName);
		}
		return message;
	}

	/** Renders the named component with the given bindings and returns its content. */
	public static String messageContent(String componentName, NSDictionary bindingsForTemplate) {
		// A synthetic GET request for "/" gives pageWithName a context to build the component in,
		// independent of any incoming request.
		WOContext context = new WOContext(new WORequest("GET", "/", "HTTP/1.0", null, null, null));
		WOComponent messageComponent = WOApplication.application().pageWithName(componentName, context);
		// Each binding key is cast to String and set on the component through key-value coding, so
		// keys must be strings. An empty dictionary renders the template without setting any
		// values.
		for (Enumeration bindingKeysEnumeration = bindingsForTemplate.keyEnumerator(); bindingKeysEnumeration.hasMoreElements();) {
			String key = (String) bindingKeysEnumeration.nextElement();
			_logger.debug("MDSTemplateEmailFactory.messageContent(): Setting component '"
							+ componentName
							+ "' value for key '"
							+ key
							+ "'...");
			messageComponent.takeValueForKey(bindingsForTemplate.valueForKey(key),
					key);
		}
		// Rendering happens only after every binding is set, so the returned content reflects all
		// of them.
		return messageComponent.generateResponse().contentString();
	}

}
