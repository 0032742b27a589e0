package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * <p>
 * A class that enforces the licensing scheme. These are 16 hex-digit keys like
 * cc4c107f71d8621c.
 * </p>
 * 
 * <p>
 * A license has four fields:
 * <ul>
 * <li>Exp field - An expiry field - marks the day the product expires. (For
 * fixed-term licenses) The unit is integer days elapsed since January 1, 1970</li>
 * <li>Misc field - Different products used this differently</li>
 * <li>CRC field - This is a CRC computed over the licensee's name, the exp and
 * misc fields and the app key</li>
 * <li>Key CRC field - This is a CRC computed over the exp, misc and CRC fields.
 * </ul>
 * </p>
 * 
 * Each license can be in one of two states: scrambled, or not scrambled. While
 * the data is scrambled, the CRCs don't validate - this was a simple solution
 * to the problem of obfuscating data in a public provable way.<br/>
 * <br/>
 * 
 * To obfuscate the data, maintain scrambledness. To unobfuscate, descramble.
 * All public methods of this class are meant to work on data that has been
 * scrambled with the scramble() method.
 * 
 */
public class LicenseKey {

    protected static Logger _logger = LoggerUtils.getLogger(LicenseKey.licenseKeyClass == null ? (LicenseKey.licenseKeyClass = LicenseKey
            .classForName("com.bravelin.util.license.LicenseKey"))
            : LicenseKey.licenseKeyClass);

    private String licensee;

    private String expField;

    private String miscField;

    private String crcField;

    private String keyCrcField;

    private int appKey;

    static Class licenseKeyClass;

    /**
     * Returns a license key formatted for ease of transmission. It is simply
     * the four separate hex dump strings jammed together, like
     * cc4c107f71d8621c. No checking is done on validity. You should check for
     * validity using isValid() or similar.
     * 
     * @return license key in transmission format.
     */
    public String unformattedLicense() {
        String lic = getExpField() + getMiscField() + getCrcField()
                + getKeyCrcField();
        return lic.toLowerCase();
    }

    /**
     * Creates our license key. Doesn't check for validity. The parameters
     * should be set to the license key's proper field contents.
     * 
     * @param appKey
     *            The application key - several apps from one vendor could share
     *            keys, and this enforces that different apps have different
     *            keys.
     * @param licensee
     *            The license holder's name.
     * @param expField
     *            Expiry field - Expiry Date in number of days since January 1,
     *            1970.
     * @param miscField
     *            Miscellaneous field.
     * @param crcField
     *            The CRC of the licensee, the exp and misc fields and the app
     *            key, as computed for a non-scrambled license.
     * @param keyCrcField
     *            The CRC for the data.
     */
    public LicenseKey(int appKey, String licensee, String expField,
            String miscField, String crcField, String keyCrcField) {
        super();
        this.appKey = appKey;
        this.setLicensee(licensee);
        this.setExpField(expField);
        this.setMiscField(miscField);
        this.setCrcField(crcField);
        this.setKeyCrcField(keyCrcField);
    }

    /**
     * Creates a license given an appKey, licensee and 16 hex-digit license
     * code.
     * 
     * @param appKey
     *            The application key that the key is meant for.
     * @param licensee
     *            The licensee is the name of the person who will be validated
     *            as the owner of the license. The name is CRC checked, so it
     *            should correspond exactly.
     * @param license
     *            A license key in XXXX-XXXX-XXXX-XXXX syntax; the hyphens are
     *            optional.
     * @throws InvalidKeyException
     *             If the license's CRC fields don't validate.
     * @throws InvalidKeySyntaxException
     *             If license doesn't match the key syntax.
     */
    public LicenseKey(int appKey, String licensee, String license) throws InvalidKeyException,
            InvalidKeySyntaxException {
        super();
        this.appKey = appKey;
        this.setLicensee(licensee);
        setLicense(license);
        if (!isValid()) {
            throw new InvalidKeyException("Invalid key.");
        }
    }

    /**
     * <p>
     * Returns the date which marks a non-time-bound license: 00:00 on
     * January 1, 1970 GMT (the epoch).
     * </p>
     * 
     * @return The GMT unlimited date.
     */
    public static Date unlimitedDate() {
        return new Date(0);
    }

    /**
     * @return True if the license key owner should have full access forever.
     * @throws InvalidKeyException
     *             If the license key is not valid for the appKey and licensee.
     */
    public boolean isUnexpiringLicense() throws InvalidKeyException {
        return unlimitedDate().equals(getExpDate());
    }

