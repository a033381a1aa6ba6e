/*
 * Scans the device's network interfaces to tell whether any usable one exists, without asking
 * Android's connectivity services.
 */
package com.norverex.kesayangankusamudracinta;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration, or a SocketException while reading the interfaces, ends with
			// false.
			while(null != interfaces && interfaces.hasMoreElements())
			{
				NetworkInterface network_interface = interfaces.nextElement();
				if(network_interface.isUp() && !network_interface.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException e)
		{
		}
		return false;
	}
}
