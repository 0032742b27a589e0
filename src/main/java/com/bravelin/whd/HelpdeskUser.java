/*
 * Declares what callers can read from any helpdesk user through one type, whatever class
 * implements it: identity and mail addresses, login names and password, the owning subscriber,
 * LDAP connection details, a time zone provider, and a per-user list page size. Only the password,
 * its cache date and that page size have setters.
 */
package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

import javax.mail.internet.InternetAddress;

/**  
 * Interface used to provide methods that represent a
 * WHD user, including administrators and clients.
 */
public interface HelpdeskUser {

    public Number deleted();
    public String email();
    public InternetAddress internetAddress();
    public String secondaryEmail();
    public String firstName();
    /**
     * Written without the public modifier, yet as an interface method it is public just like every
     * other method declared here.
     */
    boolean isLdapClient();
    public String lastName();
    public String lastFirst();
    public String fullName();
    public String loginId();
    public String userName();
    public String password();
    public void setPassword( String password );
    public NSTimestamp passwordCacheDate();
    public void setPasswordCacheDate( NSTimestamp passwordCacheDate );
    public Subscriber subscriber();
    public Number subscriberId();
    public String loginAttributeName();
    public String friendlyLoginAttributeName();

    public boolean isClientUser();
    public boolean isAdmin();

    public LdapConnection ldapConnection();
    public String rdn();
    public TimeZoneProvider timeZoneProvider();

    public Number inactive();

    public Number itemsPerPageForLargeListPopups();
    public void setItemsPerPageForLargeListPopups( Number itemsPerPageForLargeListPopups );
}
