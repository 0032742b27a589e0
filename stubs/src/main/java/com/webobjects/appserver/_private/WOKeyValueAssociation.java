/* Stand-in for WebObjects' com.webobjects.appserver._private.WOKeyValueAssociation: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

import com.webobjects.appserver.WOAssociation;
import com.webobjects.appserver.WOComponent;

/** A binding to a key path of the component it is evaluated in: read and written with key-value coding. */
public class WOKeyValueAssociation extends WOAssociation {
    private final String _keyPath;

    public WOKeyValueAssociation(String keyPath) {
        _keyPath = keyPath;
    }

    public String keyPath() {
        return _keyPath;
    }

    public Object valueInComponent(WOComponent component) {
        return component == null ? null : component.valueForKeyPath(_keyPath);
    }

    public void setValue(Object value, WOComponent component) {
        if (component != null) {
            component.takeValueForKeyPath(value, _keyPath);
        }
    }

    public boolean isValueSettable() {
        return true;
    }

    public String toString() {
        return "<WOKeyValueAssociation: " + _keyPath + ">";
    }
}
