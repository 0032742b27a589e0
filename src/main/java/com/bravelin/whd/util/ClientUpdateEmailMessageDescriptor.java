package com.bravelin.whd.util;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Implements rules for sending email to techs and client when a ticket is updated
 * by the client.
 * @see AbstractEmailMessageDescriptor
 * @see EmailMessageDescriptor
 * @see HelpdeskEmailMessageRecipientDescriptor
 *
 */
public class ClientUpdateEmailMessageDescriptor extends UpdateEmailMessageDescriptor
	{
	/**
	 * @param aJobTicket
	 * @param currentUser
	 * @param clientSecondaryAddr
	 */
	public ClientUpdateEmailMessageDescriptor(
		JobTicket aJobTicket,
		Client currentUser,
		String clientSecondaryAddr)
		{
		super(aJobTicket, currentUser, clientSecondaryAddr);
		}

	/**
	 * @param aJobTicket
	 * @param currentUser
	 * @param clientSecondaryAddr
	 * @param overrideRecipients
	 * @param emailRecipientsOverride
	 * @param recipientsToShowButNotSendTo
	 */
	public ClientUpdateEmailMessageDescriptor(
		JobTicket aJobTicket,
		Client currentUser,
		String clientSecondaryAddr,
		boolean overrideRecipients,
		EmailRecipientSettings emailRecipientsOverride,
		NSArray recipientsToShowButNotSendTo)
		{
		super(
			aJobTicket,
			currentUser,
			clientSecondaryAddr,
			overrideRecipients,
			emailRecipientsOverride,
			recipientsToShowButNotSendTo);
		}
	
	/**
	 * Cache for to: recipient list
	 */
	private HelpdeskEmailRecipients _toRecipients = null;
	  
	/**
	 * Override from UpdateEmailMessageDescriptor to implement rules based on:
	 * - user type (tech or client)
	 * - ticket assigned Tech
	 * - ticket assigned TGL
	 * - rules for TGL
	 * - rules for ticket assigned Tech
	 * - overall subscriber email rules
	 * @see com.bravelin.whd.AbstractEmailMessageDescriptor#toRecipients()
	 */
	public HelpdeskEmailRecipients toRecipients()
		{
		// Computed once per descriptor; later changes to the ticket or its assignment are not
		// reflected.
		if (_toRecipients == null)
			{
			NSMutableArray toArray = new NSMutableArray();
			// Recipient overrides are rejected with a RuntimeException for client updates, raised
			// only on the first call.
			if (this.emailRecipientsOverride() != null)
				{
				throw new RuntimeException("INTERNAL ERROR: Attempt to override recipients for a client update ticket e-mail.");
				}
				
			// The current user must be a Client; any other type fails this cast.
			Client currentClient = (Client)this.currentUser();
			// Client recipients come before tech recipients; the two lists are appended without
			// removing duplicates between them.
			toArray.addObjectsFromArray(this.toClientRecipientsForUpdateByClient(currentClient));
			toArray.addObjectsFromArray(this.toTechRecipientsForUpdateByClient(currentClient));
			_toRecipients = new HelpdeskEmailRecipients(null, null, null, toArray);
			_toRecipients.setClientSecondaryAddr(this.clientSecondaryAddress());
			}
		return _toRecipients;
		}

	/**
	 * Returns list of clients to whom email should be sent.
	 * <ol>
	 * <li>If the preference requests a system-wide email to the client,
	 *     send to the original ticket client creator <b>and</b> to the
	 *     current user if different.</li>
	 * <li>In any case, send email to the admin listed to receive ticket update email.</li>
	 * </ol>
	 * @param currentClient The client performing the update.
	 * @return List of clients to receive the update message.
	 */
	protected NSArray toClientRecipientsForUpdateByClient(Client currentClient)
		{
		// The reporter and the updating client are added only when the preference is on; the admin
		// contacts are always added.
		NSMutableArray toArray = new NSMutableArray();
		Preference preference = this.jobTicket().preference();
		if (preference.isEmailSentToClientOnClientTicketUpdates())
			{
			// preference rule requires that an e-mail be sent to the creator of the ticket
			if (this.jobTicket().clientReporter() != null)
				MDSUtils.addUniqueObjectsToArray(new NSArray(this.jobTicket().clientReporter()), toArray);
			// if the current user and the ticket client creator are different, send to both
			if (currentClient != null &&
				!(currentClient.equals(this.jobTicket().clientReporter())))
				MDSUtils.addUniqueObjectsToArray(new NSArray(currentClient), toArray);
			}
		// send to the admin(s) configured to receive e-mail updates of this ticket
		MDSUtils.addUniqueObjectsToArray(EmailMessageDescriptorUtils.adminContactsGettingEmailForUpdatesOfTicket(this.jobTicket()), toArray);
		return toArray;
		}

	/**
	 * Constructs and returns the To: for a ticket for a client update. The rules are:
	 * <ul>
	 * <li>If there is no assigned TGL for the ticket,
	 * notify the currently assigned Tech if one exists and if tech preference is
	 * set to receive email on ticket updates.</li>
	 * <li>If a TGL is assigned and email to techs is required for the level:</li>
	 * <ol>
	 *   <li>If the 
	 * notification rules for the level so specify, then add the
	 * currently assigned tech to the To: list if not already 
	 * included.</li>
	 *	 <li>If the 
	 * notification rules for the level so specify, then add the
	 * TGL level manager to the To: list if not already included.</li>
	 *	 <li>If the level rules specify that the appropriate techs
	 * for the level be included (or the ticket is unassigned and the level
	 * so specifies for unassigned tickets), then add all those techs
	 * (appropriately filtered for type/category/etc.) to the To: list if not 
	 * already included.</li>
	 * </ol>
	 * <li>Otherwise, notify the assigned tech if he or she requests email on ticket updates.</li>
	 * </ul>
	 * @return Constructed To: recipients.
	 * @see HelpdeskEmailRecipients
	 */
	protected NSArray toTechRecipientsForUpdateByClient(Client currentClient)
		{
		NSMutableArray toArray = new NSMutableArray();
		// Set only when the level sends to the assigned tech, the ticket has no tech and the
		// level's "if unassigned" flag is on; then the level techs are added even if
		// sendClientUpdateToLevelTechs is off.
		boolean levelTechsOverride = false;

		TechGroupLevel level = this.jobTicket().techGroupLevel();

		// apply rule that no TGL is assigned
		if (level == null)
			{
			// With no level, the assigned tech is the only possible tech recipient, and only if
			// that tech wants update e-mail.
			if (this.jobTicket().clientTech() != null &&
				this.jobTicket().clientTech().emailOnTicketUpdateBoolean())
				MDSUtils.addUniqueObjectsToArray(new NSArray(this.jobTicket().clientTech()), toArray);
			}
		// apply rules for a TGL
		else
			{
			// is email sent to techs for this level?
			if (this.isEmailToTechsRequiredForThisLevel(level))
				{
				// whatever the TGL settings, honor the setting that the assigned tech should be notified
				if (level.sendClientUpdateToTechBoolean())
					{
					// apply the "if unassigned" flag
					if (this.jobTicket().clientTech() == null)
						levelTechsOverride = level.sendClientUpdateToLevelTechsIfUnassignedBoolean();
					else
						MDSUtils.addUniqueObjectsToArray(new NSArray(this.jobTicket().clientTech()), toArray);
					}
	
				// add techs for level if specified by setting or by explicit override
				if (levelTechsOverride ||
					level.sendClientUpdateToLevelTechsBoolean())
					MDSUtils.addUniqueObjectsToArray(this.jobTicket().filteredTechGroupLevelTechs(), toArray);
	
				// add group manager for the level if specified by setting
				if (level.sendClientUpdateToGroupMgrBoolean() &&
					this.jobTicket().groupManager() != null)
					MDSUtils.addUniqueObjectsToArray(new NSArray(this.jobTicket().groupManager()), toArray);
				}
			// if email to techs isn't required for this level, then only send email if assigned tech
			// is marked to receive updates
			else
				{
				// When the level does not require tech e-mail, the assigned tech's own setting
				// decides, as in the no-level case.
				if (this.jobTicket().clientTech() != null)
					{
					Tech assignedTech = this.jobTicket().clientTech();
					if (this.isAssignedTechRequestingEmail(assignedTech))
						MDSUtils.addUniqueObjectsToArray(new NSArray(this.jobTicket().clientTech()), toArray);
					}
				}
			}
		return toArray;
		}

	/**
	 * Protected so subclasses can change who counts as requesting e-mail.
	 */
	protected boolean isAssignedTechRequestingEmail(Tech tech)
		{
		return tech.emailOnTicketUpdateBoolean();
		}

	protected boolean isEmailToTechsRequiredForThisLevel(TechGroupLevel level)
		{
		// A null level never requires tech e-mail.
		return (level != null &&
			level.isEmailSentToTechsOnClientTicketUpdates());
		}
	}
