/*
 * Polls mailboxes on a timer and turns each incoming message into a help desk ticket, a client or
 * tech note, a status change, a cancellation or a deletion. run takes the lock object given to the
 * constructor, locks and refreshes a shared editing context, and calls retrieveNewTickets. That
 * method builds one WHDEmailAccountReader per fetched account. Each reader's checkInbox connects
 * to the account, passes every message to processMessage and flags it deleted. processMessage
 * parses the subject to pick an action, resolves the sender as a client or tech, and calls helpers
 * that save through the account's editing context and send notifications or error replies. An
 * optional per-account timeout counter, stored in the database, skips unreachable accounts for a
 * number of runs.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Client;
import com.bravelin.whd.Email;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.InvalidEmailReceipt;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TicketAttachment;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.EmailUserLocator;
import com.bravelin.whd.util.EmailUtils;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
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

import javax.activation.DataSource;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * As a TimerTask, each scheduled execution calls run; every run does the whole poll of all
 * accounts before returning.
 */
public class WHDEmailTicketDaemon extends TimerTask {
	
	protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");
	/**
	 * Reassigned on every run to the daemon database manager's default editing context; it stays
	 * locked for the whole of run.
	 */
	protected EOEditingContext ec;
	
	protected static final int DEFAULT_INTERVAL = 60;  // default interval is 1 minute
	protected static final int MIN_INTERVAL = 15;  // if user somehow sets the interval very low, still don't allow a check interval less than this.
	/**
	 * Monitor object held for the whole of run, so runs are serialized with any other code that
	 * synchronizes on the same object.
	 */
	private Object _lock;
	
	/**
	 * Switched on with -DWHDtimeouts=true on the command line.  When an account cannot be reached,
	 * the EmailDaemonTimeoutCounter column of the EmailAccount table is set to the number of check
	 * intervals to skip before trying to access the account again.  If the check interval is
	 * 60 seconds and the value is 10, the daemon waits 10 minutes before the next attempt.
	 */
	private boolean _useTimeoutCounters = AppProperties.getBooleanProperty("WHDtimeouts");
	
	private static Timer timer;
	/**
	 * Static, so only the first instance constructed logs the interval and timeout settings; later
	 * instances skip that logging.
	 */
	private static boolean _firstTimeStarting = true;
	/**
	 * Incremented once per run that gets past the database check, and reset to 0 on reaching
	 * Integer.MAX_VALUE so it never wraps to a negative value.
	 */
	public static volatile int activityCounter = 0;
	
	public WHDEmailTicketDaemon(Object lock)
	{
		if (_firstTimeStarting) {
			_firstTimeStarting = false;
			_logger.info("WHDReminderDaemon email check interval is " + interval() + " seconds. (Set using -D" + "WHDEmailCheckInterval" + "=<seconds>)");
			if (_useTimeoutCounters)
				_logger.info("Using timeout counters for invalid addresses. (Set using -DWHDtimeouts=true)");
		}
		_lock = lock;
	}
	
	/**
	 * Reads the property on every call, so a changed value takes effect for the next reader. Unset
	 * gives 60, "5" is raised to the 15-second floor, and "120" stays 120. A non-numeric value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int interval()
	{
		int interval = DEFAULT_INTERVAL;
		String intervalStr = AppProperties.getProperty("WHDEmailCheckInterval");
		if (intervalStr != null)
			interval = Integer.parseInt(intervalStr);
		if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
		return interval;
	}
	
	/**
	 * Logs, then delegates to TimerTask.cancel, which stops future executions of this task but not
	 * one already running.
	 */
	public boolean cancel()
	{
		_logger.info("Email Ticket Daemon timer has been canceled.");
		return super.cancel();
	}
	
