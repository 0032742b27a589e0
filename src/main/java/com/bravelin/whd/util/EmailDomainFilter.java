package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Static helpers that decide whether an e-mail address falls within a subscriber's accepted
 * domains and which Location it belongs to. Domains are compared part by part from the right,
 * ignoring case.
 */
public class EmailDomainFilter {
    
    protected static Logger _logger = LoggerUtils.getLogger( EmailDomainFilter.class );


    //
    //  =================================  PUBLIC INTERFACE  =================================
    //

    /**
     *  Parses and returns the domains accepted by domain filter and location domains for this
     *  preference.
     *  @param  aPreference is the Preference to use.
     *  @return an NSArray of domain strings. Will be empty if none are defined, but not null.
     */
    public static NSArray acceptedDomainsForPreference( Preference aPreference ) {
        // Filter domains come first, then location domains. Duplicates are kept, so a domain
        // listed in both places appears twice.
        NSMutableArray domains = new NSMutableArray();
        
        domains.addObjectsFromArray( MDSUtils.parseValuesFromDelimitedString( aPreference.emailDomainFilter(), null ) );
        domains.addObjectsFromArray( acceptedLocationDomainsForPreference( aPreference ) );
        
        return domains;
    }
    
    /**
     *  Generates a nice string of domains accepted by the various locations defined for this
     *  subscriber.
     *
     *  <p>If no locations have domains defined, returns "None"</p>
     *
     *  <p>The string will appear like this:
     *  email-domain1 (location name 1); email-domain2 (location name 2); email-domain3 (location name 3)
     *  </p>
     */
    public static String acceptedLocationDomainsString( Preference aPreference ) {
        NSMutableArray locationDescriptions = new NSMutableArray();
        NSArray        locations            = _locationsForPreference( aPreference );
        
        // Each location is queried on its own so each description lists only that location's
        // domains. Locations with no domains are left out of the string.
        for ( Enumeration locEnum = locations.objectEnumerator(); locEnum.hasMoreElements(); ) {
            Location aLocation = (Location) locEnum.nextElement();
            NSArray  domains = _acceptedDomainsForLocations( new NSArray( aLocation ) );
            
            if ( domains.count() > 0 ) {
                locationDescriptions.addObject( 
                    domains.componentsJoinedByString( ", " ) + " (" + aLocation.locationName() + ")" 
                );
            }
        }
        
        // Stays "None" when no location contributes a domain, including when the subscriber has no
        // locations.
        String result = "None";
        if ( locationDescriptions.count() > 0 ) {
            result = locationDescriptions.componentsJoinedByString( "; " );
        }
        
        return result;
    }

    
    /**
     *  Returns an NSArray of the domain strings belonging to the Location EOs for this subscriber.
     *  If none belong, does not return null, just an empty array
     *  @param  aPreference is the Preference to use.
     */
    public static NSArray acceptedLocationDomainsForPreference( Preference aPreference ) {
        // Runs a fetch through the preference's editing context on every call.
        return _acceptedDomainsForLocations( _locationsForPreference( aPreference ) );
    }    
    

