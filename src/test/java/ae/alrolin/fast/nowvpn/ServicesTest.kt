package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.fcm.NowFbMessagingService
import ae.alrolin.fast.nowvpn.helper.logAnalytics
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.VPNObject
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val host = AppHost()
    /**
     * The shadow collects every notification the service posts.
     */
    private val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh service.
     */
    private val messaging = Robolectric.buildService(NowFbMessagingService::class.java).create().get()

    @After
    fun tearDown() = host.close()

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun notificationMessageIsPostedAndOpensHome() {
        // Arguments are title, body and data.
        messaging.onMessageReceived(RemoteMessage("Weekend offer", "Servers in Japan are faster now", mapOf("k" to "v")))
        val posted = notifications.allNotifications.single()
        assertEquals("now_vpn_news", posted.channelId)
        // The channel exists once the first notification is posted.
        assertNotNull(host.app.getSystemService(NotificationManager::class.java).getNotificationChannel("now_vpn_news"))
        assertEquals("Weekend offer", posted.text(Notification.EXTRA_TITLE))
        assertEquals("Servers in Japan are faster now", posted.text(Notification.EXTRA_TEXT))
        assertEquals(HomeActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun untitledMessageTakesAppNameAndDataOnlyPostsNothing() {
        messaging.onMessageReceived(RemoteMessage(mapOf("promo" to "1")))
        // A data-only message and one with a title but no body both post nothing.
        messaging.onMessageReceived(RemoteMessage("No body", null, null))
        assertTrue(notifications.allNotifications.isEmpty())
        messaging.onMessageReceived(RemoteMessage(null, "Reconnect for a faster server", null))
        // A message with no title takes the app name.
        assertEquals("Now VPN", notifications.allNotifications.single().text(Notification.EXTRA_TITLE))
    }

    @Test
    fun logAnalyticsCutsKeysAndValues() {
        logAnalytics("AdInter", listOf("AdStatusCode" to "onAdFailedToLoad 3 no fill", "AdStatusMessage" to "later", "k" to "v"))
        val event = FirebaseAnalytics.events().single { it.name == "AdInter" }
        // Both long keys become "AdStatusMe"/"AdStatusCo": cut to 10 characters each.
        assertEquals(setOf("AdStatusCo", "AdStatusMe", "k"), event.params.keySet().toSet())
        // Values are cut to 20 characters: "onAdFailedToLoad 3 n" is the first 20.
        assertEquals("onAdFailedToLoad 3 n", event.params.getString("AdStatusCo"))
        assertEquals("later", event.params.getString("AdStatusMe"))
        assertEquals("v", event.params.getString("k"))
    }

    @Test
    fun countryLoadsLogServerEventsWithFieldsCut() {
        host.file("srv/country04.json", """[{"name":"Japan","code":"JP"},{"name":"Korea Republic of","code":"KR"}]""")
        var countries: List<Country>? = null
        ApiService.shared().loadCountries { countries = it }
        host.waitFor("countries") { countries != null }
        assertEquals(listOf("JP", "KR"), countries!!.map { it.code })

        // The Firebase host had no country.json; the server list answered. encryptMsg gives "" here.
        val events = FirebaseAnalytics.events()
        assertEquals(listOf("ServerError", "ServerSuccess"), events.map { it.name })
        // The error text is cut to 20 characters too: "HTTP Exception 404 N".
        assertEquals(listOf("HTTP Exception 404 N", "country.json"), events.map { it.params.getString("data") })
        assertEquals(listOf("Firebase ", ""), events.map { it.params.getString("Server") })

        // A list that is not JSON is reported as a parse error and the call ends with null.
        FirebaseAnalytics.clear()
        host.file("srv/country04.json", "<html>maintenance</html>")
        var done = false
        ApiService.shared().loadCountries { countries = it; done = true }
        host.waitFor("failed load") { done }
        // A list that does not parse ends the call with null, not an empty list.
        assertEquals(null, countries)
        assertEquals(listOf("Error Parse <html>ma", "Non"), FirebaseAnalytics.events().map { it.params.getString("data") })
    }

    @Test
    fun unreachableListHostLeavesCodedListsAndStillCallsBack() {
        val firebase = HomeActivity.serverFirebase
        ApiService.shared().getListServer()
        // The built-in entry: its hidden address decodes to "" in this build.
        host.waitFor("built-in server list") { HomeActivity.listServer == listOf("") }
        var called = false
        ApiService.shared().getListServerFirebase { called = true }
        host.waitFor("firebase list callback") { called }
        // When the list host cannot be reached, the built-in Firebase server stays and the
        // callback still runs.
        assertEquals(listOf(firebase), HomeActivity.listServerFirebase)
        assertEquals(firebase, HomeActivity.serverFirebase)
    }

    @Test
    fun savedServerListsAreUsedOnceEachElseTheBuiltInOnes() {
        // With nothing saved, the built-in list object itself is returned.
        assertSame(ApiService.listServer, ApiService.shared().getListServerSaved())
        assertSame(ApiService.listServerFirebase, ApiService.shared().getListServerFirebaseSaved())
        // A saved value that is not a JSON array falls back to the built-in list.
        PreferencesHelper.shared.putValue("C11878E0E05E088E8", "not a list")
        assertSame(ApiService.listServer, ApiService.shared().getListServerSaved())

        // Three saved entries, each decoding to "" here: returned as saved, merged once.
        val saved = """["0A1B","2C3D","4E5F"]"""
        PreferencesHelper.shared.putValue("C11878E0E05E088E8", saved)
        PreferencesHelper.shared.putValue("C11878E0E05E088", saved)
        assertEquals(listOf("", "", ""), ApiService.shared().getListServerSaved())
        assertEquals(listOf("", "", ""), ApiService.shared().getListServerFirebaseSaved())
        val server = HomeActivity.serverUrl
        val firebase = HomeActivity.serverFirebase
        ApiService.shared().getListServer()
        // The current server stays first, and the three equal saved entries merge into one.
        host.waitFor("merged server list") { HomeActivity.listServer == listOf(server, "") }
        var called = false
        ApiService.shared().getListServerFirebase { called = true }
        host.waitFor("firebase list callback") { called }
        assertEquals(setOf(firebase, ""), HomeActivity.listServerFirebase.toSet())
        // Size 2 shows that duplicates are merged, not appended.
        assertEquals(2, HomeActivity.listServerFirebase.size)
    }

    @Test
    fun backupVpnReadsTheAssetsList() {
        val asset = JSONArray(host.app.assets.open("backup.json").bufferedReader().readText())
        var vpns: List<VPNObject>? = null
        // The backup list is read from assets and returned at once, in asset order, with no wait.
        ApiService.shared().getBackupVPN { vpns = it }
        assertEquals(asset.length(), vpns!!.size)
        vpns!!.forEachIndexed { i, vpn ->
            val entry = asset.getJSONObject(i)
            assertEquals(entry.getString("HostName"), vpn.HostName)
            assertEquals(entry.getString("CountryShort"), vpn.CountryShort)
            assertEquals(entry.getString("IP"), vpn.IP)
            assertEquals(entry.getString("OpenVPN_ConfigData_Base64"), vpn.OpenVPN_ConfigData_Base64)
        }
    }
}
