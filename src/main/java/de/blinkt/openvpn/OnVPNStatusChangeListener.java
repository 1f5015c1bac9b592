/*
 * Callbacks for VPN connection duration and traffic, status text, and profile load result.
 */
package de.blinkt.openvpn;

public interface OnVPNStatusChangeListener {

    void onConnectionStatusChanged(String duration, String lastPacketReceive, String byteIn, String byteOut);

    void onVPNStatusChanged(String status);

    void onProfileLoaded(boolean isLoaded);
}
