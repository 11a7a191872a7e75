/*
 * Runs a chain of OpenVPN connection attempts for one country, or for a country picked from a
 * fixed pair, and shows the connection state in its views. A country code goes to
 * getListVPNOfCountry, which returns a cached or freshly fetched server list. That list is
 * shuffled into listCurrentVpn, and its head is turned into a profile that openVPN saves and
 * launchVPN starts once VPN permission is granted. VpnStatus then reports back through
 * updateState, where failures, retries or a 10-second silence drop the current host and try the
 * next one. The flags isWaitingNextVpn, isCancelListener and isRandomCountry gate those callbacks,
 * and the first automatic connect waits for the service binding made in onResume.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.Config
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.CountryTimeUpdate
import ae.alrolin.fast.nowvpn.model.VPNObject

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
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

import com.github.kittinunf.fuel.core.requests.CancellableRequest as Request
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.activities.DisconnectVPN
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.Preferences
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import kotlinx.android.synthetic.main.activity_connect.*

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Acts as a VpnStatus state listener; it is registered in onServiceConnected and removed in
 * disconnectVpn and onDestroy.
 */
class ConnectActivity : BaseActivity(), VpnStatus.StateListener {
    private var countryCode: String? = null
    private var countryName: String? = null
    /**
     * Created in onCreate on the current looper, so the timeout it posts runs on that thread;
     * updateState and onDestroy remove all its pending callbacks.
     */
    private var tcpConnectTimeoutHandler: Handler? = null

    companion object {
        /**
         * Request code for the DisconnectVPN screen; onActivityResult finishes this activity when
         * it returns, whatever its result.
         */
        const val DISCONNECT_CODE = 157
        val minute15 = 1000*60*15L
        val START_VPN_PROFILE = 70
        val START_SELECT_COUNTRY = 12
    }

    /**
     * Bound in onResume and unbound in onPause, so this runs again on every resume.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            this@ConnectActivity.mService = IOpenVPNServiceInternal.Stub.asInterface(service)

            onVPNServiceConnected()
            // Re-enables updateState after an earlier disconnectVpn had silenced it.
            isCancelListener = false
            // Removing before adding keeps repeated bindings from registering this activity twice.
            VpnStatus.removeStateListener(this@ConnectActivity)
            VpnStatus.addStateListener(this@ConnectActivity)
            // isFirstStart limits the automatic connect to the first binding; later resumes only
            // refresh the listener, and nothing starts if a VPN is already connected.
            if (isFirstStart){
                isFirstStart = false
                if (!VpnStatus.isConnected()){
                    startConnect()
                }
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            this@ConnectActivity.mService = null
            onVPNServiceConnected(false)
        }
    }

    private fun onVPNServiceConnected(isConnected: Boolean = true) {
    }

    /**
     * Remaining candidate servers. It stays null until the first list arrives, and it is emptied
     * on a successful connection, so a later drop ends the activity instead of trying more
     * servers.
     */
    var listCurrentVpn: List<VPNObject>? = null
    private var isServerDidNotReply = false
    /**
     * True from the start of openNextVPNInList until the next profile is opened; while set,
     * updateState and checkNextVPNOrNot do not start another switch.
     */
    var isWaitingNextVpn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Looper.myLooper()?.let {
            tcpConnectTimeoutHandler = Handler(it)
        }
        // A missing or empty countryCode makes startConnect pick a random country.
        countryCode = intent.getStringExtra("countryCode")
        countryName = intent.getStringExtra("countryName")
        setContentView(R.layout.activity_connect)

        loadAds()

        // Tapping the progress overlay hides it and pauses its animation.
        progressView.setOnClickListener {
            progressView.visibility = View.GONE
            progressAnimation.pauseAnimation()
        }


