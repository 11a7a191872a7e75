// Stand-in for the OpenVPN library's VpnProfile: a plain holder for the values ConfigParser
// and the app fill in, with the few checks the app runs before starting a connection.
package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class VpnProfile {
    /** Prefix of file values that hold the file's content instead of a file name. */
    public static final String INLINE_TAG = "[[INLINE]]";
    /** Optional prefix naming an embedded file: "[[NAME]]ca.crt[[INLINE]]content". */
    public static final String NAME_TAG = "[[NAME]]";

    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public boolean mUseAuthUserPass;
    public String mUsername;
    public String mPassword;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public String mIPv4Address;
    public String mCountryName;
    public String mCountryCode;
    public String mHostName;

    private final UUID mUuid = UUID.randomUUID();

    public static boolean isEmbedded(String data) {
        if (data == null) {
            return false;
        }
        return data.startsWith(INLINE_TAG) || (data.startsWith(NAME_TAG) && data.contains(INLINE_TAG));
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /** Returns R.string.no_error_found if the profile can be started, else the id of the reason. */
    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName) || !isValidPort(mServerPort) || TextUtils.isEmpty(mCaFilename)) {
            return R.string.config_error_found;
        }
        return R.string.no_error_found;
    }

    /** Returns 0, or R.string.state_user_vpn_password when auth-user-pass lacks a user or password. */
    public int needUserPWInput(String certPw, String authPw) {
        if (mUseAuthUserPass && (TextUtils.isEmpty(mUsername)
                || (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(authPw)))) {
            return R.string.state_user_vpn_password;
        }
        return 0;
    }

    private static boolean isValidPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value > 0 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
