package com.bravelin.whd.ui;

import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketUpdateTechMessage;
import com.webobjects.appserver.WOContext;

public class PrintView extends TicketUpdateTechMessage
{

  /** Calls the superclass constructor, passing the context.
   ** @param	aContext WOContext for this component.
   **/
  public PrintView (WOContext aContext)
  {
    super(aContext);
  }

  /**
   * Uses the link-free note text, so FAQ notes in this view carry no links.
   */
  protected String faqFormattedTechNote(TechNote aNote)
  {
    return aNote.faqFormattedNoteTextWithoutLinks();
  }
}
