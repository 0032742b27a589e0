/*
 * Holds shared string codes naming tech and client ticket email actions, plus a class logger.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class Email {

	protected static Logger _logger = LoggerUtils.getLogger(Email.class);

	public static final String ACTION_TECH_UPDATE = "TechUpdate";
	public static final String ACTION_CLIENT_UPDATE = "Update";
	public static final String ACTION_CLIENT_CANCEL = "Cancel";
	public static final String ACTION_TECH_DELETE = "TechDelete";

}
