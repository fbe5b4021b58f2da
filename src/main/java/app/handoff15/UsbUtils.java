/*
 * Finds the address of the USB network interface by returning the first non-loopback IPv4 address
 * on the first interface whose name contains rndis.
 */
package app.handoff15;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class UsbUtils {
    private static final String LOG_TAG = "Handoff-UsbUtils";

    /**
     * Returns null when there are no interfaces, when no interface is named rndis, when the first
     * rndis interface has only IPv6 or loopback addresses, or on a SocketException. A later rndis
     * interface is never examined.
     */
    public static String getUsbServerIp() {
        String ip = null;
        try {
            Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
            if (networkInterface == null) {
                Log.e(LOG_TAG, "getUsbServerIp networkInterfaces is null !");
                return null;
            }
            while (networkInterface.hasMoreElements()) {
                Object obj = networkInterface.nextElement();
                if (obj instanceof NetworkInterface) {
                    NetworkInterface intf = (NetworkInterface) obj;
                    Enumeration<InetAddress> addresses = intf.getInetAddresses();
                    if (intf.getName().contains("rndis")) {
                        while (addresses.hasMoreElements()) {
                            InetAddress inetAddress = addresses.nextElement();
                            String candidateIp = inetAddress.getHostAddress();
                            if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                                Log.i(LOG_TAG, "getUsbServerIp success");
                                ip = candidateIp;
                                return ip;
                            }
                        }
                        // Stops at the first rndis-named interface even without an IPv4 match, so
                        // ip is still null here.
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.i(LOG_TAG, "getUsbServerIp SocketException");
        }
        return ip;
    }
}
