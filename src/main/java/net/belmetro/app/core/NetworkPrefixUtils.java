/*
 * Scans the device's network interfaces in enumeration order and reports the prefix length of the
 * first address that has a broadcast address, which in practice means an IPv4 address.
 */
package net.belmetro.app.core;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkPrefixUtils {

    // Prefix length of the first address that has a broadcast address
    public static int getNetworkPrefixLength() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        return interfaceAddress.getNetworkPrefixLength();
                    }
                }
            }
        } catch (SocketException e) {
        }

        // Also reached when enumeration throws SocketException, so 0 stands for both no matching
        // address and failure.
        return 0;
    }

}
