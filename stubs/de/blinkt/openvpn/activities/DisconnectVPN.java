// Stand-in for the OpenVPN library's DisconnectVPN screen: asks whether to disconnect and, on
// yes, stops the stand-in OpenVPNService through its binder.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

public class DisconnectVPN extends Activity {
    private IOpenVPNServiceInternal service;
    private boolean bound;
    private AlertDialog dialog;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IOpenVPNServiceInternal.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AlertDialog.Builder(this)
                .setTitle("Disconnect")
                .setMessage("Do you want to disconnect the VPN?")
                .setPositiveButton("Disconnect", (d, which) -> stopVpn())
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> finish())
                .create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
    }

    @Override
    protected void onDestroy() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void stopVpn() {
        if (service == null) {
            VpnStatus.logError("OpenVPNService is not bound");
            return;
        }
        try {
            service.stopVPN(false);
        } catch (RemoteException e) {
            VpnStatus.logException(e);
        }
    }
}
