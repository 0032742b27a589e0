package com.bravelin.util.license;

/**
 * Writes bytes as hexadecimal text, two lower-case digits per byte with no separators.
 */
public class HexDumper {

  public static String formatBytes(byte[] bytes) {
    StringBuffer buf = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      buf.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
      buf.append(Character.forDigit(bytes[i] & 0xF, 16));
    }
    return buf.toString();
  }
}
