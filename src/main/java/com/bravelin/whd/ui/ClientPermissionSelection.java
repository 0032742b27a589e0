/*
 * A WebObjects component that renders a permission choice among hide, view, edit and required and
 * reports the chosen value back through its "selection" binding. Binding sync is turned off, so
 * appendToResponse pulls the bindings by hand and derives the disabled flags that the template and
 * takeValuesFromRequest later read. Each instance takes a radio group name from a counter shared
 * by the class.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Permission;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * Usage:
<pre>
&lt;wo:ComponentName
    WOComponentName="ClientPermissionSelection"
    selection="$Integer"
    hideLabels="$Boolean"
    showLabelsOnly="$Boolean" /&gt;
</pre>
 */
public class ClientPermissionSelection extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(ClientPermissionSelection.class);
    
    public final Integer HIDE = Permission.HIDE;
    public final Integer VIEW = Permission.VIEW;
    public final Integer EDIT = Permission.EDIT;
    public final Integer REQUIRED = Permission.REQUIRED;
    
    public static int radioGroupNumber = 0;
    
    public Integer selection;
    public Boolean hideLabels;
    public Boolean showLabelsOnly;
    private boolean _editableDisabled;
    public boolean disabled;

    public ClientPermissionSelection(WOContext context) {
        super(context);
    }

    /**
     * Returning false stops automatic binding sync, so values are pulled in appendToResponse and
     * pushed in takeValuesFromRequest by hand.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        selection = (Integer)valueForBinding("selection");
        hideLabels = (Boolean)valueForBinding("hideLabels");
        showLabelsOnly = (Boolean)valueForBinding("showLabelsOnly");
        // A missing "required" binding counts as false; only a bound true sets this flag.
        _editableDisabled = valueForBinding("required") == null ? false : (((Boolean)valueForBinding("required")).booleanValue());
        Boolean enabled = (Boolean)valueForBinding("enabled");
        // A missing "enabled" binding leaves the control enabled.
        disabled = (enabled == null ? false : !enabled.booleanValue());
        super.appendToResponse(aResponse, aContext);
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        // disabled keeps the value set during the last appendToResponse, so that render must come
        // before this request phase.
        if (!disabled) {
    		super.takeValuesFromRequest(aRequest, aContext);
			// After super has handled the request, the current selection is written back to the
			// parent's binding.
			setValueForBinding(selection, "selection");
    	}
    }

    private String _radioGroupName = null;
    /**
     * The name is cached so each instance keeps one group name; the first instance built gets
     * clientPermission0, the next clientPermission1.
     */
    public String radioGroupName() {
        if (_radioGroupName == null) {
            _radioGroupName = "clientPermission"+ (radioGroupNumber++);
        }
        return _radioGroupName;
    }
    
    public String labelWidth() {
        if (showLabelsOnly != null && showLabelsOnly.booleanValue()) {
            return "25%";
        }
        return "";
    }
    
    public String labelClass() {
        if (showLabelsOnly != null && showLabelsOnly.booleanValue()) {
            return "inactiveHeader";
        }
        return "";
    }

    public boolean editableDisabled() {
        // A disabled control or a bound "required" of true both make this true.
        return (disabled || _editableDisabled);
    }

}
