/*
 * A direct action whose default action returns a new LoggerLevelsPage, so the logger settings have
 * a URL that needs no existing page.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

public class Loggers extends WODirectAction {
    public Loggers(WORequest aRequest) { super(aRequest); }

    public WOActionResults defaultAction() {
        return pageWithName("LoggerLevelsPage");
    }
}
