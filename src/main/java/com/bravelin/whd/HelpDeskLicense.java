package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.license.ExtendedLicenseKey;
import com.bravelin.util.license.InvalidKeyException;
import com.bravelin.util.license.InvalidKeySyntaxException;
import com.bravelin.util.license.LicenseKey;
import com.webobjects.foundation.NSTimestamp;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Holds the values read from or written into a HelpDesk activation key: name, key string,
 * expiration and support-expiration dates, tech count and lite flag. Fields are set only by the
 * private constructor, through the static factories.
 */
public class HelpDeskLicense {

	//============================================================================================
	// Class Constants
	//============================================================================================

	/** Local instance of logger. */
	protected static Logger _logger = LoggerUtils.getLogger(HelpDeskLicense.class);

 /**
  * Name used by demoLicense(); isDemo() compares the license name against it.
  */
 private static String DEMO_KEY_NAME = "";
	
	//============================================================================================
	// Fields
	//============================================================================================
	
	/** Number of tech licenses. */
	private int _numTechs;
	
	/** Expiration date of license, 0 for unlimited. */
	private Date _expDate;
	
	/** Support expiration date. */
	private Date _supportExpDate;
	
	/** The name corresponding to the key, used when generating the key itself. */
	private String _licenseName;
	
	/** Our finished HelpDesk application activation license key. */
	private String _licenseKey;
	
	/**
	 * Only extended keys can set this; legacy keys always give false.
	 */
	private boolean _isLite;
	
	/** ID used to specify the HelpDesk Application. */
	private static final int HELPDESK_APP_ID = 51;
	
	/** Number of bits reserved for storing the number of tech licenses. */
	private static int TECH_BITS = 6;

	//============================================================================================
	// Static Factory Methods
	//============================================================================================
	
	/**
	 * Creates a HelpDeskLicense from already computed values.
	 */
	private HelpDeskLicense(String licenseName, String licenseKey,
                                                  Date expDate, Date supportExpDate,
                                                  int numTechs, boolean isLite) {
		_licenseName = licenseName;
		_licenseKey = licenseKey;
		_expDate = expDate;
		_supportExpDate = supportExpDate;
		_numTechs = numTechs;
		_isLite = isLite;
	}
	
    // ************************** Activation Key Generation ****************************
	
    /**
	 * Method to obtain a new HelpDeskLicense.
	 * @param licenseName User name associated with key.
	 * @param expDate License expiration date.
	 * @param supportExpDate Support plan expiration date.
	 * @param numTechs Total number of technician licenses in this activation key.
	 * @return HelpDeskLicense holding the generated license key.
	 */
	public static HelpDeskLicense generateLicense( String licenseName, Date expDate, Date supportExpDate,
                                                   int numTechs, boolean isLite ) {
	    // Null inputs are replaced: a missing name becomes empty, no expiration becomes
	    // unlimitedDate(), no support date becomes the epoch.
	    licenseName = licenseName == null ? "" : licenseName;
		expDate = expDate == null ? unlimitedDate() : expDate;
		supportExpDate = supportExpDate == null ? new Date(0) : supportExpDate;
		// Round the support expiration date to a whole number of months since the epoch:
		supportExpDate = dateForMonthsSinceEpoch( monthsSinceEpochUntilDate( supportExpDate ) );
		// Create a license key with the given user name and subscription type.
		// The first field is the expiration date:
		short expDays = (short)( expDate.getTime() / (1000 * 60 * 60 * 24) );
		// The data fields contain the support expiration date in months, the number
		// of techs and the lite flag.
		short data0 = (short)monthsSinceEpochUntilDate( supportExpDate );
		// expDays is whole days since the epoch cut to 16 bits, so dates past day 32767 wrap, and
		// unlimitedDate() gives 0. data0 holds the rounded support months and data1 numTechs, both
		// also cut to 16 bits.
		short data1 = (short)numTechs;
		// Only bit 0 of data2 is read back as the lite flag.
		short data2 = (short)( isLite ? 1 : 0 );
		ExtendedLicenseKey key = new ExtendedLicenseKey( HELPDESK_APP_ID, licenseName,
														 LicenseKey.shortToHexStr( expDays ),
														 LicenseKey.shortToHexStr( data0 ),
														 LicenseKey.shortToHexStr( data1 ),
														 LicenseKey.shortToHexStr( data2 ),
														 null, null, null, null );
		// Both CRCs are set before scramble(), so they cover the unscrambled fields. The key CRC
		// is computed after the field CRC is stored.
		key.setCrcField( key.calcCrcField() );
		key.setKeyCrcField( key.calcKeyCrcField() );
		key.scramble();
		String licenseKey = key.getLicense();
	    // The stored support date is the rounded one, which is what decoding this key yields.
	    return new HelpDeskLicense( licenseName, licenseKey, expDate, supportExpDate, numTechs, isLite );
	}