    /**
     *  Determines whether an e-mail address is accepted according to the subscriber's
     *  settings and accepted domains.
     *
     *  @param  aPreference is the Preference to test for domain validity
     *  @param  fromDaemon set to true if this is a request from the Helpdeskd daemon. If false,
     *      the self-enroll setting is consulted instead.
     *  @return true if domain is recognized and user can be allowed to create a new ticket as
     *      a result. Will also return true if a new e-mail address is accepted at the subscriber
     *      level.
     */
    public static boolean isRecognizedDomain( String email, Preference aPreference, boolean fromDaemon ) {
        // When fromDaemon is true only rejectUnknownMail decides; otherwise only selfEnroll
        // decides. Any value other than the two listed leaves the result false and skips the
        // domain check.
        boolean isRecognized = false;
        boolean needDomainCheck = false;


        // Check the subscriber settings.
        if ( fromDaemon ) {
            if ( Preference.ACCEPT_UNKNOWN_MAIL.equals( aPreference.rejectUnknownMail() ) ) {
                isRecognized = true;
            } else if ( Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals( aPreference.rejectUnknownMail() ) ) {
                // Accepted only if the e-mail matches an accepted domain.
                needDomainCheck = true;
            }
        } else {
            if ( Preference.SELF_ENROLL_ENABLED.equals( aPreference.selfEnroll() ) ) {
                isRecognized = true;
            } else if ( Preference.SELF_ENROLL_ENABLED_IF_LOC_MATCH.equals( aPreference.selfEnroll() ) ) {
                // Accepted only if the e-mail matches an accepted domain.
                needDomainCheck = true;
            }
        }
        

        // Check the e-mail's domain against the accepted domains.
        if ( needDomainCheck ) {
            NSArray acceptedDomains = acceptedDomainsForPreference( aPreference );
            _logger.debug( "Accepted domains for preference: " + acceptedDomains );
    
            acceptedDomains = acceptedDomainsValidForEmail( acceptedDomains, email );
            _logger.debug( "Accepted domains valid for email '" + email + "': " + acceptedDomains );
    
            isRecognized = acceptedDomains.count() > 0;
        }

        
        return isRecognized;
    }
    
    /**
     *  Given an email address, returns the part in front of the @ symbol.
     *  If the address cannot be parsed, returns the same string passed in.
     *  @param  address is the email address to parse
     *  @return the same string as is passed in, or just the actual username part
     */
    public static String usernameFromEmailAddress( String address ) {
        String usernamePart = address;

        try {
            // An address with no "@" throws IllegalArgumentException here, which is caught below
            // so the whole address is used.
            NSArray emailParts = _splitEmailIntoParts( address );
            usernamePart = (String) emailParts.objectAtIndex( 0 );
        }
        catch ( IllegalArgumentException e ) {
            _logger.warn( "Error while parsing username part from e-mail '" + address + "': " +
                e + ". Using entire e-mail for username part.", e );
        }

        // Just in case it came back null for one reason or another...
        if ( usernamePart == null ) { usernamePart = ""; }
        
        return usernamePart;
    }
    
    /**
     *  Given an e-mail string, returns the domain part only (part at the end after the @ symbol).
     *  @param  address is the email address to parse
     *  @return the domain part of the e-mail string.
     */
    public static String domainFromEmailAddress( String address ) {
        // An unparsable address yields "" rather than an exception.
        String domainPart = "";

        try {
            NSArray emailParts = _splitEmailIntoParts( address );
            domainPart = (String) emailParts.objectAtIndex( 1 );
        }
        catch ( IllegalArgumentException e ) {
            _logger.warn( "Error while parsing domain part from e-mail '" + address + "': " +
                e + ". Using empty string for domain part.", e );
        }

        // Just in case it came back null for one reason or another...
        if ( domainPart == null ) { domainPart = ""; }

        return domainPart;
    }
    
    /**
     *  Given an e-mail address, will return the best guess for which Location belongs to it.
     *  @param  ec is the editing context to use when fetching the Location.
     *  @param  address is the e-mail address to parse
     *  @return the matching Location or null if no good match could be found.
     */
    public static Location locationForEmailAddress( EOEditingContext ec, String address, Preference aPreference ) {
        Location foundLocation = null;
        
        // domainFromEmailAddress catches its own parse errors, so this catch sees only an
        // IllegalArgumentException raised during the location lookup.
        try {
            foundLocation = _locationForDomain( domainFromEmailAddress( address ), aPreference );
        }
        catch ( IllegalArgumentException e ) {
            _logger.warn("ERROR: Attempt to parse invalid e-mail address: " + e, e );
        }
        
        // Localize before returning to the user.        
        foundLocation = (Location) MDSUtils.localInstanceOfObject( ec, foundLocation );
        
        return foundLocation;
    }
    
