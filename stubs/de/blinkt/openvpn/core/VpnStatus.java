// Stand-in for the OpenVPN library's VpnStatus: keeps the last connection state and the
// connected server's address, passes state updates to listeners (and the current state to a new
// one) and logs with android.util.Log.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final String TAG = "OpenVPN";

    public static volatile ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private static volatile String yourIP;
    private static volatile String lastState = "NOPROCESS", lastMessage = "";
    private static volatile int lastResId;
    private static volatile Intent lastIntent;
    // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may remove themselves.
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        if (listeners.addIfAbsent(listener)) {
            listener.updateState(lastState, lastMessage, lastResId, mLastLevel, lastIntent);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        updateStateString(state, msg, resId, level, null);
    }

    /** Stores the state and calls every listener on the calling thread. */
    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level, Intent intent) {
        lastState = state;
        lastMessage = msg;
        lastResId = resId;
        lastIntent = intent;
        mLastLevel = level;
        Log.i(TAG, "State " + state + " " + msg + " (" + level + ")");
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level, intent);
        }
    }

    public static boolean isConnected() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** True from the start of a connection attempt until it ends. */
    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static String getYourIP() {
        return yourIP;
    }

    static void setYourIP(String ip) {
        yourIP = ip;
    }

    public static void logError(int resId) {
        Context context = ICSOpenVPNApplication.instance;
        // The library keeps the resource id in its log; here it is resolved at once, or only the
        // number is logged before the application instance exists.
        Log.e(TAG, context != null ? context.getString(resId) : "Error resource " + resId);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }

    public static void logException(String context, Exception e) {
        Log.e(TAG, context, e);
    }
}
