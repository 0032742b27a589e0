package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TemporaryEditingContext;
import com.bravelin.util.ThreadTimer;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import org.apache.log4j.Logger;

/**
 * Utility methods working with email settings.
 */
public class EmailUtils {

    /**
     * Shared by the SMTP and mail store helpers below; debug output here also switches on
     * JavaMail's own session debugging.
     */
    private static final Logger _logger = LoggerUtils.getLogger(EmailUtils.class);

    /**
     * Used for synchronizing the accessing and modification of
     * {@link System#setProperty(java.lang.String, java.lang.String) System.setProperties()}.
     */
    private static Object mailSessionSyncObject = new Object();

    /**
     * Validates the specified email account settings and returns a message describing any problems
     * that were encountered. This method verifies that access has been granted for the specified
     * email settings at both the application server and the mail server.
     *
     * @param   emailAccount    the email account whose connection should be validated.
     * @param   timeout         the number of seconds before timing out.
     *
     * @return  <code>null</code> if the connection is validated; otherwise an error message
     *          describing the problem.
     */
    public static String messageForAccountValidationFailure(EmailAccount emailAccount,
            int timeout)
    {
        // Stays null only when the store connected and closed without error; a null result means
        // the account settings are valid.
        String msg = null;
        try {
            // AuthenticationFailedException is a MessagingException, so it must be caught before
            // the general handler to get its own fixed message.
            validateAccountSettings(emailAccount, timeout);
        } catch (AuthenticationFailedException afe) {
            _logger.debug("Authentication failed: " + afe, afe);
            msg = "Authentication failed.";
        } catch (Exception e) {
            _logger.debug("Unable to establish connection: " + e, e);
            msg = MDSUtils.beautifiedMessageForThrowable(e);
        }
        return msg;
    }

