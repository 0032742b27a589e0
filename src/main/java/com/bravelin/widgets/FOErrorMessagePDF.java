package com.bravelin.widgets;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

/**
 * Component for creating FO error messages. Replace valueForBinding()
 * with a more robust system if you need to support dynamic value changes.
 * 
 * @binding throwableObject An object which extends Throwable which can be used to provide
 * 	information about a specific caught exception.
 */

public class FOErrorMessagePDF extends WOComponent {
	
	private static final String _THROWABLE_OBJECT_KEY = "throwableObject";
	private Throwable _throwableObject;
	public StackTraceElement aStackTraceElement;
	private NSArray _stackTraceElements;

    public FOErrorMessagePDF(WOContext context) {
        super(context);
    }
    
    /**
     * Bindings are read lazily through valueForBinding instead of being pushed into fields.
     */
    public boolean synchronizesVariablesWithBindings() {
		return false;
	}
	
	public boolean isStateless() {
		// A stateless instance can be reused, so reset clears the cached throwable and stack
		// before the next use.
		return true;
	}

    public void reset() {
    	_throwableObject = null;
    	_stackTraceElements = null;
    }
    
    public void appendToResponse(WOResponse response, WOContext context) {
    	super.appendToResponse(response, context);
    }
    
    public void takeValuesFromRequest(WORequest request, WOContext context) {
    	super.takeValuesFromRequest(request, context);
    }

	/**
	 * A value from setThrowableObject wins. The binding is read only while the field is null.
	 */
	public Throwable throwableObject() {
		if(_throwableObject==null) {
			_throwableObject = (Throwable)valueForBinding(_THROWABLE_OBJECT_KEY);
		}
		return _throwableObject;
	}
	
	/**
	 * Sets the object used to populate the error message.
	 * @param aThrowableObject The <code>Throwable</code> object used to populate this
	 * 	error message.
	 */
	public void setThrowableObject(Throwable aThrowableObject) {
		_throwableObject = aThrowableObject;
	}
	
	
	
	/**
	 * Cached after the first call. Throws NullPointerException when no throwable is set or bound.
	 */
	public NSArray stackTraceElements() {
		if(_stackTraceElements==null) {
			_stackTraceElements = new NSArray(throwableObject().getStackTrace());
		}
		return _stackTraceElements;
	}
	
}// FOErrorMessagePDF
