/*
 * Finds an address of this device by walking every network interface and each of its addresses.
 */
package veg.mediacapture.sdk.api;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {
    /**
     * This device's first non-loopback address, IPv4 or IPv6 as asked, or "" when it has none.
     */
    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == ipv4) {
                        String s = addr.getHostAddress();
                        // A scope suffix after '%' is cut off, so "fe80::1%wlan0" becomes
                        // "fe80::1".
                        int zone = s.indexOf('%');
                        return zone < 0 ? s : s.substring(0, zone);
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
        }
        return "";
    }
}
