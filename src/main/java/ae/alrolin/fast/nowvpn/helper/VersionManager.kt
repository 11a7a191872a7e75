/*
 * Fetches a store version from Remote Config and saves it in preferences. When versionCompare
 * finds it newer than the fixed string "2.5.5", it shows a confirm dialog whose accept button
 * calls gotoStore to open the app's Play Store listing. The Remote Config instance is set up in
 * init and reached through the shared companion instance.
 */
package ae.alrolin.fast.nowvpn.helper

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlin.math.sign
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

class VersionManager {

    /**
     * Passed to fetch as the cache expiration in seconds.
     */
    private val cacheExpiration: Long = 5

    private var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    init {
        // Apply default Remote Config settings.
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    // fetch config store version
    fun fetchStoreVersion(onActivity: AppCompatActivity) {
        // The listener is bound to the activity, which also hosts the dialog and the store intent;
        // a failed fetch does nothing.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(onActivity, OnCompleteListener { task: Task<Void?> ->
            if (task.isSuccessful) { // After config data is successfully fetched, it must be activated before newly fetched values are returned.
                remoteConfig.activate()

                val storeVersion = remoteConfig.getString(STORE_VERSION)

                PreferencesHelper.shared.putValue(STORE_VERSION , storeVersion)
                // An empty remote value splits to no parts, so the comparison gives -1 and no
                // prompt is shown.
                if(versionCompare( storeVersion ,  "2.5.5") > 0) {

                    showConfirm(onActivity ,"New version of application $storeVersion is available . Do you want to update now?" , null ,  null , onConfirm =  { dialog: DialogInterface ->
                        gotoStore(onActivity)
                    }, "Cancel" , { dialog: DialogInterface ->
                        dialog.dismiss()
                    })
                }
            }
        })
    }

    fun gotoStore(onActivity: AppCompatActivity){
        val packageName = onActivity.packageName
        try {
            onActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            // Used when no app handles the market scheme; the same package id opens as a web page
            // instead.
            onActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Compares dot-separated parts as integers at the first difference, returning -1, 0 or 1:
     * "2.10" vs "2.5.5" stops at index 1 and gives 1 because 10 > 5. When one is a prefix of the
     * other, the longer wins, so "2.5" vs "2.5.5" gives -1.
     */
    fun versionCompare(str1: String, str2: String): Int {
        val vals1 = str1.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val vals2 = str2.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var i = 0
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.size && i < vals2.size && vals1[i] == vals2[i]) {
            i++
        }
        // compare first non-equal ordinal number
        return if (i < vals1.size && i < vals2.size) {
            Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])).sign
        } else {
            (vals1.size - vals2.size).sign
        }
    }

    companion object{
        val shared = VersionManager()

        val STORE_VERSION = "and_version"

        val STORE_VERSION_DEBUG = "and_version_debug"
    }
}
