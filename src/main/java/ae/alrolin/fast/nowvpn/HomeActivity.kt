/*
 * Runs the main screen of a VPN client. It fetches a country's candidate OpenVPN servers, caching
 * them in VPNDB for minute15, imports one as a VpnProfile, obtains the system VPN permission and
 * starts it through OpenVPNService. Connection progress comes back through updateState as a
 * VpnStatus StateListener. On failure, a stall or repeated retries, it drops the failing host and
 * tries the next server. listCurrentVpn and isWaitingNextVpn hold this failover state:
 * runVpnOfCountry fills the queue, openNextVPNInList shrinks it, and a connect or user stop clears
 * it, while the flag blocks a second switch until the new attempt reports TCP_CONNECT or WAIT. The
 * connect button chooses its action from the current status label, so the labels set by the
 * show/reset methods also act as its state.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.Config
import ae.alrolin.fast.nowvpn.helper.VersionManager
import ae.alrolin.fast.nowvpn.helper.showConfirm
import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.FBConfig
import ae.alrolin.fast.nowvpn.model.VPNObject
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import vn.talritix.football.manager.encrypt.decryptMsg

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieDrawable
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.core.requests.CancellableRequest as Request
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED
import de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
import de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECT_RETRY
import de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED
import de.blinkt.openvpn.core.ConnectionStatus.LEVEL_START
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import de.blinkt.openvpn.core.VpnStatus.StateListener

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections

import kotlinx.android.synthetic.main.activity_home2.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements StateListener so that VpnStatus can deliver connection changes to updateState once
 * the service connection registers this activity.
 */
class HomeActivity : BaseActivity(), StateListener {
    companion object {
        /**
         * Request code for DisconnectVPN. onActivityResult returns on it without further handling.
         */
        const val DISCONNECT_CODE: Int = 157
        // Lifetime of the cached country and server lists
        val minute15: Long = 15 * 60 * 1000L
        /**
         * Request codes for the system VPN permission dialog and the country picker, matched in
         * onActivityResult.
         */
        val START_VPN_PROFILE: Int = 70
        val START_SELECT_COUNTRY: Int = 12

        /**
         * Set from ApiService's lists in onCreate and shuffled there, so each launch can pick a
         * different first entry.
         */
        var listServer = arrayListOf<String>()
        var listServerFirebase = arrayListOf<String>()

        /**
         * onCreate replaces this with the first shuffled entry of listServer whenever that list is
         * non-empty. Otherwise this default stays.
         */
        var serverUrl:String = decryptMsg("7B4DE797EA56C9740A918B19B563BC474F2F376BB8ED215C69837FB9F9E53BC3")

        var serverFirebase:String = decryptMsg("AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76AF6A61C054F8979EFF069847483B72D5F5F8EA604D43D05109F6E65E4960A4C74")

        var isUsingFirebase = true
    }

    /**
     * Failover queue for the current connect attempt; the first entry is tried next. It is null
     * when idle, after a successful connect, or after the user stops connecting.
     */
    var listCurrentVpn: List<VPNObject>? = null
    private var failedLoadAdCount = 0
    /**
     * True from the moment another server is opened until that server reports TCP_CONNECT or WAIT.
     * While it is set, not-connected updates and stall checks do not trigger another switch.
     */
    private var isWaitingNextVpn = false
    /**
     * Network callbacks test self.get(). onDestroy clears it so that late replies are discarded.
     */
    var self = WeakReference(this)
    /**
     * Built on the looper of the thread running onCreate. It carries only the 10-second stall
     * check, so clearing all its callbacks cancels just that check.
     */
    private var tcpConnectTimeoutHandler: Handler? = null

    /**
     * Set once a su command exits with 0; read by launchVPN before the /dev/tun chown.
     */
    private var mCmfixed = false
    private var currentVpnProfile: VpnProfile? = null
    private var mTransientAuthPW: String? = null
    private var mTransientCertOrPCKS12PW: String? = null
    /**
     * Binder to OpenVPNService, set when the bind completes and cleared in onServiceDisconnected.
     * Stop calls go through ?. and do nothing while it is null.
     */
    protected var mService: IOpenVPNServiceInternal? = null

    /**
     * Pending network calls, kept so they can be cancelled when the user stops or the activity is
     * destroyed.
     */
    private var requestCountry: Request? = null
    private var requestIP: Request? = null
    private var requestVPN: Request? = null
    /**
     * Set once an interstitial opened from the IP menu item or the country button has been closed.
     * Later taps on either skip the ad.
     */
    var isShowFullAds = false
    /**
     * True for the connect button's random choice and false after a country is picked. It decides
     * what openNextVPNInList does when the queue runs out.
     */
    var isRandomCountry = true

