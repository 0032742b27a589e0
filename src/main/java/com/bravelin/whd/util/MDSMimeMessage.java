/*
 * Extends MimeMessage with its own copies of the parts an email was built from: template name,
 * HTML and plain text, sender, To and CC lists, and an SMS flag. setFrom writes the sender to both
 * this copy and the MimeMessage, while the recipient setters fill only the local lists. Two
 * messages count as equal when their template names match. infoDifferentFromMessage lists which of
 * sender, subject, recipients and plain text differ, and toString or toHtmlString print the same
 * details for reading.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSComparator;
import com.webobjects.foundation.NSMutableArray;

import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

//           This class is basically just a holder for MimeMessage details
//         (template name, texts, sender and recipients)...

public class MDSMimeMessage extends MimeMessage {

    //  Class Variables

    protected static Logger _logger = LoggerUtils.getLogger(MDSMimeMessage.class);
    
    public static final int TECH = 0;
    public static final int CLIENT = 1;
    public static final int CC = 2;
    public static final int SMS = 3;

    //  Instance Variables

    private String _htmlText;
    private String _plainText;
    /**
     * Null until a setter is called, which the sorted getters report as an empty array and
     * toString as "()".
     */
    private NSMutableArray _toRecipients = null;
    private NSMutableArray _ccRecipients = null;
    private InternetAddress _from = null;
    private boolean _isSms = false;

    private String _templateName = "";

    //  Constructors
    
    public MDSMimeMessage(Session s) {
        super(s);
    }

    //  Public API

    public String templateName() {
        return _templateName;
    }

    /**
     * Removes every "HTML" from the name, so "WelcomeHTML" and "Welcome" are stored alike and
     * compare equal in equals(); null becomes the empty string.
     */
    public void setTemplateName(String name) {
        if(name != null) {
            _templateName = name.replaceAll("HTML", "");
        } else {
            _templateName = "";
        }
    }

    public boolean isSms() {
        return _isSms;
    }

    public void setIsSms(boolean isSms) {
        _isSms = isSms;
    }

    public InternetAddress from() {
        return _from;
    }
    
    public String fromString() {
        String fromString = null;
        
        InternetAddress from = from();
            
        // Gives "address (personal)", with "null" inside the brackets when no personal name is
        // set; returns null when no sender is set.
        if (from != null) fromString = from.getAddress() +
                " (" + from.getPersonal() + ")";

        return fromString;
    }
    
    public void setFrom(InternetAddress from) throws MessagingException {
        _from = from;
        super.setFrom(from);
    }

    public String htmlText() {
        // Null text reads as the empty string, so the comparisons in infoDifferentFromMessage and
        // toString do not fail on unset text.
        return (_htmlText == null) ? "" : _htmlText;
    }

    public void setHtmlText(String htmlText) {
        _htmlText = htmlText;
    }

    public String plainText() {
        return (_plainText == null) ? "" : _plainText;
    }

    public void setPlainText(String plainText) {
        _plainText = plainText;
    }

    public NSArray sortedToRecipients() {
        NSArray sortedArray = null;
        try {
            if (_toRecipients != null) {
                // Sorts a new array by address string; the stored list keeps its insertion order.
                // If the comparator throws, the result is null.
                sortedArray = _toRecipients.sortedArrayUsingComparator(new InternetAddressComparator());
            } else {
                sortedArray = NSArray.EmptyArray;
            }
        } catch (NSComparator.ComparisonException e) {}
        return (sortedArray);
    }

    public void setToRecipients(InternetAddress[] recipients) {
        // A null array leaves the earlier list as it was; any other array replaces it.
        if (recipients != null) {
            _toRecipients = new NSMutableArray();
            try {
                for (int i = 0; i < recipients.length; i++) {
                    // Each address is rebuilt from its string form, so the list holds new objects.
                    // A parse failure stops the loop, keeping the addresses added before it.
                    _toRecipients.addObject(new InternetAddress(recipients[i].toString()));
                }
            } catch (javax.mail.internet.AddressException e) {
                _logger.warn("Caught exception while attempting to add recipients to MDSMimeMessage:", e);
            }
        }
    }

    public NSArray sortedCcRecipients() {
        NSArray sortedArray = null;
        try {
            if (_ccRecipients != null) {
                sortedArray = _ccRecipients.sortedArrayUsingComparator(new InternetAddressComparator());
            } else {
                sortedArray = NSArray.EmptyArray;
            }
        } catch (NSComparator.ComparisonException e) {}
        return (sortedArray);
    }

    public void setCcRecipients(InternetAddress[] recipients) {
        if (recipients != null) {
            _ccRecipients = new NSMutableArray();
            try {
                for (int i = 0; i < recipients.length; i++) {
                    // Same copying as for To recipients, but a parse failure is dropped without a
                    // log entry.
                    _ccRecipients.addObject(new InternetAddress(recipients[i].toString()));
                }
            } catch (AddressException e) {}
        }
    }

    public boolean equals(Object object) {
        // this is not really a valid equality test, but will do for now
        MDSMimeMessage message = null;
        if (object instanceof MDSMimeMessage) {
            message = (MDSMimeMessage)object;
            boolean areEqual = false;
            // check for configuration equality at the moment -- it's 
            // possible to have two unique templates generate the same
            // config, and any comparison at the From, To, CC, Subject etc 
            // level risks false positive equality
            areEqual = (this.templateName().equals(message.templateName()));
            return areEqual;
        } else {
            return false;
        }
    }
    
    /**
     * Checks the sender, the subject, the To and CC lists in sorted order, and the plain text,
     * adding one line per mismatch; the HTML text is not compared. Returns null when nothing
     * differs.
     */
    public String infoDifferentFromMessage(MDSMimeMessage message) {
        String differingInfo = "";
        try {
            if (!this.from().equals(message.from())) {
                differingInfo += "From did not match\n";
            }
            if (!this.getSubject().equals(message.getSubject())) {
                differingInfo += "Subject did not match\n";
            }
            if (!this.sortedToRecipients().equals(message.sortedToRecipients())) {
                differingInfo += "Recipients did not match\n";
            }
            if (!this.sortedCcRecipients().equals(message.sortedCcRecipients())) {
                differingInfo += "CC Recipients did not match\n";
            }
            if (!this.plainText().equals(message.plainText())) {
                differingInfo += "Message did not match\n";
            }
        } catch (MessagingException e) {
            // A failure reading either subject ends the checks and is appended to the lines found
            // so far.
            differingInfo += "Caught MessagingException: " + e.toString();
        }
        
        if (differingInfo.equals("")) {
            differingInfo = null;
        }
        
        return differingInfo;
    }

    public String toString() {
        String str = "";
        try {
            str+=templateName()+"\n";
            str+="FROM: "+fromString()+"\n";
            // Prints the stored lists in insertion order, not sorted.
            str+="TO: "+_internetAddressArrayToString(_toRecipients)+"\n";
            str+="CC: "+_internetAddressArrayToString(_ccRecipients)+"\n";
            str+="SUBJECT: "+getSubject()+"\n\n";
            str+="MESSAGE: "+plainText()+"\n";
        } catch (MessagingException e) {
            str+="Could not generate string representation for message:"+e.getMessage();
        }
        return str;
    }

    private String _internetAddressArrayToString(NSArray array) {
        if (array != null && array.count()!=0) {
            String str = "";
            Enumeration arrayEnum = array.objectEnumerator();
            InternetAddress anAddress;

            while (arrayEnum.hasMoreElements()) {
                anAddress = (InternetAddress)arrayEnum.nextElement();
                // Each entry is "address (personal)" followed by two spaces.
                str+=anAddress.getAddress()+" ("+anAddress.getPersonal()+")  ";
            }
            return str;
        } else {
            return "()";
        }
    }
    
    public String toHtmlString() {
        String str = toString();
        // Only newlines are changed to <br>; other characters are left as they are.
        return str.replaceAll("\\n","<br>");
    }

    //  Inner Classes
    
    public static class InternetAddressComparator extends NSComparator {
        /**
         * Orders by the address string alone with String.compareTo, so the personal name is
         * ignored and upper case sorts before lower case. Anything that is not an InternetAddress
         * throws, which the sorted getters turn into a null result.
         */
        public int compare(Object object1, Object object2) throws NSComparator.ComparisonException {
            if ((object1 instanceof InternetAddress) && (object2 instanceof InternetAddress)) {
                String address1 = ((InternetAddress)object1).getAddress();
                String address2 = ((InternetAddress)object2).getAddress();
                return address1.compareTo(address2);
            } else {
                throw new ComparisonException("Attempt to compare non-InternetAddress objects");
            }
        }
    }
}
