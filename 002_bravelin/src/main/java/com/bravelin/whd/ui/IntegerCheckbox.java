/*
 * A checkbox component that exposes a boolean checked state as Integer 1/0 or as a Boolean,
 * optionally inverted by negate. lateBinding moves the uptake of form values from
 * takeValuesFromRequest to invokeAction.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

public class IntegerCheckbox extends WOComponent
{
    public boolean checked = false;
    public String formBinding;
    public boolean editMode;
    public boolean negate; // swap YES/NO
    public boolean showDisabledCheckboxIfNotEditMode;
    public boolean lateBinding;
    public boolean disabled;
    public Object name;

    public IntegerCheckbox(WOContext context) {
        super(context);
    }

    public void takeValuesFromRequest(WORequest request, WOContext context) {

        // With lateBinding set, form values are skipped here and taken in invokeAction, just
        // before the action runs.
        if (!lateBinding) {
            super.takeValuesFromRequest(request, context);
        }
    }

    public WOActionResults invokeAction(WORequest request, WOContext context) {

        if (lateBinding) {
            super.takeValuesFromRequest(request, context);
        }

        return super.invokeAction(request, context);
    }

    public Integer booleanInteger() {
        boolean value = checked;
        if (negate) value = !value;
        // For example, checked true with negate true gives 0.
        return new Integer(value ? 1 : 0);
    }

    public void setBooleanInteger(Integer value) {
        // Any value other than 1, including null, counts as unchecked before negation; null with
        // negate set therefore gives checked true.
        checked = new Integer(1).equals(value);
        if (negate) checked = !checked;
    }
    
    public Boolean booleanObject() {
        boolean value = checked;
        if (negate) value = !value;
        return new Boolean(value);
    }

    public void setBooleanObject(Boolean value) {
        checked = Boolean.TRUE.equals(value);
        if (negate) checked = !checked;
    }
    
    public String displayString() {
        // Follows the negated value, so it shows "Yes" when booleanInteger returns 1.
        return booleanInteger().intValue() == 1 ? "Yes" : "No";
    }
    
    public boolean editMode() {
        // A missing or null editMode binding defaults to true; this reads the binding directly and
        // ignores the editMode field.
        return ((Boolean) valueForBinding("editMode")) == null ? true : ((Boolean) valueForBinding("editMode")).booleanValue();
    }
}
