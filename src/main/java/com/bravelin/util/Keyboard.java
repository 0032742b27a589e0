package com.bravelin.util;

import org.apache.log4j.Logger;

/**
 * A debugging aid: <code>Keyboard.in.pause(message)</code> marks a point where a developer may
 * want to stop the program. It sits on production paths, so it only logs the message and never
 * waits.
 */
public class Keyboard
{
	private static final Logger _logger = LoggerUtils.getLogger(Keyboard.class);

	public static final Keyboard in = new Keyboard();

	public void pause(String message)
	{
		_logger.debug(message);
	}
}
