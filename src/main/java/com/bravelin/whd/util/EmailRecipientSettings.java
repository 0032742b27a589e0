package com.bravelin.whd.util;

/**
 * The recipients chosen for one ticket e-mail in place of the ticket's own settings: which of the
 * client, the assigned tech, the level's techs and the group manager get it, and the cc and bcc
 * addresses used when those are on.
 */
public class EmailRecipientSettings {

	public boolean sendClientEmail;
	public boolean sendTechEmail;
	public boolean sendLevelTechEmail;
	public boolean sendGroupMgrEmail;
	public boolean sendCarbonCopy;
	public boolean sendBccEmail;
	public String ccAddressesForTech;
	public String bccAddresses;

	public EmailRecipientSettings(boolean sendClientEmail, boolean sendTechEmail, boolean sendLevelTechEmail,
			boolean sendGroupMgrEmail, boolean sendCarbonCopy, boolean sendBccEmail,
			String ccAddressesForTech, String bccAddresses) {
		this.sendClientEmail = sendClientEmail;
		this.sendTechEmail = sendTechEmail;
		this.sendLevelTechEmail = sendLevelTechEmail;
		this.sendGroupMgrEmail = sendGroupMgrEmail;
		this.sendCarbonCopy = sendCarbonCopy;
		this.sendBccEmail = sendBccEmail;
		this.ccAddressesForTech = ccAddressesForTech;
		this.bccAddresses = bccAddresses;
	}
}
