// Stand-in for the OpenVPN library's BaseActivity: a plain Activity with nothing added.
package de.blinkt.openvpn.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
