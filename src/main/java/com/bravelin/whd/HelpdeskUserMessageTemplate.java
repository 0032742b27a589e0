package com.bravelin.whd;

import com.bravelin.util.BBCodeFormatter;
import com.bravelin.util.BBCodeTextFormatter;
import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LocalizationUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;

/**
 * Base of the e-mail message components. The mail factory hands each message its preference,
 * embeddable resources manager, recipient and the addresses of all recipients through key-value
 * coding under those keys; previews set them with init. Callers may also hand the editing context
 * of the message's objects under "ec".
 */
public abstract class HelpdeskUserMessageTemplate extends WOComponent {

	private Preference _preference;
	private EmbeddableResourcesManager _embeddableResourcesManager;
	private HelpdeskUser _recipientHelpdeskUser;
	private NSArray _allRecipientAddresses;
	private EOEditingContext _ec;
	private BBCodeFormatter _bbCodeFormatter;
	private BBCodeTextFormatter _bbCodeTextFormatter;

	public HelpdeskUserMessageTemplate(WOContext context) {
		super(context);
	}

	public void init(Preference preference, EmbeddableResourcesManager embeddableResourcesManager,
			HelpdeskUser recipientHelpdeskUser, NSArray allRecipientAddresses) {
		_preference = preference;
		_embeddableResourcesManager = embeddableResourcesManager;
		_recipientHelpdeskUser = recipientHelpdeskUser;
		_allRecipientAddresses = allRecipientAddresses;
	}

	public Preference preference() {
		return _preference;
	}

	public void setPreference(Preference preference) {
		_preference = preference;
	}

	public EmbeddableResourcesManager embeddableResourcesManager() {
		return _embeddableResourcesManager;
	}

	public void setEmbeddableResourcesManager(EmbeddableResourcesManager embeddableResourcesManager) {
		_embeddableResourcesManager = embeddableResourcesManager;
	}

	public HelpdeskUser recipientHelpdeskUser() {
		return _recipientHelpdeskUser;
	}

	public void setRecipientHelpdeskUser(HelpdeskUser recipientHelpdeskUser) {
		_recipientHelpdeskUser = recipientHelpdeskUser;
	}

	public NSArray allRecipientAddresses() {
		return _allRecipientAddresses;
	}

	public void setAllRecipientAddresses(NSArray allRecipientAddresses) {
		_allRecipientAddresses = allRecipientAddresses;
	}

	public EOEditingContext ec() {
		return _ec;
	}

	public void setEc(EOEditingContext ec) {
		_ec = ec;
	}

	/**
	 * Messages are rendered outside any browser request, so they use the default locale's labels.
	 */
	public NSDictionary translationDict() {
		return LocalizationUtils.defaultTranslationDictionary();
	}

	public BBCodeFormatter bbCodeFormatter() {
		if (_bbCodeFormatter == null) _bbCodeFormatter = new BBCodeFormatter();
		return _bbCodeFormatter;
	}

	public BBCodeTextFormatter bbCodeTextFormatter() {
		if (_bbCodeTextFormatter == null) _bbCodeTextFormatter = new BBCodeTextFormatter();
		return _bbCodeTextFormatter;
	}
}
