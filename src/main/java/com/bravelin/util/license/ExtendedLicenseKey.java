package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

@SuppressWarnings({"JavaDoc"})
public class ExtendedLicenseKey {


  // Logging instances for this class =============================================================
  protected static Logger _logger = LoggerUtils.getLogger(ExtendedLicenseKey.class);

  // Private Constants ============================================================================
  private static final String _LICENSE_CHARS = "123456789ABCDEFGHJKLMNPQRSTUWXYZ";
  private static final int _BITS_PER_CHAR = 5;
  private static final int _NUM_BYTES_IN_KEY = 16;
  private static final int _BITS_PER_BYTE = 8;

  // Fields =======================================================================================
  private String licensee;
  private String expField;    // short base 16 value storing the number of days since the epoch when the key expires
  private String dataField0;  // short base 16 value, also read as the number of days since the epoch when support expires
  private String dataField1;
  private String dataField2;
  private String dataField3;
  private String dataField4;
  private String crcField;    // short base 16 representing the crc of licensee, expField, the data fields and appKey
  private String keyCrcField; // short base 16 representing the crc of expField, the data fields, and crcField

  private int appKey;


 /**
  * @return a string with all the hex numbers concatenated to each other, no spaces, no nothing, all lowercase
  */
  public String unformattedLicense() {
    String lic = getExpField() + getDataField0() + getDataField1() + getDataField2() + getDataField3() + getDataField4() + getCrcField() + getKeyCrcField();
    return lic.toLowerCase();
  }


  // Constructor ==================================================================================

  public ExtendedLicenseKey(int appKey, String licensee, String expField, String dataField0, String dataField1, String dataField2, String dataField3, String dataField4, String crcField, String keyCrcField) {
    this.appKey = appKey;
    setLicensee(licensee);

    setExpField(expField);
    setDataField0(dataField0);
    setDataField1(dataField1);
    setDataField2(dataField2);
    setDataField3(dataField3);
    setDataField4(dataField4);
    setCrcField(crcField);
    setKeyCrcField(keyCrcField);
  }

