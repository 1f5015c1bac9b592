// Stand-in for the OpenVPN engine's VpnStatus (ics-openvpn): keeps the connection's state, logs it and hands state
// changes and byte counts to its listeners.
package de.blinkt.openvpn.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps only the last state string and passes each state change and byte count straight to the
 * registered listeners on the caller's thread.
 */
public class VpnStatus {
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static File logFile;

    public interface StateListener {
        void updateState(String state, String logMessage);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static void initLogCache(File cacheDir) {
        logFile = new File(cacheDir, "vpnlog.txt");
    }

    public static boolean isVPNActive() {
        return lastState.equals("CONNECTED");
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    static void updateStateString(String state, String message) {
        lastState = state;
        if (logFile != null) {
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.append(state).append(": ").append(message).append('\n');
            } catch (IOException ignored) {
                // the log is kept only while the cache folder can be written
            }
        }
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message);
        }
    }

    static void updateByteCount(long in, long out) {
        for (ByteCountListener listener : byteCountListeners) {
            // The two differences are always 0 in this stub, while the OpenVPN engine passes the
            // change in each count since the previous report.
            listener.updateByteCount(in, out, 0, 0);
        }
    }
}
