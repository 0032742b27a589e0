/*
 * Checks the charset through the JVM's lookup by name, and the provider's answer for another name.
 */
package com.bravelin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.Charset;

import org.junit.Test;

/** The UTF-16LE-BOM charset is served by the program's provider, registered with the JVM. */
public class MDSUnicodeCharsetProviderTest {

    @Test
    public void jvmLookupFindsTheProviderAndWritesTheByteOrderMark() {
        byte[] encoded = "Ab".getBytes(Charset.forName("utf-16le-bom"));
        // The FF FE byte order mark comes first, then each character as a little-endian 16-bit
        // unit.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xfe, 'A', 0, 'b', 0}, encoded);
    }

    @Test
    public void otherNamesAreLeftToOtherProviders() {
        assertNull(new MDSUnicodeCharsetProvider().charsetForName("UTF-16LE"));
    }
}
