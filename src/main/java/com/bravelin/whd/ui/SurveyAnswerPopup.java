/*
 * Drives a pop-up list for a survey question. Its values are the option indices 0 to n-1, and each
 * index is shown as the option string at that position. The current choice is the response's
 * selection, read as an Integer index. The values list is built lazily and thrown away at the
 * start of takeValuesFromRequest, so it is rebuilt from the options after each form submit. Failed
 * label lookups give an empty string and a log warning rather than an exception.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class SurveyAnswerPopup extends SurveyAnswer {

    private NSMutableArray _answerOptionsValues;

    public Integer anAnswerOptionValue;

    public SurveyAnswerPopup( WOContext context ) {
        super( context );
    }
    
    public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
        // Clearing the cache first lets answerOptionsValues() rebuild from the current options
        // array when the form is processed.
        _answerOptionsValues = null;
        super.takeValuesFromRequest( aRequest, aContext );
    }

    public NSMutableArray answerOptionsValues() {
        if( _answerOptionsValues == null ) {
            _answerOptionsValues = new NSMutableArray();

            NSArray answerOptionsArray = answerOptionsArray();
            // A null options array leaves the list empty, so the pop-up has no entries.
            if( answerOptionsArray != null ) {
                for( int i = 0; i < answerOptionsArray.count(); i++ ) {
                    // For example, three options give the values [0, 1, 2].
                    _answerOptionsValues.addObject( new Integer( i ) );
                }
            }
        }
        return _answerOptionsValues;
    }

    public String answerOptionStringForValue( Integer value ) {

        String answerOptionString = "";

        // Any failure, such as a null index that cannot unbox, an out-of-range index or a
        // non-String option, is caught, so the label falls back to "".
        try {

            answerOptionString = (String) answerOptionsArray().objectAtIndex( value );

        } catch( Exception e ) {

            _logger.warn("Unable to get string representation of answer option for index " + value + " due to the following error: " + e );

        }

        return answerOptionString;

    }

    public String answerOptionStringForOptionValue() {

        return answerOptionStringForValue( anAnswerOptionValue );

    }

    public String answerOptionStringForSelectedValue() {

        // When nothing is selected, the null selection reaches the lookup and yields "".
        return answerOptionStringForValue( (Integer) aSurveyQuestionResponse.selection() );

    }

}
