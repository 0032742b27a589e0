/*
 * Renders a popup of comparison operators whose entries are switched on by five boolean bindings,
 * keeping two parallel lists: HTML labels for display and plain operator strings as the submitted
 * values. Because synchronizesVariablesWithBindings is false, appendToResponse pulls the bindings
 * into fields itself and defaults the selection to the first available operator.
 * takeValuesFromRequest then pushes the chosen operator back to the parent's selectedOperator
 * binding. Both lists are built in the same order (=, ≤, <, ≥, >), so index i in one matches index
 * i in the other.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSMutableArray;

import org.apache.log4j.Logger;

public class OperatorPopupButton extends WOComponent {

	protected static Logger _logger = LoggerUtils.getLogger(OperatorPopupButton.class);

    /**
     * Numeric character references make the label show the symbol; the strict operators use
     * escaped entities instead.
     */
    public static final String LESS_THAN_OR_EQUAL_TO_HTML
        = "&#8804;";

    public static final String LESS_THAN
		= "&lt;";

    public static final String GREATER_THAN_OR_EQUAL_TO_HTML
        = "&#8805;";

    public static final String GREATER_THAN
		= "&gt;";

    private NSMutableArray _operatorHtmlLabels
        = null;

    /**
     * Built once per component instance from the flags as they stand at the first call; later
     * changes to the flags do not rebuild it.
     */
    public NSMutableArray operatorHtmlLabels() {
        if (_operatorHtmlLabels == null) {
            _operatorHtmlLabels = new NSMutableArray();
            if (useEquals) {
                _operatorHtmlLabels.addObject("=");
            }
            if (useLessThanOrEqualTo) {
                _operatorHtmlLabels.addObject(LESS_THAN_OR_EQUAL_TO_HTML);
            }
            if (useLessThan) {
                _operatorHtmlLabels.addObject(LESS_THAN);
            }
            if (useGreaterThanOrEqualTo) {
                _operatorHtmlLabels.addObject(GREATER_THAN_OR_EQUAL_TO_HTML);
            }
            if (useGreaterThan) {
                _operatorHtmlLabels.addObject(GREATER_THAN);
            }
        }
        return _operatorHtmlLabels;
    }

    private NSMutableArray _operatorStringValues
        = null;

    /**
     * Must stay in step with operatorHtmlLabels: adding an operator to one list and not the other
     * would pair labels with the wrong values.
     */
    public NSMutableArray operatorStringValues() {
        if (_operatorStringValues == null) {
            _operatorStringValues = new NSMutableArray();
            if (useEquals) {
                _operatorStringValues.addObject("=");
            }
            if (useLessThanOrEqualTo) {
                _operatorStringValues.addObject("<=");
            }
            if (useLessThan) {
                _operatorStringValues.addObject("<");
            }
            if (useGreaterThanOrEqualTo) {
                _operatorStringValues.addObject(">=");
            }
            if (useGreaterThan) {
                _operatorStringValues.addObject(">");
            }
        }
        return _operatorStringValues;
    }

    public String selectedOperator;
    public boolean useEquals;
    public boolean useLessThanOrEqualTo;
    public boolean useLessThan;
    public boolean useGreaterThanOrEqualTo;
    public boolean useGreaterThan;


    public OperatorPopupButton(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

        selectedOperator
            = (String) valueForBinding("selectedOperator");
        Boolean useEqualsObj
            = (Boolean) valueForBinding("useEquals");
        // An unbound or null flag counts as false; the same holds for each of the five flags.
        useEquals
            = useEqualsObj == null ? false : useEqualsObj.booleanValue();
        Boolean useLessThanOrEqualToObj
            = (Boolean) valueForBinding("useLessThanOrEqualTo");
        useLessThanOrEqualTo
            = useLessThanOrEqualToObj == null ? false : useLessThanOrEqualToObj.booleanValue();
        Boolean useLessThanObj
            = (Boolean) valueForBinding("useLessThan");
        useLessThan
            = useLessThanObj == null ? false : useLessThanObj.booleanValue();
        Boolean useGreaterThanOrEqualToObj
            = (Boolean) valueForBinding("useGreaterThanOrEqualTo");
        useGreaterThanOrEqualTo
            = useGreaterThanOrEqualToObj == null ? false : useGreaterThanOrEqualToObj.booleanValue();
        Boolean useGreaterThanObj
            = (Boolean) valueForBinding("useGreaterThan");
        useGreaterThan
            = useGreaterThanObj == null ? false : useGreaterThanObj.booleanValue();

        // Example: with only useLessThan and useGreaterThan true, the values are "<" and ">", so
        // an empty selection becomes "<". At least one flag must be true whenever no selection is
        // bound.
        if (MDSUtils.isEmptyOrNullString(selectedOperator)) {
            selectedOperator
                = (String) operatorStringValues().objectAtIndex(0);
        }

		super.appendToResponse(aResponse, aContext);

	}

	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		super.takeValuesFromRequest(aRequest, aContext);
        // selectedOperator holds what the popup wrote during super.takeValuesFromRequest and is
        // then passed up to the parent.
        setValueForBinding(selectedOperator, "selectedOperator");
	}



}
