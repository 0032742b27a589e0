/*
 * Offers a choice of four answer types and maps each Integer code to its display label. A code is
 * used as an index into a parallel array of labels, so the int constants, the Integer list and the
 * label list must stay in the same order.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class AnswerTypeSelector extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(AnswerTypeSelector.class);
    /**
     * Each code is also a list index: 0 Text, 1 Multiple Choice, 2 Single Choice, 3 Popup Menu.
     */
    public static final int TEXT_INT = 0;
    public static final int CHECKBOX_INT = 1;
    public static final int RADIO_BUTTON_INT = 2;
    public static final int POPUP_INT = 3;

    public AnswerTypeSelector(WOContext context) {
        super(context);
    }

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public static final Integer TEXT = new Integer(TEXT_INT);
    public static final Integer CHECKBOX = new Integer(CHECKBOX_INT);
    public static final Integer RADIO_BUTTON = new Integer(RADIO_BUTTON_INT);
    public static final Integer POPUP = new Integer(POPUP_INT);

    private static NSArray _answerTypeDisplayStrings = new NSArray(new String[]{"Text", "Multiple Choice", "Single Choice", "Popup Menu"});

    /**
     * The order matches _answerTypeDisplayStrings, which lets displayStringForAnswerType index
     * directly by code.
     */
    private static NSArray _answerTypeList = new NSArray(new Integer[] {TEXT, CHECKBOX, RADIO_BUTTON, POPUP});

    public NSArray answerTypeList() {
        return _answerTypeList;
    }

    public String answerDisplayString() {
        return displayStringForAnswerType(anAnswerType);
    }

    /**
     * A null code maps to index 0, so it shows "Text". A code outside 0 to 3 makes objectAtIndex
     * throw.
     */
    public static String displayStringForAnswerType(Integer answerType) {
        return (String)_answerTypeDisplayStrings.objectAtIndex(answerType == null ? 0 : answerType.intValue());
    }

    /**
     * Row variable that the template sets while iterating answerTypeList; answerDisplayString
     * reads it.
     */
    public Integer anAnswerType;
}
