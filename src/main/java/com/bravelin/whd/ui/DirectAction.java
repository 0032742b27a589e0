/*
 * Handles the application's direct-action URLs. Each action reads request form values, stores some
 * of them on the Session or on a Main page, and returns either the Main page or the page that
 * authentication produces. createTicketAction parses the ticket parameters and builds the client
 * details. It then calls _createJobTicket, which loads the subscriber's Preference, finds or
 * creates the client, resolves an optional tech through _techFromUserName, and saves the ticket in
 * two passes. After creation a notification email is attempted, and a non-anonymous client who
 * supplied a password is logged in. performActionNamed wraps every action, so a failed action
 * produces an empty response instead of an exception.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Client;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Tech;
import com.bravelin.whd.util.ClientCreationEmailMessageDescriptor;
import com.bravelin.whd.util.ClientLocator;
import com.bravelin.whd.util.DepartmentLocator;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailResults;
import com.bravelin.whd.util.LocationLocator;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSTimestamp;

import org.apache.log4j.Logger;

public class DirectAction extends WODirectAction {
    protected static Logger _logger = LoggerUtils.getLogger( DirectAction.class );

    public DirectAction(WORequest aRequest) { super(aRequest); }
    /**
     * A malformed 'id' is logged and the Main page is still returned, leaving the session's
     * subscriber id unchanged.
     */
    public WOActionResults defaultAction() {
        // First, check for an 'id' parameter
        try {
            String idStr = (String)request().formValueForKey( "id" );
            if ( ! MDSUtils.isEmptyOrNullString( idStr ) ) {
                // new Integer throws NumberFormatException for non-numeric text such as "abc", and
                // the Throwable catch below absorbs it.
                Integer subscriberId = new Integer( idStr );
                ( (Session)session() ).subscriberIdFromDirectAction = subscriberId;
            }
        } catch ( Throwable t ) {
            _logger.error( "Encountered error while handling default action", t );
        }

        return pageWithName( "Main" ); 
    }
    
    /**
     * Copies up to four optional parameters into session fields before returning Main. They are
     * read in order, so a malformed 'id' or 'ticketId' stops every parameter after it from being
     * applied.
     */
    public WOActionResults ticketAction() {
        try {
            String idStr = (String)request().formValueForKey( "id" );
            if ( ! MDSUtils.isEmptyOrNullString( idStr ) ) {
                Integer subscriberId = new Integer( idStr );
                ( (Session)session() ).subscriberIdFromDirectAction = subscriberId;
            }

            String ticketIdStr = (String)request().formValueForKey( "ticketId" );
            if ( ! MDSUtils.isEmptyOrNullString( ticketIdStr ) ) {
                Integer ticketId = new Integer( ticketIdStr );
                ( (Session)session() ).viewTicketId = ticketId;
            }
            
            String resolveStr = (String)request().formValueForKey( "resolve" );
            if ( ! MDSUtils.isEmptyOrNullString( resolveStr ) ) {
                // Only the first character counts, case-insensitively: "Yes" and "y" give true,
                // while "no" or "x" give false.
                Boolean resolveTicket = new Boolean( 'y' == resolveStr.toLowerCase().charAt( 0 ) );
                ( (Session)session() ).resolveTicket = resolveTicket;
            }

            String surveyStr = (String)request().formValueForKey( "survey" );
            if ( ! MDSUtils.isEmptyOrNullString( surveyStr ) ) {
                // Uses the same first-letter rule as 'resolve', but the value is stored as a
                // primitive boolean.
                boolean takeSurvey = 'y' == surveyStr.toLowerCase().charAt( 0 );
                ( (Session)session() ).takeSurvey = takeSurvey;
            }
        } catch ( Throwable t ) {
            _logger.error( "Encountered error while handling default action", t );
        }
        
        return pageWithName( "Main" ); 
    }

    /**
     * Unlike the other actions, 'id' is only checked for null, so an empty string reaches new
     * Integer, fails there, and is logged. Authentication runs only when the database check passes
     * and both username and password are present; otherwise a plain Main page is returned.
     */
    public WOActionResults loginAction() {
        WOActionResults returnPage = pageWithName( "Main" ); 

        if ( request().formValueForKey( "id" ) != null ) {
            try {
                Integer subscriberId = new Integer( (String)request().formValueForKey( "id" ) );
                ( (Session)session() ).subscriberIdFromDirectAction = subscriberId;
            } catch ( Throwable t ) {
                _logger.error( "Encountered error while handling default action: " + t );
            }
        }

        // When this is false, any credentials in the request are ignored and only an error is
        // logged.
        boolean databaseOkay = ((Application)WOApplication.application()).isDatabaseConnectionValidated();
        
        if (databaseOkay) {
            String username = (String)request().formValueForKey( "username" );
            String password = (String)request().formValueForKey( "password" );
            
            if ( username == null || password == null ) {
                // No username and password passed, so just return Main
            }
            else {
                // There is a username and password, so authenticate using them.
                Main mainPage = (Main)pageWithName( "Main" );
                
                mainPage.loginId = username;
                mainPage.password = password;
                // authenticate may return the page to show next; a null result means staying on
                // this Main page with the entered credentials.
                returnPage = mainPage.authenticate(); 
                
                if ( returnPage == null ) {
                    returnPage = mainPage;
                }
            }
        }
        else {
            _logger.error( "Unable to perform single sign-on login because either database is not up to date or license key is invalid." );
        }
        
        return returnPage;
    }
    
    /**
     * Exceptions from the named action, including an unknown action name (NoSuchMethodException),
     * are logged and replaced by an empty WOResponse.
     */
    @Override
    public WOActionResults performActionNamed( String anActionName ) {
        WOActionResults results = null;
        
        try {
            results = super.performActionNamed( anActionName );
        } catch ( Exception e ) {
            if ( e instanceof NoSuchMethodException ) {
                _logger.error( "ERROR: No direct action handler for request '" + anActionName + "'." );
            } 
            else {
                _logger.error( "Error while attempting to perform directation '" + anActionName + ": " + e );
            }
            results = new WOResponse();
        }
        
        return results;
    }
    
    
    /**
     * Requires numeric problem_id and priority_id; 'id' selects the subscriber and defaults to 1.
     * Parse failures and creation failures return Main with a message, email failures are only
     * logged, and any other exception is rethrown as a RuntimeException.
     */
    public WOActionResults createTicketAction() {
        
        // ----------[ Initialization ]----------
        WOActionResults page = pageWithName( "Main" );
	    // The Main page serves as the message sink until a successful login swaps in another page.
	    MessageDisplayer messageDisplayer = (MessageDisplayer)page;    

	    // Client stuff
        String password = (String)request().formValueForKey( "password" );
        
        
        JobTicket aTicket = null;	    
	    ClientLocator.InitValues initValues = null;
	    
	    try {
	        EOEditingContext ec = session().defaultEditingContext();

	        // Get the rest of the parameters.
	        // NOTE: problem_id and priority_id are required.
	        
	        String problemIdStr = (String)request().formValueForKey( "problem_id" );
	        String priorityIdStr = (String)request().formValueForKey( "priority_id" );
	        String subject = (String)request().formValueForKey( "subject" );
	        String detail = (String)request().formValueForKey( "detail" );
	        String email = (String)request().formValueForKey( "email" );
	        String idStr = (String)request().formValueForKey( "id" );
	        String firstName = (String)request().formValueForKey( "first_name" );
	        String lastName = (String)request().formValueForKey( "last_name" );
	        String userName = (String)request().formValueForKey( "user_name" );
	        String location = (String)request().formValueForKey( "location" );
	        String department = (String)request().formValueForKey( "department" );
	        String techUserName = (String)request().formValueForKey( "tech" );
	        

	        // Only the default for id matters: problemId and priorityId are either overwritten by
	        // parseInt or the method returns in the catch below.
	        int problemId = -1;
	        int priorityId = -1;
	        int id = 1;
	        
	        try {
	            // Integer.parseInt(null) also throws NumberFormatException, so a missing
	            // problem_id or priority_id ends up in the catch below.
	            problemId = Integer.parseInt( problemIdStr );
	            priorityId = Integer.parseInt( priorityIdStr );
	            if ( ! MDSUtils.isEmptyOrNullString( idStr ) ) {
	                id = Integer.parseInt( idStr );
	            }
	        } catch ( NumberFormatException e ) {
	            _logger.error( "createTicketAction: Error parsing form values (problem_id = '" + problemIdStr + "'" + 
	                    " priority_id = '" + priorityIdStr + "'): " + 
				    (MDSUtils.isEmptyOrNullString( idStr ) ? "" : " id = '" + idStr + "'") + e );
	            messageDisplayer.displayMessage( "Unable to parse form values for ticket (problem_id = '" + problemIdStr + "'" + 
	                    " priority_id = '" + priorityIdStr + "'): " +
	                    (MDSUtils.isEmptyOrNullString( idStr ) ? "" : " id = '" + idStr + "'"), 
	                    3, false ); 
	            return page;
	        }
	        

	        // ---------[ Create ticket ]----------
	        if ( MDSUtils.isEmptyOrNullString( password ) ) {
	            // An empty password is normalised to null, which later turns off the automatic
	            // login after creation.
	            password = null;
	        }
	        
	        // initValues carries the client fields to ClientLocator, and its isAnonymous() result
	        // decides whether a client record is looked up at all.
	        initValues = new ClientLocator.InitValues( firstName, lastName, email, userName, password, location, department );
	        
	        try {
	            // By the time this returns, the ticket has already been saved, so later failures
	            // such as email errors do not undo it.
	            aTicket = _createJobTicket( ec, initValues, techUserName, subject, detail, problemId, priorityId, id );
	        } catch ( Exception e ) {
	            _logger.error( "createTicketAction: Error while attempting to create ticket: " + e.getMessage() );
	            
	            messageDisplayer.displayMessage( "Unable to create ticket: " + e.getMessage(), 
		                    3, false );
	            return page;
	        }
	        

	        // ----------[ Send email ]----------
	        {
	         try {
	             // Sends the client-creation messages for the new ticket's reporter. Only the
	             // first collected exception is logged, and a thrown exception is caught here, so
	             // the ticket result is not affected.
	             EmailResults emailResults = EmailMessageController.sendMessagesForDescriptor( new ClientCreationEmailMessageDescriptor( aTicket, aTicket.clientReporter(), null ), 
		    	                                                                               aTicket.preference() );
	             
	             if ( ! MDSUtils.isEmptyOrNullArray( emailResults.exceptions() ) ) {
	                 Exception e = ( (EmailResults.ExceptionData)emailResults.exceptions().objectAtIndex( 0 ) ).exception;
	                 _logger.error( "Email could not be sent: ", e);
	             }
	         }
	         catch ( Exception ex ) {
	             _logger.error( "Email could not be sent: ", ex );
	         }
	        }	        	        

	    } catch (Exception e) {
	        _logger.error("Exception in createTicketAction: " + e, e);
	        
	        // The original exception stays attached as the cause of the RuntimeException.
	        throw new RuntimeException( e.toString(), e );
	    }


	    // ----------[ Setup the result page ]----------
	    messageDisplayer.displayMessage( "Ticket " + aTicket.jobTicketId() + " has been submitted. Log in to view ticket history.",
	    		                  		1, false );

	    // If we're not anonymous and a password was given, log in the client and take them to their help history page.
	    if ( ! initValues.isAnonymous() && password != null ) {
	        // At this point page still holds the Main page created at the start, so the cast
	        // matches it.
	        Main mainPage = (Main)page;
	        
	        // The login id is read from the client attribute named by the preference's
	        // loginAttributeString, so which value is used depends on the subscriber's preference.
	        mainPage.takeValueForKey( (String)aTicket.clientReporter().valueForKey( aTicket.preference().loginAttributeString() ), "loginId" );
	        mainPage.takeValueForKey( password, "password" );
	        
	        // A null result leaves the Main page in place, showing its submission message.
	        WOActionResults returnPage = mainPage.authenticate();    
	        
	        if ( returnPage != null ) {
	            page = returnPage;
	            // Only a ClientTools result is sent to the help history and given its own message,
	            // because the earlier message was set on the Main page.
	            if ( page instanceof ClientTools ) {
	                ((ClientTools)page).goHelpHistory();
	                
			        messageDisplayer = (ClientTools)page;
			        messageDisplayer.displayMessage( "Ticket " + aTicket.jobTicketId() + " has been submitted.",
			        								1, false );	                
	            }
	        }
	    }
	    
	    return page;
    }
    
    
    
    /**
     * Returns null when userName is empty, when no tech exactly matches under username login, or
     * when the lookup throws. A null tech leads the caller to use assignJob instead of a named
     * tech.
     */
    private Tech _techFromUserName( EOEditingContext ec, String userName, Preference aPreference ) {
        Tech tech = null;
        
        if ( ! MDSUtils.isEmptyOrNullString( userName ) ) {
            NSDictionary translationDict = LocalizationUtils.defaultTranslationDictionary();
            
            try {
                tech = (Tech)UserAuthenticator.helpdeskUserExactlyMatchingLoginId( ec,  "Tech", UserAuthenticator.USERNAME_LOGIN, userName, 
                                                                                   aPreference, translationDict, false );
                if ( tech == null ) {
                    _logger.warn( "DirectAction._techFromUserName(): Unable to locate tech for user name '" + userName + "'.s" );
                }
            } catch ( Exception e ) {
                _logger.error( "DirectAction._techFromUserName: Exception while attempting to locate tech with user name '" + userName + "':", e );
            }
        }

        return tech;
    }
    

    /*
     * Invoked from DirectAction.createTicketAction().
     */
    private JobTicket _createJobTicket( EOEditingContext ec, ClientLocator.InitValues initValues, String techUserName, 
                                        String subject, String detail, int problemId, int priorityId, int subscriberId )
    										throws ClientLocator.ClientLocatorException, IllegalArgumentException {
        // The subscriber id is the only binding passed to the Preference fetch specification.
        NSDictionary bindings = new NSDictionary( new Integer( subscriberId ), "subscriberId" );
        
        Preference aPreference = (Preference)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings( ec, "Preference", "Preference", bindings );
                
        Client aClient = null;
        JobTicket aJobTicket = null;
        
        
        // ===========[ C L I E N T    L O O K - U P ]===============
        // Locate or create the client record unless the ticket is anonymous
        _logger.debug( "DirectAction._createJobTicket(): initValues.isAnonymous = " + initValues.isAnonymous() );
        
        if ( ! initValues.isAnonymous() ) {
        	// Client lookup runs outside the try below, so a ClientLocatorException propagates to
        	// the caller without ec.revert().
        	aClient = ClientLocator.locateOrCreateClientWithEmail( ec, aPreference, initValues, false );
        }


        Tech tech = _techFromUserName( ec, techUserName, aPreference );

        
        try {
            
            // The ticket is inserted before its attributes are set, so the editing context tracks
            // every change made below.
            aJobTicket = new JobTicket();
            ec.insertObject( aJobTicket );    
            
            // UserLoggedBy is cleared here and set again below.
            aJobTicket.setResetFlag( null );
            aJobTicket.setUserLoggedBy( null );

            // Every new ticket starts in the subscriber's open status.
            aJobTicket.setStatusTypeId( aPreference.statusTypeOpen().statusTypeId() );
            aJobTicket.setReportDate( new NSTimestamp() );

            aJobTicket.setMailPref( new Integer( JobTicket.CLIENT_AND_LOCATION_SUPERVISOR ) );
            
            aJobTicket.setProblemtype( (ProblemType)EOUtilities.objectWithPrimaryKeyValue( ec, "ProblemType", new Integer( problemId ) ) );
            
            // A priority_id of -1 selects the preference's default priority. For example,
            // priority_id=4 is stored as 4, while priority_id=-1 stores the default's id.
            Number priorityTypeId = ( priorityId == -1 ) ? aPreference.defaultPriority().priorityTypeId() : new Integer( priorityId );
            aJobTicket.setPriorityTypeId( priorityTypeId );

            aJobTicket.setSubscriber( aPreference.subscriber() );            
            aJobTicket.setDeleted( new Integer( 0 ) ); 
            
            //Setup UserLoggedBy
            if (aClient != null) {
                aJobTicket.setUserLoggedBy( aClient );
            }
            else {
                // With no client (the anonymous case), the tech is recorded as the logger, and it
                // may be null.
                aJobTicket.setUserLoggedBy( tech );
            }

            aJobTicket.setSubject( subject );
            aJobTicket.setQuestionText( detail );
            
            // LOCATION
            if ( ! MDSUtils.isEmptyOrNullString( initValues.location ) ) {
                // An explicit location name takes precedence over the client's own location; the
                // name is found or created under the subscriber's id.
                aJobTicket.setLocation( LocationLocator.locateOrCreateLocationWithName( ec, initValues.location,
                        aPreference.subscriber().id() ) );
            } else if ( aClient != null ) {
                aJobTicket.setLocation( aClient.location() );
            }
    
            // DEPARTMENT
            if ( ! MDSUtils.isEmptyOrNullString( initValues.department ) ) {
                // Follows the same precedence as location: the named department first, then the
                // client's department.
                aJobTicket.setDepartment( DepartmentLocator.locateOrCreateDepartmentWithName( ec,
                        initValues.department, aPreference.subscriber().id() ) );
            } else if ( aClient != null ) {
                aJobTicket.setDepartment( aClient.department() );
            }

            aJobTicket.setLastReminderDate( new NSTimestamp() );
            
            // The first save commits the ticket before it is assigned. refaultAllObjects turns
            // cached objects back into faults, so later reads come from fresh data.
            ec.saveChanges();
            ec.refaultAllObjects();

	    
            // ASSIGN JOB to tech
	        if ( tech == null ) {
	            // With no named tech, assignJob chooses the assignment; otherwise the named tech
	            // is set directly.
	            aJobTicket.assignJob();
	        }
	        else {
	            aJobTicket.setClientTech( tech );
	        }
            
	        aJobTicket.setUpdatedFlag( new Integer( 1 ) );  // A new ticket!
	        
	        // The second save commits the assignment and the updated flag.
	        ec.saveChanges();
            ec.refaultAllObjects();

        } catch (Exception ex) {
            // revert drops only uncommitted changes, so if the first save succeeded the ticket
            // stays and only the assignment step is lost. The failure reaches the caller as an
            // IllegalArgumentException.
            ec.revert();
            _logger.error( "Error creating job ticket: " + ex, ex );
            throw new IllegalArgumentException( ex.toString() );
        }
        
        return aJobTicket;
    }
    
}
