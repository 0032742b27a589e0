/* Stand-in for WebObjects' com.webobjects.foundation.NSData: a small working replacement for this program (see README). */
package com.webobjects.foundation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** An immutable array of bytes. */
public class NSData implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] _bytes;

    public NSData() {
        _bytes = new byte[0];
    }

    public NSData(byte[] bytes) {
        _bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    /** Reads the stream to its end; chunkSize is only a hint. */
    public NSData(InputStream stream, int chunkSize) throws IOException {
        _bytes = stream.readAllBytes();
    }

    public NSData(String value, String encoding) {
        try {
            _bytes = value.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported encoding " + encoding, e);
        }
    }

    public int length() {
        return _bytes.length;
    }

    public byte[] bytes() {
        return _bytes.clone();
    }

    public InputStream stream() {
        return new ByteArrayInputStream(_bytes);
    }

    public void writeToStream(OutputStream stream) throws IOException {
        stream.write(_bytes);
    }

    public boolean equals(Object other) {
        return other instanceof NSData && Arrays.equals(_bytes, ((NSData) other)._bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(_bytes);
    }

    public Object clone() {
        return this;
    }

    /** The property-list form: hexadecimal digits between angle brackets. */
    public String toString() {
        StringBuilder result = new StringBuilder(_bytes.length * 2 + 2).append('<');
        for (byte b : _bytes) {
            result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return result.append('>').toString();
    }
}
