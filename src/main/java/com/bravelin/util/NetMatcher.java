package com.bravelin.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tells whether an IP address belongs to one of a list of networks. An entry is an address
 * ("10.1.2.3", "::1"), a host name ("localhost", every address it resolves to), an address with a
 * prefix length ("10.0.0.0/8") or a net mask ("192.168.0.0/255.255.0.0"), or an IPv4 address
 * ending in wildcards ("192.168.*"). Entries that cannot be read are logged and ignored.
 */
public class NetMatcher
{
	private static final Logger _logger = LoggerUtils.getLogger(NetMatcher.class);

	/** Each network is a pair of byte arrays: its address and its mask. */
	private List _networks = new ArrayList();

	public void initInetNetworks(Collection nets)
	{
		_networks.clear();
		for (Iterator iter = nets.iterator(); iter.hasNext(); )
		{
			String net = iter.next().toString().trim();
			try
			{
				_addNetwork(net);
			}
			catch (UnknownHostException | NumberFormatException e)
			{
				_logger.warn("NetMatcher: ignoring network '" + net + "': " + e);
			}
		}
	}

	public boolean matchInetNetwork(String ipAddress)
	{
		byte[] address;
		try
		{
			address = InetAddress.getByName(ipAddress).getAddress();
		}
		catch (UnknownHostException e)
		{
			return false;
		}
		for (Iterator iter = _networks.iterator(); iter.hasNext(); )
		{
			byte[][] network = (byte[][]) iter.next();
			if (_matches(address, network[0], network[1]))
				return true;
		}
		return false;
	}

	private static boolean _matches(byte[] address, byte[] network, byte[] mask)
	{
		if (address.length != network.length)
			return false;
		for (int i = 0; i < address.length; i++)
		{
			if ((address[i] & mask[i]) != (network[i] & mask[i]))
				return false;
		}
		return true;
	}

	private void _addNetwork(String net) throws UnknownHostException
	{
		if (net.endsWith("*"))
		{
			// "192.168.*": the given leading parts must match
			String[] parts = net.split("\\.");
			byte[] address = new byte[4];
			byte[] mask = new byte[4];
			for (int i = 0; i < parts.length && i < 4 && !parts[i].equals("*"); i++)
			{
				address[i] = (byte) Integer.parseInt(parts[i]);
				mask[i] = (byte) 0xFF;
			}
			_networks.add(new byte[][] { address, mask });
			return;
		}
		int slash = net.indexOf('/');
		if (slash == -1)
		{
			InetAddress[] addresses = InetAddress.getAllByName(net);
			for (int i = 0; i < addresses.length; i++)
				_networks.add(new byte[][] { addresses[i].getAddress(), _prefixMask(addresses[i].getAddress().length, 128) });
			return;
		}
		byte[] address = InetAddress.getByName(net.substring(0, slash)).getAddress();
		String maskText = net.substring(slash + 1);
		byte[] mask = (maskText.indexOf('.') != -1 || maskText.indexOf(':') != -1)
			? InetAddress.getByName(maskText).getAddress()
			: _prefixMask(address.length, Integer.parseInt(maskText));
		if (mask.length != address.length)
			throw new NumberFormatException("mask does not fit the address");
		_networks.add(new byte[][] { address, mask });
	}

	private static byte[] _prefixMask(int length, int prefixBits)
	{
		byte[] mask = new byte[length];
		for (int i = 0; i < length; i++)
			mask[i] = (byte) (0xFF << (8 - Math.max(0, Math.min(8, prefixBits - 8 * i))));
		return mask;
	}
}
