package com.bravelin.util;

import com.bravelin.whd.AppProperties;
import com.webobjects.appserver.WOApplication;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSTimeZone;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Agent that can be used to perform the backup of a FrontBase databases.
 * Expects 'sql92' in FrontBase4/bin under the directory five levels above
 * the application's path.
 * 
 * To use this, instantiate with a descriptor of the database to connect to.
 * Then, call setBackupFolder(String) pass in the directory to write Backup to.
 * Finally, call performBackup() to write the backup.
 */
public class FrontBaseBackupAgent {
	private static Logger _logger = LoggerUtils.getLogger(FrontBaseBackupAgent.class);

	private MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor _descriptor;
	public String _backupFolder;
	public TimeZone _timeZone;
	
	/**
	 * Initialized the backup agent with the descriptor for the database
	 * that is currently saved.
	 */
	public FrontBaseBackupAgent() {
		this(new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor());
	}
	
	/**
	 * Initialized the backup agent with the given database descriptor.
	 */
	public FrontBaseBackupAgent(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor) {
		_descriptor = descriptor;
	}
	
	public void setBackupFolder(String backupFolder) {
		_backupFolder = backupFolder;
	}

	public void setTimeZone(NSTimeZone timeZone) {
		_timeZone = MDSUtils.calendarSafeTimeZone(timeZone);
	}

	private String backupSqlFromDescriptorAndBackupFolder(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db, String backupFolder) throws IOException {
		String backupFolderString = "";
		if(!MDSUtils.isEmptyOrNullString(backupFolder)) {
			try {
				File aFile = new File(backupFolder);
				
				// Empty, or (" to '" + backupFile.getCanonicalPath() + "'") otherwise
				SimpleDateFormat formatter = new SimpleDateFormat("'B_'yyyy_MM_dd-kk_mm_ss");
				// Without a zone, the formatter uses the JVM default time zone.
				if(_timeZone != null) {
					formatter.setTimeZone(_timeZone);
				}
				String filename = formatter.format(new Date());
				File backupFile = new File(aFile, filename);
				// The result is not checked; an existing file is reused, and the canWrite test
				// below decides.
				backupFile.createNewFile();
				
				// If the file is not writable, the clause stays empty and sql92 writes the backup
				// to its default location.
				if(backupFile.canWrite()) {
					backupFolderString = " to '" + backupFile.getCanonicalPath() + "'";
				} else {
					_logger.error("ERROR: Could not get write permission to backup file '" + backupFile.getCanonicalPath() + "'. " +
								  "Using default folder instead.");
				}
			} catch(IOException e) {
				_logger.error("ERROR: Unable to backup to non-default folder '" + backupFolder + "' (using default folder instead): " + e, e);
			}
		}

		// Connects to the database and writes a compressed backup
		return "connect to 20292 on " + db.host + " user " + db.username + " password " + db.password +
							"; write backup" + backupFolderString + " compressed;";
	}

	private String[] backupCommand() throws IOException {
		String[] cmd;
		if(AppProperties.isWindows()) {
			// sql92 gets no arguments. The quotes keep a path with spaces as one shell word, and
			// the SQL arrives on standard input.
			cmd = new String[] {"cmd", "/C", "\"" + sql92File().getCanonicalPath() + "\""};
		} else {
			cmd = new String[] {"/bin/sh", "-c", "\"" + sql92File().getCanonicalPath() + "\""};
		}
		
		if(_logger.isDebugEnabled()) {
			// Written to standard output, not the log, and only when debug logging is on.
			System.out.print("cmd: ");
			for(int i=0; i<cmd.length; i++) {
				System.out.print(cmd[i] + ' ');
			}
			System.out.println();
		}
		
		return cmd;
	}
	
	public File sql92File() throws IOException {
		String path = WOApplication.application().path();
		File appFile = new File(path);
		// Canonicalizing first resolves relative paths and symbolic links, so the parent walk
		// below climbs real directories.
		appFile = new File(appFile.getCanonicalPath());
		
		// Hard coded location relative to the application; if path names change, this code would break
		String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
		return new File(whdDir + File.separator + "FrontBase4" + File.separator + "bin" + File.separator + "sql92");
	}
	
	/**
	 * Runs the FrontBase backup to the folder specified.
	 * 
	 * @throws IOException if an I/O error occurs invoking the sql92 utility
	 */
	public void performBackup() throws IOException {
		String backupSql = backupSqlFromDescriptorAndBackupFolder(_descriptor, _backupFolder);
		String[] command = backupCommand();
		_logger.debug("Performing backup with command: " + new NSArray(command));
		
		// The tool's combined output is read to the end and the process is waited for, so this
		// returns when the backup finishes; its exit status is not checked.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The SQL holds the password, so it goes to sql92's standard input instead of the shell command line
		Writer writer = new OutputStreamWriter(process.getOutputStream());
		try {
			writer.write(backupSql);
			writer.write("\n");
		} finally {
			// Closing standard input ends sql92's input.
			writer.close();
		}
		process.getInputStream().transferTo(OutputStream.nullOutputStream());
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
