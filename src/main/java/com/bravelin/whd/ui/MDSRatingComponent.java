package com.bravelin.whd.ui;

import com.bravelin.util.CookieListHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSNumberFormatter;

import org.apache.log4j.Logger;

/**
 * Component to perform rating of various item types (tickets, articles, etc.)
 */
public class MDSRatingComponent extends WOComponent
{
    /**
     * The logger is keyed to this class.
     */
    private static Logger _logger = LoggerUtils.getLogger(MDSRatingComponent.class);

    //////////////////////////////////////////////  Constants  ///////////////////////////////////////////////

    // Location of the rating icons, named rating00.gif through rating10.gif
    public static final String RATING_ICON_CONTEXT = "/helpdesk/ratings/stars/";
    /**
     * Eleven icons cover 0..10, so the rating is drawn in half-star steps out of MAX_RATING 5.
     */
    public static final int NUM_RATING_ICONS = 11;
    public static final int MAX_RATING = 5;

    //////////////////////////////////////////// Instance Variables ////////////////////////////////////////

    private Integer _numVotes  = null;  // Max score is _numVote_*_MAX_RATING_
    private Integer _points  = null;
    private Boolean _canEdit = null;

    ///////////////////////////////////////// Construction/Initialization  /////////////////////////////////

    public MDSRatingComponent(WOContext aContext)
        {
        super(aContext);
        }
    public boolean synchronizesVariablesWithBindings()
        {return false;}

    ///////////////////////////////////// Convenience Record Class  ////////////////////////////////////////

    public static class RatingOption
    {
        /** Holds value of property label. */
        public String label;

        /** Holds value of property rating. */
        public Integer rating;

        /** Creates an option with the given label and rating. */
        public RatingOption(String label, Integer rating)
            {
            this.label = label;
            this.rating = rating;
            }
        public static NSArray options()
            {
            // One option per rating from 1 to MAX_RATING. Each label is that many HTML bullet
            // entities.
            return new NSArray (new Object [] {
                new RatingOption("&#8226;",new Integer(1)),
                new RatingOption("&#8226;&#8226;",new Integer(2)),
                new RatingOption("&#8226;&#8226;&#8226;",new Integer(3)),
                new RatingOption("&#8226;&#8226;&#8226;&#8226;",new Integer(4)),
                new RatingOption("&#8226;&#8226;&#8226;&#8226;&#8226;",new Integer(5)) });
        }
    }

    ////////////////////////////////////////////////  Bindings  ///////////////////////////////////////////

    public RatingOption aRatingOption, selectedRatingOption;
    private Boolean _voteHasAlreadyBeenMade;
    /**
     * Set by addRating and consumed once by the next appendToResponse.
     */
    public  boolean _needToSaveCookie;