        toolbar.inflateMenu(R.menu.connect)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId){
                R.id.action_ip -> {
                    startActivity(Intent(this@ConnectActivity, CurrentIPActivity::class.java))
                    return@setOnMenuItemClickListener true
                }
            }
            return@setOnMenuItemClickListener true
        }
        btnConnect.setOnClickListener {
            // The action depends on the status label set by showFindingServer and runVpnOfCountry:
            // "Stop connecting" contains "onnecting" and "Stop finding" contains "inding", so a
            // tap in either phase cancels both requests, stops the VPN and closes the screen.
            // "Connect now" and "Disconnect" match neither.
            if (tvStatus.text.toString().contains("onnecting")){
                cancelListenerVpn()
                cancelListenerListCountry()
                disconnectVpn()
                finish()
                return@setOnClickListener
            }
            if (tvStatus.text.toString().contains("inding")){
                cancelListenerVpn()
                cancelListenerListCountry()
                disconnectVpn()
                finish()
                return@setOnClickListener
            }

            // Otherwise an active VPN is handed to the DisconnectVPN screen, whose result closes
            // this one; with no VPN active, a new random connect starts.
            if (VpnStatus.isVPNActive()){
                val disconnectVPN = Intent(this, DisconnectVPN::class.java)
                startActivityForResult(disconnectVPN, DISCONNECT_CODE)
            }else{
                connectRandom()
            }
        }

    }

    /**
     * New extras replace the chosen country, and a connect starts only when no VPN is connected.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        countryCode = intent?.getStringExtra("countryCode")
        countryName = intent?.getStringExtra("countryName")
        if (!VpnStatus.isConnected()){
            startConnect()
        }
    }


    /**
     * With a fixed country, isRandomCountry is set to false, so running out of its servers ends
     * the activity with a message instead of trying another country.
     */
    private fun startConnect(){
        if (countryCode.isNullOrEmpty()){
            connectRandom()
        }else{
            isRandomCountry = false
            showFindingServer(true)
            countryCode?.let {
                runVpnOfCountry(Country(name = countryName ?: "", code = it))
            }
        }
    }

    private var isRandomCountry = true

    /**
     * Each updateState call removes this callback first, so it fires only after 10,000 ms with no
     * further state update, and then checkNextVPNOrNot may move to the next server.
     */
    private fun delayTCPConnect(){
        tcpConnectTimeoutHandler?.postDelayed({
            checkNextVPNOrNot()
        }, 10_000)
    }

    private fun connectRandom(){
        showFindingServer(true)
        isRandomCountry = true
        var list: ArrayList<Country>
        try {
            // Parses an embedded two-entry country list; a parse failure leaves an empty list,
            // which ends the activity with a message.
            list = Gson().fromJson("[{\"score\": 238155088, \"code\": \"JP\", \"name\": \"Japan\"}, {\"score\": 135863617, \"code\": \"KR\", \"name\": \"Korea Republic of\"}]", object : TypeToken<ArrayList<Country>>() {}.type)
        }catch (e: Exception){
            list = ArrayList()
        }
        if (list.isEmpty()){
            this@ConnectActivity.finishWithMessage("Sorry, we can't find any country now.")
            return
        }
        // Picks index 0 or 1 from the clock, falling back to a clock-based index for shorter lists
        val id = System.currentTimeMillis() % 2
        val country = if (list.size > id){
            list[id.toInt()]
        }else{
            list[(System.currentTimeMillis() % list.size).toInt()]
        }
        runVpnOfCountry(country)
    }
    private fun loadAds() {
        // The childCount check keeps repeated calls from adding a second banner.
        if (adsArea.childCount == 0){
            val mAdView = AdView(this)
            mAdView.adSize = AdSize.MEDIUM_RECTANGLE
            mAdView.adUnitId = Config.bannerId
            mAdView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            adsArea.addView(mAdView)
            mAdView.loadAd(adRequestBuild())

            mAdView.adListener = adsBannerListener
        }
    }

    /**
     * The server list is shuffled, so attempts start at a random server. For example, servers A,
     * B, C might become B, A, C; B is tried first, and if it fails, openNextVPNInList removes B's
     * host and leaves A, C. An empty list disconnects and finishes with a message naming the
     * country.
     */
    private fun runVpnOfCountry(country: Country) {
        getListVPNOfCountry(country.code) {
            val list = it?.toMutableList()
            list?.let { Collections.shuffle(it) }
            listCurrentVpn = list ?: listOf()
            if (listCurrentVpn?.isEmpty() == true){
                this@ConnectActivity.disconnectVpn()
                this@ConnectActivity.finishWithMessage("Sorry, we can't find any vpn of ${country.name} now.")
                return@getListVPNOfCountry
            }

            tvIP.text = "Connecting to VPN Server"
            tvStatus.text = "Stop connecting"
            // Only the head of the list is opened here; later entries are reached through
            // openNextVPNInList.
            listCurrentVpn?.get(0)?.importToVpnProfile {
                it?.let {
                    openVPN(it)
                    isWaitingNextVpn = false
                }
            }
        }
    }

    /**
     * Turning on loops the animation from 10% progress at 1.5x speed; turning off resets progress
     * to 0, so the next showing starts from the beginning.
     */
    private fun enableLoadingAnimation(isEnable: Boolean = true){
        if (isEnable){
            animation.visibility = View.VISIBLE
            animation.speed = 1.5f
            animation.repeatCount = ValueAnimator.INFINITE
            animation.setMinProgress(0.1f)
            animation.playAnimation()
            animationText.visibility = View.VISIBLE
            animationText.playAnimation()
        }else{
            animation.visibility = View.GONE
            animation.progress = 0f
            animation.cancelAnimation()
            animationText.visibility = View.GONE
            animationText.cancelAnimation()
        }
    }

    private fun enableButtonAnimation(isEnable: Boolean = true){
        if (isEnable){
            animationButton.visibility = View.VISIBLE
            animationButton.playAnimation()
        }else{
            animationButton.visibility = View.GONE
            animationButton.progress = 0f
            animationButton.cancelAnimation()
        }
    }
    /**
     * Cleared in onDestroy and recreated in onResume; the API callback in getListVPNOfCountry
     * checks it so results that arrive after destruction are dropped.
     */
    var self = WeakReference(this)
    private fun cancelListenerListCountry() {
        requestCountry?.cancel()
    }

    private fun cancelListenerVpn() {
        requestVPN?.cancel()
    }

    private var requestVPN : Request? = null
    private var requestCountry : Request? = null



    /**
     * Any earlier server request is cancelled first, so only the latest listener receives a
     * network result. A fresh, non-empty cache answers without any request.
     */
    private fun getListVPNOfCountry(countryCode: String, listener: ((List<VPNObject>?) -> Unit)?) {
        cancelListenerVpn()
        val timeUpdate = VPNDB.getInstance().vpnDao().getTimeUpdateOfCountry(countryCode)
        // Cached servers are used while the country's last update is newer than minute15, which is
        // 1000*60*15 = 900,000 ms. With no stored update, lastUpdate counts as 0, so the age is
        // the full clock value and the cache is skipped.
        if ((System.currentTimeMillis() - (timeUpdate?.lastUpdate ?: 0L)) < minute15){
            val vpnOfCountry = VPNDB.getInstance().vpnDao().getVPNOfCountry(countryCode)
            if (vpnOfCountry.isNotEmpty()){
                listener?.invoke(vpnOfCountry)
                return
            }
        }

        requestVPN = ApiService.shared().loadVPNOfCountry(countryCode) {
            if (self.get() == null) return@loadVPNOfCountry
            // A null network result falls back to whatever rows the database still holds, which
            // may be empty; runVpnOfCountry then finishes the activity.
            if (it == null){
                listener?.invoke(VPNDB.getInstance().vpnDao().getVPNOfCountry(countryCode))
            }else{
                // On success the update time is stamped and the country's stored servers are
                // replaced, so the next call within 15 minutes reads this list from the cache.
                VPNDB.getInstance().vpnDao().updateTimeUpdate(CountryTimeUpdate().apply {
                    this.countryShort = countryCode
                    this.lastUpdate = System.currentTimeMillis()
                })
                VPNDB.getInstance().vpnDao().deleteVPNOfCountry(countryCode)
                VPNDB.getInstance().vpnDao().addVPN(it)
                listener?.invoke(it)
            }
        }
    }


    /**
     * The profile becomes the current one, which openNextVPNInList uses to filter out its host and
     * onActivityResult uses to start it. It is also added to and saved by ProfileManager before
     * launchVPN runs.
     */
    fun openVPN(vpnProfile: VpnProfile?){
        mCurrentVpnProfile = vpnProfile
        getPM().addProfile(vpnProfile)
        getPM().saveProfile(this, vpnProfile)
        getPM().saveProfileList(this)

        showFindingServer()
        launchVPN()
    }

    private fun getPM(): ProfileManager {
        return ProfileManager.getInstance(this)
    }

    private var mService: IOpenVPNServiceInternal? = null
    private var mCmfixed = false
    private var mTransientAuthPW: String? = null
    private var mTransientCertOrPCKS12PW: String? = null
    private var mCurrentVpnProfile: VpnProfile? = null
    /**
     * When true, updateState ignores every callback; disconnectVpn and onDestroy set it, and a new
     * service binding clears it.
     */
    private var isCancelListener = false
    private var requestIP: Request? = null
    private var isFirstStart = true

    override fun onDestroy() {
        // Silencing callbacks, the pending timeout and open requests before super.onDestroy keeps
        // late events from touching destroyed views; clearing self makes late API results return
        // early.
        isCancelListener = true
        tcpConnectTimeoutHandler?.removeCallbacksAndMessages(null)
        VpnStatus.removeStateListener(this)
        cancelListenerListCountry()
        cancelListenerVpn()
        self.clear()
        requestIP?.cancel()
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
        super.onDestroy()
    }


    override fun onResume() {
        try {
            super.onResume()
            // A new reference replaces the one cleared in onDestroy.
            self = WeakReference(this)
            Intent(this, OpenVPNService::class.java).apply {
                action = "de.blinkt.openvpn.START_SERVICE"
            }.let {
                bindService(it, connection, Context.BIND_AUTO_CREATE)
            }

            // Labels are rebuilt from VpnStatus.mLastLevel, because this activity may resume while
            // the service is already connected or connecting.
            if(VpnStatus.isVPNActive()){
                if(VpnStatus.mLastLevel == ConnectionStatus.LEVEL_CONNECTED){
                    tvStatus?.text = "Disconnect"
                    tvIP?.text = "Connected - ${VpnStatus.getYourIP()}"
                    btnConnect?.setCardBackgroundColor(ResourcesCompat.getColor(resources,R.color.rot, null))
                }else{
                    tvIP?.text = "Connecting to VPN Server"
                    tvStatus?.text = "Stop connecting"
                    btnConnect?.setCardBackgroundColor(ResourcesCompat.getColor(resources,R.color.rot, null))
                }  
            }
        }catch (ex:RuntimeException){}
    }
    override fun onPause() {
        super.onPause()
        // Paired with bindService in onResume.
        unbindService(connection)
    }

    fun disconnectVpn(){
        // The flag is set and the listener removed before stopping, so the disconnect's own state
        // events cannot start the next server.
        isCancelListener = true
        VpnStatus.removeStateListener(this)
        try {
            mService?.stopVPN(false)
        } catch (e: RemoteException) {
            VpnStatus.logException(e)
        }
        resetStartView()
    }


    override fun setConnectedVPN(uuid: String?){

    }

    /**
     * Every call cancels the pending timeout, and the UI work is posted with runOnUiThread. The
     * outcomes are: TCP_CONNECT or WAIT restarts the 10-second timer; a connected level shows the
     * connected view; an inactive or not-connected state advances to the next server; four or more
     * retries also advance.
     */
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        Log.d("updateState", "updateState: $state $logmessage ${level?.name}")
        if (isCancelListener) return
        tcpConnectTimeoutHandler?.removeCallbacksAndMessages(null)

        runOnUiThread {
            if (level == ConnectionStatus.LEVEL_START){
                isServerDidNotReply = false
            }
            if ("TCP_CONNECT" == state || "WAIT" == state){
                delayTCPConnect()
                isWaitingNextVpn = false
            }
            if (VpnStatus.isVPNActive() && level == ConnectionStatus.LEVEL_CONNECTED) {
                requestIP?.cancel()

                progressView.visibility = View.GONE
                progressAnimation.pauseAnimation()
                tvStatus.text = "Disconnect"
                tvIP.text = "Connected - ${VpnStatus.getYourIP()}"
                wifi_sign.visibility = View.VISIBLE
                btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources,R.color.rot, null))
                ivTenlua.setImageResource(R.drawable.ic_connected)
                enableLoadingAnimation(false)
                enableButtonAnimation()

                // Emptying the list makes a later loss of this connection finish the activity
                // through the branch below, instead of trying other servers.
                listCurrentVpn = listOf()
            }

            if (VpnStatus.isVPNActive() && level != ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET){
                    if (!isServerDidNotReply){
                        isServerDidNotReply = true
                    }
                }
            }else{
                // Reached when the VPN is inactive or not connected. Without the isWaitingNextVpn
                // check, each such callback during a deliberate switch would open yet another
                // server. Before the first list arrives (null) there is no server to move on from.
                if (!isWaitingNextVpn && listCurrentVpn != null) {
                    if (listCurrentVpn?.isEmpty() == true){
                        disconnectVpn()
                        finish()
                    }else{
                        openNextVPNInList()
                    }
                }
            }
            if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET || level == ConnectionStatus.LEVEL_CONNECT_RETRY){
                // The retry count is read from the log message text. For example, "4" or more
                // advances to the next server, "3" keeps waiting, and any non-numeric text counts
                // as 0.
                val retryNumber = logmessage?.toIntOrNull() ?: 0
                if (retryNumber >= 4){
                    checkNextVPNOrNot()
                }
            }
            if (VpnStatus.isVPNActive() && level == ConnectionStatus.LEVEL_CONNECT_RETRY){
                tvIP.text = "Connection retrying"
            }
        }
    }

    /**
     * Moves on only when not already switching, not connected and a list has arrived. An empty list
     * ends the activity instead.
     */
    private fun checkNextVPNOrNot(){
        if (!isWaitingNextVpn && listCurrentVpn != null) {
            if (!VpnStatus.isConnected()){
                if (listCurrentVpn?.isEmpty() == true){
                    disconnectVpn()
                    finish()
                }else{
                    openNextVPNInList()
                }
            }
        }
    }

    /**
     * Every entry whose HostName equals the current profile's host is removed, not just the head.
     * For example, [A, B, A2] with A2 on A's host becomes [B]. The running VPN is stopped with
     * stopVPN(true) before the next profile opens.
     */
    private fun openNextVPNInList() {
        isWaitingNextVpn = true
        listCurrentVpn = listCurrentVpn?.filter {
            it.HostName != mCurrentVpnProfile?.mHostName
        } ?: listOf()

        if ((listCurrentVpn?.size ?: 0) > 0) {
            try {
                mService?.stopVPN(true)
            } catch (e: RemoteException) {
            }

            listCurrentVpn?.get(0)?.importToVpnProfile {
                it?.let {
                    openVPN(it)
                    // As in runVpnOfCountry, this attempt's own failure can move on again.
                    isWaitingNextVpn = false
                }
            }
        }else{
            // In random mode another country from the fixed pair is fetched, and isWaitingNextVpn
            // stays true until runVpnOfCountry opens a profile. In country mode the flag is
            // cleared and the activity finishes with a message.
            if (isRandomCountry){
                val list = listOf(Country("Japan", "JP"), Country("Korea Republic of", "KR"))
                if (list.isEmpty()){
                    disconnectVpn()
                    return
                }
                val id = System.currentTimeMillis() % 2
                val country = if (list.size > id){
                    list[id.toInt()]
                }else{
                    list[(System.currentTimeMillis() % list.size).toInt()]
                }
                runVpnOfCountry(country)
            }else{
                isWaitingNextVpn = false
                disconnectVpn()
                finishWithMessage("Sorry, we can't connect any VPN server of country now.")
            }
        }
    }

    /**
     * RESULT_CANCELED is used for every message, both for empty lists and for exhausted servers.
     */
    fun finishWithMessage(message: String){
        val intent = Intent()
        intent.putExtra("message", message)
        // The caller reads the "message" extra.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Restores the idle look, and its "Connect now" label makes the next button tap start a random
     * connect.
     */
    private fun resetStartView(){
        progressView.visibility = View.GONE
        progressAnimation.pauseAnimation()
        tvStatus.text = "Connect now"
        tvIP.text = ""
        enableLoadingAnimation(false)
        enableButtonAnimation()
        btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        wifi_sign.visibility = View.GONE
    }

    private fun launchVPN() {
        // checkProfile returns a string resource id. Anything other than no_error_found, including
        // a null profile, shows the error dialog, and that dialog finishes the activity.
        val resultCode = mCurrentVpnProfile?.checkProfile(this)
        if (resultCode != R.string.no_error_found) {
            resultCode?.let { showConfigErrorDialog(it) }
            return
        }

        try {
            // prepare returns an Intent when the user still has to grant VPN permission, and null
            // when permission is already held; in the null case the result handler is called
            // directly.
            val intent = VpnService.prepare(this)
            // The root commands run only when their settings are on, as on the home screen.
            val prefs = Preferences.getDefaultSharedPreferences(this)
            if (prefs.getBoolean("loadTunModule", false)) execeuteSUcmd("insmod /system/lib/modules/tun.ko")
            if (prefs.getBoolean("useCM9Fix", false)) execeuteSUcmd("chown system /dev/tun")

            if (intent != null) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                try {
                    startActivityForResult(intent, START_VPN_PROFILE)
                } catch (ane: ActivityNotFoundException) {
                    VpnStatus.logError(R.string.no_vpn_support_image)
                }
            } else {
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
            }
        }catch (e: Exception){
            // Any exception is treated as permission granted, and the launch proceeds.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null)
        }
    }

    // Runs a command through su; a zero exit code marks the tun setup as fixed
    private fun execeuteSUcmd(command: String) {
        try {
            val suProcess = ProcessBuilder("su", "-c", command).start()
            val retval = suProcess.waitFor()
            if (retval == 0) {
                mCmfixed = true
            }
        } catch (e: InterruptedException) {
            VpnStatus.logException("SU command", e)
        } catch (e: IOException) {
            VpnStatus.logException("SU command", e)
        }
    }

    /**
     * Every way of closing the dialog finishes the activity; the dismiss hook is only added on API
     * 22 and above.
     */
    private fun showConfigErrorDialog(vpnok: Int) {
        val d = AlertDialog.Builder(this)
        d.setTitle(R.string.config_error_found)
        d.setMessage(vpnok)
        d.setPositiveButton(android.R.string.ok) { dialog, which ->
            this@ConnectActivity.finish()
        }
        d.setOnCancelListener {
            this@ConnectActivity.finish()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            d.setOnDismissListener {
                this@ConnectActivity.finish()
            }
        d.show()
    }

    /**
     * The true case is the phase before a server list exists, and the false case is while a
     * profile is starting. The label text chosen here decides what the connect button does in
     * onCreate.
     */
    private fun showFindingServer(isUpdateText: Boolean = false){
        progressAnimation.playAnimation()

        if (isUpdateText){
            tvIP.text = "Finding server"
            tvStatus.text = "Stop finding"
        }else{
            tvIP?.text = "Connecting to VPN Server"
            tvStatus?.text = "Stop connecting"
        }
        btnConnect.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.rot, null))
        enableLoadingAnimation()
        enableButtonAnimation(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DISCONNECT_CODE) {
            finish()
            return
        }
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // needpw is null when there is no current profile, and null is not 0, so that case
                // also returns without starting.
                val needpw = mCurrentVpnProfile?.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW)
                if (needpw != 0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                        ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT)
                    return
                }
                // Only after the permission and password checks is the profile recorded as
                // recently used and handed to OpenVPN.
                ProfileManager.updateLRU(this, mCurrentVpnProfile)
                VPNLaunchHelper.startOpenVpn(mCurrentVpnProfile, baseContext)

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused permission is reported as a not-connected state; on API 24 and above,
                // a warning is also logged.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                    ConnectionStatus.LEVEL_NOTCONNECTED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning)
                }
            }
        }
    }
}
