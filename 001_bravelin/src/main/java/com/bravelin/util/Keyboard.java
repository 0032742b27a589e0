package com.bravelin.util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A debugging aid: <code>Keyboard.in.pause(message)</code> marks a point where a developer may
 * want to stop the program. It only logs the message, unless the system property
 * "whd.keyboard.pause" is "true": then it also prints the message on the console and waits for
 * the Enter key.
 */
public class Keyboard
{
	private static final Logger _logger = LoggerUtils.getLogger(Keyboard.class);

	public static final Keyboard in = new Keyboard();

	private final boolean _waits = Boolean.getBoolean("whd.keyboard.pause");

	public void pause(String message)
	{
		_logger.debug(message);
		if (_waits)
		{
			System.out.println(message + " (press Enter to continue)");
			try
			{
				int c;
				while ((c = System.in.read()) != -1 && c != '\n')
					;
			}
			catch (IOException e)
			{
				_logger.warn("Keyboard.pause(): " + e);
			}
		}
	}
}
