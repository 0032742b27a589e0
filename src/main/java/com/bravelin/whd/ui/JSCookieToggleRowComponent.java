/*
 * Renders a row whose CSS display style depends on the requesting browser and whose id comes from
 * the cookieName binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class JSCookieToggleRowComponent extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(JSCookieToggleRowComponent.class);

    public JSCookieToggleRowComponent(WOContext context) {
        super(context);
    }
    
    public String rowDisplayType = "table-row";
    public MDSUtils.BrowserInfo browserInfo;

    /**
     * Returning false turns off automatic binding sync, so the cookieName binding is read only
     * through valueForBinding in cookieName.
     */
    @Override
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        // Browser info is recomputed on every render. IE requests switch the row style to "block"
        // before the template renders.
        browserInfo = MDSUtils.browserInfo(aContext.request());
        if (browserInfo.isIE) {rowDisplayType = "block";}
        super.appendToResponse(aResponse, aContext);
    }

    public static final String _COOKIE_NAME_KEY = "cookieName";
    private String _cookieName = null;
    public String cookieName() {
        if (_cookieName == null) {
            _cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
        }
        return _cookieName;
    }

    /**
     * A cookieName of "prefs" yields "prefsRow".
     */
    public String rowId() {
        return cookieName() + "Row";
    }
}