    /**
     *  Determines how many parts of the domain in testEmail match searchEmail. A match
     *  must occur starting from right side of comparison and moving left. If a mismatch
     *  occurs, no further matches will be recorded (so the total string of matching parts
     *  is returned as the count).
     *  @param  testEmail is the email address to compare with.
     *  @param  searchEmail is the email address to use as a base for comparison.
     */
    public static int countOfDomainPartsMatchingSearchEmail( String testEmail, String searchEmail ) {
        // Null on either side counts as no match rather than an error.
        if ( (testEmail == null)  || (searchEmail == null) ) { return 0; }
        
        String testEmailDomain   = domainFromEmailAddress( testEmail );
        String searchEmailDomain = domainFromEmailAddress( searchEmail );
        
        return _countOfMatchingDomainParts( testEmailDomain, searchEmailDomain );
    }

    
    /**
     *  Given a list of accepted domain strings, returns true if any matches the email given.
     *  If the accepted domain is larger than the test email, for example, no match will occur.
     *  @param  email is the email address to test.
     *  @param  acceptedDomains is a list of accepted domains for a location.
     *  @return true if any of the acceptedDomains can match the email.
     */
    public static boolean emailMatchesAcceptedDomains( String email, NSArray acceptedDomains ) {
        // An empty acceptedDomains list always returns false. The outer loop stops at the first
        // accepted domain that matches.
        boolean emailMatches = false; // By default, need to match at least one domain
        
        _logger.debug("Testing whether '" + email + "' matches accepted domains " + acceptedDomains + "...");

        // Get list of domain parts from email
        NSArray emailParts = _domainPartsFromEmail( email );
        _logger.debug("  Domain parts of test email: " + emailParts );

        // Search each acceptedDomain; stop if we find a match.
        for ( Enumeration enumeration = acceptedDomains.objectEnumerator(); 
            !emailMatches && enumeration.hasMoreElements(); 
        ) {
            // Get list of domain parts from domain
            String  anAcceptedDomain  = (String) enumeration.nextElement();
            NSArray acceptedDomainParts = _domainPartsFromDomain( anAcceptedDomain );
            _logger.debug("  Domain parts of accepted domain: " + acceptedDomainParts );
            
            // Compare each part in the accepted domain with parts in the test email
            // If at any point we find a part that is different, the email address does not match
            boolean domainMatches = true; // Assume it matches to start with
            // Index i counts back from the last part of both arrays. For example, accepted
            // "example.com" against "mail.example.com" compares com/com, then example/example, and
            // matches. An accepted domain that yields no parts leaves domainMatches true.
            for ( int i = 0; i < acceptedDomainParts.count(); i++ ) {
                if ( i >= emailParts.count() ) { 
                    // If accepted domain has more parts than testEmail, 
                    // then it cannot match, so don't bother checking more
                    domainMatches = false;
                    _logger.debug("    Test e-mail does not have enough parts to match.");
                    break; 
                }
                
                int acceptedDomainPartsIdx = (acceptedDomainParts.count() - i - 1);
                int emailPartsIdx          = (emailParts.count() - i - 1);
                
                _logger.debug("    Comparing " + acceptedDomainParts.objectAtIndex( acceptedDomainPartsIdx ) +
                    " with " + emailParts.objectAtIndex( emailPartsIdx ) + "...");
                
                // Any mismatched part means email does not match. Compare from the end of the arrays.
                if (!((String) acceptedDomainParts.objectAtIndex( acceptedDomainPartsIdx ))
                        .equalsIgnoreCase( (String) emailParts.objectAtIndex( emailPartsIdx )) 
                ) {
                    domainMatches = false;
                    _logger.debug("     No match.");
                    break;
                }
                _logger.debug("     Matches.");
            } // end -for each part
            
            emailMatches = domainMatches;
            _logger.debug("Email matches? " + emailMatches);
        } // end -for each accepted domain
        
        return emailMatches;
    }    
    
