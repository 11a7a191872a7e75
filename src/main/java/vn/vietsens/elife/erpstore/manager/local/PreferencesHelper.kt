package vn.vietsens.elife.erpstore.manager.local

import android.content.Context
import android.content.SharedPreferences
import de.blinkt.openvpn.core.ICSOpenVPNApplication

/**
 * Key-value store on the app's private SharedPreferences (named after the package). The
 * preferences are looked up from the current application on every call, never cached.
 */
class PreferencesHelper private constructor() {

    /**
     * Computed on every access, so it follows whatever application instance is current, including
     * a fresh one per test.
     */
    private val prefs: SharedPreferences
        get() = ICSOpenVPNApplication.instance.let { it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE) }

    /**
     * Stores a Boolean as a Boolean, anything else as its text.
     */
    fun putValue(key: String, value: Any) {
        val editor = prefs.edit()
        // Non-Boolean values are stored as text, so numbers come back only through getStringValue
        // and must be parsed.
        if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        editor.apply()
    }

    /**
     * Returns default when the key is absent. A key stored as a Boolean makes getString throw
     * ClassCastException.
     */
    fun getStringValue(key: String, default: String): String? = prefs.getString(key, default)

    /**
     * An absent key reads as false.
     */
    fun getBooleanValue(key: String): Boolean = prefs.getBoolean(key, false)

    companion object {
        val shared = PreferencesHelper()
    }
}
