/*
 * Defines how spreadsheet rows become JobTicket objects. The constructor assembles the column
 * list, including custom-field columns and a Delete column, and wraps it in an Importer for the
 * JobTicket entity, which callers fetch through importer(). Most columns map straight onto ticket
 * attributes or relationships. The rest are handled by post processors that receive the ticket and
 * the row's cached values. Those processors set the due-date override flag, copy the room name
 * onto the ticket, default a missing status from the preference, and turn the Job Time and Tech
 * Note columns into a TechNote.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.Importer;
import com.bravelin.util.importer.ImporterAttribute;
import com.bravelin.util.importer.ImporterColumn;
import com.bravelin.util.importer.ImporterColumnPostProcessor;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.util.importer.ImporterUtils;
import com.bravelin.util.importer.IntegerParser;
import com.bravelin.util.importer.StringParser;
import com.bravelin.whd.CustomField;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Room;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

public class TicketImporter extends ClientSyncingHelpDeskImporter {
    
    // Instance Variables
    private Importer _importer;
    
    /**
     * Shared by the Job Time column definition and the tech note post processor, which looks up
     * the row's parsed job time under this same name.
     */
    private static String _jobTimeColumnName = "Job Time";

    // Constructors
    public TicketImporter(Preference aPreference, Tech currentTech) {
        super(aPreference, "clientReporter", false);

        // The Open, Due and Close Date columns are parsed with the preference's date format.
        DateParser dateParser = new DateParser(preference().dateFormatter());

        // Columns whose target key is null (Room, Job Time and Tech Note) are not written to the
        // ticket directly. Post processors reach their parsed values through the record cache by
        // column name.
        NSMutableArray cols = new NSMutableArray(new ImporterColumn[] {
          new ImporterAttribute(      "Ticket Number", false, true,  true,  IntegerParser.instance, "jobTicketId"),
          new ImporterAttribute(           "Open Date", true,  false, false, dateParser,             "reportDate"),
          new ImporterAttribute(            "Due Date", false, false, false, dateParser,             "dueDateOverride", _dueDatePostProcessor),
          new ImporterAttribute(          "Close Date", false, false, false, dateParser,             "closeDate"),
          new ImporterRelationship(      "Status Type", false,            StringParser.instance,    "statustype",        "StatusType",   "statusTypeName",       null, HelpDeskImportUtils.statusTypeInitializer,    _statusTypePostProcessor),
          clientRelationship(),
          new ImporterRelationship(          "Location", false,            StringParser.instance,    "location",          "Location",     "locationName",         null, HelpDeskImportUtils.locationInitializer),
          new ImporterRelationship(              "Room", false,            StringParser.instance,    null,                "Room",         "roomName",             new HelpDeskImportUtils.RoomInLocationLocator(), null,                              _roomPostProcessor),
          new ImporterRelationship(        "Department", false,            StringParser.instance,    "department",        "Department",   "name",                 null, null),
          new ImporterRelationship("Problem Type (semicolon delimited)",   true, StringParser.instance,    "problemtype",       "ProblemType",  "problemTypeName", new HelpDeskImportUtils.ProblemTypeLocator(currentTech), null),
          new ImporterRelationship(        "Priority Type", false,         StringParser.instance,    "prioritytype",      "PriorityType", "priorityTypeName", null, HelpDeskImportUtils.priorityTypeInitializer),
          new ImporterAttribute(                "Subject", false, false, false, StringParser.instance, "subject"),
          new ImporterAttribute(        "Problem Report",  true,  false, false, StringParser.instance, "questionText"),
          new ImporterRelationship(      "Tech User Name", false,          StringParser.instance,    "clientTech",        "Tech",         "userName",             new EOLocator.MandatoryExistenceLocator(), null),
          new ImporterAttribute(         _jobTimeColumnName, false, false, false, IntegerParser.instance, null),
          new ImporterAttribute(                "Tech Note", false, false, false, StringParser.instance, null, _techNotePostProcessor)
        });

        // Custom field columns for the ticket type follow the fixed columns.
        cols.addObjectsFromArray(CustomFieldImporterUtils.customFieldImporterColumnsForPreferenceAndType(aPreference, CustomField.TICKET_TYPE));

        // Only show the 'Delete' column to administrators
        cols.addObject(HelpDeskImportUtils.deleteColumnForObjectLabeledByAttribute("jobTicketId", currentTech.isAdmin()));

        ImporterColumn[] colArray = ImporterUtils.importerColumnArrayFromNSArray(cols);
        
        _importer = new Importer("JobTicket", colArray);
        
        // Registers the distant-past date from MDSDatabaseUtils as the dummy value for the
        // non-null reportDate attribute.
        _importer.setDummyValuesForNonNullAttributes(new NSDictionary(MDSDatabaseUtils.dbSafeDistantPast(), "reportDate"));        
    }
    
    public Importer importer() {
        return _importer;
    }
    
    public String templateFilename() { return "ticket_import_template"; }

    /**
     * Static because it needs only the ticket. The override flag is true exactly when the Due Date
     * column yielded a date.
     */
    private static ImporterColumnPostProcessor _dueDatePostProcessor = new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException
        {
            JobTicket aTicket = (JobTicket)baseObject;
            aTicket.setUseDueDateOverride((aTicket.dueDateOverride() == null) ? false : true);
        }
    };
    
    /**
     * The Room relationship has no key on the ticket, so the located Room's name is stored as a
     * string. With no room, the field is set to an empty string rather than left as it was.
     */
    private ImporterColumnPostProcessor _roomPostProcessor = new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException
        {
            JobTicket aTicket = (JobTicket)baseObject;
            
            Room aRoom = (Room)context.recordCacheObjectForKey("Room");
            if (aRoom == null) {
                aTicket.setRoom("");
            } else {
                aTicket.setRoom(aRoom.roomName());
            }
        }
    };
    
    /**
     * An instance field, not static, because the default statuses come from this importer's
     * preference().
     */
    private ImporterColumnPostProcessor _statusTypePostProcessor = new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException
        {
            JobTicket aTicket = (JobTicket)baseObject;

            // If no Status Type explicitly set then pick a reasonable default
            if (aTicket.statustype() == null) {
                if (aTicket.closeDate() != null) {
                    // If the ticket is closed (i.e. has been given a Close Date), default to the preference for the closed ticket status type.
                    aTicket.setStatustype(preference().statusTypeClosed());
                } else {
                    // If the ticket is not closed, default to the preference for the open ticket status type.
                    aTicket.setStatustype(preference().statusTypeOpen());
                }                
            }
        }
    };
    
    /**
     * Handles three cases. A non-empty note becomes a TechNote with the job time, or 0 minutes if
     * there is none. A blank note with a job time becomes an "Imported Work Time" note; for
     * example, Job Time 45 gives 45 billing minutes. With neither value, no note is created.
     */
    private static ImporterColumnPostProcessor _techNotePostProcessor = new ImporterColumnPostProcessor() {
        public void postProcess(ImporterContext context, EOEnterpriseObject baseObject, ImporterColumn col) throws ImporterException {
            JobTicket aTicket = (JobTicket)baseObject;
            
            // The note is read under this column's own name and the time under the Job Time column
            // name, both from the same row's cache.
            String techNote = (String)context.recordCacheObjectForKey(col.name);
            Integer jobTime = (Integer)context.recordCacheObjectForKey(_jobTimeColumnName);
            
            if (!MDSUtils.isEmptyOrNullString(techNote)) {
                Integer time = (jobTime != null) ? jobTime : new Integer(0);
                _setTicketTechNote(aTicket, techNote, time);
            } else if (jobTime != null) {
                // If there wasn't a tech note, make a generic tech note with the job time.
                _setTicketTechNote(aTicket, "Imported Work Time", jobTime);
            }
        }
        
        // The guard repeats the caller's check, so an empty note never creates a TechNote.
        private void _setTicketTechNote(JobTicket aTicket, String note, Integer billingMinutes) {
            if (MDSUtils.isEmptyOrNullString(note)) {
                return;
            }

            EOEditingContext ec = aTicket.editingContext();
        
            TechNote aTechNote = new TechNote();
            // Inserted into the ticket's editing context before it is related, since EOF
            // relationships need both objects in the same context.
            ec.insertObject(aTechNote);
        
            // Links both sides, so the ticket's side of the relationship holds the new note as
            // well as the note pointing to the ticket.
            aTechNote.addObjectToBothSidesOfRelationshipWithKey(aTicket, "jobticket");
            // Copies the ticket's current tech and report date onto the note.
            aTechNote.setClientTech(aTicket.clientTech());
            aTechNote.setDate(aTicket.reportDate());
            aTechNote.setBillingMinutes(billingMinutes);
            aTechNote.setHidden(new Integer(0));
            aTechNote.setNoteText(note);
        
            // Called last, once the note and its billing minutes are linked, so the ticket's job
            // time value is refreshed after the change.
            aTicket.updateJobTimeValue();        
        }
    };
}
