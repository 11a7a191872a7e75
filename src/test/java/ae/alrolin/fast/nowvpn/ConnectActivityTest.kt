package ae.alrolin.fast.nowvpn

import android.content.Intent
import kotlinx.android.synthetic.main.activity_connect.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {
    private val host = AppHost()
    private val controllers = mutableListOf<ActivityController<ConnectActivity>>()

    @After
    fun tearDown() {
        // Each opened activity is torn down so its listeners cannot react to later tests.
        controllers.forEach { it.pause().stop().destroy() }
        host.close()
    }

    /**
     * With no code the activity takes its random-country path.
     */
    private fun open(code: String? = null, name: String? = null): ConnectActivity {
        val intent = Intent(host.app, ConnectActivity::class.java).putExtra("countryCode", code).putExtra("countryName", name)
        return Robolectric.buildActivity(ConnectActivity::class.java, intent).setup().also { controllers += it }.get()
    }

    private fun messageWhenFinished(activity: ConnectActivity): String? {
        host.waitFor("finish") { activity.isFinishing }
        // The message is read from the result the activity set before finishing.
        return shadowOf(activity).resultIntent?.getStringExtra("message")
    }

    @Test
    fun connectsToTheGivenCountryOnceBoundFailingOverToTheNextServer() {
        // The servers share a port that opens only as the first attempt fails, whatever the shuffle.
        val port = AppHost.closedPort()
        host.serve("DE", "de1" to port, "de2" to port, "de3" to port)
        // The random countries' servers would connect at once.
        host.serve("JP", "jp" to host.good)
        host.serve("KR", "kr" to host.good)
        host.listenAfterFailures(port, 1)
        val activity = open("DE", "Germany")
        host.waitFor("connected") { activity.tvStatus.text.toString() == "Disconnect" }
        assertEquals("Connected - 127.0.0.1", activity.tvIP.text.toString())
        // Two distinct hosts: the first attempt fails and the second connects, both German.
        assertEquals(2, host.startedHosts.distinct().size)
        assertTrue(host.startedHosts.all { it!!.startsWith("de") })
    }

    @Test
    fun withoutACodeConnectsToJapanOrKorea() {
        host.serve("JP", "good" to host.good)
        host.serve("KR", "good" to host.good)
        val activity = open()
        host.waitFor("connected") { activity.tvStatus.text.toString() == "Disconnect" }
        assertEquals(listOf("good"), host.startedHosts)
    }

    @Test
    fun finishesWithAMessageWhenTheCountryHasNoServerOrAllFail() {
        // An empty list gives the "can't find" message without starting any service.
        host.file("fb/VPN/US.json", "[]")
        assertEquals("Sorry, we can't find any vpn of United States now.", messageWhenFinished(open("US", "United States")))
        assertTrue(host.startedHosts.isEmpty())

        val closed = AppHost.closedPort()
        host.serve("DE", "de1" to closed, "de2" to closed)
        // Both servers refuse, so each is tried at least once before the failure message.
        assertEquals("Sorry, we can't connect any VPN server of country now.", messageWhenFinished(open("DE", "Germany")))
        assertEquals(setOf("de1", "de2"), host.startedHosts.toSet())
    }
}
