/*
 * Shows one ticket note as a colored sticky note, reading the note and the short-description flag
 * from bindings and caching them until the next appendToResponse clears them. The color depends on
 * whether the note is a tech note and on its hidden and solution state. Formatting falls back to
 * the application's bbCodeFormatter when no formatter is bound.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import java.text.Format;

import org.apache.log4j.Logger;

public class TicketStickyNoteComponent extends WOComponent {
    
	private static final String _TICKET_NOTE = "ticketNote";
	private static final String _USE_SHORT_DESCRIPTION_KEY = "useShortDescription";
	private static final String _FORMATTER_KEY = "formatter";
	
    /** logging support */
    protected static Logger _logger = LoggerUtils.getLogger(TicketStickyNoteComponent.class);

	public TicketStickyNoteComponent(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    	_ticketNote = null;
    	_useShortDescription = null;
    	super.appendToResponse(aResponse, aContext);
    }
    
	private TicketNote _ticketNote = null;
	public TicketNote ticketNote() {
		if( _ticketNote == null ) {
			_ticketNote = (TicketNote) valueForBinding( _TICKET_NOTE );
		}
		return _ticketNote;
	}
    
	private Boolean _useShortDescription = null;
	public boolean useShortDescription() {
		if( _useShortDescription == null ) {
			_useShortDescription = (Boolean) valueForBinding( _USE_SHORT_DESCRIPTION_KEY );
		}
		// A null or unbound value reads as false.
		return Boolean.TRUE.equals(_useShortDescription);
	}
	
	/**
	 * Example: a visible TechNote with isSolution 1 gives green, and with isSolution null or 0
	 * gives blue; a hidden one gives gray whatever its solution value; a null note or one that is
	 * not a TechNote gives yellow.
	 */
	public String noteColor() {
		TicketNote ticketNote = ticketNote();
		String color;
		if( ticketNote != null && ticketNote() instanceof TechNote ) {
			TechNote techNote = (TechNote) ticketNote;
			if( techNote.isHidden() ) {//might be a duplicate, or auto-loaded
				color = "gray";
			} else if( new Integer(1).equals(techNote.isSolution()) ) {
				color = "green";
			} else {
				color = "blue";
			}
		} else {//might be a customer note
			color = "yellow";
		}
		return color;
	}
	
	public Format formatter() {
		// Looked up on every call and never cached.
		Format formatter = (Format) valueForBinding(_FORMATTER_KEY);
		if( formatter == null ) {
			formatter = (Format) WOApplication.application().valueForKey("bbCodeFormatter");
		}
		return formatter;
	}
        
}
