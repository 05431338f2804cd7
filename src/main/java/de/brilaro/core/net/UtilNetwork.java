/*
 * Lists the textual addresses of the network interfaces that are up, optionally leaving out
 * loopback interfaces and loopback addresses.
 */
package de.brilaro.core.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UtilNetwork {
    private UtilNetwork() {
    }

    /**
     * The addresses of the network interfaces that are up, as text (IPv6 without zone).
     */
    public static List<String> getIPAddresses(boolean skipLoopback) throws SocketException {
        List<String> out = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || (skipLoopback && ni.isLoopback())) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                // Also drops loopback addresses that sit on a non-loopback interface.
                if (skipLoopback && a.isLoopbackAddress()) {
                    continue;
                }
                String s = a.getHostAddress();
                // An IPv6 text such as fe80::1%eth0 carries a zone after '%'; cutting there gives
                // fe80::1.
                int zone = s.indexOf('%');
                out.add(zone < 0 ? s : s.substring(0, zone));
            }
        }
        return out;
    }
}
