// Stand-in for the OpenVPN library's application class: only keeps the running instance so
// code without a Context at hand can use it.
package de.blinkt.openvpn.core;

import android.app.Application;

public class ICSOpenVPNApplication extends Application {
    public static ICSOpenVPNApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
