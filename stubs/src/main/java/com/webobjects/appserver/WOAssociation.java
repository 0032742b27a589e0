/* Stand-in for WebObjects' com.webobjects.appserver.WOAssociation: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.appserver._private.WOKeyValueAssociation;

/** The value of one binding: a key path in a component, or a constant. */
public abstract class WOAssociation {

    public static WOAssociation associationWithKeyPath(String keyPath) {
        return new WOKeyValueAssociation(keyPath);
    }

    public static WOAssociation associationWithValue(Object value) {
        return new Constant(value);
    }

    public abstract Object valueInComponent(WOComponent component);

    /** Does nothing unless the association is settable. */
    public void setValue(Object value, WOComponent component) {
    }

    public boolean isValueSettable() {
        return false;
    }

    private static final class Constant extends WOAssociation {
        private final Object _value;

        Constant(Object value) {
            _value = value;
        }

        public Object valueInComponent(WOComponent component) {
            return _value;
        }

        public String toString() {
            return "<WOConstantValueAssociation: " + _value + ">";
        }
    }
}
