/*
 * Collects the outcome of one e-mail send, namely the To, CC, BCC and SMS recipient lists plus any
 * exceptions paired with the recipients they affected, and renders them as an HTML summary.
 * Callers fill the lists through the set and add methods and record failures with addToExceptions.
 * They then call addResultsToDialogMessage or resultsToHtmlString, whose recipient sentences come
 * from EmailUtils.recipientNamesToHtmlString. The getters hand out the live mutable arrays, so
 * edits made by callers change what is rendered later.
 */
package com.bravelin.whd.util;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailResults
{
    protected static Logger _logger = LoggerUtils.getLogger(EmailResults.class);
    
    /**
     * Each recipient list holds InternetAddress objects, because they are cast to that type when
     * rendered.
     */
    private NSMutableArray _toRecipients = new NSMutableArray();
    private NSMutableArray _ccRecipients = new NSMutableArray();
    private NSMutableArray _bccRecipients = new NSMutableArray();
    private NSMutableArray _smsRecipients = new NSMutableArray();
    /**
     * Holds ExceptionData entries in the order they were recorded.
     */
    private NSMutableArray _exceptions = new NSMutableArray();
    /**
     * Dialog summaries show recipients by personal name where possible, while failure entries
     * ignore this and always show full addresses.
     */
    private static final boolean _PERSONAL_NAME_ONLY = true;
    
    /**
     * Pairs a failure with the recipients it kept from being reached. A null recipient list makes
     * exceptionsToHtmlString skip or stop at the entry and makes EmailUtils.logEmailResults skip
     * it.
     */
    public class ExceptionData
    {
        public Exception exception;
        public NSArray affectedRecipients;
        
        ExceptionData(Exception e, NSArray affectedRecipients)
        {
            exception = e;
            this.affectedRecipients = affectedRecipients;
        }
    }
    
    public void setToRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            // mutableClone copies the array, so later changes to the caller's array don't reach
            // this list. A null argument resets the list to empty instead.
            _toRecipients = recipients.mutableClone();
        }
        else
        {
            _toRecipients = new NSMutableArray();
        }
    }
    
    public void addToToRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            // Appends in order, keeping duplicates, and ignores a null array.
            _toRecipients.addObjectsFromArray(recipients);
        }
    }
    
    public void addToToRecipients(InternetAddress aRecipient)
    {
        _toRecipients.addObject(aRecipient);
    }
    
    public void setCcRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _ccRecipients = recipients.mutableClone();
        }
        else
        {
            _ccRecipients = new NSMutableArray();
        }
    }
    
    public void addToCcRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _ccRecipients.addObjectsFromArray(recipients);
        }
    }
    
    public void setBccRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _bccRecipients = recipients.mutableClone();
        }
        else
        {
            _bccRecipients = new NSMutableArray();
        }
    }
    
    public void addToBccRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _bccRecipients.addObjectsFromArray(recipients);
        }
    }
    
    public void setSmsRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _smsRecipients = recipients.mutableClone();
        }
        else
        {
            _smsRecipients = new NSMutableArray();
        }
    }
    
    public void addToSmsRecipients(NSArray recipients)
    {
        if (recipients != null)
        {
            _smsRecipients.addObjectsFromArray(recipients);
        }
    }
    
    /**
     * Every recorded failure is also logged at warn level, so the log holds it even if the summary
     * is never shown.
     */
    public void addToExceptions(Exception e, NSArray affectedRecipients)
    {
        _logger.warn("Error while generating email:", e);
        _exceptions.addObject(new ExceptionData(e, affectedRecipients));
    }
    
    public NSMutableArray toRecipients()
    {
        return _toRecipients;
    }
    
    public NSMutableArray ccRecipients()
    {
        return _ccRecipients;
    }
    
    public NSMutableArray bccRecipients()
    {
        return _bccRecipients;
    }
    
    public NSMutableArray smsRecipients()
    {
        return _smsRecipients;
    }
    
    public NSMutableArray exceptions()
    {
        return _exceptions;
    }
    
    public void clearExceptions()
    {
        // Replaces the array rather than emptying it, so an array obtained earlier from
        // exceptions() keeps its old entries.
        _exceptions = new NSMutableArray();
    }
    
    public boolean isEmpty()
    {
        // Only To, CC and exceptions are counted, so results holding just BCC or SMS recipients
        // still report empty.
        return (_toRecipients.count() == 0 && _ccRecipients.count() == 0
                && _exceptions.count() == 0);
    }
    
    public boolean encounteredErrors()
    {
        return (_exceptions.count() > 0);
    }
    
    public void addResultsToDialogMessage(DialogMessage dlgMsg)
    {
        // Add the results
        String str = resultsToHtmlString(_PERSONAL_NAME_ONLY);
        // Message type 1 is passed to appendMessage when no failures were recorded, and type 2
        // otherwise.
        int type = (MDSUtils.isEmptyOrNullArray(exceptions())
                    ? 1
                    : 2);
        // Separates this summary from text already in the dialog with a blank line.
        if (!MDSUtils.isEmptyOrNullString(dlgMsg.message()))
        {
            str = "<br><br>" + str;
        }
        dlgMsg.appendMessage(str, type, false);
    }
    
    /**
     * Builds one sentence for each non-empty list in the order To, SMS, CC, BCC, then adds the
     * failure text, and joins them with blank lines. With nothing recorded the result is an empty
     * string.
     */
    public String resultsToHtmlString(boolean personalNameOnly)
    {
        // Add the email recipients
        NSMutableArray strings = new NSMutableArray();
        NSArray toRecipientsAddresses = toRecipients();
        if (!MDSUtils.isEmptyOrNullArray(toRecipientsAddresses))
        {
            String str = "An e-mail was sent to ";
            str += EmailUtils.recipientNamesToHtmlString(toRecipientsAddresses,
                                                         personalNameOnly) + '.';
            strings.addObject(str);
        }
        
        // Add the SMS recipients
        NSArray smsRecipientAddresses = smsRecipients();
        if (!MDSUtils.isEmptyOrNullArray(smsRecipientAddresses))
        {
            String str = "An SMS message was sent to ";
            str += EmailUtils.recipientNamesToHtmlString(smsRecipientAddresses,
                                                         personalNameOnly) + '.';
            strings.addObject(str);
        }
        
        // Add the CC recipients, if any
        NSArray ccRecipientsAddresses = ccRecipients();
        if (!MDSUtils.isEmptyOrNullArray(ccRecipientsAddresses))
        {
            String str = "A carbon copy was sent to ";
            str += EmailUtils.recipientNamesToHtmlString(ccRecipientsAddresses,
                                                         personalNameOnly) + '.';
            strings.addObject(str);
        }
        
        // Add the BCC recipients, if any
        NSArray bccRecipientsAddresses = bccRecipients();
        if (!MDSUtils.isEmptyOrNullArray(bccRecipientsAddresses))
        {
            String str = "A blind carbon copy was sent to ";
            str += EmailUtils.recipientNamesToHtmlString(bccRecipientsAddresses,
                                                         personalNameOnly) + '.';
            strings.addObject(str);
        }
        
        // Add exceptions, if any
        String exceptionsStr = exceptionsToHtmlString();
        if (!MDSUtils.isEmptyOrNullString(exceptionsStr))
        {
            strings.addObject(exceptionsToHtmlString());
        }
        
        return strings.componentsJoinedByString("<br><br>");
    }
    
    /**
     * Walks the failures in order and joins the rendered entries with blank lines. An entry with
     * null recipients is skipped when it comes first, but any later such entry ends the walk, so
     * nothing after it is shown. For example, with entries A, B (null recipients) and C, only A's
     * text is returned.
     */
    public String exceptionsToHtmlString()
    {
        String str = "";
        NSArray exceptions = exceptions();
        if (!MDSUtils.isEmptyOrNullArray(exceptions))
        {
            Enumeration exceptionsEnum = exceptions.objectEnumerator();
            ExceptionData data = (ExceptionData)exceptionsEnum.nextElement();
            while (data != null)
            {
                if (data.affectedRecipients != null)
                {
                    str += _exceptionDataToHtmlString(data);
                }
                if (exceptionsEnum.hasMoreElements())
                {
                    data = (ExceptionData)exceptionsEnum.nextElement();
                    if (data.affectedRecipients != null)
                    {
                        // The separator is appended before the next entry is rendered, so it only
                        // appears when another entry will follow.
                        str += "<br><br>";
                    }
                    else
                    {
                        // affectedRecipients == null
                        //   Stop at an entry without affected recipients.
                        data = null;
                    }
                }
                else
                {
                    data = null;
                }
            }
        }
        
        return str;
    }
    
    /**
     * Lists the failed recipients with full addresses so each can be identified, followed by the
     * beautified error message in red.
     */
    private String _exceptionDataToHtmlString(ExceptionData data)
    {
        String str = "Could not send e-mail to ";
        str += EmailUtils.recipientNamesToHtmlString(data.affectedRecipients,
                                                     false); // !_PERSONAL_NAME_ONLY
        str += "<br>due to the following error:<br><br>";
        str += "<font color=red>" +
               MDSUtils.beautifiedMessageForThrowable(data.exception) +
               "</font>";
        
        return str;
    }
}
