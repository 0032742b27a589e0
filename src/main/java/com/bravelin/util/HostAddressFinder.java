package com.bravelin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Class used to aid in determining the local host's address. It takes
 * InetAddress.getLocalHost().getHostName(), looks up all addresses for that name
 * with InetAddress.getAllByName(name), and sorts them into wildcard, loopback,
 * link-local, site-local and non-local addresses. The address used is chosen in
 * the following order:
 * <ol>
 * <li>Non-local addresses or, if none exist, ...</li>
 * <li>Site-local addresses or, if none exist, ...</li>
 * <li>Link-local addresses or, if none exist, ...</li>
 * <li>Loopback addresses or, if none exist, ...</li>
 * <li>The address 127.0.0.1</li>
 * </ol>
 * If there are no non-local addresses, a site-local address (such as 192.168.x.x)
 * will presumably still allow the machine to communicate with other computers on
 * the local subnet.
 */
public class HostAddressFinder {
	protected static Logger _logger = LoggerUtils.getLogger(HostAddressFinder.class);
	
	/**
	 * Computes a network name by taking the best address available and returning
	 * its host name, or, if there is no host name, the address in its human-readable
	 * form.
	 */
	public static String hostName() {
		// getHostName may do a reverse lookup and falls back to the textual address when none
		// resolves.
		return hostInetAddress().getHostName();
	}
	
	/**
	 * Computes a network address by taking the best address available and returning
	 * it in its human-readable form.
	 */
	public static String hostAddress() {
		return hostInetAddress().getHostAddress();
	}
	
	/**
	 * Returns the best address available for the local host.
	 * 
	 * The procedure for determining which address to return (as well as what to use
	 * if no non-local addresses are available) is defined above in the class javadoc.
	 * 
	 * @throws RuntimeException if an UnknownHostException is caught
	 */
	public static InetAddress hostInetAddress() {
		InetAddress hostAddress = null;
		InetAddress anyLocal = null;
		InetAddress siteLocal = null;
		InetAddress linkLocal = null;
		InetAddress loopback = null;
		
		try {
			// The result depends on how the local host name resolves. An UnknownHostException from
			// either lookup becomes a RuntimeException.
			InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for(int i = 0; i < addresses.length; i++) {
				   // Loopback is tested first, so an address in several categories is filed under
				   // the earliest matching one. Within each category the last address seen wins.
				   if(addresses[i].isLoopbackAddress()) {
					  _logger.debug("Loopback: "+addresses[i]);
					   loopback = addresses[i];
				   } else if(addresses[i].isLinkLocalAddress()) {
					  _logger.debug("Link local: "+addresses[i]);
					   linkLocal = addresses[i];
				   } else if(addresses[i].isSiteLocalAddress()) {
					  _logger.debug("Site local: "+addresses[i]);
					   siteLocal = addresses[i];
				   } else if(addresses[i].isAnyLocalAddress()) {
					  _logger.debug("Wildcard: "+addresses[i]);
					   anyLocal = addresses[i];
				   } else {
					  _logger.debug("Non-local: "+addresses[i]);
					   hostAddress = addresses[i];
				   }
			}
		} catch(UnknownHostException e) {
			throw new RuntimeException("ERROR: " + e, e);
		}
		
		// Falls back in the order site-local, link-local, loopback, then the literal loopback
		// address.
		if(hostAddress == null) {
			if(siteLocal != null) {
				hostAddress = siteLocal;
			} else if(linkLocal != null) {
				hostAddress = linkLocal;
			} else if(loopback != null) {
				hostAddress = loopback;
			} else {
				try {
					// A literal IPv4 address is parsed without a name lookup.
					hostAddress = InetAddress.getByName("127.0.0.1");
				} catch(UnknownHostException e2) {
					throw new RuntimeException("ERROR: Could not get a host address.", e2);
				}
			}
		}
		
		return hostAddress;
	}
	
	public static void main(String args[]) {
		_logger.info("Detected address = " + hostName());
	}
}