    // Moves on to the next server when no state update arrives within 10 seconds
    private fun delayTCPConnect() {
        tcpConnectTimeoutHandler?.postDelayed({

            checkNextVPNOrNot()

        }, 10000)
    }

    /**
     * Server endpoints are chosen before super.onCreate. After that it sets up the layout, stall
     * timer, ads, menu, country cache refresh and button handlers, and it starts a public IP
     * lookup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        listServer = ApiService.listServer
        listServerFirebase = ApiService.listServerFirebase

        // The lists are shuffled in place, so index 0 below is a random entry.
        Collections.shuffle(listServerFirebase)
        Collections.shuffle(listServer)

        if (!listServer.isEmpty()) {
            serverUrl = listServer[0]
        }

        if (!listServerFirebase.isEmpty()) {
            serverFirebase = listServerFirebase[0]
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home2)

        val myLooper = Looper.myLooper()
        if (myLooper != null) {
            tcpConnectTimeoutHandler = Handler(myLooper)
        }

        loadAds()
        setupInterAds()
        loadInterstitialAd()

        toolbar.inflateMenu(R.menu.home)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_feedback -> composeEmail("Feedback app Now VPN")
                R.id.action_rate -> {
                    launchMarket()
                    PreferencesHelper.shared.putValue("isRated", true)

                }
                R.id.action_policy -> {
                    startActivity(Intent(this, PolicyActivity::class.java))
                }
                R.id.action_share -> shareApp()

                R.id.action_ip -> {
                    // Once an interstitial has been closed, later taps open CurrentIPActivity
                    // directly. Otherwise the screen opens 10 ms after the ad's CLOSED status, and
                    // with no loaded ad it opens at once.
                    if (!isShowFullAds && (isInterstitialLoaded(!isShowFullAds))) {
                        adsListener = { status ->
                            when (status) {
                                AdsStatus.CLOSED -> {
                                    btnConnect.postDelayed({
                                        startActivity(
                                            Intent(
                                                this,
                                                CurrentIPActivity::class.java
                                            )
                                        )
                                    }, 10)
                                    isShowFullAds = true
                                }
                                else -> {
                                }
                            }
                        }
                        showInterstitialAd()
                    } else {
                        startActivity(Intent(this, CurrentIPActivity::class.java))
                    }
                }
                else -> {
                }
            }
            true
        }

        val fbConfig = VPNDB.getInstance().vpnDao().getFBConfig()
        // When the country cache is older than minute15, the server list is also refreshed, and
        // its callback runs getListCountry again. That later call either cancels a country request
        // still pending or returns at once if the first call has already stamped the config.
        if ((System.currentTimeMillis() - (fbConfig?.lastUpdateCountry ?: 0) > minute15)) {
            ApiService.shared().getListServerFirebase {
                getListCountry()
            }

        }
        getListCountry()

        progressView.setOnClickListener {
            this@HomeActivity.progressView.visibility = View.GONE
            progressAnimation.pauseAnimation()
        }

        btnConnect.setOnClickListener {
            // The checks match parts of labels set elsewhere. "onnecting" matches "Stop
            // connecting" and "inding" matches "Stop finding", while "Disconnect" and "Connect
            // now" reach the last branch. Renaming those labels changes which branch runs.
            if (tvStatus.text.toString().contains("onnecting")) {
                // Dropping the list first makes the not-connected update caused by the stop end
                // in disconnectVpn instead of opening the next server.
                listCurrentVpn = null
                disconnectVpn()
                resetStartView()
            } else if (tvStatus.text.toString().contains("inding")) {
                cancelListenerListCountry()
                cancelListenerVpn()
                resetStartView()
            } else {
                // With an active VPN, DisconnectVPN asks the user to confirm. Any resulting stop
                // reaches the screen through updateState.
                if (VpnStatus.isVPNActive()) {
                    val disconnectVPN = Intent(this, DisconnectVPN::class.java)
                    startActivityForResult(disconnectVPN, DISCONNECT_CODE)
                } else {
                    connectRandom()
                }
            }
        }

        reloadCurrentIp()

        // Uses the same interstitial gate and isShowFullAds flag as the IP menu item. The picker's
        // answer returns under START_SELECT_COUNTRY.
        btnSelectCountry.setOnClickListener {
            if (!isShowFullAds && (isInterstitialLoaded(!isShowFullAds))) {
                adsListener = { status ->
                    when (status) {
                        AdsStatus.CLOSED -> {
                            btnConnect.postDelayed({
                                startActivityForResult(
                                    Intent(
                                        this,
                                        ListCountryActivity::class.java
                                    ), START_SELECT_COUNTRY
                                )
                            }, 10)
                            isShowFullAds = true
                        }
                        else -> {
                        }
                    }
                }
                showInterstitialAd()

            } else {
                startActivityForResult(
                    Intent(this, ListCountryActivity::class.java),
                    START_SELECT_COUNTRY
                )
            }
        }
        VersionManager.shared.fetchStoreVersion(this)
    }

    /**
     * Starts a connect with no country chosen: it shows the searching state and picks one of two
     * built-in countries.
     */
    private fun connectRandom() {
        showFindingServer()
        isRandomCountry = true
        // A Gson failure yields an empty list, which the branch below reports to the user. The
        // choice below does not use the score fields.
        val arrCountry = try {
            val jsonCountry =
                "[{\"score\": 238155088, \"code\": \"JP\", \"name\": \"Japan\"}, {\"score\": 135863617, \"code\": \"KR\", \"name\": \"Korea Republic of\"}]"
            Gson().fromJson<ArrayList<Country>>(
                jsonCountry,
                object : TypeToken<ArrayList<Country>>() {}.type
            )
        } catch (ex: Exception) {
            ArrayList()
        }

        if (arrCountry.isEmpty()) {
            resetStartView()
            showNotice(this, "Sorry, we can't find any country now.")
        } else {
            // System.currentTimeMillis() % 2 is 0 or 1, so with the two built-in entries an even
            // millisecond picks JP and an odd one picks KR.
            val randomIndex = System.currentTimeMillis() % 2
            // Falls back to a time-based index when the list is shorter than expected
            runVpnOfCountry(arrCountry[if (arrCountry.size > randomIndex) randomIndex.toInt() else System.currentTimeMillis().rem(arrCountry.size).toInt()])
        }
    }

