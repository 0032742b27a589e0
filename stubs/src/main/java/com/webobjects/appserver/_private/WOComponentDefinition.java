/* Stand-in for WebObjects' com.webobjects.appserver._private.WOComponentDefinition: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

import java.net.URL;

/** Names a component class; there are no templates to describe. */
public class WOComponentDefinition {
    private final String _name;

    public WOComponentDefinition(String name, URL pathURL, URL baseURL, String frameworkName, String language) {
        _name = name;
    }

    public String name() {
        return _name;
    }
}
