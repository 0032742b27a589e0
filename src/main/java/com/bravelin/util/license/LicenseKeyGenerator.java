package com.bravelin.util.license;

import java.util.Date;

/**
 * A factory class to generate license keys for the provided parameters.
 */
public class LicenseKeyGenerator {

	
    /**
     * Creates a new {@link LicenseKey} with no expiry date.
     * @param appKey The application key.
     * @param licensee The name of the licensee.
     * @param miscData The additional data to store with the license.
     * @return The new license.
     */
    public static LicenseKey generateKey(final int appKey, final String licensee, final short miscData)  {
    	return generateKey(appKey, licensee, miscData, null);
    }
    
    /**
     * Creates a new {@link LicenseKey}.
     * @param appKey The application key.
     * @param licensee The name of the licensee.
     * @param miscData The additional data to store with the license.
     * @param expDate The expiration date.  Can be null for no expiry.
     * @return The new license.
     */
    public static LicenseKey generateKey(final int appKey, final String licensee, final short miscData, Date expDate) {
    	if (expDate == null) {
    		expDate = LicenseKey.unlimitedDate();
    	}
        short expDays = (short) (expDate.getTime()/(1000*60*60*24));
        LicenseKey k = new LicenseKey(appKey,licensee, LicenseKey.shortToHexStr(expDays), LicenseKey.shortToHexStr(miscData), "","");        
        k.setCrcField(k.calcCrcField());
        k.setKeyCrcField(k.calcKeyCrcField());
        k.scramble();
        return k;
    }

}