    //
    //  =================================  PRIVATE INTERFACE  =================================
    //
    
    
    /**
     *  Returns an NSArray of the domain strings belonging to the Location EOs in the passed-in array.
     *  @param  locations is an NSArray of Location EOs.
     */
    private static NSArray _acceptedDomainsForLocations( NSArray locations ) {
        // Each location's domainName is a delimited list. All entries are appended in location
        // order without removing duplicates.
        NSMutableArray domains = new NSMutableArray();
        
        for ( Enumeration enumeration = locations.objectEnumerator(); enumeration.hasMoreElements(); ) {
            Location loc = (Location) enumeration.nextElement();
            domains.addObjectsFromArray( MDSUtils.parseValuesFromDelimitedString( loc.domainName(), null ));
        }
        
        return domains;
    }
    
    /**
     * Returns the location whose accepted domain covers searchDomain with the most parts, or null
     * when none covers it. For "mail.example.com", a location accepting "mail.example.com" (3
     * parts) beats one accepting "example.com" (2 parts).
     */
    private static Location _locationForDomain( String searchDomain, Preference aPreference ) {
        Location foundLocation = null;            // return location to user
        // Starts at 0, so any covering domain with at least one part can be picked.
        int foundLocationAcceptedDomainSize = 0;  // track size of the found location
        
        // Find the location that matches the domain the deepest (i.e., has the most parts matching).
        // If two match at the deepest level, the first one found wins.
        NSArray locations = _locationsForPreference( aPreference );
        for ( Enumeration locations_e = locations.objectEnumerator(); locations_e.hasMoreElements(); ) {
            Location loc = (Location) locations_e.nextElement();
            
            NSArray acceptedDomains = MDSUtils.parseValuesFromDelimitedString( loc.domainName(), null );
            for ( Enumeration domains_e = acceptedDomains.objectEnumerator(); domains_e.hasMoreElements(); ) {
                String acceptedDomain = (String) domains_e.nextElement();
            
                // If the accepted domain is a subset of the search domain, then the location in question is
                // a candidate
                if ( _isDomainSubsetOfDomain( acceptedDomain, searchDomain ) ) {
                    // Check domain length so we can continue choosing the deepest match
                    int acceptedDomainSize = _domainPartsFromDomain( acceptedDomain ).count();
                    if ( acceptedDomainSize > foundLocationAcceptedDomainSize ) {
                        foundLocationAcceptedDomainSize = acceptedDomainSize;
                        foundLocation = loc;
                    } 
                }
            }
        } // end -loop all locations
        
        return foundLocation;
    }
    
    /**
     *  Returns an Array of location objects belonging to this subscriber.
     */
    private static NSArray _locationsForPreference( Preference aPreference ) {
        // Look up locations for this subscriber's ID
        NSMutableDictionary bindings = new NSMutableDictionary();
        // Locations come from the "Locations" fetch specification bound to the subscriber id.
        // Their order decides which location wins a tie in _locationForDomain.
        bindings.setObjectForKey( aPreference.subscriber().id(), "subscriberId" );
        return EOUtilities.objectsWithFetchSpecificationAndBindings( 
            aPreference.editingContext(), "Location", "Locations", bindings );
    }
    
    /**
     * Returns an empty array for a null address. Otherwise it returns exactly (username, domain)
     * or throws IllegalArgumentException.
     */
    private static NSArray _splitEmailIntoParts( String address ) throws IllegalArgumentException {
        // Return an array of (username, domain) parts
        NSMutableArray emailParts = new NSMutableArray();
        
        if ( address != null ) {
            RE emailRE = null;
            try {
                emailRE = new RE("^\\s*(.*?)@(.*?)\\s*$");
            }
            catch ( RESyntaxException se ) {
                _logger.error( "", se );
                // A syntax error can only come from the constant pattern, so it is rethrown
                // unchecked instead of being reported as a bad address.
                throw new RuntimeException( "INTERNAL ERROR: " + se );
            }
            
            if ( ! emailRE.match( address ) ) {
                throw new IllegalArgumentException( "Invalid e-mail address: " + address );
            }
            
            emailParts.addObject( emailRE.getParen(1) ); // username part
            emailParts.addObject( emailRE.getParen(2) ); // domain part
        }
        
        return emailParts;
    }
    
