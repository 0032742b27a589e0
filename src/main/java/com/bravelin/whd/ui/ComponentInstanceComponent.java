/*
 * Wraps another component, read from the componentInstance binding, and passes the request phases,
 * binding queries and key-value calls through to it, so the wrapped instance renders and responds
 * as if it sat in the page itself. The wrapped instance is cached in one field; appendToResponse
 * clears that cache so each render reads the binding again, while takeValuesFromRequest and
 * invokeAction reuse whatever was cached. Each request phase first calls ensureAwakeInContext on
 * the wrapped instance so it is tied to the current context before it does any work. Most
 * forwarding methods log their call and arguments at debug level.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOElement;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSValidation;

import org.apache.log4j.Logger;

public class ComponentInstanceComponent extends WOComponent {
    
	private Logger _logger = LoggerUtils.getLogger(ComponentInstanceComponent.class);
	private final String _COMPONENT_INSTANCE_KEY = "componentInstance";
	private WOComponent _component;
	
    public ComponentInstanceComponent(WOContext aContext) {
        super(aContext);
    }
	
	/* WOComponent Overrides & WebObjects synchronization
	--------------------------------------------------*/

/**
 *Prevents invocation of the reflection-based binding synchronization
 *system. Synchronization between component and parent for reflexive
 *value keys is done manually.<BR>
 *@return false
 */
public boolean synchronizesVariablesWithBindings() {
   // Returning false means binding values are never pushed into this wrapper's fields; the wrapped
   // component is reached only through componentInstance().
   return(false);
} 
	
/**
 *Called upon page load.  Runs the wrapped component's awake() method.
 */
public void awake() {
	componentInstance().awake();
}

/**
 *This component is being unloaded; also puts the wrapped component to sleep.
 */
public void sleep() {
	componentInstance().sleep();
}

 public WOComponent componentInstance() {
	 if (_component == null) {
		  // Uses super.valueForBinding because this class overrides valueForBinding to delegate to
		  // componentInstance(); calling the override here would make the method call itself
		  // without end.
		  _component = ((WOComponent) super.valueForBinding(_COMPONENT_INSTANCE_KEY));
	 }
	 return _component;
 }

public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	// Clearing the cache before rendering makes a changed componentInstance binding take effect on
	// this response, and the instance read here is then kept for the next request's
	// takeValuesFromRequest and invokeAction phases.
	_component = null;
	 componentInstance().ensureAwakeInContext(aContext);
	 componentInstance().appendToResponse(aResponse, aContext);
}

public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
	 componentInstance().ensureAwakeInContext(aContext);
	 componentInstance().takeValuesFromRequest(aRequest, aContext);
}

public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
	 componentInstance().ensureAwakeInContext(aContext);
	 // The wrapped instance's action result is returned unchanged, so it decides which page comes
	 // next.
	 return (componentInstance().invokeAction(aRequest, aContext));
}

public WOElement template() {
	 _logger.debug("ComponentInstanceComponent: template()");
	 // The wrapped component's template is used, so the wrapper renders nothing of its own.
	 return(componentInstance().template());
}

public boolean canGetValueForBinding(String binding) {
	_logger.debug("ComponentInstanceComponent: canGetValueForBinding( " + binding + " )");
	return componentInstance().canGetValueForBinding(binding);
}

public boolean canSetValueForBinding(String binding) {
	_logger.debug("ComponentInstanceComponent: canSetValueForBinding( " + binding + " )");
	return componentInstance().canSetValueForBinding(binding);
}

public Object clone() throws CloneNotSupportedException {
	_logger.debug("ComponentInstanceComponent: clone()");
	// Returns a clone of the wrapped component, not of this wrapper.
	return componentInstance().clone();
}

public void ensureAwakeInContext(WOContext aContext) {
	_logger.debug("ComponentInstanceComponent: ensureAwakeInContext()");
	componentInstance().ensureAwakeInContext(aContext);
}

public boolean hasBinding(String aBindingName) {
	_logger.debug("ComponentInstanceComponent: hasBinding( " + aBindingName + " )");
	return componentInstance().hasBinding(aBindingName);
}

public String name() {
	_logger.debug("ComponentInstanceComponent: name()");
	return componentInstance().name();
}

public void setValueForBinding(Object value, String binding) {
	_logger.debug("ComponentInstanceComponent: setValueForBinding( " + value + ", " + binding + " )");
	componentInstance().setValueForBinding(value, binding);
}

public Object valueForBinding(String binding) {
	_logger.debug("ComponentInstanceComponent: valueForBinding( " + binding + " )");
	// Binding reads go to the wrapped instance's own bindings rather than to this wrapper's
	// parent.
	return componentInstance().valueForBinding(binding);
}

public void takeValueForKey(Object value, String key) {
	_logger.debug("ComponentInstanceComponent: takeValueForKey( " + value + ", " + key + " )");
	componentInstance().takeValueForKey(value, key);
}

public void takeValueForKeyPath(Object value, String keyPath) {
	_logger.debug("ComponentInstanceComponent: takeValueForKeyPath( " + value + ", " + keyPath + " )");
	componentInstance().takeValueForKeyPath(value, keyPath);
}

public String toString() {
	return "Instance of ComponentInstanceComponent: " + componentInstance().toString();
}

public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
	_logger.debug("ComponentInstanceComponent: valudateTakeValueForKeyPath( " + value + ", " + keyPath + " )");
	return componentInstance().validateTakeValueForKeyPath(value, keyPath);
}

public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
	_logger.debug("ComponentInstanceComponent: valudateValueForKey( " + value + ", " + key + " )");
	return componentInstance().validateValueForKey(value, key);
}

public Object valueForKey(String key) {
	_logger.debug("ComponentInstanceComponent: valueForKey( " + key + " )");
	return componentInstance().valueForKey(key);
}

public Object valueForKeyPath(String keyPath) {
	_logger.debug("ComponentInstanceComponent: valueForKeyPath( " + keyPath + " )");
	return componentInstance().valueForKeyPath(keyPath);
}

	}
