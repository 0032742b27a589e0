package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import org.apache.log4j.Logger;

/*
Bindings:
	cookieName: The name of the cookie associated with this button
	selectedSrc: The src bound to this image if it is selected
	unselectedSrc: The src bound to this image is it is unselected
 */

public class JSCookieToggleButton extends WOComponent {
	protected static Logger _logger = LoggerUtils.getLogger(JSCookieToggleButton.class);
	public static final String _COOKIE_NAME_KEY = "cookieName";
	public static final String _UNSELECTED_SRC_KEY = "unselectedSrc";
	public static final String _SELECTED_SRC_KEY = "selectedSrc";

	public JSCookieToggleButton(WOContext context) {
		super(context);
	}

	//========================================================
	//		SYNCHRONIZES VARIABLES WITH BINDINGS
	//--------------------------------------------------------
	public boolean synchronizesVariablesWithBindings() {
		// Bindings are read through valueForBinding and cached in fields.
		return false;
	}


	//========================================================
	//		COOKIE NAME
	//--------------------------------------------------------
	private String _cookieName = null;
	public String cookieName() {
		// The value is read once and kept for the life of this component instance. A later change
		// to the binding is not seen.
		if (_cookieName == null) {
			_cookieName = (String)valueForBinding(_COOKIE_NAME_KEY);
		}
		return _cookieName;
	}


	//========================================================
	//		UNSELECTED SRC
	//--------------------------------------------------------
	private String _unselectedSrc = null;
	public String unselectedSrc() {
			if (_unselectedSrc == null) {
				_unselectedSrc = (String)valueForBinding(_UNSELECTED_SRC_KEY);
			}
			return _unselectedSrc;
		}


	//========================================================
	//		SELECTED SRC
	//--------------------------------------------------------
	private String _selectedSrc = null;
	public String selectedSrc() {
			if (_selectedSrc == null) {
				_selectedSrc = (String)valueForBinding(_SELECTED_SRC_KEY);
			}
			return _selectedSrc;
		}


	//========================================================
	//		JS TO EXECUTE
	//--------------------------------------------------------
	public String jsToExecute() {
		// The cookie name becomes part of the JavaScript function name: cookie "Foo" calls
		// toggleFooRow(). The page must define that function, so the name has to be valid inside
		// an identifier.
		return "javascript:toggle" + cookieName() + "Row();";	
	}


	//========================================================
	//		BUTTON ID
	//--------------------------------------------------------
	public String buttonId() {
		// Cookie "Foo" gives the element id "FooButton".
		return cookieName() + "Button";
	}


}
