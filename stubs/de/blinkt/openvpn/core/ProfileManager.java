// Stand-in for the OpenVPN engine's ProfileManager (ics-openvpn): remembers the config of the connected profile.
package de.blinkt.openvpn.core;

import android.content.Context;

public class ProfileManager {
    static String connectedProfile;

    /**
     * The context is ignored and nothing is stored, unlike ics-openvpn, which clears a preference.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
