/*
 * A record for a mailbox that tickets are read from over IMAP or POP3, holding host, credentials,
 * protocol, port and SSL settings plus links to a problem type, tech group and subscriber. Several
 * getters fill in defaults when the stored value is null: the protocol falls back to IMAP, enabled
 * falls back to 0 and the port is derived from protocol and SSL. The derived helpers (direct-SSL
 * choice, status icon, protocol name) build on those defaulted getters, so an account with nothing
 * stored behaves as IMAP.
 */
package com.bravelin.whd;

public class EmailAccount extends MDSGenericRecord {

  /**
   * Codes stored in mailTicketsProtocol. The Integer forms below are used for equals checks
   * against the stored Number.
   */
  public static final int IMAP = 1;
  public static final int POP3 = 2;

  public static final Integer IMAP_ACCOUNT = new Integer(IMAP);
  public static final Integer POP3_ACCOUNT = new Integer(POP3);
  
  /**
   * True only when SSL is on and the account is either IMAP on port 993 or POP3 on any port. For
   * example, IMAP with SSL on port 143 gives false. An unset port with IMAP and SSL resolves to
   * 993 and gives true.
   */
  public boolean useDirectSsl() {
    boolean useDirectSsl = false;
    if (useSslBoolean()) {
      if ((IMAP_ACCOUNT.equals(mailTicketsProtocol()) && (port().intValue() == 993)) || POP3_ACCOUNT.equals(mailTicketsProtocol())) {
        useDirectSsl = true;
      }
    }
    
    return useDirectSsl;
  }
  
  /**
   * A disabled or unset account always gets the disabled icon. An enabled one is green when the
   * timeout counter is null or 0, and red otherwise: a counter of 3 gives red.
   */
  public String statusIcon() {
    if (!new Integer(1).equals(emailEnabled())) {
      return "/helpdesk/status_disabled.gif";
    } else {
      return (emailDaemonTimeoutCounter() == null) || (new Integer(0).equals(emailDaemonTimeoutCounter())) ? "/helpdesk/status_green.gif" : "/helpdesk/status_red.gif";
    }
  }
  
  /**
   * A null protocol reads as IMAP and yields "imap". "unknown_protocol" appears only when a stored
   * value is neither 1 nor 2.
   */
  public String mailTicketsProtocolString() {
    String str = "";
    
    if (IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
      str = "imap";
    } else if (POP3_ACCOUNT.equals(mailTicketsProtocol())) {
      str = "pop3";
    } else {
      str = "unknown_protocol";
    }
    
    return str;
  }
  
  public Number emailDaemonTimeoutCounter() {
    return (Number)storedValueForKey("emailDaemonTimeoutCounter");
  }

  public void setEmailDaemonTimeoutCounter(Number value) {
    takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
  }

  public Number emailEnabled() {
    return ((Number)storedValueForKey("emailEnabled") == null) ? new Integer(0) : (Number)storedValueForKey("emailEnabled");
  }

  public void setEmailEnabled(Number value) {
    takeStoredValueForKey(value, "emailEnabled");
  }

  public String emailHost() {
    return (String)storedValueForKey("emailHost");
  }

  public void setEmailHost(String value) {
    takeStoredValueForKey(value, "emailHost");
  }

  public String mailTicketsEmail() {
    return (String)storedValueForKey("mailTicketsEmail");
  }

  public void setMailTicketsEmail(String value) {
    takeStoredValueForKey(value, "mailTicketsEmail");
  }

  public Number mailTicketsProtocol() {
    // Null falls back to IMAP, which port(), useDirectSsl and mailTicketsProtocolString all rely
    // on.
    return ((Number)storedValueForKey("mailTicketsProtocol") == null) ? IMAP_ACCOUNT : (Number)storedValueForKey("mailTicketsProtocol");
  }

  public void setMailTicketsProtocol(Number value) {
    takeStoredValueForKey(value, "mailTicketsProtocol");
  }

  public ProblemType problemType() {
    return (ProblemType)storedValueForKey("problemType");
  }

  public void setProblemType(ProblemType value) {
    takeStoredValueForKey(value, "problemType");
  }

  public String password() {
    return (String)storedValueForKey("password");
  }

  public void setPassword(String value) {
    takeStoredValueForKey(value, "password");
  }

  public String userName() {
    return (String)storedValueForKey("userName");
  }

  public void setUserName(String value) {
    takeStoredValueForKey(value, "userName");
  }

  public TechGroup techgroup() {
    return (TechGroup)storedValueForKey("techgroup");
  }

  public void setTechgroup(TechGroup value) {
    takeStoredValueForKey(value, "techgroup");
  }

  public Subscriber subscriber() {
    return (Subscriber)storedValueForKey("subscriber");
  }

  public void setSubscriber(Subscriber value) {
    takeStoredValueForKey(value, "subscriber");
  }

  public Number port() {
    // A stored port always wins. Otherwise IMAP gives 993 with SSL or 143 without, POP3 gives 995
    // or 110, and any other protocol gives 0.
    Number value = (Number)storedValueForKey("port");
    if (value == null) {
      boolean usingSsl = new Integer(1).equals(useSsl());
      if (IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
        value = new Integer(usingSsl ? 993 : 143);
      } else if (POP3_ACCOUNT.equals(mailTicketsProtocol())) {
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
    // Only an Integer 1 counts as on; null or any other value is off.
    return new Integer(1).equals(useSsl());
  }
  
  public Number useSsl() {
    return (Number)storedValueForKey("useSsl");
  }

  public void setUseSsl(Number value) {
    takeStoredValueForKey(value, "useSsl");
  }

}
