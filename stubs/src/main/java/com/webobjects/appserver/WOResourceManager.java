/* Stand-in for WebObjects' com.webobjects.appserver.WOResourceManager: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;

/** Resources from the class path: the name as given, else under WebServerResources/. Null when absent. */
public class WOResourceManager {

    public InputStream inputStreamForResourceNamed(String name, String frameworkName, NSArray languages) {
        URL url = _url(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] bytesForResourceNamed(String name, String frameworkName, NSArray languages) {
        try (InputStream in = inputStreamForResourceNamed(name, frameworkName, languages)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** By the name's extension; "application/octet-stream" when unknown. */
    public String contentTypeForResourceNamed(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type == null ? "application/octet-stream" : type;
    }

    private URL _url(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
                : WOResourceManager.class.getClassLoader();
        String path = name.startsWith("/") ? name.substring(1) : name;
        URL url = loader.getResource(path);
        return url != null ? url : loader.getResource("WebServerResources/" + path);
    }
}
