package com.bravelin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class HostAddressFinder {
	protected static Logger _logger = LoggerUtils.getLogger(HostAddressFinder.class);

	public static String hostName()
	{
		return hostInetAddress().getHostName();
	}

	public static String hostAddress() {
		return hostInetAddress().getHostAddress();
	}

	/**
	 * Returns an InetAddress object for the local host.
	 * Which one may be returned in the case the host has multiple ip addresses
	 * is undetermined. A non-local address is preferred, then a site-local,
	 * link-local or loopback address, and finally 127.0.0.1.
	 */
	public static InetAddress hostInetAddress()
	{
		InetAddress addr = null, site_local = null, link_local = null, loopback = null, any_local = null;
		InetAddress[] addrs;

		try {
			// Resolves every address bound to the local host name. A failed lookup becomes an
			// unchecked RuntimeException, so callers need no throws clause.
			addrs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < addrs.length; i++) {
				// Each address falls into the first category it matches. With several of one kind,
				// the last in the array is kept.
				if (addrs[i].isLoopbackAddress()) {
					_logger.debug("Loopback: " + addrs[i]);
					loopback = addrs[i];
				} else if (addrs[i].isLinkLocalAddress()) {
					_logger.debug("Link local: " + addrs[i]);
					link_local = addrs[i];
				} else if (addrs[i].isSiteLocalAddress()) {
					_logger.debug("Site local: " + addrs[i]);
					site_local = addrs[i];
				} else if (addrs[i].isAnyLocalAddress()) {
					_logger.debug("Wildcard: " + addrs[i]);
					any_local = addrs[i];
				} else {
					_logger.debug("Non-local: " + addrs[i]);
					addr = addrs[i];
				}
			}
		} catch (UnknownHostException e) {
			throw new RuntimeException("ERROR: " + e);
		}

		// If we could not find a 'global' address, fall back to a site-local, link-local or loopback address.
		if (addr == null) {
			if (site_local != null)
				addr = site_local;
			else if (link_local != null)
				addr = link_local;
			else if (loopback != null)
				addr = loopback;
			else {
				// Reached when the lookup gave only wildcard addresses or none at all.
				try {
					addr = InetAddress.getByName("127.0.0.1");
				} catch (UnknownHostException e) {
					throw new RuntimeException("ERROR: Could not get a host address.");
				}
			}
		}

		return addr;
	}

	/**
	* Logs the detected host name.
	*/
	public static void main(String[] args) {
		_logger.info("Detected address = " + hostName());
	}
}
