// Stand-in for the OpenVPN library's VPNLaunchHelper: starts the stand-in OpenVPNService with
// the profile's UUID instead of launching an OpenVPN binary.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        if (profile == null) {
            VpnStatus.logError("No profile to start");
            return;
        }
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
