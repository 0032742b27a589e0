/*
 * Note editor subcomponent that reads its note on demand from the aNoteToEdit binding and reports
 * whether the editor should treat that note as a tech note.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.TicketNote;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

public class TicketNoteEditor extends WOComponent {
	
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TicketNoteEditor.class);
    
	private static final String _NOTE_TO_EDIT_KEY = "aNoteToEdit";

	public TicketNoteEditor(WOContext context) {
        super(context);
    }

	/**
	 * Returning false turns off automatic binding sync, so each value is pulled through
	 * valueForBinding when it is needed.
	 */
	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public boolean isTechNote() {
		TicketNote aNoteToEdit = (TicketNote) valueForBinding(_NOTE_TO_EDIT_KEY);
		//Make tech notes the default when no note is bound
		boolean isTechNote = false;
		if( aNoteToEdit == null || aNoteToEdit.isTechNote() )
			isTechNote = true;
		return isTechNote;
	}
	
}
