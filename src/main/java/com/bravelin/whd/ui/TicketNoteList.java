/*
 * Renders a ticket's notes with alternating row colors and edit links, reading the ticket, note
 * list, hidden-note count and edit flag from bindings. Each binding value is cached in a field on
 * first access, and every appendToResponse clears the caches, so one render reuses a single lookup
 * while the next render sees fresh values. The edit actions write the chosen note, or null for a
 * new note, back through aTicketNoteToEdit and then return whatever page the editTechNoteAction
 * binding yields.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TicketNote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class TicketNoteList extends WOComponent {
	
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TicketNoteList.class);
    
	private static final String _JOB_TICKET_KEY = "aJobTicket";
	private static final String _TICKET_NOTE_LIST = "ticketNoteList";
	private static final String _NUMBER_OF_NOTES_NOT_SHOWN = "numberOfNotesNotShown";
	private static final String _EDIT_MODE_KEY = "editMode";
	private static final String _A_TICKET_NOTE_TO_EDIT_KEY = "aTicketNoteToEdit";
	private static final String _EDIT_TECH_NOTE_ACTION_KEY = "editTechNoteAction";
	
	public TicketNoteList(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
    /**
     * Clearing the caches and resetting the row color generator before rendering keeps values and
     * alternating colors from carrying over from the previous request.
     */
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_aJobTicket = null;
    	_ticketNoteList = null;
    	_editMode = null;
    	_numberOfNotesNotShown = null;
    	rowColorGenerator.reset();
    	super.appendToResponse(aResponse, aContext);
    }
    
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
    	super.takeValuesFromRequest(aRequest, aContext);
    }
    
    
    
	private JobTicket _aJobTicket = null;
	public JobTicket aJobTicket() {
		if( _aJobTicket == null ) {
			_aJobTicket = (JobTicket) valueForBinding(_JOB_TICKET_KEY);
		}
		return _aJobTicket;
	}
	
	private NSArray _ticketNoteList = null;
	public NSArray ticketNoteList() {
		if( _ticketNoteList == null ) {
			_ticketNoteList = (NSArray) valueForBinding(_TICKET_NOTE_LIST);
		}
		return _ticketNoteList;
	}
	
	private Integer _numberOfNotesNotShown = null;
	public Integer numberOfNotesNotShown() {
		if( _numberOfNotesNotShown == null ) {
			_numberOfNotesNotShown = (Integer) valueForBinding(_NUMBER_OF_NOTES_NOT_SHOWN);
		}
		return _numberOfNotesNotShown;
	}
	
	private Boolean _editMode = null;
	/**
	 * The bound value is unboxed directly, so the editMode binding has to hold a Boolean.
	 */
	public boolean editMode() {
		if( _editMode == null ) {
			_editMode = (Boolean) valueForBinding(_EDIT_MODE_KEY);
		}
		return _editMode.booleanValue();
	}
	
	/**
	 * Captured once, when the component is built, from the session's current tech.
	 */
	public Tech currentTech = ((Session) session()).currentTech();
    public TicketNote aNote;
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    /**
     * True when the current tech may edit problems in general or when aNote is a tech note; aNote
     * must be set before this is called.
     */
    public boolean isNoteEditableByCurrentTech() {
    	return currentTech.allowTechProblemEditBoolean() || aNote.isTechNote();
    }
    
    public WOComponent newTechNote() {
    	setValueForBinding( null, _A_TICKET_NOTE_TO_EDIT_KEY );
		return (WOComponent) valueForBinding(_EDIT_TECH_NOTE_ACTION_KEY);
    }

	public WOComponent editTechNote() {
    	setValueForBinding( aNote, _A_TICKET_NOTE_TO_EDIT_KEY );
		return (WOComponent) valueForBinding(_EDIT_TECH_NOTE_ACTION_KEY);
    }

    public String editLinkMessage() {
    	return "Edit note #"+aNote.id();
    }
	
}
