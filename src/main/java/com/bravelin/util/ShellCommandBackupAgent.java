package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.foundation.NSArray;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * <p>
 * ShellCommandBackupAgent executes a configured shell command (linux/unix) or
 * DOS command (windows) upon invocation. Linux/Unix command can use full shell
 * command capabilities (i.e. subscripts, environment variables, pipes, etc.)
 * since they are invoked like this:<br>
 * <br>
 * "/bin/sh -c foo | bar > baz"<br>
 * <br>
 * While windows can use all existing DOS commands since they are invoked like
 * this:<br>
 * <br>
 * "cmd /C foo > bar"
 * </p>
 * <p>
 * The command's combined output is read to the end and the command is waited
 * for; its exit status is not checked.
 * </p>
 */
public class ShellCommandBackupAgent {

	// ++ Logger
	private static Logger _logger = LoggerUtils.getLogger(ShellCommandBackupAgent.class);
	// -- Logger

	////////// Member Vars //////////
	private String _shellCommand;

	////////// Constructors //////////
	public ShellCommandBackupAgent(String aShellCommand) {
		_shellCommand = aShellCommand;
	}

	////////// Methods //////////
	public void performBackup() throws IOException {
		// The whole command goes to the shell as a single argument, so pipes, redirection and
		// variables are handled by the shell, not split here.
		String[] cmd = ShellCommandBackupAgent._commandArrayFromString(_shellCommand);
		_logger.info("Executing backup command: " + new NSArray(cmd));
		// Its exit status is not checked. An IOException means it could not be started.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		process.getOutputStream().close();
		process.getInputStream().transferTo(OutputStream.nullOutputStream());
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns an array of strings we pass to Runtime.exec to execute our
	 * shell command.
	 * 
	 * @param aCommandString
	 * 
	 * @return String[]
	 */
	private static String[] _commandArrayFromString(String aCommandString) {
		String[] cmd;

		// Windows runs the command through cmd /C, every other platform through /bin/sh -c.
		if (AppProperties.isWindows()) {
			cmd = new String[] { "cmd", "/C", aCommandString };
		} else {
			cmd = new String[] { "/bin/sh", "-c", aCommandString };
		}

		return cmd;
	}
}