	/**
	 * Does nothing except log a warning when the database manager reports the database unusable.
	 * Otherwise it locks the shared context, refreshes it and hands off to retrieveNewTickets.
	 */
	public void run() {
		LoggerUtils.initNdcIfNecessary();
		_logger.info("Running the Email Ticket Daemon . . .");
		synchronized (_lock) {
			try {
				// Cleared first so that the finally block never unlocks a context from an earlier
				// run when this run returns before locking one.
				ec = null;
				if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
					_logger.warn("Invalid database connection...");
					return;
				}
				ec = DaemonDBManager.mgr.defaultEditingContext();
				ec.lock();
				// Discards cached object state so that account settings and tickets changed
				// elsewhere since the last run are fetched again.
				ec.invalidateAllObjects();
				
				if (++activityCounter == Integer.MAX_VALUE) {
					// make sure the counter doesn't overflow
					activityCounter = 0;
				}
				
				retrieveNewTickets();
			} catch (Throwable t) {
				_logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
			} finally {
				try {
					// Unlocks only when a context was actually assigned and locked above; an
					// unlock failure is logged, not rethrown.
					if (ec != null) ec.unlock();
				} catch (Throwable t) {
					_logger.error("ERROR while unlocking editing context: " + t.toString(), t);
				}
			}
		}
		return;
	}
	
	boolean didShowErrorMessage = false;
	
	/**
	 * Runs each account inside its own catch, so a failure on one account is logged and the
	 * remaining accounts are still checked.
	 */
	public synchronized void retrieveNewTickets()
	{	
		NSArray emailAccounts = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec,
			  "EmailAccount",
			  "Enabled",
			  null);
		Enumeration enumerator = emailAccounts.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			EmailAccount aEmailAccount = (EmailAccount)enumerator.nextElement();
			try {
				// Both values are required because initWithEmailAccount throws when the host or
				// user name is empty; such accounts are only reported with a warning.
				if (!MDSUtils.isEmptyOrNullString(aEmailAccount.emailHost()) &&
					!MDSUtils.isEmptyOrNullString(aEmailAccount.userName())) {
					// Only continue if an account has been specified.
					WHDEmailAccountReader reader = null;
					try {
						reader = new WHDEmailAccountReader(this, aEmailAccount, interval());
						reader.checkInbox();
					} finally {
						// Closes the store only if checkInbox left it open. checkInbox nulls the
						// field after a normal close, so this catches the paths that exit without
						// reaching that close.
						try {
							if (reader != null && reader.store != null)
								reader.store.close();
						} catch (Throwable t) {
							_logger.error(t);
						}
					}
				} else {
					_logger.warn("E-mail tickets for account '" + aEmailAccount.mailTicketsEmail() + "' (" + aEmailAccount.subscriber().preference().licenseName() + ") are enabled but account is unspecified.");
				}
			} catch (Throwable t) {
				_logger.error("An error occurred while checking email for " + aEmailAccount.mailTicketsEmail() + ": " + t, t);
			}
		}
	}
	
	/**
	 * Holds one account's connection settings and the per-message processing logic. A new reader
	 * is built for each account on each run, so nothing carries over between runs except what is
	 * saved in the database.
	 */
	public static class WHDEmailAccountReader
	{
		protected String filteredNames = "";
		protected String host = null;
		protected String user = null;
		protected String emailAddress = null;
		protected String helpdeskEmailAddress = null;
		protected String password = null;
		/**
		 * The only folder read; checkInbox opens it under the store's default folder.
		 */
		protected String mbox = "INBOX";
		protected String protocol = null;
		protected int port = -1;
		protected EOEditingContext ec = null;
		protected TechGroup aTechGroup = null;
		protected Email email = null;
		protected int interval;
		protected ProblemType aProblemType = null;
		protected Preference aPreference = null;
		protected EmailAccount aEmailAccount = null;
		/**
		 * Set by checkInbox on a successful connection and nulled again after it is closed; the
		 * daemon reads it to close a leftover connection.
		 */
		protected Store store = null;
		
		/**
		 * Used only to read the daemon's timeout-counter switch.
		 */
		private final WHDEmailTicketDaemon daemon;
		
		/**
		 * Parsed fields of one message. toString is written to the log and also quoted at the end
		 * of every error reply sent back to the sender.
		 */
		public class TicketInfo {
			public NSArray attachments = null;
			public String fromAddr = null;
			public String fromName = null;
			public Date sentDate = null;
			public String subject = null;
			public Object contentObject = null;
			public String content = null;
			public Message messageObject = null;
			
			public String toString() {
			  // The address comes before the angle brackets and the personal name inside them; a
			  // null content prints as "null".
			  String str = "From: " + fromAddr + " <" + fromName + ">\n" +
						   "Subject: " + subject + "\n" +
						   "Date: " + sentDate + "\n\n" +
						   content + "\n";
			  return str;
		  }
		}
		
		/**
		 * Marks a message that is rejected or cannot be handled. checkInbox catches it, logs it
		 * and still flags the message deleted.
		 */
		public static class WHDInvalidEmailRequestException extends Exception {
			private final WHDEmailAccountReader reader;
			WHDInvalidEmailRequestException(WHDEmailAccountReader reader) {
				super();
				this.reader = reader;
			}
			WHDInvalidEmailRequestException(WHDEmailAccountReader reader, String msg) {
				super(msg);
				this.reader = reader;
			}
		}
		
		/**
		 * The interval in seconds is kept so that the timeout counter can be converted between
		 * check runs and minutes.
		 */
		public WHDEmailAccountReader(WHDEmailTicketDaemon daemon, EmailAccount aEmailAccount, int interval)
		{
			this.daemon = daemon;
			if (aEmailAccount == null) {
				_logger.error("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
				throw new RuntimeException("Internal Error: Null EmailAccount entity passed to WHDEmailTicketDaemon.");
			}
			this.interval = interval;
			initWithEmailAccount(aEmailAccount);
		}
		
		/**
		 * Copies account and preference values into fields. It throws RuntimeException when the
		 * user name or host is empty, which aborts only this account's processing in
		 * retrieveNewTickets.
		 */
		protected void initWithEmailAccount(EmailAccount aEmailAccount)
		{
			aPreference = aEmailAccount.subscriber().preference();
			this.aEmailAccount = aEmailAccount;
			aTechGroup = aEmailAccount.techgroup();
			// This is the daemon's shared context, because the account was fetched through it, so
			// all saves here go through the context that run locked.
			ec = aEmailAccount.editingContext();
			emailAddress = aEmailAccount.mailTicketsEmail();
			helpdeskEmailAddress = aPreference.email();
			user = aEmailAccount.userName();
			host = aEmailAccount.emailHost();
			aProblemType = aEmailAccount.problemType();
			// Falls back to the problem type of the preference's own email account when this
			// account names none.
			if (aProblemType == null)
				aProblemType = aPreference.emailAccount().problemType();
			if (!MDSUtils.isEmptyOrNullString(user) && !MDSUtils.isEmptyOrNullString(host)) {
				password = aEmailAccount.password();
				port = -1;
				// protocol type 2 is POP3; anything else is IMAP
				protocol =  (aEmailAccount.mailTicketsProtocol().intValue() == 2) ? "pop3" : "imap";
				// Reused by the notification paths, which set its sender address before each
				// sendMessage call.
				email = new Email();
				if (email == null) {
					throw new RuntimeException("Unable to create Email object for '" + user + "' on host '" + host + "' (" + emailAddress + ")");
				}
			} else {
				throw new RuntimeException("\n\nERROR: The TechGroup E-Mail host address and user account has not been properly specified.");
			}
		}
		
		
		// Reads every message in the account's inbox, processes it and marks it deleted.

		protected void checkInbox() {
			// Counter example: a value of 3 is saved as 2 and the run returns, logging 2
			// remaining. A value of 1 becomes 0, and the next run connects. A subscriber whose
			// ignoreEmailTimeout equals 1 has the counter reset to 0 and proceeds at once; that
			// reset is saved by later saveChanges calls.
			if (daemon._useTimeoutCounters) {
				// Check the timeout counter; if it's greater than zero, don't continue.
				int timeoutCounter = aEmailAccount.emailDaemonTimeoutCounter().intValue();
				if (timeoutCounter > 0) {
					aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(timeoutCounter-1));
					ec.saveChanges();
					if (!new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
						_logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "') failed for '" + aEmailAccount.mailTicketsEmail() + "'. " + (timeoutCounter-1) + " interval(s) remaining until retry.");
						return;
					} else {
						_logger.warn("A previous attempt to connect to " + emailAddress + " (host '" + host + "') failed for '" + aEmailAccount.mailTicketsEmail() + "'. Timeouts for this subscriber are ignored. Trying again...");
						aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(0));
					}
				}
			}
			
		    Folder folder = null;
			try {
				_logger.info("Attempting to connect to " + emailAddress + " (host '" + host + "')...");
				// Any exception while opening the store ends this account's check after logging
				// the account details.
				store = EmailUtils.mailStoreForEmailAccount(aEmailAccount, 10);
			} catch (Exception e) {
				_logger.error(e.toString() + "\n" +
							  "   E-Mail Server: " + host + "\n" +
							  "         Account: " + user + "\n" +
							  " Tickets Address: " + emailAddress + "\n" +
							  "     WHD Address: " + helpdeskEmailAddress + "\n" +
							  "   Subscriber ID: " + aEmailAccount.subscriber().id() + "\n");
				if (daemon._useTimeoutCounters) {
					// Skips roughly one hour of runs: a 60-second interval gives 3600/60 = 60
					// runs, and an interval above 3600 gives 0, which Math.max raises to 1.
					aEmailAccount.setEmailDaemonTimeoutCounter(new Integer(Math.max(((60 * 60) / interval), 1)));   // defaults to 1 hour
					ec.saveChanges();
					if (new Integer(1).equals(aEmailAccount.subscriber().ignoreEmailTimeout())) {
						_logger.info("Timeouts for this subscriber are ignored, so another attempt will be made in " + (interval/60) + " minutes.");
					} else {
						// Counter times interval in minutes, e.g. 60 runs × 60 s / 60 = 60
						// minutes.
						int minutesToNextCheck = aEmailAccount.emailDaemonTimeoutCounter().intValue() * interval / 60;
						_logger.info("Will try again in " + minutesToNextCheck + " minutes, or when the e-mail preferences are changed. E-mail settings are specified in the \"Prefences --> E-Mail Settings\" tab of the Web Help Desk.");
					}
				}
				return;
			}
			try {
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
				
				// Write access is needed because every message is flagged deleted and the folder
				// is expunged afterwards.
				folder.open(Folder.READ_WRITE);
				
				folder.getMessageCount();
				Message[] msgs = folder.getMessages();
				// Prefetches envelope, flags and the X-mailer header for all messages in one batch
				// instead of one server round trip per message.
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(FetchProfile.Item.FLAGS);
				fp.add("X-mailer");
				folder.fetch(msgs, fp);
				
				_logger.info("Found " + msgs.length + " messages.  " + ((msgs.length>0) ? "Processing . . ." : ""));
				
				for (int i = 0; i < msgs.length; i++) {
					try {
						// The finally block below still runs after this continue, so skipped
						// messages are also flagged deleted again.
						if (msgs[i].isExpunged() || msgs[i].isSet(Flags.Flag.DELETED)) {
							_logger.info("Message #" + msgs[i].getMessageNumber() + " marked for deletion; skipping.");
							continue;
						}
						_logger.info("Processing message #" + msgs[i].getMessageNumber() + " from " + mbox + " of " + protocol + " account " + emailAddress + " (host '" + host + "')");
						processMessage(msgs[i]);
					} catch (WHDInvalidEmailRequestException e) {
						_logger.error(e);
					} catch (Exception e) {
						_logger.error("Unexpected error while processing message " + i + ": " + e, e);
					} finally {
						try {
							 // Every message is flagged deleted whether it was processed, rejected
							 // or failed, so none is processed again on the next run.
							 msgs[i].setFlag(Flags.Flag.DELETED, true);
						} catch(Exception e) {
							_logger.error("Error while attempting to mark message " + i + " deleted: " + e, e);
						}
					}
				}

				// remove the messages marked deleted above
				try {
					// A failed expunge is only logged; closing the folder with true below also
					// expunges messages flagged deleted.
					folder.expunge();
				} catch (Exception e) {
					_logger.info("Processed messages have been deleted but could not be expunged.");
				}
			} catch (Exception ex) {
				_logger.error("Error while attempting to process new email tickets from " + emailAddress + " (host '" + host + "'): " + ex, ex);
			} finally {
				try {
					if (folder != null)
						folder.close(true);
				} catch (Exception e) {
					_logger.error(e);
				}
				try {
					if (store != null) {
						store.close();
						// Nulled so that the caller's finally block does not close the store a
						// second time.
						store = null;
					}
				} catch (Exception e) {
					_logger.error(e);
				}
			}
		}
		
		/**
		 * Regex example with DOTALL: "New note\nTlCKET #\nold text\nTlCKET #42\nsig" gives group 1
		 * "New note\n" and group 2 "\nsig". The trimmed parts are joined with no separator, giving
		 * "New notesig". Because group 1 is greedy, with more than two markers the cut starts at
		 * the second-to-last marker. Content without the markers is returned unchanged.
		 */
		protected String _getAllButReplytoMessageIfAnyFromContent(String content)
		{
			/*
			   Removes the quoted text of an earlier ticket e-mail, found between the "TlCKET #"
			   markers, from a reply so that only the new note remains.
			*/
		   _logger.debug("Parsing old message out of reply to ticket email . . .");
		   _logger.debug("\n\nMessage before stripping:\n\n" + content + "\n\n");
		   String regex = "(.*)TlCKET #.*TlCKET #\\d+(.*)";
		   Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		   Matcher matcher = pattern.matcher(content);
		   if (matcher.matches()) {
			  String noteBeforeJunk = matcher.group(1);
			  String noteAfterJunk = matcher.group(2);
			  // Case-insensitive and greedy, so the cut is made at the last "On
			  // <whitespace>…wrote:" that is followed by a line break. For example, "Done.\nOn
			  // Tue, Ann wrote:\n" leaves "Done.\n".
			  pattern = Pattern.compile("(?i)(.*)On\\s.*wrote:\\s*\\n.*", Pattern.DOTALL);
			  matcher = pattern.matcher(noteBeforeJunk);
			  if (matcher.matches()) {
				  // If the "On <date> <time> <name> wrote:" text is directly before the Ticket #
				  // then do not include it in the content.
				  noteBeforeJunk = matcher.group(1);
			  }
			  String cleanedMessage = noteBeforeJunk.trim() + noteAfterJunk.trim();
			  _logger.debug("\n\nMessage after stripping:\n" + cleanedMessage + "\n\n");
			  content = cleanedMessage;
		   } else
			  _logger.debug("Message did not require stripping.\n\n\n");
		   return content;
	    }
		
		/**
		 * Any Auto-Submitted header value other than "no" (trimmed, any case) counts. For example,
		 * "auto-replied" gives true and "No" gives false. A missing header, or an error reading
		 * it, gives false.
		 */
		boolean isAutoSubmitted(Message m)
		{
			boolean isAutoSubmitted = false;
			String[] headerValues;
			try {
				headerValues = m.getHeader("Auto-Submitted");
			} catch (MessagingException e) {
				_logger.error("Received " + e + " while checking message for AutoSubmitted. Assuming false.", e);
				return isAutoSubmitted;
			}
			if (headerValues != null) {
				for (int i = 0; i < headerValues.length; i++) {
					if (headerValues[i] != null && !headerValues[i].trim().equalsIgnoreCase("no")) {
						isAutoSubmitted = true;
						break;
					}
				}
			}
			return isAutoSubmitted;
		}
		
		protected void processMessage(Message m) throws WHDInvalidEmailRequestException
		{
			if (isAutoSubmitted(m)) {
				throw new WHDInvalidEmailRequestException(this, "E-mail was auto generated. Ignoring.");
			}
			
			// initialize new ticket info object
			TicketInfo ticket = new TicketInfo();
			try {
				ticket.messageObject = m;
				ticket.subject = (m.getSubject() == null) ? "" : m.getSubject().trim();
				InternetAddress[] from = (InternetAddress[])m.getFrom();
				// A message with no From address makes from null or empty, and the resulting
				// runtime exception reaches checkInbox's generic handler.
				ticket.fromAddr = from[0].getAddress();
				ticket.fromAddr = (ticket.fromAddr == null) ? "" : ticket.fromAddr.trim();
				ticket.fromName = from[0].getPersonal();
				ticket.fromName = (ticket.fromName == null) ? "" : ticket.fromName.trim();
				ticket.sentDate = m.getSentDate();
				try {
					// The ticket-attachments preference is passed as ignoreAttachments, so when
					// attachments are stored, non-inline attachment parts leave no placeholder in
					// the body text.
					ticket.content = messageContentString(m, aPreference.ticketAttachmentsBoolean());
					ticket.attachments = attachmentsInPart(m);
					ticket.contentObject = m.getContent();
				} catch (Exception e) {
					_logger.error("Exception while retrieving message content: " + e, e);
					// On failure the body becomes this placeholder; the attachments read before
					// the failure, if any, are kept.
					ticket.content = "[Unable to retrieve message content.]";
				}
				
				try {
					ticket.content = _getAllButReplytoMessageIfAnyFromContent(ticket.content);
				} catch (Exception e) {
					_logger.warn("Could not parse the new ticket note out of the email message due to the following exception:");
					_logger.warn("", e);
					_logger.warn("(The whole message will be added to the ticket as a Tech or Client note.)");
				}
			} catch (MessagingException me) {
				throw new WHDInvalidEmailRequestException(this, "Error accessing message content: " + me);
			}
			
			_logger.info(ticket.toString());
			
			// Filtered senders get no reply; the message is still flagged deleted by checkInbox.
			if (_isFilteredUser(ticket.fromAddr, ticket.fromName)) {
				_logger.warn("E-mail from address \"" + ticket.fromName + " <" + ticket.fromAddr + ">\" did not pass filter. Ignoring the email.");
				return;
			}
			
			// Now check to see if this is an action request.
			RE actionRequestRE = null;
			RE ticketUpdateOnlyRE = null;
			try {
				// Regular expression to parse the following requests:
				//		"Ticket=1101+Action=TechUpdate+Status=Re%3deferred"
				//		"Ticket=1101+Action=TechUpdate+Hidden=1+Status=Re%3deferred"
				//		"Ticket=1101&Action=TechUpdate&Status=Re%3deferred"
				//		"Ticket=1101&Action=TechUpdate"
				//		"Ticket=1101&Action=Cancel"
				//
				// Note that these requests may optionally contain 'Hidden=1', (or y, Yes, True) which -- if detected and if the user is a Tech,
				// will result in hiding of the update. 'Hidden' and 'Status' are both optional; 'Hidden' must come before 'Status'.
				// Those parameters are parsed below.
				actionRequestRE = new RE("^\\s*Ticket[\\=\\:](\\d+?)[\\+\\&\\s]\\s*?Action[\\=\\:](\\S+?)([\\+\\&\\s]\\s*?Hidden[\\=\\:](.*?))?([\\+\\&\\s]\\s*?Status[\\=\\:](.*?))?\\s*$");
			} catch (RESyntaxException se) {
				_logger.error("", se);
				// The pattern is a constant, so this path is taken only if the pattern itself
				// fails to compile.
				throw new RuntimeException("INTERNAL ERROR: " + se);
			}
			String jobTicketId = null;
			JobTicket aJobTicket = null;
			if (!actionRequestRE.match(ticket.subject)) {
				// If the subject line does not fit the previous format, check to see if this is an
				// update to an existing ticket from a client or tech.
				try {
					//	"Ticket=1101"
					//	"Ticket:1101"
					//	"Ticket 1101"
					
					ticketUpdateOnlyRE = new RE(".*Ticket[\\=\\:\\s](\\d+).*");
				} catch (RESyntaxException se) {
					 _logger.error("", se);
					 throw new RuntimeException("INTERNAL ERROR: " + se);
				}
				if (ticketUpdateOnlyRE.match(ticket.subject)) {
					_logger.debug("Found " + ticketUpdateOnlyRE.getParenCount() + " parenthesized subexpressions.");
					for (int i = 0; i < ticketUpdateOnlyRE.getParenCount(); i++)
						_logger.debug("\tExpression #" + i + ": " + ticketUpdateOnlyRE.getParen(i));
					jobTicketId = ticketUpdateOnlyRE.getParen(1);
					_logger.info("Parsed ticket ID: " + jobTicketId + " from subject line.");
					
					Client aClient = null;
					try {
						// EOUtilities throws when no ticket, or more than one, has the id.
						// Integer.valueOf also throws for a number beyond int range, such as
						// 99999999999. Either case leads to the same "Unable to find" reply.
						aJobTicket = (JobTicket)EOUtilities.objectMatchingKeyAndValue(ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
					} catch (Exception e) {
						_logger.error("Error while fetching job ticket: " + e, e);
						_replyToTicketWithSubjectAndBody(ticket,
							"ERROR: Unable to find Ticket " + jobTicketId,
							"Your request to update Ticket " + jobTicketId + " could not" +
							" be processed because the ticket could not be located in the help desk" +
							" database. Please contact your network administrator directly for assistance." +
							"\n\n-------------------\n\n" +
							ticket.toString());
						throw new WHDInvalidEmailRequestException(this, "Unable to find Ticket" + jobTicketId);
					}
					try {
						// The sender is tried first as a client, then as a tech. If neither
						// matches, the address is handled as invalid and the mail is then also
						// passed to _createSupportRequest.
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (WHDInvalidEmailRequestException e) {
						Tech aTech = null;
						try {
							aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
						} catch (WHDInvalidEmailRequestException ex) {
							handleInvalidEmailAddress(ticket);
							_logger.warn("E-mail address: " + ticket.fromAddr + " not found in tech or client database.");
							_createSupportRequest(ticket);
						}
						if (aTech != null)
							_createTechUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aTech, null, false);
					}
					if (aClient != null)
						_createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);
				} else {
					_createSupportRequest(ticket);
				}
			} else {
				jobTicketId = actionRequestRE.getParen(1);
				// Lower-casing does not affect the branches below, because they all compare with
				// equalsIgnoreCase.
				String action = actionRequestRE.getParen(2).toLowerCase();
				String hiddenStr = actionRequestRE.getParen(4);
				boolean hiddenNote = false;
				hiddenStr = (hiddenStr == null) ? "" : hiddenStr.trim();
				// Values starting with "y" or "Y", "true" in any case, and "1" hide the note; "0",
				// "no" or an empty value do not.
				if (!MDSUtils.isEmptyOrNullString(hiddenStr) &&
					(	"y".equalsIgnoreCase(hiddenStr.substring(0,1)) ||
						"true".equalsIgnoreCase(hiddenStr) ||
						"1".equals(hiddenStr)	)
					) {
					hiddenNote = true;
				}
				String status = actionRequestRE.getParen(6);
				// An empty status is treated like an absent one; any other value is URL-decoded
				// before being looked up by name.
				if ("".equals(status)) status = null;
				if (!MDSUtils.isEmptyOrNullString(status))
					status = MDSUtils.urlDecode(status);
				_logger.info("E-mail action request: " + action + " JobTicket " + jobTicketId + ((status != null) ? " set status to '" + status + "'" : "") + " hidden = '" + hiddenStr + "' (" + hiddenNote + ")");
				
				try {
					aJobTicket = (JobTicket)EOUtilities.objectMatchingKeyAndValue(ec, "JobTicket", "jobTicketId", Integer.valueOf(jobTicketId));
				} catch (Exception e) {
					_logger.error("Error while fetching job ticket: " + e, e);
					_replyToTicketWithSubjectAndBody(ticket,
						"ERROR: Unable to find Ticket " + jobTicketId,
						"Your request to " + action + " Ticket " + jobTicketId + " could not" +
						" be processed because the ticket could not be located in the help desk" +
						" database. Please contact your network administrator directly for assistance." +
						"\n\n-------------------\n\n" +
						ticket.toString());
					throw new WHDInvalidEmailRequestException(this, "Unable to find Ticket" + jobTicketId);
				}
				
				if ("TechDelete".equalsIgnoreCase(action)) {
					Tech aTech = null;
					try {
						// A sender not found as a tech is handled as an invalid address, and the
						// request is rejected without touching the ticket.
						aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						handleInvalidEmailAddress(ticket);
						throw new WHDInvalidEmailRequestException(this, "E-mail address not found in tech database.");
					}
					_deleteJobTicket(aJobTicket, ticket, aTech);
				} else if ("TechUpdate".equalsIgnoreCase(action)) {
					Tech aTech = null;
					try {
						aTech = _techForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						handleInvalidEmailAddress(ticket);
						throw new WHDInvalidEmailRequestException(this, "E-mail address not found in tech database.");
					}
					_createTechUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aTech, status, hiddenNote);
				} else if ("Cancel".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						// When the client is not found, an error reply is sent and aClient stays
						// null, so the ticket is left unchanged.
						handleInvalidEmailAddress(ticket);
						_replyToTicketWithSubjectAndBody(ticket,
							"ERROR: Unable to cancel Ticket " + jobTicketId,
							"Your request to " + action + " Ticket " + jobTicketId + " could not" +
							" be processed because this email address could not be found in the client database." +
							"\n\n-------------------\n\n" +
							ticket.toString());
					}
					// Only the client who reported the ticket can cancel it; a different known
					// client gets no change and no reply.
					if (aClient != null && aClient.equals(aJobTicket.clientReporter())) {
						// The status is set even if the ticket is already cancelled.
						aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName() + " to " + aPreference.statusTypeCancelled().statusTypeName(), aClient);
						// The status id is saved first, the context is refaulted, and then the
						// relationship to the cancelled status type is set and saved again, before
						// the notification is sent.
						aJobTicket.setStatusTypeId(aPreference.statusTypeCancelled().statusTypeId());
						ec.saveChanges();
						ec.refaultAllObjects();
						aJobTicket.setStatustype(aPreference.statusTypeCancelled());
						ec.saveChanges();
						try {
							email.setClientEmailFromDaemon(_clientAddressToUseForReply(aClient, ticket.fromAddr));  // send mail via the same account
							aJobTicket.setHideUpdate(false);
							email.sendMessage(aJobTicket, ec, 2, aPreference, false, aClient);
						} catch (Exception ex) {
							_logger.error("Unable to send email: ", ex);
						}
					}
				} else if ("Update".equalsIgnoreCase(action)) {
					Client aClient = null;
					try {
						aClient = _clientForAddress(ticket.fromAddr, aJobTicket.subscriberId());
					} catch (Exception e) {
						handleInvalidEmailAddress(ticket);
						_createSupportRequest(ticket);
					}
					if (aClient != null)
						_createClientUpdateForJobTicketAndTicketInfo(aJobTicket, ticket, aClient);
				} else {
					_logger.info("Received request for an unrecognized action: " + action);
					_replyToTicketWithSubjectAndBody(ticket,
						"ERROR: Unrecognized action request for Ticket " + jobTicketId,
						"Your request for Ticket " + jobTicketId + " could not be processed" +
						" because '" + action + "' is an uncrecognized action. Please" +
						" contact your network administrator directly for assistance." +
						"\n\n-------------------\n\n" +
						ticket.toString());
				}
			}
		}
		
		private boolean _isFilteredUser(String fromAddr, String fromName)
		{
			// Sender filter: an empty preference means nothing is filtered. Otherwise each
			// delimited entry is matched as an asterisk pattern against the sender's address
			// alone, and the loop stops at the first match.
			String emailFilter = aPreference.emailFilter();
			if (MDSUtils.isEmptyOrNullString(emailFilter))
				return false;
			else {
				NSArray filters = MDSUtils.parseValuesFromDelimitedString(emailFilter, null);
				boolean foundMatch = false;
				
				for (Enumeration enumeration = filters.objectEnumerator();
					 !foundMatch && enumeration.hasMoreElements(); ) {
					String filter = (String)enumeration.nextElement();
					if (MDSUtils.stringMatchesAsteriskExpression(fromAddr, filter))
						foundMatch = true;
				}
				return foundMatch;
			}
		}
		
		/**
		 * Replies go to the client's secondary address when the mail came from it (compared
		 * case-insensitively), otherwise to the primary address; a null client gives null.
		 */
		private String _clientAddressToUseForReply(Client aClient, String ticketAddress)
		{
			if (aClient == null) return null;
			
			String email = aClient.email();
			if (ticketAddress != null && ticketAddress.equalsIgnoreCase(aClient.secondaryEmail())) {
				_logger.debug("Using secondary e-mail address for client '" + aClient.fullName() + "': " + aClient.secondaryEmail());
				email = aClient.secondaryEmail();
			}
			return email;
		}
		
		/**
		 * Both lookup failures and an unknown address become WHDInvalidEmailRequestException, so
		 * callers handle them together.
		 */
		private Client _clientForAddress(String address,
										 Number subscriberId) throws WHDInvalidEmailRequestException
		{
			Client aClient = null;
			try {
				aClient = (Client)EmailUserLocator
					.helpdeskUserForEmail(ec,
								2,
								address,
								aPreference,
								LocalizationUtils.defaultTranslationDictionary());
			} catch (UserAuthenticator.AuthenticationException e) {
				_logger.error(e.toString(), e);
				throw new WHDInvalidEmailRequestException(this,
					"An error occurred while looking up e-mail address.");
			}
			if (aClient == null) {
				throw new WHDInvalidEmailRequestException(this,
					"E-mail address not found in client database.");
			}
			return aClient;
		}
		
		/**
		 * Same flow as _clientForAddress, but the locator is called with 1 instead of 2 and the
		 * result is cast to Tech.
		 */
		private Tech _techForAddress(String address, Number subscriberId) throws WHDInvalidEmailRequestException
		{
			Tech aTech = null;
			try {
				aTech = (Tech)EmailUserLocator.helpdeskUserForEmail(ec,
					1,
					address,
					aPreference,
					LocalizationUtils.defaultTranslationDictionary());
			} catch (UserAuthenticator.AuthenticationException e) {
				_logger.error(e.toString(), e);
				throw new WHDInvalidEmailRequestException(this,
					"An error occurred while looking up e-mail address.");
			}
			if (aTech == null) {
				throw new WHDInvalidEmailRequestException(this,
					"E-mail address not found in client database.");
			}
			return aTech;
		}
		
		/**
		 * The ticket may be reopened first; if it is still closed or cancelled afterwards, no note
		 * is added and nothing is sent. The note and last-updated time use the mail's sent date,
		 * falling back to now. Attachments are added and saved in a second save.
		 */
		private void _createClientUpdateForJobTicketAndTicketInfo(JobTicket aJobTicket, TicketInfo ticket, Client aClient)
		{
			_logger.info("Adding client note to ticket " + aJobTicket.jobTicketId());
			_reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems(aJobTicket, ticket, aClient);
			if (!aJobTicket.isClosedOrCancelled()) {
				try {
					aJobTicket.setUpdatedFlag(new Integer(1));
					NSTimestamp sentDate = ticket.sentDate == null ? new NSTimestamp() : new NSTimestamp(ticket.sentDate);
					aJobTicket.createClientNote(ec, ticket.content, sentDate, aClient);
					aJobTicket.setLastUpdated(sentDate);
					aClient.setLastActivity(new NSTimestamp());
					ec.saveChanges();
					if (aPreference.ticketAttachmentsBoolean()) {
						addDataSourcesToTicket(ticket.attachments, aJobTicket);
						ec.saveChanges();
					}
					
				} catch (NSValidation.ValidationException e) {
					_logger.error("Could not create client note.  Message exceeded 4,000 characters.");
					// The subject and message texts come from the client's last-login translation
					// dictionary; variable 1 is the ticket id and variable 2 the quoted mail.
					String subject = (String)aClient.translationDictionaryFromLastLogin().objectForKey("email.msg.errorProcessingEmailRequestSubject");
					String msg = (String)aClient.translationDictionaryFromLastLogin().objectForKey("email.msg.noteExceeded4000Characters");
					msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
					msg = LocalizationUtils.replaceVar(msg, 2, ticket.toString());
					_replyToTicketWithSubjectAndBody(ticket, subject, msg);
				}
				// Runs even when the note failed validation above.
				try {
					email.setClientEmailFromDaemon(_clientAddressToUseForReply(aClient, ticket.fromAddr));  // send mail via the same account
					aJobTicket.setHideUpdate(false);
					email.sendMessage(aJobTicket, ec, 2, aPreference, false, aClient);
				} catch (Exception ex) {
					_logger.error("Unable to send email: ", ex);
				}
			}
		}
		
		/**
		 * Closed, cancelled or resolved tickets are handled here. A ticket that cannot be reopened
		 * and is not resolved gets an error reply and stays as is. A resolved ticket, or one
		 * allowed to reopen, is moved to the preference's reopen status, with a history entry, and
		 * saved.
		 */
		private void _reopenJobTicketIfNeededAndAllowedAndNotifyUserOfProblems(JobTicket aJobTicket, TicketInfo ticket, Client aUser)
		{
			if (aJobTicket.isClosedOrCancelled() || aJobTicket.isResolved()) {
				if (!aJobTicket.canBeReopened() && !aJobTicket.isResolved()) {
					_logger.warn("Could not add note to ticket " + aJobTicket.jobTicketId() + ". It is already of status type: " + aJobTicket.statustype().statusTypeName());
					String subject = (String)aUser.translationDictionaryFromLastLogin().objectForKey("email.msg.errorProcessingEmailRequestSubject");
					String msg = (String)aUser.translationDictionaryFromLastLogin().objectForKey("email.msg.couldNotAddNoteToTkt");
					msg = LocalizationUtils.replaceVar(msg, 1, aJobTicket.jobTicketId());
					msg = LocalizationUtils.replaceVar(msg, 2, aJobTicket.statustype().statusTypeName());
					msg = LocalizationUtils.replaceVar(msg, 3, ticket.toString());
					_replyToTicketWithSubjectAndBody(ticket, subject, msg);
				} else {
					_logger.warn("The status of ticket " + aJobTicket.jobTicketId() + " is " + aJobTicket.statustype().statusTypeName() + ".  Re-opening to add note . . .");
					aJobTicket.createHistoryEntry(ec, "Status changed from " + aJobTicket.statustype().statusTypeName() + " to " + aJobTicket.preference().ticketReopenStatus().statusTypeName(), aUser);
					aJobTicket.setStatustype(aJobTicket.preference().ticketReopenStatus());
					aUser.setLastActivity(new NSTimestamp());
					ec.saveChanges();
				}
			}
		}
		
		/**
		 * Checks the organization and the tech's delete permission before any change. The ticket
		 * is only flagged deleted, not removed, and a notification is then sent from the help desk
		 * address.
		 */
		private void _deleteJobTicket(JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException
		{
			_verifyTechSubscriberId(aJobTicket, ticket, aTech);
			if (!aTech.allowTechTicketDeleteBoolean()) {
				_logger.warn("Tech " + aTech.fullName() + " attempted to delete ticket " + aJobTicket.jobTicketId() + " but does not have permission to delete tickets.");
				String subject = "ERROR: Unable to delete Ticket " + aJobTicket.jobTicketId();
				String body = "Your request to delete Ticket " + aJobTicket.jobTicketId() + " could not" +
					" be completed because you do not have permission to delete tickets.";
				_replyToTicketWithSubjectAndBody(ticket, subject, body);
				throw new WHDInvalidEmailRequestException(this, "Tech does not have permission to delete tickets.");
			}
			aJobTicket.setUpdatedFlag(new Integer(0));
			aJobTicket.setDeleted(new Integer(1));
			ec.saveChanges();
			_logger.info("Ticket " + aJobTicket.jobTicketId() + " deleted by tech " + aTech.fullName());
			
			try {
				email.setClientEmailFromDaemon(null);  // send mail from help desk address
				aJobTicket.setHideUpdate(false);
				email.sendMessage(aJobTicket, ec, 3, aPreference, false);
			} catch (Exception e) {
				_logger.error("Unable to send e-mail: " + e);
			}
		}
		
		/**
		 * The tech and the ticket must have equal subscriber ids, compared as int values. On a
		 * mismatch an error reply is sent and the exception stops the caller before it changes
		 * anything.
		 */
		public void _verifyTechSubscriberId(JobTicket aJobTicket, TicketInfo ticket, Tech aTech) throws WHDInvalidEmailRequestException
		{
			Number jobTicketId = aJobTicket.jobTicketId();
			if (aTech.subscriberId().intValue() != aJobTicket.subscriberId().intValue()) {
				_logger.error("ERROR: Tech does not match ticket subscriberId");
				String subject = "ERROR: Unable to update Ticket " + jobTicketId;
				String body = "Your request to update the status of Ticket " + jobTicketId + " could not " +
					"be completed because the ticket does not belong to your organization.";
				_replyToTicketWithSubjectAndBody(ticket, subject, body);
				throw new WHDInvalidEmailRequestException(this, "Tech does not match ticket subscriberId");
			}
		}
		
		/**
		 * The status is looked up by name within the preference's subscriber. A failed lookup
		 * sends an error reply, but the note is still added. If the lookup yields null, the status
		 * is left unchanged. A closed status also sets the close date to the mail's sent date.
		 */
		private void _createTechUpdateForJobTicketAndTicketInfo(JobTicket aJobTicket, TicketInfo ticket, Tech aTech, String status, boolean hiddenNote) throws WHDInvalidEmailRequestException
		{
			_verifyTechSubscriberId(aJobTicket, ticket, aTech);
			Number jobTicketId = aJobTicket.jobTicketId();
			NSTimestamp sentDate = ticket.sentDate == null ? new NSTimestamp() : new NSTimestamp(ticket.sentDate);
			// The ticket's status only changes when the request names a status.
			if (status != null) {
				StatusType st = null;
				try {
					NSMutableDictionary bindings = new NSMutableDictionary();
					bindings.setObjectForKey(aPreference.subscriberId(), "subscriberId");
					bindings.setObjectForKey(status, "statusTypeName");
					st = (StatusType)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec,
						"StatusType",
						"StatusTypeWithName",
						bindings);
				} catch (Exception e) {
					_logger.error("ERROR while searching database for status type '" + status + "': " + e);
					String subject = "ERROR: Unable to update Ticket " + jobTicketId;
					String body = "Your request to update the status of  Ticket " + jobTicketId + " could not" +
						" be completed because \"" + status + "\" is an unrecognized " +
						"status type.\n\n-------------------\n\n" + 
						ticket.toString();
					_replyToTicketWithSubjectAndBody(ticket, subject, body);
				}
				if (st != null) {
					_logger.info(" Updating status to " + st.statusTypeName());
					StatusType oldSt = aJobTicket.statustype();
					aJobTicket.setStatustype(st);
					aJobTicket.createHistoryEntry(ec, "Status changed from " + oldSt.statusTypeName() + " to " + aJobTicket.statustype().statusTypeName(), aTech);
					if (st.isClosedStatusType())
						aJobTicket.setCloseDate(sentDate);
				}
			}
			try {
				aJobTicket.setUpdatedFlag(new Integer(0));
				aJobTicket.setLastUpdated(sentDate);
				// A blank body adds no note, but the status change and last-updated time are still
				// saved.
				if (ticket.content != null && !"".equals(ticket.content.trim()))
					aJobTicket.createTechNote(ec, ticket.content, sentDate, aTech, hiddenNote);
				ec.saveChanges();
				if (aPreference.ticketAttachmentsBoolean()) {
					addDataSourcesToTicket(ticket.attachments, aJobTicket);
					ec.saveChanges();
				}
			} catch (NSValidation.ValidationException e) {
				_logger.error("Could not create tech note.  Message exceeded 4,000 characters.");
				String msg = "We're sorry, an error occcurred while attempting to add your note to ticket #" + aJobTicket.jobTicketId() + ":\n\n\t";
				msg += "Your message body may not exceed 4,000 characters. Please shorten the message and try again.";
				msg += "\n\nFor assistance, please contact your help desk administrator directly.";
				msg += "\n\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
			}
			try {
				email.setClientEmailFromDaemon(null);  // send mail from help desk address
				aJobTicket.setHideUpdate(false);
				// Hidden notes pass 1 to sendMessage; visible notes pass 2.
				int recipients = hiddenNote ? 1 : 2;
				email.sendMessage(aJobTicket, ec, recipients, aPreference, false, aTech);
			} catch (Exception ex) {
				_logger.error("Unable to send email: ", ex);
			}
		}
		
		/**
		 * When _createJobTicketFromTicketInfo returns null (client could not be located), the save
		 * runs with no new ticket and nothing is sent. Any exception reverts unsaved changes in
		 * the context and replies with the error. A validation failure is reported as the
		 * 4,000-character body limit.
		 */
		private void _createSupportRequest(TicketInfo ticket)
		{
			// Creates a new ticket from the e-mail.
			_logger.info("Handling support request . . .");
			JobTicket aJobTicket = null;

			try {
				aJobTicket = _createJobTicketFromTicketInfo(ticket);
				if (aJobTicket != null && aJobTicket.clientReporter() != null) {
					aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
				}
				ec.saveChanges();
				try {
					if (aJobTicket != null) {
						email.setClientEmailFromDaemon(_clientAddressToUseForReply(aJobTicket.clientReporter(), ticket.fromAddr));  // send mail via the same account
						// A new ticket is sent with the hide-update flag set to true, unlike the
						// update paths above, which set it to false.
						aJobTicket.setHideUpdate(true);
						email.sendMessage(aJobTicket, ec, 2, aPreference, true, aJobTicket.clientReporter());
					}
				} catch (Exception ex) {
					_logger.error("Unable to send email: ", ex);
				}
			} catch (Exception e) {
				_logger.error("Exception while attempting to create a ticket from e-mail: " + e, e);
				ec.revert();
				String msg = "We're sorry, an error occcurred while attempting to process your support request:\n\n\t";
				if (e instanceof NSValidation.ValidationException)
					msg += "Your message body may not exceed 4,000 characters. Please shorten the message and try again.";
				else
					msg += MDSUtils.isEmptyOrNullString(e.getMessage()) ? e.toString() : e.getMessage();
				msg += "\n\nFor assistance, please contact your help desk administrator directly.";
				msg += "\n\n\n-------------------\n\n" + ticket.toString();
				_replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed", msg);
			}
		}
		
		/**
		 * Replies only once per sender address. The first unrecognized mail stores an
		 * InvalidEmailReceipt and sends an error reply; later mails find that receipt and are only
		 * logged. The lookup throws both when no receipt exists and when several exist, so both
		 * cases take the reply path.
		 */
		private void handleInvalidEmailAddress(TicketInfo ticket) {
			_logger.warn("Email address not recognized: " + ticket.fromAddr);
			InvalidEmailReceipt anInvalidEmailReceipt = null;
			try {
				anInvalidEmailReceipt = (InvalidEmailReceipt)EOUtilities.objectMatchingKeyAndValue
					(ec, "InvalidEmailReceipt", "email",
						  MDSUtils.cropStringToLength(ticket.fromAddr, 255));
			} catch (Exception ex) {
				// No reply has been sent to this address yet: record an "InvalidEmailReceipt"
				// for it and reply with an error message.
				InvalidEmailReceipt newReceipt = new InvalidEmailReceipt();
				newReceipt.setEmail(MDSUtils.cropStringToLength(ticket.fromAddr, 255));
				String subject = ticket.subject;
				// An 81-character subject is stored as its first 76 characters plus "...", which
				// makes 79.
				if (subject.length() > 80)
					subject = subject.substring(0, 76) + "...";
				newReceipt.setSubject(subject);
				String content = ticket.content;
				// Content over 1,024 characters is stored as 1,020 characters plus "...", which
				// makes 1,023.
				if (content.length() > 1024)
					content = content.substring(0, 1020) + "...";
				newReceipt.setContent(content);
				newReceipt.setDate(new NSTimestamp());
				_logger.info("Saving invalid email receipt:\nEmail: "+newReceipt.email()+"\nDate: "+newReceipt.date()+"\nSubject: "+newReceipt.subject()+"\nContent: "+newReceipt.content());
				ec.insertObject(newReceipt);
				ec.saveChanges();
				_logger.error("No client entry for address '" + ticket.fromAddr + ((ticket.fromName != null) ? (" <" + ticket.fromName + ">") : "") + ".' Replying with error message and ignoring the ticket.");
				_replyToTicketWithSubjectAndBody(ticket, "ERROR: Your support request could not be processed",
												 "Your e-mail address was not recognized by the help desk, " +
												 "so your request for support could not be submitted. " +
												 "Please contact your network administrator directly for " +
												 "assistance.\n\n-------------------\n\n" +
												 ticket.toString());
			}
			// A reply was already sent to this address earlier.
			if (anInvalidEmailReceipt != null) {
				_logger.warn("Already sent reply to this address; ignoring the request.");
			}
		}
		
		/**
		 * Sends a plain-text mail from the help desk address and account name to the sender only,
		 * in the preference's charset; send failures are logged and never rethrown.
		 */
		private void _replyToTicketWithSubjectAndBody(TicketInfo ticket, String subject, String body)
		{
			try {
				_logger.info("Sending reply to " + ticket.fromAddr + ":\nSubject: " + subject + "\n" + body);
				new Email().composePlainTextEmail(helpdeskEmailAddress,
											aPreference.emailAccountName(),
											new NSArray(new String[] {ticket.fromAddr}),
											null,
											subject,
											body,
											aPreference.charset(),
											aPreference);
			} catch (Exception ex) {
				_logger.error("Unable to send " + ticket.fromAddr + " the following message: \n" +
								"Subject: " + subject + "\n" + body);
				_logger.info(ex.toString());
			}
		}
		
		private JobTicket _createJobTicketFromTicketInfo(TicketInfo ticket)
			throws WHDInvalidEmailRequestException
		{
			_logger.info("Adding ticket to database...");
			int subscriberId = -1;
			Client aClient = null;
			JobTicket aJobTicket = null;
			
			// Find the client user for the sender, creating it if necessary.
			try {
				// The true argument is passed to the locator together with the sender's address
				// and name. If no client results, the address is handled as invalid and null is
				// returned, so no ticket is created.
				aClient = ClientLocator.locateOrCreateClientWithEmail(ec,
				   aPreference,
				   new ClientLocator.InitValues(ticket.fromAddr, ticket.fromName),
				   true);
			} catch (ClientLocator.ClientLocatorException e) {
				handleInvalidEmailAddress(ticket);
				// no ticket is created; the sender has been sent an error reply
				return null;
			}
			
  		    // Creating the job ticket.
			aJobTicket = new JobTicket();
			// The new ticket is inserted before its fields are set, so the fields and the
			// attachment objects added below belong to the same context.
			ec.insertObject(aJobTicket);															
			aJobTicket.setResetFlag(null);
			aJobTicket.setUpdatedFlag(new Integer(1));
			aJobTicket.setClientLoggedBy(null);
			aJobTicket.setStatusTypeId(aPreference.statusTypeOpen().statusTypeId());
			aJobTicket.setStatustype(aPreference.statusTypeOpen());
			// The report date is the mail's sent date, or now when the mail has no date.
			NSTimestamp sentDate = ticket.sentDate == null ? new NSTimestamp() :
				new NSTimestamp(ticket.sentDate);
			aJobTicket.setReportDate(sentDate);
			aJobTicket.setMailPref(new Integer(2));
			aJobTicket.setPriorityTypeId(aPreference.defaultPriority().priorityTypeId());
			// The ticket's subscriber comes from the client, not from the mail account.
			aJobTicket.setSubscriber(aClient.subscriber());
			aJobTicket.setDeleted(new Integer(0));
			aJobTicket.setClientReporter(aClient);
			aJobTicket.setProblemtype(aProblemType);
			aJobTicket.setSubject(ticket.subject);
			aJobTicket.setQuestionText(ticket.content);
			if (aPreference.ticketAttachmentsBoolean())
				addDataSourcesToTicket(ticket.attachments, aJobTicket);

			// If the client is a regular user, populate the location info from that user's entry.
			if (aClient instanceof Client) {
				aJobTicket.setLocation(aClient.location());
				if (aClient.room() != null)
					aJobTicket.setRoom(aClient.room().roomName());
				aJobTicket.setDepartment(aClient.department());
			} else
				aJobTicket.setLocation(null);
			aJobTicket.setLastReminderDate(new NSTimestamp());
			if (aJobTicket.clientReporter() != null) {
				aJobTicket.clientReporter().setLastActivity(new NSTimestamp());
			}
			
			// Assignment runs before the save, so the assignment is saved together with the new
			// ticket.
			aJobTicket.assignJob(); // automate job assignemnts
			
			ec.saveChanges();
			return aJobTicket;
		}
		
		/**
		 * @param attachments  an NSArray of DataSource objects
		 * @param aTicket  a JobTicket object
		 */
		private void addDataSourcesToTicket(NSArray attachments, JobTicket aTicket)
		{
			for (Enumeration enumeration = attachments.objectEnumerator(); enumeration.hasMoreElements(); ) {
				DataSource ds = (DataSource)enumeration.nextElement();
				if (ds != null) {
					try {
						InputStream is = ds.getInputStream();
						if (is != null) {
							String filename = ds.getName();
							if (filename == null) filename = "Attachment";
							TicketAttachment aTicketAttachment = new TicketAttachment();
							aTicket.editingContext().insertObject(aTicketAttachment);
							aTicketAttachment.setFileName(filename);
							// The stored data size is taken from what the stream reports as
							// available.
							aTicketAttachment.setFileData(new NSData(is, is.available()));
							aTicketAttachment.setJobticket(aTicket);
							aTicket.addToTicketAttachments(aTicketAttachment);
						}
					} catch (IOException e) {
						_logger.error(e, e);
					}
				}
			}
		}
		
	  
	    /*
	      Return the attachments in a message as an NSArray of javax.activation.DataSource objects.
	    */
	    private NSArray attachmentsInPart(Part p) 
	    {
		    NSMutableArray attachments = new NSMutableArray();
		    try {
			    if (p.isMimeType("application/applefile")) {
				    // Skip application/applefile attachments
				    // This is the MIME Content-Type used when attaching Macintosh files to a message.
			    } else if (p.isMimeType("multipart/alternative")) {
				    // only the first alternative is used
				    Multipart mp = (Multipart)p.getContent();
					attachments.addObjectsFromArray(attachmentsInPart(mp.getBodyPart(0)));
			    } else if (p.isMimeType("multipart/*")) {
				    Multipart mp = (Multipart)p.getContent();
					int iCount = mp.getCount();
				    for (int i=0; i<iCount; i++)
						attachments.addObjectsFromArray(attachmentsInPart(mp.getBodyPart(i)));
			    } else if (p.isMimeType("message/rfc822")) {
					attachments.addObjectsFromArray(attachmentsInPart((Part)p.getContent()));
			    } else {
					// Parts explicitly marked as attachments, and parts that are not plain,
					// HTML or enriched text, are returned as DataSources.
					if ("attachment".equalsIgnoreCase(p.getDisposition()) || !(p.isMimeType("text/plain") || p.isMimeType("text/html") || p.isMimeType("text/enriched"))) {
						DataSource ds = p.getDataHandler().getDataSource();
						if (ds != null) {
							attachments.addObject(ds);
						}
					}
			    }
		    } catch (MessagingException e) {
				_logger.error(e, e);
		    } catch (IOException e) {
				_logger.error(e, e);
			}
		    return attachments;
		}
		
		/**
		 * Builds the body text with the same traversal as attachmentsInPart, concatenating parts
		 * with no separator. HTML and enriched text are stripped of tags. With ignoreAttachments
		 * true, an inline image named logo.png adds "<logo.png>" while a non-inline PDF adds
		 * nothing; with false, both add a placeholder.
		 */
		private String messageContentString(Part p, boolean ignoreAttachments) 
		{
			String content = "";
			try {
				// A part explicitly marked as an attachment contributes no text, even when it is
				// plain text.
				if ("attachment".equalsIgnoreCase(p.getDisposition())) {
					// ignore messages marked as attachments
					;
				} else if (p.isMimeType("text/plain")) {
					 content = ((String)p.getContent()).trim();
				} else if (p.isMimeType("text/enriched")) {
					 content = MDSUtils.stripEnrichedTextTags(((String)p.getContent()).trim());
				} else if (p.isMimeType("text/html")) {
					 content = MDSUtils.stripHtmlTags(((String)p.getContent()).trim());
				} else if (p.isMimeType("text/*")) {
					 content = ((String)p.getContent()).trim();
				} else if (p.isMimeType("application/applefile")) {
					// Skip application/applefile attachments
					// This is the MIME Content-Type used when attaching Macintosh files to a message.
				} else if (p.isMimeType("multipart/alternative")) {
					// only the first alternative is used
					Multipart mp = (Multipart)p.getContent();
					content += messageContentString(mp.getBodyPart(0), ignoreAttachments);
				} else if (p.isMimeType("multipart/*")) {
					Multipart mp = (Multipart)p.getContent();
					int iCount = mp.getCount();
					for (int i=0; i<iCount; i++)
						 content += messageContentString(mp.getBodyPart(i), ignoreAttachments);
				} else if (p.isMimeType("message/rfc822")) {
					content += messageContentString((Part)p.getContent(), ignoreAttachments);
				} else {
					String disp = p.getDisposition();
					if (!ignoreAttachments || "inline".equalsIgnoreCase(disp)) {
						String filename = p.getFileName();
						if (filename == null) filename = "Attachment";
						content += "<" + filename + ">";
					}
				}
			} catch (MessagingException e) {
				// Errors append a placeholder to whatever text was already built, so the rest of
				// the message is kept.
				content += "<Error processing message>";
				_logger.error(e, e);
		    } catch (IOException e) {
				content += "<Error processing message>";
				_logger.error(e);
			}
			return content;
		}
	}
}
