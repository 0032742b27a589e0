/*
 * Polls each enabled mail account on a timer and turns incoming messages into help desk work. run
 * takes the shared lock, locks and refreshes the daemon editing context, and calls
 * retrieveNewTickets. retrieveNewTickets builds one WHDEmailAccountReader per account. Each reader
 * connects to the mailbox and walks every message. For each message it fills a TicketInfo with
 * sender, subject, cleaned text and attachment parts. The subject then decides whether the message
 * is an action request on a ticket, a plain update to a ticket, or a new ticket. Every handled
 * message is flagged deleted, and a sender who cannot be matched gets at most one error reply per
 * ten-minute window.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.TicketModificationHandler;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.InvalidEmailReceipt;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Message;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.DeleteToTechOnlyEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.EmailUserLocator;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.bravelin.whd.util.TechUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.UpdateEmailMessageDescriptor;
import com.bravelin.whd.util.UserAuthenticator;
import com.sun.mail.imap.IMAPInputStream;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Scheduled as a TimerTask; each tick calls run, and all database work for that tick goes through
 * the single editing context taken from DaemonDBManager.
 */
public class WHDEmailTicketDaemon extends TimerTask {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");

    /**
     * Editing context for the current pass. run clears it before anything else, so the finally
     * block only unlocks a context that this pass actually obtained and locked.
     */
    protected EOEditingContext ec;
    /**
     * The default interval at which the daemon checks for new e-mail.  This value is set in
     * whole number of seconds.
     */
    protected static final int DEFAULT_INTERVAL = 60;
    /**
     * Lower bound enforced by interval(), so a configured value such as 5 seconds still yields a
     * 15 second interval.
     */
    protected static final int MIN_INTERVAL = 15;
    /**
     * Minutes that must pass after an error reply to an address before
     * _handleInvalidEmailNotification will send that address another one; checked by _isExpired.
     */
    protected static final int MINIMUM_INVALID_EMAIL_RECEIPT_INTERVAL = 10;
    /**
     * Monitor supplied by the creator of the daemon. run holds it for the whole pass, so passes
     * that share the same object never overlap.
     */
    private Object _lock;
    /**
     * Turns on the back-off logic in checkInbox: after a failed connection, the account is skipped
     * for a number of intervals stored on the EmailAccount.
     */
    private boolean _useTimeoutCounters = true;
    private static Timer timer;
    /**
     * Static, so only the first instance constructed in the process writes the startup log lines.
     */
    private static boolean _firstTimeStarting = true;
    /**
     * Counts the daemon runs that reached the database. It is
     * incremented once per run and wraps back to zero when it
     * reaches <code>Integer.MAX_VALUE</code>; it is meant for
     * comparing activity, not for measuring a rate of usage.
     */
    public volatile static int activityCounter = 0;