    /**
     * @return Returns true or false depending on whether the license has
     *         expired. Returns false on unlimitedDate().
     * @throws InvalidKeyException
     *             If the license key is not valid for the appKey and licensee.
     */
    public boolean isExpiredLicense() throws InvalidKeyException {
        boolean isExpired = false;
        if (!isUnexpiringLicense()) {
            // an invalid license throws InvalidKeyException from getExpDate()
            if (getExpDate().compareTo(new Date()) < 0) {
                // it is before now, and thus expired.
                isExpired = true;
            }
        }
        return isExpired;
    }

    /**
     * Returns the license code in the xxxx-xxxx-xxxx-xxxx format. Note that the
     * return value is uppercase.
     * 
     * @return The license code itself: xxxx-xxxx-xxxx-xxxx format.
     */
    public String getLicense() {
        String lic = getExpField() + "-" + getMiscField() + "-" + getCrcField()
                + "-" + getKeyCrcField();

        return lic.toUpperCase();
    }

    /**
     * @return Returns the licensee.
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @return Returns the Expiry Field as a native short.
     * @throws InvalidKeyException
     *             Ensures that the license code is valid.
     */
    public short getExpData() throws InvalidKeyException {
        if (!this.isValid()) {
            throw new InvalidKeyException("Invalid key; can't get exp data");
        }

        descramble();
        short result = (short) (Integer.parseInt(getExpField(), 16)
                & 0xffff);
        scramble();
        return result;
    }

    /**
     * @return Returns the Misc Field as a native short.
     * @throws InvalidKeyException
     *             Ensures that the license code is valid.
     */
    public short getMiscData() throws InvalidKeyException {
        if (!this.isValid()) {
            throw new InvalidKeyException("Invalid key; can't get misc data");
        }
        descramble();
        // parseShort can't parse positive numbers with a leading digit above 7,
        // so we parse as Int and cast it.
        // the cast truncates the data.
        short result = (short) (Integer.parseInt(getMiscField(), 16) & 0xffff);
        scramble();
        return result;
    }

    /**
     * @return Returns the expField.
     */
    public String getExpField() {
        return expField;
    }

    /**
     * @return Returns the miscField.
     */
    public String getMiscField() {
        return miscField;
    }

    /**
     * @return Returns the crcField.
     */
    public String getCrcField() {
        return crcField;
    }

    /**
     * @return Returns the keyCrcField.
     */
    public String getKeyCrcField() {
        return keyCrcField;
    }

    /**
     * Sets the license holder's name on the license.
     * 
     * @param licensee
     *            The Licensee to set.
     */
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    /**
     * Parses the license into its four fields. The regular expression
     * requires four groups of four hex digits, optionally separated by
     * hyphens, with optional white space at the start and end.
     * 
     * @param license
     *            In a one of the traditional formats, such as
     *            0123-4567-89ab-cdef
     * @throws InvalidKeySyntaxException
     *             Thrown if license is not correctly formatted with a regular
     *             expression match.
     */
    public void setLicense(String license) throws InvalidKeySyntaxException {
        RE regExp = new RE();
        try {
            regExp = new RE(
            // seperating dashes, plus white space
                    "^\\s*" // white-space ...
                            + "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])"
                            + "-?"
                            + "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])"
                            + "-?"
                            + "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])"
                            + "-?"
                            + "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])"
                            + "\\s*$" // white space etc.
            );
        } catch (RESyntaxException e) {
            // TODO: error out here
            _logger.error(e);
        }

        boolean matched = regExp.match(license);

        if (matched) {
            setExpField(regExp.getParen(1));
            setMiscField(regExp.getParen(2));
            setCrcField(regExp.getParen(3));
            setKeyCrcField(regExp.getParen(4));
        } else {
            throw new InvalidKeySyntaxException();
        }
    }

    /**
     * @param expField
     *            The expField to set.
     */
    public void setExpField(String expField) {
        this.expField = expField;
    }

    /**
     * @param miscField
     *            The miscField to set.
     */
    public void setMiscField(String miscField) {
        this.miscField = miscField;
    }

    /**
     * @param crcField
     *            The crcField to set.
     */
    public void setCrcField(String crcField) {
        this.crcField = crcField;
    }

    /**
     * @param dataCrcField
     *            The dataCrcField to set.
     */
    public void setKeyCrcField(String dataCrcField) {
        this.keyCrcField = dataCrcField;
    }

    /**
     * Returns the licensee name as UTF-16 encoded bytes.
     * 
     * @return User's licensee name.
     */
    private byte[] getLicenseeBytes() {
        byte[] result = new byte[0];
        try {
            result = licensee.getBytes("UTF-16");
        } catch (UnsupportedEncodingException e) {
            // TODO: error out here.
            _logger.error(e);
        }
        return result;
    }

