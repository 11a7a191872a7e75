package ae.alrolin.fast.nowvpn.helper

import androidx.core.content.ContextCompat
import de.blinkt.openvpn.core.ICSOpenVPNApplication

/**
 * Resolved through the application context, so the application theme applies rather than an
 * activity's.
 */
fun getColor(colorRes: Int): Int = ContextCompat.getColor(ICSOpenVPNApplication.instance, colorRes)

/**
 * Reads this string resource id through the application.
 */
fun Int.getString(): String = ICSOpenVPNApplication.instance.getString(this)
