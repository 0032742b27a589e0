/*
 * Holds a license as four 4-digit hex fields and checks them against two CRC16 checksums. The
 * fields are stored in a bit-scrambled form. A key is built either from raw fields or by parsing a
 * license string with setLicense; the second constructor then rejects the key unless isValid
 * passes. Each reader of decoded values (isValid, getExpDate, getSupportExpDate, getExpData,
 * getMiscData) first calls descramble to rewrite the fields in place, reads them, and then calls
 * scramble, so the stored fields are scrambled again between calls. Dates are counts of days since
 * the epoch, and an expiration of zero means the license never expires.
 */
package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class LicenseKey {
  protected static Logger _logger = LoggerUtils.getLogger(LicenseKey.class);
  
  /**
   * Same four fields as getLicense, but without dashes and in lower case; fields 0123, 1234, 45AF
   * and E5B6 give "0123123445afe5b6".
   */
  public String unformattedLicense() {
    String lic = this.getExpField() + this.getMiscField() + this.getCrcField() + this.getKeyCrcField();
    return lic.toLowerCase();
  }
  
  // All four fields are 16-bit (4-digit)
  // hexadecimal numbers.
  private String licensee;  // Who this license is for
  private String expField;  // exp- expiration date (# of days since Jan 1, 1970 in HEX) [unexpiring = 0]
  private String miscField; // misc- support expiration date (# of days since Jan 1, 1970 in HEX)
  private String crcField;  // crc- CRC of licensee, exp field, misc field and appKey
  private String keyCrcField;  // keyCrc- CRC of exp, misc, and crc field
  /**
   * Mixed into the licensee CRC by calcCrcField; only its low byte reaches the checksum, because
   * ByteArrayOutputStream.write(int) keeps only the lowest 8 bits.
   */
  private int appKey;

  /**
   * Stores the fields exactly as given, with no parsing and no validity check; callers must pass
   * the scrambled form that isValid and the date getters expect.
   */
  public LicenseKey(int appKey, String licensee, String expField, String miscField, String crcField, String keyCrcField) {
    this.appKey = appKey;
    setLicensee(licensee);
    setExpField(expField);
    setMiscField(miscField);
    setCrcField(crcField);
    setKeyCrcField(keyCrcField);
  }

  /**
   * A badly formed string raises InvalidKeySyntaxException from setLicense. A well-formed string
   * whose checksums do not match raises InvalidKeyException.
   */
  public LicenseKey(int appKey, String licensee, String license) 
    throws InvalidKeyException, InvalidKeySyntaxException {
    this.appKey = appKey;
    setLicensee(licensee);
    setLicense(license);
    if (!isValid())
      throw new InvalidKeyException("Invalid key.");
  }

  /**
   * The epoch instant, which is what getExpDate yields when the decoded expiration field is zero.
   */
  public static Date unlimitedDate() {
    return new Date((long)0);
  }

  public boolean isUnexpiringLicense()
    throws InvalidKeyException {
    return unlimitedDate().equals(getExpDate());
  }

  /**
   * A never-expiring license is never reported as expired; any other license counts as expired
   * once its expiration date is strictly before the current time.
   */
  public boolean isExpiredLicense()
    throws InvalidKeyException {
    boolean expired;
    expired = false;
    if (!isUnexpiringLicense())
      if (getExpDate().compareTo(new Date()) < 0)
        expired = true;
    return expired;
  }
  
  public String getLicense() {
    String lic = this.getExpField() + "-" + this.getMiscField() + "-" + this.getCrcField() + "-" + this.getKeyCrcField();
    return lic.toUpperCase();
  }

  public String getLicensee() {
    return licensee;
  }
  
  /**
   * Returns the descrambled expiration field as a signed 16-bit value, so a field of FFFF comes
   * back as -1.
   */
  public short getExpData()
    throws InvalidKeyException {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get exp data");
    // Descramble to get the date.
    descramble();
    short expData = (short) Integer.parseInt(getExpField(), 16);
    scramble();
    return expData;
  }

  public short getMiscData()
    throws InvalidKeyException {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get misc data");
    descramble();
    short miscData = (short) Integer.parseInt(getMiscField(), 16);
    scramble();
    return miscData;
  }
  
  public String getExpField() {
    return expField;
  }

  public String getMiscField() {
    return miscField;
  }

  public String getCrcField() {
    return crcField;
  }

  public String getKeyCrcField() {
    return keyCrcField;
  }

  public void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  public void setLicense(String license) 
    throws InvalidKeySyntaxException {
    RE regExp = new RE();
    try {
      // Valid formats: "0123-1234-45AF-e5b6" OR "0123123445afe5b6" etc.
      regExp = new RE("^\\s*([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?([:xdigit:][:xdigit:][:xdigit:][:xdigit:])\\s*$");
    }
    catch (RESyntaxException e) {
      _logger.error(e);
    }
    // Accepts four groups of four hex digits, with an optional dash between groups and optional
    // surrounding whitespace. The groups are stored in order as exp, misc, crc and keyCrc, with
    // their case unchanged.
    boolean matched = regExp.match(license);
    if (matched) {
      setExpField(regExp.getParen(1));
      setMiscField(regExp.getParen(2));
      setCrcField(regExp.getParen(3));
      setKeyCrcField(regExp.getParen(4));
    }
    else
      throw new InvalidKeySyntaxException();
  }

  public void setExpField(String expField) {
    this.expField = expField;
  }

  public void setMiscField(String miscField) {
    this.miscField = miscField;
  }

  public void setCrcField(String crcField) {
    this.crcField = crcField;
  }

  public void setKeyCrcField(String keyCrcField) {
    this.keyCrcField = keyCrcField;
  }
  
  /**
   * Java's "UTF-16" encoder writes a byte-order mark before the characters, so these bytes include
   * it; on an encoding error the empty array is returned.
   */
  private byte[] getLicenseeBytes() {
    byte[] bytes = new byte[0];
    try {
      bytes = licensee.getBytes("UTF-16");
    }
    catch (UnsupportedEncodingException e) {
      _logger.error(e);
    }
    return bytes;
  }
  
  /**
   * Two big-endian bytes per field, exp then misc, four bytes in all.
   */
  private byte[] getExpMiscBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(hexStrToByteArr(expField));
      bytes.write(hexStrToByteArr(miscField));
    }
    catch (IOException e) {
      _logger.error(e);
    }
    return bytes.toByteArray();
  }
  
  /**
   * Exp, misc and crc as six bytes; this is the input to the keyCrc checksum.
   */
  private byte[] getFirstBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(getExpMiscBytes());
      bytes.write(hexStrToByteArr(crcField));
    }
    catch (IOException e) {
      _logger.error(e);
    }
    return bytes.toByteArray();
  }
  
  /**
   * All four fields as eight bytes in field order.
   */
  private byte[] getBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(8*2);
    try {
      bytes.write(getFirstBytes());
      bytes.write(hexStrToByteArr(keyCrcField));
    }
    catch (IOException e) {
      _logger.error(e);
    }
    return bytes.toByteArray();
  }
  
  private static int calcCrc(byte[] bytes) {
    CRC16 crc = new CRC16();
    crc.update(bytes, 0, bytes.length);
    return (int) crc.getValue();
  }

  /**
   * Parses a hex field and emits its two bytes, high byte first; the short cast keeps only the low
   * 16 bits, so "45AF" gives {0x45, 0xAF}.
   */
  private static byte[] hexStrToByteArr(String str) {
    int val = (short) Integer.parseInt(str, 16);
    ByteArrayOutputStream bytes2 = new ByteArrayOutputStream(8*2);
    bytes2.write(0xFF & (val >>> 8));
    bytes2.write(0xFF & val);
    return bytes2.toByteArray();
  }

  public final static String shortToHexStr(short val) {
    // Converts a short to a two-byte hexadecimal code
    HexDumper hd = new HexDumper();
    byte[] bytes = new byte[2];
    // High byte then low byte, so 0x45AF gives {0x45, 0xAF}, which HexDumper formats as text.
    bytes[0] = (byte) (0xFF & (val >>> 8));
    bytes[1] = (byte) (0xFF & val);
    return new String(hd.formatBytes(bytes));
  }
  
  /**
   * Checksum over the licensee's UTF-16 bytes, followed by one byte each from exp, misc and
   * appKey. write(int) keeps only the low 8 bits, so exp 0x45AF contributes just 0xAF. isValid
   * calls this on descrambled fields.
   */
  public final String calcCrcField() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(getLicenseeBytes());
    }
    catch (IOException e) {
      _logger.error(e);
    }
    bytes.write((short) Integer.parseInt(expField, 16));
    bytes.write((short) Integer.parseInt(miscField, 16));
    bytes.write(appKey);
    return shortToHexStr((short) calcCrc(bytes.toByteArray()));
  }

  /**
   * Checksum over the exp, misc and crc bytes, so keyCrc also covers the crc field.
   */
  public final String calcKeyCrcField() {
    return shortToHexStr((short) calcCrc(getFirstBytes()));
  }

  @Override
  public String toString() {
    return getLicense();
  }

  /**
   * Converts a day count to milliseconds; a descrambled field of 0x0002 gives 2 * 86400000 =
   * 172800000 ms after the epoch.
   */
  public java.util.Date getExpDate()
    throws InvalidKeyException {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get date");
    java.util.Date expDate;

    // Convert the hex integer to a long only after we are sure
    // that it is valid, temporarily.
    long dateLong;

    // Descramble to get the date.
    descramble();

    // Convert the hex exp field to a long.
    dateLong = Integer.parseInt(expField, 16);

    // Get the milliseconds from the days
    expDate = new Date(dateLong * 86400000);
    scramble();
    return expDate;
  }

  /**
   * Same conversion as getExpDate but from the misc field; 0x0010 gives 16 days after the epoch.
   */
  public java.util.Date getSupportExpDate()
    throws InvalidKeyException {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get date");
    java.util.Date expDate;

    // Convert the hex integer to a long only after we are sure
    // that it is valid, temporarily.
    long dateLong;

    // Descramble to get the date.
    descramble();

    // Convert the hex misc field to a long.
    dateLong = Integer.parseInt(miscField, 16);

    // Get the milliseconds from the days
    expDate = new Date(dateLong * 86400000);
    scramble();
    return expDate;
  }

  public boolean isValid() {
    boolean result = false;

    // Unscramble.
    descramble();

    // descramble has rewritten all four fields through shortToHexStr, so both sides of each equals
    // check come from the same formatter.
    if ((getKeyCrcField()).equals(calcKeyCrcField()) &&
        (getCrcField()).equals(calcCrcField()))
      result = true;

    // Scramble again.
    scramble();
    return result;
  }

  /**
   * Maps a bit index 0..63 to field = index / 16, byte = (index % 16) / 8 and bit = index % 8
   * within that byte. Bit 27 is field 1, byte 1, bit 3; bit 55 is field 3, byte 0, bit 7. Byte 0
   * is the high byte.
   */
  private static void swapBits(byte fields[][], int fromBit, int toBit) {
    int fromField = fromBit >>> 4; // /16;
    int fromFieldBit = fromBit - 16 * fromField;
    int fromFieldByte = fromFieldBit >>> 3; // /8
    int fromFieldByteBit = fromFieldBit - 8 * fromFieldByte;
    int toField = toBit >>> 4; // /16;
    int toFieldBit = toBit - 16 * toField;
    int toFieldByte = toFieldBit >>> 3; // /8
    int toFieldByteBit = toFieldBit - 8 * toFieldByte;

    // Each side isolates its bit with a mask and shifts the result; when the two shifted values
    // differ, both bits are flipped with XOR.
    int fromBitVal = ((fields[fromField][fromFieldByte] &
                       (1 << fromFieldByteBit)) >>>
                      (fromFieldByteBit - 1));
    int toBitVal = ((fields[toField][toFieldByte] &
                     (1 << toFieldByteBit)) >>>
                    (toFieldByteBit - 1));

    if (fromBitVal != toBitVal) {
      // Bits differ: flipping both swaps them
      fields[fromField][fromFieldByte] ^= (1 << fromFieldByteBit);
      fields[toField][toFieldByte] ^= (1 << toFieldByteBit);
    }
  }
  
  /**
   * Indexes 0..3 are exp, misc, crc and keyCrc, each as two big-endian bytes, matching the field
   * numbering swapBits computes.
   */
  private byte[][] getFieldByteArr() {
    byte[][] fields = {
      hexStrToByteArr(getExpField()),
      hexStrToByteArr(getMiscField()),
      hexStrToByteArr(getCrcField()),
      hexStrToByteArr(getKeyCrcField())
    };
    return fields;
  }
  
  private void updateFieldsWithByteArr(byte[][] fields) {
    // Rebuilds each 16-bit value from its bytes; masking the low byte with 0xFF keeps its sign
    // from spilling into the high byte, so {0x12, 0xF0} gives 0x12F0.
    setExpField(shortToHexStr((short)((fields[0][0] << 8) | (fields[0][1] & 0xFF))));
    setMiscField(shortToHexStr((short)((fields[1][0] << 8) | (fields[1][1] & 0xFF))));
    setCrcField(shortToHexStr((short)((fields[2][0] << 8) | (fields[2][1] & 0xFF))));
    setKeyCrcField(shortToHexStr((short)((fields[3][0] << 8) | (fields[3][1] & 0xFF))));
  }
  
  /**
   * Eight fixed bit-pair exchanges across the 64 bits of the four fields. descramble runs the same
   * pairs in reverse order, and that order matters because bit 10 appears in two pairs.
   */
  public final void scramble() {
      byte fields[][] = getFieldByteArr();
      swapBits(fields, 27, 55);
      swapBits(fields, 35, 50);
      swapBits(fields, 0, 32);
      swapBits(fields, 10, 17);
      swapBits(fields, 63, 2);
      swapBits(fields, 5, 42);
      swapBits(fields, 9, 19);
      swapBits(fields, 58, 10);
      updateFieldsWithByteArr(fields);
  }

  /**
   * Callers must follow this with scramble once they finish reading, as isValid and the date
   * getters do.
   */
  private void descramble() {
      byte fields[][] = getFieldByteArr();
      swapBits(fields, 58, 10);
      swapBits(fields, 9, 19);
      swapBits(fields, 5, 42);
      swapBits(fields, 63, 2);
      swapBits(fields, 10, 17);
      swapBits(fields, 0, 32);
      swapBits(fields, 35, 50);
      swapBits(fields, 27, 55);
      updateFieldsWithByteArr(fields);
  }
}
