/*
 * Enterprise object for a mailbox that tickets are read from: host, credentials, protocol (IMAP or
 * POP3), port, SSL flag and status counters, with the subscriber's preference supplying the
 * reply-to display name and timeout. Several getters fill in defaults when nothing is stored: the
 * protocol falls back to IMAP, the port to the protocol's well-known port, and the timeout counter
 * and enabled flag to 0. useDirectSsl, statusIcon and mailTicketsProtocolString build on those
 * defaulted getters, so stored nulls still produce definite answers.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailAccount extends MDSGenericRecord {
  private static Logger _logger = LoggerUtils.getLogger(EmailAccount.class);

  public static final int IMAP = 1;
  public static final int POP3 = 2;

  /**
   * Integer forms of the protocol codes used in equals checks; these match only Integer values,
   * not other Number types.
   */
  public static final Integer IMAP_ACCOUNT = new Integer(IMAP);
  public static final Integer POP3_ACCOUNT = new Integer(POP3);

  public InternetAddress replyToInternetAddress() {
    // Uses mailTicketsEmail as the address and the preference's emailAccountName as display name
    // when that name is non-empty. If construction throws, for example on an unparsable address,
    // the error is logged and null is returned, so callers must handle null. Needs a non-null
    // subscriber and preference.
    InternetAddress replyToAddress = null;
    String address = mailTicketsEmail();
    String personal = subscriber().preference().emailAccountName();
    try {
      if (!MDSUtils.isEmptyOrNullString(personal)) {
        replyToAddress = new InternetAddress(address, personal);
      } else {
        replyToAddress = new InternetAddress(address);
      }

    } catch (Exception e) {
      _logger.error("Unable to create reply-to address for email account '" + mailTicketsEmail() + "': " + e, e);
    }
    return replyToAddress;
  }

  public Number connectionTimeout() {
        Number value = subscriber().preference().mailTimeout();
    // Falls back to 10 when the subscriber's preference has no mailTimeout.
    if (value == null) {
      value = new Integer(10);
    }

    return value;
  }

  public boolean useDirectSsl() {
    boolean useDirectSsl = false;
    // Needs useSsl equal to 1; IMAP then qualifies only on port 993, while POP3 qualifies on any
    // port. Example: IMAP with SSL and no stored port gives port() 993, so true; IMAP with SSL
    // stored on 143 gives false.
    if (useSslBoolean() && ((IMAP_ACCOUNT.equals(mailTicketsProtocol()) && port().intValue() == 993) || POP3_ACCOUNT.equals(mailTicketsProtocol()))) {
      useDirectSsl = true;
    }
    return useDirectSsl;
  }

  public String statusIcon() {
    // Disabled icon unless emailEnabled is 1; otherwise green when the daemon timeout counter is 0
    // (null reads as 0) and red for any other count.
    return !new Integer(1).equals(emailEnabled()) ? "/helpdesk/status_disabled.gif" : ((emailDaemonTimeoutCounter() == null) || new Integer(0).equals(emailDaemonTimeoutCounter())) ? "/helpdesk/status_green.gif" : "/helpdesk/status_red.gif";
  }

  public String mailTicketsProtocolString() {
    String str = "";
    if (IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
     str = "imap";
    } else if (POP3_ACCOUNT.equals(mailTicketsProtocol())) {
      str = "pop3";
    } else {
      // Reached for any code other than 1 or 2; a null protocol never lands here, since it reads
      // as IMAP.
      str = "unknown_protocol";
    }
    return str;
  }

  public EmailAccount() {
    super();
  }

  public Number emailDaemonTimeoutCounter() {
    Number value = (Number) storedValueForKey("emailDaemonTimeoutCounter");
    // A null counter reads as 0, which statusIcon treats as green.
    if (value == null) {
      value = new Integer(0);
    }
    return value;
  }

  public void setEmailDaemonTimeoutCounter(Number value) {
    takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
  }


  public Number emailEnabled() {
    return (Number) storedValueForKey("emailEnabled") == null ? new Integer(0) : (Number) storedValueForKey("emailEnabled");
  }
  
  public boolean emailEnabledBoolean() {
    return new Integer(1).equals(emailEnabled());
 }

  public void setEmailEnabled(Number value) {
    takeStoredValueForKey(value, "emailEnabled");
  }


  public String emailHost() {
    return (String) storedValueForKey("emailHost");
  }

  public void setEmailHost(String value) {
    takeStoredValueForKey(value, "emailHost");
  }


  public String mailTicketsEmail() {
    return (String) storedValueForKey("mailTicketsEmail");
  }

  public void setMailTicketsEmail(String value) {
    takeStoredValueForKey(value, "mailTicketsEmail");
  }

  public Number mailTicketsProtocol() {

    // A null protocol reads as IMAP, which also drives the port default and the protocol string.
    return (Number) storedValueForKey("mailTicketsProtocol") == null ? IMAP_ACCOUNT : (Number) storedValueForKey("mailTicketsProtocol");
  }

  public void setMailTicketsProtocol(Number value) {
    takeStoredValueForKey(value, "mailTicketsProtocol");
  }


  public ProblemType problemType() {
    return (ProblemType) storedValueForKey("problemType");
  }
  public void setProblemType(ProblemType aProblemType) {
    takeStoredValueForKey(aProblemType, "problemType");
  }

 
  public String password() {
    return (String) storedValueForKey("password");
  }

  public void setPassword(String value) {
    takeStoredValueForKey(value, "password");
  }


  public String userName() {
    return (String) storedValueForKey("userName");
  }

  public void setUserName(String value) {
    takeStoredValueForKey(value, "userName");
  }


  public TechGroup techgroup() {
    return (TechGroup) storedValueForKey("techgroup");
  }

  public void setTechgroup(TechGroup value) {
    takeStoredValueForKey(value, "techgroup");
  }


  public Subscriber subscriber() {
    return (Subscriber) storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }


  public Number port() {
    Number value = (Number) storedValueForKey("port");
    // With no stored port the default follows protocol and SSL: IMAP gives 993 with SSL or 143
    // without, POP3 gives 995 or 110, and any other code gives 0. A stored port is returned
    // unchanged.
    if(value == null) {
      boolean usingSsl = new Integer(1).equals(useSsl());
      if(IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
        value = new Integer(usingSsl ? 993 : 143);
      } else if(POP3_ACCOUNT.equals(mailTicketsProtocol())) {
        value = new Integer(usingSsl ? 995 : 110);
      } else {
        value = new Integer(0);
      }
    }
    return value;
  }


  public void setPort(Number value) {
    takeStoredValueForKey(value, "port");
  }


  public boolean useSslBoolean() {
    return (new Integer(1).equals(useSsl()));
  }
  
  /**
   * Can return null; useSslBoolean and port() treat that as SSL off.
   */
  public Number useSsl() {
    return (Number) storedValueForKey("useSsl");
  }

  public void setUseSsl(Number value) {
    takeStoredValueForKey(value, "useSsl");
  }

}
