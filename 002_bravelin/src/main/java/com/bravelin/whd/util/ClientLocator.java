package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Preference;
import com.webobjects.eocontrol.EOEditingContext;

import org.apache.log4j.Logger;

/**
 * This class is responsible for locating (and creating if necessary) a client account
 * for an e-mail sender.
 *
 */
public class ClientLocator {

    protected static Logger _logger = Logger.getLogger( ClientLocator.class );

    //InitValues contain the values to initialize a new client account in _createClientFromInitValues().

    public static class InitValues {

        public String firstName;
        public String lastName;
        public String email;
        public String userName;
        public String password;
        public String location;

        // Constructor to extract first/last name values from a single full name value.
        public InitValues( String email, String fullName ) {
            // First and last names come from the parser. An empty last name here later makes
            // account creation fail.
            MDSUtils.NameParser np = new MDSUtils.NameParser( fullName );
            this.firstName	= np.firstName();
            this.lastName	= np.lastName();
            this.email		= email;
            this.userName	= email; // Set default username as email address
            this.password	= null;
            this.location	= null;
        }

        // Constructor that takes all the required values separately.
        public InitValues( String firstName, String lastName, String email, String userName, String password, String location ) {
            this.firstName	= firstName;
            this.lastName	= lastName;
            this.email		= email;
            this.userName	= userName;
            this.password	= password;
            this.location	= location;
        }
    }	// End static class InitValues


    public static class ClientLocatorException extends java.lang.Exception {
        public ClientLocatorException( String msg ) {
            super( msg );
        }
    }


    /**
     * Creates and returns a Client initialized from the fields provided in an <code>InitValues</code> object.
     * @param ec			The editing context to use
     * @param initValues	The <code>InitValues</code> object to extract parameters from
     * @param aPreference	The preference record to use for default values.
     * @return				An unsaved <code>Client</code> object
     */
    private static Client _createClientFromInitValues( EOEditingContext ec, InitValues initValues, Preference aPreference ) throws ClientLocatorException {
        // Last name and email are required; throwing here happens before any object is created, so
        // nothing is inserted.
        if( MDSUtils.isEmptyOrNullString( initValues.lastName ) ||
                MDSUtils.isEmptyOrNullString( initValues.email ) ) {
            throw new ClientLocatorException( "Insufficient information to create client account. (Last name and e-mail are required.)" );
        }

        Client aClient = new Client();
        aClient.setSubscriber( aPreference.subscriber() );
        aClient.setSubscriberId( aPreference.subscriber().id() );

        // The email is cut to the model column width. The later name cuts look the width up by the
        // entity name "Client".
        aClient.setEmail( MDSDatabaseUtils.stringCutToModelWidth( aClient, "email", initValues.email, "dbwhd" ) );
        // An empty or null user name falls back to the email address.
        if( !MDSUtils.isEmptyOrNullString( initValues.userName ) ) {
            aClient.setUserName( initValues.userName );
        } else {
            aClient.setUserName( initValues.email );
        }
        // Only null triggers a generated password; an empty string is stored as given. The
        // generator runs after email and user name are set on the client.
        if( initValues.password != null ) {
            aClient.setPassword( initValues.password );
        } else {
            aClient.setPassword( HelpdeskPasswordGenerator.passwordForUserAndPreference( aClient, aPreference ) );
        }
        aClient.setLocked( new Integer( 0 ) );
        aClient.setDeleted( new Integer( 0 ) );
        aClient.setFirstName( MDSDatabaseUtils.stringCutToModelWidth( "Client", "firstName", initValues.firstName, "dbwhd" ) );
        aClient.setLastName( MDSDatabaseUtils.stringCutToModelWidth( "Client", "lastName", initValues.lastName, "dbwhd" ) );

        // Set default location based on locations previously used for domain, if available.
        if( MDSUtils.isEmptyOrNullString( initValues.location ) ) {
            aClient.setLocation( EmailDomainFilter.locationForEmailAddress( ec, initValues.email, aPreference ) );
        } else {
            aClient.setLocation( LocationLocator.locateOrCreateLocationWithName( ec,
                    initValues.location,
                    aPreference.subscriber().id() ) );
        }

        // The client is neither inserted nor saved here; locateOrCreateClientWithEmail does that.
        return aClient;
    }

    /**
     * Returns an existing client with matching e-mail address, or creates the client.
     *
     * @param ec				The editing context to use
     * @param aPreference		Account preferences
     * @param initValues		<code>InitValues</code> object containing potential parameters for a new client
     * @param fromDaemon		Whether to use the daemon preference
     * @return					An existing client object, OR a newly created and saved client object
     * @throws ClientLocatorException If initValues.email is invalid or email address can't be located AND creation fails
     */
    public static Client locateOrCreateClientWithEmail( EOEditingContext ec, Preference aPreference, InitValues initValues, boolean fromDaemon ) throws ClientLocatorException {
        // An email is required even for the lookup, not only for creation.
        if( MDSUtils.isEmptyOrNullString( initValues.email ) ) {
            throw new ClientLocatorException( "E-mail address must be specified in order to locate the client account." );
        }

        int subscriberId = -1;
        Client aClient = null;
        // The lookup uses the email cropped to 255 characters. The domain check and creation below
        // use the uncropped value.
        String croppedEmail = MDSUtils.cropStringToLength( initValues.email, 255 );

        try {
            aClient = (Client) EmailUserLocator.helpdeskUserForEmail( ec, 2, croppedEmail, aPreference, LocalizationUtils.defaultTranslationDictionary() );
        } catch( com.bravelin.whd.util.UserAuthenticator.AuthenticationException e ) {
            // Authentication failures are rethrown with the same message.
            throw new ClientLocatorException( e.getMessage() );
        }

        if( aClient == null ) {
            // Create new user...
            // Only if domain is known or preference not set to reject unknowns.
            if( !EmailDomainFilter.isRecognizedDomain( initValues.email, aPreference, fromDaemon ) ) {
                String msg = new StringBuffer().
                append( "No account exists for e-mail \"" ).
                append( initValues.email ).
                append( "\"" ).toString();
                if( Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals( aPreference.rejectUnknownMail() ) ) {
                    msg = new StringBuffer().
                    append( msg ).
                    append( ", and the account could not be created because the domain is unrecognized" ).toString();
                }
                msg = new StringBuffer().append( msg ).append( "." ).toString();
                throw new ClientLocatorException( msg );
            }

            aClient = _createClientFromInitValues( ec, initValues, aPreference );

            ec.insertObject( aClient );
            // saveChanges commits every pending change in this editing context, not only the new
            // client.
            ec.saveChanges();

            // A failed welcome mail is only logged. The client stays saved and is still returned.
            try {
                EmailMessages.sendNewClientMessageIfEnabled( aPreference, aClient, aClient.translationDictionaryFromLastLogin() );
            } catch( Exception ex ) {
                _logger.error( new StringBuffer().append( "Could not send new account email message to " ).append( aClient.email() ).toString(), ex );
            }
        }

        return aClient;
    }
}