    /**
     * Loads a new interstitial after each close so another one is ready.
     */
    val interAdsListener: ((AdsStatus) -> Unit) = { status ->
        when (status) {
            AdsStatus.CLOSED -> loadInterstitialAd()
            else -> {
            }
        }
    }

    /**
     * Adds one medium-rectangle banner centred in adsArea. The child-count check stops repeated
     * calls from stacking banners.
     */
    private fun loadAds() {
        if (adsArea.childCount == 0) {
            val adView = AdView(this)
            adView.adSize = AdSize.MEDIUM_RECTANGLE
            adView.adUnitId = Config.bannerId

            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            adView.layoutParams = params
            this.adsArea.addView(adView)
            adView.loadAd(adRequestBuild())
            adView.adListener = adsBannerListener
        }
    }

    override val isUseInterAds = true

    /**
     * Connect path shared by the connect button, the country picker and failover when the queue
     * runs out on a random connect.
     */
    internal fun runVpnOfCountry(country: Country) {
        getListVPNOfCountry(country) {
            // Keeps a shuffled mutable copy as the failover queue. An empty result stops any VPN
            // and resets the screen through disconnectVpn.
            listCurrentVpn = it?.toMutableList()?.apply { shuffle() }
            if (it?.isEmpty() == true) {
                showNotice(this, "Sorry, we can't find any vpn of ${country.name} now.")
                disconnectVpn()
            } else {
                tvIP.text = "Connecting to VPN Server"
                tvStatus.text = "Stop connecting"
                // importToVpnProfile returns the profile through a callback, and only a non-null
                // profile is opened.
                listCurrentVpn?.get(0)?.importToVpnProfile { profile ->
                    profile?.let {
                        openVPN(profile)
                    }
                }
            }
        }
    }

    /**
     * Same flow as runVpnOfCountry, fed by the "vpnbook" server list.
     */
    internal fun runVpnOfVPNBook() {
        getListVPNBook {
            listCurrentVpn = it?.toMutableList()?.apply { shuffle() }
            if (it?.isEmpty() == true) {
                showNotice(this, "Sorry, we can't find any vpn of VPNBook now.")
                disconnectVpn()
            } else {
                tvIP.text = "Connecting to VPN Server"
                tvStatus.text = "Stop connecting"
                listCurrentVpn?.get(0)?.importToVpnProfile { profile ->
                    profile?.let {
                        openVPN(profile)
                    }
                }
            }
        }
    }

