/*
 * Shows a small icon for the log level of a logger bound as "logger". appendToResponse reads that
 * binding before rendering, and src() turns the logger's effective log4j level into a path under
 * LEVEL_ICON_CONTEXT, so src() relies on appendToResponse having already run in the same render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSNumberFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Displays a little graphic representation of the current log level.
 */
public class LogLevelLights extends WOComponent {
  protected static Logger _logger = LoggerUtils.getLogger(LogLevelLights.class);
  //How the static context is set up.
  public static final String LEVEL_ICON_CONTEXT = "/helpdesk/levels/";
  

	public boolean synchronizesVariablesWithBindings() {
		return false;
	}


	public LogLevelLights(WOContext context) {
		super(context);
	}
	
	//The logger to be examined.
	private Logger _aLogger;
	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_aLogger = (Logger)valueForBinding("logger");
		super.appendToResponse(aResponse, aContext);
	}

	public String src() {
		Level loggerLevel = _aLogger.getEffectiveLevel();
		int iconLevel;
		//icon range is 00 to 05
		if (loggerLevel.isGreaterOrEqual(Level.OFF)) {
			iconLevel = 0;
		} else if (loggerLevel.isGreaterOrEqual(Level.FATAL)) {
			iconLevel = 5;
		} else if (loggerLevel.isGreaterOrEqual(Level.ERROR)) {
			iconLevel = 4;
		} else if (loggerLevel.isGreaterOrEqual(Level.WARN)) {
			iconLevel = 3;
		} else if (loggerLevel.isGreaterOrEqual(Level.INFO)) {
			iconLevel = 2;
		} else if (loggerLevel.isGreaterOrEqual(Level.DEBUG)) {
			iconLevel = 1;
		} else {
			iconLevel =0;
		}
		return LEVEL_ICON_CONTEXT + "level" +
						new NSNumberFormatter("00").format(new Integer(iconLevel)) + ".gif";
					
	}

}
