// Stand-in for the OpenVPN engine service: there is no OpenVPN process or TUN device here. A
// start only opens a plain TCP socket to the profile's server and reports CONNECTED when the
// server accepts it, or NOPROCESS when it does not; stopVPN closes that socket.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private static final int CONNECT_TIMEOUT_MS = 3000;

    // Shared by all instances, so a stop through any bound instance ends the current connection.
    private static final Object lock = new Object();
    private static int currentAttempt;
    private static Socket connection;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            synchronized (lock) {
                currentAttempt++;
                closeConnection();
                // Only a change is reported: the app's listeners call stopVPN again on NOTCONNECTED.
                if (VpnStatus.mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    VpnStatus.updateStateString("NOPROCESS", "VPN stopped", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                }
            }
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Other binds get null here, while the library's service hands them to VpnService.
        return intent != null && START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile profile = ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logError("No profile with UUID " + uuid);
            return START_NOT_STICKY;
        }
        final String host = profile.mServerName;
        final String port = profile.mServerPort;
        final int attempt;
        synchronized (lock) {
            attempt = ++currentAttempt;
            closeConnection();
            VpnStatus.updateStateString("TCP_CONNECT", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        }
        new Thread(() -> connect(attempt, host, port), "OpenVPNService-connect").start();
        return START_NOT_STICKY;
    }

    private static void connect(int attempt, String host, String port) {
        Socket socket = new Socket();
        String error = null;
        try {
            socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), CONNECT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e) {
            error = e.toString();
        }
        synchronized (lock) {
            if (attempt != currentAttempt) {
                closeQuietly(socket);
                return;
            }
            if (error != null) {
                closeQuietly(socket);
                VpnStatus.logError("Server unreachable: " + error);
                VpnStatus.updateStateString("NOPROCESS", "Server unreachable", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                return;
            }
            connection = socket;
            String address = socket.getInetAddress().getHostAddress();
            VpnStatus.setYourIP(address);
            VpnStatus.updateStateString("CONNECTED", address, 0, ConnectionStatus.LEVEL_CONNECTED);
        }
    }

    // Callers hold lock.
    private static void closeConnection() {
        if (connection != null) {
            closeQuietly(connection);
            connection = null;
        }
        VpnStatus.setYourIP(null);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }
}