    /**
     * When enabled, it plays the status animation in an endless loop from 10% progress at 1.5x
     * speed. When disabled, it hides both animations and rewinds the main one.
     */
    private fun enableLoadingAnimation(isEnable: Boolean = true) {
        if (isEnable) {
            animation.visibility = View.VISIBLE
            animation.speed = 1.5f
            animation.repeatCount = LottieDrawable.INFINITE
            animation.setMinProgress(0.1f)
            animation.playAnimation()

            animationText.visibility = View.VISIBLE
            animationText.playAnimation()
        } else {
            animation.visibility = View.GONE
            animation.progress = 0.0f
            animation.cancelAnimation()

            animationText.visibility = View.GONE
            animationText.cancelAnimation()
        }
    }

    private fun enableButtonAnimation(isEnable: Boolean = true) {
        if (isEnable) {
            animationButton.visibility = View.VISIBLE
            animationButton.playAnimation()
        } else {
            animationButton.visibility = View.GONE
            animationButton.progress = 0.0f
            animationButton.cancelAnimation()
        }
    }

    private fun cancelListenerListCountry() {
        requestCountry?.cancel()
    }

    /**
     * Refreshes the stored country list at most once per minute15. The listener gets true when the
     * cache is fresh or the download succeeded, and false on a null reply.
     */
    private fun getListCountry(listener: ArrayCallbackValue<Boolean?>? = null) {
        cancelListenerListCountry()
        var config = VPNDB.getInstance().vpnDao().getFBConfig()
        if (System.currentTimeMillis() - (config?.lastUpdateCountry
                ?: 0) < minute15
        ) {
            listener?.invoke(true)
            return
        }

        requestCountry = ApiService.shared().loadCountries {
            // Replies arriving after onDestroy cleared self are dropped without touching the
            // database or the listener.
            if (self.get() == null) return@loadCountries

            it?.let {
                VPNDB.getInstance().vpnDao().deleteAllCountry()
                VPNDB.getInstance().vpnDao().addCountry(it)

                // The whole country list is replaced, then lastUpdateCountry is stamped, creating
                // an FBConfig when none exists. The next call within minute15 therefore returns
                // from the cache check.
                if (config == null) config = FBConfig()

                config?.lastUpdateCountry = System.currentTimeMillis()
                config?.let {
                    VPNDB.getInstance().vpnDao().updateFBConfig(it)
                }

                listener?.invoke(true)

            } ?: listener?.invoke(false)
        }
    }

    private fun cancelListenerVpn() {
        requestVPN?.cancel()
    }

    /**
     * Returns a country's servers through the listener. It uses the database when that country was
     * stamped less than minute15 ago and has stored servers, and the network otherwise.
     */
    private fun getListVPNOfCountry(
        country: Country,
        listener: ArrayCallbackValue<List<VPNObject>>?
    ) {
        cancelListenerVpn()
        // Freshness is tracked per country code in CountryTimeUpdate rows. A fresh stamp with no
        // stored servers still goes to the network.
        var timeUpdate = VPNDB.getInstance().vpnDao().getTimeUpdateOfCountry(country.code)
        if (System.currentTimeMillis() - (timeUpdate?.lastUpdate
                ?: 0) < minute15
        ) {
            val arrVPN = VPNDB.getInstance().vpnDao().getVPNOfCountry(country.code)
            if (arrVPN.isNotEmpty()) {
                listener?.invoke(arrVPN)
                return
            }
        }

        // The request is held in a local so the callback can test its own cancel flag, since
        // requestVPN may already point at a newer search.
        var request: Request? = null
        request = ApiService.shared().loadVPNOfCountry(country.code) {
            // A cancelled search can still be answered, by a reply already on its way or by the
            // fallback to the next server.
            if (self.get() == null || request?.isCancelled == true) return@loadVPNOfCountry

            it?.let {
                timeUpdate = CountryTimeUpdate()
                timeUpdate?.countryShort = country.code
                timeUpdate?.lastUpdate = System.currentTimeMillis()
                VPNDB.getInstance().vpnDao().updateTimeUpdate(timeUpdate ?: CountryTimeUpdate())
                VPNDB.getInstance().vpnDao().deleteVPNOfCountry(country.code)
                VPNDB.getInstance().vpnDao().addVPN(it)

            }
            // On success the country's stored servers are replaced and the stamp renewed. On a
            // null reply the listener gets whatever the database still holds, even if stale or
            // empty.
            listener?.invoke(it ?: VPNDB.getInstance().vpnDao().getVPNOfCountry(country.code))
        }
        requestVPN = request
    }

