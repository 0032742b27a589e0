package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

/**
 * Instances of this class encapsulate all the information needed for Helpdesk to create an e-mail message to notify
 * Helpdesk Users (i.e., Techs and Clients) when a Job Ticket has been escalated.
 * @see AbstractTicketEmailMessageDescriptor
 * @see EmailMessageDescriptor
 * @see com.bravelin.util.MDSTemplateEmailFactory
 */
public class EscalationEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

    // CONSTANTS
    protected static Logger _logger = LoggerUtils.getLogger(EscalationEmailMessageDescriptor.class);
    
    private static final String SUBJECT_FOR_EMAIL = "Ticket <id> <statusTypeName>";

    // INSTANCE VARIABLES
    private JobTicket.ResponsibleParty _oldResponsibleParty;
    private JobTicket.ResponsibleParty _newResponsibleParty;

    /**
     * Returns a new instance of EscalationEmailMessageDescriptor for the specified ticket.
     * @param aJobTicket the JobTicket for which the message is being sent.
     * @param oldResponsibleParty the party responsible for the ticket before the escalation.
     * @param newResponsibleParty the party responsible for the ticket after the escalation.
     */
    public EscalationEmailMessageDescriptor(JobTicket aJobTicket, JobTicket.ResponsibleParty oldResponsibleParty, JobTicket.ResponsibleParty newResponsibleParty) {
        // The preference is always taken from the ticket being escalated.
        super(aJobTicket.preference(), aJobTicket, null);
        _oldResponsibleParty = oldResponsibleParty;
        _newResponsibleParty = newResponsibleParty;
    }

    // OVERRIDE

    /** @see EmailMessageDescriptor#emailTypeStr() */
    public String emailTypeStr() {
        return "Escalation";
    }  // public String emailTypeStr()

    /** @see EmailMessageDescriptor#clientSubject() */
    public String clientSubject() {
        return "";
    }

    /** @see EmailMessageDescriptor#techSubject() */
    public String techSubject() {
        // With no previous responsible party, the subject names only the new party; otherwise it
        // names both the old and the new.
        String customLabel = _oldResponsibleParty.isNone() ?
                "email.msg.escalatedTo.subject.tech" : "email.msg.escalatedFromTo.subject.tech";
        String subject = EmailMessageDescriptorUtils.customLabelForKey(customLabel);
        subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
        // The basic ticket variables are replaced first; placeholder 5 then receives the old
        // party's name and placeholder 6 the new party's.
        subject = LocalizationUtils.replaceVar(subject,5, _oldResponsibleParty.name());
        subject = LocalizationUtils.replaceVar(subject,6, _newResponsibleParty.name());
        return subject;
    }  // public String techSubject();

    /** @see EmailMessageDescriptor#toRecipients() */
    // Notify the previous tech, the ticket's client tech and that tech's supervisor, each per their e-mail settings
    public HelpdeskEmailRecipients toRecipients() {
        NSMutableArray toArray = new NSMutableArray();
        Tech oldTech = _oldResponsibleParty.techValue();
        // The new tech is read from the ticket's client tech, not from the new responsible party
        // held by this descriptor.
        Tech newTech = jobTicket().clientTech();
        // The previous party is notified only when it is a tech who has opted in to reassignment
        // notices.
        if (oldTech != null && oldTech.emailOnTicketReassignmentBoolean()) {
            toArray.addObject(oldTech);
        }
        if (newTech != null) {
            if (newTech.emailOnTicketAssignmentBoolean()) {
                toArray.addObject(newTech);
            }

            // The supervisor is checked against their own setting, so they can be notified even
            // when the new tech has opted out.
            Tech supervisor = newTech.supervisor();
            if (supervisor != null) {
                if (newTech.supervisor().emailOnSupervisedTechReassignmentBoolean()) {
                    toArray.addObject(supervisor);
                }
            }
        }
        // Only the last argument is filled, and the list can be empty when nobody qualifies.
        return new HelpdeskEmailRecipients(null, null, null, toArray);
    }  // public HelpdeskEmailRecipients toRecipients()
    
}  // public class EscalationEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {
