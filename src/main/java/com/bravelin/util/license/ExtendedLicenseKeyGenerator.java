/*
 * Builds an extended license key from an application constant, a licensee, five short data values
 * and an optional expiry date, stored as hex fields. The two CRC fields are then added and the
 * fields scrambled. main round-trips a sample key by parsing its license string back and reading
 * the values.
 */
package com.bravelin.util.license;

import java.util.Date;

public class ExtendedLicenseKeyGenerator {
  public static ExtendedLicenseKey generateKey(int appKey, String licensee, short data0, short data1, short data2, short data3, short data4) {
    return generateKey(appKey, licensee, data0, data1, data2, data3, data4, null);
  }

  public static ExtendedLicenseKey generateKey(int appKey, String licensee, short data0, short data1, short data2, short data3, short data4, Date expDate) {
    if (expDate == null) {
      expDate = LicenseKey.unlimitedDate();
    }
    // Whole days since the epoch, truncated by the division and then cast to short so only the low
    // 16 bits are kept; for example, a date 10 days and 5 hours after the epoch gives 10.
    short expDays = (short) (expDate.getTime() / (1000 * 60 * 60 * 24));
    ExtendedLicenseKey key = new ExtendedLicenseKey(appKey, licensee, LicenseKey.shortToHexStr(expDays), LicenseKey.shortToHexStr(data0), LicenseKey.shortToHexStr(data1), LicenseKey.shortToHexStr(data2), LicenseKey.shortToHexStr(data3), LicenseKey.shortToHexStr(data4), "", "");
    // The key CRC covers the data fields plus crcField, so crcField must be set first. Both CRCs
    // are computed on the unscrambled values, because isValid descrambles before recomputing them.
    key.setCrcField(key.calcCrcField());
    key.setKeyCrcField(key.calcKeyCrcField());
    // Scrambling comes last, so the stored fields and getLicense output hold the mixed bits.
    key.scramble();
    return key;
  }


  public static void main(String[] args) {
    ExtendedLicenseKey lk;

    lk = generateKey(51, "Test", (short)10, (short)1, (short)2, (short)3, (short)4);
    System.out.println("Generated License Key: " + lk.getLicense());
    System.out.println();
    try {
      // The same appKey and licensee must be given again, since both feed the CRC. A different
      // value would normally fail the CRC check and make the constructor throw
      // InvalidKeyException.
      ExtendedLicenseKey lk2 = new ExtendedLicenseKey(51, lk.getLicensee(), lk.getLicense());
      System.out.println("License Name: " + lk2.getLicensee() + " Key: " + lk2.getLicense());
      System.out.println("ExpDate: " + lk2.getExpDate() + " Data0: " + lk2.getData0() + " Data1: " + lk2.getData1() +
              " Data2: " + lk2.getData2() + " Data3: " + lk2.getData3() + " Data4: " + lk2.getData4());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
