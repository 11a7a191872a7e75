package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.helper.VersionManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.widget.Toolbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.android.synthetic.main.activity_home2.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.util.concurrent.Future

@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    private val host = AppHost()
    /**
     * Both the rate menu and the update prompt open this store address.
     */
    private val store = "market://details?id=ae.alrolin.fast.nowvpn"

    @After
    fun tearDown() = host.close()

    /**
     * Start-up work the activity posts is run before any check.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { host.pump() }

    private fun HomeActivity.tap(id: Int): Intent? {
        // This runs the item's handler as a tap would; the result is null when no activity was
        // started.
        toolbar.menu.performIdentifierAction(id, 0)
        return shadowOf(this).nextStartedActivity
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    private fun HomeActivity.waitForIpLookup() = host.waitFor("ip look-up") {
        (HomeActivity::class.java.getDeclaredField("requestIP").apply { isAccessible = true }.get(this) as Future<*>).isDone
    }.also { host.pump() }

    @Test
    fun homeMenuOpensIpPolicyStoreAndShare() {
        val home = home()
        assertEquals(CurrentIPActivity::class.java.name, home.tap(R.id.action_ip)!!.component!!.className)
        assertEquals(PolicyActivity::class.java.name, home.tap(R.id.action_policy)!!.component!!.className)
        // Opening the store from the menu is what sets isRated.
        assertFalse(PreferencesHelper.shared.getBooleanValue("isRated"))
        home.tap(R.id.action_rate)!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(store, it.dataString)
        }
        assertTrue(PreferencesHelper.shared.getBooleanValue("isRated"))
        val share = home.tap(R.id.action_share)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val shared = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("https://play.google.com/store/apps/details?id=ae.alrolin.fast.nowvpn", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun feedbackNeedsAnEmailApp() {
        val home = home()
        // With no app handling mailto, nothing is started and a dialog explains why.
        assertNull(home.tap(R.id.action_feedback))
        assertEquals("Sorry, we unable to find any email app", shadowOf(dialog()).message)
        val mail = ComponentName("com.mail.app", "com.mail.app.Compose")
        shadowOf(host.app.packageManager).apply {
            addActivityIfNotPresent(mail)
            // The implicit intent resolves only if action, DEFAULT category and mailto scheme all
            // match.
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("mailto")
            })
        }
        val email = home.tap(R.id.action_feedback)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertArrayEquals(arrayOf("feedback@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Feedback app Now VPN", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun connectMenuOpensCurrentIp() {
        val connect = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        connect.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_ip, 0)
        assertEquals(CurrentIPActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeShowsCountryAndAddressFromIpLookup() {
        // The host serves the look-up answer at "json"; the line shows country and query joined by
        // " - ".
        host.file("json", """{"status":"success","country":"Japan","city":"Tokyo","query":"10.0.0.7"}""")
        val home = home()
        host.waitFor("ip line") { home.tvIP.text.toString() == "Japan - 10.0.0.7" }
    }

    @Test
    fun ipLineStaysWhenLookupFailsOrVpnIsActive() {
        // No answer (404), then an answer that is not JSON: the line keeps its text.
        for (answer in listOf(null, "<html>busy</html>")) {
            answer?.let { host.file("json", it) }
            val home = home()
            home.waitForIpLookup()
            assertEquals("", home.tvIP.text.toString())
        }
        // A good answer arriving while a VPN is being set up does not replace the VPN's line.
        host.file("json", """{"country":"Japan","query":"10.0.0.7"}""")
        // The VPN state is set before the screen starts, so the look-up answer arrives while
        // connecting.
        VpnStatus.updateStateString("CONNECTING", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        val home = home()
        home.waitForIpLookup()
        assertEquals("Connecting to VPN Server", home.tvIP.text.toString())
    }

    @Test
    fun newerStoreVersionPromptsToUpdate() {
        // Remote version 2.6.0 prompts; 2.5.5 in the next test does not.
        FirebaseRemoteConfig.publish(mapOf("and_version" to "2.6.0"))
        val home = home()
        assertEquals("New version of application 2.6.0 is available . Do you want to update now?", shadowOf(dialog()).message)
        // The fetched version is stored in preferences whether or not the user updates.
        assertEquals("2.6.0", PreferencesHelper.shared.getStringValue("and_version", ""))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.pump()
        assertEquals(store, shadowOf(home).nextStartedActivity.dataString)

        // "2.10" still prompts because parts compare as numbers, 10 above 5, not as text.
        FirebaseRemoteConfig.publish(mapOf("and_version" to "2.10"))
        val again = home()
        val prompt = dialog()!!
        assertEquals("2.10", PreferencesHelper.shared.getStringValue("and_version", ""))
        // Declining only closes the prompt; no activity is started.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.pump()
        assertFalse(prompt.isShowing)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun noPromptWhenFetchFailsOrVersionIsNotNewer() {
        home()
        assertNull(dialog())
        // With nothing published the fetch fails and the preference stays unset, so the default
        // comes back.
        assertEquals("none", PreferencesHelper.shared.getStringValue("and_version", "none"))
        FirebaseRemoteConfig.publish(mapOf("and_version" to "2.5.5"))
        home()
        assertNull(dialog())
        assertEquals("2.5.5", PreferencesHelper.shared.getStringValue("and_version", ""))
    }

    @Test
    fun versionCompareRules() {
        // Dot-separated parts compare as numbers from the left; on an equal prefix the longer
        // version is greater, and an empty version is lower than any other.
        val versions = VersionManager.shared
        assertEquals(0, versions.versionCompare("2.5.5", "2.5.5"))
        assertEquals(1, versions.versionCompare("2.5.5.1", "2.5.5"))
        assertEquals(-1, versions.versionCompare("2.5", "2.5.5"))
        assertEquals(1, versions.versionCompare("2.10", "2.5.5"))
        assertEquals(-1, versions.versionCompare("2.5.4", "2.5.10"))
        assertEquals(-1, versions.versionCompare("", "2.5.5"))
    }
}