  /**
   *
   * @param appKey application constant that is mixed into the CRC of the key
   * @param licensee
   * @param license
   * @throws InvalidKeyException if the key entered is invalid because the CRC or key fails, doesn't validate at all
   * @throws InvalidKeySyntaxException   if the key is the wrong format
   */
  public ExtendedLicenseKey(int appKey, String licensee, String license) throws InvalidKeyException, InvalidKeySyntaxException {
    this.appKey = appKey;
    setLicensee(licensee);
    setLicense(license);
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key.");
    }
  }


  // Logic ========================================================================================
  /**
   *
   * @return a date that is the epoch time
   */
  public static Date unlimitedDate() {
    return new Date(0);
  }


  /**
   * If expiration date for this key is the epoch time, then it never expires
   * @return true if this license has the epoch time as its expiration date
   * @throws InvalidKeyException if this key isn't valid at all
   */
  public boolean isUnexpiringLicense() throws InvalidKeyException {
    return unlimitedDate().equals(getExpDate());
  }


  /**
   * Determine if expiration date has passed compared to the current date.
   * Being that this does not tap into any server information, a date that has passed will be considered expired regardless
   * of whether the current date is the authoritative date.
   * @return true if the expiration date for this key is earlier than the current date.
   * @throws InvalidKeyException by virtue of calling getExpDate(), this will throw an invalid key exception if the
   * key isn't valid.
   */
  public boolean isExpiredLicense() throws InvalidKeyException {
    boolean expired = false;   // innocent until proven guilty
    if (!isUnexpiringLicense()) {
      if (getExpDate().compareTo(new Date()) < 0) {
        expired = true;
      }
    }
    return expired;
  }


  /**
   * This method generates a license string for this key.  This is generated every time the method is called
   * from the current values of the fields.
   */
  public String getLicense() {

    StringBuilder licenseStr = new StringBuilder("");

    // Set up a byte array to hold all of the fields; we will use all 128 bits.
    byte[][] fieldByteArr = getFieldByteArr();
    final byte[] bytes = new byte[fieldByteArr.length * 2];

    int curByte = 0;
    for (int curField = 0; curField < fieldByteArr.length; curField++) {
      bytes[curByte++] = fieldByteArr[curField][0];
      bytes[curByte++] = fieldByteArr[curField][1];
    }

    // For each character in the key we need 5 bits.
    // There are 128 total bits in all of the fields.  We go and scan those bits in order, building a character.
    // Either there are at least 5 bits left in the current byte,
    // which means we take the next 5 bits out of that byte,
    // or else there are less than 5 bits left in the current byte
    // which means we take those remaining low bits from this byte, shift them left and take the first bits from the next byte.

    // if we hit the last character but there's only 3 bits left over, there is no next byte;
    // the missing lower bits of that character are left as 0.

    curByte = 0;
    int curChar = 0;  // this tells us how many characters we have appended already.  We need this to place the dashes
    for (int curBit = 0; curBit < bytes.length * _BITS_PER_BYTE; curBit += _BITS_PER_CHAR) {
      int numBitsLeftInByte = _BITS_PER_BYTE - (curBit % _BITS_PER_BYTE);
      int charVal = 0;

      byte aByte = bytes[curByte];
      if (numBitsLeftInByte >= _BITS_PER_CHAR) {
        // take the next bits of the byte
        // that would be bits (numBitsLeftInByte-BITS_PER_CHAR...numBitsLeftInByte-1)

        charVal = ((bytes[curByte] >> (numBitsLeftInByte - _BITS_PER_CHAR)) & (((1 << _BITS_PER_CHAR) - 1)));
        if (numBitsLeftInByte == _BITS_PER_CHAR) {
          curByte++;
        }
      }
      else {
        // take the lowest bits of the byte and make them the higher bits of the new char
        charVal = (bytes[curByte] & ((1 << numBitsLeftInByte) - 1));
        curByte++;  // this is where we get the rest of the character

        final int bitsRemainingForChar = _BITS_PER_CHAR - numBitsLeftInByte;

        charVal <<= bitsRemainingForChar;
        if ((bitsRemainingForChar > 0) && (curByte < bytes.length)) {
          charVal |= (bytes[curByte] >> (_BITS_PER_BYTE - bitsRemainingForChar)) & ((1 << (bitsRemainingForChar)) - 1);
        }
      }

      if (curChar > 0 && curChar % 4 == 0) {
        licenseStr.append("-");
      }
      licenseStr.append(_LICENSE_CHARS.charAt(charVal));
      curChar++;

    }   // for each bit

    return licenseStr.toString();
  }

  public String getLicensee() {
    return licensee;
  }


  /**
   * Queries the key for the raw expiration field value
   *
   * @return the descrambled value of the expiration field
   * @throws InvalidKeyException if the key used to generate this object was invalid
   */
  public short getExpData() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key; can't get exp data");
    }

    descramble();

    short expData = (short)Integer.parseInt(getExpField(), 16); 

    // return scrambled state
    scramble();

    return expData;
  }


  /**
   * @return the descrambled value of data field 0
   * @throws InvalidKeyException if the key is invalid
   */
  public short getData0() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get data field 0");
    }
    descramble();

    final short data = (short)Integer.parseInt(getDataField0(), 16);

    scramble();
    return data;
  }

  public short getData1() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get data field 1");
    }
    descramble();

    final short data = (short)Integer.parseInt(getDataField1(), 16);

    scramble();
    return data;
  }

  public short getData2() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get data field 2");
    }
    descramble();

    final short data = (short)Integer.parseInt(getDataField2(), 16);

    scramble();
    return data;
  }

  public short getData3() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get data field 3");
    }
    descramble();

    final short data = (short)Integer.parseInt(getDataField3(), 16);

    scramble();
    return data;
  }

  public short getData4() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get data field 4");
    }
    descramble();

    final short data = (short)Integer.parseInt(getDataField4(), 16);

    scramble();
    return data;
  }


  public String getExpField() {
    return expField;
  }

  public String getDataField0() {
    return dataField0;
  }

  public String getCrcField() {
    return crcField;
  }

  public String getKeyCrcField() {
    return keyCrcField;
  }

  public String getDataField1() {
    return dataField1;
  }

  public String getDataField2() {
    return dataField2;
  }

  public String getDataField3() {
    return dataField3;
  }

  public String getDataField4() {
    return dataField4;
  }


  public void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  /**
   * Parses the license string into the fields of this key.
   * Dashes, spaces and tabs are ignored; letters are accepted in either case.
   * @param license
   * @throws InvalidKeySyntaxException
   */
  public void setLicense(String license) throws InvalidKeySyntaxException {
    license = ((license == null) ? "" : license);
    license = license.trim();
    if (MDSUtils.isEmptyOrNullString(license)) {
      throw new InvalidKeySyntaxException("No key provided.");
    }
    byte[] bytes = new byte[_NUM_BYTES_IN_KEY];

    // for each character in the key we need _BITS_PER_CHAR bits, which we store in order in the bytes.
    // There are 16 bytes we have to use.  A character that doesn't fit in the rest of the current byte
    // spills its low bits over into the next byte.
    int curByte = 0;
    int curBit = 0;   // the current bit position that we are appending to
    int bitsPerKey = _NUM_BYTES_IN_KEY * 8;
    for (int i=0; i<license.length(); i++) {
      char c = license.charAt(i);
      if (c == '-' || c == ' ' || c == '\t') {
        continue;
      }
      final int charVal = _LICENSE_CHARS.indexOf(Character.toUpperCase(c));
      if (charVal == -1) {
        throw new InvalidKeySyntaxException("Invalid character '" + c + "' in key.");
      }

      // get the remaining bits in the current byte to the right
      final int bitsRemainingInCurByte = _BITS_PER_BYTE - (curBit % _BITS_PER_BYTE);
      if (bitsRemainingInCurByte >= _BITS_PER_CHAR) {

        // all _BITS_PER_CHAR bits fit into this byte without having to go to the next byte
        final byte shiftedVal = (byte) (charVal << (bitsRemainingInCurByte - _BITS_PER_CHAR));

        // mask it with the current byte
        bytes[curByte] |= shiftedVal;

        // if the current byte is now full, move to next
        if (bitsRemainingInCurByte == _BITS_PER_CHAR) {
          curByte++;
        }
      }
      else {
        // the high bits of the character fill the rest of this byte, the low bits go into the top of the next byte
        final int bitsRemainingInCurVal = _BITS_PER_CHAR - bitsRemainingInCurByte;
        // right shift to get the high bits of the new char then put them into the low bits of this byte
        final byte shiftedVal = (byte) (charVal >> bitsRemainingInCurVal);

        bytes[curByte++] |= shiftedVal;
        if (curBit + _BITS_PER_CHAR > bitsPerKey) {
          // the last character only partly fits; anything after it is too much
          if (i + 1 < license.length()) {
            throw new InvalidKeySyntaxException("Invalid key: too many characters.");
          }
        } else {
          bytes[curByte] |= (byte) ((charVal & ((1 << bitsRemainingInCurVal) - 1)) << (_BITS_PER_BYTE - bitsRemainingInCurVal));
          // in this case, curByte'th byte is only partly filled, so we don't increment curByte
        }
      }
      curBit += _BITS_PER_CHAR;
    }

    final byte[][] fields = new byte[8][2];
    curByte = 0;
    int curField = 0;
    while (curByte < _NUM_BYTES_IN_KEY) {
      fields[curField][0] = bytes[curByte++];
      fields[curField][1] = bytes[curByte++];
      curField++;
    }

    updateFieldsWithByteArr(fields);
  }

  public void setExpField(String expDateField) {
    this.expField = expDateField;
  }

  public void setDataField0(String miscField) {
    this.dataField0 = miscField;
  }

  public void setDataField1(String dataField1) {
    this.dataField1 = dataField1;
  }

  public void setDataField2(String dataField2) {
    this.dataField2 = dataField2;
  }

  public void setDataField3(String dataField3) {
    this.dataField3 = dataField3;
  }

  public void setDataField4(String dataField4) {
    this.dataField4 = dataField4;
  }

  public void setCrcField(String crcField) {
    this.crcField = crcField;
  }

  public void setKeyCrcField(String keyCrcField) {
    this.keyCrcField = keyCrcField;
  }


  /**
   * This gets the bytes that represent the licensee
   *
   * @return the UTF-16 byte representation of the licensee, for the CRC
   */
  private byte[] getLicenseeBytes() {
    byte[] bytes = new byte[0];
    try {
      bytes = licensee.getBytes("UTF-16");
    } catch (UnsupportedEncodingException e) {
      _logger.error(e);
    }
    return bytes;
  }

  /**
   *
   * @return the byte representation of the data fields
   */
  private byte[] getDataBytes() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(hexStrToByteArr(expField));
      bytes.write(hexStrToByteArr(dataField0));
      bytes.write(hexStrToByteArr(dataField1));
      bytes.write(hexStrToByteArr(dataField2));
      bytes.write(hexStrToByteArr(dataField3));
      bytes.write(hexStrToByteArr(dataField4));
    } catch (IOException e) {
      _logger.error(e);
    }
    return bytes.toByteArray();
  }

  private byte[] getFirstBytes() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(getDataBytes());
      bytes.write(hexStrToByteArr(crcField));
    } catch (IOException e) {
      _logger.error(e);
    }
    return bytes.toByteArray();
  }

  private byte[] getBytes() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(getFirstBytes());
      bytes.write(hexStrToByteArr(keyCrcField));
    } catch (IOException e) {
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
   * Parses a hex string as a short and renders it into 2 bytes; null is treated as 0.
   * @param str the hexadecimal value to parse and render into an ordered array of 2 bytes
   * @return a byte array holding the value of str as 2 bytes
   */
  private static byte[] hexStrToByteArr(String str) {
    str = (str == null) ? "0" : str;
    final int val = (short)Integer.parseInt(str, 16);
    @SuppressWarnings({"MismatchedReadAndWriteOfArray"}) ByteArrayOutputStream bytes = new ByteArrayOutputStream(_NUM_BYTES_IN_KEY);
    // Big Endian
    bytes.write(0xff & (val >>> 8));
    bytes.write(0xff & val);
    return bytes.toByteArray();
  }


  public static final String shortToHexStr(short val) {
    new HexDumper();
    byte[] bytes = new byte[2];
    bytes[0] = (byte)(0xff & (val >>> 8));
    bytes[1] = (byte)(0xff & val);
    return new String(HexDumper.formatBytes(bytes));
  }


  public final String calcCrcField() {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      bytes.write(getLicenseeBytes());
    } catch (IOException e) {
      _logger.error(e);
    }
    expField = (expField == null) ? "" : expField;
    bytes.write(getBase16Short(expField));
    bytes.write(getBase16Short(dataField0));
    bytes.write(getBase16Short(dataField1));
    bytes.write(getBase16Short(dataField2));
    bytes.write(getBase16Short(dataField3));
    bytes.write(getBase16Short(dataField4));
    bytes.write(appKey);
    return shortToHexStr((short) calcCrc(bytes.toByteArray()));
  }

  /**
   * Parses a base 16 string into a short; a null or empty string gives 0.
   * @param str base 16 string to parse
   * @return the parsed value as a short
   */
  private static short getBase16Short(String str) {
    short value = 0;
    if (!MDSUtils.isEmptyOrNullString(str)) {
      value = (short) Integer.parseInt(str, 16);
    }
    return value;
  }

  public final String calcKeyCrcField() {
    return shortToHexStr((short) calcCrc(getFirstBytes()));
  }


  @Override
  public String toString() {
    return getLicense();
  }


  public Date getExpDate() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get date");
    }

    descramble();

    long dateLong;
    Date expDate = new Date(((dateLong = Integer.parseInt(expField, 16))) * 1000 * 60 * 60 * 24);

    // return scrambled state
    scramble();

    return expDate;
  }


  public Date getSupportExpDate() throws InvalidKeyException {
    if (!isValid()) {
      throw new InvalidKeyException("Invalid key: can't get date");
    }

    descramble();

    long dateLong;
    Date expDate = new Date(((dateLong = Integer.parseInt(dataField0, 16))) * 1000 * 60 * 60 * 24);

    // return scrambled state
    scramble();
    return expDate;
  }


  /**
   * Determine if this is a valid key.
   *
   * @return true if the CRC fields and the key in general match
   */
  public boolean isValid() {
    boolean result = false;
    descramble();
    if (getKeyCrcField().equals(calcKeyCrcField())) {
      if (getCrcField().equals(calcCrcField())) {
        result = true;
      }
    }


    // re-scramble the key after descrambling it
    scramble();
    return result;
  }


  /**
   * Swaps two bits of the 128 bits held in the fields, addressed as 16 bits per field.
   */
  private static void swapBits(byte[][] fields, int fromBit, int toBit) {
    // get 'from' coordinates
    int fromField = fromBit >>> 4;
    int fromFieldBit = fromBit - (16 * fromField);
    int fromFieldByte = fromFieldBit >>> 3;
    int fromFieldByteBit = fromFieldBit - (8 * fromFieldByte); // [0...7]

    // get 'to' coordinates
    int toField = toBit >>> 4;
    int toFieldBit = toBit - (16 * toField);
    int toFieldByte = toFieldBit >>> 3;
    int toFieldByteBit = toFieldBit - (8 * toFieldByte); // [0...7]

    // get the 'from' bit
    // The masked value is positive, so it is shifted right (logical) with leading zeros
    int fromBitVal = (fields[fromField][fromFieldByte] & (1 << fromFieldByteBit)) >>> (fromFieldByteBit - 1);

    int toBitVal = (fields[toField][toFieldByte] & (1 << toFieldByteBit)) >>> (toFieldByteBit - 1);

    if (fromBitVal != toBitVal) {
      // one of them is 1, the other 0, so we flip the bits so the bits swap places. We do this
      // simply by XOR
      fields[fromField][fromFieldByte] ^= (1 << fromFieldByteBit);
      fields[toField][toFieldByte] ^= (1 << toFieldByteBit);
    }
  }


  private byte[][] getFieldByteArr() {
    // they are all handled (scrambled or otherwise) in bit level, so we send a copy of the value in each one separately
    byte[][] fields = {hexStrToByteArr(getExpField()), hexStrToByteArr(getDataField0()), hexStrToByteArr(getDataField1()),
            hexStrToByteArr(getDataField2()), hexStrToByteArr(getDataField3()), hexStrToByteArr(getDataField4())
        , hexStrToByteArr(getCrcField()), hexStrToByteArr(getKeyCrcField())
    };
    return fields;
  }


  // Stores the 8 two-byte fields back into the hex string fields
  private void updateFieldsWithByteArr(byte[][] fields) {
    setExpField(shortToHexStr((short) ((fields[0][0] << 8) | (fields[0][1] & 0xff))));
    setDataField0(shortToHexStr((short) ((fields[1][0] << 8) | (fields[1][1] & 0xff))));
    setDataField1(shortToHexStr((short) ((fields[2][0] << 8) | (fields[2][1] & 0xff))));
    setDataField2(shortToHexStr((short) ((fields[3][0] << 8) | (fields[3][1] & 0xff))));
    setDataField3(shortToHexStr((short) ((fields[4][0] << 8) | (fields[4][1] & 0xff))));
    setDataField4(shortToHexStr((short) ((fields[5][0] << 8) | (fields[5][1] & 0xff))));
    setCrcField(shortToHexStr((short) ((fields[6][0] << 8) | (fields[6][1] & 0xff))));
    setKeyCrcField(shortToHexStr((short) ((fields[7][0] << 8) | (fields[7][1] & 0xff))));

  }


  /**
   * Intermix the values of this key to reduce the predictability that one could have on the
   * meaning of the bits.
   */
  public final void scramble() {
    byte[][] fields = getFieldByteArr();

    swapBits(fields, 27, 55);
    swapBits(fields, 35, 50);
    swapBits(fields, 0, 32);
    swapBits(fields, 10, 17);
    swapBits(fields, 63, 2);
    swapBits(fields, 5, 42);
    swapBits(fields, 9, 19);
    swapBits(fields, 58, 10);
    swapBits(fields, 2, 126);
    swapBits(fields, 15, 127);
    swapBits(fields, 7, 33);
    swapBits(fields, 45, 82);
    swapBits(fields, 64, 101);
    swapBits(fields, 92, 105);
    swapBits(fields, 51, 76);
    swapBits(fields, 22, 115);
    swapBits(fields, 54, 61);
    swapBits(fields, 26, 4);
    swapBits(fields, 113, 115);
    swapBits(fields, 9, 24);
    swapBits(fields, 18, 49);

    updateFieldsWithByteArr(fields);
  }

  /**
   * Restore the values by swapping the bits in the reverse order used to scramble them.
   */
  private void descramble() {
    byte[][] fields = getFieldByteArr();

    swapBits(fields, 18, 49);
    swapBits(fields, 9, 24);
    swapBits(fields, 113, 115);
    swapBits(fields, 26, 4);
    swapBits(fields, 54, 61);
    swapBits(fields, 22, 115);
    swapBits(fields, 51, 76);
    swapBits(fields, 92, 105);
    swapBits(fields, 64, 101);
    swapBits(fields, 45, 82);
    swapBits(fields, 7, 33);
    swapBits(fields, 15, 127);
    swapBits(fields, 2, 126);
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
