/* Stand-in for WebObjects' com.webobjects.appserver.WOMessage: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.UnsupportedEncodingException;

/**
 * Headers (keys kept in lower case, each with a list of values), content, content encoding, cookies and
 * user info of a request or response.
 */
public class WOMessage {
    /**
     * The default encoding is fixed at UTF-8 in this stub, while WebObjects defaults to ISO-8859-1
     * and lets setDefaultEncoding change it.
     */
    private static final String DefaultEncoding = "UTF-8";

    private final NSMutableDictionary<String, NSMutableArray<String>> _headers = new NSMutableDictionary<>();
    private final StringBuilder _contentString = new StringBuilder();
    private NSData _contentData;
    private String _contentEncoding = DefaultEncoding;
    private NSDictionary _userInfo;
    private final NSMutableArray<WOCookie> _cookies = new NSMutableArray<>();

    public static String defaultEncoding() {
        return DefaultEncoding;
    }

    public static String stringByEscapingHTMLString(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public String headerForKey(String key) {
        NSMutableArray<String> values = _headers.objectForKey(key.toLowerCase());
        return values == null || values.count() == 0 ? null : values.objectAtIndex(0);
    }

    /** Note the order: value first, then key. */
    public void setHeader(String value, String key) {
        NSMutableArray<String> values = new NSMutableArray<>();
        values.addObject(value);
        _headers.setObjectForKey(values, key.toLowerCase());
    }

    void _appendHeader(String value, String key) {
        NSMutableArray<String> values = _headers.objectForKey(key.toLowerCase());
        if (values == null) {
            setHeader(value, key);
        } else {
            values.addObject(value);
        }
    }

    public void removeHeadersForKey(String key) {
        _headers.removeObjectForKey(key.toLowerCase());
    }

    /** Header name -> the array of its values. */
    public NSDictionary<String, NSArray<String>> headers() {
        return new NSDictionary<String, NSArray<String>>(_headers);
    }

    public NSArray<String> headerKeys() {
        return _headers.allKeys();
    }

    public String contentString() {
        if (_contentData != null) {
            return _decode(_contentData.bytes());
        }
        return _contentString.toString();
    }

    public NSData content() {
        if (_contentData != null) {
            return _contentData;
        }
        try {
            return new NSData(_contentString.toString().getBytes(_contentEncoding));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unknown content encoding " + _contentEncoding, e);
        }
    }

    public void setContent(NSData data) {
        _contentString.setLength(0);
        _contentData = data;
    }

    public void setContent(String string) {
        _contentData = null;
        _contentString.setLength(0);
        _contentString.append(string);
    }

    public void appendContentString(String string) {
        if (_contentData != null) {
            setContent(contentString());
        }
        _contentString.append(string);
    }

    public void _appendContentAsciiString(String string) {
        appendContentString(string);
    }

    public void setContentEncoding(String encoding) {
        _contentEncoding = encoding;
    }

    public void setUserInfo(NSDictionary userInfo) {
        _userInfo = userInfo;
    }

    public NSDictionary userInfo() {
        return _userInfo;
    }

    public void addCookie(WOCookie cookie) {
        _cookies.addObject(cookie);
    }

    public NSArray<WOCookie> cookies() {
        return _cookies;
    }

    String _decode(byte[] bytes) {
        try {
            return new String(bytes, _contentEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unknown content encoding " + _contentEncoding, e);
        }
    }
}
