package com.bravelin.whd.util;

import com.bravelin.whd.JobTicket;

/**
 *  Interface used by EmailMessageController helpers to retrieve information
 *  about an e-mail message. Contains methods for all required attributes of a message.
 */
public interface EmailMessageDescriptor {
    /**
     * Recipients come in To, Cc and SMS groups. The subject and template methods mirror these
     * groups, with separate client and tech variants.
     */
    public HelpdeskEmailRecipients toRecipientsForTicket( JobTicket aJobTicket );
    
    public HelpdeskEmailRecipients ccRecipientsForTicket( JobTicket aJobTicket );
    
    public HelpdeskEmailRecipients smsRecipientsForTicket( JobTicket aJobTicket );
    
    public String clientSubjectForTicket( JobTicket aJobTicket );
    
    public String ccClientSubjectForTicket( JobTicket aJobTicket );
    
    public String techSubjectForTicket( JobTicket aJobTicket );
    
    public String techSmsSubjectForTicket( JobTicket aJobTicket );
    
    public String templateNameForClients();
    
    public String templateNameForCcClients();
    
    public String templateNameForTechs();
    
    public String templateNameForSms();
}
