/* Stand-in for WebObjects' com.webobjects.foundation.NSPropertyListSerialization: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Map;

/**
 * Reads and writes old-style ASCII property lists: { key = value; }, ( a, b ), "quoted" or unquoted strings, <hex data>,
 * with // and slash-star comments. Dictionaries and arrays are read as NSMutableDictionary and NSMutableArray.
 */
public class NSPropertyListSerialization {

    private NSPropertyListSerialization() {
    }

    /** Null for null or blank text; IllegalArgumentException when the text is not a property list. */
    public static Object propertyListFromString(String string) {
        if (string == null) {
            return null;
        }
        _Parser parser = new _Parser(string);
        parser.skipWhitespace();
        if (parser.atEnd()) {
            return null;
        }
        Object result = parser.parseObject();
        parser.skipWhitespace();
        if (!parser.atEnd()) {
            throw parser.error("unexpected text after the property list");
        }
        return result;
    }

    public static String stringFromPropertyList(Object plist) {
        StringBuilder result = new StringBuilder();
        _write(plist, result, 0);
        return result.toString();
    }

    /** True for "YES", "true", "Y", "T" (any case) and for a non-zero integer. */
    public static boolean booleanForString(String string) {
        if (string == null) {
            return false;
        }
        String s = string.trim();
        if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("t")) {
            return true;
        }
        try {
            return Integer.parseInt(s) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void _write(Object plist, StringBuilder out, int indent) {
        if (plist instanceof Map) {
            out.append("{\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) plist).entrySet()) {
                _indent(out, indent + 1);
                _writeString(String.valueOf(entry.getKey()), out);
                out.append(" = ");
                _write(entry.getValue(), out, indent + 1);
                out.append(";\n");
            }
            _indent(out, indent);
            out.append('}');
        } else if (plist instanceof NSArray) {
            out.append('(');
            Enumeration<?> e = ((NSArray<?>) plist).objectEnumerator();
            for (int i = 0; e.hasMoreElements(); i++) {
                out.append(i > 0 ? ", " : "");
                _write(e.nextElement(), out, indent);
            }
            out.append(')');
        } else if (plist instanceof NSData) {
            out.append(plist);
        } else {
            _writeString(String.valueOf(plist), out);
        }
    }

    private static void _indent(StringBuilder out, int indent) {
        for (int i = 0; i < indent; i++) {
            out.append('\t');
        }
    }

    private static void _writeString(String string, StringBuilder out) {
        boolean plain = string.length() > 0;
        for (int i = 0; i < string.length() && plain; i++) {
            plain = _isUnquotedChar(string.charAt(i));
        }
        if (plain) {
            out.append(string);
            return;
        }
        out.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '"': out.append("\\\""); break;
            case '\\': out.append("\\\\"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            default:
                if (c < 0x20) {
                    out.append(String.format("\\%03o", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        out.append('"');
    }

    static boolean _isUnquotedChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '$' || c == '.'
                || c == '/' || c == ':' || c == '-' || c == '+';
    }

    private static final class _Parser {
        private final String _text;
        private int _index;

        _Parser(String text) {
            _text = text;
        }

        boolean atEnd() {
            return _index >= _text.length();
        }

        IllegalArgumentException error(String message) {
            int line = 1;
            for (int i = 0; i < _index && i < _text.length(); i++) {
                if (_text.charAt(i) == '\n') {
                    line++;
                }
            }
            return new IllegalArgumentException("Property list parse error at line " + line + ": " + message);
        }

        void skipWhitespace() {
            while (_index < _text.length()) {
                char c = _text.charAt(_index);
                if (Character.isWhitespace(c) || c == '\uFEFF') {
                    _index++;
                } else if (_text.startsWith("//", _index)) {
                    int end = _text.indexOf('\n', _index);
                    _index = end < 0 ? _text.length() : end + 1;
                } else if (_text.startsWith("/*", _index)) {
                    int end = _text.indexOf("*/", _index + 2);
                    if (end < 0) {
                        throw error("unterminated comment");
                    }
                    _index = end + 2;
                } else {
                    return;
                }
            }
        }

        private char next() {
            skipWhitespace();
            if (atEnd()) {
                throw error("unexpected end of text");
            }
            return _text.charAt(_index);
        }

        Object parseObject() {
            char c = next();
            if (c == '{') {
                _index++;
                NSMutableDictionary<Object, Object> dictionary = new NSMutableDictionary<>();
                while (next() != '}') {
                    Object key = parseObject();
                    if (next() != '=') {
                        throw error("expected '=' after key " + key);
                    }
                    _index++;
                    Object value = parseObject();
                    dictionary.setObjectForKey(value, key);
                    char after = next();
                    if (after == ';') {
                        _index++;
                    } else if (after != '}') {
                        throw error("expected ';' after the value of key " + key);
                    }
                }
                _index++;
                return dictionary;
            } else if (c == '(') {
                _index++;
                NSMutableArray<Object> array = new NSMutableArray<>();
                while (next() != ')') {
                    array.addObject(parseObject());
                    char after = next();
                    if (after == ',') {
                        _index++;
                    } else if (after != ')') {
                        throw error("expected ',' or ')' in array");
                    }
                }
                _index++;
                return array;
            } else if (c == '<') {
                return parseData();
            } else if (c == '"' || c == '\'') {
                return parseQuotedString(c);
            } else if (_isUnquotedChar(c)) {
                int start = _index;
                while (_index < _text.length() && _isUnquotedChar(_text.charAt(_index))) {
                    _index++;
                }
                return _text.substring(start, _index);
            }
            throw error("unexpected character '" + c + "'");
        }

        private NSData parseData() {
            int end = _text.indexOf('>', _index);
            if (end < 0) {
                throw error("unterminated data");
            }
            String hex = _text.substring(_index + 1, end).replaceAll("\\s", "");
            if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
                throw error("bad hexadecimal data");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int i = 0; i < hex.length(); i += 2) {
                bytes.write(Integer.parseInt(hex.substring(i, i + 2), 16));
            }
            _index = end + 1;
            return new NSData(bytes.toByteArray());
        }

        private String parseQuotedString(char quote) {
            StringBuilder result = new StringBuilder();
            _index++;
            while (true) {
                if (atEnd()) {
                    throw error("unterminated string");
                }
                char c = _text.charAt(_index++);
                if (c == quote) {
                    return result.toString();
                }
                if (c != '\\') {
                    result.append(c);
                    continue;
                }
                if (atEnd()) {
                    throw error("unterminated string");
                }
                c = _text.charAt(_index++);
                switch (c) {
                case 'n': result.append('\n'); break;
                case 't': result.append('\t'); break;
                case 'r': result.append('\r'); break;
                case 'a': result.append('\u0007'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'v': result.append('\u000B'); break;
                case 'U':
                case 'u': {
                    int end = Math.min(_index + 4, _text.length());
                    result.append((char) Integer.parseInt(_text.substring(_index, end), 16));
                    _index = end;
                    break;
                }
                default:
                    if (c >= '0' && c <= '7') {
                        int value = c - '0';
                        for (int n = 0; n < 2 && !atEnd() && _text.charAt(_index) >= '0' && _text.charAt(_index) <= '7'; n++) {
                            value = value * 8 + (_text.charAt(_index++) - '0');
                        }
                        result.append((char) value);
                    } else {
                        result.append(c);
                    }
                }
            }
        }
    }
}
