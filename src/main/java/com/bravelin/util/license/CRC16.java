/*
 * Keeps a running checksum in crc that update folds bytes into, getValue reads and reset clears.
 */
package com.bravelin.util.license;

import java.util.zip.Checksum;

/**
 * The common CRC-16 (polynomial 0x8005, bits reflected, initial value 0).
 */
public class CRC16 implements Checksum {
  private int crc = 0;

  public void update(int b) {
    // Masking drops the sign extension of negative bytes from the array overload.
    crc ^= (b & 0xFF);
    for (int i = 0; i < 8; i++) {
      crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : (crc >>> 1);
    }
  }

  public void update(byte[] buf, int off, int len) {
    for (int i = off; i < off + len; i++) {
      update(buf[i]);
    }
  }

  public long getValue() {
    return crc;
  }

  public void reset() {
    crc = 0;
  }
}
