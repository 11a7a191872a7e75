/*
 * Shows a rating prompt as soon as the activity is created, and leaves through the parent's back
 * handling once the user picks one of the three buttons. Each button writes the isRated and
 * isShowRate flags to PreferencesHelper, and Rate also opens the app's store page.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.showConfirm

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import de.blinkt.openvpn.activities.BaseActivity

import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

class ShowRateActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showRateApp()
    }

    // Back is ignored; the screen is closed only through the rating dialog
    override fun onBackPressed() {
    }

    /**
     * Rate and Never both set isRated to true and isShowRate to false; they differ only in that
     * Rate opens the store. Close clears isShowRate alone.
     */
    private fun showRateApp() {
        showConfirm(this, "If you love our App, please take a moment to rate it. It won't take more than a minute. Thank for your support!",
            getString(R.string.app_name),
            "Rate",
            {
                launchMarket()
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                // Calls the parent's back handling directly, because this class's own
                // onBackPressed does nothing.
                super.onBackPressed()
            },
            "Close",
            {
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                super.onBackPressed()
            },"Never", {
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
                super.onBackPressed()

            })
    }

    private fun launchMarket() {
        // Builds a market link for this app's own package name and opens it with ACTION_VIEW.
        val uri = Uri.parse("market://details?id=$packageName")
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            // No app can handle the market link; ignore
        }

    }
}