    /**
     * Requires whole-domain, case-insensitive equality with one entry, so "mail.example.com" does
     * not pass the filter "example.com". A filter list with no entries never passes.
     */
    private static boolean _domainPassesFilter( String domain, String domainFilter ) {
        boolean passes = false;

        NSArray domainFiltersArray = MDSUtils.parseValuesFromDelimitedString( domainFilter, null );
        
        // Search all the filters and look for a match. If no match is found, the domain
        // does not pass.
        for ( Enumeration filter_e = domainFiltersArray.objectEnumerator(); filter_e.hasMoreElements(); ) {
            String filter = (String) filter_e.nextElement();

            if ( (filter != null) && filter.equalsIgnoreCase( domain ) ) {
                passes = true;
                _logger.debug("Domain '" + domain + "' accepted by filter '" + filter + 
                    "' in filter list '" + domainFilter + "'" );
                break;
            } else {
                _logger.debug("Domain '" + domain + "' rejected by filter '" + filter + 
                    "' in filter list '" + domainFilter + "'" );
            }
        }
        
        return passes;
    }
    
    /**
     * Returns the accepted domains that are a right-hand subset of the e-mail's domain, keeping
     * their original order.
     */
    public static NSArray acceptedDomainsValidForEmail( NSArray acceptedDomains, String email ) {
        NSMutableArray filteredDomains = new NSMutableArray();
        
        Enumeration filter_e = acceptedDomains.objectEnumerator();
        String emailDomain = domainFromEmailAddress( email );
        while ( filter_e.hasMoreElements() ) {
            String domain = (String) filter_e.nextElement();
            
            if ( _isDomainSubsetOfDomain( domain, emailDomain ) ) {
            	filteredDomains.addObject( domain );
            }
        }
        
        return filteredDomains;
    }
    
    /**
     * Example: "example.com" is a subset of "mail.example.com" (2 of 2 parts match), but
     * "mail.example.com" is not a subset of "example.com" (2 of 3).
     */
    private static boolean _isDomainSubsetOfDomain( String subset, String superset ) {
        NSArray subsetParts = _domainPartsFromDomain( subset );
        
        return _countOfMatchingDomainParts( subset, superset ) == subsetParts.count();
    }
    
    /**
     *  Returns an NSArray, where each array element represents a part of the domain string
     *  (e.g., 'mail', 'example', 'com').
     */
    private static NSArray _domainPartsFromDomain( String domain ) {
        return MDSUtils.parseValuesFromDelimitedString( domain, "." );
    }
    
    private static NSArray _domainPartsFromEmail( String email ) {
        return _domainPartsFromDomain( domainFromEmailAddress( email ) );
    }
    
    /**
     *  Determines how many parts of domain1 match domain2. A match
     *  must occur starting from right side of comparison and moving left. If a mismatch
     *  occurs, no further matches will be recorded (so the total string of matching parts
     *  is returned as the count).
     *  @param  domain1 string to use.
     *  @param  domain2 string to use.
     */
    private static int _countOfMatchingDomainParts( String domain1, String domain2 ) {
        NSArray domain1Parts = _domainPartsFromDomain( domain1 );
        NSArray domain2Parts = _domainPartsFromDomain( domain2 );
        // Compares only up to the shorter domain's length, so neither index drops below zero.
        int maxMatches = Math.min( domain1Parts.count(), domain2Parts.count() );

        int count = 0; // keep track of how many matched
        for ( int i = 0; i < maxMatches; i++ ) {
            int domain1PartsIdx = (domain1Parts.count() - i - 1);
            int domain2PartsIdx = (domain2Parts.count() - i - 1);
            
            if (!((String) domain1Parts.objectAtIndex( domain1PartsIdx ))
                    .equalsIgnoreCase( (String) domain2Parts.objectAtIndex( domain2PartsIdx )) 
            ) {
                // Counting stops at the first mismatch from the right, so "a.b.com" against
                // "a.c.com" gives 1 even though "a" matches too.
                break;
            }
            
            count++;
        }
        return count;
    }

}