    /**
     * Returns a byte array where the exp field is the first two bytes, and the
     * misc data is the next two.
     * 
     * @return The Exp field and the misc data
     */
    private byte[] getExpMiscBytes() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            result.write(hexStrToByteArr(expField));
            result.write(hexStrToByteArr(miscField));
        } catch (IOException e) {
            // TODO: error out here
            _logger.error(e);
        }
        return result.toByteArray();
    }

    /**
     * Returns a byte array where the exp field is the first two bytes, the
     * misc data is the next two, and the CRC field the two after that.
     * 
     * @return The Exp field, the misc data and the CRC field
     */
    private byte[] getFirstBytes() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            result.write(getExpMiscBytes());
            result.write(hexStrToByteArr(crcField));
        } catch (IOException e) {
            // TODO: error out here
            _logger.error(e);
        }
        return result.toByteArray();
    }

    /**
     * Returns the entire key as an array of 8 bytes, 0..5 of which are the
     * first fields, and 6..7 of which are the bytes of the keyCrcField.
     * 
     * @return The entire key as an array of 8 bytes.
     */
    private byte[] getBytes() {
        ByteArrayOutputStream result = new ByteArrayOutputStream(16);
        try {
            result.write(getFirstBytes());
            result.write(hexStrToByteArr(keyCrcField));
        } catch (IOException e) {
            // TODO: error out here
            _logger.error(e);
        }
        return result.toByteArray();
    }

    /**
     * Computes the CRC16 value of the given bytes.
     * 
     * @param bytes
     *            The bytes to checksum.
     * @return The CRC16 value.
     */
    private static int calcCrc(byte[] bytes) {
        CRC16 c = new CRC16();
        c.update(bytes, 0, bytes.length);
        return (int) c.getValue();
    }

    /**
     * Returns byte[] version of hex 4 digit string.
     * 
     * @param hexStr
     *            Hex string to parse.
     * @return Byte array corresponding to MSB/LSB of the number. First byte in
     *         array is thus the MSB.
     */
    private static byte[] hexStrToByteArr(String hexStr) {
        short intermediate = (short) (Integer.parseInt(hexStr, 16) & 0xffff);
        ByteArrayOutputStream result = new ByteArrayOutputStream(16);
        result.write(0xff & (intermediate >>> 8));
        result.write(0xff & intermediate);
        return result.toByteArray();
    }

    /**
     * Returns the input short value in four hex digit representation.
     * 
     * @param val
     *            Short to convert.
     * 
     * @return The string representation.
     */
    public final static String shortToHexStr(short val) {

        HexDumper util = new HexDumper();

        byte[] arr = new byte[2];

        arr[0] = (byte) ((val >>> 8) & 0xff);
        arr[1] = (byte) (val & 0xff);

        return new String(HexDumper.formatBytes(arr));
    }

    /**
     * Calculates the CRC field for this license. It is really simple, one short
     * value. It consists of (1) the UTF-16 encoded version of the licensee's
     * name, (2) the low byte of the expField, (3) the low byte of the
     * miscField, and (4) the low byte of the appKey. All of this is taken off
     * the object itself. The CRC algorithm is CRC16.
     * 
     * Note that the returned 16 bit value is unscrambled, and thus a bad thing
     * to use without scrambling.
     * 
     * @return Short hex-string version of calculated CRC field.
     */
    public final String calcCrcField() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // PROGRAMMING NOTE: Carefully order bytes here, for others.
        try {
            result.write(getLicenseeBytes());
        } catch (IOException e) {
            // TODO: error out.
            _logger.error(e);
        }
        // only the low byte of each value is written.
        result.write((short) (Integer.parseInt(this.expField, 16)));
        result.write((short) (Integer.parseInt(this.miscField, 16)));
        result.write(appKey);
        return shortToHexStr((short) calcCrc(result.toByteArray()));
    }

    /**
     * Calculates the key CRC field: a CRC16 over the two byte exp field, the
     * two byte misc field and the two byte CRC field.
     * 
     * Note that the returned 16 bit value is unscrambled, and thus a bad thing
     * to use without scrambling.
     * 
     * @return Short hex-string version of calculated CRC field.
     */
    public final String calcKeyCrcField() {
        // This CRC is only over the data, using the 3 field values.
        return shortToHexStr((short) calcCrc(getFirstBytes()));
    }

    /**
     * Returns a string version of the license in the traditional four-field
     * format.
     * 
     * @return String representation of the license's value - the four fields of
     *         the license.
     */
    public String toString() {
        return this.getLicense();
    }

    /**
     * @return The expiry field converted to a date.
     * @throws InvalidKeyException
     *             If the key is not valid.
     */
    public Date getExpDate() throws InvalidKeyException {
        if (!this.isValid()) {
            throw new InvalidKeyException("Invalid key; can't get date");
        }

        descramble();
        long expTime = 1000L * 60L * 60L * 24L
                * Integer.parseInt(this.expField, 16);
        Date result = new Date(expTime);
        scramble();
        return result;
    }

    /**
     * @return The misc field converted to a date.
     * @throws InvalidKeyException
     *             If the key is not valid.
     */
    public Date getSupportExpDate() throws InvalidKeyException {
        if (!this.isValid()) {
            throw new InvalidKeyException("Invalid key; can't get date");
        }

        descramble();
        long expTime = 1000L * 60L * 60L * 24L
                * Integer.parseInt(this.miscField, 16);
        Date result = new Date(expTime);
        scramble();
        return result;
    }

    /**
     * Descrambles the license and checks both the key CRC field and the CRC
     * field (which uses the licensee and the appKey, see constructor), then
     * scrambles it again. It makes no use of the Date objects: isValid()
     * doesn't test for expiry, only key integrity.
     * 
     * @return Returns true if the structure for this license is valid.
     */
    public boolean isValid() {
        boolean result = false;
        this.descramble();
        if (this.getKeyCrcField().equals(this.calcKeyCrcField())
                && this.getCrcField().equals(calcCrcField())) {
            result = true;
        }

        this.scramble();
        return result;
    }

    /**
     * Swaps two bits of the 64 bits held in the four two-byte fields; bit n is
     * bit (n % 16) of field (n / 16), counted from the low bit of the first
     * byte.
     * 
     * THIS IS NOT A SECURITY MECHANISM. ITS JUST SCRAMBLING.
     * 
     * @param bits
     *            An array of 4 fields, each two bytes.
     */
    private static void swapBits(final byte[][] bits, final int bit1,
            final int bit2) {
        // the field number is bit# >>> 4 (0 to 3).
        // the bit within the field (0 to 15) is bit# - 16 * field
        // the array element for the field (0 or 1) is that bit >>> 3
        // the bit within the element (0 to 7) is that bit - 8 * element
        int newBit1Field = (bit1 >>> 4); // will be 0 to 3
        int newBit1Bit = bit1 - (16 * (newBit1Field)); // will be 0 to 15
        int newBit1Element = (newBit1Bit >>> 3); // will be 0 or 1
        int newBit1InElement = (newBit1Bit - ((8 * (newBit1Element)))); // 0 to 7

        int newBit2Field = (bit2 >>> 4);
        int newBit2Bit = bit2 - (16 * (newBit2Field));
        int newBit2Element = (newBit2Bit >>> 3);
        int newBit2InElement = (newBit2Bit - ((8 * (newBit2Element))));

        int bit1Val = ((1 << newBit1InElement) & (bits[newBit1Field][newBit1Element])) >>> (newBit1InElement - 1);
        int bit2Val = ((1 << newBit2InElement) & (bits[newBit2Field][newBit2Element])) >>> (newBit2InElement - 1);

        if (bit1Val != bit2Val) {
            // the bits differ, so flipping both swaps them.
            bits[newBit1Field][newBit1Element] ^= (1 << newBit1InElement);
            bits[newBit2Field][newBit2Element] ^= (1 << newBit2InElement);
        }

    }

    /**
     * Returns all of this license's fields' values in byte form, two bytes
     * per field, most significant byte first.
     * 
     * @return The four fields as byte arrays.
     */
    private byte[][] getFieldByteArr() {
        byte[][] fields = { hexStrToByteArr(this.getExpField()),
                hexStrToByteArr(this.getMiscField()),
                hexStrToByteArr(this.getCrcField()),
                hexStrToByteArr(this.getKeyCrcField()) };
        return fields;
    }

    /**
     * Sets the license's fields using the given array of bytes.
     * 
     * @param fieldBytes
     *            A valid byte[][] array of four elements, each itself two byte
     *            elements, left-msb to right-lsb.
     */
    private void updateFieldsWithByteArr(final byte[][] fieldBytes) {
        setExpField(shortToHexStr((short) ((fieldBytes[0][0] << 8) | (fieldBytes[0][1] & 0xff))));
        setMiscField(shortToHexStr((short) ((fieldBytes[1][0] << 8) | (fieldBytes[1][1] & 0xff))));
        setCrcField(shortToHexStr((short) ((fieldBytes[2][0] << 8) | (fieldBytes[2][1] & 0xff))));
        setKeyCrcField(shortToHexStr((short) ((fieldBytes[3][0] << 8) | (fieldBytes[3][1] & 0xff))));
    }

    /**
     * Scrambles the license's fields by swapping a fixed set of bit pairs.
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

        updateFieldsWithByteArr(fields);
    }

    /**
     * Just reverses scramble().
     */
    private void descramble() {
        byte[][] fields = getFieldByteArr();

        // do this in reverse order from scramble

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

    
    /**
     * Returns a class object for the specified String name class, turning a
     * ClassNotFoundException into a NoClassDefFoundError.
     * @param className The target class name
     * @return The referenced Class object.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
