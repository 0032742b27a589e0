package com.bravelin.whd.util;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

import javax.mail.internet.InternetAddress;

/**
 *  Interface used by EmailMessageController helpers to retrieve information
 *  about an e-mail message. Contains methods for all required attributes of a message.
 */
public interface EmailMessageDescriptor {
    /**
     * Recipients come in To, Cc, Bcc and SMS groups. The subject and template methods mirror these
     * groups, with separate client and tech variants.
     */
    public HelpdeskEmailRecipients toRecipients();
    
    public HelpdeskEmailRecipients ccRecipients();
    
    public HelpdeskEmailRecipients bccRecipients();
    
    public HelpdeskEmailRecipients smsRecipients();
    
    public NSArray recipientsToShowButNotSendTo();
    
    public String clientSubject();
    
    public String ccClientSubject();
    
    public String techSubject();
    
    public String techSmsSubject();
    
    public String templateNameForClients();
    
    public String templateNameForCcClients();
    
    public String templateNameForTechs();
    
    public String templateNameForSms();
    
    public String templateSuffixForText();
    
    public String templateSuffixForHtml();
    
    public String templateSuffixForPlainHtml();
    
    public NSDictionary templateBindings();
    
    public InternetAddress replyToInternetAddress();
    
    public void doPostProcessingForEmailResults(EmailResults emailResults);
}
