/*
 * Describes an asset expiration alert that goes only to the asset-alert tech of the subscriber's
 * preference. The client, cc and SMS templates and subjects are null and the extra recipient lists
 * are empty. That leaves a single tech message, rendered from "AssetAlertTechMessage" with the
 * asset bound as "asset". The alert type given at construction picks which expiration date and
 * label key the subject uses.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.whd.Asset;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

/**
 * Used when sending information about an alert involving an Asset entry.
 */
public class AssetAlertEmailMessageDescriptor extends AbstractEmailMessageDescriptor {

	private static final String TEMPLATE_NAME_FOR_CLIENTS = null;
	private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = null;
	private static final String TEMPLATE_NAME_FOR_TECHS = "AssetAlertTechMessage";
	private static final String TEMPLATE_NAME_FOR_SMS = null;

	/**
	 * These are the accepted alert types. Any other value is stored without a check and makes
	 * techSubject throw.
	 */
	public static final int CONTRACT_EXPIRATION = 1;
	public static final int LEASE_EXPIRATION = 2;
	public static final int WARRANTY_EXPIRATION = 3;

	private int _alertType;
	private Asset _asset;

	/**
	 * @param alertType the type of asset alert. E.g., WARRANTY_EXPIRATION
	 */
	public AssetAlertEmailMessageDescriptor(Asset asset, int alertType) {
		// The asset must be non-null, since it is dereferenced here.
		super(asset.preference());
		_asset = asset;
		_alertType = alertType;
	}

	public String emailTypeStr() {
		return "Asset Alert";
	}

	public NSDictionary templateBindings() {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey(_asset, "asset");
		return bindings;
	}

	public String templateNameForClients() {
		return TEMPLATE_NAME_FOR_CLIENTS;
	}

	public String templateNameForCcClients() {
		return TEMPLATE_NAME_FOR_CC_CLIENTS;
	}

	public String templateNameForTechs() {
		return TEMPLATE_NAME_FOR_TECHS;
	}

	public String templateNameForSms() {
		return TEMPLATE_NAME_FOR_SMS;
	}

	public String clientSubject() {
		return null;
	}

	public String ccClientSubject() {
		return null;
	}

	public String techSubject() {
		String key;
		NSTimestamp expDate = null;
		// Each case pairs a label key with its date. For example, WARRANTY_EXPIRATION (3) selects
		// the warranty key and warrantyExpirationDate.
		switch (_alertType) {
			case CONTRACT_EXPIRATION:
				key = "email.msg.asset.subject.contractExpiration";
				expDate = _asset.contractExpiration();
				break;
			case LEASE_EXPIRATION:
				key = "email.msg.asset.subject.leaseExpiration";
				expDate = _asset.leaseExpirationDate();
				break;
			case WARRANTY_EXPIRATION:
				key = "email.msg.asset.subject.warrantyExpiration";
				expDate = _asset.warrantyExpirationDate();
				break;
			default:
				throw new RuntimeException("INTERNAL ERROR: Unrecognized asset alert type: " + _alertType);
		}
		String subject = EmailMessageDescriptorUtils.customLabelForKey(key);
		// Placeholder 1 receives the asset number and placeholder 2 the expiration date. The date
		// is formatted with the default business zone's formatter from the subscriber's
		// preference.
		subject = LocalizationUtils.replaceVar(subject, 1, _asset.assetNumber());
		NSTimestampFormatter formatter = _asset.subscriber().preference().defaultBusinessZone().dateFormatter();
		subject = LocalizationUtils.replaceVar(subject, 2, formatter.format(expDate));
		return subject;
	}

	public String techSmsSubject() {
		return null;
	}

	public HelpdeskEmailRecipients toRecipients() {
		HelpdeskEmailRecipients recipients = new HelpdeskEmailRecipients();
		// The super constructor stores asset.preference(), but this tech and the subject's date
		// formatter come from the subscriber's preference instead.
		recipients.addTech(_asset.subscriber().preference().assetAlertTech());
		return recipients;
	}

	public HelpdeskEmailRecipients ccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients bccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients smsRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

}
