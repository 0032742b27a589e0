/*
 * Wraps a log4j Logger as a node in a tree for display, holding its children and an expansion
 * state. Changing a node's level sets its logger, records the level in the database through a
 * LoggerSetting, and clears the level of every descendant so that they inherit it. A Flag passed
 * to the constructor can be shared between nodes. Once any node sharing it applies a change,
 * setLevel on every one of them does nothing further.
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
    protected static Logger _logger = LoggerUtils.getLogger( DisplayableLogger.class );
    
    // Helper class
    public static class Flag {
        public boolean flag;
        public Flag( boolean flag ) { this.flag = flag; } 
    }
    
    public boolean isExpanded;    
    public Logger logger;
    public String name;
    public NSArray children;
    public DisplayableLogger aChild; // component variable
    
    /* Shared flag, set once a level change has been applied, so that the
     * change is applied only once.
     */
    private Flag _hasChangedAlreadyFlag;
        
    public DisplayableLogger( String name, Logger logger, Flag hasChangedAlreadyFlag, NSArray children ) {
        this.name = name;
        this.logger = logger;
        this.children = children;
        _hasChangedAlreadyFlag = hasChangedAlreadyFlag;
    }
    
    /**
     * The effective level includes levels inherited from ancestors, so a node whose own level is
     * null still shows a name.
     */
    public String loggerLevelName() { return logger.getEffectiveLevel().toString(); }

    public Integer level() { return new Integer( logger.getEffectiveLevel().toInt() ); }
    
    public void setLevel( EOEditingContext ec, Integer newLevel ) {
        // Only apply the new level if it hasn't been applied already
        if ( ! _hasChangedAlreadyFlag.flag ) {
            // The Integer is unboxed to log4j's numeric level value, such as the value of
            // Level.INFO.toInt().
            Level newLevelObj = Level.toLevel( newLevel );
            logger.setLevel( newLevelObj );
            _setLevelInDatabaseForLogger( ec, newLevelObj, logger );

            // The message is logged at this logger's own effective level, so it passes the level
            // check whatever that level is.
            _logger.log( _logger.getEffectiveLevel(), "Setting log level of " + this.name + " (" + logger.getName() + ") to " + newLevelObj );
            // Now, set the level of all kids to null (i.e. inherit level from parent)
            if ( children != null ) {
                Enumeration childrenEnum = children.objectEnumerator();
                while ( childrenEnum.hasMoreElements() ) {
                    DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
                    aChild._setLevelToNull( ec );
                }
            }
            else { _logger.debug( "    (" + name + " has no children)" ); }
            
            // Set the flag so we don't set it more than once!
            _hasChangedAlreadyFlag.flag = true;
        }
    }

    /**
     * The recursion clears the whole subtree, both in memory and in the stored settings.
     */
    private void _setLevelToNull( EOEditingContext ec ) {
        logger.setLevel( null );
        _setLevelInDatabaseForLogger( ec, null, logger );
        if ( children != null ) {
            Enumeration childrenEnum = children.objectEnumerator();
            while ( childrenEnum.hasMoreElements() ) {
                DisplayableLogger aChild = (DisplayableLogger)childrenEnum.nextElement();
                aChild._setLevelToNull( ec );
            }
        }
    }    
    
    private void _setLevelInDatabaseForLogger( EOEditingContext ec, Level newLevel, Logger logger ) {
        LoggerSetting aLoggerSetting = LoggerUtils.loggerSettingForLogger( ec, logger );
        aLoggerSetting.setLevelObject( newLevel );
    }
}
