package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View.MeasureSpec
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import kotlinx.android.synthetic.main.activity_home2.*
import kotlinx.android.synthetic.main.activity_list_country.*
import kotlinx.android.synthetic.main.item_country.view.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val host = AppHost()
    private val homes = mutableListOf<ActivityController<HomeActivity>>()
    private var slow: SlowBackend? = null
    /**
     * A getter, so it follows the database reopened for each test.
     */
    private val dao get() = VPNDB.getInstance().vpnDao()

    @After
    fun tearDown() {
        homes.forEach { it.pause().stop().destroy() }
        slow?.stop()
        host.close()
    }

    /** Starts home with a country list stored a minute ago, so it asks the backend only for servers. */
    private fun home(): HomeActivity {
        // These two rows are the country list. "Germany" is the row a test taps.
        dao.addCountry(listOf(Country("Germany", "DE", 5), Country("United States", "US", 1)))
        dao.updateFBConfig(FBConfig().apply { lastUpdateCountry = System.currentTimeMillis() - 60_000 })
        return Robolectric.buildActivity(HomeActivity::class.java).setup().also { homes += it }.get()
    }

    private fun HomeActivity.status() = tvStatus.text.toString()

    /** Returns [code] to home as ListCountryActivity would, and lets home's one-second delay pass. */
    private fun choose(home: HomeActivity, code: String) {
        home.btnSelectCountry.performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        // Skips ListCountryActivity and delivers its result straight to home.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("code", code))
        host.advance(1000)
    }

    private fun notice() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Checks the start count as well as the text, so a "Disconnect" from an earlier connection
     * does not count.
     */
    private fun connected(home: HomeActivity, starts: Int) =
        host.waitFor("connection $starts") { host.startedHosts.size == starts && home.status() == "Disconnect" }

    /** Starts the service the app asked for without running the main looper: the tunnel is still connecting. */
    private fun startAskedService() {
        host.waitFor("a service start") { shadowOf(host.app).peekNextStartedService() != null }
        val intent = shadowOf(host.app).nextStartedService
        host.startedHosts += ProfileManager.get(host.app, intent.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID))?.mHostName
        // Calls onStartCommand directly without idling the main looper, so status updates posted
        // there stay pending.
        Robolectric.buildService(OpenVPNService::class.java, intent).create().get().onStartCommand(intent, 0, 1)
    }

    /** Pumps for half a second, long enough for anything the app still had in flight. */
    private fun settle() = repeat(25) { host.pump(); Thread.sleep(20) }

    @Test
    fun quickConnectFailsOverToAReachableServerAndDisconnects() {
        // The four servers share a port that opens only as the second attempt fails, whatever the shuffle.
        val port = AppHost.closedPort()
        val list = (1..4).joinToString(",", "[", "]") { AppHost.server("h$it", "JP", port) }
        listOf("JP", "KR").forEach { host.file("fb/VPN/$it.json", list) }
        host.listenAfterFailures(port, 2)
        val home = home()

        home.btnConnect.performClick()
        // Shown at once, before any backend answer.
        assertEquals("Stop finding", home.status())
        host.waitFor("connecting") { home.status() == "Stop connecting" }
        host.waitFor("connected") { home.status() == "Disconnect" }
        assertEquals("Connected - 127.0.0.1", home.tvIP.text.toString())
        // Three distinct hosts: two failures, then the one that connects.
        assertEquals(3, host.startedHosts.distinct().size)
        // The two failed servers are removed from the stored JP list. With h1..h4 and failures on,
        // say, h2 and h4, the list keeps h1 and h3.
        assertEquals(setOf("h1", "h2", "h3", "h4") - host.startedHosts.take(2), dao.getVPNOfCountry("JP").map { it.HostName }.toSet())

        home.btnConnect.performClick()
        val disconnect = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(DisconnectVPN::class.java.name, disconnect.component?.className)
        Robolectric.buildActivity(DisconnectVPN::class.java, disconnect).setup()
        host.pump()
        // Confirms the disconnect dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.pump()
        assertFalse(VpnStatus.isVPNActive())
        assertEquals("Connect now", home.status())
    }

    @Test
    fun tappingWhileFindingOrConnectingCancelsBackToConnectNow() {
        val list = "[${AppHost.server("good", "JP", host.good)}]"
        // Files under srv answer the primary list. The Firebase list points at the slow backend.
        listOf("JP", "KR").forEach { host.file("srv/JSON_04/$it.json", list) }
        val slow = SlowBackend(list).also { this.slow = it }
        val home = home()
        HomeActivity.listServerFirebase = arrayListOf(slow.url)
        HomeActivity.serverFirebase = slow.url

        home.btnConnect.performClick()
        // Waits until the request is held at the backend, so the next tap cancels a find in
        // flight.
        assertTrue(slow.asked.await(10, TimeUnit.SECONDS))
        home.btnConnect.performClick()
        assertEquals("Connect now", home.status())
        slow.open()
        // The late answer is logged with its file name. Seeing that event proves the response
        // arrived after the cancel.
        host.waitFor("the late answer") { FirebaseAnalytics.events().any { it.params.getString("data") in setOf("JP.json", "KR.json") } }
        settle()
        assertEquals("Connect now", home.status())
        // The late answer must not start a connection.
        assertTrue(host.startedHosts.isEmpty())

        home.btnConnect.performClick()
        startAskedService()
        // Still connecting, because the main looper has not run.
        assertEquals("Stop connecting", home.status())
        home.btnConnect.performClick()
        settle()
        assertEquals("Connect now", home.status())
        assertEquals(listOf("good"), host.startedHosts)
        assertFalse(VpnStatus.isVPNActive())
    }

    @Test
    fun chosenCountryFromTheListConnectsToItsServers() {
        host.serve("DE", "de1" to host.good)
        val home = home()

        home.btnSelectCountry.performClick()
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val list = Robolectric.buildActivity(ListCountryActivity::class.java, request).setup().get()
        val rows = list.recyclerView.apply {
            // Measured and laid out so the RecyclerView creates its rows without a window.
            measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.tv_country.text == "Germany" }.performClick()
        assertTrue(list.isFinishing)
        // Hands home the list's own result code and intent.
        shadowOf(home).receiveResult(request, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        host.advance(1000)
        connected(home, 1)
        assertEquals(listOf("de1"), host.startedHosts)
        assertEquals("Connected - 127.0.0.1", home.tvIP.text.toString())
    }

    @Test
    fun vpnbookCodeConnectsToTheVPNBookList() {
        // The code "vpnbook" reads VPNBOOK.json.
        host.file("fb/VPN/VPNBOOK.json", "[${AppHost.server("book1", "VPNBook", host.good)}]")
        val home = home()
        choose(home, "vpnbook")
        connected(home, 1)
        assertEquals(listOf("book1"), host.startedHosts)
    }

    @Test
    fun chosenCountryWithoutWorkingServersEndsWithANotice() {
        val closed = AppHost.closedPort()
        host.serve("DE", "de1" to closed, "de2" to closed)
        host.file("fb/VPN/US.json", "[]")
        val home = home()

        choose(home, "DE")
        host.waitFor("failure notice") { notice() == "Sorry, we can't connect any VPN server of country now." }
        assertEquals("Connect now", home.status())
        assertEquals(setOf("de1", "de2"), host.startedHosts.toSet())

        choose(home, "US")
        host.waitFor("empty notice") { notice() == "Sorry, we can't find any vpn of United States now." }
        assertEquals("Connect now", home.status())
        // The empty country adds no start. The 2 are from DE.
        assertEquals(2, host.startedHosts.size)
    }

    @Test
    fun storedServersAreUsedFor15MinutesThenReloadedOrKeptWhenTheReloadFails() {
        host.serve("DE", "old" to host.good)
        val home = home()
        choose(home, "DE")
        connected(home, 1)

        host.serve("DE", "new" to host.good)
        // Backdates DE's stored update time by the given minutes.
        val age = { minutes: Long -> dao.updateTimeUpdate(CountryTimeUpdate().apply { countryShort = "DE"; lastUpdate = System.currentTimeMillis() - minutes * 60_000 }) }
        // 14 minutes is under 15, so the stored "old" list is used.
        age(14)
        choose(home, "DE")
        connected(home, 2)
        assertEquals("old", host.startedHosts[1])

        // 16 minutes is over 15, so the list is reloaded and "new" is fetched.
        age(16)
        choose(home, "DE")
        connected(home, 3)
        assertEquals("new", host.startedHosts[2])

        // With the fb folder gone the reload fails, and the stored "new" list is kept.
        File(host.data, "fb").deleteRecursively()
        age(16)
        choose(home, "DE")
        connected(home, 4)
        assertEquals("new", host.startedHosts[3])
    }
}

/** A backend that holds every request until [open] is called, then answers each with [body]. */
private class SlowBackend(body: String) {
    /**
     * Released by the first request. gate holds every handler until open.
     */
    val asked = CountDownLatch(1)
    private val gate = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A cached pool lets several held requests wait at once without blocking each other.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            asked.countDown()
            gate.await()
            exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    fun open() = gate.countDown()

    fun stop() {
        // Opens the gate first so held handlers finish before the server stops.
        open()
        server.stop(0)
    }
}
