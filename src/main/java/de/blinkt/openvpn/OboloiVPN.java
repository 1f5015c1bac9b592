package de.blinkt.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Connects an activity to an OpenVPN server through OpenVPNService and reports the connection's progress to its
 * OnVPNStatusChangeListener until the activity is destroyed.
 */
public class OboloiVPN implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    /**
     * The activity receives this request code with the result of the VPN consent screen.
     */
    private static final int VPN_CONSENT_REQUEST = 70;
    private final ComponentActivity activity;
    private OnVPNStatusChangeListener listener;
    private String config;
    private boolean profileLoaded;
    private boolean started;
    private long startedAt;
    private long lastPacketAt;

    public OboloiVPN(ComponentActivity activity) {
        this.activity = activity;
    }

    public void setOnVPNStatusChangeListener(OnVPNStatusChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the profile; asks for the user's consent to a VPN where Android still needs it, else reports it loaded.
     */
    public void launchVPN(String config, String expireAt, String user, String pass, String country, String profileId,
                          int timeOutInSeconds) {
        this.config = config;
        // prepare returns null once the user has consented. Otherwise it returns the system
        // consent screen, and profileLoaded stays false, so init does nothing.
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            activity.startActivityForResult(consent, VPN_CONSENT_REQUEST);
        } else {
            profileLoaded = true;
            // setOnVPNStatusChangeListener must have been called before this.
            listener.onProfileLoaded(true);
        }
    }

    /**
     * Starts the connection once the profile is loaded; does nothing when it is not, or already started.
     */
    public void init() {
        if (!profileLoaded || started) {
            return;
        }
        // started is never reset, so one instance starts at most one connection.
        started = true;
        // Both times start together, so the first idle time counts from the start. elapsedRealtime
        // keeps counting in deep sleep and ignores wall-clock changes.
        startedAt = lastPacketAt = SystemClock.elapsedRealtime();
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        // Removing both listeners on destroy keeps VpnStatus' static lists from holding a closed
        // screen. A test checks that the listener count returns.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                VpnStatus.removeStateListener(this);
                VpnStatus.removeByteCountListener(this);
            }
        });
        activity.startService(new Intent(activity, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_CONFIG, config));
    }

    @Override
    public void updateState(String state, String logMessage) {
        listener.onVPNStatusChanged(state);
    }

    @Override
    public void updateByteCount(long byteIn, long byteOut, long diffIn, long diffOut) {
        long now = SystemClock.elapsedRealtime();
        // Only incoming bytes count as traffic for the idle time.
        if (diffIn > 0) {
            lastPacketAt = now;
        }
        // Values are whole seconds, truncated: started 125,400 ms ago with the last incoming data
        // 3,900 ms ago gives "125" and "3".
        listener.onConnectionStatusChanged(String.valueOf((now - startedAt) / 1000),
                String.valueOf((now - lastPacketAt) / 1000), String.valueOf(byteIn), String.valueOf(byteOut));
    }
}
