/*
 * Holds only a status string; it opens no VpnService tunnel.
 */
package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's service (a VPN tunnel is a device, not rebuilt here). It
 * keeps only the connection state: connect() sets it, OpenVPNThread.stop() clears it, and
 * getStatus() reports it.
 */
public class OpenVPNService {
    static volatile String status = "DISCONNECTED";

    public static String getStatus() {
        return status;
    }

    /**
     * Brings the tunnel up; here that is only the state.
     */
    public static void connect() {
        status = "CONNECTED";
    }
}
