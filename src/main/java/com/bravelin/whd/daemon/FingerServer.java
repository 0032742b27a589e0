/*
 * Listens on the port from AppProperties.fingerPort() and lets a finger request trigger an e-mail
 * ticket check. The constructor binds the socket and starts the thread only when binding succeeds;
 * run then serves one client at a time. Each client has five seconds to send a line and always
 * receives a banner. A line containing nm_notifyuser in any letter case cancels the activity
 * monitor, runs the e-mail daemon on this thread and cancels that daemon's timer schedule.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FingerServer extends Thread  {

	 // *************
    // Class Members
    // *************

    // Constants
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");
    private static final int _CLIENT_READ_TIMEOUT = 5000; // ms a client has to send its request line before it is dropped

    // ******
    // Fields
    // ******

    // Other
    private ServerSocket sock;
	/**
	 * Either task may be null: main passes two nulls, and Application passes a null monitor when
	 * not started through main.
	 */
	private TimerTask _emailDaemon;
	private TimerTask _activityMonitor;
    
	public FingerServer(TimerTask emailDaemon, TimerTask activityMonitor) {
		super("Finger Server");

		_emailDaemon = emailDaemon;
		_activityMonitor = activityMonitor;
		
		int port = AppProperties.fingerPort();
		
		try {
			sock = new ServerSocket( port );
			_logger.info("Finger server started on port " + port + ". Fingering the server with 'finger nm_notifyuser' will trigger a check for new e-mail tickets.");
			// On bind failure the thread is never started and sock stays null.
			start();
		} catch ( IOException e ) {
			_logger.warn("Could not create socket on port " + port + " for finger server." +
                " (When finger server is running, fingering with 'finger nm_notifyuser' will trigger a check for new e-mail tickets.)" +
                " On most systems, the daemon must be started as root in order to connect to ports lower than 1024.");
		}
        _logger.info("Use -DWHDFingerPort=-1 to disable the finger server.");
	}
	
	public void run () {
        try {
            Socket client = null;
            LoggerUtils.initNdcIfNecessary();
    		
            // sock is not reassigned after the constructor, so this loop only ends when a
            // Throwable escapes to the outer catch.
            while ( sock != null ) {
                try {
                    // A failed accept is logged and the loop waits for the next client.
                    client = sock.accept();
                } catch ( IOException e ) {
                    _logger.error("Connection was initiated but could not be established.", e);
                    continue;
                }

                try {
                    // If no line arrives in time, readLine throws SocketTimeoutException; the
                    // catch below logs it before the finally closes the socket.
                    client.setSoTimeout(_CLIENT_READ_TIMEOUT);
                    InputStreamReader isr = new InputStreamReader( client.getInputStream() );
                    BufferedReader is = new BufferedReader( isr );
                    PrintWriter os =
                        new PrintWriter(new BufferedOutputStream(client.getOutputStream()), false);
                    String inLine;
                    boolean validSyntax = false;
    
                    inLine = is.readLine();
                    if (inLine != null && inLine.length() > 0) {
                        _logger.info("Received finger '" + inLine + "' from " + client.getRemoteSocketAddress() + ".");
                        // Matching is a case-insensitive substring test, so "NM_NotifyUser" and
                        // "/W nm_notifyuser" both count as valid.
                        if (inLine.toLowerCase().indexOf("nm_notifyuser") == -1) {
                            _logger.warn ("Invalid syntax: Use 'finger nm_notifyuser' to trigger an e-mail check.");
                            os.println("Web Help Desk mail notification listener");
                            os.println("Use 'finger nm_notifyuser' to trigger an e-mail check.");
                            os.flush();
                        } else {
                            validSyntax = true;
                        }
                    }
                    // Sent for every request, so an invalid line receives the banner twice.
                    os.println("Web Help Desk mail notification listener");
                    os.flush();

                    if (validSyntax && _emailDaemon != null) {
                        _logger.info("Canceling scheduled e-mail ticket checks. E-mail checking will be triggered by finger instead.");
                        if (_activityMonitor != null) _activityMonitor.cancel();
                        // The check runs on this thread, so further clients wait until it
                        // finishes. TimerTask.cancel only stops timer scheduling, so later valid
                        // fingers still call run directly.
                        _emailDaemon.run();
                        _emailDaemon.cancel(); // Cancel the daemon so that e-mail checks will only be initiated by finger.
                    }
                    os.close();
                    is.close();
                    client.close();
                            
                }
                catch (Exception e){
                    _logger.error("Error in finger server", e);
                }
                finally {
                    try {
                        // client is set here because a failed accept continues before this try;
                        // closing an already closed socket has no effect.
                        client.close();
                    } catch (IOException e) {
                        _logger.error("Could not close finger client socket.", e);
                    }
                }
            } // While loop

        }  catch (Throwable t) {
            _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
        }
		
	}
	
	
	/**
	 * For testing purposes.  Finger the server after starting this method:
	 *  <ul>
	 *  <li>finger nm_notifyuser
	 *  </ul>
	 */
	public static void main(String[] arguments) {
		// With null tasks the server only answers clients. The started thread is not a daemon
		// thread, so it keeps the JVM running after main returns.
		new FingerServer(null, null);
	}
		
}
