/*
 * Ties one check box per answer option to a survey question response. The box for an option is
 * ticked when that option's index appears in the response's list of checked indices, and setting
 * it adds or removes that index. The list is read lazily once and kept until the next
 * appendToResponse clears it, so each render starts from the response's current data.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

public class SurveyAnswerCheckBox extends SurveyAnswer {

    private NSArray _individualCheckBoxResponses;

    public SurveyAnswerCheckBox(WOContext context) {
        super(context);
    }

    public void appendToResponse( WOResponse aResponse, WOContext aContext ) {
        // Dropping the cached list before rendering makes checked() read indices changed by the
        // earlier takeValuesFromRequest, not a stale copy.
        _individualCheckBoxResponses = null;
        super.appendToResponse( aResponse, aContext );
    }

    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
        super.takeValuesFromRequest( aRequest, aContext );
    }

    public NSArray individualCheckBoxResponses() {
        if( _individualCheckBoxResponses == null ) {
            _individualCheckBoxResponses = aSurveyQuestionResponse.individualCheckBoxResponses();
        }
        return _individualCheckBoxResponses;
    }

    public boolean checked() {
        // For example, if the response holds indices 0 and 2, the box for index 2 shows ticked and
        // the box for index 1 does not.
        return individualCheckBoxResponses().containsObject( answerOptionsArrayIndex );
    }

    public void setChecked( boolean checked ) {
        _logger.debug( "Setting checked to " + checked );
        if( checked ) {
            aSurveyQuestionResponse.addToCheckBoxResponses( answerOptionsArrayIndex );
        } else {
            aSurveyQuestionResponse.removeFromCheckBoxResponses( answerOptionsArrayIndex );
        }
    }
}