    private fun getListVPNBook(listener: ArrayCallbackValue<List<VPNObject>>?) {
        cancelListenerVpn()
        var timeUpdate = VPNDB.getInstance().vpnDao().getTimeUpdateOfCountry("vpnbook")
        if (System.currentTimeMillis() - (timeUpdate?.lastUpdate
                ?: 0) < minute15
        ) {
            val vpnbook = VPNDB.getInstance().vpnDao().getVPNBook()
            if (vpnbook.isNotEmpty()) {
                listener?.invoke(vpnbook)
                return
            }
        }

        // Same caching as getListVPNOfCountry under the fixed key "vpnbook", but it uses
        // getVPNBook/deleteVPNBook and has no per-request cancel check.
        requestVPN = ApiService.shared().loadVPNOfCountry("vpnbook") {
            if (self.get() == null) return@loadVPNOfCountry

            it?.let {
                timeUpdate = CountryTimeUpdate()
                timeUpdate?.countryShort = "vpnbook"
                timeUpdate?.lastUpdate = System.currentTimeMillis()
                VPNDB.getInstance().vpnDao().updateTimeUpdate(timeUpdate ?: CountryTimeUpdate())
                VPNDB.getInstance().vpnDao().deleteVPNBook()
                VPNDB.getInstance().vpnDao().addVPN(it)
            }
            listener?.invoke(it ?: VPNDB.getInstance().vpnDao().getVPNBook())
        }
    }

    /**
     * Records the profile as currentVpnProfile, which launchVPN, onActivityResult and
     * openNextVPNInList all read. It also saves the profile and list through ProfileManager before
     * launching.
     */
    internal fun openVPN(profile: VpnProfile) {
        currentVpnProfile = profile
        profileManager.addProfile(profile)
        profileManager.saveProfile(this, profile)
        profileManager.saveProfileList(this)
        showConnectingServer()
        launchVPN()
    }

    /**
     * Looked up on each access rather than held in a field.
     */
    private val profileManager: ProfileManager
        get() = ProfileManager.getInstance(this)

