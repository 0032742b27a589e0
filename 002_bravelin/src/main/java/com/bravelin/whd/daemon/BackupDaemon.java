/*
 * Backs up an embedded FrontBase database on the schedule stored in the Preference record. run
 * takes the shared daemon lock and returns early unless the database is embedded, usable and not
 * hosted. Otherwise it locks the editing context from DaemonDBManager, refreshes its cache and
 * calls sync. sync relies on the ec field that run has just set and locked. When the schedule says
 * a backup is due, it records the new date, starts the sql92 tool located by sql92File and writes
 * it the statement from backupSqlFromDescriptor.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseConnectionDescriptors;
import com.bravelin.util.ScheduleCalculator;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.webobjects.appserver.WOApplication;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSTimestamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Makes a backup copy of the database.
 */
public class BackupDaemon extends TimerTask {

    // *************
    // Class Members
    // *************

    // Constants
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.backup");

    // ******
    // Fields
    // ******

    // Other
    private EOEditingContext ec;
    /**
     * The same object is handed to every daemon by Application.startTimers.
     */
    private Object _lock;

    // ************
    // Constructors
    // ************
    public BackupDaemon(Object lock) {
            super();
            _lock = lock;
    }


    //master method
    public void run() {
        //only run one daemon at a time!
            synchronized (_lock) {

                try {
                
                    _logger.info("Running backup daemon...");
                            
                    // Cleared first so the finally block only unlocks a context locked during this
                    // run; the returns before the lock leave it null.
                    ec = null;
                    if (!new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor().isEmbedded) {
                            _logger.info("Database is not embedded.");
                            return;
                    }
                    
                    // isOkayToUseDatabase may reload models and replace the default editing
                    // context when the connection changed, so ec is fetched only after it.
                    if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                        _logger.warn("Invalid database connection...");
                        return;
                    }
            
                    // Initialize ec
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    // Every return and error after this point reaches the unlock in finally,
                    // including the hosted return below.
                    ec.lock();
                            
                    if (AppProperties.isHosted()) {
                           _logger.warn("No backup on hosted app.");
                            return;
                    }
        
                    // Preference values read in sync then come from the database rather than from
                    // cached objects.
                    ec.invalidateAllObjects(); //turn over cache
                    sync();
        
                }  catch (Throwable t) {
                    // Catching Throwable keeps errors from leaving run; an exception escaping a
                    // TimerTask would end its Timer thread and every task scheduled on it.
                    _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
                } finally {
                    try { if (ec != null) ec.unlock(); }
                    catch(Throwable t) { _logger.error("ERROR while unlocking editing context: " + t.toString(), t); }
                }
            }
    }
    
    /**
     * Returns a one-element command; debug output prints each element to standard output with any
     * password text replaced by asterisks.
     */
    private String[] backupCommandFromDescriptor(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db) throws IOException {

            // Runs FrontBase's sql92 tool; the backup statement is written to its standard input.
            String[] cmd = new String[] {sql92File().getCanonicalPath()};

            if (_logger.isDebugEnabled()) {
                    System.out.print("cmd: ");
                    for (int i=0;i<cmd.length;i++) {
                            String shown = cmd[i];
                            if (db.password != null && db.password.length() > 0) {
                                    shown = shown.replace(db.password, "****");
                            }
                            System.out.print(shown + ' ');
                    }
                    System.out.println();
            }

            return cmd;
    }

    private String backupSqlFromDescriptor(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db) {
            return "connect to 20292 on " + db.host + " user " + db.username + " password " + db.password + "; write backup;";
    }

    public File sql92File() throws IOException {
        File sql92File;
        String fs = File.separator;

        String path = WOApplication.application().path();

        // Find relative paths
        File appFile = new File(path);
        // Resolve symbolic links, if any.
        appFile = new File(appFile.getCanonicalPath());
        // The directory holding FrontBase is five levels above the canonical application path.
        // Example: /r/a/b/c/d/App.woa gives /r/a/b/c/d, then /r/a/b/c, /r/a/b, /r/a, and whdDir
        // /r, so the tool is /r/FrontBase/bin/sql92. A path with fewer ancestors makes
        // getParentFile return null and the next call throw NullPointerException, which sync's
        // outer catch logs.
        File parentFile = appFile.getParentFile();
        parentFile = parentFile.getParentFile();
        parentFile = parentFile.getParentFile();
        parentFile = parentFile.getParentFile();
        String whdDir = parentFile.getParent();

        sql92File = new File(whdDir + fs + "FrontBase" + fs + "bin" + fs + "sql92");

        return sql92File;
    }

    public void sync() {
        try {

            // Uses the first Preference row; an empty result throws from objectAtIndex and is
            // logged by the outer catch.
            Preference aPreference = (Preference)EOUtilities.objectsForEntityNamed(ec, "Preference").objectAtIndex(0);

            if (ScheduleCalculator.isTriggerDue(aPreference.dbBackupDaysFlags(), aPreference.dbBackupMinuteOfDay(), aPreference.lastDbBackupDate(), aPreference.timeZoneObject())) {
                _logger.info("Backing up database...");
                // Kept so that an IOException below can put the previous date back.
                NSTimestamp lastSuccessfulBackup = aPreference.lastDbBackupDate();
                try {
                    // The new backup date is saved before the tool starts. An IOException puts the
                    // previous date back and saves it.
                    aPreference.setLastDbBackupDate(new NSTimestamp());
                    ec.saveChanges();
                    MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db = new MDSDatabaseConnectionDescriptors().currentlySavedDescriptor();
                    // The tool's combined output is read to the end and the process is waited for;
                    // its exit status is not checked.
                    Process process = new ProcessBuilder(backupCommandFromDescriptor(db)).redirectErrorStream(true).start();
                    Writer sqlInput = new OutputStreamWriter(process.getOutputStream());
                    try {
                        // The statement goes as one line, and closing the stream gives the tool
                        // end of input.
                        sqlInput.write(backupSqlFromDescriptor(db) + System.getProperty("line.separator"));
                        sqlInput.flush();
                    } finally {
                        sqlInput.close();
                    }
                    // The output is drained before waitFor so the tool cannot block on a full
                    // output pipe.
                    InputStream toolOutput = process.getInputStream();
                    try {
                        byte[] buffer = new byte[1024];
                        while (toolOutput.read(buffer) != -1) {
                        }
                    } finally {
                        toolOutput.close();
                    }
                    // An InterruptedException here is not an IOException, so it reaches the outer
                    // catch and the new date stays saved.
                    process.waitFor();
                } catch (IOException e) {
                    aPreference.setLastDbBackupDate(lastSuccessfulBackup);
                    ec.saveChanges();
                    _logger.warn("Error while attempting to execute backup script: " + e);
                }                                            
            }
        } catch (Throwable t) {
            _logger.error("An error occurred while backing up the database: " + t, t);
        }
    }




}
