/*
 * Renders a job ticket's notes as table rows, reading the ticket, edit flags, the note being
 * edited and a hidden-note count from its bindings. On each render, appendToResponse clears the
 * per-render caches, picks the column layout from the ticket's location and makes a fresh row
 * color generator. The template then iterates the notes through aNote, and isNoteBeingEdited
 * compares each one with the bound note. The add-note button and the bottom row are derived from
 * the cached edit flags, and newNote hands back whatever the newNoteAction binding yields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.TicketNote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSDictionary;

/**
 * Description of the ClientNoteList component.
 *
 * ClientNoteList displays the Client Notes for the job ticket.
 *
 */
public class ClientNoteList extends WOComponent {

    //***** Define binding keys.
    private static final String _NEW_NOTE_ACTION_KEY = "newNoteAction";
    private static final String _NUMBER_OF_NOTES_NOT_SHOWN = "numberOfNotesNotShown";
    private static final String _EDIT_MODE_KEY = "editMode";
    private static final String _EDIT_NOTE_KEY = "editNote";
    private static final String _JOB_TICKET_KEY = "aJobTicket";
    private static final String _NOTE_BEING_EDITED = "noteBeingEdited";

    //***** Define public wod variables.
    public int colspan;
    public boolean showNoteTime;

    /**
     * Standard WOComponent constructor.
     */
    public ClientNoteList(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    //***** Override to clear our cached (on demand) values.
    public void appendToResponse(WOResponse response, WOContext context) {

        // Reset cached values.
        _translationDict = null;
        // Cleared here so that each render rereads its bindings instead of keeping values from the
        // previous request.
        _numberOfNotesNotShown = null;
        _editMode = null;
        _editNote = null;

        // Adjust displayed columns if we should show the Note Times.
        if (aJobTicket().location() != null && new Integer(1).equals(aJobTicket().location().noteTimeVisible())) {
            // The time column adds one: a noteTimeVisible of 1 gives 4 columns, while a null
            // location or any other value gives 3.
            colspan = 4;
            showNoteTime = true;
        } else {
            colspan = 3;
            showNoteTime = false;
        }

        rowColorGenerator = new RowColorGenerator("shadedWithBorder","whiteWithBorder");

        // Allow normal response processing:
        super.appendToResponse(response, context);
    }

    public boolean isNoteBeingEdited() {
        TicketNote noteBeingEdited = noteBeingEdited();
        // Identity test, true only for the same object instance, so a null binding marks no row as
        // being edited.
        return (noteBeingEdited != null && aNote == noteBeingEdited);
    }

    private Integer _numberOfNotesNotShown = null;
    public Integer numberOfNotesNotShown() {
        if (_numberOfNotesNotShown == null) _numberOfNotesNotShown = (Integer)valueForBinding(_NUMBER_OF_NOTES_NOT_SHOWN);
        return _numberOfNotesNotShown;
    }

    private Boolean _editMode = null;
    public boolean editMode() {
        // A missing or non-Boolean binding counts as false.
        if (_editMode == null) _editMode = new Boolean(Boolean.TRUE.equals(valueForBinding(_EDIT_MODE_KEY)));
        return _editMode.booleanValue();
    }

    private Boolean _editNote = null;
    public boolean editNote() {
        if (_editNote == null) _editNote = new Boolean(Boolean.TRUE.equals(valueForBinding(_EDIT_NOTE_KEY)));
        return _editNote.booleanValue();
    }

    public JobTicket aJobTicket() {
        return (JobTicket)valueForBinding(_JOB_TICKET_KEY);
    }

    public RowColorGenerator rowColorGenerator;
    public TicketNote aNote;
    public TicketNote noteBeingEdited() {
        return (TicketNote)valueForBinding(_NOTE_BEING_EDITED);
    }

    private NSDictionary _translationDict;
    public NSDictionary translationDict() {
        if (_translationDict == null) _translationDict = ((Session)session()).translationDict();
        return _translationDict;
    }

    public boolean showAddNoteButton() {
        // True in edit mode only while no note is open for editing.
        return (editMode() && !editNote());
    }

    public boolean bottomRowVisible() {
        // Shown when a hidden-note count is bound, even a count of 0, or when the add button
        // shows.
        return (numberOfNotesNotShown() != null) || showAddNoteButton();
    }

    public WOComponent newNote() {
        return (WOComponent)valueForBinding(_NEW_NOTE_ACTION_KEY);
    }
}
