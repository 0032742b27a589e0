package com.bravelin.whd.ui;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

/**
 * A checkbox that binds either an Integer (1 or 0) or a Boolean. negate inverts both reading and
 * writing, so the box shows the opposite of the bound value.
 */
public class IntegerCheckbox extends WOComponent{
	public boolean checked = false;
	public String formBinding;
	public boolean editMode, negate, showDisabledCheckboxIfNotEditMode, lateBinding, disabled;
	public Object name;	

	//========================================================
	// CONSTRUCTOR
	//--------------------------------------------------------

	public IntegerCheckbox(WOContext context){
		super(context);
	}

	//========================================================
	//	TAKE VALUE FROM REQUEST
	//--------------------------------------------------------
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// with late binding, values are taken in invokeAction instead
		if (!lateBinding) {
			super.takeValuesFromRequest(aRequest, aContext);
		}
	}

	//========================================================
	//	INVOKE ACTION
	//--------------------------------------------------------
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		// With lateBinding, form values are applied here, just before the actions of this phase
		// run.
		if (lateBinding) {
			super.takeValuesFromRequest(aRequest, aContext);
		}
		return super.invokeAction(aRequest, aContext);
	}


	//========================================================
	//	SETTER FOR BOOLEAN INTEGER
	//--------------------------------------------------------

	// flip the boolean value if a negation value is sent
	public Integer booleanInteger() {
		boolean value = checked;
		if(negate) {
			value = !value;
		}
		// With checked true, this gives 1 without negate and 0 with it.
		return new Integer(value?1:0);
	}

	public void setBooleanInteger(Integer value) {
		// Only Integer 1 counts as set. Null, 0 and any other number read as unset before
		// negation, so 0 with negate gives a checked box.
		checked = new Integer(1).equals(value);
			// flip the boolean value if a negation value is sent
		if(negate) {
			checked = !checked;
		}
	}

	//========================================================
	//	SETTER FOR BOOLEAN OBJECT
	//--------------------------------------------------------

	// flip the boolean value if a negation value is sent
	public Boolean booleanObject() {
		boolean value = checked;
		if(negate) {
			value = !value;
		}
		return new Boolean(value);
	}

	public void setBooleanObject(Boolean value) {
		// A null value reads as false before negation.
		checked = Boolean.TRUE.equals(value);
		if(negate) {
			checked = !checked;
		}
	}
	
	//========================================================
	//	DISPLAY STRING (E.G. FOR READ-ONLY)
	//--------------------------------------------------------
	
	public String displayString() {
		return checked?"Yes":"No";
	}

	//========================================================
	//	EDIT MODE
	//--------------------------------------------------------
	
	public boolean editMode() {
		Boolean value = (Boolean)valueForBinding("editMode");
		// When the binding is missing or null, the component edits.
		return (value == null) ? true : value.booleanValue();
	}

}
