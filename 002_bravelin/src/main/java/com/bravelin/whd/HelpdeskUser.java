package com.bravelin.whd;

import javax.mail.internet.InternetAddress;

/**
 * Interface for users that may log in to the help desk.
 */
public interface HelpdeskUser {


    /**
     * Deletion marker, kept as a number rather than a boolean.
     */
    Number deleted();

    /** @return Primary email address. */
    String email();

    /** @return InternetAddress for email method. */
    InternetAddress internetAddress();

    /** @return Secondary email address. */
    String secondaryEmail();

    /**
     * @return First Name of the helpdesk user.
     */
    String firstName();

    /**
     * @return Does the user use ldap auth.
    */

    boolean isLdapClient();

    /**
     * @return Last Name of the helpdesk user.
     */
    String lastName();

    /**
     * @return Full Name of the helpdesk user.
     */
    String fullName();

    /**
     * @return Unique login identifier.
     */
    String loginId();

    /**
     * @return User's password.
     */
    String password();

    /**
     * @param aPwd Set's the user's password.
     */
    void setPassword( String aPwd );

    /**
     * @return The user's subscriber.
     */
    Subscriber subscriber();

    /**
     * Numeric key of the subscriber reached through subscriber().
     */
    Number subscriberId();

    /**
     * @return login attribute to use in the LDAP search.
    */
    public String loginAttributeName();

    /**
     * Display form of the attribute named by loginAttributeName().
     */
    public String friendlyLoginAttributeName();

    /**
     * @return A convenience predicate to check whether the user is a client.
     */
    boolean isClientUser();


    /**
     * @return A convenience predicate to check whether the user is an admin.
     */
    boolean isAdmin();
}
