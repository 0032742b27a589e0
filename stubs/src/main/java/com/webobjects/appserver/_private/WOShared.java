/* Stand-in for WebObjects' com.webobjects.appserver._private.WOShared: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver._private;

public class WOShared {

    public static String unsignedIntString(int value) {
        return Integer.toUnsignedString(value);
    }
}
