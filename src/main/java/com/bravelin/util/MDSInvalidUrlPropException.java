/*
 * Checked exception the config loader throws when a deprecated 'whd.db.url' names a known
 * subprotocol but doesn't fit its pattern.
 */
package com.bravelin.util;

/****************************************************************************
 ** MDSInvalidUrlPropException.java ** thrown when the deprecated 'whd.db.url' property can't be parsed
 ****************************************************************************/

class MDSInvalidUrlPropException extends Exception {
	/**
	 * Holds the loader that raised it; the one catch site only logs and never reads it.
	 */
	private final MDSDatabaseConnectionDescriptors owner;
	
	public MDSInvalidUrlPropException(MDSDatabaseConnectionDescriptors owner) {
		this.owner = owner;
	}
	
	public MDSInvalidUrlPropException(MDSDatabaseConnectionDescriptors owner, String msg) {
		super(msg);
		this.owner = owner;
	}
	
}
