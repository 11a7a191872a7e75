package ae.alrolin.fast.nowvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun policyAndCurrentIpShowTheirPageAndClose() {
        // Both screens share one layout: toolbar title, window title and a WebView with JavaScript
        // on.
        for ((screen, title, page) in listOf(
            Triple(PolicyActivity::class.java, "Privacy Policy", "https://app.example/policy.html"),
            Triple(CurrentIPActivity::class.java, "Your current IP", "https://www.whatismyip.com/")
        )) {
            val activity: Activity = Robolectric.buildActivity(screen).setup().get()
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            assertEquals(title, toolbar.title)
            assertEquals(title, activity.title)
            val webView = activity.findViewById<WebView>(R.id.webView)
            assertEquals(page, shadowOf(webView).lastLoadedUrl)
            assertTrue(webView.settings.javaScriptEnabled)
            assertFalse(activity.isFinishing)
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
            assertTrue(activity.isFinishing)
        }
    }

    /** Opens ShowRateActivity with isRated false and isShowRate true, and presses the dialog's button. */
    private fun rate(button: Int): Activity {
        // isRated false and isShowRate true are set so the dialog is shown.
        PreferencesHelper.shared.putValue("isRated", false)
        PreferencesHelper.shared.putValue("isShowRate", true)
        val activity = Robolectric.buildActivity(ShowRateActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(button).performClick()
        host.pump()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
        return activity
    }

    private fun flags() = PreferencesHelper.shared.run { getBooleanValue("isRated") to getBooleanValue("isShowRate") }

    @Test
    fun rateOpensStoreRecordsRatedAndCloses() {
        val activity = rate(DialogInterface.BUTTON_POSITIVE)
        // Rating sets isRated and clears isShowRate, so the dialog is not offered again.
        assertEquals(true to false, flags())
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("market://details?id=ae.alrolin.fast.nowvpn", it.dataString)
        }
    }

    @Test
    fun rateDialogOffersCloseAndNeverButBackDoesNothing() {
        val activity = Robolectric.buildActivity(ShowRateActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Now VPN", shadowOf(dialog).title)
        assertEquals(
            listOf("Rate", "Close", "Never"),
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
                .map { dialog.getButton(it).text.toString() }
        )
        // Back neither closes the dialog nor finishes the screen.
        activity.onBackPressed()
        host.pump()
        assertFalse(activity.isFinishing)
        assertTrue(dialog.isShowing)

        assertNull(shadowOf(rate(DialogInterface.BUTTON_NEGATIVE)).nextStartedActivity)
        // Close only clears isShowRate; Never below also sets isRated. Both start from the flags
        // set in rate().
        assertEquals(false to false, flags())
        assertNull(shadowOf(rate(DialogInterface.BUTTON_NEUTRAL)).nextStartedActivity)
        assertEquals(true to false, flags())
    }
}
