package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MessageDisplayer;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

/**
 * Displays a login page for someone to log into.  After logging in, the
 * LoggerLevels component appears.
 */
public class LoggerLevelsPage extends WOComponent implements MessageDisplayer {
	protected static Logger _logger = LoggerUtils.getLogger(LoggerLevels.class);
	
	
	//aPreference has the remote hosts to use.
	public Preference aPreference;
	public String username;
	public String password;
	public boolean successfullyAuthenticatedToLoggers = false;
	//Here to handle authentication failures.
	public String dialogMessage;
	public int messageType;
	public boolean showMessage;
	public boolean showButton;

  
  //Two different displayableLoggers for displaying daemon and helpdesk loggers.
  public DisplayableLogger displayableDaemonLogger;
  public DisplayableLogger displayableHelpdeskLogger;
			
	public MessageDisplayer thisMessageDisplayer = this;
	

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
	  super.appendToResponse(aResponse, aContext);
	  }

  public void clearMessage() {
	  showMessage = false;
  }
  
  public void displayMessage(String message, int type, boolean showButton) {
		showMessage = true;
		dialogMessage = message;
		messageType = type;
		this.showButton = showButton;
	  }

	public static class NoUserFoundException extends Exception {}
	public static class MoreThanOneUserFoundException extends Exception {}
  

  public LoggerLevelsPage(WOContext context) {
	  super(context);
  }
  

  /**
   * Ensures the user is authenticated to view/change logging levels.
   */
  public WOComponent authenticate() {
	  EOEditingContext ec = session().defaultEditingContext();
	  
	  //end-user must enter a username and password to login too
	  if (username == null) {
		  _logger.debug("Did not enter a user name");
		  displayMessage("Please enter a user name.", 3, false);

		  return null;
		}
		if (password == null) {
		  _logger.debug("Did not enter a password");
		  displayMessage("Please enter a password.", 3, false);
		  return null;
		}
		Tech aTech = null;


	    try {
	      //Look for a tech matching the entered username.
	      //First, we need to construct the bindings for the fetch.
	      NSMutableDictionary bindings = new NSMutableDictionary();
	      bindings.setObjectForKey(new Integer(1), "subscriberId");
	      bindings.setObjectForKey(username, "userName");
	      NSArray techArray =
	    	  MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(
	          ec, "Tech", "EmailSearch", bindings);
	      

	      if (techArray.count() > 1)
	        throw new MoreThanOneUserFoundException();
	      if (techArray.count() == 0)
	        throw new NoUserFoundException();
	      else
	        aTech = (Tech)techArray.objectAtIndex(0);
	    }
	    catch(MoreThanOneUserFoundException ex) {
	      _logger.error("More than one match found for technician '" + username + ".", ex);
		  displayMessage("Incorrect username or password.  Please try again.", 3, false);
	    }
	    catch(NoUserFoundException ex) {
	      _logger.debug("Could not find Tech: " + username + " in database.");
		  displayMessage("Incorrect username or password.  Please try again.", 3, false);

	    }

	    if (aTech != null) {
	    	if (aTech.isAdmin()) {
		    	if (! aTech.password().equals(MD5.encrypt(password))) {
					  _logger.debug("Incorrect username or password.");
					  displayMessage("Incorrect username or password.  Please try again.", 3, false);
					  return null;
				}
		    	
		        //We have an admin user that successfully authenticated.  Get the preference
		    	//so that we can set log levels.
		 	    aPreference = aTech.preference();
		 	    successfullyAuthenticatedToLoggers = true;
		 	    showMessage = false;  //just to make sure.
		    }
		    else {
		    	if (! aTech.password().equals(MD5.encrypt(password))) {
					  _logger.debug("Incorrect username or password.");
					  displayMessage("Incorrect username or password.  Please try again.", 3, false);
					  return null;
				}

			  _logger.debug("You must be an administrator to change the loggers.");
			  displayMessage("You must be an administrator to change the loggers.", 3, false);
		    }
		    
	    }//end aTech != null
		return null;
	}

	public WOComponent removeMessageBox() {
		showMessage = false;
		return null;
	}
	
	public WOComponent logout() {
		successfullyAuthenticatedToLoggers = false;
		username = null;
		password = null;
		return null;
	}
	

}
