/*
 * Page component for editing date and time preferences. The constructor loads every DateFormat
 * record through the session's editing context, and a fixed list of month counts from 1 to 12 is
 * offered as choices. saveChanges puts the default business zone's start and end times in order,
 * commits the editing context, and then stores the preference on the session.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.foundation.NSArray;

public class DateAndTime extends LoginPref {

    public DateAndTime (WOContext c) {
        super(c);
        // The fetch runs once, when the component is built, so DateFormat rows added later appear
        // only on a new instance.
        dateFormatList = EOUtilities.objectsForEntityNamed(((Session)session()).defaultEditingContext(), "DateFormat");
    }

    public NSArray dateFormatList;  


    public NSArray numberOfMonthsArray = new NSArray( new Integer[] {
        new Integer( 1), new Integer( 2), new Integer( 3), new Integer( 4), 
        new Integer( 5), new Integer( 6), new Integer( 7), new Integer( 8), 
        new Integer( 9), new Integer( 10), new Integer( 11), new Integer( 12) });

    public Integer aNumberOfMonths;

    public WOComponent saveChanges() 
    {
        try {
            // check business hours to make sure they make sense
            
            Number bizStartTime = aPreference.defaultBusinessZone().bizStartTime();
            Number bizEndTime = aPreference.defaultBusinessZone().bizEndTime();
            // Reversed hours are swapped. For example, a start of 1020 and an end of 480 become a
            // start of 480 and an end of 1020.
            if (bizStartTime.intValue() > bizEndTime.intValue()) {
                // swap them
                Number temp = bizEndTime;
                aPreference.defaultBusinessZone().setBizEndTime(bizStartTime);
                aPreference.defaultBusinessZone().setBizStartTime(temp);
            } else if (bizStartTime.intValue() == bizEndTime.intValue()) {
                // make them cover the full 24 hrs
                aPreference.defaultBusinessZone().setBizStartTime(new Integer(0));
                // Equal times would give an empty window, so a pair such as 540 and 540 becomes 0
                // and 1440, the whole day in minutes.
                aPreference.defaultBusinessZone().setBizEndTime(new Integer(1440));
            }
        
          
            // Saving after the corrections means only the ordered hours are stored.
            ec().saveChanges();
        } catch (Exception ex) {
            _logger.error("ERROR while saving preferences: " + ex, ex);
            this.dialogMessage.displayErrorMessage("There was a problem saving the preferences: " + ex);
            // Returning null keeps the same page shown, and the session preference is left
            // unchanged when the save fails.
            return null;
        }
        ((Session)session()).setAPreference(aPreference);
        this.dialogMessage.displayInfoMessage("Preferences were saved successfully.");
        return null;
    }

}
