/*
 * Logs one Firebase Analytics event built from string pairs.
 */
package ae.alrolin.fast.nowvpn.helper

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import de.blinkt.openvpn.core.ICSOpenVPNApplication

fun logAnalytics(
    event: String,
    data: List<Pair<String, String>>
) {
    val b = Bundle()
    // Keys are cut to 10 characters and values to 20, so "connection_state" becomes "connection".
    // A later pair whose cut key collides with an earlier one overwrites it.
    data.forEach {
        b.putString(
            it.first.run { take(10) },
            it.second.run { take(20) })
    }
    FirebaseAnalytics.getInstance(ICSOpenVPNApplication.instance).logEvent(event, b)
}