    /**
     * Validates the specified email account (incoming mail server) settings. An exception is thrown
     * if the settings are invalid.
     *
     * @param emailAccount the mail settings to validate
     * @param timeout the number of seconds before timing out
     *
     * @throws MessagingException if the mail settings are not valid
     */
    public static void validateAccountSettings(EmailAccount emailAccount, int timeout)
            throws MessagingException
    {
        // The store is opened only to prove a connection can be made; nothing is read from it.
        Store store = null;
        try {
            store = mailStoreForEmailAccount(emailAccount, timeout);
        } finally {
            try {
                // Close failures are swallowed so they neither hide the original exception nor
                // turn a successful check into a failure.
                if (store != null) { store.close(); }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Validates the connection for the specified email properties and returns a message describing
     * any problems that were encountered. This method makes sure that the host is reachable, that
     * the user name and password are correct. It does <b>not</b> validate that the email address
     * specified will be accepted by the server.
     *
     * @param   aPreference the email settings whose connection should be validated.
     *
     * @return  <code>null</code> if the connection is validated; otherwise an error message
     *          describing the problem.
     */
    public static String messageForSmtpValidationFailure(Preference aPreference) {
        // Stays null only when an SMTP transport connected; the email address itself is never
        // checked.
        String msg = null;
        try {
            validateSmtpSettings(aPreference);
        } catch (AuthenticationFailedException afe) {
            _logger.debug("Authentication failed: " + afe, afe);
            msg = "Authentication failed.";
        } catch (Exception e) {
            _logger.debug("Unable to establish connection: " + e, e);
            msg = MDSUtils.beautifiedMessageForThrowable(e);
        }
        return msg;
    }

    /**
     * Validates the specified SMTP (outgoing mail server) settings. An exception is thrown
     * if the settings are invalid.
     *
     * @param aPrefs the settings to validate
     *
     * @throws MessagingException if the email settings are not valid
     */
    public static void validateSmtpSettings(Preference aPrefs) throws MessagingException {
        // Only the transport holds a connection, so it is the only thing closed; the session is
        // simply dropped.
        Session session = null;
        Transport transport = null;
        try {
            session = newMailSessionForPreference(aPrefs);
            transport = newConnectedMailTransportForSessionAndPreference(session, aPrefs);
        } finally {
            try {
                if (transport != null) { transport.close(); }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Creates a new <code>javax.mail.Session</code> for the specified preference, appropriate
     * for connecting to the SMTP server.
     * 
     * @param   aPrefs	the preferences holding the mail server settings.
     * @return  a new <code>javax.mail.Session</code> for the specified preference.
     */
    public static Session newMailSessionForPreference(Preference aPrefs) {
        _logger.debug("In EmailUtils.newMailSessionForPreference()...");
        
        // Only a value equal to Integer 1 selects SSL; null or any other value means a plain
        // connection.
        boolean usingSsl = new Integer(1).equals(aPrefs.smtpUseSsl());
        
        String smtpHost = aPrefs.smtpHostAddress();
        // A null host becomes the literal host name "smtp" rather than failing here.
        if (smtpHost == null) { smtpHost = "smtp"; }   // Just for extra fault tolerance.
        Properties props = new Properties();
        // JavaMail protocol tracing follows this class's debug log level.
        if (_logger.isDebugEnabled()) {
            props.put("mail.debug", "true");
        }
        
        if (usingSsl) {
            // the protocol is smtps; presume that STARTTLS is being used
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
            // never fall back to an unencrypted connection
            props.put("mail.smtp.socketFactory.fallback", "false");
            
            // The smtps keys are set as well because the transport may be created under either
            // protocol name; a direct SSL attempt uses "smtps" and the STARTTLS retry uses "smtp".
            props.put("mail.smtps.starttls.enable", "true");
            props.put("mail.smtps.socketFactory.fallback", "false");
            
            props.put("mail.bravelin.requireEncryption", "true");
        }
        
        // Special support for smtp/mail servers that require authentication
        if (Preference.SMTP_SIMPLE.equals(aPrefs.smtpAuthTypeId())) {
            // Authentication is requested only for the SMTP_SIMPLE auth type; the smtps variant
            // only matters when SSL is on.
            props.put("mail.smtp.auth", "true");
            if (usingSsl) {
                props.put("mail.smtps.auth", "true");
            }
        }
        
        // The character set is a system-wide property, so it is set together with
        // creating the session.
        Session session;
        // System.setProperty is JVM-wide, so setting the charset and creating the session share
        // one lock to keep concurrent callers from picking up each other's charset. A null charset
        // makes System.setProperty throw NullPointerException.
        synchronized (mailSessionSyncObject) {
            System.setProperty("mail.mime.charset", aPrefs.charset());
            // getInstance builds a new session, so these properties apply to this call only.
            session = Session.getInstance(props, null);
        }
        return session;
    }

    /**
     * Creates a new <code>javax.mail.Transport</code> for the specified session and preference,
     * appropriate for connecting to the SMTP server.
     *
     * @param   session the session for which to obtain connection.
     * @param   aPrefs	the preferences holding the mail server settings.
     * @return  a new <code>javax.mail.Transport</code> for the specified preference.
     * @throws MessagingException if an error occurs or if no SMTP connection can be established
     *          within 30 seconds.
     */
    public static Transport newConnectedMailTransportForSessionAndPreference(
            final Session session, final Preference aPrefs) throws MessagingException
    {
        Transport transport = null;
        int timeout = 30;
        try {
            try {
                // The timed block hands its result back by throwing ObjectReturnException, which
                // the catch below unwraps; 30000 ms is the 30 seconds in the error text.
                new ThreadTimer(30000 /*ms*/, new ThreadTimer.Timeable() {
                    public void executeUntilTimeout() throws Throwable {
                        Transport transport = _newConnectedMailTransportForSessionAndPreference(session, aPrefs);
                        throw new ThreadTimer.ObjectReturnException(transport);
                    }
                }).execute();
            } catch (ThreadTimer.TimeExpiredException tee) {
                throw new MessagingException("Unable to establish SMTP connection within 30 seconds.");
            } catch (ThreadTimer.ObjectReturnException ore) {
                transport = (Transport)ore.object();
            } catch (MessagingException me) {
                // Rethrown unchanged so an AuthenticationFailedException keeps its type and
                // callers can report "Authentication failed."
                throw me;
            } catch (Throwable t) {
                // Any other throwable is wrapped in a MessagingException that keeps it as the
                // cause.
                String msg = MDSUtils.beautifiedMessageForThrowable(t);
                _logger.error(msg, t);
                MessagingException me = new MessagingException(msg);
                me.initCause(t);
                throw me;
            }
        } catch (MessagingException me) {
            // Every failure, including a timeout, is recorded before rethrowing; only a connected
            // transport records success.
            _updateSmtpStatusForPreference(Preference.SMTP_FAILURE, aPrefs);
            throw me;
        }
        _updateSmtpStatusForPreference(Preference.SMTP_SUCCESS, aPrefs);
        return transport;
    }

    /**
     * A variant of {@link #newConnectedMailTransportForSessionAndPreference(Session, Preference)}
     * that does not run in a separate thread or time out.
     */
    private static Transport _newConnectedMailTransportForSessionAndPreference(Session session,
            Preference aPrefs) throws MessagingException
    {
        Transport transport = null;
        String smtpHost = aPrefs.smtpHostAddress();
        if (smtpHost == null) { smtpHost = "smtp"; }   // Just for extra fault tolerance.

        // A null port throws NullPointerException on unboxing.
        int port = aPrefs.smtpPort().intValue();
        String username = aPrefs.smtpUsername();
        String password = aPrefs.smtpPassword();
        // Anonymous mode always connects without credentials, even if a user name and password are
        // stored.
        if (Preference.SMTP_ANONYMOUS.equals(aPrefs.smtpAuthTypeId())) {
            username = null;
            password = null;
        }

        boolean usingSsl = new Integer(1).equals(aPrefs.smtpUseSsl());
        if (!usingSsl) {
            transport = session.getTransport("smtp");
            transport.connect(smtpHost, port, username, password);
        } else {
            // With SSL the same host and port are tried twice: first as direct SSL ("smtps"), then
            // as plain "smtp" upgraded through STARTTLS from the session properties.
            try {
                // Try a direct SSL connection first
                transport = session.getTransport("smtps");
                transport.connect(smtpHost, port, username, password);
            } catch (AuthenticationFailedException afe) {
                // Wrong credentials are reported at once instead of being retried through
                // STARTTLS, where a second error would hide the real cause.
                throw afe;
            } catch (MessagingException me) {
                // Fall back to STARTTLS
                try {
                    _logger.debug("Direct SSL connection failed; attempting to get secure connection with STARTTLS...");
                    // The first transport may never have connected, so a failing close is ignored.
                    if (transport != null) { transport.close(); }  // Close the first transport
                }
                catch (Exception e) { }   // May not be open
                transport = session.getTransport("smtp");
                // Just connect -- property should handle the SSL here
                transport.connect(smtpHost, port, username, password);
            }
        }
        return transport;
    }

    /**
     * Returns a new <code>javax.mail.Store</code> (retrieval service) connected with
     * the specified email account settings, or throws a <code>MessagingException</code>
     * if an error occurs or if no connection can be established within <code>timeout</code>
     * seconds.
     *
     * @param   emailAccount the account for which the <code>Store</code> should be retrieved.
     * @param   timeout     the number of seconds before the connection should timeout.
     *
     * @return  a new <code>javax.mail.Store</code> for the specified
     *          account.
     * @throws  MessagingException if an error occurs while attempting to connect
     *          or if no connection can be established within <code>timeout</code>
     *          seconds.
     */
    public static Store mailStoreForEmailAccount(final EmailAccount emailAccount,
            int timeout) throws MessagingException
    {
        Store mailStore = null;

        try {
            // The timeout is in seconds; 30 gives 30000 ms. Values above 2147483 seconds overflow
            // the int product.
            new ThreadTimer(timeout /*sec*/ * 1000 /*ms*/, new ThreadTimer.Timeable() {
                public void executeUntilTimeout() throws Throwable {
                    boolean usingSsl = emailAccount.useSslBoolean();
                    _logger.debug("EmailUtils.mailStoreForEmailAccount(): usingSsl = " + usingSsl);
                    String baseProtocol = emailAccount.mailTicketsProtocolString();
                    // Note: "s" added if user chooses direct SSL connection
                    String protocol = baseProtocol + (emailAccount.useDirectSsl() ? "s" : "");
                    Store store;
                    try {
                        Properties props = _mailStorePropertiesForEmailAccount(emailAccount);
                        Session session = Session.getInstance(props, null);
                        store = session.getStore(protocol);
                    } catch (Exception ex) {
                        // Any failure to obtain a store, such as an unknown protocol name, is
                        // turned into a MessagingException whose text names the protocol.
                        throw new MessagingException("Unable to retrieve store for protocol '" +
                                protocol + "':" + ex);
                    }
                    try {
                        store.connect(emailAccount.emailHost(), emailAccount.port().intValue(),
                                emailAccount.userName(), emailAccount.password());
                    } catch (AuthenticationFailedException afe) {
                        throw afe;
                    } catch (MessagingException me) {
                        throw me;
                    }
                    // The connected store leaves the timed block through this exception and is
                    // unwrapped below.
                    throw new ThreadTimer.ObjectReturnException(store);
                }
            }).execute();
        } catch (ThreadTimer.TimeExpiredException tee) {
            throw new MessagingException("Unable to establish connection within "
                +  timeout + " seconds.");
        } catch (ThreadTimer.ObjectReturnException ore) {
            mailStore = (Store)ore.object();
        } catch (MessagingException me) {
            // Rethrown unchanged so an AuthenticationFailedException from the timed block keeps
            // its type.
            throw me;
        } catch (Throwable t) {
            String msg = MDSUtils.beautifiedMessageForThrowable(t);
            _logger.error(msg, t);
            MessagingException me = new MessagingException(msg);
            me.initCause(t);
            throw me;
        }
        return mailStore;
    }

    /**
     * Updates the SMTP status for the specified preference if this process is not running
     * hosted and if <code>status</code> differs from the existing status of the specified
     * <code>Preference</code>.
     */
    private static void _updateSmtpStatusForPreference(Number status, Preference aPreference) {
        // Nothing is written when hosted or when the status is already the same, so repeated
        // checks cause no database save.
        if (!AppProperties.isHosted() && !status.equals(aPreference.smtpStatus())) {
            try {
                _logger.debug("Updating SMTP status to " + status + "(" +
                    (Preference.SMTP_SUCCESS.equals(status) ? "success" :
                        Preference.SMTP_FAILURE.equals(status) ? "failure" : "???") + ")");
                TemporaryEditingContext.execute(new TemporaryEditingContext.Client() {
                    public void executeWithEditingContext(EOEditingContext ec) throws Throwable {
                        // The write goes through a local copy in a temporary editing context, so
                        // the caller's editing context is neither changed nor saved.
                        Preference preference = (Preference)MDSUtils.localInstanceOfObject(ec, aPreference);
                        preference.setSmtpStatus(status);
                        ec.saveChanges();
                    }
                });
            } catch (Throwable t) {
                // Errors are only logged, so recording the status never replaces the connection
                // result or the exception being thrown.
                _logger.error("ERROR while updating smtp status to " + status + ": " + t, t);
            }
        }
    }

    /**
     * Returns the properties for creating a <code>Session</code> to retrieve
     * the email specified by <code>emailAccount</code>.
     *
     * @param   emailAccount the account for which properties should be retrieved.
     *
     * @return  the properties for configuring a <code>javax.mail.Session</code>
     *          corresponding with the specified account.
     */
    private static Properties _mailStorePropertiesForEmailAccount(EmailAccount emailAccount) {
        String baseProtocol = emailAccount.mailTicketsProtocolString();
        boolean usingSsl = emailAccount.useSslBoolean();
        Properties props = new Properties();
        if (_logger.isDebugEnabled()) {
            props.put("mail.debug", "true");
        }
        
        // Remove "authorization id"
        props.put("mail." + baseProtocol + ".sasl.authorizationid", "");
        
        // For the insecure connection
        props.put("mail." + baseProtocol + ".socketFactory.fallback", "false");
        
        if (usingSsl) {
            // Each setting is repeated under the base name plus "s" because the store protocol
            // gets that suffix when direct SSL is chosen; with "imap" both mail.imap.* and
            // mail.imaps.* are set.
            props.put("mail." + baseProtocol + "s.sasl.authorizationid", "");
            props.put("mail." + baseProtocol + "s.socketFactory.fallback", "false");
            
            // For the SSL+STARTTLS protocol string
            props.put("mail." + baseProtocol + ".starttls.enable", "true");
            props.put("mail." + baseProtocol + ".starttls.required", "true");
            props.put("mail." + baseProtocol + "s.starttls.enable", "true");
            
            props.put("mail.bravelin.requireEncryption", "true");
        }
        return props;
    }
}
