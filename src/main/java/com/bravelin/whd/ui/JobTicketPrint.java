/*
 * Renders one or more job tickets as a PDF through FOComponent, using the fonts folder from the
 * application properties. The page template sets the public fields as it iterates: aJobTicket for
 * the current ticket, aNote for the current note, and ticketDG for the set of tickets being
 * printed. The helper methods read those fields to build display text for the template.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Asset;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.bravelin.widgets.FOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSTimestampFormatter;

public class JobTicketPrint extends FOComponent {
	
	public JobTicket aJobTicket;
	public boolean useDepartments;
	public NSTimestampFormatter dateTime;
	public NSTimestamp currentDate = new NSTimestamp();
	public Tech currentTech;
	public HistoryEntry aHistoryEntry;
	public Asset aAsset;
	public WODisplayGroup ticketDG;
	public TicketNote aNote;

	public JobTicketPrint(WOContext context) {
		super(context, AppProperties.fontsFolder());
		// Sets the response to PDF. Fonts come from the folder handed to the superclass, so font
		// lookups depend on AppProperties.fontsFolder().
		setContentType("application/pdf");
	}
	
	public JobTicket aJobTicket() { return aJobTicket; }
	public void setAJobTicket(JobTicket newAJobTicket) { aJobTicket = newAJobTicket; }
	public WODisplayGroup ticketDG() { return ticketDG; }
	public void setTicketDG(WODisplayGroup newTicketDG) { ticketDG = newTicketDG; }
	public boolean useDepartments() { return useDepartments; }
	public void setUseDepartments(boolean newUseDepartments) { useDepartments = newUseDepartments; }
	public NSTimestampFormatter dateTime() { return dateTime; }
	public void setDateTime(NSTimestampFormatter newDateTime) { dateTime = newDateTime; }
	public void setCurrentTech(Tech newCurrentTech) { currentTech = newCurrentTech; }

	/**
	 * Returns the tech's full name, the group name and level, or both as "Name (Group Level)". For
	 * example, a tech "Ann Lee" in a group at level 2 gives "Ann Lee (Desktop Level 2)". With
	 * neither set it returns null.
	 */
	public String assignedTechOrGroup() {
		String assignedTechOrGroup = null;
		if (aJobTicket().clientTech() != null) {
			assignedTechOrGroup = aJobTicket().clientTech().fullName();
		}
		if (aJobTicket().techGroupLevel() != null) {
			if (assignedTechOrGroup == null) {
				assignedTechOrGroup = aJobTicket().techGroupLevel().techGroupNameAndLevel();
			} else {
				assignedTechOrGroup += " (" + aJobTicket().techGroupLevel().techGroupNameAndLevel() + ")";
			}
		}
		return assignedTechOrGroup;
	}

	/**
	 * A ClientNote yields its raw text and a TechNote yields its FAQ-formatted text without links.
	 * Any other note type, or a null aNote, yields null.
	 */
	public String aNoteText() {
		String text = null;
		if (aNote instanceof ClientNote) {
			text = aNote.noteText();
		} else if (aNote instanceof TechNote)  {
			text = ((TechNote)aNote).faqFormattedNoteTextWithoutLinks();
		}
		return text;
	}

	/**
	 * Compares the current ticket with the last displayed object so the template can treat the
	 * final ticket differently. ticketDG must be bound before this is called.
	 */
	public boolean isLastTicket() {
		return ticketDG.displayedObjects().lastObject().equals(aJobTicket());
	}
}
