/*
 * Renders a small tab whose left, center, right and shadow cell ids are picked just before
 * rendering from the "selected" and "disabled" bindings. Those bindings are read afresh on each
 * call rather than pushed into fields. A disabled tab always gets the disabled ids, whether or not
 * it is selected. Clicking the tab runs the parent component's action named by the "parentAction"
 * binding.
 */
package com.bravelin.whd.ui;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;

public class SmallTab extends WOComponent {

    /** Specifies the id of the left cell */
    public String leftCssId;

    /** Specifies the id of the center cell */
    public String centerCssId;

    /** Specifies the id of the right cell */
    public String rightCssId;

    /** Specifies the id of the shadow cell */
    public String shadowCssId;

    public SmallTab(WOContext context) {
        super(context);
    }

    /**
     * Returning false turns off automatic binding sync, so each accessor below pulls its value
     * itself through valueForBinding.
     */
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }

    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
    }

    public void appendToResponse(WOResponse response, WOContext context) {

        // Three cases: selected and enabled gives the "Down" ids, unselected and enabled gives the
        // "Up" ids, and any disabled tab gives the "Disabled" ids plus its own shadow id.
        if (selected() & !disabled()) {
            leftCssId = "navSmallLeftDown";
            centerCssId = "navSmallCenterDown";
            rightCssId = "navSmallRightDown";
            shadowCssId = "smallTabShadow";
        }
        else if (!selected() & !disabled()) {
            leftCssId = "navSmallLeftUp";
            centerCssId = "navSmallCenterUp";
            rightCssId = "navSmallRightUp";
            shadowCssId = "smallTabShadow";
        }
        else if (disabled()) {
            leftCssId = "navSmallLeftDisabled";
            centerCssId = "navSmallCenterDisabled";
            rightCssId = "navSmallRightDisabled";
            shadowCssId = "smallTabShadowDisabled";
        }

        // Appendes the reponse to the browser
        super.appendToResponse(response, context);
    }

    public boolean omitLink() {
        // Only a bound Boolean.TRUE counts; an unbound, null or false value keeps the link.
        return Boolean.TRUE.equals(valueForBinding("omitLink"));
    }

    public boolean doSubmit() {
        boolean doSubmit = false;
        if (Boolean.TRUE.equals(valueForBinding("doSubmit"))) {
            doSubmit = true;
        }
        return doSubmit;
    }

    public boolean disabled() {
        // An unbound or null binding yields false; a bound value that is not a Boolean makes the
        // cast throw.
        Boolean binding = (Boolean) valueForBinding("disabled");
        if (binding != null) {
            if (binding.booleanValue() == true) {
                return true;
            }
        }
        return false;
    }

    public boolean selected() {
        Boolean binding = (Boolean) valueForBinding("selected");
        if (binding != null) {
            if (binding.booleanValue() == true) {
                return true;
            }
        }
        return false;
    }

    public String parentAction() {
        return (String) valueForBinding("parentAction");
    }

    public WOComponent tabAction() {
        // The parent's action runs, and returning null leaves the current page to be drawn again.
        performParentAction(parentAction());
        return null;
    }

}
