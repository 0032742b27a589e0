/*
 * Shows one of two alternative blocks and lets client-side script switch between them, optionally
 * keeping the switched state in a form value held in inToggleModeStr. Each render clears the
 * cached name, persistence and mode, so they are re-read from the bindings and from
 * _inToggleModeStr. When the reset binding is true or persistence is off, the stored string is
 * also cleared, so inToggleMode yields false. The two style accessors then choose "block" or
 * "none" for each block from persistence and mode.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

public class JSToggleComponent extends WOComponent {
    protected static Logger _logger = LoggerUtils.getLogger(JSToggleComponent.class);

	public JSToggleComponent(WOContext context) {
		super(context);
	}

    public boolean synchronizesVariablesWithBindings() { return false; }
    
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _name = null;
        _isPersistent = null;
        _inToggleMode = null;
        if (isReset() || !isPersistent()) {_inToggleModeStr = null;}
        super.appendToResponse(aResponse, aContext);
    }
 
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }
    
	
	// Bindings

    public static final String _NAME_KEY = "name";
    public static final String _IS_PERSISTENT_KEY = "isPersistentIfInAForm";
    public static final String _RESET_KEY = "reset";

    // Accessors

    protected String _name = null;
    public String name() {
        if (_name == null) {_name = (String)valueForBinding(_NAME_KEY);}
        return _name;
    }

    protected Boolean _isPersistent = null;
    public boolean isPersistent() {
        if (_isPersistent == null) {
            // Only a binding that is exactly Boolean.TRUE enables persistence, and an absent
            // binding gives false.
            _isPersistent = new Boolean(Boolean.TRUE.equals((Boolean)valueForBinding(_IS_PERSISTENT_KEY)));
        }
        return _isPersistent.booleanValue();
    }

    public boolean isReset() { return Boolean.TRUE.equals(valueForBinding(_RESET_KEY));}

    public String _inToggleModeStr = null;
    public String inToggleModeStr() {
        if (_inToggleModeStr == null) {_inToggleModeStr = "false";}
        return _inToggleModeStr;
    }
    public void setInToggleModeStr(String value) { _inToggleModeStr = value;}
    
    public boolean jsAlreadyContainedInPage() {
        return context().response().contentString().indexOf(name() + "Visible") == -1;
    }
    
    public String initiallyVisibleStyle() {
        // When persistent and in toggle mode this gives "none" and initiallyNotVisibleStyle gives
        // "block". In every other case the two values are swapped.
        return (isPersistent() && inToggleMode()) ? "none" : "block";
    }
    
    public String initiallyNotVisibleStyle() {
        return (isPersistent() && inToggleMode()) ? "block" : "none";
    }
    
    protected Boolean _inToggleMode = null;
    public boolean inToggleMode() {
        // This reads the field directly, not the accessor, so only the string "true" turns toggle
        // mode on. Null or any other value means off.
        if (_inToggleMode == null) {_inToggleMode = new Boolean("true".equals(_inToggleModeStr));}
        return _inToggleMode.booleanValue();
    }
    
    public String inToggleModeId() { return name() + "InToggleMode";}

}
