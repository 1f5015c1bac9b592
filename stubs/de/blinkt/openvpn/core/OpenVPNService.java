// Stand-in for the OpenVPN engine's service (ics-openvpn with its native binary), which can't be had here. It makes
// no tunnel and carries no traffic: started with a profile, it reports the connection up to the host of the config's
// remote line, or that it could not connect when there is none.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";
    private static final Pattern REMOTE = Pattern.compile("^remote\\s+(\\S+)", Pattern.MULTILINE);
    private final IBinder binder = new LocalBinder();
    private final Management management = replaceConnection -> {
        VpnStatus.updateStateString("NOPROCESS", "Disconnected");
        stopSelf();
        return true;
    };

    public interface Management {
        boolean stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent.getStringExtra(EXTRA_CONFIG);
        Matcher remote = REMOTE.matcher(config);
        if (remote.find()) {
            ProfileManager.connectedProfile = config;
            VpnStatus.updateStateString("CONNECTED", "Connected to " + remote.group(1));
            // Counts are sent once, as zero, whereas ics-openvpn keeps reporting traffic while
            // connected.
            VpnStatus.updateByteCount(0, 0);
        } else {
            VpnStatus.updateStateString("NOPROCESS", "Could not connect: the profile names no remote host");
        }
        return START_NOT_STICKY;
    }

    public Management getManagement() {
        return management;
    }
}
