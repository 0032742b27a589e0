/* Stand-in for WebObjects' com.webobjects.foundation.NSPathUtilities: a small working replacement for this program (see README). */
package com.webobjects.foundation;

public class NSPathUtilities {
    private NSPathUtilities() {
    }

    /** The text after the last '.' of the last path component, or "". */
    public static String pathExtension(String path) {
        if (path == null) {
            return "";
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1);
    }

    public static String stringByDeletingPathExtension(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(0, dot) : path;
    }
}
