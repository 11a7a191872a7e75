package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

/**
 * Plays the parts of the Android host that Robolectric leaves out: it runs OpenVPNService when the
 * app starts or binds it, gives each test the clean process state a new app process would have,
 * and points the app at the stand-in backend serving a folder that the test fills.
 */
class AppHost {
    /**
     * Folder the backend serves. Tests fill it through file().
     */
    val data: File = Files.createTempDirectory("backend").toFile()
    val backend = BackendServer().start(data)
    /** Host names of the profiles the app started the VPN service for, in order. */
    val startedHosts = mutableListOf<String?>()
    /**
     * Listens on a free loopback port until close, so configs pointing at good connect.
     */
    val sockets = mutableListOf(ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    /** The port of a reachable server. */
    val good = sockets[0].localPort
    /**
     * One service whose binder is handed back for every bind the app makes.
     */
    private val service = Robolectric.buildService(OpenVPNService::class.java).create().get()

    init {
        // Clears the database singleton so each test opens its own database rather than the
        // previous test's.
        VPNDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Activities of earlier tests must not hear this test's tunnel; VPN permission is granted.
        (VpnStatus::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        ShadowVpnService.setPrepareResult(null)
        HomeActivity.isUsingFirebase = true
        // The primary and Firebase lists hold only the local backend, so no request reaches a
        // remote host.
        HomeActivity.listServer = ApiService.listServer.apply { clear(); add(backend.url("/srv")) }
        HomeActivity.listServerFirebase = ApiService.listServerFirebase.apply { clear(); add(backend.url("/fb/")) }
        HomeActivity.serverUrl = backend.url("/srv")
        HomeActivity.serverFirebase = backend.url("/fb/")
        // Resets the shared status to the state of a process with no tunnel.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
        // stopVPN(false) ends any tunnel left by an earlier test. The same binder then answers
        // every bind with the start-service action.
        service.onBind(bindIntent())!!.let { binder ->
            (binder as de.blinkt.openvpn.core.IOpenVPNServiceInternal).stopVPN(false)
            shadowOf(app)
                .setComponentNameAndServiceForBindServiceForIntent(
                    bindIntent(), ComponentName(app, OpenVPNService::class.java), binder
                )
        }
        // Drops analytics events and remote config values recorded by earlier tests.
        FirebaseAnalytics.clear()
        FirebaseRemoteConfig.reset()
        // Plain HTTP goes to the backend as a proxy, so whatever host the app names is answered
        // from data.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", backend.port.toString())
        // HTTPS requests (the pastebin server lists) go to a closed port: that host is unreachable.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", closedPort().toString())
    }

    val app: ICSOpenVPNApplication get() = RuntimeEnvironment.getApplication() as ICSOpenVPNApplication

    private fun bindIntent() = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)

    /**
     * Creates parent folders, so paths like "fb/VPN/DE.json" work.
     */
    fun file(path: String, text: String) = File(data, path).apply { parentFile.mkdirs(); writeText(text) }

    /** Serves the servers of [code]; each pair is a host name and the port its config points at. */
    fun serve(code: String, vararg servers: Pair<String, Int>) =
        file("fb/VPN/$code.json", servers.joinToString(",", "[", "]") { server(it.first, code, it.second) })

    /** Starts listening on [port] as the [n]th connection attempt fails, so the attempt after it connects. */
    fun listenAfterFailures(port: Int, n: Int) {
        var failures = 0
        VpnStatus.addStateListener(object : VpnStatus.StateListener {
            override fun updateState(state: String?, message: String?, resId: Int, level: ConnectionStatus?, intent: Intent?) {
                // Counts only "Server unreachable" updates. Opening the socket on the nth means
                // the next attempt finds it listening.
                if (message == "Server unreachable" && ++failures == n) sockets += ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            }

            override fun setConnectedVPN(uuid: String?) {}
        })
    }

    /** Runs the services the app started and the main looper's due tasks. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Robolectric records binds among the starts.
            if (intent.component?.className != OpenVPNService::class.java.name || intent.action == OpenVPNService.START_SERVICE) continue
            startedHosts += ProfileManager.get(app, intent.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID))?.mHostName
            // Runs onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(OpenVPNService::class.java, intent).create().startCommand(0, 1)
        }
        // Runs only tasks already due. Delayed posts need advance.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Real time, not looper time, because backend calls run on other threads.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            pump()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets the main looper's clock run on, for the app's delayed posts. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        pump()
    }

    fun close() {
        sockets.forEach { it.close() }
        backend.stop()
        data.deleteRecursively()
    }

    companion object {
        /**
         * The socket closes on return, so the port refuses connections unless something else takes
         * it.
         */
        fun closedPort(): Int = ServerSocket(0).use { it.localPort }

        /** A server entry in the backend's JSON format whose config points at host:port. */
        fun server(hostName: String, country: String, port: Int, extra: String = ""): String {
            val config = "client\ndev tun\nproto tcp\nremote 127.0.0.1 $port\n<ca>\ntest-ca\n</ca>\n$extra"
            val base64 = java.util.Base64.getEncoder().encodeToString(config.toByteArray())
            // CountryShort is the first two letters upper-cased: "DE" gives "DE", "VPNBook" gives
            // "VP".
            return """{"HostName":"$hostName","IP":"127.0.0.1","CountryLong":"$country","CountryShort":"${country.take(2).uppercase()}","OpenVPN_ConfigData_Base64":"$base64"}"""
        }
    }
}
