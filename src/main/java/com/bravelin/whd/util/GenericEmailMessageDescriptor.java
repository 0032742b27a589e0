package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Instances of this class encapsulate all the information needed for Helpdesk to create a generic e-mail message
 * with a given type, subject, body and recipients.
 * 
 * @see com.bravelin.util.MDSTemplateEmailFactory
 */
public class GenericEmailMessageDescriptor extends AbstractEmailMessageDescriptor {

    // CONSTANTS
    private static Logger _logger = LoggerUtils.getLogger(GenericEmailMessageDescriptor.class);
    /**
     * One template name serves clients, cc clients, techs and SMS alike.
     */
    private static final String TEMPLATE_NAME = "GenericMessage";


    // INSTANCE VARIABLES
    private String _body;
    private String _messageType;
    private String _subject;
    HelpdeskEmailRecipients _toRecipients, _ccRecipients, _bccRecipients, _smsRecipients;
    
    /**
     * The recipient objects are stored as given. HelpdeskEmailFactory removes users from the cc
     * and bcc sets and calls methods on every set without null checks, so all four must be
     * non-null and are changed in place.
     */
    public GenericEmailMessageDescriptor(Preference aPreference,
                                         String messageType,
                                         String subject,
                                         String body,
                                         HelpdeskEmailRecipients toRecipients,
                                         HelpdeskEmailRecipients ccRecipients,
                                         HelpdeskEmailRecipients bccRecipients,
                                         HelpdeskEmailRecipients smsRecipients) {
        super(aPreference);
        _messageType = messageType;
        _subject = subject;
        _body = body;
        _toRecipients = toRecipients;
        _ccRecipients = ccRecipients;
        _bccRecipients = bccRecipients;
        _smsRecipients = smsRecipients;
    }  // public GenericEmailMessageDescriptor(Preference aPreference, String messageType, String subject, String body,...

    // OVERRIDE
    public NSDictionary templateBindings() {
        // The body is exposed to the template under the key "messageBody". The factory adds its
        // own keys to a mutable clone of this dictionary.
        return new NSDictionary(_body,"messageBody");
    }  // public NSDictionary templateBindings()
    
    
    /** @see EmailMessageDescriptor#emailTypeStr() */
    public String emailTypeStr() {
        // The caller-supplied message type is reported as this e-mail's type.
        return _messageType;
    }  // public String emailTypeStr()

    public String templateNameForClients() {
        return TEMPLATE_NAME;
    }  // public String templateNameForClients()
    
    public String templateNameForCcClients() {
        return TEMPLATE_NAME;
    }  // public String templateNameForCcClients()
    
    public String templateNameForTechs() {
        return TEMPLATE_NAME;
    }  // public String templateNameForTechs()
    
    public String templateNameForSms() {
        return TEMPLATE_NAME;
    }  // public String templateNameForSms()

    /** @see EmailMessageDescriptor#clientSubject() */
    public String clientSubject() {
        // Every audience gets the same caller-supplied subject.
        return _subject;
    }  // public String clientSubject()
    
    public String ccClientSubject() {
        return _subject;
    }  // public String ccClientSubject()

    /** @see EmailMessageDescriptor#techSubject() */
    public String techSubject() {
        return _subject;
    }  // public String techSubject()
    
    public String techSmsSubject() {
        return _subject;
    }  // public String techSmsSubject()

    /** @see EmailMessageDescriptor#toRecipients() */
    public HelpdeskEmailRecipients toRecipients() {
        return _toRecipients;
    }  // public HelpdeskEmailRecipients toRecipients()

    /** @see EmailMessageDescriptor#ccRecipients() */
    public HelpdeskEmailRecipients ccRecipients() {
        return _ccRecipients;
    }  // public HelpdeskEmailRecipients ccRecipients()

    public HelpdeskEmailRecipients bccRecipients() {
        return _bccRecipients;
    }  // public HelpdeskEmailRecipients bccRecipients()

    public HelpdeskEmailRecipients smsRecipients() {
        return _smsRecipients;
    }  // public HelpdeskEmailRecipients smsRecipients()

}  // public class GenericEmailMessageDescriptor extends AbstractEmailMessageDescriptor {