    //////////////////////////////////////////  Overriden Methods  /////////////////////////////////////////

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext)
        {
        // Per-request copies are cleared. The accessors re-read the bindings anyway.
        _numVotes  = null;
        _points  = null;
        _canEdit = null;

        super.takeValuesFromRequest(aRequest, aContext);
        }

    public void appendToResponse (WOResponse aResponse, WOContext aContext)
        {
        // Cleared before each render so the cookie list is checked again, including an item id
        // that addRating added in this cycle.
        _voteHasAlreadyBeenMade = null;

        // The cookie is written only on the response that follows a vote, and only once, because
        // the flag is reset below.
        if (_needToSaveCookie)
            {
            _logger.debug("In MDSRatingComponent.appendToResponse(). Writing cookie...");

            // The cookie recorded in addRating() is written to the next response.
            CookieListHandler cookieListHandler = (CookieListHandler) valueForBinding("cookieListHandler");

            if (cookieListHandler != null) cookieListHandler.writeCookieToMessage(aResponse);

            _needToSaveCookie = false;
            }
        super.appendToResponse(aResponse, aContext);
        }

    ///////////////////////////////////  Accessor and Helper Methods  /////////////////////////////////////

    /**
     * Method to determine whether user has already rated this item.
     * @return true if user has already rated this item, false otherwise.
     */
    public Boolean voteHasAlreadyBeenMade()
        {
        if (_voteHasAlreadyBeenMade == null)
            {
            _logger.debug("In MDSRatingComponent.voteHasAlreadyBeenMade()...");

            boolean voteHasBeenMade = false;

            // Retrieve cookie object
            CookieListHandler cookieListHandler = (CookieListHandler) valueForBinding("cookieListHandler");

            // Make sure the binding is set, then check the cookie for the item id...
            if (cookieListHandler != null)
                {
                Object itemId = valueForBinding("itemId");
                if (itemId != null) voteHasBeenMade = cookieListHandler.containsValue(itemId);
                }

            _voteHasAlreadyBeenMade = new Boolean (voteHasBeenMade);
            }
        return _voteHasAlreadyBeenMade;
        }

    public String src() 
        {
        // Example: 17 points over 4 votes normalizes to 17/20 = 0.85. Then 10 * 0.85 = 8.5 rounds
        // to 9, and the "00" pattern pads it to "rating09.gif".
        int iconNumber = (int) Math.round ((NUM_RATING_ICONS - 1)*normalizedRating());
        return RATING_ICON_CONTEXT + "rating" + new NSNumberFormatter("00").format (new Integer(iconNumber)) + ".gif";
        }

    public Integer numVotes()
        {
        // Re-read from the binding on every call; a null binding counts as 0 votes.
        _numVotes = (Integer) valueForBinding("numVotes");

        if (_numVotes == null) _numVotes = new Integer(0);

        return _numVotes;
        }

    public Integer points()
        {
        _points = (Integer) valueForBinding("points");

        if (_points == null) _points = new Integer(0);

        return _points;
        }

    /**
     * A vote already recorded in the cookie always makes this false, whatever canEdit is bound to.
     * An unset canEdit also means false.
     */
    public Boolean canEdit()
        {
        // The set canEdit value is used only if the user has not already made a vote...
        if (Boolean.TRUE.equals(voteHasAlreadyBeenMade())) _canEdit = new Boolean(false);
        else
            {
            // Otherwise return the canEdit binding value if set...
            _canEdit = (Boolean) valueForBinding("canEdit");
            // and false if not set...
            if (_canEdit == null) _canEdit = new Boolean(false);
            }
        return _canEdit;
        }

    private double normalizedRating()
        {
        double rating  = 0.;
        int    numVotes  = numVotes();
        int    points = points();

        // Zero votes leave the rating at 0 instead of dividing by zero. The result is the share of
        // the maximum possible points, 0 to 1 for votes of 1 to 5.
        if (numVotes > 0) rating  = (double) points / (MAX_RATING*numVotes);
        return rating;
        }

    public String ratingString()
        {
        // Scales back to the 0..5 scale, formatted to one decimal place.
        double rating  = MAX_RATING * normalizedRating();
        return new NSNumberFormatter("0.0").format (new Double(rating));
        }

    public String alt()
        {
        return "Rating: " + ratingString() + " (" + numVotes() + " votes)";
        }

    /**
     * Static list of options provided by inner class.
     * @return NSArray of RatingOption objects (label/rating pairs).
     */
    public NSArray ratingList()
        {
        return RatingOption.options();
        }

    ////////////////////////////////////////  Action Methods  /////////////////////////////////////////////

    /**
     * This method adds the rating selected by the user and then saves the
     * change to the database.
     */
    public WOComponent addRating()
        {
        _logger.debug("In MDSRatingComponent().addRating()...");

        if (selectedRatingOption != null)
            {
            // Increment the internal points value with the value from the
            // selected rating option, and set the value in the binding...
            _points = new Integer (points().intValue() + selectedRatingOption.rating.intValue());
            // Both counters reach the bindings before the saveChanges below, so one save stores
            // the new points and vote count together.
            setValueForBinding (_points, "points");

            // Increment the internal # of votes value, and set the value in the binding...
            _numVotes = new Integer(numVotes().intValue() + 1);
            setValueForBinding (_numVotes, "numVotes");

            // Save the changes...
            session().defaultEditingContext().saveChanges();

            // Retrieve cookie object
            CookieListHandler cookieListHandler = (CookieListHandler) valueForBinding("cookieListHandler");

            // Make sure the binding is set, then add the item id and mark the cookie for saving...
            if (cookieListHandler != null)
                {
                // If the handler or itemId is missing, the rating is still saved, but
                // voteHasAlreadyBeenMade stays false for this item.
                Object itemId = valueForBinding("itemId");
                _logger.debug("  itemId = " + itemId);
                if (itemId != null)
                    {
                    cookieListHandler.addValue(itemId);
                    _needToSaveCookie = true;
                    }
                }
            }
        // Clear out the value selection in the binding...
        selectedRatingOption = null;

        // Returning null keeps the current page.
        return null;
        }

    public String votesString()
        {
        String votesString;
        // Exactly one vote uses the singular label; zero and several use the plural. The session
        // is cast to Session to reach translationDict.
        if ( numVotes().intValue()== 1)
            {
            votesString = (String)((Session)session()).translationDict().objectForKey("lbl.voteSingular");
            }
        else
            {
            votesString = (String)((Session)session()).translationDict().objectForKey("lbl.votePlural");
            }
        return votesString;
        }

    /**
     * Conditional placeholder for voting <table> formatting format.
     */
    public boolean wideFormat()
        {
        Boolean wideFormat = ((Boolean) valueForBinding("wideFormat"));

        if (wideFormat == null)
            {
            wideFormat = new Boolean(false);
            }
        return wideFormat.booleanValue();
        }

    /**
     * Resets the points and numVotes bindings to 0, saves the change, and refaults all
     * objects in the default editing context so they pick up the new values.
     */
    public WOComponent clearRatings()
        {
        setValueForBinding(new Integer(0),"points");
        setValueForBinding(new Integer(0),"numVotes");
        session().defaultEditingContext().saveChanges();
        // Refaulting after the save makes every object in the default editing context reload from
        // the store.
        session().defaultEditingContext().refaultAllObjects();

        return null;
        }
}
