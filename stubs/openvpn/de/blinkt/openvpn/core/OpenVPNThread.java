/*
 * Stops no process; it only resets the status.
 */
package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's tunnel thread (a VPN tunnel is a device, not rebuilt here):
 * stop() ends the connection that OpenVPNService reports.
 */
public class OpenVPNThread {

    public static void stop() {
        OpenVPNService.status = "DISCONNECTED";
    }
}
