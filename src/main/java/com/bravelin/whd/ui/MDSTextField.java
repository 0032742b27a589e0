/*
 * Supplies a text field component with its effective edit state: the required "editMode" binding,
 * flipped when the optional "negateEditMode" binding is true.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

import org.apache.log4j.Logger;

public class MDSTextField extends WOComponent {
	// Text field whose editability is given by the "editMode" binding,
	// optionally inverted by the "negateEditMode" binding.
	
	private static Logger _logger = LoggerUtils.getLogger(MDSTextField.class);
	
	public MDSTextField(WOContext context) {
		super(context);
	}
	
	 public void takeValuesFromRequest( WORequest aRequest, WOContext aContext ) {
		 super.takeValuesFromRequest( aRequest, aContext );
	 } 

		public boolean synchronizesVariablesWithBindings() { return false; }

		/**
		 * "editMode" must be bound to a non-null Boolean; a null value cannot be unboxed here.
		 */
		private boolean _editMode() { return ((Boolean)valueForBinding( "editMode")).booleanValue(); }
		private boolean _negateEditMode() {
			Boolean negate = (Boolean)valueForBinding( "negateEditMode");
			if (negate == null) {
				negate = new Boolean( false);
			}
			return negate.booleanValue(); 
		}
		/**
		 * Example: editMode true with negateEditMode true yields false; an unbound negateEditMode
		 * leaves editMode as it is.
		 */
		public boolean effectiveEditMode() {
			boolean editMode = this._editMode();
			if (this._negateEditMode()) {
				editMode = ! editMode;
			}
			return editMode;
		}
}
