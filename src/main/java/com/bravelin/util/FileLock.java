package com.bravelin.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Very simple file locking class. When a lock has been issued for a file, a
 * companion file with the same name, but with a .lock extension, containing some
 * info on what it aquired the lock for, is created. Clients
 * of this class must agree to the convention of searching for valid lock files, but
 * cannot be forced to honor this convention.
 */
public class FileLock {
	private static final Logger _logger = LoggerUtils.getLogger(FileLock.class);
	
	private File _file;
	private File _lockFile;
	
	private static final int _NUM_TRIES = 3;
	private static final int _DELAY_BETWEEN_TRIES = 3000; // ms.
	
	// One class lock for all instances; to avoid conflict.
	private static Object _classLock = new Object();
	
	/**
	 * Constructs a new FileLock for the given file.
	 * 
	 * @param	file		The file that this FileLock will lock.
	 * @throws	IOException	if the file's canonical path cannot be extracted.
	 */
	public FileLock(File file) throws IOException {
		_file = file;
		// For example, /data/a.txt is locked by /data/a.txt.lock.
		_lockFile = new File(_file.getCanonicalPath() + ".lock");
	}
	
	/**
	 * Get a lock for this file. Tries a few times then logs if the lock
	 * could not be acquired.
	 */
	public void getLock() {
		// One monitor for all instances serializes locking within this JVM, whatever the file.
		// Other processes see only the lock file.
		synchronized(_classLock) {
			String filename = "";
			
			try {
				filename = _file.getCanonicalPath();
			} catch(IOException e) {
				_logger.error("ERROR: Unable to get canonical path from lock file: " + e, e);
				filename = "[unknown]";
			}
			
			_logger.debug("Acquiring lock for file " + filename + "...");
			
			boolean lockFileExists = true;
			// Up to three checks, each failing one followed by a 3000 ms sleep. That is 9000 ms at
			// most, and other threads waiting on the class lock are blocked for that time.
			for(int i=0; i < _NUM_TRIES; i++) {
				if(createLockFile()) {
					lockFileExists = false;
					break;
				}
				
				try {
					_logger.warn("Unable to get lock for file " + filename
							+ "; will try again in " + _DELAY_BETWEEN_TRIES + " ms...");
					// An interrupt only cuts this wait short; the loop goes on.
					Thread.sleep(_DELAY_BETWEEN_TRIES);
				} catch(InterruptedException ignored) { }
			}
			
			// When the lock is claimed anyway, the existing lock file is left untouched.
			if(lockFileExists) {
				// Don't actually fail; log an error and continue anyway.
				_logger.error("ERROR: Unable to aquire lock for file " + filename
						+ ". Claiming it anyway.");
			} else {
				// Lock file created. Record what it is for.
				try {
					FileWriter fw = new FileWriter(_lockFile);
					try {
						fw.write("[Lock for file " + filename + "]");
					} finally {
						fw.close();
					}
				} catch(IOException e) {
					_logger.error("Warning: IOException while attempting to write lock file: " + e, e);
				}
			}
		}
	}
	
	/**
	 * Atomically creates the lock file if it does not exist yet. Where it cannot be created, the
	 * lock counts as free when no lock file exists.
	 */
	private boolean createLockFile() {
		try {
			return _lockFile.createNewFile();
		} catch(IOException e) {
			_logger.error("Warning: IOException while attempting to create lock file: " + e, e);
			return !_lockFile.exists();
		}
	}
	
	/**
	 * Release the lock for this file. Logs if the lock could not be released.
	 */
	public void releaseLock() {
		synchronized(_classLock) {
			String filename = "";
			
			try {
				filename = _file.getCanonicalPath();
			} catch(IOException e) {
				_logger.error("ERROR: Unable to get canonical path from lock file: " + e, e);
				filename = "[unknown]";
			}
			
			_logger.debug("Releasing lock for file " + filename + "...");
			// Deletes the lock file whether or not this instance wrote it.
			if(_lockFile.exists()) {
				if(!_lockFile.delete()) {
					_logger.error("ERROR: Unable to remove lock file '" + filename + "'");
				}
			} else {
				_logger.error("ERROR: Unable to remove lock file '" + filename + "': could not be found.");
			}
		}
	}
}
