/*
 * Builds the client-side call for a link that toggles one or more named elements listed in a
 * semicolon-delimited elementsToToggle binding. Each render drops the cached binding values and
 * generated strings, so they are rebuilt from the current bindings. When refreshIfNecessary is
 * true, the onclick and href call one combined function named after all the elements. Otherwise
 * they chain one toggle call per element. jsFunctionNeeded checks the response built so far, so
 * the combined function is emitted only where its name does not already appear.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import org.apache.log4j.Logger;

public class JSToggleLink extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(JSToggleLink.class);

	public JSToggleLink(WOContext context) {
		super(context);
	}

    public boolean synchronizesVariablesWithBindings() { return false; }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _elementsToToggle = null;
        _refreshIfNecessary = null;
        _toggleFunctions = null;
        _toggleAndRefreshIfNecessaryFunction = null;
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
	
	// Bindings

    public static final String _ELEMENTS_TO_TOGGLE_KEY = "elementsToToggle";
    public static final String _REFRESH_IF_NECESSARY_KEY = "refreshIfNecessary";

    // Accessors

    private String _elementsToToggle = null;
    public String elementsToToggle() {
        if (_elementsToToggle == null) {_elementsToToggle = (String)valueForBinding(_ELEMENTS_TO_TOGGLE_KEY);}
        return _elementsToToggle;
    }

    private Boolean _refreshIfNecessary = null;
    public boolean refreshIfNecessary() {
        if (_refreshIfNecessary == null) {
            // Only Boolean.TRUE turns this on, and a missing binding means false.
            _refreshIfNecessary = new Boolean(Boolean.TRUE.equals((Boolean)valueForBinding(_REFRESH_IF_NECESSARY_KEY)));
        }
        return _refreshIfNecessary.booleanValue();
    }

    private String _toggleFunctions = null;
    public String toggleFunctions() {
        if (_toggleFunctions == null) {
            String functionsToCall = "";
            // Each parsed value becomes one call, so values A and B give "toggleA();toggleB();".
            // No values give an empty string.
            NSArray functions = MDSUtils.parseValuesFromSemicolonDelimitedString(elementsToToggle(), false);
            for (int i=0; i<functions.count(); i++) {
                functionsToCall += "toggle" + (String)functions.objectAtIndex(i) + "();";
            }
            _toggleFunctions = functionsToCall;
        }
        return _toggleFunctions;
    }

    public String _toggleAndRefreshIfNecessaryFunction = null;
    public String toggleAndRefreshIfNecessaryFunction() {
        if (_toggleAndRefreshIfNecessaryFunction == null) {
            // Semicolons are removed rather than split on, so "A;B" gives
            // "toggleABAndRefreshIfNecessary".
            _toggleAndRefreshIfNecessaryFunction = "toggle" + elementsToToggle().replaceAll(";", "") + "AndRefreshIfNecessary";
        }
        return _toggleAndRefreshIfNecessaryFunction;
    }
    
    public String toggleFunctionOnclick() {
        if (refreshIfNecessary()) {return toggleAndRefreshIfNecessaryFunction() + "()";}
        else {return toggleFunctions();}
    }

    /**
     * This is the same call as toggleFunctionOnclick, prefixed with "javascript:" so it can serve
     * as a link target.
     */
    public String toggleFunctionHref() {
        if (refreshIfNecessary()) {return "javascript:" + toggleAndRefreshIfNecessaryFunction() + "()";}
        else {return "javascript:" + toggleFunctions();}
    }

    public boolean jsFunctionNeeded() {
        // The search covers only content already appended to the response, so position in the
        // template decides whether an earlier copy of the function is found.
        return (refreshIfNecessary() && (context().response().contentString().indexOf(toggleAndRefreshIfNecessaryFunction()) == -1)) ? true : false;
    }

}
