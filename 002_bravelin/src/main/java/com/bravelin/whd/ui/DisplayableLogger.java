/*
 * Wraps a log4j Logger as a node in a tree for display and level editing. setLevel gives its own
 * logger an explicit level and stores it through a LoggerSetting. It then walks every descendant
 * depth-first through _setLevelToNull, which clears each explicit level so the descendants inherit
 * the new one. A Flag instance is handed in through the constructor and may be shared. Once any
 * holder of that Flag has applied a level, later setLevel calls on the same Flag do nothing.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.LoggerSetting;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DisplayableLogger {
	
    protected static Logger _logger = LoggerUtils.getLogger(DisplayableLogger.class);
    
	public Logger logger;
	public boolean isExpanded;
	public String name;
	public NSArray children;
	public DisplayableLogger aChild;
	
	private Flag _hasChangedAlreadyFlag = null;
	
	public DisplayableLogger(String name, Logger logger, Flag hasChangedAlreadyFlag, NSArray children) {
		this.name = name;
		this.logger = logger;
		this.children = children;
		_hasChangedAlreadyFlag = hasChangedAlreadyFlag;
	}
	
	public String loggerLevelName() {
		// Reports the effective level, so a logger with no explicit level shows the level it
		// inherits from its nearest ancestor that has one.
		return this.logger.getEffectiveLevel().toString();
	}
	
	public Integer level() {
		return new Integer(this.logger.getEffectiveLevel().toInt());
	}
	
	public void setLevel(EOEditingContext ec, Integer newLevel) {
		// Only the first call made while the shared flag is false takes effect. The flag is set to
		// true at the end of this block and is never reset here.
		if (_hasChangedAlreadyFlag.flag == false) {
			// log4j's Level.toLevel(int) returns DEBUG for an int that matches no standard level.
			Level newLevelObj = Level.toLevel(newLevel.intValue());
			logger.setLevel(newLevelObj);
			_setLevelInDatabaseForLogger(ec, newLevelObj, logger);
			_logger.log(_logger.getEffectiveLevel(), 
						"Setting log level of " + name + " (" + logger.getName() + ") to " + newLevelObj);
			if (children != null) {
				Enumeration childrenEnum = children.objectEnumerator();
				while (childrenEnum.hasMoreElements()) {
					DisplayableLogger aChild = (DisplayableLogger) childrenEnum.nextElement();
					// Children lose their explicit levels rather than copying newLevelObj, so they
					// follow this logger by inheritance.
					aChild._setLevelToNull(ec);
				}
			}
			else {
				_logger.debug("    (" + name + " has no children)");
			}
			_hasChangedAlreadyFlag.flag = true;
		}
	}
	
	private void _setLevelToNull(EOEditingContext ec) {
		// With a null level, log4j resolves the effective level from the nearest ancestor that has
		// one.
		logger.setLevel(null);	// will remove the Level from the Logger
		// Persists the null as well, so the stored setting matches the logger.
		_setLevelInDatabaseForLogger(ec, null, logger);
		if (children != null) {
			Enumeration childrenEnum = children.objectEnumerator();
			while (childrenEnum.hasMoreElements()) {
				DisplayableLogger aChild = (DisplayableLogger) childrenEnum.nextElement();
				aChild._setLevelToNull(ec);
			}
		}
	}
	
	private void _setLevelInDatabaseForLogger(EOEditingContext ec, Level newLevel, Logger logger) {
		LoggerSetting aLoggerSetting = LoggerUtils.loggerSettingForLogger(ec, logger);
		aLoggerSetting.setLevelObject(newLevel);
	}
	
	/**
	 * A mutable boolean holder, so several DisplayableLogger instances can share and update one
	 * value.
	 */
	public static class Flag {
		public boolean flag;
		public Flag(boolean flag) {
			this.flag = flag;
		}
	}

}
