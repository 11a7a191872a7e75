/*
 * Fetches VPN country lists and per-country server lists over HTTP with Fuel, parses the JSON with
 * Gson and passes the result to a callback lambda. Host choice lives in mutable state reached
 * through HomeActivity (isUsingFirebase, serverFirebase, serverUrl, listServer). When the flag is
 * set a Firebase-hosted request runs first, and any failure clears the flag and re-enters the
 * regular path. On the regular path a failure drops the current host from listServer and recurses
 * onto the next host until none remain. getListServer and getListServerFirebase refresh those host
 * lists from a remote paste, cache the raw JSON in PreferencesHelper and rebuild HomeActivity's
 * lists, while the Saved variants read the same cache at once and fall back to the companion
 * defaults.
 */
package ae.alrolin.fast.nowvpn.api

import ae.alrolin.fast.nowvpn.HomeActivity
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.VPNObject
import android.os.Bundle
import android.util.Log
import com.github.kittinunf.fuel.core.requests.CancellableRequest as Request
import com.github.kittinunf.fuel.httpGet
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import java.io.IOException
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper
import vn.talritix.football.manager.encrypt.decryptMsg
import vn.talritix.football.manager.encrypt.encryptMsg

/**
 * Keeps no per-instance state; every routing decision reads and writes fields on HomeActivity, so
 * all callers share one host list and one Firebase flag.
 */
class ApiService {
    companion object {
        val TAG = "ApiService"
        /**
         * Set by shared() on its first call and reused after that.
         */
        private var instance: ApiService? = null
        /**
         * Base URL to which getListServer and getListServerFirebase append a path produced by
         * decryptMsg.
         */
        const val rawApi = "https://pastebin.com/raw/"

        /**
         * Default regular host list with one entry, returned by getListServerSaved when the cached
         * list is absent, empty or fails to parse.
         */
        val listServer: ArrayList<String> = arrayListOf(
            decryptMsg(
                "EFA5C9B1B19E63F3CCB49C9303902AEC0537416C400D447AD33A1EE91F9A2CD1"
            )
        )

        /**
         * Default Firebase host list with five entries, returned by getListServerFirebaseSaved
         * when its cache is absent, empty or unusable.
         */
        val listServerFirebase: ArrayList<String> = arrayListOf(
            decryptMsg(
                "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76AF6A61C054F8979EFF069847483B72D5F5F8EA604D43D05109F6E65E4960A4C74"
            ),
            decryptMsg(
                "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A817CC277B663E9E3CA3569E09782AC2A3849E4530EBD5F2C1817C77E054E2F94"
            ),
            decryptMsg(
                "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A60B17B3D09ECEDA5EE39D20646D2CEA2ACB5E1C46B69B07D568D5F70CC0AA6B1"
            ),
            decryptMsg(
                "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A438363D8FCE25EF6E535A4187670FFDECAAB951AE8E00DDEEFE93DBE2A83E332"
            ),
            decryptMsg(
                "AB57FDDD0EB8D7840223256D04DD9297F187965550A48673D070B64777635A3CA6752ECA81B504DFC8A31094D2CBA76A6088B259A18ECFE0BC5BF3EB868C28C9B677A603FE11356581687AD8462008B4"
            ),
        )

        fun shared(): ApiService {
            if (instance == null) {
                instance = ApiService()
            }
            return instance!!
        }
    }

