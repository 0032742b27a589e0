package com.bravelin.whd;

import org.apache.log4j.Level;

/**
 * The log level chosen for one log4j logger. The logger name is the primary key; the level is
 * stored as its name ("DEBUG", "INFO", ...).
 */
public class LoggerSetting extends MDSGenericRecord {

	public String name() {
		return (String) storedValueForKey("name");
	}

	public void setName(String value) {
		takeStoredValueForKey(value, "name");
	}

	public String level() {
		return (String) storedValueForKey("level");
	}

	public void setLevel(String value) {
		takeStoredValueForKey(value, "level");
	}

	/** The stored level as a log4j Level; a missing or unknown name gives ERROR, the default level. */
	public Level levelObject() {
		return Level.toLevel(level(), Level.ERROR);
	}

	public void setLevelObject(Level value) {
		setLevel(value == null ? null : value.toString());
	}
}
