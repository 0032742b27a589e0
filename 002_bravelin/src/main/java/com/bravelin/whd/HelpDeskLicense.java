package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.util.license.LicenseKey;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * A help desk license (name, expiration, support expiration, tech count) and its hex key.
 * Instances come only from the static factories, and every instance carries a key regenerated from
 * its fields.
 */
public class HelpDeskLicense
{
    // ** Class variables
    //****************************************************************    
    protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLicense.class);
    private static String DEMO_KEY_NAME = "";           // No name for the demo key

    // ** Instance variables
    //****************************************************************
    private int _numTechs;
    private Date _expDate;
    private Date _supportExpDate;
    private String _licenseName;
    private String _licenseKey;

    // ** Constants
    //****************************************************************
    private final static int HELPDESK_APP_ID = 51;      // application id passed to LicenseKey
    // Bits of the 16 bit misc. field used for the number of techs; the
    // remaining bits hold the months since epoch of the support expiration.
    private static int TECH_BITS = 6;

    //***************************************************************************************         
    //** instance methods
    //***************************************************************************************         

    /** Construct a license object from name, date, supportExpDate, and number of techs,
     *  and generate its key.
     */
    private HelpDeskLicense ( String aName, Date aDate, Date aSupportExpDate, int aNumTechs )
    {
        _licenseName = aName;
        _expDate = aDate;
        _supportExpDate = aSupportExpDate;
        _numTechs = aNumTechs;
        // The key is built from the fields, so all four must be assigned before this call.
        _licenseKey = this.toString();  // Generate the key.
    }

    /**
     * Generates a new helpdesk license object from the given elements.
     *  A null name becomes empty, a null expiration date becomes the unlimited
     *  date and a null support expiration date becomes the epoch.
     * @param aLicenseName -- the name of the organization to generate.
     * @param anExpDate -- The expiration for the app for techs.
     * @param aSupportDate -- The expiration for the support plans for techs.
     * @param aNumTechs -- The number of techs for the license
     * @return A generated HelpDeskLicense object.
     */
    public static HelpDeskLicense generateLicense ( String aLicenseName, 
                                                    Date anExpDate, 
                                                    Date aSupportDate, 
                                                    int aNumTechs
                                                    )
    {
        // First the allowances for the string parameters
        aLicenseName = aLicenseName == null ? "" : aLicenseName;        // No null names

        // second, the defaults for the date parameters
        anExpDate = anExpDate == null ? unlimitedDate() : anExpDate;    // Default
        aSupportDate = aSupportDate == null ? new Date(0) : aSupportDate; // Default
        // Round the support expiration date to whole months since epoch,
        // as it is stored in the key.
        aSupportDate = dateForMonthsSinceEpoch(monthsSinceEpochUntilDate(aSupportDate));
        // Because of the month rounding above, a support date regenerated from the key equals the
        // one stored here.
        return new HelpDeskLicense( aLicenseName, anExpDate, aSupportDate, aNumTechs );
    }

    /**
     * Returns a whd license object based on a name and key combination.  For
     *  a demo key, both may be empty or nulls.
     * @param aLicenseName -- The client name for the key.
     * @param aKey -- The hex string license key.
     * @return HelpDeskLicense object
     */
    public static HelpDeskLicense licenseForNameAndKey( String aLicenseName, String aKey ) 
                                                        throws InvalidKeyException,
                                                               InvalidKeySyntaxException
    {
        HelpDeskLicense newLicense=null;

        // No null name or key.
        aLicenseName = aLicenseName == null ? "" : aLicenseName;
        aKey = aKey == null ? "" : aKey;

        // An empty or null name always yields the demo license, whatever key was given.
        if ( MDSUtils.isEmptyOrNullString(aLicenseName) ) return demoLicense();

        // Only check for a stolen license if the name is not a demo name.
        if ( "develop".equals( aLicenseName.toLowerCase() ) ) {
            // The name is compared lower-cased, so every capitalisation of it is rejected before
            // the key is parsed.
            throw new InvalidKeyException("This is a stolen license!");
        }

        LicenseKey lk = new LicenseKey( HELPDESK_APP_ID, aLicenseName, aKey );
        Date d = lk.getExpDate();
        // The misc field keeps support months above the low TECH_BITS bits and the tech count in
        // them. For example, 0x0C85 (3205) gives 3205 >>> 6 = 50 months and 3205 & 63 = 5 techs.
        Date sd = dateForMonthsSinceEpoch(lk.getMiscData() >>> TECH_BITS );
        int techs = (lk.getMiscData() & ((1 << TECH_BITS) - 1));
        // The license is rebuilt from the decoded fields, so key() returns a regenerated key, not
        // the string passed in.
        newLicense = new HelpDeskLicense( aLicenseName, d, sd, techs );
        return newLicense;
    }

    /**
     * Returns a newly generated demo HelpDeskLicense object.
     * @return Returns the demo HelpDeskLicense.
     */
    public static HelpDeskLicense demoLicense() 
    {
        HelpDeskLicense lk = null;

        // Demo: empty name, unlimited expiration, support running 100 years past the epoch, zero
        // techs.
        try {lk = generateLicense(DEMO_KEY_NAME, null, 
                                  new NSTimestamp(0).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0), 0);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers never see a checked exception from
            // here.
            throw new IllegalStateException("INTERNAL ERROR: Could not generate demo license: "+e);
        } 
        return lk;
    }

    /**
     * Returns the number of months since epoch until a given date.
     */
    private static int monthsSinceEpochUntilDate( Date d) 
    {
        // Counts one month per step back until the date is at or before the epoch, so partial
        // months round up. A date 1 ms after the epoch gives 1, and any date at or before the
        // epoch gives 0. The loop runs once per month.
        int numMonths=0;
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        for ( ; cal.getTime().getTime() > 0; ) {
            numMonths++;
            cal.add( Calendar.MONTH, -1 );
        }
        return numMonths;
    }

    /**
     * Returns a date based on n-months since epoch.
     */
    private static Date dateForMonthsSinceEpoch( int months )
    {
        // Months are added in a calendar in the default time zone, starting from the epoch
        // instant.
        Calendar cal = new GregorianCalendar();
        cal.setTime( new Date(0) );          // Make sure to set time.
        cal.add( Calendar.MONTH, months );
        return cal.getTime();
    }

    public boolean isDemo() {
        // Any license whose name is the empty demo name counts as a demo.
        return DEMO_KEY_NAME.equals(_licenseName);
    }

    public String name() {
        return _licenseName;
    }

    public String key() {
        return _licenseKey; 
    }

    /**
     * Convenience method for clients of this class to know what an unlimited expDate is.
     * @return -- the date marking an unlimited expiration (the epoch)
     */
    public static Date unlimitedDate() { return new Date(0); }

    /**
     * Is the license unlimited for date-based expiration.
     * @return Is it unexpiring.
     */
    public boolean isUnexpiring() {
        // An expiration of exactly the epoch means the license never expires.
        return unlimitedDate().equals( _expDate );
    }

    /**
     * Is the license expired for the expiration date in the key
     * @return Has the time expired?
     */
    public boolean isExpired() throws InvalidKeyException {
        boolean expired = false;

        // An unexpiring license is never expired; otherwise it is expired once its expiration is
        // in the past.
        if ( !this.isUnexpiring() && _expDate.compareTo( new Date() ) < 0 ) expired=true;
        return expired;
    }

    /**
     * Is the support expired for the support expiration date in the key
     * @return Has the support time expired?
     */
    public boolean isSupportExpired() throws InvalidKeyException {
        boolean expired = false;

        // Support has no unlimited value: a support date at the epoch always reads as expired.
        if ( supportExpDate().compareTo( new NSTimestamp() ) < 0 ) expired=true;
        return expired;
    }

    /**
     * How many techs in the key license.
     * @return licensed number of techs
     */
    public int numTechs() {
        return _numTechs;
    }

    /**
     * Convenience method.
     * @return WOF DateTime version of expiration date
     */
    public NSTimestamp expDate() {
        return new NSTimestamp( _expDate );
    }

    /**
     * Convenience method.
     * @return WOF DateTime version of support expiration date
     */
    public NSTimestamp supportExpDate() {
        return new NSTimestamp( _supportExpDate );
    }

    /**
     * Returns the generated HexaDecimal license key string for this license.
     * @return A legal HexDecimal key string for clients of this class.
     */
    public String toString()
    {
        // Expiration is kept as whole days since the epoch, cast to a short. The time of day is
        // dropped, and counts above 32767 days wrap.
        short expDays = (short)(_expDate.getTime()/(24L*3600L*1000L));
        // The support expiration date is encoded as months since epoch.
        short miscData = (short)(monthsSinceEpochUntilDate(_supportExpDate) << TECH_BITS | _numTechs);

        LicenseKey key = 
            new LicenseKey(HELPDESK_APP_ID, _licenseName, 
                           LicenseKey.shortToHexStr(expDays),
                           LicenseKey.shortToHexStr(miscData),
                           null, null );
        // Both CRCs are set before scrambling.
        key.setCrcField(key.calcCrcField());
        key.setKeyCrcField(key.calcKeyCrcField());
        key.scramble();
        return key.getLicense();
    }
}
