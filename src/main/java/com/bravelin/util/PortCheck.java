package com.bravelin.util;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Used to determine if a port is available.
 * 
 */
public class PortCheck {
	/**
	 * Log4j Logger.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(PortCheck.class);
	
	/**
	 * @param argv the first element is the port to check
	 */
	public static void main(String[] argv) {
		int exitCode = -1;
		
		if (argv.length < 1) {
			exitCode = 3;
			_logger.info("Usage: PortCheck <port>");
			_logger.info("Return codes:");
			_logger.info("\t0 = Port is available");
			_logger.info("\t1 = Port is in use");
			_logger.info("\t2 = Unable to access the port (need permission, out of range, etc.)");
			_logger.info("\t3 = Invalid usage");	
			
		} else {
			
			// A non-numeric argument is invalid usage.
			Integer port = null;
			try {
				port = Integer.valueOf(argv[0]);
			} catch (NumberFormatException nfe) {
				_logger.error(new StringBuffer("Invalid port ").append(argv[0]).toString());
				System.exit(3);
			}
			try {
				// if we can connect at all then the port is in use
				Socket sock = new Socket();
				// Only a port is given, so the connection goes to the wildcard address on that
				// port.
				sock.connect(new InetSocketAddress(port.intValue()));
				sock.close();
				
				_logger.info(new StringBuffer("Port ").append(argv[0]).append(" is in use.").toString());
				exitCode = 1;
				
			} catch (Exception e) {
				
				// if we can't connect to it, we should be able to create it
				try {
					// Binding succeeds only if no other socket holds the port. The socket is
					// closed at once so the check leaves the port free.
					ServerSocket sock = new ServerSocket(port.intValue());
					sock.close();
					
					_logger.info(new StringBuffer("Port ").append(argv[0]).append(" is available.").toString());
					exitCode = 0;

				} catch (Exception e2) {
					// if we can't connect to it and can't create it, it's probably permissions or an invalid port
					_logger.error(new StringBuffer("Unable to bind to port ").append(argv[0]).append(": ").append(e2.getMessage()).toString());
					exitCode = 2;
				}
				
			}
			
		}
		
		// Exit codes: 0 free, 1 in use, 2 cannot bind, 3 bad usage.
		System.exit(exitCode);
	}
}
