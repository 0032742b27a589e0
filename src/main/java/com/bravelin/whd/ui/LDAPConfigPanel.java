/*
 * Provides the LDAP settings panel on top of AbstractLdapConfigPanel. It supplies parallel label
 * and value arrays for the authentication-mode and sync-key popups. It exposes the dialog message
 * from the superclass's item handler.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LdapConnection;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class LDAPConfigPanel extends AbstractLdapConfigPanel {

	protected static Logger _logger = LoggerUtils.getLogger(LDAPConfigPanel.class);

	private static boolean _SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
	
	public LDAPConfigPanel(WOContext context) {
		super(context);
	}
	
    /**
     * Delegates to the item handler, so messages raised while editing the LDAP settings appear on
     * this panel.
     */
    public DialogMessage dialogMessageObject() { return super.displayGroupItemHandler().dialogMessageObject(); }
	/**
	 * Labels and values are matched by index. Adding or reordering a mode means changing both
	 * arrays at the same position.
	 */
	public NSArray ldapAuthenticationLabels = new NSArray(new String[] {"Anonymous", "Simple", "DIGEST-MD5", "CRAM-MD5"});
	public NSArray ldapAuthenticationValues = new NSArray(new Integer[] {new Integer(LdapConnection.ANONYMOUS), new Integer(LdapConnection.SIMPLE), new Integer(LdapConnection.DIGEST_MD5), new Integer(LdapConnection.CRAM_MD5)});

	/**
	 * Client authentication has the same modes minus Anonymous, so these arrays are one shorter
	 * than the pair above.
	 */
	public NSArray ldapClientAuthenticationLabels = new NSArray(new String[] {"Simple", "DIGEST-MD5", "CRAM-MD5"});
	public NSArray ldapClientAuthenticationValues = new NSArray(new Integer[] {new Integer(LdapConnection.SIMPLE), new Integer(LdapConnection.DIGEST_MD5), new Integer(LdapConnection.CRAM_MD5)});

	public NSArray syncKeyLabels = new NSArray(new String[] {"User Name", "E-Mail", "Authentication Attribute"});
	public NSArray syncKeyValues = new NSArray(new Integer[] {new Integer(LdapConnection.SYNC_USER_NAME), new Integer(LdapConnection.SYNC_EMAIL), new Integer(LdapConnection.SYNC_AUTH_ATTR)});

	/**
	 * In WebObjects, returning null from an action redisplays the current page, so the form simply
	 * re-renders.
	 */
	public WOComponent updateFormLayout() {
		return null;
	}
}
