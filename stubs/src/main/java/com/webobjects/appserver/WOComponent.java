/* Stand-in for WebObjects' com.webobjects.appserver.WOComponent: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.appserver._private.WOComponentDefinition;
import com.webobjects.appserver._private.WOHTMLBareString;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSKeyValueCodingAdditions;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSValidation;

import java.lang.reflect.InvocationTargetException;

/**
 * A page or subcomponent. There are no templates: appendToResponse writes only what the program's own
 * code writes. A parent binds a subcomponent with _setParent(parent, bindings, childTemplate), where a
 * binding maps to a key path of the parent (a String) or to a WOAssociation (e.g.
 * WOAssociation.associationWithValue(x) for a constant). A component that synchronizes its variables
 * with its bindings takes the bound values into its same-named keys when it is bound or awakened, and
 * gives changed values back when it sleeps and around performParentAction.
 */
public class WOComponent extends WOElement implements WOActionResults, NSKeyValueCodingAdditions, NSKeyValueCoding.ErrorHandling,
        NSValidation, Cloneable {
    private WOContext _context;
    private WOContext _awakeContext;
    private WOComponent _parent;
    private WOElement _childTemplate;
    private WOComponentDefinition _definition;
    /** Binding name -> WOAssociation. */
    public NSMutableDictionary<String, WOAssociation> _keyAssociations = new NSMutableDictionary<>();

    public WOComponent(WOContext context) {
        _context = context;
    }

    public WOContext context() {
        return _context;
    }

    public WOSession session() {
        return _context.session();
    }

    public boolean hasSession() {
        return _context != null && _context.hasSession();
    }

    public WOApplication application() {
        return WOApplication.application();
    }

    public WOComponent parent() {
        return _parent;
    }

    public String name() {
        return getClass().getName();
    }

    public WOComponent pageWithName(String name) {
        return application().pageWithName(name, context());
    }

    /** Makes this a subcomponent of parent with the given bindings; childTemplate is the content it wraps (or null). */
    public void _setParent(WOComponent parent, NSDictionary<String, ?> bindings, WOElement childTemplate) {
        _parent = parent;
        _childTemplate = childTemplate;
        _keyAssociations.removeAllObjects();
        if (bindings != null) {
            for (String name : bindings.allKeys()) {
                Object binding = bindings.objectForKey(name);
                _keyAssociations.setObjectForKey(binding instanceof WOAssociation ? (WOAssociation) binding
                        : WOAssociation.associationWithKeyPath(binding.toString()), name);
            }
        }
        if (synchronizesVariablesWithBindings()) {
            _pullValuesFromParent();
        }
    }

    public WOElement _childTemplate() {
        return _childTemplate;
    }

    public boolean hasBinding(String name) {
        return _keyAssociations.objectForKey(name) != null;
    }

    public boolean canGetValueForBinding(String name) {
        return hasBinding(name);
    }

    public boolean canSetValueForBinding(String name) {
        WOAssociation association = _keyAssociations.objectForKey(name);
        return association != null && association.isValueSettable();
    }

    public Object valueForBinding(String name) {
        WOAssociation association = _keyAssociations.objectForKey(name);
        return association == null ? null : association.valueInComponent(_parent);
    }

    public void setValueForBinding(Object value, String name) {
        WOAssociation association = _keyAssociations.objectForKey(name);
        if (association != null) {
            association.setValue(value, _parent);
        }
    }

    /** Calls the parent's public method of that name. */
    public WOActionResults performParentAction(String actionName) {
        if (synchronizesVariablesWithBindings()) {
            _pushValuesToParent();
        }
        Object results;
        try {
            results = _parent.getClass().getMethod(actionName).invoke(_parent);
        } catch (InvocationTargetException e) {
            throw NSForwardException._runtimeExceptionForThrowable(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new NSForwardException(e, "performParentAction(): " + _parent.getClass().getName() + " has no public action " + actionName);
        }
        if (synchronizesVariablesWithBindings()) {
            _pullValuesFromParent();
        }
        return results instanceof WOActionResults ? (WOActionResults) results : null;
    }

    public boolean synchronizesVariablesWithBindings() {
        return true;
    }

    public boolean isStateless() {
        return false;
    }

    public void reset() {
    }

    public void awake() {
    }

    public void sleep() {
    }

    public void ensureAwakeInContext(WOContext context) {
        if (_awakeContext != context) {
            _awakeInContext(context);
        }
    }

    public void _awakeInContext(WOContext context) {
        _context = context;
        _awakeContext = context;
        context._addAwakeComponent(this);
        if (_parent != null && synchronizesVariablesWithBindings()) {
            _pullValuesFromParent();
        }
        awake();
    }

    public void _sleepInContext(WOContext context) {
        if (_awakeContext == context) {
            if (_parent != null && synchronizesVariablesWithBindings()) {
                _pushValuesToParent();
            }
            sleep();
            _awakeContext = null;
        }
    }

    /** Renders this page into a new response: what the program's own code writes. */
    public WOResponse generateResponse() {
        WOResponse response = new WOResponse();
        WOContext context = context();
        context._setResponse(response);
        context._setPage(this);
        ensureAwakeInContext(context);
        if (context.hasSession()) {
            context.session().appendToResponse(response, context);
        } else {
            appendToResponse(response, context);
        }
        return response;
    }

    /** Writes the component's template, when its code gives one (template() makes none of its own). */
    public void appendToResponse(WOResponse response, WOContext context) {
        WOElement template = template();
        if (template != null) {
            template.appendToResponse(response, context);
        }
    }

    /** No templates: null. */
    public WOElement template() {
        return null;
    }

    /** Plain HTML renders as it is; a template with dynamic tags renders nothing, as no template is parsed. */
    public static WOElement templateWithHTMLString(String html, String declarations, NSArray languages) {
        String plain = html == null ? "" : html;
        String lower = plain.toLowerCase();
        return new WOHTMLBareString(lower.contains("<webobject") || lower.contains("<wo:") ? "" : plain);
    }

    public WOComponentDefinition _componentDefinition() {
        if (_definition == null) {
            _definition = new WOComponentDefinition(name(), null, null, null, null);
        }
        return _definition;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    public Object valueForKeyPath(String keyPath) {
        return NSKeyValueCodingAdditions.DefaultImplementation.valueForKeyPath(this, keyPath);
    }

    public void takeValueForKeyPath(Object value, String keyPath) {
        NSKeyValueCodingAdditions.DefaultImplementation.takeValueForKeyPath(this, value, keyPath);
    }

    public Object handleQueryWithUnboundKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.handleQueryWithUnboundKey(this, key);
    }

    public void handleTakeValueForUnboundKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.handleTakeValueForUnboundKey(this, value, key);
    }

    public void unableToSetNullForKey(String key) {
        NSKeyValueCoding.DefaultImplementation.unableToSetNullForKey(this, key);
    }

    public Object validateValueForKey(Object value, String key) throws NSValidation.ValidationException {
        return NSValidation.DefaultImplementation.validateValueForKey(this, value, key);
    }

    public Object validateTakeValueForKeyPath(Object value, String keyPath) throws NSValidation.ValidationException {
        return NSValidation.DefaultImplementation.validateTakeValueForKeyPath(this, value, keyPath);
    }

    private void _pullValuesFromParent() {
        for (String name : _keyAssociations.allKeys()) {
            takeValueForKey(valueForBinding(name), name);
        }
    }

    /** Only values that differ from the parent's are given back, so read-only bindings stay untouched. */
    private void _pushValuesToParent() {
        for (String name : _keyAssociations.allKeys()) {
            if (canSetValueForBinding(name)) {
                Object value = valueForKey(name);
                Object bound = valueForBinding(name);
                if (value == null ? bound != null : !value.equals(bound)) {
                    setValueForBinding(value, name);
                }
            }
        }
    }
}
