package ae.alrolin.fast.nowvpn.helper

import android.util.Log

/**
 * Thin pass-throughs to android.util.Log with the same tag and message.
 */
object LogUtils {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
