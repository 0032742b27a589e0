package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

/**
 * Page state for survey management. A DialogMessage always exists here, so a component bound to it
 * never receives null.
 */
public class SurveyManagerContainer extends WOComponent {

    public String message;
    public boolean showButton  = false;
    public boolean showMessage = false;
    public int messageType;
    public boolean defaultAction;
    public String selectedTabName;
    public int selectedTabIndex;

    /** Partially-typed dialog message object representing a message of various types (info, notification, error, etc.) to display to the user. */
    public DialogMessage dialogMessage = new DialogMessage();

    public SurveyManagerContainer(WOContext context) {
        super(context);
    }
}