	/**
	 * Generates a HelpDeskLicense object given a username and a license key.
	 * @param licenseName the username associated with the key
	 * @param licenseKey the license key that was generated
	 * @return a HelpDeskLicense object corresponding to the given name and key
	 * @throws InvalidKeyException if the key is described by a valid syntax, but invalid licenseName/licenseKey combination
	 * @throws InvalidKeySyntaxException if the key is not a valid, without respect to the given licenseName
	 */
    public static HelpDeskLicense licenseForNameAndKey( String licenseName, String licenseKey )
            throws InvalidKeyException, InvalidKeySyntaxException
	{
	    HelpDeskLicense lk;
        // If the username is null or empty then this is
        // considered to be the demo license:
        licenseName = licenseName == null ? "" : licenseName;
        licenseKey  = licenseKey == null  ? "" : licenseKey;
        // An empty name always yields the demo license, whatever key was given.
        if( MDSUtils.isEmptyOrNullString(licenseName) ) {
            return demoLicense();
        }
        else if ("Develop".equalsIgnoreCase(licenseName))
        {
            // This name is always rejected, before any key parsing.
            throw new InvalidKeyException("This is a stolen license!");
        }
        Date expDate;
        Date supportExpDate;
        int numTechs;
        boolean isLite = false;
        try {
            // The legacy format is tried first, and only a syntax failure falls through to the
            // extended format. An InvalidKeyException from either parse, or a syntax error from
            // the extended one, reaches the caller.
            LicenseKey key = new LicenseKey( HELPDESK_APP_ID, licenseName, licenseKey );
            // Get the expiration date:
            expDate = key.getExpDate();
            // Get other values encoded into the miscellaneous field:
            supportExpDate     = dateForMonthsSinceEpoch( key.getMiscData() >>> TECH_BITS );
            // Legacy keys pack both values into one field. The low 6 bits hold the tech count (0
            // to 63) and the rest hold the support months; e.g. 1290 = 20 * 64 + 10 gives 20
            // months and 10 techs.
            numTechs           = key.getMiscData() & ( (1 << TECH_BITS) - 1 );
        }
        catch( InvalidKeySyntaxException ikse ) {
            // This may still be an extended license:
            ExtendedLicenseKey key = new ExtendedLicenseKey( HELPDESK_APP_ID, licenseName, licenseKey );
            // Get the expiration date:
            expDate = key.getExpDate();
            // Get other values encoded into the data fields:
            supportExpDate  = dateForMonthsSinceEpoch( key.getData0() );
            numTechs        = key.getData1();
            // Extended keys store support months directly in data0 and the lite flag in bit 0 of
            // data2.
            isLite          = (key.getData2() & 1) == 1;
        }
        // Validations:
        // Make sure the support agreement didn't expire before the version shipped:
        if( !AppProperties.isHosted() && AppProperties.isDateBeforeShipDate( supportExpDate ) ) {
            throw new InvalidKeyException( "Your support contract expired before this version was released." +
                                        " You must renew your support agreement and obtain a new license, or " +
                                        "else roll back to an earlier version." );
        }
        lk = new HelpDeskLicense( licenseName, licenseKey, expDate, supportExpDate, numTechs, isLite );
        return lk;
    }

