/*
 * Validates incoming mail-account and outgoing SMTP settings by actually connecting, builds
 * JavaMail sessions, SMTP transports and message stores from stored settings, and formats
 * recipient lists as HTML or plain text. Both connection paths run the blocking connect inside a
 * ThreadTimer with a per-setting timeout. The worker hands its result back by throwing
 * ObjectReturnException, which the caller catches, and every other failure leaves as a
 * MessagingException. The SMTP path also records success or failure on the Preference through a
 * temporary editing context, and EmailResults uses the formatting helpers for its summary
 * sentences.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.ThreadTimer;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailUtils
{
    private static final Logger _logger = LoggerUtils.getLogger(EmailUtils.class);

    /**
     *  This method returns null if the settings contained in emailAccount
     *  are sufficient to log into and retrieve Messages from the specified
     *  account.
     *  
     *  Otherwise a string error message is returned so that we may display the
     *  problem to the user.
     */
    public static String messageForAccountValidationFailure(EmailAccount emailAccount)
    {
        String msg = null;

        try
        {
            EmailUtils.validateAccountSettings(emailAccount);
        }
        catch (AuthenticationFailedException e)
        {
            _logger.debug("Authentication failed: " + e, e);
            // Login failures get a fixed message in place of the server's text, while other
            // failures show the beautified exception message.
            msg = "Authentication failed.";
        }
        catch (Exception e)
        {
            _logger.debug("Unable to establish connection: " + e, e);
            msg = MDSUtils.beautifiedMessageForThrowable(e);
        }
        
        return msg;
    }

    /**
     * Proves the settings by opening a connected store and closing it at once. Connect errors
     * propagate to the caller, while errors from close are ignored so they can't turn a successful
     * check into a failure.
     */
    public static void validateAccountSettings(EmailAccount emailAccount) throws MessagingException
    {
        Store store = null;

        try
        {
            store = EmailUtils.mailStoreForEmailAccount(emailAccount);
        }
        finally
        {
            try
            {
                if (store != null) store.close();
            }
            catch (Throwable t)
            {
                // do nothing if we have a problem closing the store.
            }
        }
    }
    
    /**
     * Same contract as messageForAccountValidationFailure, applied to the SMTP settings: it
     * returns null on success, otherwise a message to show.
     */
    public static String messageForSmtpValidationFailure(Preference aPreference)
    {
        String msg = null;
        
        try
        {
            EmailUtils.validateSmtpSettings(aPreference);
        }
        catch (AuthenticationFailedException e)
        {
            _logger.debug("Authentication failed: " + e, e);
            msg = "Authentication failed.";
        }
        catch (Exception e)
        {
            _logger.debug("Unable to establish connection: " + e, e);
            msg = MDSUtils.beautifiedMessageForThrowable(e);
        }
        
        return msg;
    }
    
    /**
     * As a side effect of opening the transport, a successful check stores SMTP_SUCCESS on the
     * preference and a failed one stores SMTP_FAILURE. The session itself is never connected, so
     * it needs no closing.
     */
    public static void validateSmtpSettings(Preference aPreference) throws MessagingException
    {
        Session session = null;
        Transport transport = null;
        
        try
        {
            session = EmailUtils.newMailSessionForPreference(aPreference);
            transport = EmailUtils.newConnectedMailTransportForSessionAndPreference(session, aPreference);
        }
        finally
        {
            try
            {
                if (transport != null) transport.close();
            }
            catch (Throwable t)
            {
                // do nothing if we have a problem closing the transport
            }
        }
    }
    
    //------------------
    //   SMTP
    //------------------
    
    private static Object mailSessionSyncObject = new Object();
    
    // Email address formatting
    private static final int THRESHOLD = 8;
    private static final boolean _PERSONAL_NAME_ONLY = true;
    
    /**
     * Builds a new session on each call. Host and port are not put into the properties, because
     * the connect call in _newConnectedMailTransportForSessionAndPreference supplies them.
     */
    public static Session newMailSessionForPreference(final Preference aPreference)
    {
        _logger.debug("In EmailUtils.newMailSessionForPreference()...");

        // SSL is on only when smtpUseSsl equals Integer 1; null or any other value means a plain
        // connection.
        boolean usingSsl = (new Integer(1)).equals(aPreference.smtpUseSsl());
        String smtpHost = aPreference.smtpHostAddress();
        if (smtpHost == null) smtpHost = "smtp";
        
        Properties props = new Properties();
        
        if (_logger.isDebugEnabled()) props.put("mail.debug", "true");
        
        if (usingSsl)
        {
            // With SSL requested, STARTTLS is both enabled and required for plain smtp and
            // socket-factory fallback is disabled. This keeps the STARTTLS retry in
            // _newConnectedMailTransportForSessionAndPreference from continuing unencrypted.
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.put("mail.smtps.starttls.enable", "true");
            props.put("mail.smtps.socketFactory.fallback", "false");
            props.put("mail.bravelin.requireEncryption", "true");
        }
        // Login is requested only for the SMTP_SIMPLE auth type. The smtps key is added as well
        // because the smtps transport reads its own property prefix.
        if (Preference.SMTP_SIMPLE.equals(aPreference.smtpAuthTypeId()))
        {
            props.put("mail.smtp.auth", "true");
            if (usingSsl) props.put("mail.smtps.auth", "true");
        }
        
        Session session;
        // Set the charset property and create the session under one lock
        synchronized (EmailUtils.mailSessionSyncObject)
        {
            // mail.mime.charset is a JVM-wide system property. Setting it and creating the session
            // under one lock keeps concurrent calls of this method from picking up each other's
            // charset.
            System.setProperty("mail.mime.charset", aPreference.charset());
            session = Session.getInstance(props, null);
        }
        
        return session;
    }
    
    public static Transport
               newConnectedMailTransportForSessionAndPreference(final Session session,
                                                                final Preference aPreference)
                                                                    throws MessagingException
    {
        Transport transport = null;
        // smtpTimeout is in seconds and must be non-null. It is unboxed before the try, so a
        // missing value fails without any status being recorded.
        final int timeout = aPreference.smtpTimeout().intValue();
        
        try {
        try
        {
            // ThreadTimer takes milliseconds, so a 30-second setting becomes 30000.
            new ThreadTimer(timeout * 1000, // timeout in mS
                            new ThreadTimer.Timeable()
                            {
                                public void executeUntilTimeout() throws Throwable
                                {
                                    // The connect runs inside the timed worker. The connected
                                    // transport comes back by being thrown, and the
                                    // ObjectReturnException catch below unwraps it.
                                    Transport transport = EmailUtils._newConnectedMailTransportForSessionAndPreference(session, aPreference);
                                    // send the connected transport back to our thread so
                                    // we can continue processing.
                                    throw new ThreadTimer.ObjectReturnException(transport);
                                }
                            }).execute();
        }
        catch (ThreadTimer.TimeExpiredException tee)
        {
            // Timer expiry becomes a MessagingException so callers see a single exception type,
            // and the outer catch then records the failure.
            throw new MessagingException("Unable to establish SMTP connection within " + timeout + " seconds.");
        }
        catch (ThreadTimer.ObjectReturnException ore)
        {
            transport = (Transport)ore.object();
        }
        catch (MessagingException me)
        {
            throw me;
        }
        catch (Throwable t)
        {
            // Any other throwable is logged and wrapped with its cause kept, so every failure
            // leaving the inner try is a MessagingException that the outer catch receives.
            String msg = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error(msg, t);
            MessagingException me = new MessagingException(msg);
            me.initCause(t);
            throw me;
        }
        }
        catch (MessagingException e)
        {
            // Timeouts, rejected logins and unexpected errors all arrive here, so the failure is
            // recorded before rethrowing.
            _updateSmtpStatusForPreference(Preference.SMTP_FAILURE, aPreference);
            throw e;
        }
        // Reached only when the transport came back connected.
        _updateSmtpStatusForPreference(Preference.SMTP_SUCCESS, aPreference);
        
        return transport;
    }
    
    /**
     * Connects with no time limit of its own; the only caller is the timed worker in
     * newConnectedMailTransportForSessionAndPreference.
     */
    private static Transport
        _newConnectedMailTransportForSessionAndPreference(Session session, Preference aPreference)
                                                                    throws MessagingException
    {
        Transport transport = null;
        String smtpHost = aPreference.smtpHostAddress();
        if (smtpHost == null) smtpHost = "smtp";
        int port = aPreference.smtpPort().intValue();
        String username = aPreference.smtpUsername();
        String password = aPreference.smtpPassword();
        
        // Anonymous mode discards the stored username and password so that no credentials are
        // passed to connect.
        if (Preference.SMTP_ANONYMOUS.equals(aPreference.smtpAuthTypeId()))
        {
            username = null;
            password = null;
        }

        // Uses the same Integer 1 test as newMailSessionForPreference, so the session properties
        // and the protocol chosen here agree.
        if (!(new Integer(1)).equals(aPreference.smtpUseSsl()))
        {
            // Unencrypted connection
            transport = session.getTransport("smtp");
            transport.connect(smtpHost, port, username, password);
        }
        else
        {
            // Try secure connection over SSL socket
            try
            {
                // The first attempt uses the smtps transport, which speaks SSL from the start of
                // the connection.
                transport = session.getTransport("smtps");
                transport.connect(smtpHost, port, username, password);
            }
            catch (AuthenticationFailedException e)
            {
                // re-throw since we don't wish to attempt again
                throw e;
            }
            catch (MessagingException e)
            {
                // Now try secure connection over STARTTLS
                try
                {
                    _logger.debug("Direct SSL connection failed; " +
                                  "attempting to get secure "     +
                                  "connection with STARTTLS...");
                    // The failed smtps transport is closed before the variable is reused, and
                    // errors from closing are ignored.
                    if (transport != null) transport.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
                
                // If this doesn't work either, we have not luck
                transport = session.getTransport("smtp");
                // The second attempt uses plain smtp on the same host and port. The session's
                // starttls.required setting makes it upgrade to TLS or fail, and a failure here
                // propagates to the caller.
                transport.connect(smtpHost, port, username, password);
            } // end-catch
        } // end-else
        
        return transport;
    }
    
    //--------------------------------------------------------------------------
    //   Mail Message Store
    //--------------------------------------------------------------------------
    
    public static Store mailStoreForEmailAccount(final EmailAccount emailAccount) throws MessagingException
    {
        // We wrap the acquisition of the store in a "runnable" so we can run
        // it in a separate thread and make sure it happens within a certain
        // number of seconds.
        Store mailStore = null;
        // connectionTimeout is in seconds; for example, 20 gives the timer 20000 ms.
        final int timeout = emailAccount.connectionTimeout().intValue();
        try
        {
            new ThreadTimer(timeout * 1000, // timeout in mS
                            new ThreadTimer.Timeable()
                            {
                                public void executeUntilTimeout() throws Throwable
                                {
                                    // Here usingSsl only feeds the debug line below.
                                    boolean usingSsl = emailAccount.useSslBoolean();
                                    _logger.debug("EmailUtils.mailStoreForEmailAccount(): usingSsl = " + usingSsl);
                                    
                                    String baseProtocol = emailAccount.mailTicketsProtocolString();
                                    // Direct SSL appends "s" to the base protocol, so a base of
                                    // imap would give imaps. Without direct SSL the plain protocol
                                    // is used, and the properties may require STARTTLS on it.
                                    String protocol = baseProtocol + (emailAccount.useDirectSsl() ? "s" : "");
                                    Store store;
                                    
                                    try
                                    {
                                        // Each call builds its own session from account-specific
                                        // properties rather than sharing one.
                                        Properties props = EmailUtils._mailStorePropertiesForEmailAccount(emailAccount);
                                        Session session = Session.getInstance(props, null);
                                        store = session.getStore(protocol);
                                    }
                                    catch (Exception ex)
                                    {
                                        // Failures while obtaining the store, such as an unknown
                                        // protocol name, are reported with the protocol named in
                                        // the message.
                                        throw new MessagingException("Unable to retrieve store for protocol '" + protocol + "':" + ex);
                                    }
                                    
                                    // Try to connect the mail store
                                    try
                                    {
                                        // Connect errors, including login failures, pass out
                                        // unchanged, since both catch clauses below only rethrow.
                                        store.connect(emailAccount.emailHost(),
                                                      emailAccount.port().intValue(),
                                                      emailAccount.userName(),
                                                      emailAccount.password());
                                    }
                                    catch (AuthenticationFailedException afe)
                                    {
                                        // re-throw since we don't wish to attempt again
                                        throw afe;
                                    }
                                    catch (MessagingException e)
                                    {
                                        // re-throw exception for now
                                        throw e;
                                    }
    
                                    // send the connected store back to our thread so
                                    // we can continue processing.
                                    throw new ThreadTimer.ObjectReturnException(store);
                                }
                            }).execute();
        }
        catch (ThreadTimer.TimeExpiredException tee)
        {
            // Timer expiry is reported as a MessagingException that states the configured number
            // of seconds.
            throw new MessagingException("Unable to establish connection within " + timeout + " seconds.");
        }
        catch (ThreadTimer.ObjectReturnException ore)
        {
            // The connected store now belongs to the caller, who must close it as
            // validateAccountSettings does.
            mailStore = (Store)ore.object();
        }
        catch (MessagingException me)
        {
            throw me;
        }
        catch (Throwable t)
        {
            // Unexpected throwables are logged and wrapped with their cause, so callers only ever
            // see MessagingException.
            String msg = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error(msg, t);
            MessagingException me = new MessagingException(msg);
            me.initCause(t);
            throw me;
        }
        
        return mailStore;
    }
    
    //--------------------------------------------------------------------------
    //   Private methods
    //--------------------------------------------------------------------------
    
    //------------------
    //   STMP
    //------------------
    
    private static void _updateSmtpStatusForPreference(final Number status,
                                                       final Preference aPreference)
    {
        // Writes only when not hosted and the status has actually changed, which avoids a save on
        // every connect.
        if (!AppProperties.isHosted() &&
            !status.equals(aPreference.smtpStatus()))
        {
            try
            {
                _logger.debug("Updating SMTP status to " + status + "(" +
                              (Preference.SMTP_SUCCESS.equals(status)
                               ? "success"
                               : (Preference.SMTP_FAILURE.equals(status)
                                  ? "failure"
                                  : "???")) +
                              ")");
                // The change is made on a local instance inside the temporary editing context and
                // saved there, not in the context that owns aPreference.
                TemporaryEditingContext.execute(new TemporaryEditingContext.Client()
                {
                    @Override
                    public void executeWithEditingContext(EOEditingContext ec) throws Throwable
                    {
                        Preference preference = (Preference)MDSUtils.localInstanceOfObject(ec, aPreference);
                        preference.setSmtpStatus(status);
                        ec.saveChanges();
                    }
                });
            }
            catch (Throwable t)
            {
                // Save errors are logged and swallowed, so a failed status update never replaces
                // the connection outcome reported to the caller.
                _logger.error("ERROR while updating smtp status to " + status + ": " + t, t);
            }
        }
    }
    
    /**
     * Keys are built from the base protocol. For example, a base of pop3 gives
     * mail.pop3.socketFactory.fallback, and with SSL also mail.pop3s.socketFactory.fallback.
     */
    private static Properties _mailStorePropertiesForEmailAccount(EmailAccount emailAccount)
    {
        String baseProtocol = emailAccount.mailTicketsProtocolString();
        boolean usingSsl = emailAccount.useSslBoolean();
        
        Properties props = new Properties();
        
        if (_logger.isDebugEnabled()) props.put("mail.debug", "true");
        
        props.put("mail." + baseProtocol + ".sasl.authorizationid", "");
        props.put("mail." + baseProtocol + ".socketFactory.fallback", "false");
        if (usingSsl)
        {
            props.put("mail." + baseProtocol + "s.sasl.authorizationid", "");
            props.put("mail." + baseProtocol + "s.socketFactory.fallback", "false");
            // Requiring STARTTLS on the plain protocol means a store opened without direct SSL
            // must upgrade to TLS or fail to connect.
            props.put("mail." + baseProtocol + ".starttls.enable", "true");
            props.put("mail." + baseProtocol + ".starttls.required", "true");
            props.put("mail." + baseProtocol + "s.starttls.enable", "true");
            props.put("mail.bravelin.requireEncryption", "true");
        }
        
        return props;
    }
    
    /**
     * With a secondary address given, each client is checked with
     * HelpdeskUserUtils.userHasSecondaryEmail and only matching clients contribute, all with that
     * same address. Without one, each client contributes its own internetAddress. A null or empty
     * list gives an empty array.
     */
    public static NSArray internetAddressesForClientList(NSArray clientList,
                                                         String clientSecondaryAddress)
    {
        NSMutableArray internetAddresses = new NSMutableArray();
        if (MDSUtils.isEmptyOrNullArray(clientList)) return internetAddresses;
        
        // Enumerate through the clients and create an InternetAddress
        // object for each
        Enumeration clientEnum = clientList.objectEnumerator();
        while (clientEnum.hasMoreElements())
        {
            Client aClient = (Client)clientEnum.nextElement();
            if (clientSecondaryAddress != null)
            {
                if (HelpdeskUserUtils.userHasSecondaryEmail(aClient, clientSecondaryAddress))
                {
                    InternetAddress internetAddress = null;
                    try
                    {
                        // The client's full name becomes the personal part, encoded in the charset
                        // from the client's preference.
                        internetAddress = new InternetAddress(clientSecondaryAddress, // address
                                                              aClient.fullName(),     // personal
                                                              aClient.preference().charset());
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        _logger.error("Could not create Internet address object for Client " +
                                      aClient.fullName() + " with e-mail " +
                                      clientSecondaryAddress + ": " + e, e);
                        // If that charset is unsupported, the bare address is used and the name is
                        // dropped. If even that can't be parsed, the client is left out.
                        try
                        {
                            internetAddress = new InternetAddress(clientSecondaryAddress);
                        }
                        catch (AddressException e2)
                        {
                            _logger.error("Could not create Internet address object from e-mail '" +
                                          clientSecondaryAddress + "': " + e2, e2);
                            internetAddress = null;
                        }
                    }
                    
                    if (internetAddress != null)
                    {
                        internetAddresses.addObject(internetAddress);
                    }
                }
            }
            else
            {
                internetAddresses.addObject(aClient.internetAddress());
            }
        }
        
        return internetAddresses;
    }
    
    /**
     * The personal name and the address are HTML-escaped. In personal-only mode, a missing name
     * falls back to the bracketed address. For example, name Help Desk with address user@host
     * gives "Help Desk &lt;user@host&gt;". A null address returns null.
     */
    public static String htmlFormattedInternetAddress(InternetAddress address,
                                                      boolean personalOnly)
    {
        if (address != null)
        {
            String personal = _escapeHtml(address.getPersonal());
            String email = _escapeHtml(address.getAddress());
            if (personalOnly)
            {
                return (personal != null)
                       ? personal
                       : "&lt;" + email + "&gt;";
            }
            // Full mode without a personal name gives only the bracketed address, for example
            // "&lt;user@host&gt;".
            return ((personal == null) ? "" : personal + " ")
                   + "&lt;" + email + "&gt;";
        }
        else
        {
            return null;
        }
    }
    
    // Escapes HTML markup characters; null stays null
    private static String _escapeHtml(String s)
    {
        if (s == null) return null;
        // Ampersands must be replaced first. Done later, they would re-escape the & inside
        // entities such as &lt; produced by the other replacements.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
    
    /**
     * Maps each personal name to the first address seen with it and returns true as soon as the
     * same name appears with a different address. Addresses without a name are ignored, and the
     * same name with the same address is not a duplicate. For example, Pat a@x and Pat b@x give
     * true, Pat a@x twice gives false, and a null array gives false.
     */
    private static boolean _internetAddressArrayHasDuplicatePersonals(NSArray internetAddresses)
    {
        boolean hasDuplicates = false;
        
        if (internetAddresses != null)
        {
            NSMutableDictionary personals = new NSMutableDictionary();
            Enumeration objEnum = internetAddresses.objectEnumerator();
            while (objEnum.hasMoreElements())
            {
                InternetAddress address = (InternetAddress)objEnum.nextElement();
                String personal = address.getPersonal();
                String email = address.getAddress();
                if (personal != null)
                {
                    String anotherEmail = (String)personals.objectForKey(personal);
                    if (anotherEmail == null)
                    {
                        // A first occurrence with no address isn't recorded, so a later entry with
                        // that name becomes the reference.
                        if (email != null)
                        {
                            personals.setObjectForKey(email, personal);
                        }
                    }
                    else
                    {
                        // anotherEmail != null
                        if (!anotherEmail.equals(email))
                        {
                            hasDuplicates = true;
                            break;
                        }
                    }
                }
            }
        }
        
        return hasDuplicates;
    }
    
    /**
     * internetAddresses must be non-null, and an empty array gives an empty string. Three to
     * THRESHOLD (8) entries are listed in full with a serial comma, such as "A, B, and C". Longer
     * lists show the first five and a count, so 12 entries end with "and 7 others".
     */
    public static String recipientNamesToHtmlString(NSArray internetAddresses,
                                                    boolean personalOnly)
    {
        String str = "";
        
        int count = internetAddresses.count();
        if (count > 0)
        {
            // If one of the internetAddresses contains a "personal" name that is
            // duplicated within the other address personals, we turn off personal
            // only display.
            if (personalOnly)
            {
                // Names alone would make two different people with the same name look identical,
                // so full addresses are then used for the whole list.
                personalOnly = !_internetAddressArrayHasDuplicatePersonals(internetAddresses);
            }
            if (count == 1)
            {
                str += EmailUtils.htmlFormattedInternetAddress((InternetAddress)internetAddresses.objectAtIndex(0),
                                                               personalOnly);
            }
            else if (count == 2)
            {
                str += EmailUtils.htmlFormattedInternetAddress((InternetAddress)internetAddresses.objectAtIndex(0),
                                                               personalOnly);
                str += " and ";
                str += EmailUtils.htmlFormattedInternetAddress((InternetAddress)internetAddresses.objectAtIndex(1),
                                                               personalOnly);
            }
            else if (count > 2 && count <= EmailUtils.THRESHOLD)
            {
                // First, iterate through the results until we reach the end.
                Enumeration objEnum = internetAddresses.objectEnumerator();
                // The last element is held back so the loop writes every other entry followed by a
                // comma, and the final one comes after "and".
                InternetAddress anAddress = (InternetAddress)objEnum.nextElement();
                while (objEnum.hasMoreElements())
                {
                    str += EmailUtils.htmlFormattedInternetAddress(anAddress,
                                                                   personalOnly) + ", ";
                    anAddress = (InternetAddress)objEnum.nextElement();
                }
                // Append "and [last recipient]" to complete the sentence.
                str += "and " + EmailUtils.htmlFormattedInternetAddress(anAddress,
                                                                       personalOnly);
            }
            else
            {
                // First, iterate through the first 5 results.
                for (int i = 0; i < 5; i++)
                {
                    InternetAddress anAddress = (InternetAddress)(internetAddresses.objectAtIndex(i));
                    str += EmailUtils.htmlFormattedInternetAddress(anAddress,
                                                                   personalOnly) + ", ";
                }
                // Append "and xxx others" to complete the sentence.
                str += "and " + (count - 5) + " others";
            }
        }
        
        return str;
    }
    
    /**
     * Logs each recorded failure at error level with its recipients and exception. Entries with
     * null recipients are skipped, and unlike in exceptionsToHtmlString a skipped entry does not
     * end the loop.
     */
    public static void logEmailResults(EmailResults emailResults)
    {
        _logger.debug("Logging email results...");
        
        // Handle any exceptions
        NSArray exceptions = emailResults.exceptions();
        if (!MDSUtils.isEmptyOrNullArray(exceptions))
        {
            Enumeration exceptionsEnum = exceptions.objectEnumerator();
            while (exceptionsEnum.hasMoreElements())
            {
                EmailResults.ExceptionData data = (EmailResults.ExceptionData)exceptionsEnum.nextElement();
                if (data.affectedRecipients != null)
                {
                    _logger.error("Could not send E-Mail to " +
                                  data.affectedRecipients +
                                  " due to the following error:",
                                  data.exception);
                }
            }
        }
    }
    
    /**
     * Produces bare addresses without personal names, trimmed and separated by ", ", and an empty
     * array gives an empty string. The array must be non-null and every entry must have a non-null
     * address.
     */
    public static String internetAddressArrayToCommaSeparatedString(NSArray addresses)
    {
        String str = "";
        Enumeration addrEnum = addresses.objectEnumerator();
        while (addrEnum.hasMoreElements())
        {
            str += ((InternetAddress)addrEnum.nextElement()).getAddress().trim();
            if (addrEnum.hasMoreElements())
            {
                str += ", ";
            }
        }
        return str;
    }
}
