package com.bravelin.whd.ui;

import com.bravelin.whd.SurveyResponse;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Its only state is the surveyResponse it displays, assigned to the public field.
 */
public class SurveyPopup extends WOComponent {

    public SurveyResponse surveyResponse;
    
    /**
     * Creates a new Component with the specified context.
     *
     * @param context Context to be assigned to this
     * 		component. The context must not be null.
     **/
    public SurveyPopup(WOContext context) {
        super(context);
    }
}