	/** Returns a HelpDeskLicense object that simply provides the default demo key. */
	public static HelpDeskLicense demoLicense() {
        HelpDeskLicense lk = null;
        // Return the default demo license:
        try {
             // Builds a key with no expiration, support until 100 years after the epoch, no techs
             // and not lite. Any failure becomes an unchecked exception.
             lk = generateLicense( DEMO_KEY_NAME, null, 
                                                  new NSTimestamp(0).timestampByAddingGregorianUnits(100, 0, 0, 0, 0, 0),
                                                                                                  0, false );
        }
        catch ( Exception e ) {
            throw new IllegalStateException( "INTERNAL ERROR: Could not generate demo license: " + e );
        }
        return lk;
    }

	// ************************ Private utility methods: ************************

	/**
	 * Convenience method to calculate the number of months since the epoch
	 * it takes to reach the given date.
	 */
	private static int monthsSinceEpochUntilDate( Date date ) {
		// Steps back a month at a time until reaching the epoch, so partial months round up. A
		// date 45 days after the epoch gives 2, and the epoch or any earlier date gives 0.
		int numMonths = 0;
		Calendar cal = new GregorianCalendar();
		cal.setTime( date );
		while( cal.getTime().getTime() > 0 ) {
			numMonths++;
			cal.add( Calendar.MONTH, -1 );
		}
		return numMonths;
	}
	
	/**
	 * Convenience method to calculate the date represented by the given
	 * number of months since the epoch. 
	 */
	private static Date dateForMonthsSinceEpoch( int months ) {
		// For whole months this is the inverse of monthsSinceEpochUntilDate: a date built here
		// converts back to the same count. Both use the default time zone.
		Calendar cal = new GregorianCalendar();
		cal.setTime( new Date(0) );
		cal.add( Calendar.MONTH, months );
		return cal.getTime();
	}
	
	
	//============================================================================================
	// Property Accessors
	//============================================================================================

	/**
	 * Returns true if this license is a demo license.
	 * @return true if this instance of the object represents a demo license.
	 */
	public boolean isDemo() {
		return DEMO_KEY_NAME.equals( _licenseName );
	}
	
	/** Returns license name. */
	public String name() {
		return _licenseName;
	}
	
	/**
	 * Returns a string representation of the license key.
	 * @return license key.
	 */
    public String key() {
		return _licenseKey;
	}

	/**
	 * Returns a Date object representing a no-expiration like 0 milliseconds
	 * after the epoch.
	 */
	public static Date unlimitedDate() {
		return new Date(0);
	}

	/**
	 * Returns true if this license has an expiration date of unlimitedDate().
	 */
	public boolean isUnexpiring() {
		// Only an exact match with epoch millisecond 0 counts as unlimited.
		return unlimitedDate().equals( _expDate );
	}
	
	/**
	 * Returns true if the license is expired, given the expiration date, as
	 * well as the current date and time.
	 * @return true if the keys expiration date has passed; bases calculation
	 * on the license expiration date, not the support expiration date.
	 */
	public boolean isExpired() throws InvalidKeyException {
		boolean expired = false;
		// Never true for an unexpiring key; otherwise compares with the current time.
		if( !isUnexpiring() && ( _expDate.compareTo( new Date() ) < 0 ) )
			expired = true;
		return expired;
	}
	
	/**
	 * Returns true if the support subscription associated with this key has expired.
	 * @return true if the support expiration date of this key has passed.
	 */
	public boolean isSupportExpired() throws InvalidKeyException {
		boolean expired = false;
		// Uses only the support date. A key whose support date is the epoch is always
		// support-expired.
		if( supportExpDate().compareTo( new NSTimestamp() ) < 0 )
			expired = true;
		return expired;
	}
	
	/** Returns the number of techs allowable for the given key. */
	public int numTechs() {
		return _numTechs;
	}
	
	/** Returns the current expiration date. */
	public NSTimestamp expDate() {
		// Returns a new timestamp on each call, so callers cannot change the stored date through
		// it.
		return new NSTimestamp( _expDate );
	}
	
	/** Returns the current support expiration date. */
	public NSTimestamp supportExpDate() {
		return new NSTimestamp( _supportExpDate );
	}
	
	/** Returns the isLite flag. */
	public boolean isLite() {
		return _isLite;
	}
    
	//============================================================================================
	// Object Methods
	//============================================================================================

	/**
	  * Returns a string representation of this HelpDeskLicense, in the form
	  * of a license key.
	  * @return String license key
	  */
	@Override
    public String toString() {
	    return _licenseKey;
	}

}
