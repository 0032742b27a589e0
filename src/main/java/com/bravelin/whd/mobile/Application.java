/*
 * Starts the mobile web application through ERXApplication and prepares it at construction: it
 * clears the model and database delegates, sets up loggers and loads the translation dictionary.
 * Pages requested without a name open MobileMain, and new sessions are created as
 * com.bravelin.whd.Session.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerInfo;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EODatabaseContext;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.foundation._NSUtilities;

import er.extensions.ERXApplication;

import org.apache.log4j.Logger;

public class Application extends ERXApplication {

  public static void main(String [] argv) {
    ERXApplication.main(argv, Application.class);
  }

  protected static Logger _logger = Logger.getLogger(LoggerInfo.appName());

  /**
   * A null page name falls back to the mobile login page.
   */
  public WOComponent pageWithName(String s, WOContext wocontext) {
    if (s == null) s = "com.bravelin.whd.mobile.MobileMain";
        return super.pageWithName(s, wocontext);
    }
    
  public Application() {
    // Short-circuit the delegate
    EOModelGroup.setClassDelegate(null);
    EODatabaseContext.setDefaultDelegate(null);
                
    LoggerUtils.initLoggersForApplication(_logger, application());

    _logger.info("Welcome to " + name() + "!");

    Class mainClass = _NSUtilities.classWithName("Main");
    
    _logger.error("mainClass is of type " + mainClass.getName());
                
    // Set up localization dicts
    LocalizationUtils.defaultTranslationDictionary();
  }
        
  /**
   * Sessions are created as com.bravelin.whd.Session.
   */
  protected Class _sessionClass() { return Session.class; }
}
