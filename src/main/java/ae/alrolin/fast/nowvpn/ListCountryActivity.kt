/*
 * Shows the VPN country list, lets the user pick an entry, and hands the chosen code back to the
 * caller as a "code" extra with RESULT_OK. On create it sets up the toolbar and RecyclerView.
 * getListCountry then either accepts the cached countries or refreshes them from ApiService into
 * VPNDB. Its callback reads the list back from the database into listCountry and redraws the
 * adapter. The Adapter reads listCountry and isHasVpnBook directly. self is a weak reference
 * cleared in onDestroy, so late network callbacks can tell the screen is gone and stop.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.Config
import ae.alrolin.fast.nowvpn.helper.inflate
import ae.alrolin.fast.nowvpn.helper.showNotice
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.FBConfig

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.requests.CancellableRequest as Request
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.activity_list_country.*
import kotlinx.android.synthetic.main.item_country.view.*

import java.lang.ref.WeakReference

class ListCountryActivity : BaseActivity() {
    var listCountry: List<Country> = emptyList()
    private var failedLoadAdCount = 0
    /**
     * When true, the adapter puts an extra first row that returns the code "vpnbook", and every
     * country moves down one position.
     */
    private var isHasVpnBook = false

    /**
     * Holds the pending API call so that a new load or onDestroy can cancel it.
     */
    private var requestCountry: Request? = null

    var self: WeakReference<ListCountryActivity> = WeakReference(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_country)
        title = "List Country"
        toolbar.title = "List Country"
        toolbar.setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = Adapter()

        // The loading animation is removed on every outcome. On success the list is read from the
        // database, not from the API result, so the cached path and the freshly loaded path end
        // the same way.
        getListCountry({
            if (self.get() == null) {
                removeLoading()
                return@getListCountry
            }
            if (it) {
                self.get()?.listCountry = VPNDB.getInstance().vpnDao().getListCountry()
                self.get()?.recyclerView?.adapter?.notifyDataSetChanged()
            } else {
                showNotice(this, "Can't load list country, please try later.")
            }
            removeLoading()
        })

        loadAds()
    }

    private fun loadAds() {
        // A banner is added only when the area is empty, so a second call never stacks another
        // AdView.
        if (adsArea.childCount == 0) {
            val adView = AdView(this)
            adView.adSize = AdSize.BANNER
            adView.adUnitId = Config.bannerId
            val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            adView.layoutParams = layoutParams
            adsArea.addView(adView)
            adView.loadAd(adRequestBuild())
            adView.adListener = adsBannerListener
        }
    }

    private fun removeLoading() {
        animation?.visibility = View.GONE
        animation?.cancelAnimation()
        animation?.let { rootView?.removeView(it) }
    }

    // Serves the cached list when it was refreshed less than 15 minutes ago, otherwise reloads it from the API
    private fun getListCountry(listener: ((Boolean) -> Unit)? = null) {
        // Any earlier request is cancelled first, so only one load is in flight at a time.
        requestCountry?.cancel()
        var config = VPNDB.getInstance().vpnDao().getFBConfig()
        // A missing config counts as time 0, which makes the age very large and forces a reload.
        if (System.currentTimeMillis() - (config?.lastUpdateCountry ?: 0) < HomeActivity.minute15) {
            listener?.invoke(true)
            return
        }

        requestCountry = ApiService.shared().loadCountries {
            // If the activity was destroyed in the meantime, the listener is not called at all.
            if (self.get() == null) {
                return@loadCountries
            }
            if (it == null) {
                listener?.invoke(false)
            } else {
                // Replaces the stored countries as a whole, then stamps lastUpdateCountry so that
                // calls in the next 15 minutes skip the network; a config row is created if none
                // existed.
                VPNDB.getInstance().vpnDao().deleteAllCountry()
                VPNDB.getInstance().vpnDao().addCountry(it)

                if (config == null) {
                    config = FBConfig()
                }
                config?.lastUpdateCountry = System.currentTimeMillis()
                config?.let { x -> VPNDB.getInstance().vpnDao().updateFBConfig(x) }
                listener?.invoke(true)
            }
        }
    }

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
            parent.inflate(
                R.layout.item_country
            )
        )

        /**
         * An empty list shows no rows, not even the vpnbook row. For example, 3 countries with
         * isHasVpnBook give 4 rows, and position 2 maps to listCountry[1].
         */
        override fun getItemCount(): Int = if (listCountry.isEmpty()) {
            0
        } else {
            listCountry.count() + if (isHasVpnBook) 1 else 0
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            if (listCountry.isEmpty()) {
                return
            }
            // Holders without the flag view are left unbound.
            holder.itemView.iv_country ?: return
            if (isHasVpnBook && position == 0) {
                holder.itemView.setOnClickListener {
                    val data = Intent()
                    data.putExtra("code", "vpnbook")
                    setResult(Activity.RESULT_OK, data)
                    finish()

                }
                return
            }
            holder.itemView.setOnClickListener {
                val data = Intent()
                data.putExtra("code", listCountry[position - if (isHasVpnBook) 1 else 0].code.toUpperCase())
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            // Clears any flag left in a recycled holder before Glide fills it. The code is
            // uppercased for the result and lowercased for the asset name.
            holder.itemView.iv_country?.setImageResource(0)
            Glide.with(this@ListCountryActivity)
                .load(String.format(imageCountryFile, listCountry[position - if (isHasVpnBook) 1 else 0].code.toLowerCase()))
                .into(holder.itemView.iv_country)
            holder.itemView.tv_country?.isAllCaps = true
            holder.itemView.tv_country?.text = listCountry[position - if (isHasVpnBook) 1 else 0].name
        }
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onDestroy() {
        requestCountry?.cancel()
        /**
         * Clearing self makes any callback that arrives after destruction return early.
         */
        self.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Asset path template filled with the lowercase country code; for example, "us" gives
         * flags/us.png inside the app's assets.
         */
        const val imageCountryFile: String = "file:///android_asset/flags/%s.png"
    }
}
