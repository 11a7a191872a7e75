// Stand-in for the OpenVPN library's ProfileManager: keeps profiles in memory by UUID instead
// of storing them on disk.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        if (profile != null) {
            profiles.put(profile.getUUIDString(), profile);
        }
    }

    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    /** Nothing to write: profiles live only in memory. */
    public void saveProfileList(Context context) {
    }

    /** Keeps the profile available to the service; there is no usage list to reorder. */
    public static void updateLRU(Context context, VpnProfile profile) {
        getInstance(context).addProfile(profile);
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }
}
