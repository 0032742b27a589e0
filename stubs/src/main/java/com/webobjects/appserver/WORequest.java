/* Stand-in for WebObjects' com.webobjects.appserver.WORequest: part of a plain host for this program, no HTTP server, no templates (see README). */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSNumberFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

/**
 * A request as a browser would send it. Whoever plays the browser gives the URI, e.g.
 * "/cgi-bin/WebObjects/Helpdesk.woa/wa/login?username=a&amp;password=b", headers (name -> a String or a
 * list of Strings; cookies go in the "cookie" header as "name=value; name2=value2") and, for a POST, an
 * application/x-www-form-urlencoded body. Form values come from the query string and that body.
 */
public class WORequest extends WOMessage {
    private final String _method;
    private final String _uri;
    private String _adaptorPrefix;
    private String _applicationName;
    private int _applicationNumber = -1;
    private String _requestHandlerKey;
    private String _requestHandlerPath;
    private final String _queryString;
    private NSMutableDictionary<String, NSMutableArray<Object>> _formValues;
    private String _defaultFormValueEncoding = defaultEncoding();
    WOContext _context;

    /**
     * The httpVersion argument is ignored in this stub; WebObjects' WORequest keeps it and returns
     * it from httpVersion().
     */
    public WORequest(String method, String uri, String httpVersion, NSDictionary headers, NSData content, NSDictionary userInfo) {
        _method = method;
        _uri = uri;
        if (headers != null) {
            for (Object key : headers.allKeys()) {
                Object value = headers.objectForKey(key);
                if (value instanceof List) {
                    for (Object each : (List<?>) value) {
                        _appendHeader(String.valueOf(each), key.toString());
                    }
                } else {
                    _appendHeader(String.valueOf(value), key.toString());
                }
            }
        }
        if (content != null) {
            setContent(content);
        }
        setUserInfo(userInfo);
        int query = uri.indexOf('?');
        _queryString = query < 0 ? null : uri.substring(query + 1);
        String path = query < 0 ? uri : uri.substring(0, query);
        int woa = path.indexOf(".woa");
        if (woa >= 0) {
            int slash = path.lastIndexOf('/', woa);
            _adaptorPrefix = path.substring(0, Math.max(slash, 0));
            _applicationName = path.substring(slash + 1, woa);
            path = path.substring(woa + 4);
        }
        String[] parts = path.replaceFirst("^/+", "").split("/", 2);
        if (parts[0].matches("\\d+")) {
            _applicationNumber = Integer.parseInt(parts[0]);
            parts = (parts.length > 1 ? parts[1] : "").split("/", 2);
        }
        _requestHandlerKey = parts[0].length() == 0 ? null : parts[0];
        _requestHandlerPath = parts.length > 1 ? parts[1] : "";
    }

    public String method() {
        return _method;
    }

    public String uri() {
        return _uri;
    }

    /** The part of the URI before "/Name.woa", or null if the URI names no application. */
    public String adaptorPrefix() {
        return _adaptorPrefix;
    }

    public String applicationName() {
        return _applicationName;
    }

    public int applicationNumber() {
        return _applicationNumber;
    }

    /** "wa", "wo", ... or null. */
    public String requestHandlerKey() {
        return _requestHandlerKey;
    }

    /** What follows the request handler key, e.g. "DirectAction/login" or "sessionID/contextID.senderID". */
    public String requestHandlerPath() {
        return _requestHandlerPath;
    }

    /** From the form value or cookie "wosid", else from a component action URL. */
    public String sessionID() {
        String id = stringFormValueForKey("wosid");
        if (id == null) {
            id = cookieValueForKey("wosid");
        }
        if (id == null && "wo".equals(_requestHandlerKey) && _requestHandlerPath.indexOf('/') > 0) {
            id = _requestHandlerPath.substring(0, _requestHandlerPath.indexOf('/'));
        }
        return id;
    }

    public Object formValueForKey(String key) {
        NSArray<Object> values = formValuesForKey(key);
        return values == null || values.count() == 0 ? null : values.objectAtIndex(0);
    }

    public String stringFormValueForKey(String key) {
        Object value = formValueForKey(key);
        return value == null ? null : value.toString();
    }

    public Number numericFormValueForKey(String key, NSNumberFormatter formatter) {
        String value = stringFormValueForKey(key);
        if (value == null) {
            return null;
        }
        try {
            return (Number) formatter.parseObject(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public NSArray<Object> formValuesForKey(String key) {
        return _formValues().objectForKey(key);
    }

    public String cookieValueForKey(String key) {
        String header = headerForKey("cookie");
        if (header == null) {
            return null;
        }
        for (String pair : header.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).trim().equals(key)) {
                return pair.substring(equals + 1).trim();
            }
        }
        return null;
    }

    public void setDefaultFormValueEncoding(String encoding) {
        _defaultFormValueEncoding = encoding;
    }

    /** No detection here: form values are always decoded with the default form value encoding. */
    public void setFormValueEncodingDetectionEnabled(boolean enabled) {
    }

    public String _serverName() {
        String name = headerForKey("x-webobjects-server-name");
        if (name == null) {
            name = headerForKey("server_name");
        }
        if (name == null && headerForKey("host") != null) {
            name = headerForKey("host").replaceFirst(":\\d+$", "");
        }
        return name == null ? "localhost" : name;
    }

    public String _serverPort() {
        String port = headerForKey("x-webobjects-server-port");
        if (port == null) {
            port = headerForKey("server_port");
        }
        if (port == null && headerForKey("host") != null && headerForKey("host").matches(".*:\\d+$")) {
            port = headerForKey("host").replaceFirst("^.*:", "");
        }
        return port == null ? "80" : port;
    }

    /** Parsed on first use, so that an encoding set before then applies. */
    private NSMutableDictionary<String, NSMutableArray<Object>> _formValues() {
        if (_formValues == null) {
            _formValues = new NSMutableDictionary<>();
            _addFormValues(_queryString);
            String type = headerForKey("content-type");
            // Only a POST body with no content type or an application/x-www-form-urlencoded one
            // gives form values in this stub. WebObjects also parses multipart/form-data bodies
            // into form values. The body bytes are read one char per byte here and then
            // URL-decoded with the default form value encoding.
            if ("POST".equalsIgnoreCase(_method) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                _addFormValues(content().length() == 0 ? null : new String(content().bytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return _formValues;
    }

    private void _addFormValues(String encoded) {
        if (encoded == null || encoded.length() == 0) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = _urlDecode(equals < 0 ? pair : pair.substring(0, equals));
            String value = equals < 0 ? "" : _urlDecode(pair.substring(equals + 1));
            NSMutableArray<Object> values = _formValues.objectForKey(key);
            if (values == null) {
                values = new NSMutableArray<>();
                _formValues.setObjectForKey(values, key);
            }
            values.addObject(value);
        }
    }

    private String _urlDecode(String string) {
        try {
            return URLDecoder.decode(string, _defaultFormValueEncoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unknown form value encoding " + _defaultFormValueEncoding, e);
        }
    }
}