    private val connection = object : ServiceConnection {
        // Each completed bind registers this activity for state updates before the binder is
        // stored. onDestroy removes the listener.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            VpnStatus.addStateListener(this@HomeActivity)
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
            this@HomeActivity.onVPNServiceConnected()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
            this@HomeActivity.onVPNServiceConnected(false)
        }
    }

    override fun onDestroy() {
        VpnStatus.removeStateListener(this)
        tcpConnectTimeoutHandler?.removeCallbacksAndMessages(null)
        cancelListenerListCountry()
        cancelListenerVpn()
        self.clear()
        requestIP?.cancel()
        super.onDestroy()
    }

    /**
     * Binds on every resume, paired with unbindService in onPause. If a VPN is already running,
     * the labels are restored from VpnStatus so the button's label matching fits the real state. A
     * RuntimeException anywhere in the block is caught and ignored.
     */
    override fun onResume() {
        try {
            super.onResume()
            // Renewed on each resume.
            self = WeakReference(this)

            val intent = Intent(this, OpenVPNService::class.java)
            intent.action = "de.blinkt.openvpn.START_SERVICE"
            bindService(intent, connection, Context.BIND_AUTO_CREATE)

            if (VpnStatus.isVPNActive()) {
                if (VpnStatus.mLastLevel == LEVEL_CONNECTED) {
                    tvStatus?.text = "Disconnect"
                    tvIP?.text = "Connected - ${VpnStatus.getYourIP()}"
                    btnConnect?.setCardBackgroundColor(
                        ResourcesCompat.getColor(
                            this@HomeActivity.resources,
                            R.color.rot, null
                        )
                    )
                } else {
                    tvIP?.text = "Connecting to VPN Server"
                    tvStatus?.text = "Stop connecting"
                    btnConnect?.setCardBackgroundColor(
                        ResourcesCompat.getColor(
                            this@HomeActivity.resources,
                            R.color.rot, null
                        )
                    )
                }
            }
        } catch (e: java.lang.RuntimeException) {

        }

    }


    override fun onPause() {
        super.onPause()
        unbindService(connection)
    }

    private fun onVPNServiceConnected(isConnected: Boolean = true) {

    }

    private var isServerDidNotReply = false
    /**
     * VpnStatus calls this for each state change. All UI work runs through runOnUiThread.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?) {
        Log.d("updateState", "updateState: $state $logmessage ${level?.name}")
        // Every update cancels the pending stall check, and only TCP_CONNECT and WAIT re-arm it
        // below. The fallback therefore fires only when one of those states stays the latest for
        // 10 seconds.
        tcpConnectTimeoutHandler?.removeCallbacksAndMessages(null)
        runOnUiThread {
            if (level == LEVEL_START) {
                isServerDidNotReply = false
            }

            // Reaching TCP_CONNECT or WAIT means the newly opened server is being tried, so the
            // switch guard is lifted and failures count again.
            if (state == "TCP_CONNECT" || state == "WAIT") {
                delayTCPConnect()
                isWaitingNextVpn = false
            }

            if (VpnStatus.isVPNActive() && level == LEVEL_CONNECTED) {
                requestIP?.cancel()
                progressView.visibility = View.GONE
                progressAnimation.pauseAnimation()
                tvStatus.text = "Disconnect"
                tvIP.text = "Connected - ${VpnStatus.getYourIP()}"
                wifi_sign.visibility = View.VISIBLE
                ivTenlua.setImageResource(R.drawable.ic_connected)
                btnConnect.setCardBackgroundColor(
                    ResourcesCompat.getColor(
                        this@HomeActivity.resources,
                        R.color.rot, null
                    )
                )
                enableLoadingAnimation(false)
                enableButtonAnimation(true)
                // Clearing the queue means a later not-connected update, such as from a user
                // disconnect, resets the screen instead of opening another server.
                listCurrentVpn = null

            }

            // While a switch is pending, the not-connected updates caused by stopping the old
            // server are ignored. Otherwise an empty or null queue ends in disconnectVpn and a
            // non-empty one fails over.
            if (!VpnStatus.isVPNActive() || level == LEVEL_NOTCONNECTED) {
                if (!isWaitingNextVpn) {
                    if (listCurrentVpn == null || listCurrentVpn!!.isEmpty()) {
                        disconnectVpn()
                    } else {
                        openNextVPNInList()
                    }
                }
            } else {
                if (level == LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                    if (!isServerDidNotReply) {
                        isServerDidNotReply = true
                    }
                }
            }

            if (level == LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == LEVEL_CONNECT_RETRY) {
                // The log message is read as the retry count, and text that is not a number counts
                // as 0. For example "4" moves on to the next server, while "3" keeps retrying.
                val retryNum = logmessage?.toIntOrNull() ?: 0
                if (retryNum >= 4) {
                    checkNextVPNOrNot()
                }
            }

            if (VpnStatus.isVPNActive() && level == LEVEL_CONNECT_RETRY) {
                tvIP.text = "Connection retrying"
                ivTenlua.setImageResource(R.drawable.ic_tenlua)
            }
        }
    }

    /**
     * Shared by the stall timer and the retry limit; it does nothing while a switch is pending or
     * VpnStatus reports connected. An empty queue stops the VPN and closes the activity. A null
     * queue still goes to openNextVPNInList, which then takes its no-servers branch.
     */
    private fun checkNextVPNOrNot() {
        if (!isWaitingNextVpn && !VpnStatus.isConnected()) {
            if (listCurrentVpn?.isEmpty() == true) {
                disconnectVpn()
                finish()
            } else {
                openNextVPNInList()
            }
        }
    }

    private fun openNextVPNInList() {
        // Set first so that the state updates triggered by the stop below do not start another
        // switch.
        isWaitingNextVpn = true
        // Every entry with the failing host is dropped and that host is deleted from the database,
        // so a cached list cannot offer it again. For example, queue [A, B, C] with A failing
        // becomes [B, C], and B is opened.
        listCurrentVpn = listCurrentVpn?.filter { it.HostName != currentVpnProfile?.mHostName }
        currentVpnProfile?.mHostName?.let {
            VPNDB.getInstance().vpnDao().deleteVPN(it)
        }
        if (listCurrentVpn?.count() ?: 0 > 0) {
            try {
                // A RemoteException from the stop is ignored so the switch still goes ahead.
                mService?.stopVPN(true)
            } catch (ex: RemoteException) {

            }
            listCurrentVpn?.get(0)?.importToVpnProfile { profile ->
                profile?.let {
                    openVPN(profile)
                }
            }
        } else {
            // When the queue is exhausted, a user-chosen country ends with a notice. A random
            // connect instead picks JP or KR again by the same time parity as connectRandom and
            // loads that country's list again, now without the deleted hosts.
            if (!isRandomCountry) {
                isWaitingNextVpn = false
                showNotice(this, "Sorry, we can't connect any VPN server of country now.")
                disconnectVpn()
            } else {

                val arrCountry: List<Country> = listOf(
                    Country("Japan", "JP"),
                    Country("Korea Republic of", "KR")
                )

                if (arrCountry.isEmpty()) {
                    disconnectVpn()
                } else {
                    val randomIndex = System.currentTimeMillis() % 2
                    runVpnOfCountry(arrCountry[if (arrCountry.size > randomIndex) randomIndex.toInt() else System.currentTimeMillis().rem(arrCountry.size).toInt()])
                }
            }
        }
    }

    override fun setConnectedVPN(uuid: String?) {
    }

    /**
     * With no bound service, only the screen is reset.
     */
    internal fun disconnectVpn() {
        try {
            mService?.stopVPN(false)
        } catch (e: RemoteException) {
            VpnStatus.logException(e)
        }
        resetStartView()
    }

    /**
     * Restores the idle labels; "Connect now" sends the next button tap to the connect branch. It
     * also starts a new IP lookup, which replaces requestIP.
     */
    internal fun resetStartView() {
        progressView.visibility = View.GONE
        progressAnimation.pauseAnimation()
        tvStatus.text = "Connect now"
        tvIP.text = ""
        ivTenlua.setImageResource(R.drawable.ic_tenlua)
        enableLoadingAnimation(false)
        enableButtonAnimation(true)
        btnConnect.setCardBackgroundColor(
            ResourcesCompat.getColor(
                this@HomeActivity.resources,
                R.color.colorPrimary, null
            )
        )
        wifi_sign.visibility = View.GONE
        reloadCurrentIp()
    }

    /**
     * Shows "country - query" from the JSON reply; for example {"country":"X","query":"Q"} gives
     * "X - Q", and a reply without country gives " - Q". Network errors and malformed JSON leave
     * the label unchanged.
     */
    private fun reloadCurrentIp() {
        requestIP = "http://ip-api.com/json".httpGet().responseString { request, response, result ->
            val (data, error) = result
            error?.let { return@responseString }
            data?.let {
                try {
                    val jsonObject = JSONObject(it)
                    var ipInfo = ""
                    if (jsonObject.has("country")) ipInfo += jsonObject.getString("country")
                    if (jsonObject.has("query")) ipInfo += " - ${jsonObject.getString("query")}"
                    // Skipped while a VPN is active, so the "Connected - ..." label set by
                    // updateState is not overwritten.
                    if (!VpnStatus.isVPNActive()) {
                        tvIP.visibility = View.VISIBLE
                        tvIP.text = ipInfo
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun launchVPN() {
        // checkProfile returns a string resource id, R.string.no_error_found for a usable profile.
        // Any other id is shown in a dialog that closes the activity. With no current profile the
        // result is null and the method returns without a message.
        var vpnok = currentVpnProfile?.checkProfile(this)
        if (vpnok != R.string.no_error_found) {
            vpnok?.let { showConfigErrorDialog(it) }
            return
        }

        try {
            // VpnService.prepare returns an Intent only when the user still has to grant VPN
            // permission. Null means permission is already held.
            val intent = VpnService.prepare(this)

            val prefs = Preferences.getDefaultSharedPreferences(this)
            val useCm9Fix = prefs.getBoolean("useCM9Fix", false)
            val loadTunModule = prefs.getBoolean("loadTunModule", false)

            if (loadTunModule) {
                execeuteSUcmd("insmod /system/lib/modules/tun.ko")
            }

            if (useCm9Fix && !mCmfixed) {
                execeuteSUcmd("chown system /dev/tun")
            }

            // With a consent Intent, the state is reported as waiting for user input and the
            // answer arrives in onActivityResult under START_VPN_PROFILE. Without one, or if
            // anything above throws, onActivityResult is called directly as if the user had
            // approved.
            if (intent != null) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                try {
                    startActivityForResult(intent, START_VPN_PROFILE)
                } catch (ane: ActivityNotFoundException) {
                    VpnStatus.logError(R.string.no_vpn_support_image)
                }

            } else {
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
            }
        } catch (e: Exception) {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        }

    }

    /**
     * Runs the command through su -c and waits for it. An exit code of 0 sets mCmfixed whichever
     * command ran, and failures are only logged.
     */
    private fun execeuteSUcmd(command: String) {

        try {
            val suProcess = ProcessBuilder("su", "-c", command)
                    .start()

            if (suProcess.waitFor() == 0)
                mCmfixed = true

        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)

        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)

        }
    }

    /**
     * Every way out of the dialog finishes the activity: OK, cancel and, on newer SDK levels,
     * dismiss.
     */
    private fun showConfigErrorDialog(vpnok: Int) {
        val d = AlertDialog.Builder(this)
        d.setTitle(R.string.config_error_found)
        d.setMessage(vpnok)
        d.setPositiveButton(android.R.string.ok) { dialog, which -> finish() }
        d.setOnCancelListener { finish() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            d.setOnDismissListener { finish() }
        }

        d.show()

    }

    /**
     * The "Stop finding" label makes the next button tap cancel the pending lookups rather than
     * connect.
     */
    internal fun showFindingServer() {
        progressView.visibility = View.VISIBLE
        progressAnimation.playAnimation()
        tvIP.text = "Finding server"
        tvStatus.text = "Stop finding"
        btnConnect.setCardBackgroundColor(
            ResourcesCompat.getColor(
                this@HomeActivity.resources,
                R.color.rot, null
            )
        )
        enableLoadingAnimation()
        enableButtonAnimation(false)
    }

    /**
     * The "Stop connecting" label makes the next button tap clear the queue and stop the VPN.
     */
    private fun showConnectingServer() {
        progressView.visibility = View.VISIBLE
        progressAnimation.playAnimation()
        tvIP?.text = "Connecting to VPN Server"
        tvStatus?.text = "Stop connecting"
        btnConnect.setCardBackgroundColor(
            ResourcesCompat.getColor(
                this@HomeActivity.resources,
                R.color.rot, null
            )
        )
        enableLoadingAnimation()
        enableButtonAnimation(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DISCONNECT_CODE) {
            return
        }

        // A country picked in ListCountryActivity replaces any current session: the VPN is stopped
        // and the "code" extra is handled one second later. isRandomCountry is cleared so that an
        // exhausted queue ends with a notice. A missing code, or one not in the country table,
        // resets the screen. A cancelled pick does nothing.
        if (requestCode == START_SELECT_COUNTRY) {
            if (resultCode == Activity.RESULT_OK) {
                runOnUiThread {
                    disconnectVpn()
                    showFindingServer()
                    tvStatus.postDelayed({
                        showFindingServer()
                        isRandomCountry = false
                        val code = data?.getStringExtra("code")
                        if (code == null) {
                            resetStartView()
                        } else {

                            if (code == "vpnbook") {
                                runVpnOfVPNBook()

                            } else {
                                val country = VPNDB.getInstance().vpnDao().getCountryByCode(code)
                                if (country == null) resetStartView()
                                else {
                                    showFindingServer()
                                    runVpnOfCountry(country)
                                }
                            }
                        }
                    }, 1000)

                }
            }
            return
        }

        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // needUserPWInput returns 0 when no password is needed. Otherwise the state is
                // only marked as waiting for a password and nothing is started. On 0 the profile
                // is moved up in ProfileManager's recent list and OpenVPN is started.
                val needpw = currentVpnProfile?.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW)
                if (needpw != 0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)

                } else {
                    ProfileManager.updateLRU(this, currentVpnProfile)
                    VPNLaunchHelper.startOpenVpn(currentVpnProfile, baseContext)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused permission is reported through VpnStatus as LEVEL_NOTCONNECTED. On
                // Android N and later an always-on warning is also logged.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning)
                }
            }
        }
    }

    /**
     * Opens this package's store page through a market: URI. If no app handles it, the user sees a
     * notice.
     */
    internal fun launchMarket() {
        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageName}"))
        try {
            startActivity(launchIntent)
        } catch (e: ActivityNotFoundException) {
            showNotice(this, "unable to find market app")

        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to email apps. resolveActivity is checked
     * first, so a device without one shows a notice instead.
     */
    internal fun composeEmail(subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            showNotice(this, "Sorry, we unable to find any email app")
        }
    }

    internal fun shareApp() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing App")
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=$packageName"
        )
        startActivity(Intent.createChooser(shareIntent, "Share URL"))
    }

    /**
     * Returns at once when isRated is set, which the Rate and Never buttons and the toolbar's rate
     * item all set. All three buttons clear isShowRate; Close leaves isRated unset.
     */
    private fun showRateApp() {
        if (PreferencesHelper.shared.getBooleanValue("isRated")) return

        showConfirm(
            this,
            "If you love our App, please take a moment to rate it. It won't take more than a minute (Only once time). Thank for your support!",
            getString(R.string.app_name),
            "Rate",
            {
                launchMarket()
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()

            },
            "Close", {
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
            },
            "Never",
            {
                PreferencesHelper.shared.putValue("isRated", true)
                PreferencesHelper.shared.putValue("isShowRate", false)
                it.dismiss()
            }
        )
    }
}