    /**
     * With DOTALL, group 1 lazily captures everything before the first line that starts with a
     * non-blank token and ends in whitespace plus "wrote:". For example, "Thanks\nOn Monday,
     * someone wrote:\n> old text" leaves "Thanks" in group 1. The pattern must match the whole
     * string, so text with no such line does not match.
     */
    private static Pattern _wroteLinePattern = Pattern.compile("(.*?)(?:^|[\\n\\r])\\S+[^\\n\\r]*?[ \\t]+wrote:[ \\t]*(?:$|[\\n\\r]).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Group 1 lazily takes the text, and the rest must be lines that hold only an optional ">" and
     * spaces or tabs. replaceFirst("$1") therefore trims trailing empty quote lines: "Fixed
     * it\n>\n> \n" becomes "Fixed it".
     */
    private static Pattern _textFollowedByEmptyQuotedLinesPattern = Pattern.compile("(?s)^(.*?)(?:(?:(?:^|[\\r\\n])>?[ \\t]*(?=[\\r\\n]|$))*)$");
    /**
     * Mirror of the previous pattern. It skips one optional line break, then any run of lines
     * holding only an optional ">" and blanks, and captures the remainder. For example, "\n>\n>
     * \nMore text" leaves "More text" in group 1.
     */
    private static Pattern _emptyQuotedLinesFollowedByTextPattern = Pattern.compile("(?s)^[\\r\\n]?(?:>?[ \\t]*(?:(?:[\\r\\n]|$)))*(.*)$");

    /**
     * The lock is stored for run. The interval setting is only logged here; checkInbox reads it
     * again through interval() each pass.
     */
    public WHDEmailTicketDaemon(Object lock) {
        if (_firstTimeStarting) {
            _firstTimeStarting = false;
            _logger.info("WHDReminderDaemon email check interval is " + WHDEmailTicketDaemon.interval() +
                    " seconds. (Set using -D" + "WHDEmailCheckInterval" + "=<seconds>)");
            if (_useTimeoutCounters) {
                _logger.info("Using timeout counters for invalid addresses. (Set using -DWHDtimeouts=true)");
            }
        }
        _lock = lock;
    }


    /**
     * Reads WHDEmailCheckInterval in seconds, or falls back to 60, and then clamps the result to
     * at least MIN_INTERVAL. For example, "10" yields 15 and "120" yields 120. A value that is not
     * a number makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static int interval() {
        int interval = DEFAULT_INTERVAL;
        String intervalStr = AppProperties.getProperty("WHDEmailCheckInterval");
        if (intervalStr != null) {
            interval = Integer.parseInt(intervalStr);
        }
        if (interval < MIN_INTERVAL) {
            interval = MIN_INTERVAL;
        }
        return interval;
    }


    /**
     * Logs the cancellation and otherwise behaves like TimerTask.cancel, returning whether a
     * scheduled run was prevented.
     */
    public boolean cancel() {
        WHDEmailTicketDaemon._logger.info("Email Ticket Daemon timer has been canceled.");
        return super.cancel();
    }


    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Sets up the logging diagnostic context for this timer thread before the first log line
        // of the pass.
        LoggerUtils.initNdcIfNecessary();
        WHDEmailTicketDaemon._logger.info("Running the Email Ticket Daemon . . .");
        // Everything from the database check to the unlock runs while holding the shared monitor.
        // This keeps this pass from running alongside other code that synchronizes on the same
        // object.
        synchronized (_lock) {
            try {
                ec = null;
                // When the daemon database is unusable the pass ends here. ec is still null, so
                // the finally block skips the unlock.
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    WHDEmailTicketDaemon._logger.warn("Invalid database connection...");
                    return;
                }
                ec = DaemonDBManager.mgr.defaultEditingContext();
                // The editing context is locked for the whole pass. Every fetch and save made by
                // the readers, which use the accounts' own editing context, happens under this
                // lock when that context is the same one.
                ec.lock();
                // ALWAYS refresh the objects from the database after getting the lock in daemon objects.
                // This will fetch the most recent changes from the database and prevent overwriting them
                // with stale objects.
                ec.invalidateAllObjects();
                if (++WHDEmailTicketDaemon.activityCounter == Integer.MAX_VALUE) {
                    WHDEmailTicketDaemon.activityCounter = 0;
                }

                // Does all mail work for the pass while the lock and the refreshed editing context
                // are held.
                retrieveNewTickets();
            } catch (Throwable t) {
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " +
                        t.toString(), t);
            } finally {
                // The unlock has its own guard, so a failure while unlocking is logged instead of
                // replacing an error already being handled.
                try {
                    if (ec != null) {
                        ec.unlock();
                    }
                } catch (Throwable t) {
                    WHDEmailTicketDaemon._logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
            }
        }
    }


    boolean didShowErrorMessage = false;
    // FOR ACTION REQUESTS (TICKET MODIFICATION)
    // Match any subject which begins with a ticket label and contains an id followed by an action
    private static Pattern _actionRequestPattern;

    /**
     * Built on first use from the subject ticket label and then cached in a static field shared by
     * every instance. Capturing groups: 1 is the ticket id, 2 is the action, 4 is Hidden, 6 is
     * Status, 8 is EmailClient, 10 is Reassign, 12 is MinutesWorked and 14 is BillingRate. The
     * odd-numbered groups wrap each optional key together with its separator.
     */
    private Pattern _actionRequestPattern() {
        if (_actionRequestPattern == null) {

            // Each key is joined by "=" or ":" and separated by "+", "&" or whitespace. The
            // optional keys must appear in the order listed, and the whole subject must match. For
            // example, label "=42+Action=TechUpdate+Status=Closed" gives group 1 "42", group 2
            // "TechUpdate" and group 6 "Closed", while Hidden and the later keys stay null.
            String patternStr =
                    "(?i)(?u)\\s*" + // ignore case & unicode
                            EmailMessageDescriptorUtils.subjectTicketLabel() + "[\\=\\:](\\d+?)[\\+\\&\\s]\\s*?" + "" +
                            "Action[\\=\\:](\\S+?)" + "" +
                            "([\\+\\&\\s]\\s*?Hidden[\\=\\:](.*?))?" + "" +
                            "([\\+\\&\\s]\\s*?Status[\\=\\:](.*?))?" + "" + // group 6: status value
                            "([\\+\\&\\s]\\s*?EmailClient[\\=\\:](.*?))?" +

                            "([\\+\\&\\s]\\s*?Reassign[\\=\\:](.*?))?" +

                            "([\\+\\&\\s]\\s*?MinutesWorked[\\=\\:](.*?))?" +

                            "([\\+\\&\\s]\\s*?BillingRate[\\=\\:](.*?))?" +


                            "\\s*" +
                            "$";

            _logger.debug("WHDEmailTicketDaemon._actionRequestPattern(): pattern = " + patternStr);
            _actionRequestPattern = Pattern.compile(patternStr);
        }
        return _actionRequestPattern;
    }


    // Match any subject which contains a ticket label followed by an id
    private static Pattern _ticketUpdateOnlyPattern;

    /**
     * Cached like the action pattern. It accepts either the long or the short ticket label
     * anywhere in the subject, followed by "=", ":" or whitespace and then digits. Because the
     * prefix is lazy, the first labelled number wins. For example, "Re: " + label + " 456 printer"
     * yields "456".
     */
    private Pattern _ticketUpdateOnlyPattern() {
        if (_ticketUpdateOnlyPattern == null) {

            String patternStr =
                    "(?i)(?u).*?(?:" + EmailMessageDescriptorUtils.subjectTicketLabel() + "|" + EmailMessageDescriptorUtils.subjectTicketShortLabel() + ")[\\=\\:\\s](\\d+).*";

            _logger.debug("WHDEmailTicketDaemon._ticketUpdateOnlyPattern(): pattern = " + patternStr);

            _ticketUpdateOnlyPattern = Pattern.compile(patternStr);
        }
        return _ticketUpdateOnlyPattern;
    }


    /**
     * Billing rates of the subscriber that owns the first enabled account. It is refreshed at the
     * start of each pass and read by the readers' billing code for every account.
     */
    private NSArray _billingRateArray;

    /**
     * Fetches the enabled accounts and then checks each inbox in turn. Each account sits in its
     * own try block, so a bad host or other failure on one account is logged and the remaining
     * accounts are still checked.
     */
    public synchronized void retrieveNewTickets() {

        NSArray emailAccounts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "EmailAccount", "Enabled", null);

        // keep a reference for later
        if (emailAccounts.count() > 0) {
            // Only the first account's subscriber is used to bind the billing rate fetch. With no
            // enabled accounts, the array keeps whatever value it held from an earlier pass.
            NSDictionary bindings = new NSDictionary(((EmailAccount) emailAccounts.objectAtIndex(0)).subscriber().id(), "subscriberId");
            _billingRateArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "BillingRate", "BillingRates", bindings);
        }

        Enumeration enumerator = emailAccounts.objectEnumerator();
        EmailAccount aEmailAccount;
        while (enumerator.hasMoreElements()) {
            aEmailAccount = (EmailAccount) enumerator.nextElement();
            try {
                // An account with no host or no user name cannot be opened. It is skipped with a
                // warning before a reader is built, because the reader's initializer would throw
                // on the same condition.
                if (MDSUtils.isEmptyOrNullString(aEmailAccount.emailHost()) || MDSUtils.isEmptyOrNullString(aEmailAccount.userName())) {
                    _logger.warn("E-mail tickets for account '" + aEmailAccount.mailTicketsEmail() + "' (" +
                            aEmailAccount.subscriber().preference().licenseName() + ") are enabled but account is unspecified.");
                    continue;
                }
                WHDEmailAccountReader reader = null;
                try {
                    // Constructing the reader copies the account settings and compiles its
                    // filters. checkInbox then performs the connection and processes the messages.
                    reader = new WHDEmailAccountReader(aEmailAccount, interval());
                    reader.checkInbox();
                } finally {
                    try {
                        if (reader != null) {
                            if (reader.store != null) {
                                reader.store.close();
                            }
                        }
                    } catch (Throwable t) {
                        _logger.error(t);
                    }
                }
            } catch (Throwable t) {
                _logger.error("An error occurred while checking email for " + aEmailAccount.mailTicketsEmail() + ": " + t, t);
            }
        }
    }


    /**
     * Handles a single mail account for one pass. It holds the account settings and the open
     * Store, turns each message into a TicketInfo, and applies the result to tickets through the
     * owning daemon's logger and billing rate list.
     */
    public class WHDEmailAccountReader {

        /**
         * Plain holder for the fields taken from one incoming message. Its toString is the text
         * echoed back to senders in error replies and written to the log.
         */
        public class TicketInfo {

            public NSArray attachments = null;
            public String fromAddr = null;
            public String fromName = null;
            public NSArray ccAddresses = null;
            /**
             * Set by processMessage to the time of processing, not to the message's own sent
             * header. It becomes the ticket report date and the note timestamps.
             */
            public Date sentDate = null;
            public String subject = null;
            /**
             * Raw JavaMail content object, kept alongside the flattened text.
             */
            public Object contentObject = null;
            public String content = null;
            public javax.mail.Message messageObject = null;


            /**
             * Compact rendering used as the quoted original in replies and in the log. The name is
             * placed inside the angle brackets and the address outside them.
             */
            public String toString() {
                return "From: " + fromAddr + " <" + fromName + ">" +
                                "\nSubject: " + subject +
                                "\nDate: " + sentDate +
                                "\n\n" + content + "\n";
            }


            /**
             * Gives the address alone when the name is null, otherwise the address followed by the
             * name in angle brackets. Used in log lines and ticket history text.
             */
            public String fromAddressString() {
                return "" + fromAddr + (fromName == null ? "" : "<" + fromName + ">");
            }

        }


        // ivars
        protected String filteredNames = "";
        protected String host = null;
        protected String user = null;
        protected String emailAddress = null;
        protected String helpdeskEmailAddress = null;
        protected String password = null;
        /**
         * Only this folder is read, opened beneath the store's default folder.
         */
        protected String mbox = "INBOX";
        /**
         * Set from the account's protocol setting. In this class it only appears in log lines; the
         * store itself comes from EmailUtils.mailStoreForEmailAccount.
         */
        protected String protocol = null;
        protected int port = -1;
        /**
         * The account's own editing context. All fetches and saves made by the reader go through
         * it, not through the outer daemon's field.
         */
        protected EOEditingContext ec = null;
        protected TechGroup aTechGroup = null;
        protected int interval;
        protected ProblemType aProblemType = null;
        protected Preference aPreference = null;
        protected EmailAccount aEmailAccount = null;
        /**
         * Exclusion filters. A message whose subject, or whose body, contains a match is dropped
         * without creating or updating anything. Null means that no filter is configured.
         */
        protected Pattern subjectFilterPattern = null;
        protected Pattern bodyFilterPattern = null;
        /**
         * Wildcard address patterns. A sender matching any of them is ignored. Null when no filter
         * is configured.
         */
        protected NSMutableArray emailAddressFilters = null;
        /**
         * Open mail store for the current check. Other code reads it to close it, and checkInbox
         * sets it back to null after closing.
         */
        protected Store store = null;


        /**
         * Signals that a message cannot be acted on. checkInbox logs it, and the message is still
         * flagged deleted.
         */
        public class WHDInvalidEmailRequestException extends Exception {
            WHDInvalidEmailRequestException() {
                super();
            }

            WHDInvalidEmailRequestException(String msg) {
                super(msg);
            }
        }


        /**
         * A null account is rejected at once, before any field is touched.
         */
        public WHDEmailAccountReader(EmailAccount aEmailAccount, int interval) {
            if (aEmailAccount == null) {
                _logger.error("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
                throw new RuntimeException("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
            }
            this.interval = interval;
            initWithEmailAccount(aEmailAccount);
        }


        /**
         * Copies everything the reader needs from the account and its subscriber's preference. It
         * throws a RuntimeException when the user name or host is missing, so a half-configured
         * account never reaches checkInbox.
         */
        protected void initWithEmailAccount(EmailAccount aEmailAccount) {
            aPreference = aEmailAccount.subscriber().preference();
            this.aEmailAccount = aEmailAccount;
            aTechGroup = aEmailAccount.techgroup();
            ec = aEmailAccount.editingContext();
            emailAddress = aEmailAccount.mailTicketsEmail();
            helpdeskEmailAddress = aPreference.email();
            user = aEmailAccount.userName();
            host = aEmailAccount.emailHost();
            aProblemType = aEmailAccount.problemType();
            // An account without its own problem type uses the problem type of the preference's
            // main e-mail account.
            if (aProblemType == null) {
                aProblemType = aPreference.emailAccount().problemType();
            }
            if (MDSUtils.isEmptyOrNullString(user) || MDSUtils.isEmptyOrNullString(host)) {
                throw new RuntimeException("\n\nERROR: The TechGroup E-Mail host address and user account has not been properly specified.");
            }
            password = aEmailAccount.password();
            port = -1;
            // Any protocol value other than the POP3 constant is treated as IMAP.
            if (EmailAccount.POP3 == aEmailAccount.mailTicketsProtocol().intValue()) {
                protocol = "pop3";
            } else {
                protocol = "imap";
            }
            String emailSubjectFilter = aPreference.emailSubjectFilter();
            String emailBodyFilter = aPreference.emailBodyFilter();
            // Both patterns are compiled inside one try block. If the subject expression is
            // invalid, the body expression is never compiled, and both filters stay null and pass
            // every message.
            try {
                if (!MDSUtils.isEmptyOrNullString(emailSubjectFilter)) {
                    subjectFilterPattern = Pattern.compile(emailSubjectFilter);
                }
                if (!MDSUtils.isEmptyOrNullString(emailBodyFilter)) {
                    bodyFilterPattern = Pattern.compile(emailBodyFilter);
                }
            } catch (PatternSyntaxException e) {
                _logger.error("WHDEmailTicketDaemon.initWithEmailAccount: Could not create Pattern from regular expression: ", e);
            }

            String emailFilterString = aPreference.emailFilter();
            // When an address filter list exists, the help desk's own address and reply-to address
            // are added to it. Mail sent from those addresses is then ignored too. With no filter
            // string, no addresses are filtered at all.
            if (!MDSUtils.isEmptyOrNullString(emailFilterString)) {
                emailAddressFilters = MDSUtils.parseValuesFromDelimitedString(emailFilterString, null);
                if (!MDSUtils.isEmptyOrNullString(aPreference.email())) {
                    emailAddressFilters.addObject(aPreference.email());
                }
                if (!MDSUtils.isEmptyOrNullString(aPreference.replyToAddress())) {
                    emailAddressFilters.addObject(aPreference.replyToAddress());
                }
            }

        }


        protected void checkInbox() {

            // The counter holds the number of passes still to skip after a failed connection. Each
            // skipped pass decrements it and saves. For example, a counter of 3 skips this pass
            // and leaves 2.
            if (_useTimeoutCounters) {
                int timeoutCounter = aEmailAccount.emailDaemonTimeoutCounter().intValue();
                if (timeoutCounter > 0) {
                    // Timeout counter remains to be counted.
                    // Subtract one and skip this request
                    aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(timeoutCounter - 1));
                    ec.saveChanges();
                    // Subscribers flagged to ignore timeouts still get the counter decremented.
                    // Their counter is then reset to 0 and the connection is attempted anyway.
                    if (!new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
                        _logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "')" + " failed for '" +
                                aEmailAccount.mailTicketsEmail() + "'. " + (timeoutCounter - 1) + " interval(s) remaining until retry.");
                        return;
                    } else {
                        _logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "')" + " failed for '" +
                                aEmailAccount.mailTicketsEmail() + "'. Timeouts for this subscriber are ignored. Trying again...");
                        aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(0));
                    }
                }
            }
            Folder folder = null;
            try {
                _logger.info("Attempting to connect to " + emailAddress + " (host '" + host + "')...");
                // Opening the store is the step that fails for bad hosts or credentials. All such
                // failures are handled below, and nothing further is tried for this account during
                // the pass.
                store = EmailUtils.mailStoreForEmailAccount(aEmailAccount);
            } catch (Exception e) {
                _logger.error(
                        e.toString() + "\n" +
                        "   E-Mail Server: " + host + "\n" +
                        "         Account: " + user + "\n" +
                        " Tickets Address: " + emailAddress + "\n" +
                        "     WHD Address: " + helpdeskEmailAddress + "\n" +
                        "   Subscriber ID: " + aEmailAccount.subscriber().id() + "\n"
                );
                // Sets the back-off counter. Most subscribers skip about an hour of passes: with a
                // 60 second interval that is 3600/60 = 60 passes, and with 15 seconds it is 240.
                // Math.max keeps at least 1 when the interval exceeds an hour, for example
                // 3600/4000 = 0 becomes 1.
                if (_useTimeoutCounters) {
                    if (!new Integer(1).equals(aEmailAccount.subscriber().id())) {
                        // Skip about an hour's worth of intervals before retrying
                        aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(Math.max(3600 / interval, 1)));
                    } else {
                        // Subscriber 1 skips a fixed 5 intervals
                        aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(5));
                    }
                    // Post a message about the failure to the admin-only tech group
                    TechGroup adminOnlyTechGroup = null;
                    try {
                        // Looks up the subscriber's admin-only tech group, which is the audience
                        // for the failure notice. If the lookup throws, no notice is posted, but
                        // the counter change is still saved.
                        adminOnlyTechGroup = (TechGroup) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "TechGroup", "AdminOnly", new NSDictionary(aEmailAccount.subscriber(), "subscriber"));
                    } catch (Exception ex) {
                        _logger.error("No AdminOnly Tech Group found");
                    }
                    if (adminOnlyTechGroup != null) {
                        // The [b] and [color] tags are markup understood by the message display.
                        // The time is formatted in the subscriber's default business zone.
                        String msg =
                                "An error last occurred at " + aEmailAccount.subscriber().preference().defaultBusinessZone().dateTimeFormatter().format(new NSTimestamp()) +
                                " while attempting to retrieve e-mail from [b]" +
                                aEmailAccount.mailTicketsEmail() +
                                "[/b]:\n\n" +
                                "[b][color=red]" + MDSUtils.beautifiedMessageForThrowable(e) + "[/color][/b]\n\n" +
                                "Please check the e-mail account settings and the mail server for any problems.";
                        // The retry time shown is the counter times the interval in minutes. For
                        // example, 60 passes of 60 seconds gives "60 minutes". Subscribers who
                        // ignore timeouts are told one interval instead, and interval / 60 is 0
                        // for intervals under a minute.
                        if (new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
                            msg += " Another attempt will be made in " + interval / 60 + " minutes.";
                        } else {
                            msg += " E-Mail will be checked again in [b]" +
                                    ((aEmailAccount.emailDaemonTimeoutCounter().intValue() * interval) / 60) +
                                    " minutes[/b], or when e-mail settings are updated to make a successful connection with your mailbox. " +
                                    "Settings for this e-mail account are" +
                                    " at " +
                                    ((aEmailAccount.techgroup() != null && !aEmailAccount.techgroup().isLocked()) ?
                                            "[b]Techs > Tech Groups > " + aEmailAccount.techgroup().name() + "[/b]" :
                                            "[b]Preferences > E-Mail > Receiving E-Mail[/b]") + ".";
                        }
                        NSMutableDictionary bindings = new NSMutableDictionary();
                        bindings.setObjectForKey(aEmailAccount.subscriber(), "subscriber");
                        bindings.setObjectForKey(Message.TYPE_DAEMON_EMAIL_CONNECTION_FAILURE, "messageType");
                        // Reuses the subscriber's existing connection-failure message when one is
                        // found. Repeated failures therefore overwrite one notice instead of
                        // piling up new ones.
                        NSArray messages = EOUtilities.objectsMatchingValues(ec, "Message", bindings);
                        _logger.debug("WHDEmailTicketDaemon.checkInbox(): Found " + messages.count() + " e-mail connection failure messages...");


                        Message aMessage;
                        if (messages.count() > 0) {
                            aMessage = (Message) messages.objectAtIndex(0);
                        } else {
                            aMessage = (Message) EOUtilities.createAndInsertInstance(ec, "Message");
                            aMessage.setSubscriber(aEmailAccount.subscriber());
                            aMessage.setMessageType(Message.TYPE_DAEMON_EMAIL_CONNECTION_FAILURE);
                        }
                        aMessage.setText(msg);
                        // Resets the audience to just the admin-only group, clears the list of
                        // techs who have read it, and stamps it now. The rewritten notice then
                        // shows again as unread and current.
                        aMessage.setTechGroups(NSArray.EmptyArray);
                        aMessage.addToTechGroups(adminOnlyTechGroup);
                        aMessage.setShowTechs(new Integer(1));
                        aMessage.setSpecifyTechGroups(new Integer(1));
                        aMessage.setReadTechs(NSArray.EmptyArray);
                        aMessage.setDate(new NSTimestamp());
                        aMessage.setScheduledStartDate(new NSTimestamp());
                        aMessage.setDeleted(new Integer(0));
                    }
                    // One save stores both the new counter and the notice. When no admin-only
                    // group was found, it stores only the counter.
                    ec.saveChanges();

                    if (new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
                        _logger.info("Timeouts for this subscriber are ignored, so another attempt will be made in " +
                                (interval / 60) + " minutes.");
                    } else {
                        _logger.info("Will try again in " + ((aEmailAccount.emailDaemonTimeoutCounter().intValue() * interval) / 60) + " minutes, or when the e-mail preferences are changed. E-mail settings are" +
                                " specified in the \"Preferences --> E-Mail --> Receiving E-Mail\" tab of the Web Help Desk.");
                    }
                }
                return;
            }

            try {
                // Each step that yields null ends the check. The finally block still closes
                // whatever was opened.
                folder = store.getDefaultFolder();
                if (folder == null) {
                    _logger.error("Error: No default folder");
                    return;
                }
                folder = folder.getFolder(mbox);
                if (folder == null) {
                    _logger.error("Invalid folder: " + mbox);
                    return;
                }

                // The folder is opened read-write because every processed message is later flagged
                // DELETED and expunged.
                folder.open(Folder.READ_WRITE);
                int totalSize = folder.getMessageCount();
                javax.mail.Message[] msgs = folder.getMessages();

                // Prefetches envelope, flags and the X-mailer header for all messages in one
                // request, instead of a round trip each time these are first read.
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                fp.add(FetchProfile.Item.FLAGS);
                fp.add("X-mailer");
                folder.fetch(msgs, fp);
                _logger.info("Found " + msgs.length + " messages.  " + (msgs.length > 0 ? "Processing . . ." : ""));

                // Each message is handled in its own try block, so a failure on one message is
                // logged and the loop moves on to the next.
                for (int i = 0; i < msgs.length; i++) {
                    try {
                        // If the message is expunged, we have to skip it as getMessageNumber() will
                        // return zero
                        if (msgs[i].isExpunged() || msgs[i].isSet(Flags.Flag.DELETED)) {
                            _logger.info("Message #" + msgs[i].getMessageNumber() + " marked for deletion; skipping.");
                            continue;
                        }

                        _logger.info("Processing message #" + msgs[i].getMessageNumber() + " from " + mbox +
                                " of " + protocol + " account " + emailAddress + " (host '" + host + "')");
                        // Rejections thrown as WHDInvalidEmailRequestException are logged without
                        // a stack trace. Any other exception is logged with one.
                        processMessage(msgs[i]);
                    } catch (WHDInvalidEmailRequestException e) {
                        _logger.error(e);
                    } catch (Exception e) {
                        _logger.error("Unexpected error while processing message " + i + ": " + e, e);
                    } finally {

                        // Runs in finally, so every visited message is flagged deleted whether it
                        // became a ticket, was filtered, or failed. A message that fails is
                        // therefore not retried on the next pass.
                        try {
                            msgs[i].setFlag(Flags.Flag.DELETED, true);
                        } catch (Exception e) {
                            _logger.error("Error while attempting to mark message " + i + " deleted: " + e, e);
                        }

                    }
                }
                try {
                    // Removes the flagged messages while the folder is still open. Failure here is
                    // only logged, because close(true) below also expunges.
                    folder.expunge();
                } catch (Exception ignored) {
                    _logger.info("Processed messages have been deleted but could not be expunged.");
                }
            } catch (Exception ex) {
                _logger.error("Error while attempting to process new email tickets from " + emailAddress +
                        " (host '" + host + "'): " + ex, ex);
            } finally {
                try {
                    if (folder != null) {
                        // The true argument expunges deleted messages on close, which matters for
                        // POP3 stores that may not support a separate expunge.
                        folder.close(true);
                    }
                } catch (Exception ex2) {
                    _logger.error(ex2);
                }
                try {
                    // Nulling store after the close keeps the caller's finally block from closing
                    // it a second time.
                    if (store != null) {
                        store.close();
                    }
                    store = null;
                } catch (Exception ex3) {
                    _logger.error(ex3);
                }
            }
        }


        /**
         * Takes a reply that quotes an earlier ticket e-mail and keeps only the new text on either
         * side of the quoted block. Content without at least two occurrences of the ticket marker
         * string used in the regex is returned unchanged.
         */
        protected String _getAllButReplytoMessageIfAnyFromContent(String content) {

            _logger.debug("Parsing old message out of reply to ticket email . . .");
            /*
             The messages created by the daemon have the following format:

             *NEW MESSAGE CONTENT*[new line]
             *NEW MESSAGE CONTENT*[new line]
             ________________________________WEB HELP DESK E-MAIL TICKET DETAILS_________________________________[new line]
             TlCKET #(ticket number): New Ticket Received [wrapped onto multiple lines][new line]
             === [new line]
             [new line]
             (creation date) TlCKET #(ticket number): (modification date): [new line]
             [new line]
             ==============[new line]
             (original message)[new line]
             __________________________________________________________________[new line]
             [new line]
             The TlCKET reference number is used to reference the ticket for future correspondence [new line]

             * */

            // If this is a reply to ticket, the format is like so:
            // *NEW MESSAGE CONTENT*[new line]
            // On (aTimeStr), you wrote:[new line]
            // TICKET REFERENCE NUMBER: (ticketReference)
            // (old note)[new line]
            // =====
            String regex = "(.*?)TlCKET #.*TlCKET #\\d+(.*?)";
            // With DOTALL and matches(), group 1 is the text before the first marker. The greedy
            // middle part reaches the last marker that is followed by digits, and group 2 is
            // everything after those digits.
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);

            String noteBeforeJunk;
            String noteAfterJunk;
            Matcher matcher = pattern.matcher(content);
            if (matcher.matches()) {
                noteBeforeJunk = matcher.group(1);
                noteAfterJunk = matcher.group(2);
                _logger.debug("WHDEmailTicketDaemon._getAllButReplytoMessageIfAnyFromContent(): noteBeforeJunk = " + noteBeforeJunk);
                _logger.debug("WHDEmailTicketDaemon._getAllButReplytoMessageIfAnyFromContent(): noteAfterJunk = " + noteAfterJunk);

                // Cut the extra quoted material from noteBeforeJunk
                {

                    // Text is followed by blank line, "... wrote:", followed by bunch of crap, ticket info

                    matcher = _wroteLinePattern.matcher(noteBeforeJunk);
                    // Drops a "... wrote:" attribution line and all quoted material after it from
                    // the leading text.
                    if (matcher.matches()) {
                        noteBeforeJunk = matcher.group(1);
                        _logger.debug("  found 'wrote:' line; new noteBeforeJunk = " + noteBeforeJunk);
                    } else {
                        _logger.debug("No 'wrote:' line in noteBeforeJunk");
                    }

                    // Then trims any trailing lines that hold only ">" markers or blanks.
                    matcher = _textFollowedByEmptyQuotedLinesPattern.matcher(noteBeforeJunk);
                    if (matcher.matches()) {
                        noteBeforeJunk = matcher.replaceFirst("$1");
                        _logger.debug("Removed empty quoted lines from noteBeforeJunk: " + noteBeforeJunk);
                    } else {
                        _logger.debug("No match for quoted material in noteBeforeJunk: |" + noteBeforeJunk + "|");
                    }

                }

                // Cut the extra quoted material from noteAfterJunk
                {
                    // Start with blank lines followed by bunch of crap, followed by text
                    // Lines can start with lots of ">>"s and have blank lines leading up to the text

                    matcher = _emptyQuotedLinesFollowedByTextPattern.matcher(noteAfterJunk);
                    // Removes blank and ">"-only lines at the start of the trailing text, so only
                    // real text written below the quote is kept.
                    if (matcher.matches()) {
                        noteAfterJunk = matcher.replaceFirst("$1");
                        _logger.debug("Removed empty quoted lines from noteAfterJunk: " + noteAfterJunk);
                    } else {
                        _logger.debug("No match for quoted material in noteAfterJunk: |" + noteAfterJunk + "|");
                    }

                }
                // Both parts are trimmed and then joined with a blank line, but only when both are
                // non-empty. For example, "Done" and "PS thanks" become "Done\n\nPS thanks", while
                // "Done" and "" give "Done".
                noteBeforeJunk = noteBeforeJunk.trim();
                noteAfterJunk = noteAfterJunk.trim();
                if (!"".equals(noteBeforeJunk) && !"".equals(noteAfterJunk)) {
                    noteAfterJunk = "\n\n" + noteAfterJunk;
                }
                return noteBeforeJunk + noteAfterJunk;
            } else {
                // This is not a reply to ticket format. Return the whole string.
                return content;
            }
        }


        /**
         * True when any X-Loop header equals, ignoring case and surrounding spaces, a fixed prefix
         * followed by this help desk's SMTP host without its port. This is how mail that the help
         * desk sent itself is recognized. A header read error counts as not looped.
         */
        boolean isXLooped(javax.mail.Message m) {
            String xLoopMatch = "WebHelpDesk-" + MDSUtils.stripPortFromHostName(aPreference.smtpHostAddress());
            boolean isLooped = false;
            try {
                String[] headerValues = m.getHeader("X-Loop");
                if (headerValues != null) {
                    for (int i = 0; i < headerValues.length; i++) {
                        if (headerValues[i] != null) {
                            if (headerValues[i].trim().equalsIgnoreCase(xLoopMatch)) {
                                isLooped = true;
                                break;
                            }
                        }
                    }
                }
            } catch (javax.mail.MessagingException e) {
                _logger.error("Received " + e + " while checking message for XLoop match. Assuming false.", e);
            }
            return isLooped;
        }


        boolean isAutoSubmitted(javax.mail.Message m) {
            boolean isAutoSubmitted = false;
            try {
                String[] headerValues = m.getHeader("Auto-Submitted");
                if (headerValues != null) {
                    for (int i = 0; i < headerValues.length; i++) {
                        if (headerValues[i] != null) {
                            if (!headerValues[i].trim().equalsIgnoreCase("no")) {
                                isAutoSubmitted = true;
                                break;
                            }
                        }
                    }
                }
            } catch (javax.mail.MessagingException e) {
                _logger.error("Received " + e + " while checking message for AutoSubmitted. Assuming false.", e);
            }
            return isAutoSubmitted;
        }


        /**
         * Cuts the text at the first signature separator "-- " that both starts a line and is
         * followed directly by a line break. For example, "Hi\n-- \nSam" becomes "Hi\n". A "-- "
         * elsewhere in a line is skipped, and the search continues in the rest of the text.
         */
        private String _stripSignature(String contentStr) {
            final String _SIG_MARKER = "-- ";
            String value = contentStr == null ? "" : contentStr;
            int idx = 0;
            // position of unprocessedStr within contentStr
            int offset = 0;
            boolean fails = true;
            String unprocessedStr = contentStr;
            // The loop stops at the first accepted separator, or when no occurrence remains.
            // offset tracks where unprocessedStr starts within contentStr, so the cut position
            // refers to the full string.
            while (fails && idx != -1) {
                idx = unprocessedStr.indexOf(_SIG_MARKER);
                if (idx >= 0) {
                    fails = false;
                    // A separator at position 0 counts as starting a line. Otherwise the preceding
                    // character must be CR or LF.
                    if (idx > 0) {
                        char ch = unprocessedStr.charAt(idx - 1);
                        if (ch != '\r' && ch != '\n') {
                            fails = true;
                        }
                    }
                    // A separator at the very end of the text stops the loop without setting
                    // value, so the content is returned uncut.
                    if (!fails && unprocessedStr.length() > idx + _SIG_MARKER.length()) {
                        char ch = unprocessedStr.charAt(idx + _SIG_MARKER.length());
                        if (ch != '\r' && ch != '\n') {
                            fails = true;
                        } else {
                            // The cut is made on the original string, at offset plus the position
                            // within the remaining text.
                            value = contentStr.substring(0, offset + idx);
                        }
                    }
                    // Advances past this occurrence, so the next indexOf searches only after it.
                    offset += idx + _SIG_MARKER.length();
                    unprocessedStr = unprocessedStr.substring(idx + _SIG_MARKER.length());
                }
            }
            return value;
        }


        /**
         * Joins lines that were wrapped by the sender. A line of at least 30 characters that ends
         * in a space has its following line break replaced by another space. For example, a
         * 40-character line ending "the " followed by "\nprinter" becomes "the  printer".
         */
        private String _removeSoftNewlines(String str) {
            return str.replaceAll("(?s)([^\\n\\r]{30,} )[\\n\\r]", "$1 ");
        }


        /**
         * Returns the CC recipients as an NSArray of Address objects. It returns null when there
         * are none or when reading them fails, and callers treat null as "nothing to add".
         */
        private NSArray _ccAddressesFromMessage(javax.mail.Message m) {
            NSArray ccAddresses = null;
            try {
                Address[] cc = m.getRecipients(javax.mail.Message.RecipientType.CC);
                if (cc != null && cc.length > 0) {
                    ccAddresses = new NSArray(cc);
                }
            } catch (Exception e) {
                _logger.error("Unable to retrieve cc addresses from message: ", e);
            }
            return ccAddresses;
        }


        /**
         * Uses find(), so a match anywhere in the subject counts. A match means the message is
         * dropped, not accepted.
         */
        private boolean _isFilteredSubject(String subject) {
            // return true if and only if a subject filter pattern exists
            // and the pattern matches the passed in subject

            return subjectFilterPattern != null && subjectFilterPattern.matcher(subject).find();
        }

        /**
         * Same rule for the body. It is tested against the text before reply quotes and signatures
         * are removed.
         */
        private boolean _isFilteredMessageBody(String messageBody) {
            // return true if and only if a body filter pattern exists
            // and the pattern matches the passed in message body

            return bodyFilterPattern != null && bodyFilterPattern.matcher(messageBody).find();
        }


        protected void processMessage(javax.mail.Message m) throws WHDInvalidEmailRequestException {
            // Don't even bother processing the tickets if the message is auto-generated

            if (isAutoSubmitted(m) || isXLooped(m)) {
                // Thrown before any parsing. checkInbox only logs it, so no reply is sent, which
                // keeps the help desk from answering its own mail or auto-responders in a loop.
                throw new WHDInvalidEmailRequestException("E-mail was auto generated. Ignoring.");
            }

            TicketInfo ticket = new TicketInfo();
            try {
                // Log the headers and content
                if (_logger.isInfoEnabled()) {
                    try {
                        _logger.info("Message Headers: ");
                        Header header;
                        Enumeration objEnum = m.getAllHeaders();
                        while (objEnum.hasMoreElements()) {
                            header = (Header) objEnum.nextElement();
                            _logger.info(header.getName() + " = " + header.getValue());
                        }
                        _logger.info("\nMessage Content:\n" + m.getContent());
                    } catch (Exception e) {
                        _logger.warn("Error while getting message data: " + e, e);
                    }
                }
                ticket.messageObject = m;

                // Retrieve information from the message
                ticket.subject = m.getSubject() == null ? "" : m.getSubject().trim();
                // A subject that urlDecode rejects with IllegalArgumentException is kept as read.
                try {
                    ticket.subject = MDSUtils.urlDecode(ticket.subject);
                } catch (IllegalArgumentException ignored) {
                }
                ticket.fromAddr = null;
                ticket.fromName = null;

                // Only the first From address is used. A missing sender leaves fromAddr as an
                // empty string, which will not match any user.
                InternetAddress[] from = (InternetAddress[]) m.getFrom();
                if (from != null && from.length > 0 && from[0] != null) {
                    ticket.fromAddr = from[0].getAddress();
                    ticket.fromName = from[0].getPersonal();
                }
                ticket.fromAddr = (ticket.fromAddr == null ? "" : ticket.fromAddr.trim());
                ticket.fromName = (ticket.fromName == null ? "" : ticket.fromName.trim());
                ticket.ccAddresses = _ccAddressesFromMessage(m);
                ticket.sentDate = new Date();

                try {
                    // Attachments that are not inline add no placeholder to the text when ticket
                    // attachments are enabled, because they are stored separately.
                    ticket.content = messageContentString(m, aPreference.ticketAttachmentsBoolean());
                    boolean isFilteredMessage = false;
                    // The subject filter is checked before the body filter, and only the first
                    // match is logged. A filtered message returns here without any reply.
                    if (_isFilteredSubject(ticket.subject)) {
                        isFilteredMessage = true;
                        _logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr +
                                ">\" did not pass subject filter. Ignoring the email.");
                    } else if (_isFilteredMessageBody(ticket.content)) {
                        isFilteredMessage = true;
                        _logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr +
                                ">\" did not pass message body filter. Ignoring the email.");
                    }
                    if (isFilteredMessage) {
                        _logger.info(ticket.toString());
                        return;
                    }

                    try {
                        // Failures of the reply parsing are only logged, and the full text is kept
                        // as the note.
                        ticket.content = _getAllButReplytoMessageIfAnyFromContent(ticket.content);
                    } catch (Exception e) {
                        _logger.warn("Could not parse the new ticket note out of the email message due to the following exception:\n" + e, e);
                        _logger.warn("(The whole message will be added to the ticket as a Tech or Client note.)");
                    }
                    _logger.debug("ticket.content before stripping sig: " + ticket.content);
                    // Signature stripping runs only when the preference is exactly 1, and after
                    // the quoted reply has been removed.
                    if (new Integer(1).equals(aPreference.stripEmailSignatures())) {
                        ticket.content = _stripSignature(ticket.content);
                    }
                    _logger.debug("ticket.content after stripping sig: " + ticket.content);
                    // Unwrapping runs last, on the already trimmed note text.
                    ticket.content = _removeSoftNewlines(ticket.content);
                    _logger.debug("ticket.content after stripping newlines: " + ticket.content);

                    ticket.attachments = attachmentPartsInPart(m);
                    _logger.debug("found " + (ticket.attachments == null ? 0 : ticket.attachments.count()) + " attachments");
                    ticket.contentObject = m.getContent();
                } catch (Exception e) {
                    _logger.error("Exception while retrieving message content: " + e, e);
                    ticket.content = "[Unable to retrieve message content.]";
                }
            } catch (javax.mail.MessagingException me) {
                throw new WHDInvalidEmailRequestException("Error accessing message content: " + me);
            }
            _logger.info(ticket.toString());

            // Runs after the content is read, so filtered senders still appear in the log with
            // their message.
            if (_isFilteredUser(ticket.fromAddr, ticket.fromName)) {
                _logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr +
                        ">\" did not pass filter. Ignoring the email.");
                return;
            }

            // The action pattern must cover the entire subject. A subject that only mentions a
            // ticket number falls through to the update-only pattern.
            Matcher actionRequestMatcher = _actionRequestPattern().matcher(ticket.subject);
            String jobTicketId = null;
            JobTicket aJobTicket = null;
            if (!actionRequestMatcher.matches()) {
                Matcher ticketUpdateOnlyMatcher = _ticketUpdateOnlyPattern().matcher(ticket.subject);
                // A subject such as "Re: " + label + " 456" updates ticket 456. Whether it becomes
                // a client note or a tech note depends on who the sender is.
                if (ticketUpdateOnlyMatcher.matches()) {
                    jobTicketId = ticketUpdateOnlyMatcher.group(1);
                    _logger.info("Parsed ticket ID: " + jobTicketId + " from subject line.");
                    try {
                        // EOUtilities throws when no ticket, or more than one, has the id. The
                        // sender is told the ticket could not be found.
                        aJobTicket = (JobTicket) EOUtilities.objectMatchingKeyAndValue(ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
                    } catch (Exception e) {
                        _logger.error("Error while fetching job ticket: " + e, e);
                        _replyToTicketWithSubjectAndBody(ticket, "ERROR: Unable to find Ticket " + jobTicketId,
                                "Your request to update Ticket " + jobTicketId + " could not" +
                                        " be processed because the ticket could not be located in the help desk" +
                                        " database." + aPreference.helpDeskContactInfoAppendage() +
                                        "\n\n-------------------\n\n" + ticket.toString());
                        throw new WHDInvalidEmailRequestException("Unable to find Ticket" + jobTicketId);
                    }
                    // A ticket found by number is updated even when the sender is unknown. In that
                    // case a new ticket is created instead, inside the called method.
                    _createUpdateForTicketAndTicketInfoIfPossible(aJobTicket, ticket);
                    return;
                }

                // Not an action request, so must be a regular e-mail, so treat it as a support request
                _createSupportRequest(ticket);
                return;
            }
            // Only the id and action groups are always present. The optional groups are null when
            // their key is absent.
            jobTicketId = actionRequestMatcher.group(1);
            String action = actionRequestMatcher.group(2).toLowerCase();
            String hiddenStr = actionRequestMatcher.group(4);
            boolean hiddenNote = false;
            // Hidden is on when its value starts with "y" or "Y", equals "true" ignoring case, or
            // equals "1". "Yes" therefore hides the note, and "no" or "0" do not.
            hiddenStr = hiddenStr == null ? "" : hiddenStr.trim();
            if (!MDSUtils.isEmptyOrNullString(hiddenStr)) {
                if ("y".equalsIgnoreCase(hiddenStr.substring(0, 1)) || "true".equalsIgnoreCase(hiddenStr) || "1".equals(hiddenStr)) {
                    hiddenNote = true;
                }
            }
            // An empty Status is treated like a missing one, so no status change is attempted.
            String status = actionRequestMatcher.group(6);
            if ("".equals(status)) {
                status = null;
            }
            if (!MDSUtils.isEmptyOrNullString(status)) {
                status = MDSUtils.urlDecode(status);
            }
            // These strings are passed on raw. Empty or null values mean no change in the methods
            // that receive them.
            String emailClientStr = actionRequestMatcher.group(8);
            String reassignmentStr = actionRequestMatcher.group(10);
            String minutesWorkedStr = actionRequestMatcher.group(12);
            String billingRateStr = actionRequestMatcher.group(14);

            _logger.info(
                    "E-mail action request: " + action + " JobTicket " + jobTicketId +
                    (status != null ? " set status to '" + status + "'" : "") +
                    " hidden = '" + hiddenStr + "' (" + hiddenNote + ")" +
                    " emailClient = '" + emailClientStr + "'" +
                    " reassign = '" + reassignmentStr + "'" +
                    " minutesWorked = " + minutesWorkedStr +
                    " billingRate = " + billingRateStr
            );

            // The ticket lookup comes before the action name is checked, so even an unknown action
            // on a missing ticket gets the not-found reply.
            try {
                aJobTicket = (JobTicket) EOUtilities.objectMatchingKeyAndValue(ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
            } catch (Exception e) {
                _logger.error("Error while fetching job ticket: " + e, e);
                _replyToTicketWithSubjectAndBody(ticket, "ERROR: Unable to find Ticket " + jobTicketId,
                        "Your request to " + action + " Ticket " + jobTicketId + " could not" +
                                " be processed because the ticket could not be located in the help desk" +
                                " database." + aPreference.helpDeskContactInfoAppendage() +
                                "\n\n-------------------\n\n" + ticket.toString());
                throw new WHDInvalidEmailRequestException("Unable to find Ticket" + jobTicketId);
            }
            // Only a recognised tech may delete. An unknown address receives the rate-limited
            // unrecognised-address notice, and the message is rejected.
            if ("TechDelete".equalsIgnoreCase(action)) {
                Tech aTech;
                try {
                    aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
                } catch (Exception e) {
                    _handleInvalidEmailAddress(ticket);
                    throw new WHDInvalidEmailRequestException("E-mail address not found in tech database.");
                }
                _deleteJobTicket(aJobTicket, ticket, aTech);
            } else if ("TechUpdate".equalsIgnoreCase(action)) {
                // A tech update combines an optional status change, an optional reassignment,
                // optional billed minutes and the note, all in one save.
                Tech aTech;
                try {
                    aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
                } catch (Exception e) {
                    _handleInvalidEmailAddress(ticket);
                    throw new WHDInvalidEmailRequestException("E-mail address not found in tech database.");
                }

                // Apply the EmailClient flag from the subject line, if one was given
                if (aJobTicket != null && !MDSUtils.isEmptyOrNullString(emailClientStr)) {
                    // The EmailClient value is read like Hidden: values starting with "y", "true"
                    // or "1" turn client e-mail on, values starting with "n", "false" or "0" turn
                    // it off, and anything else leaves it unchanged.
                    if ("y".equalsIgnoreCase(emailClientStr.substring(0, 1)) || "true".equalsIgnoreCase(emailClientStr) || "1".equals(emailClientStr)) {
                        aJobTicket.setSendClientEmail(new Integer(1));
                    } else if ("n".equalsIgnoreCase(emailClientStr.substring(0, 1)) || "false".equalsIgnoreCase(emailClientStr) || "0".equals(emailClientStr)) {
                        aJobTicket.setSendClientEmail(new Integer(0));
                    }
                }

                _createTechUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aTech, status, reassignmentStr, minutesWorkedStr, billingRateStr, hiddenNote);
            } else if ("Cancel".equalsIgnoreCase(action)) {
                // Cancel is honoured only for the client who reported the ticket. A sender found
                // as a client who is not the reporter is ignored silently.
                Client aClient = null;
                try {
                    aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
                } catch (Exception e) {
                    _handleInvalidEmailAddress(ticket);
                    _replyToTicketWithSubjectAndBody(ticket, "ERROR: Unable to cancel Ticket " + jobTicketId,
                            "Your request to " + action + " Ticket " + jobTicketId + " could not" +
                                    " be processed because this email address could not be found in the client database." +
                                    "\n\n-------------------\n\n" + ticket.toString());
                }
                // An unknown sender gets both the rate-limited notice and a direct error reply.
                // aClient then stays null and nothing changes.
                if (aClient != null && aClient.equals(aJobTicket.clientReporter())) {
                    // When the client may not cancel, a localized "cancellation requested" text
                    // replaces the message body and is added as a client note, so staff can act on
                    // the request.
                    if (aJobTicket.clientCancelPermitted()) {
                        aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName() +
                                " to " + aPreference.statusTypeCancelled().statusTypeName(), aClient);
                        aJobTicket.setStatustype(aPreference.statusTypeCancelled());
                        ec.saveChanges();
                        try {
                            String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
                            UpdateEmailMessageDescriptor descriptor = new ClientUpdateEmailMessageDescriptor(aJobTicket, aClient, useSecondAddress);
                            descriptor.setIsRequestFromDaemon(true);
                            EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, aPreference);
                            EmailUtils.logEmailResults(emailResults);
                        } catch (Exception ex) {
                            _logger.error("Unable to send email: ", ex);
                        }
                    } else {
                        // The text comes from the client's last-login translation dictionary, so
                        // it appears in that client's language.
                        ticket.content = (String) aClient.translationDictionaryFromLastLogin().objectForKey("email.msg.cancellationRequestNote");
                        _createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);
                    }
                }
            } else if ("Update".equalsIgnoreCase(action)) {
                // Update is the client counterpart of TechUpdate and only adds a client note.
                Client aClient = null;
                try {
                    aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
                } catch (Exception e) {
                    _logger.warn(e.toString(), e);
                    _handleInvalidEmailAddress(ticket);
                    // An unknown sender gets the notice, and the message is then filed as a brand
                    // new support request.
                    _createSupportRequest(ticket);
                }
                if (aClient != null) {
                    _createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);
                }
            } else {
                // Unknown actions get an error reply naming the action. This path returns
                // normally, so it is not logged as an invalid request.
                _logger.info("Received request for an unrecognized action: " + action);
                _replyToTicketWithSubjectAndBody(ticket, "ERROR: Unrecognized action request for Ticket " + jobTicketId,
                        "Your request for Ticket " + jobTicketId + " could not be processed" +
                                " because '" + action + "' is an uncrecognized action." + aPreference.helpDeskContactInfoAppendage() +
                                "\n\n-------------------\n\n" + ticket.toString());
                return;
            }
        }


        /**
         * Picks the note type for a subject that only names a ticket. A sender found as a tech
         * writes a tech note, unless the same address is also the ticket's reporting client. A
         * client-only sender writes a client note. An unknown sender triggers the notice and a new
         * ticket.
         */
        private void _createUpdateForTicketAndTicketInfoIfPossible(JobTicket aJobTicket, TicketInfo ticket) throws WHDInvalidEmailRequestException {

            Client aClient;
            try {
                aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
            } catch (WHDInvalidEmailRequestException e) {
                aClient = null;
            }

            Tech aTech;
            try {
                aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
            } catch (WHDInvalidEmailRequestException ex) {
                aTech = null;
            }

            // Being the reporter takes precedence, so a tech who opened the ticket as a client
            // replies as that client.
            if (aTech != null) {
                if (aClient != null && aClient.equals(aJobTicket.clientReporter())) {
                    _createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);

                } else {
                    // No status, reassignment, minutes or billing rate come from a plain subject,
                    // and the note is not hidden.
                    _createTechUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aTech, null, null,
                            null, null, false);
                }

            } else if (aClient != null) {
                _createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);

            } else {
                _handleInvalidEmailAddress(ticket);
                _logger.warn("E-mail address: " + ticket.fromAddr + " not found in tech or client database.");
                _createSupportRequest(ticket);
            }
        }


        /**
         * Tests only the sender address, against each wildcard pattern, stopping at the first
         * match. With no filter list, no sender is filtered.
         */
        private boolean _isFilteredUser(String fromAddr, String fromName) {
            if (MDSUtils.isEmptyOrNullArray(emailAddressFilters)) {
                return false;
            }
            boolean foundMatch = false;
            Enumeration objectEnum = emailAddressFilters.objectEnumerator();
            String filter;
            while (!foundMatch && objectEnum.hasMoreElements()) {
                filter = (String) objectEnum.nextElement();
                if (MDSUtils.stringMatchesAsteriskExpression(fromAddr, filter)) {
                    foundMatch = true;
                }
            }
            return foundMatch;
        }


        /**
         * Returns the sender address only when it is one of the client's secondary addresses, and
         * otherwise null. Notification e-mails can then go to the address the client actually
         * wrote from.
         */
        private String _useClientSecondaryAddress(Client aClient, String ticketAddress) {
            if (aClient == null) {
                return null;
            }
            String secondaryAddress = null;
            if (ticketAddress != null && HelpdeskUserUtils.userHasSecondaryEmail(aClient, ticketAddress)) {
                secondaryAddress = ticketAddress;
            }

            return secondaryAddress;
        }


        /**
         * Both an authentication error and a missing client become
         * WHDInvalidEmailRequestException, so callers can treat "not a client" the same way in
         * either case.
         */
        private Client _clientForAddress(String address, Number subscriberId) throws WHDInvalidEmailRequestException {
            Client aClient;
            try {
                aClient = (Client) EmailUserLocator.helpdeskUserForEmail(ec, EmailUserLocator.CLIENTS_ONLY, address, aPreference, LocalizationUtils.defaultTranslationDictionary(), true);
            } catch (UserAuthenticator.AuthenticationException e) {
                _logger.error(e.toString(), e);
                throw new WHDInvalidEmailRequestException("An error occurred while looking up e-mail address.");
            }
            if (aClient == null) {
                throw new WHDInvalidEmailRequestException("E-mail address not found in client database.");
            }
            return aClient;
        }


        /**
         * Same contract as _clientForAddress, limited to techs.
         */
        private Tech _techForAddress(String address, Number subscriberId) throws WHDInvalidEmailRequestException {
            Tech aTech = null;
            try {
                aTech = (Tech) EmailUserLocator.helpdeskUserForEmail(ec, EmailUserLocator.TECHS_ONLY, address, aPreference, LocalizationUtils.defaultTranslationDictionary(), true);
            } catch (UserAuthenticator.AuthenticationException e) {
                _logger.error(e.toString(), e);
                throw new WHDInvalidEmailRequestException("An error occurred while looking up e-mail address.");
            }
            if (aTech == null) {
                throw new WHDInvalidEmailRequestException("E-mail address not found in tech database.");
            }
            return aTech;
        }


        /**
         * Adds the message as a client note. The ticket is reopened first when allowed. After a
         * successful save, the notification e-mails are sent and the CC addresses are merged.
         */
        private void _createClientUpdateForJobTicketAndTicketInfo(JobTicket aJobTicket, TicketInfo ticket, Client aClient) {
            _logger.info("Adding client note to ticket " + aJobTicket.jobTicketId());
            _reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems(aJobTicket, ticket, aClient);
            // If the reopen step refused, the ticket is still closed or cancelled. The client has
            // already been told, so no note is added.
            if (!aJobTicket.isClosedOrCancelled()) {
                boolean updateAndSaveSuccessful;
                try {
                    // The flags mark the ticket as updated by someone other than a tech.
                    aJobTicket.setUpdatedFlag(new Integer(1));
                    aJobTicket.setUpdatedByTechFlag(new Integer(0));

                    // Crop the note to the width of the questionText column
                    int maxContentLength = 4000;
                    // The crop limit comes from the model's width of questionText, with 4000 as
                    // the default. A failure to read it is turned into a RuntimeException, not a
                    // validation reply.
                    try {
                        maxContentLength = MDSDatabaseUtils.widthOfAttributeInEntity("questionText", "JobTicket");
                    } catch (Exception ignored) {
                        _logger.error(ignored, ignored);
                        throw new RuntimeException("INTERNAL ERROR: " + ignored, ignored);
                    }
                    String note;
                    // Text at or over the limit is cut to limit minus 5 characters and followed by
                    // "...". For example, with a limit of 4000, a 5000 character note is stored as
                    // 3998 characters, and the crop is recorded in the ticket history.
                    if (ticket.content != null && ticket.content.length() >= maxContentLength) {
                        note = ticket.content.substring(0, maxContentLength - 5);
                        note += "...";
                        aJobTicket.createHistoryEntry(ec, "Cropped note to " + maxContentLength + " characters", null);
                    } else {
                        note = ticket.content;
                    }
                    // The note is dated with the processing time held in sentDate.
                    aJobTicket.createClientNote(ec, note, new NSTimestamp(ticket.sentDate), aClient);

                    aJobTicket.setLastUpdated(new NSTimestamp(ticket.sentDate));
                    aClient.setLastActivity(new NSTimestamp());

                    // The note is saved before attachments are added, and the attachments then get
                    // their own save. A failure in the second save leaves the note in place.
                    ec.saveChanges();
                    if (aPreference.ticketAttachmentsBoolean()) {
                        addAttachmentPartsWithTicketInfoToTicket(ticket.attachments, ticket, aJobTicket);
                        ec.saveChanges();
                    }
                    updateAndSaveSuccessful = true;
                } catch (NSValidation.ValidationException e) {
                    _logger.error("Error: " + e, e);
                    NSDictionary translationDict = aClient.translationDictionaryFromLastLogin();
                    String subject = (String) translationDict.objectForKey("email.msg.errorProcessingEmailRequestSubject");
                    String msg = (String) translationDict.objectForKey("email.msg.noteExceeded4000Characters");
                    msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
                    msg = LocalizationUtils.replaceVar(msg, 2, ticket.toString());
                    msg = LocalizationUtils.replaceVar(msg, 3, aJobTicket.preference().helpDeskContactInfo());
                    _replyToTicketWithSubjectAndBody(ticket, subject, msg);
                    updateAndSaveSuccessful = false;
                }
                // E-mails and CC changes only follow a successful save, so a rejected note does
                // not notify anyone.
                if (updateAndSaveSuccessful) {
                    try {
                        String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
                        UpdateEmailMessageDescriptor descriptor = new ClientUpdateEmailMessageDescriptor(aJobTicket, aClient, useSecondAddress);
                        descriptor.setIsRequestFromDaemon(true);
                        EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, aPreference);
                        EmailUtils.logEmailResults(emailResults);
                    } catch (Exception ex) {
                        _logger.error("Unable to send email: ", ex);
                    }
                    _addCcAddressesToTicket(ticket, aJobTicket, aClient);
                }
            }
        }


        /**
         * Merges the message's CC addresses into the ticket's tech CC list when the sender is a
         * tech, and into the client CC list otherwise. It then turns on sending to that list and
         * saves. Failures are logged and do not undo the note.
         */
        private void _addCcAddressesToTicket(TicketInfo ticket, JobTicket aJobTicket, HelpdeskUser aUser) {
            // Add the message's cc addresses to the tech or client cc list of the ticket
            if (ticket.ccAddresses != null && aJobTicket != null) {
                try {
                    if (aUser instanceof Tech) {
                        String ccAddressStr = _addressStrByAddingCcAddressesToExistingAddressStr(ticket.ccAddresses, aJobTicket.ccAddressesForTech());
                        if (!MDSUtils.isEmptyOrNullString(ccAddressStr)) {
                            aJobTicket.setCcAddressesForTech(ccAddressStr);
                            aJobTicket.setSendCarbonCopy(new Integer(1));
                            ec.saveChanges();
                        }
                    } else {
                        String ccAddressStr = _addressStrByAddingCcAddressesToExistingAddressStr(ticket.ccAddresses, aJobTicket.ccAddressesForClient());
                        if (!MDSUtils.isEmptyOrNullString(ccAddressStr)) {
                            aJobTicket.setCcAddressesForClient(ccAddressStr);
                            aJobTicket.setSendToClientCcList(new Integer(1));
                            ec.saveChanges();
                        }
                    }
                } catch (Exception e) {
                    _logger.error("Error while attempting to add cc addresses: " + ticket.ccAddresses + " to ticket " + aJobTicket.jobTicketId(), e);
                }
            }
        }


        /**
         * Combines the existing comma-style list with the new recipients, all in lower case, and
         * joins the result with ", ". When there are no new addresses, the existing string is
         * returned as is.
         */
        private String _addressStrByAddingCcAddressesToExistingAddressStr(NSArray ccAddresses, String ccAddressStr) {
            if (MDSUtils.isEmptyOrNullArray(ccAddresses)) {
                return ccAddressStr;
            }
            // Existing entries are parsed and then lower-cased through key-value coding, so
            // differences in case do not create duplicates.
            NSArray oldCcAddresses = (NSArray) MDSUtils.parseEmailAddressesFromDelimitedString(ccAddressStr).valueForKeyPath("toLowerCase");
            NSArray newCcAddresses;
            // Whether addresses are InternetAddress objects or plain values is decided by looking
            // at the first element only.
            if (ccAddresses.objectAtIndex(0) instanceof InternetAddress) {
                newCcAddresses = (NSArray) ccAddresses.valueForKeyPath("getAddress.toLowerCase");
            } else {
                newCcAddresses = (NSArray) ccAddresses.valueForKeyPath("toString.toLowerCase");
            }
            // Joining is left to MDSUtils.arrayByJoiningDistinctObjectsFromArrays, which combines
            // the old list and the new list.
            NSArray combinedCcAddresses = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(oldCcAddresses, newCcAddresses);
            return combinedCcAddresses.componentsJoinedByString(", ");
        }


        /**
         * Prepares the ticket status for a client note. A closed, cancelled or resolved ticket
         * moves to the reopen status when that is allowed. When it is not allowed, the client gets
         * an error reply. An open ticket moves to the client-update status when one is configured.
         */
        private void _reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems(JobTicket aJobTicket, TicketInfo ticket, Client aUser) {

            if (aJobTicket.isClosedOrCancelled() || aJobTicket.isResolved()) {
                // Resolved tickets are always reopened. Closed or cancelled ones only when
                // canBeReopened agrees.
                if (aJobTicket.canBeReopened() || aJobTicket.isResolved()) {
                    _logger.warn("The status of ticket " + aJobTicket.jobTicketId() + " is " +
                            aJobTicket.statustype().statusTypeName() + ".  Re-opening to add note . . .");
                    aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName() +
                            " to " + aJobTicket.preference().ticketReopenStatus().statusTypeName(), aUser);
                    aJobTicket.setStatustype(aJobTicket.preference().ticketReopenStatus());
                    aUser.setLastActivity(new NSTimestamp());
                    ec.saveChanges();
                } else {
                    _logger.warn("Could not add note to ticket " + aJobTicket.jobTicketId() + ". It is already of status type: " +
                            aJobTicket.statustype().statusTypeName());

                    // The refusal is written in the client's last-login language, with the ticket
                    // id, current status, original message and contact info filled in.
                    NSDictionary translationDict = aUser.translationDictionaryFromLastLogin();
                    String subject = (String) translationDict.objectForKey("email.msg.errorProcessingEmailRequestSubject");
                    String msg = (String) translationDict.objectForKey("email.msg.couldNotAddNoteToTkt");
                    msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
                    msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName());
                    msg = LocalizationUtils.replaceVar(msg, 3, ticket.toString());
                    msg = LocalizationUtils.replaceVar(msg, 4, aJobTicket.preference().helpDeskContactInfo());
                    _replyToTicketWithSubjectAndBody(ticket, subject, msg);
                }
            } else {
                // open ticket: switch to the client update status if one is configured
                if (aPreference.clientUpdateStatusType() != null && !aPreference.clientUpdateStatusType().equals(aJobTicket.statustype())) {
                    // Only this branch leaves the save to the caller. The history entry and the
                    // new status are stored with the note.
                    aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName() +
                            " to " + aPreference.clientUpdateStatusType().statusTypeName(), aUser);
                    aJobTicket.setStatustype(aPreference.clientUpdateStatusType());
                }
            }
        }


        /**
         * Soft-deletes a ticket for a tech. The subscriber must match and the tech must have
         * delete permission. An optional confirmation goes only to that tech.
         */
        private void _deleteJobTicket(JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException {
            _verifyTechSubscriberId(aJobTicket, ticket, aTech);
            if (!aTech.allowTechTicketDeleteBoolean()) {
                _logger.warn("Tech " + aTech.fullName() + " attempted to delete ticket " + aJobTicket.jobTicketId() + " but does not have permission to delete tickets.");
                String subject = "ERROR: Unable to delete Ticket " + aJobTicket.jobTicketId();
                String body = "Your request to delete Ticket " + aJobTicket.jobTicketId() + " could not" +
                        " be completed because you do not have permission to delete tickets.";
                _replyToTicketWithSubjectAndBody(ticket, subject, body);
                throw new WHDInvalidEmailRequestException("Tech does not have permission to delete tickets.");
            }

            // The ticket is kept in the database and only flagged as deleted and not updated.
            aJobTicket.setUpdatedFlag(new Integer(0));
            aJobTicket.setDeleted(new Integer(1));
            ec.saveChanges();
            _logger.info("Ticket " + aJobTicket.jobTicketId() + " deleted by tech " + aTech.fullName());

            try {
                // The confirmation goes out only when the preference is exactly 1. A sending
                // failure is logged after the delete has already been saved.
                if (new Integer(1).equals(aJobTicket.preference().emailDeleteConfirmation())) {
                    EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(new DeleteToTechOnlyEmailMessageDescriptor(aJobTicket, aTech), aPreference);
                    EmailUtils.logEmailResults(emailResults);
                }
            } catch (Exception e) {
                _logger.error("Unable to send e-mail: " + e);
            }
            return;
        }


        /**
         * Compares the numeric subscriber ids of the tech and the ticket. On a mismatch it replies
         * to the sender and throws, so the calling action stops before any change.
         */
        public void _verifyTechSubscriberId(JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException {
            Number jobTicketId = aJobTicket.jobTicketId();
            // check to make sure the tech belongs to the same company (i.e. subscriber)
            if (aTech.subscriberId().intValue() != aJobTicket.subscriberId().intValue()) {
                _logger.error("ERROR: Tech does not match ticket subscriberId");
                String subject = "ERROR: Unable to update Ticket " + jobTicketId;
                String body = "Your request to update the status of Ticket " + jobTicketId + " could not " +
                        "be completed because the ticket does not belong to your organization.";
                _replyToTicketWithSubjectAndBody(ticket, subject, body);
                throw new WHDInvalidEmailRequestException("Tech does not match ticket subscriberId");
            }
        }


        /**
         * Raised when the named status cannot be fetched. The caller replies that the status is
         * unrecognised.
         */
        private class CouldNotUpdateStatusException extends Exception {
            public CouldNotUpdateStatusException() {
                super();
            }
        }

        /**
         * Raised when the target status is a closed type and the tech lacks close permission.
         */
        private class TechAttemptToCloseWithoutPermissionException extends Exception {
            public TechAttemptToCloseWithoutPermissionException() {
                super();
            }
        }


        /**
         * Applies a status named in the subject. An empty or null name leaves the ticket
         * unchanged. The name is fetched within the preference's subscriber, and a lookup error
         * raises CouldNotUpdateStatusException.
         */
        private void _updateStatusOfTicket(JobTicket aJobTicket, Tech aTech, TicketInfo ticket, String status) throws CouldNotUpdateStatusException, TechAttemptToCloseWithoutPermissionException {
            if (!MDSUtils.isEmptyOrNullString(status)) {
                // Look up the status type named in the Status field and apply it
                Number jobTicketId = aJobTicket.jobTicketId();
                StatusType st = null;
                try {
                    NSMutableDictionary bindings = new NSMutableDictionary();
                    bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
                    bindings.setObjectForKey(status, "statusTypeName");
                    // A lookup that returns null, and does not throw, leaves the status unchanged
                    // without any error.
                    st = (StatusType) MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypeWithName", bindings);
                } catch (Exception e) {
                    _logger.error("ERROR while searching database for status type '" + status + "': " + e);
                    throw new CouldNotUpdateStatusException();
                }
                if (st != null) {
                    // Closing requires allowTechTicketClose to equal 1. The close date is the
                    // processing time held in sentDate.
                    if (st.isClosedStatusType()) {
                        if (!new Integer(1).equals(aTech.allowTechTicketClose())) {
                            throw new TechAttemptToCloseWithoutPermissionException();
                        }
                        aJobTicket.setCloseDate(new NSTimestamp(ticket.sentDate));
                    }
                    _logger.info(" Updating status to " + st.statusTypeName());
                    StatusType oldSt = aJobTicket.statustype();
                    aJobTicket.setStatustype(st);
                    // The history entry is created after the status is set, so it records both the
                    // old and the new name.
                    aJobTicket.createHistoryEntry(ec, "Status changed from " + oldSt.statusTypeName() + " to " + aJobTicket.statustype().statusTypeName(), aTech);
                }
            }
        }


        /**
         * Returns the <code>BillingRate</code> in <code>billingRateArray</code> with a name that matches
         * <code>rateName</code>.  If no match found returns <code>null</code>.
         *
         * @param billingRateArray the array of <code>BillingRate</code> objects to check.
         * @param rateName         the name to match in the array.
         * @return the <code>BillingRate</code> object with name matching <code>rateName</code> in <code>billingRateArray</code>.  If no
         *         values are found, returns null.
         */
        private BillingRate _billingRateForRateName(NSArray billingRateArray, String rateName) {
            BillingRate matchingBillingRate = null;
            if (billingRateArray != null && !MDSUtils.isEmptyOrNullString(rateName)) {
                BillingRate aBillingRate;
                for (Enumeration brEnum = billingRateArray.objectEnumerator(); brEnum.hasMoreElements(); ) {
                    aBillingRate = (BillingRate) brEnum.nextElement();
                    if (rateName.equalsIgnoreCase(aBillingRate.rateName())) {
                        matchingBillingRate = aBillingRate;
                        break;
                    }
                }
            }
            return matchingBillingRate;
        }


        /**
         * Returns the default <code>BillingRate</code> for <code>aJobTicket</code>: the asset's rate, else the
         * location's rate, else the first billing rate in the array (i.e. _billingRateArray[0]).
         * If that cannot be found, returns <code>null</code>.
         *
         * @param aJobTicket the <code>JobTicket</code> for which we need a default <code>BillingRate</code>.
         * @return the default <code>BillingRate</code> for <code>aJobTicket</code>.
         */
        private BillingRate _defaultBillingRateForTicket(JobTicket aJobTicket) {
            BillingRate defaultBillingRate = null;

            // First get the billing rate from the asset
            Asset asset = aJobTicket.asset();
            if (asset != null) {
                defaultBillingRate = asset.billingRate();
            }

            // If no default billing rate was found, try to get the default from the ticket location
            if (defaultBillingRate == null) {
                Location location = aJobTicket.location();
                if (location != null) {
                    defaultBillingRate = location.billingRate();
                }
            }

            // If no default billing rate was found, try to get the first billing rate in the list
            if (defaultBillingRate == null) {
                // The fallback list belongs to the subscriber of the first enabled account, as
                // fetched in retrieveNewTickets.
                if (!MDSUtils.isEmptyOrNullArray(_billingRateArray)) {
                    defaultBillingRate = (BillingRate) _billingRateArray.objectAtIndex(0);
                }
            }
            return defaultBillingRate;

        }


        /**
         * Records billed time on a new tech note and recomputes the note cost and the ticket's
         * time and cost totals. The rate is found by name only when billing is enabled and a name
         * was given. An unknown name falls back to the ticket's default rate.
         */
        private void _addMinutesWorkedToNote(TechNote aTechNote, Tech currentTech, String minutesWorkedStr, String billingRateStr) {

            if (MDSUtils.isEmptyOrNullString(minutesWorkedStr)) {
                _logger.info("No work minutes specified with note that was added to ticket " +
                        aTechNote.jobticket().jobTicketId());
                return;
            }

            // Text that is not a whole number, for example "1.5" or "abc", and values of 0 or less
            // leave the note without billed time.
            Integer minutesWorked = null;
            try {
                minutesWorked = new Integer(Integer.parseInt(minutesWorkedStr));
            } catch (NumberFormatException e) {
                _logger.warn("Unable to add work time to ticket " + aTechNote.jobticket().jobTicketId() + e);
                minutesWorked = null;
            }

            // If no work time specified or if not a number return
            if (minutesWorked == null || minutesWorked.intValue() <= 0) {
                return;
            }

            // Get the billing rate
            BillingRate billingRate;

            // When billing is enabled and a rate name was given, use the matching rate,
            // or the ticket's default rate if no rate with that name exists.
            _logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote: Attempting to find billing rate with name: " + billingRateStr);

            // With billing off, or with no rate name, the minutes are still recorded but with a
            // null rate, so updateNoteCost works without a rate. For example, MinutesWorked=30
            // with no BillingRate stores 30 minutes and no rate.
            if (new Integer(1).equals(aPreference.billingEnabled()) && !MDSUtils.isEmptyOrNullString(billingRateStr)) {

                // Try to fetch the billing rate by name.
                billingRate = _billingRateForRateName(_billingRateArray, billingRateStr);

                if (billingRate == null) {
                    // Could not find the billing rate specified in the email, so get the
                    // default billing rate & add it to the log
                    _logger.warn("No Billing Rate found in database with name: '" + billingRateStr + "'.  Using default.");
                    billingRate = _defaultBillingRateForTicket(aTechNote.jobticket());
                    _logger.debug("  default billing rate: " + (billingRate == null ? null : billingRate.displayName()));
                }
            } else {
                _logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote: No billing rate provided or billing pref is not enabled.");
                billingRate = null;
            }
            // Add the work time to the tech note
            _logger.debug("WHDEmailTicketDaemon._addMinutesWorkedToNote(): adding " + minutesWorked +
                    " minutes of work time to ticket " + aTechNote.jobticket().jobTicketId() + " at a rate of " +
                    (billingRate == null ? "0.00" : billingRate.rateValue().toString()));
            // The totals are recomputed after both fields are set. Nothing is saved here; the
            // caller's save stores the changes.
            aTechNote.setBillingMinutes(minutesWorked);
            aTechNote.setBillingRate(billingRate);
            aTechNote.updateNoteCost();
            aTechNote.jobticket().updateJobTimeValue();
            aTechNote.jobticket().updateJobCost();
        }


        /**
         * Carries a reason that is quoted to the tech in the error reply.
         */
        private class CouldNotReassignTechException extends Exception {
            String reasonForFailure;


            public CouldNotReassignTechException(String reasonForFailure) {
                super();
                this.reasonForFailure = reasonForFailure;
            }
        }


        /**
         * Reassigns the ticket named in the subject to the tech with the given address. An empty
         * value, or the tech already assigned, means no change. An unknown address raises
         * CouldNotReassignTechException.
         */
        private void _assignTicketToTech(JobTicket aJobTicket, Tech currentTech, String techForAssignmentChangeStr) throws CouldNotReassignTechException {
            Tech techForAssignmentChange = null;
            if (!MDSUtils.isEmptyOrNullString(techForAssignmentChangeStr)) {
                try {
                    // look up the tech named by the Reassign address
                    techForAssignmentChange = _techForAddress(techForAssignmentChangeStr, aJobTicket.subscriberId());
                } catch (Exception e) {
                    String reasonForFailure = "E-mail address \"" + techForAssignmentChangeStr + "\" could not be found in the tech database.";
                    throw new CouldNotReassignTechException(reasonForFailure);
                }
            }
            // Any tech may assign a ticket to themselves. Assigning to someone else needs isAdmin
            // and allowTechReassign equal to 1, and otherwise fails with the "only yourself"
            // reason.
            if (techForAssignmentChange != null && (!MDSUtils.eoEqualsEo(aJobTicket.clientTech(), techForAssignmentChange))) {

                // reassigning to oneself is always allowed; otherwise the tech needs admin and reassign rights
                if (MDSUtils.eoEqualsEo(currentTech, techForAssignmentChange) ||
                        (currentTech.isAdmin() && currentTech.allowTechReassign().intValue() == 1)) {

                    // The responsible party is read before and after the change, so the history
                    // text reads "Assigned to <new> from <old>". The "from" part is left out when
                    // the old name is null.
                    JobTicket.ResponsibleParty oldResponsibleParty = aJobTicket.responsibleParty();
                    aJobTicket.setClientTech(techForAssignmentChange);
                    JobTicket.ResponsibleParty newResponsibleParty  = aJobTicket.responsibleParty();
                    String oldResponsiblePartyName = oldResponsibleParty.name();
                    String entryText = "Assigned to " + newResponsibleParty.name() +
                                        (oldResponsiblePartyName == null ? "" : " from " + oldResponsiblePartyName);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("WHDEmailTicketDaemon._assignTicketToTech(): " +
                                "Changing assigned tech for ticket " + aJobTicket.jobTicketId() + "." +
                                entryText);
                    }
                    aJobTicket.createHistoryEntry(ec, entryText, currentTech);
                } else {
                    throw new CouldNotReassignTechException("You may only reassign tickets to yourself.");
                }
            }
        }


        /**
         * Applies a tech's update in a fixed order: subscriber check, status, reassignment,
         * timestamps, note and billed time, then save and attachments. Each known failure becomes
         * an error reply, and e-mails go out only after a successful save.
         */
        private void _createTechUpdateForJobTicketAndTicketInfo(JobTicket aJobTicket, TicketInfo ticket, Tech aTech,
                                                                String status, String techForAssignmentChangeStr,
                                                                String minutesWorkedStr, String billingRateStr, boolean hiddenNote) throws WHDInvalidEmailRequestException {

            // Runs outside the try block, so a subscriber mismatch propagates as an invalid
            // request after its own reply.
            _verifyTechSubscriberId(aJobTicket, ticket, aTech);
            boolean updateAndSaveSuccessful;
            try {
                // Status is applied before reassignment. If the reassignment then fails, nothing
                // is saved by this method.
                _updateStatusOfTicket(aJobTicket, aTech, ticket, status);
                _assignTicketToTech(aJobTicket, aTech, techForAssignmentChangeStr);

                aJobTicket.setUpdatedFlag(new Integer(0));
                aJobTicket.setLastUpdated(new NSTimestamp());
                // The first response date is set only on the first tech update of a ticket.
                if (aJobTicket.firstResponseDate() == null) {
                    aJobTicket.setAndLogFirstResponseDate(new NSTimestamp());
                }
                // A blank body still updates status, assignment and timestamps, but creates no
                // note and no billed time.
                if (ticket.content != null && !"".equals(ticket.content.trim())) {
                    // Crop notes to 4000 characters
                    String note;
                    // Notes are cropped at a fixed 4000 characters. For example, a 4500 character
                    // body keeps its first 3995 characters plus "...", which is 3998 in total.
                    if (ticket.content.length() >= 4000) {
                        // leave room for elipses below
                        note = ticket.content.substring(0, 3995);
                        note += "...";
                        aJobTicket.createHistoryEntry(ec, "Cropped note to 4000 characters", null);
                    } else {
                        note = ticket.content;
                    }
                    TechNote techNote = aJobTicket.createAndReturnTechNote(ec, note, new NSTimestamp(ticket.sentDate), aTech, hiddenNote);
                    _addMinutesWorkedToNote(techNote, aTech, minutesWorkedStr, billingRateStr);

                    // A hidden note does not mark the ticket as updated by a tech, which keeps it
                    // out of view of the client.
                    if (!hiddenNote) {
                        aJobTicket.setUpdatedByTechFlag(new Integer(1));
                    }
                }

                // The update is saved first. Attachments are then added and saved separately, only
                // when ticket attachments are enabled.
                ec.saveChanges();
                if (aPreference.ticketAttachmentsBoolean()) {
                    addAttachmentPartsWithTicketInfoToTicket(ticket.attachments, ticket, aJobTicket);
                    ec.saveChanges();
                }
                updateAndSaveSuccessful = true;
            } catch (NSValidation.ValidationException e) {
                _logger.error("Could not create tech note.  Message exceeded 4,000 characters.", e);
                String msg = "We're sorry, an error occcurred while attempting to add your note to ticket #" + aJobTicket.jobTicketId() + ":\n\n\t";
                msg += "Your message body may not exceed 4,000 characters. Please shorten the message and try again.";
                msg += aPreference.helpDeskContactInfoAppendage();
                msg += "\n\n\n-------------------\n\n" + ticket.toString();
                _replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
                updateAndSaveSuccessful = false;
            } catch (CouldNotReassignTechException e) {
                String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
                String msg = "Your request to reassign Ticket " + aJobTicket.jobTicketId() + " could not be completed due to the following error:\n\n\t" +
                        e.reasonForFailure + "\n\n-------------------\n\n" + ticket.toString();
                _replyToTicketWithSubjectAndBody(ticket, subject, msg);
                updateAndSaveSuccessful = false;
            } catch (CouldNotUpdateStatusException e) {
                String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
                String msg = "Your request to update the status of  Ticket " + aJobTicket.jobTicketId() + " could not" +
                        " be completed because \"" + status + "\" is an unrecognized " +
                        "status type.\n\n-------------------\n\n" + ticket.toString();
                _replyToTicketWithSubjectAndBody(ticket, subject, msg);
                updateAndSaveSuccessful = false;
            } catch (TechAttemptToCloseWithoutPermissionException e) {
                String subject = "ERROR: Unable to update Ticket " + aJobTicket.jobTicketId();
                String msg = "Your request to close  Ticket " + aJobTicket.jobTicketId() + " could not" +
                        " be completed because you do not have permission to close tickets." +
                        "\n\n-------------------\n\n" + ticket.toString();
                _replyToTicketWithSubjectAndBody(ticket, subject, msg);
                updateAndSaveSuccessful = false;
            }
            if (updateAndSaveSuccessful) {
                try {
                    String useSecondAddress = null;
                    // The hide flag also stops the update e-mail from going to the client. The
                    // message's CC recipients are passed on with the notification.
                    UpdateEmailMessageDescriptor descriptor = new TechUpdateEmailMessageDescriptor(aJobTicket, aTech, useSecondAddress, false, null, ticket.ccAddresses);
                    descriptor.setHideUpdateFromClient(hiddenNote);
                    descriptor.setIsRequestFromDaemon(true);
                    EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(descriptor, aPreference);
                    EmailUtils.logEmailResults(emailResults);
                } catch (Exception ex) {
                    _logger.error("Unable to send email: ", ex);
                }
                _addCcAddressesToTicket(ticket, aJobTicket, aTech);
            }
        }


        /**
         * Files the message as a new ticket and sends the creation e-mails. Any exception reverts
         * the editing context and replies to the sender with the reason.
         */
        private void _createSupportRequest(TicketInfo ticket) {
            _logger.info("Handling support request . . .");
            JobTicket aJobTicket = null;

            try {
                // A null ticket means the sender was rejected, either as an unknown address or as
                // a client barred from e-mail tickets. That path has already replied, so only the
                // save and logging remain.
                aJobTicket = _createJobTicketFromTicketInfo(ticket);
                if (aJobTicket != null && aJobTicket.clientReporter() != null) {
                    aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
                }
                ec.saveChanges();
                try {
                    if (aJobTicket != null) {
                        Client aClient = aJobTicket.clientReporter();
                        String useSecondAddress = _useClientSecondaryAddress(aClient, ticket.fromAddr);
                        EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor(
                                new ClientCreationEmailMessageDescriptor(aJobTicket, aClient, useSecondAddress, false, null, ticket.ccAddresses), aPreference);
                        EmailUtils.logEmailResults(emailResults);
                    }
                } catch (Exception ex) {
                    _logger.error("Unable to send email: ", ex);
                }
                if (aJobTicket != null) {
                    _addCcAddressesToTicket(ticket, aJobTicket, (aJobTicket.clientReporter()));
                }
            } catch (Exception e) {
                _logger.error("Exception while attempting to create a ticket from e-mail: " + e, e);
                // Reverting discards the half-built ticket and everything else unsaved in the
                // context, so a later save does not store it by accident.
                ec.revert();
                String msg = "We're sorry, an error occcurred while attempting to process your support request:\n\n\t";
                if (e instanceof NSValidation.ValidationException) {
                    msg += "Your message body may not exceed 4,000 characters. Please shorten the message and try again.";
                } else {
                    msg += MDSUtils.isEmptyOrNullString(e.getMessage()) ? e.toString() : e.getMessage();
                }
                msg += aPreference.helpDeskContactInfoAppendage();
                msg += "\n\n\n-------------------\n\n" + ticket.toString();
                _replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
            }
        }


        /**
         * Finds the stored receipt for the sender address, cropped to 255 characters to match the
         * stored key. It returns null when none exists or the fetch fails.
         */
        private InvalidEmailReceipt _fetchInvalidEmailReceiptForTicketInfo(EOEditingContext ec, TicketInfo ticket) {
            InvalidEmailReceipt receipt = null;
            try {
                NSArray array = EOUtilities.objectsMatchingKeyAndValue(ec, "InvalidEmailReceipt", "email", MDSUtils.cropStringToLength(ticket.fromAddr, 255));
                _logger.warn("Already sent reply to this address; ignoring the request.");
                if (array.count() > 0) {
                    receipt = (InvalidEmailReceipt) array.objectAtIndex(0);
                }
            } catch (Exception e) {
                _logger.error("Error while attempting to fetch InvalidEmailReceipt for " + ticket.fromAddressString() + ": " + e, e);
            }

            return receipt;
        }


        /**
         * Creates a receipt for a new address. Its date is then set to the distant past, so
         * _isExpired treats it as expired and the very first notice is sent.
         */
        private InvalidEmailReceipt _insertInvalidEmailReceiptForTicketInfo(EOEditingContext ec, TicketInfo ticket) {
            InvalidEmailReceipt newReceipt = new InvalidEmailReceipt();
            ec.insertObject(newReceipt);
            newReceipt.setEmail(MDSUtils.cropStringToLength(ticket.fromAddr, 255));
            _updateReceiptWithTicketInfo(newReceipt, ticket);
            newReceipt.setDate(MDSDatabaseUtils.dbSafeDistantPast());

            return newReceipt;
        }


        /**
         * Fetches the receipt for the sender or inserts a new one. The insert is saved later, by
         * _handleInvalidEmailNotification.
         */
        private InvalidEmailReceipt _invalidEmailReceiptForTicketInfo(EOEditingContext ec, TicketInfo ticket) {

            InvalidEmailReceipt receipt = _fetchInvalidEmailReceiptForTicketInfo(ec, ticket);
            if (receipt == null) {
                receipt = _insertInvalidEmailReceiptForTicketInfo(ec, ticket);
            }

            return receipt;
        }


        /**
         * A receipt expires once its date plus MINIMUM_INVALID_EMAIL_RECEIPT_INTERVAL minutes is
         * in the past. A receipt stamped 4 minutes ago is not expired, and one stamped 11 minutes
         * ago is. A null receipt or date counts as expired.
         */
        private boolean _isExpired(InvalidEmailReceipt receipt) {
            boolean isExpired = true;
            if (receipt != null && receipt.date() != null) {
                isExpired = receipt.date().timestampByAddingGregorianUnits(0, 0, 0, 0, MINIMUM_INVALID_EMAIL_RECEIPT_INTERVAL, 0).before(new NSTimestamp());
            }
            return isExpired;
        }


        /**
         * Stamps the receipt with the current time and stores shortened copies. A subject over 80
         * characters keeps 76 plus "...", which is 79. Content over 1024 keeps 1020 plus "...",
         * which is 1023.
         */
        private void _updateReceiptWithTicketInfo(InvalidEmailReceipt receipt, TicketInfo ticket) {
            receipt.setDate(new NSTimestamp());
            // shorten subject and content for storage in the Database
            String subject = ticket.subject;
            if (subject.length() > 80) {
                subject = subject.substring(0, 76) + "...";
            }
            receipt.setSubject(subject);
            String content = ticket.content;
            if (content.length() > 1024) {
                content = content.substring(0, 1020) + "...";
            }
            receipt.setContent(content);
        }


        /**
         * Sends the reply only when the sender's receipt has expired, and then restamps and saves
         * it. Within the window, later messages from the same address are only logged. This limits
         * error replies to one per address per interval.
         */
        private void _handleInvalidEmailNotification(TicketInfo ticket, String logMsg, String subject, String body) {
            _logger.warn(logMsg);
            InvalidEmailReceipt receipt = _invalidEmailReceiptForTicketInfo(ec, ticket);
            if (_isExpired(receipt)) {
                _logger.error(logMsg + " - notifying sender.");
                _replyToTicketWithSubjectAndBody(ticket, subject, body);
                _updateReceiptWithTicketInfo(receipt, ticket);
                _logger.info("\nAddress: " + receipt.email() + "\nDate: " + receipt.date() + "\nSubject: " +
                        receipt.subject() + "\nContent: " + receipt.content());
                receipt.editingContext().saveChanges();
            } else {
                _logger.warn("Already sent notification to this address within the past " +
                        MINIMUM_INVALID_EMAIL_RECEIPT_INTERVAL + " minutes; ignoring the request.");
            }
        }


        /**
         * Fills the user tags from the sender's display name, split into first and last name, and
         * from the sender address. The original_email_content tag gets the TicketInfo summary.
         */
        private String _replaceTagsForTicket(String msg, TicketInfo ticket, boolean formatForHtml, Preference preference) {
            MDSUtils.NameParser np = new MDSUtils.NameParser(ticket.fromName);
            msg = TagReplacementUtils.replaceUserTags(msg, np.firstName(), np.lastName(), ticket.fromAddr, ticket.fromAddr, null, formatForHtml, preference);
            msg = TagReplacementUtils.replaceTag(msg, "original_email_content", ticket.toString());
            return msg;
        }


        /**
         * Uses the preference's unrecognised-address message as plain text, with the sender's tags
         * filled in, and sends it through the rate-limited path.
         */
        private void _handleInvalidEmailAddress(TicketInfo ticket) {
            _handleInvalidEmailNotification(ticket,
                    "Email address not recognized: " + (ticket == null ? "[Null TicketInfo]" : ticket.fromAddressString()),
                    "ERROR: Your support request could not be processed",
                    _replaceTagsForTicket(aPreference.formattedUnrecognizedEmailMessage(), ticket, false, aPreference));
        }


        /**
         * Fills the disabled-account message first with the client's own tags and then with the
         * sender tags, and sends it through the same rate-limited path.
         */
        private void _handleTicketRequestForDisabledClient(Client client, TicketInfo ticket) {

            String msg = aPreference.formattedDisabledAccountMessage();
            msg = TagReplacementUtils.replaceTagsForUser(msg, client, false, aPreference);
            msg = _replaceTagsForTicket(msg, ticket, false, aPreference);

            _handleInvalidEmailNotification(ticket, "Client with e-mail address " + ticket.fromAddressString() + " is not allowed to create tickets.",
                    "ERROR: Your support request could not be processed", msg);
        }


        /**
         * Sends a plain message from the help desk address to the sender only, with no CC or BCC.
         * A sending failure is logged and not thrown, so callers continue as if it had been sent.
         */
        private void _replyToTicketWithSubjectAndBody(TicketInfo ticket, String subject, String body) {
            try {
                _logger.info("Sending reply to " + ticket.fromAddr + ":\nSubject: " + subject + "\n" + body);
                EmailMessageController.composeGenericEmail(
                        helpdeskEmailAddress,
                        aPreference.emailAccountName(),
                        new NSArray(new String[]{ticket.fromAddr}),
                        null,
                        null,
                        subject,
                        body,
                        aPreference.charset(),
                        aPreference);
            } catch (Exception ex) {
                _logger.error("Unable to send " + ticket.fromAddr + " the following message: \n" +
                        "Subject: " + subject + "\n" +
                        body);
                _logger.info(ex.toString());
            }
        }


        /**
         * Builds and saves a new ticket from the message. It returns null when the sender is
         * rejected and has been notified. When the preference has no usable subscriber, it still
         * creates a ticket without a client and notes the problem in the ticket history.
         */
        private JobTicket _createJobTicketFromTicketInfo(TicketInfo ticket) throws WHDInvalidEmailRequestException {

            _logger.info("Adding ticket to database...");
            int subscriberId = -1;

            Client aClient = null;
            JobTicket aJobTicket = null;
            boolean errorNullSubscriberForPreference = false;
            // A subscriber with a null id is treated like a missing subscriber.
            Subscriber subscriber = aPreference.subscriber();
            if (subscriber != null && subscriber.id() != null) {
                // Valid subscriber relationship, try to locate or create the user
                try {
                    // The locator may create a new client for an unknown sender. A locator error
                    // counts as an unrecognised address.
                    aClient = ClientLocator.locateOrCreateClientWithEmail(ec, aPreference, new ClientLocator.InitValues(ticket.fromAddr, ticket.fromName), true);
                } catch (ClientLocator.ClientLocatorException e) {
                    _logger.warn("Could not locate or create client with email '" + ticket.fromAddr + "' due to the following error: " + e, e);
                    _handleInvalidEmailAddress(ticket);
                    return null;
                }
            } else {
                // Invalid subscriber relationship
                _logger.error("WHDEmailTicketDaemon._createJobTicketFromTicketInfo(): Invalid subscriber relationship for " +
                        "preference object of '" + aPreference.licenseName() + "'; unable to locate sender " + ticket.fromAddressString() +
                        ". Creating ticket with no client. " +
                        "This will be noted in the ticket history. Ticket subscriber will be null.");

                if (subscriber == null) {
                    _logger.error("aPreference.subscriber() = null");
                } else {
                    _logger.error("aPreference.subscriber().id() = " + subscriber.id());
                }

                errorNullSubscriberForPreference = true;
            }
            // A known client barred from e-mail tickets gets the disabled-account notice, and no
            // ticket is created.
            if (aClient != null && !aClient.createEmailTickets()) {
                _logger.warn("Client is not allowed to create tickets via e-mail -- handling invalid request");
                _handleTicketRequestForDisabledClient(aClient, ticket);
                return null;
            }

            // Defaults come from the preference: open status, default priority, the reader's
            // problem type, and the processing time as the report date.
            aJobTicket = new JobTicket();
            ec.insertObject(aJobTicket);
            aJobTicket.setResetFlag(null);
            aJobTicket.setUpdatedFlag(new Integer(1));
            aJobTicket.setUserLoggedBy(null);
            aJobTicket.setStatusTypeId(aPreference.statusTypeOpen().statusTypeId());
            aJobTicket.setStatustype(aPreference.statusTypeOpen());
            NSTimestamp sentDate = ticket.sentDate == null ? new NSTimestamp() : new NSTimestamp(ticket.sentDate);
            aJobTicket.setReportDate(sentDate);
            // Notifications for the new ticket go to the client and the location supervisor.
            aJobTicket.setMailPref(new Integer(JobTicket.CLIENT_AND_LOCATION_SUPERVISOR));
            aJobTicket.setPriorityTypeId(aPreference.defaultPriority().priorityTypeId());
            aJobTicket.setSubscriber(subscriber);
            aJobTicket.setDeleted(new Integer(0));
            aJobTicket.setClientReporter(aClient);
            aJobTicket.setProblemtype(aProblemType);
            aJobTicket.setSubject(ticket.subject);

            // The body is stored unchanged as the question text. Length limits are enforced on
            // save, and _createSupportRequest reports them as the 4000 character error.
            aJobTicket.setQuestionText(ticket.content);
            if (aPreference.ticketAttachmentsBoolean()) {
                addAttachmentPartsWithTicketInfoToTicket(ticket.attachments, ticket, aJobTicket);
            }
            if (aClient != null && aClient instanceof Client) {

                aJobTicket.setLocation(aClient.location());
                if (aClient.room() != null) {
                    aJobTicket.setRoom(aClient.room().roomName());
                }

                aJobTicket.setDepartment(aClient.department());
            } else {
                // no client was found
                aJobTicket.setLocation(null);
            }
            aJobTicket.setLastReminderDate(new NSTimestamp());
            if (aJobTicket.clientReporter() != null) {
                aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
            }

            // Runs after the location and department are copied, since those may affect the
            // default priority.
            aJobTicket.updateWithDefaultPriorityType();

            // Records in the ticket history that the sender could not be located because of the
            // missing subscriber.
            if (errorNullSubscriberForPreference) {
                aJobTicket.createHistoryEntry(ec, "An internal error occurred while attempting to locate sender " +
                        ticket.fromAddressString() + " in the help desk database. Please report this to " +
                        "support@vendor.example.", null);

            }

            // Applies the shared pre-save ticket rules. A refused change is only logged, and the
            // ticket is still saved.
            TicketModificationHandler ticketModificationHandler = new TicketModificationHandler(ec, aJobTicket, null);
            try {
                ticketModificationHandler.performPreSaveTicketUpdating(null, new DialogMessage(), true);
            } catch (TicketModificationHandler.IllegalTicketChangeException e) {
                _logger.error("WHDEmailTicketDaemon._createJobTicketFromTicketInfo(): " + e, e);
            }
            try {
                // In the hosted setup, an IllegalStateException mentioning
                // prepareForSaveWithCoordinator ends the process with status 1. Any other
                // IllegalStateException is rethrown to _createSupportRequest.
                ec.saveChanges();
            } catch (IllegalStateException e) {
                if (AppProperties.isHosted()) {
                    // Hosted daemon: an uninitialized editing context error
                    // (prepareForSaveWithCoordinator was never called) terminates the
                    // process with a non-zero exit code so that it gets restarted.
                    if (e.getMessage() != null && e.getMessage().indexOf("prepareForSaveWithCoordinator") != -1) {
                        _logger.fatal("FATAL ERROR: Hosted daemon received IllegalStateException while attempting to create " +
                                "new JobTicket from e-mail ticket. Terminating daemon in order to initiate auto restart. " +
                                "Exception: " + e, e);
                        System.exit(1);
                    }
                }
                // Otherwise re-throw to the caller
                throw e;
            }
            return aJobTicket;
        }


        /**
         * Picks a display name for a part. It tries the MIME file name, then the data source name,
         * then the description or "Attachment" followed by the content type in parentheses. For
         * example, a nameless part of type image/png with no description becomes "Attachment
         * (image/png)".
         */
        private String _filenameForPart(Part p) {
            String filename = null;

            try {
                filename = p.getFileName();
            } catch (Exception ok) {
            }
            if (MDSUtils.isEmptyOrNullString(filename)) {
                try {
                    DataSource ds = p.getDataHandler().getDataSource();
                    if (ds != null) {
                        filename = ds.getName();
                    }
                } catch (Exception ok) {
                }
                if (MDSUtils.isEmptyOrNullString(filename)) {
                    // Try description
                    try {
                        filename = p.getDescription();
                    } catch (Exception ok) {
                    }
                    if (MDSUtils.isEmptyOrNullString(filename)) {
                        filename = "Attachment";
                    }
                    try {
                        String contentType = p.getContentType();
                        if (!MDSUtils.isEmptyOrNullString(contentType)) {
                            filename = filename + " (" + contentType + ")";
                        }
                    } catch (Exception ok) {
                    }
                }
            }
            return filename;
        }


        /**
         * Creates one TicketAttachment per part that yields a readable stream, links it to the
         * ticket and inserts it into the ticket's editing context. Parts without a data source or
         * stream are skipped with a warning. Nothing is saved here.
         */
        private void addAttachmentPartsWithTicketInfoToTicket(NSArray attachments, TicketInfo ticketInfo, JobTicket aTicket) {
            if (attachments == null) {
                return;
            }
            Part p;
            DataSource ds = null;
            InputStream is;
            String filename = null;
            TicketAttachment aTicketAttachment;

            for (Enumeration objectEnum = attachments.objectEnumerator(); objectEnum.hasMoreElements(); ) {
                p = (Part) objectEnum.nextElement();
                ds = null;
                try {
                    // An exception from the data handler is logged, and the part is then skipped
                    // like one with no data source.
                    ds = p.getDataHandler().getDataSource();
                } catch (Exception e) {
                    _logger.error("Error while attempting to get DataSource object for attachment: " + e, e);
                }
                if (ds == null) {
                    try {
                        _logger.warn("Unable to get DataSource for attachment '" + p.getFileName() + "' (content-type = '" + p.getContentType() + "'). Skipping...");
                    } catch (MessagingException e) {
                        _logger.warn("Unable to get DataSource for attachment. When attempting to get filename and content type for error message, got " + e, e);
                    }
                    continue;
                }
                try {
                    is = ds.getInputStream();
                    if (is == null) {
                        try {
                            _logger.warn("Unable to get input stream from DataSource for attachment '" + p.getFileName() + "' (content-type = '" + p.getContentType() + "'). Skipping...");
                        } catch (MessagingException e) {
                            _logger.warn("Unable to get input stream from DataSource for attachment. When attempting to get filename and content type for error message, got " + e, e);
                        }
                    }
                    if (is != null) {
                        filename = _filenameForPart(p);
                        _logger.debug("addAttachmentPartsToTicket: filename = '" + filename + "' content-type = '" + ds.getContentType() + "'");

                        aTicketAttachment = new TicketAttachment();
                        aTicket.editingContext().insertObject(aTicketAttachment);
                        aTicketAttachment.setFileName(filename);
                        try {
                            aTicketAttachment.setContentType(p.getContentType());
                        } catch (MessagingException ignored) {
                            _logger.debug("WHDEmailTicketDaemon.addAttachmentPartsWithTicketInfoToTicket(): Exception while attempting to get content type for attachment '" + filename + "': " + ignored, ignored);
                        }
                        // The whole stream is read into the attachment data. An IOException skips
                        // only this part.
                        aTicketAttachment.setFileData(new NSData(is, is.available()));
                        aTicketAttachment.setJobticket(aTicket);
                        aTicketAttachment.setUploadDate(new NSTimestamp());
                        aTicket.addToTicketAttachments(aTicketAttachment);
                    }
                } catch (IOException e) {
                    _logger.error(e, e);
                }
            }
        }


        /**
         * Walks the MIME tree and collects the parts to store as attachments. Parts with an
         * attachment disposition, and leaf parts that are not plain, HTML or enriched text, are
         * collected. Multipart and attached-message parts are searched recursively.
         */
        private NSArray attachmentPartsInPart(Part p) {

            NSMutableArray attachments = new NSMutableArray();

            try {
                // An attachment disposition wins, except for multipart/appledouble containers,
                // which are unpacked below.
                if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) && !p.isMimeType("multipart/appledouble")) {
                    attachments.addObject(p);
                } else if (p.isMimeType("multipart/alternative")) {
                    Multipart mp = (Multipart) p.getContent();
                    for (int i = 0, iCount = mp.getCount(); i < iCount; i++) {
                        attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(i)));
                    }
                } else if (p.isMimeType("multipart/appledouble")) {
                    Multipart mp = (Multipart) p.getContent();
                    // Only the body part at index 1 of an appledouble container is examined.
                    attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(1)));
                } else if (p.isMimeType("multipart/*")) {
                    Multipart mp = (Multipart) p.getContent();

                    for (int i = 0, iCount = mp.getCount(); i < iCount; i++) {
                        attachments.addObjectsFromArray(attachmentPartsInPart(mp.getBodyPart(i)));
                    }
                } else if (p.isMimeType("message/rfc822")) {
                    // An attached message is searched like a top-level one, so files inside a
                    // forwarded message are collected too.
                    attachments.addObjectsFromArray(attachmentPartsInPart((Part) p.getContent()));
                } else if (!p.isMimeType("text/plain") && !p.isMimeType("text/html") && !p.isMimeType("text/enriched")) {
                    // plain, html and enriched text are body text, everything else is an attachment
                    attachments.addObject(p);
                }
            } catch (MessagingException e) {
                _logger.error(e, e);
            } catch (IOException e) {
                _logger.error(e, e);
            }

            return attachments;
        }


        /**
         * Returns the part's content as trimmed text. An IMAP stream is read completely and
         * decoded with the platform default charset, and other objects use toString.
         */
        private String _getStringContentFromPart(Part p) throws IOException, MessagingException {
            String content = "";
            Object rawContent = p.getContent();
            _logger.debug("  rawContent (" + rawContent.getClass().getName() + ") = " + rawContent);

            if (rawContent != null) {
                if (rawContent instanceof IMAPInputStream) {
                    // read the stream into a string
                    InputStream is = (InputStream) rawContent;
                    content = new String((new NSData(is, is.available())).bytes());
                } else if (rawContent instanceof String) {
                    content = (String) rawContent;
                } else {
                    content = rawContent.toString();
                }
            }

            return content.trim();
        }


        /**
         * Flattens the message into note text. Attachment parts are skipped, enriched text and
         * HTML have their tags removed, and multiparts are joined with no separator. Other leaf
         * parts become "<filename>" placeholders. A read error appends "<Error processing
         * message>".
         */
        private String messageContentString(Part p, boolean ignoreAttachments) {
            String content = "";
            try {
                // Parts with an attachment disposition contribute no text, whatever their type.
                if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
                    // attachments add nothing to the message text
                } else if (p.isMimeType("text/plain")) {

                    content += _getStringContentFromPart(p);
                } else if (p.isMimeType("text/enriched")) {
                    content += MDSUtils.stripEnrichedTextTags(_getStringContentFromPart(p));
                } else if (p.isMimeType("text/html")) {
                    content += MDSUtils.stripHtmlTags(_getStringContentFromPart(p));
                } else if (p.isMimeType("text/*")) {
                    // try to get it as a string
                    content += _getStringContentFromPart(p);
                } else if (p.isMimeType("multipart/alternative")) {
                    // use the first alternative
                    Multipart mp = (Multipart) p.getContent();

                    // Only the first alternative is used. When it is HTML, its stripped text
                    // becomes the note.
                    content += messageContentString(mp.getBodyPart(0), ignoreAttachments);


                } else if (p.isMimeType("multipart/*")) {
                    Multipart mp = (Multipart) p.getContent();

                    int i, iCount = mp.getCount();

                    // Parts are appended in order, so the text of a mixed message reads in the
                    // same order the sender wrote it.
                    for (i = 0; i < iCount; i++) {
                        content += messageContentString(mp.getBodyPart(i), ignoreAttachments);
                    }
                } else if (p.isMimeType("message/rfc822")) {
                    content += messageContentString((Part) p.getContent(), ignoreAttachments);
                } else {
                    // might be attachment, _filenameForPart() handles this
                    String disp = p.getDisposition();
                    // When attachments are stored separately, only inline non-text parts get a
                    // placeholder. With attachment storage off, every such part gets one, so the
                    // note still shows that files were sent.
                    if (!ignoreAttachments || "inline".equalsIgnoreCase(disp)) {
                        String filename = _filenameForPart(p);
                        _logger.debug("messageContentString(): filename = '" + filename + "' content-type = '" + p.getContentType() + "'");
                        content += "<" + filename + ">";
                    }
                }
            } catch (MessagingException e) {
                // A MIME error in one part adds the marker and is logged. The text already
                // collected from other parts is kept.
                content += "<Error processing message>";
                _logger.error(e, e);
            } catch (IOException e) {
                content += "<Error processing message>";
                _logger.error(e, e);
            }

            return content;
        }

    }


}
