/*
 * Converts ticket notes between the objects the helpdesk stores and a text form made of note tags.
 * On import, createNoteInfoObjectsFromNotesString uses regular expressions to cut out each note
 * tag and to read its date, author, type, time and rate attributes and its body.
 * _noteInfoFromRawSource then turns those strings into NoteInfo values, resolving authors through
 * the tech or client locator and rates through the billing-rate list given to the constructor. The
 * locators use the importer context and job ticket, so setImporterContext and setJobTicket must be
 * called before parsing any note that names an author. On export, the static methods write each
 * TicketNote back as a note tag with the same attribute keys and type words.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketNoteImportHandler {

    /**
     * Attribute names used by the writer below; the regular expressions spell the same names
     * literally, so changing a key here does not change what import reads.
     */
    public static final String DATE_ATTR_KEY = "date";
    public static final String AUTHOR_ATTR_KEY = "author";
    public static final String TYPE_ATTR_KEY = "type";
    public static final String BILLING_MINUTES_ATTR_KEY = "time";
    public static final String BILLING_RATE_ATTR_KEY = "rate";
    /**
     * Type words are matched case-insensitively on import and written as-is on export; a note with
     * no type attribute imports as HIDDEN.
     */
    public static final String TECH_TYPE_STR = "tech";
    public static final String HIDDEN_TYPE_STR = "hidden";
    public static final String CLIENT_TYPE_STR = "client";

    public static final int TECH = 0;
    public static final int HIDDEN = 1;
    public static final int CLIENT = 2;

    private EOLocator _techLocator;
    private ImporterRelationship _techRel;
    private EOLocator _clientLocator;
    private ImporterRelationship _clientRel;
    private DateParser _dateParser;
    /**
     * BillingRate objects searched by name; when null, any non-blank rate attribute fails the
     * import.
     */
    private NSArray _billingRateArray;
    /**
     * Passed to the locators on each author lookup; both stay null until their setters run.
     */
    private ImporterContext _importerContext;
    private JobTicket _jobTicket;

    /**
     * Public constructor.
     */
    public TicketNoteImportHandler(
            EOLocator techLocator,
            ImporterRelationship techRel,
            EOLocator clientLocator,
            ImporterRelationship clientRel,
            DateParser dateParser,
            NSArray billingRateArray) {
        _techLocator = techLocator;
        _techRel = techRel;
        _clientLocator = clientLocator;
        _clientRel = clientRel;
        _dateParser = dateParser;
        _billingRateArray = billingRateArray;
    }

    public void setImporterContext(ImporterContext context) {
        _importerContext = context;
    }

    public void setJobTicket(JobTicket aTicket) {
        _jobTicket = aTicket;
    }

    /**
     * Convenience class for holding ticket note data.
     */
    public static class NoteInfo {
        public NSTimestamp creationDate;
        public HelpdeskUser creator;
        public int type;
        /**
         * Null for client notes and when the time attribute is blank; otherwise an Integer count
         * of minutes.
         */
        public Number billingMinutes;
        public BillingRate billingRate;
        public String noteText;

        public NoteInfo(NSTimestamp date, HelpdeskUser author, int type, Number time,
                        BillingRate rate, String note) {
            creationDate = date;
            creator = author;
            this.type = type;
            billingMinutes = time;
            billingRate = rate;
            noteText = note;
        }
    }

    /**
     * Returns one NoteInfo per note tag, in the order the tags appear. Input that does not match
     * as a whole is retried wrapped in a note tag, so plain text such as "hello" imports as one
     * hidden note with body "hello" and no author or date.
     */
    public NSArray createNoteInfoObjectsFromNotesString(String noteTagStr) throws ImporterException {
        NSMutableArray noteInfoObjects = new NSMutableArray();
        Matcher noteTagMatcher = _noteTagPattern.matcher(noteTagStr), tagElementMatcher;

        if (!noteTagMatcher.matches()) {   // enclose in a fake <note> tag if missing
            noteTagMatcher = _noteTagPattern.matcher("<note>" + noteTagStr + "</note>");
        }

        if (noteTagMatcher.matches()) {
            int i = 0;
            // find(i) resets the matcher and searches from i; the leading lazy .*? skips any text
            // between notes, and group(1) is the whole tag, from the opening tag through the
            // closing tag.
            while (noteTagMatcher.find(i)) {
                String dateStr, authorStr, typeStr, timeStr, rateStr, noteStr;
                String noteTag = noteTagMatcher.group(1);

                // Each attribute pattern must match the whole note tag, so it returns the first
                // name="value" pair anywhere in the tag text, or null when there is none; values
                // are trimmed.
                tagElementMatcher = _datePattern.matcher(noteTag);
                dateStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                tagElementMatcher = _authorPattern.matcher(noteTag);
                authorStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                tagElementMatcher = _typePattern.matcher(noteTag);
                typeStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                tagElementMatcher = _timePattern.matcher(noteTag);
                timeStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                tagElementMatcher = _ratePattern.matcher(noteTag);
                rateStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                tagElementMatcher = _notePattern.matcher(noteTag);
                noteStr = tagElementMatcher.matches() ? tagElementMatcher.group(1).trim() : null;

                noteInfoObjects.addObject(_noteInfoFromRawSource(
                        dateStr, authorStr, typeStr, timeStr, rateStr, noteStr));

                // end() falls just past the closing tag because the trailing lazy .*? matches
                // nothing, so the next search starts after this note; without this step the loop
                // would keep finding the same note.
                i = noteTagMatcher.end(); // prepare to search the next note
            }
        } else {
            throw new ImporterException("Malformed ticket note: " + noteTagStr);
        }

        return noteInfoObjects;
    }

    /**
     * Blank strings count as absent, leaving the matching NoteInfo field null.
     */
    private NoteInfo _noteInfoFromRawSource(String dateStr, String authorStr, String typeStr,
                                            String timeStr, String rateStr, String noteStr)
            throws ImporterException {
        NSTimestamp date = null;
        HelpdeskUser author = null;
        Number billingMinutes = null;
        BillingRate billingRate = null;

        int type = _typeFromTypeStr(typeStr); // must occur first to determine whether client or tech

        if (!MDSUtils.isEmptyOrNullString(dateStr)) {
            date = (NSTimestamp)_dateParser.parse(dateStr);
        }

        // Authors of client notes are looked up as Clients and all other authors as Techs; the
        // cast fails if the locator returns another type.
        if (!MDSUtils.isEmptyOrNullString(authorStr)) {
            if (type == CLIENT) { // look for client
                author = (Client)_clientLocator.locateRelatedObject(
                        _importerContext, _jobTicket, _clientRel, authorStr);
            } else { // look for tech
                author = (Tech)_techLocator.locateRelatedObject(
                        _importerContext, _jobTicket, _techRel, authorStr);
            }
        }

        if (type != CLIENT) { // tech or hidden
            if (!MDSUtils.isEmptyOrNullString(timeStr)) {
                // "30" becomes 30 minutes; a non-numeric value such as "1.5" throws
                // NumberFormatException, not ImporterException.
                billingMinutes = Integer.valueOf(timeStr);
            }
            // Also called when rateStr is null, in which case it returns null instead of failing.
            billingRate = _billingRateForRateName(_billingRateArray, rateStr);
        }

        return new NoteInfo(date, author, type, billingMinutes, billingRate, noteStr);
    }

    /**
     * Maps the type attribute to TECH, CLIENT or HIDDEN ignoring case, so "Client" gives CLIENT;
     * any other non-blank word stops the import with a message listing the three choices.
     */
    private int _typeFromTypeStr(String typeStr) throws ImporterException {
        int type;

        if (!MDSUtils.isEmptyOrNullString(typeStr)) {
            if (TECH_TYPE_STR.equalsIgnoreCase(typeStr)) {
                type = TECH;
            } else if (CLIENT_TYPE_STR.equalsIgnoreCase(typeStr)) {
                type = CLIENT;
            } else if (HIDDEN_TYPE_STR.equalsIgnoreCase(typeStr)) {
                type = HIDDEN;
            } else {
                throw new ImporterException(
                        "Ticket note has invalid 'type' attribute: " + typeStr
                        + ". Your choices are '" + CLIENT_TYPE_STR
                        + "', '" + TECH_TYPE_STR + "', or '"
                        + HIDDEN_TYPE_STR + "'.");
            }
        } else { // no 'type' value specified in the XML. hidden by default
            type = HIDDEN;
        }

        return type;
    }

    /**
     * Returns the <code>BillingRate</code> object whose {@link
     * BillingRate#rateName() <code>rateName</code>} corresponds to the
     * specified {@link String}. Compares name case-insensitively.
     *
     * @param billingRateArray An {@link NSArray} of {@link BillingRate}s in
     * which to search.
     * @param rateName A {@link String} whose corresponding {@link BillingRate}
     * object is being requested.
     * @throws ImporterException Thrown if <code>rateName</code> is not blank
     * and no {@link BillingRate} object is found with that rate name.
     * @return A {@link BillingRate} object corresponding to the specified
     * <code>rateName</code> if found.
     */
    private static BillingRate _billingRateForRateName(NSArray billingRateArray, String rateName)
            throws ImporterException {
        BillingRate matchingBillingRate = null;

        // A null array skips the search, so a non-blank name then fails below; the first rate
        // whose name matches wins.
        if ((billingRateArray != null) && !MDSUtils.isEmptyOrNullString(rateName)) {
            for (Enumeration brEnum = billingRateArray.objectEnumerator();
                 brEnum.hasMoreElements();) {
                BillingRate aBillingRate = (BillingRate)brEnum.nextElement();
                if (rateName.equalsIgnoreCase(aBillingRate.rateName())) {
                    matchingBillingRate = aBillingRate;
                    break;
                }
            }
        }

        if (!MDSUtils.isEmptyOrNullString(rateName) && (matchingBillingRate == null)) {
            throw new ImporterException("No Billing Rate found in database with name: '" + rateName
                    + "'. Check the '" + BILLING_RATE_ATTR_KEY + "' attribute of your ticket note.");
        }

        return matchingBillingRate;
    }

    /**
     * (?s) lets dots cross line breaks and (?i) makes tag and attribute names match in any case;
     * these static fields are set when the class loads, before any method can use them.
     */
    private static Pattern _noteTagPattern = Pattern.compile(
            "(?s)(?i).*?(<\\s*note.*?>.*?<\\s*/\\s*note\\s*>).*?");
    private static Pattern _datePattern = Pattern.compile(
            "(?s)(?i).*?date\\s*=\\s*\"(.*?)\".*?");
    private static Pattern _authorPattern = Pattern.compile(
            "(?s)(?i).*?author\\s*=\\s*\"(.*?)\".*?");
    private static Pattern _typePattern = Pattern.compile(
            "(?s)(?i).*?type\\s*=\\s*\"(.*?)\".*?");
    private static Pattern _timePattern = Pattern.compile(
            "(?s)(?i).*?time\\s*=\\s*\"(.*?)\".*?");
    private static Pattern _ratePattern = Pattern.compile(
            "(?s)(?i).*?rate\\s*=\\s*\"(.*?)\".*?");
    private static Pattern _notePattern = Pattern.compile(
            "(?s)(?i)<\\s*note.*?>(.*?)<\\s*/\\s*note\\s*>");

    /**
     * Separates tags with a carriage return, adding none after the last, and passes the joined
     * text to TSVFormatter; an empty array formats an empty string.
     */
    public static String ticketNotesToTSVFormattedXmlString(NSArray ticketNotes,
                                                            NSTimestampFormatter timeFormatter) {
        String xmlString = "";

        for (Enumeration ticketNotesEnum = ticketNotes.objectEnumerator(); ticketNotesEnum.hasMoreElements();) {
            TicketNote aTicketNote = (TicketNote)ticketNotesEnum.nextElement();
            xmlString += ticketNoteToXmlString(aTicketNote, timeFormatter) + (ticketNotesEnum.hasMoreElements() ? "\r" : "");
        }
        return new TSVFormatter().format(xmlString);
    }

    /**
     * The note text sits between the opening tag and a closing tag, the span _notePattern reads
     * back as the body.
     */
    public static String ticketNoteToXmlString(TicketNote note, NSTimestampFormatter timeFormatter) {
        return _openingXmlTagForTicketNote(note, timeFormatter) + note.noteText() + "</note>";
    }

    /**
     * Produces a tag such as <note date="…" author="…" type="tech" time="30" rate="">. Missing
     * values are written as empty strings, which import treats as absent.
     */
    private static String _openingXmlTagForTicketNote(TicketNote note, NSTimestampFormatter timeFormatter) {
        String typeStr;

        // A tech note is written as hidden or tech depending on its hidden flag; any other note is
        // written as client, giving the three words import accepts.
        if (note.isTechNote()) {
            if (note.isHidden()) {
                typeStr = HIDDEN_TYPE_STR;
            } else {
                typeStr = TECH_TYPE_STR;
            }
        } else {
            typeStr = CLIENT_TYPE_STR;
        }
        String xmlString = "<note";

        xmlString += " " + DATE_ATTR_KEY + "=\""
                + (note.date() == null ? "" : timeFormatter.format(note.date()))
                + "\"";
        xmlString += " " + AUTHOR_ATTR_KEY + "=\""
                + (note.creatorObject() == null ? "" : ((HelpdeskUser)note.creatorObject()).loginId())
                + "\"";
        xmlString += " " + TYPE_ATTR_KEY + "=\"" + typeStr + "\"";
        // Client notes get no time or rate attributes, and import ignores both for client notes
        // anyway.
        if (note.isTechNote()) {
            xmlString += " " + BILLING_MINUTES_ATTR_KEY + "=\""
                    + _emptyStringIfNull((TechNote)note, "billingMinutes") + "\"";
            xmlString += " " + BILLING_RATE_ATTR_KEY + "=\""
                    + _emptyStringIfNull((TechNote)note, "billingRate.rateName") + "\"";
        }
        xmlString += '>';

        return xmlString;
    }

    /**
     * Reads the value at the key path and returns its string form, or an empty string when the
     * object or the value is null.
     */
    private static String _emptyStringIfNull(EOEnterpriseObject object, String keyPath) {
        if (object == null) {
            return "";
        }
        Object valueForKey = object.valueForKeyPath(keyPath);
        if (valueForKey == null) {
            valueForKey = "";
        }
        return valueForKey.toString();
    }
}