    /**
     * The returned Request is only the first attempt; retries started from inside the callback are
     * new requests that this handle does not cancel.
     */
    fun loadCountries(listener: (ArrayList<Country>?) -> Unit): Request {
        if (HomeActivity.isUsingFirebase) {
            return loadCountriesFromFirebase(listener)
        }
        // Captured before the request so the failure branch removes exactly the host this attempt
        // used, even if serverUrl has changed by the time the response arrives.
        val api = HomeActivity.serverUrl
        return "${HomeActivity.serverUrl}/country04.json"
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                // A parse failure does not return, so it falls through to the logging and host
                // rotation below. Anything thrown inside the try, including from the listener,
                // leads down the same path.
                if (error == null) {
                    Log.d(TAG, "loadCountries: $data")
                    try {
                        val listType = object : TypeToken<ArrayList<Country>>() {}.type
                        // Gson returns null for an empty body, so the listener can get null even
                        // on a successful response.
                        val countries: ArrayList<Country>? = Gson().fromJson(data, listType)
                        listener.invoke(countries)
                        // logEvent keeps only the first 20 characters of the encrypted host
                        // string.
                        logEvent("ServerSuccess", "country.json", encryptMsg(api))
                        return@responseString
                    } catch (e: Exception) {
                        logEvent("ServerError", "Error Parse $data", encryptMsg(api))
                    }

                }
                // After a parse failure error is null, so the logged message is "Non".
                logEvent(
                    "ServerError",
                    error?.exception?.message ?: "Non",
                    encryptMsg(api)
                )
                // Drop the failed server and retry with the next one
                HomeActivity.listServer = HomeActivity.listServer.filter { it != api }.toCollection(ArrayList())
                // Example: listServer [A, B, C] with A failing becomes [B, C], serverUrl becomes B
                // and the load retries. Once C fails too the list is empty and the listener gets
                // null. The filter removes every copy of the failed host.
                if (HomeActivity.listServer.isNotEmpty()) {
                    HomeActivity.serverUrl = HomeActivity.listServer[0]
                    loadCountries(listener)
                } else {
                    listener.invoke(null)
                }

            }
    }

    /**
     * The time query parameter changes on every call, so each URL is unique and a cached response
     * cannot be reused.
     */
    private fun loadCountriesFromFirebase(listener: (ArrayList<Country>?) -> Unit): Request {
        val api = HomeActivity.serverFirebase
        // serverFirebase is joined without a separator, so it must already end with one.
        return "${HomeActivity.serverFirebase}country.json?alt=media&time=${System.currentTimeMillis()}"
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                if (error == null) {
                    Log.d(TAG, "loadCountriesFromFirebase: $data")
                    try {
                        val listType = object : TypeToken<ArrayList<Country>>() {}.type
                        val countries: ArrayList<Country>? = Gson().fromJson(data, listType)
                        listener.invoke(countries)
                        logEvent("ServerSuccess", "country.json", "Firebase ${encryptMsg(api)}")
                        return@responseString
                    } catch (e: Exception) {
                        logEvent("ServerError", "Error Parse $data", "Firebase ${encryptMsg(api)}")
                    }
                }
                // Fall back to the regular servers
                HomeActivity.isUsingFirebase = false
                logEvent(
                    "ServerError",
                    error?.exception?.message ?: "Non",
                    "Firebase ${encryptMsg(api)}"
                )
                // The flag was cleared just above, so this call takes the regular-server path
                // instead of coming back here. Later loads also skip Firebase until something sets
                // the flag again.
                loadCountries(listener)
            }
    }

    /**
     * The country code is upper-cased for the file name, so "us" requests /JSON_04/US.json.
     */
    fun loadVPNOfCountry(countryCode: String, listener: (ArrayList<VPNObject>?) -> Unit): Request {
        if (HomeActivity.isUsingFirebase) {
            return loadVPNOfCountryFromFirebase(countryCode, listener)
        }
        val api = HomeActivity.serverUrl
        return "${HomeActivity.serverUrl}/JSON_04/${countryCode.toUpperCase()}.json"
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                if (error == null) {
                    Log.d(TAG, "loadVPNOfCountry: $data")
                    try {
                        val listType = object : TypeToken<ArrayList<VPNObject>>() {}.type
                        val vpns: ArrayList<VPNObject>? = Gson().fromJson(data, listType)
                        listener.invoke(vpns)
                        logEvent("ServerSuccess", "${countryCode.toUpperCase()}.json", encryptMsg(HomeActivity.serverUrl))
                        return@responseString
                    } catch (e: Exception) {
                        logEvent("ServerError", "Error Parse $data", encryptMsg(api))
                    }
                }
                logEvent(
                    "ServerError",
                    error?.exception?.message ?: "Non",
                    encryptMsg(api)

                )
                // Drop the failed server and retry with the next one
                HomeActivity.listServer = HomeActivity.listServer.filter { it != api }.toCollection(ArrayList())
                // Uses the same rotation as loadCountries, and the retry keeps the same
                // countryCode and listener.
                if (HomeActivity.listServer.isNotEmpty()) {
                    HomeActivity.serverUrl = HomeActivity.listServer[0]
                    loadVPNOfCountry(countryCode, listener)
                } else {
                    listener.invoke(null)
                }
            }
    }

    /**
     * %2F is a URL-encoded slash, so for "us" the object path is VPN/US.json sent as a single path
     * segment.
     */
    private fun loadVPNOfCountryFromFirebase(countryCode: String, listener: (ArrayList<VPNObject>?) -> Unit): Request {
        return "${HomeActivity.serverFirebase}VPN%2F${countryCode.toUpperCase()}.json?alt=media&time=${System.currentTimeMillis()}"
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                if (error == null) {
                    try {
                        val listType = object : TypeToken<ArrayList<VPNObject>>() {}.type
                        val vpns: ArrayList<VPNObject>? = Gson().fromJson(data, listType)
                        listener.invoke(vpns)
                        logEvent("ServerSuccess", "${countryCode.toUpperCase()}.json", "Firebase ${encryptMsg(HomeActivity.serverFirebase)}")
                        return@responseString
                    } catch (e: Exception) {
                        logEvent("ServerError", "Error Parse $data", "Firebase ${encryptMsg(HomeActivity.serverFirebase)}")
                    }
                }
                // Fall back to the regular servers
                HomeActivity.isUsingFirebase = false
                logEvent(
                    "ServerError",
                    error?.exception?.message ?: "Non",
                    "Firebase ${encryptMsg(HomeActivity.serverFirebase)}"
                )
                // Retries once on the regular servers because isUsingFirebase is now false.
                loadVPNOfCountry(countryCode, listener)

            }
    }

    /**
     * Sends one Firebase Analytics event named by type ("ServerSuccess" or "ServerError"). It
     * needs ICSOpenVPNApplication.instance to be set before it is called.
     */
    private fun logEvent(type: String, data: String, server: String) {
        val context = ICSOpenVPNApplication.instance
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        // take(20) returns the whole string when it is shorter. "Error Parse " already uses 12
        // characters, so only the first 8 characters of a bad body are kept.
        bundle.putString("data", data.take(20))
        bundle.putString("Server", server.take(20))
        firebaseAnalytics.logEvent(type, bundle)
    }

    /**
     * Has no callback; callers see the result only through HomeActivity.listServer once the
     * response has been handled.
     */
    fun getListServer() {
        ("$rawApi${decryptMsg("1F5CF86B1687AD2FFC0A3576F7CDE905")}")
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                if (error == null) {
                    Log.d(TAG, "getListServer: $data")
                    data?.let {
                        // The raw JSON is cached so later calls and getListServerSaved can use the
                        // last list that was fetched.
                        PreferencesHelper.shared.putValue("C11878E0E05E088E8", data)
                    }
                } else {
                    // On network failure the list is reset to the single default host. The cached
                    // copy read below can still replace it if one parses.
                    HomeActivity.listServer.clear()
                    HomeActivity.listServer.add(decryptMsg("EFA5C9B1B19E63F3CCB49C9303902AEC0537416C400D447AD33A1EE91F9A2CD1"))
                }
                // Runs after both branches, so the rebuild always comes from the cache and not
                // straight from the response.
                PreferencesHelper.shared.getStringValue("C11878E0E05E088E8", "")
                    .apply {
                        if (!this.isNullOrEmpty()) {
                            try {
                                val listType = object : TypeToken<ArrayList<String>>() {}.type
                                // fromJson runs before clear(), so a cache that fails to parse
                                // leaves listServer as it was.
                                val json = Gson().fromJson<ArrayList<String>>(this, listType)
                                json.shuffle()
                                HomeActivity.listServer.clear()
                                // The current serverUrl stays at index 0, so the host in use stays
                                // first when loads rotate.
                                HomeActivity.listServer.add(HomeActivity.serverUrl)
                                json.forEach {
                                    val server = decryptMsg(it)
                                    if (!HomeActivity.listServer.contains(server)) {
                                        // Each new entry goes in at index 1, which reverses the
                                        // shuffled order. Example: serverUrl S with shuffled [x,
                                        // y] gives [S, x], then [S, y, x]. Decrypted duplicates
                                        // and S itself are skipped.
                                        HomeActivity.listServer.add(1, server)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
            }

    }

    /**
     * Reads the cache on the calling thread and decrypts each entry. It returns the companion
     * listServer object itself when nothing usable is cached.
     */
    fun getListServerSaved(): ArrayList<String> {
        PreferencesHelper.shared.getStringValue("C11878E0E05E088E8", "")
            .apply {
                if (!this.isNullOrEmpty()) {
                    Log.d("getListServerSaved", "getListServerSaved: $this")
                    try {
                        val listType = object : TypeToken<ArrayList<String>>() {}.type
                        val list: ArrayList<String>? = Gson().fromJson(this, listType)
                        // A cached "[]" counts as empty, so the defaults are returned.
                        if (!list.isNullOrEmpty()) {
                            return list.map {
                                decryptMsg(it)
                            }.toCollection(ArrayList())
                        }
                    } catch (e: Exception) {}
                }
            }

        return listServer
    }

    /**
     * The listener runs only if listServerFirebase is non-empty at the end. With no network, no
     * cache and an empty list it is never called.
     */
    fun getListServerFirebase(listener: () -> Unit) {
        ("$rawApi${decryptMsg("C281EF84470748AFE00AF69A4152CEA4")}")
            .httpGet()
            .header("pragma" to "no-cache", "cache-control" to "no-cache")
            .timeout(20000)
            .responseString { _, _, result ->
                val (data, error) = result
                if (error == null) {
                    data?.let {
                        PreferencesHelper.shared.putValue("C11878E0E05E088", it)
                    }
                }
                PreferencesHelper.shared.getStringValue("C11878E0E05E088", "")
                    .apply {
                        if (!this.isNullOrEmpty()) {
                            try {
                                val listType = object : TypeToken<ArrayList<String>>() {}.type
                                val json = Gson().fromJson<ArrayList<String>>(this, listType)
                                json.shuffle()
                                HomeActivity.listServerFirebase.clear()
                                HomeActivity.listServerFirebase.add(HomeActivity.serverFirebase)
                                json.forEach {
                                    val server = decryptMsg(it)
                                    if (!HomeActivity.listServerFirebase.contains(server)) {
                                        HomeActivity.listServerFirebase.add(1, server)
                                    }
                                }
                            } catch (e: IllegalStateException) {
                                // Only an IllegalStateException wipes the cached value, so the
                                // next call does not parse it again; other exceptions leave the
                                // cache in place.
                                PreferencesHelper.shared.putValue("C11878E0E05E088", "")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        // The second shuffle discards the ordering from the rebuild, so
                        // serverFirebase is picked at random from the whole list, which can
                        // include the previous value.
                        if (HomeActivity.listServerFirebase.isNotEmpty()) {
                            HomeActivity.listServerFirebase.shuffle()
                            HomeActivity.serverFirebase = HomeActivity.listServerFirebase[0]
                            listener.invoke()
                        }
                    }
            }

    }

    /**
     * Mirrors getListServerSaved for the Firebase cache key and returns the companion
     * listServerFirebase itself as the fallback.
     */
    fun getListServerFirebaseSaved(): ArrayList<String> {
        PreferencesHelper.shared.getStringValue("C11878E0E05E088", "")
            .apply {
                if (!this.isNullOrEmpty()) {
                    try {
                        val listType = object : TypeToken<ArrayList<String>>() {}.type
                        val list: ArrayList<String>? = Gson().fromJson(this, listType)
                        if (!list.isNullOrEmpty()) {
                            return list.map {
                                decryptMsg(it)
                            }.toCollection(ArrayList())
                        }
                    } catch (e: Exception) {}
                }
            }

        return listServerFirebase
    }

    /**
     * An IOException from opening the backup.json asset is thrown before the try block, so it
     * reaches the caller.
     */
    @Throws(IOException::class)
    fun getBackupVPN(listener: (ArrayList<VPNObject>?) -> Unit) {
        val context = ICSOpenVPNApplication.instance
        val json = context.applicationContext.assets.open("backup.json").bufferedReader().use {
            it.readText()
        }
        try {
            val listType = object : TypeToken<ArrayList<VPNObject>>() {}.type
            val vpns: ArrayList<VPNObject>? = Gson().fromJson(json, listType)
            // The listener runs on the calling thread before this method returns. It gets null
            // when parsing fails or the asset holds an empty body.
            listener.invoke(vpns)
        } catch (e: Exception) {
            listener.invoke(null)
        }
    }
}
