/*
 * Enterprise object holding the position of each email template section (client info, ticket info,
 * notes, recipients) plus a flag for showing the recipients section. setToDefaultValues numbers
 * the sections 1 to 4 in that order; only the recipients position has a read-time default, 4, when
 * nothing is stored. The _isNew flag is a marker this class only stores and returns.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class EmailTemplatePref extends MDSGenericRecord {
    private static Logger _logger = LoggerUtils.getLogger(EmailTemplatePref.class);
    public EmailTemplatePref() {
        super();
    }


    public Number clientInfoDisplayOrder() {
        return (Number) storedValueForKey("clientInfoDisplayOrder");
    }
    public void setClientInfoDisplayOrder(Number value) {
        takeStoredValueForKey(value, "clientInfoDisplayOrder");
    }


    public Number ticketInfoDisplayOrder() {
        return (Number) storedValueForKey("ticketInfoDisplayOrder");
    }
    public void setTicketInfoDisplayOrder(Number value) {
        takeStoredValueForKey(value, "ticketInfoDisplayOrder");
    }


    public Number notesDisplayOrder() {
        return (Number) storedValueForKey("notesDisplayOrder");
    }
    public void setNotesDisplayOrder(Number value) {
        takeStoredValueForKey(value, "notesDisplayOrder");
    }

    public Number recipientsDisplayOrder() {
        Number recipientsDisplayOrder = (Number) storedValueForKey("recipientsDisplayOrder");
        // Only the recipients position has a fallback; the other order getters return null when
        // unset. Each returned value is logged at debug level.
        if (recipientsDisplayOrder == null)
            recipientsDisplayOrder = DEFAULT_RECIPIENTS_DISPLAY_ORDER;

        _logger.debug("EmailTemplatePref.recipientsDisplayOrder(): returning " + recipientsDisplayOrder);
        return recipientsDisplayOrder;
    }

    public void setRecipientsDisplayOrder(Number value) {
        takeStoredValueForKey(value, "recipientsDisplayOrder");
    }
    
    /**
     * Static, so it is initialized when the class loads, before any instance method reads it.
     */
    public static final Integer DEFAULT_RECIPIENTS_DISPLAY_ORDER = new Integer(4);
    

    public Number showRecipientsSection() {
        return (Number) storedValueForKey("showRecipientsSection");
    }


    public void setShowRecipientsSection(Number value) {
        takeStoredValueForKey(value, "showRecipientsSection");
    }


    private boolean _isNew = false;
    public boolean isNew() {
        return _isNew;
    }

    public void setIsNew(boolean value) {
        _isNew = value;
    }


    /**
     * Does not set showRecipientsSection, which keeps its current value.
     */
    public void setToDefaultValues() {
        setClientInfoDisplayOrder(new Integer(1));
        setTicketInfoDisplayOrder(new Integer(2));
        setNotesDisplayOrder(new Integer(3));
        setRecipientsDisplayOrder(DEFAULT_RECIPIENTS_DISPLAY_ORDER);

    }
}
