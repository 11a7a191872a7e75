/*
 * Lists the launcher apps that hold the INTERNET permission and lets the user mark which ones go
 * on the VPN disallow list. LoadApps runs on a worker thread and reads the stored disallow entries
 * and the app list. It then fills mPackages, the full set, and mFilteredData, the rows the
 * RecyclerView shows. The search box runs ItemFilter over mPackages and replaces mFilteredData
 * with the matches. Tapping a row's checkbox toggles that package in listAppDisallow, matched by
 * package name, and the list is written back to the database in onDestroy.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.helper.LogUtils
import ae.alrolin.fast.nowvpn.helper.getColor as getResColor
import ae.alrolin.fast.nowvpn.helper.inflate
import ae.alrolin.fast.nowvpn.model.AppPackage

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Filter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_list_country.*

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

class DisallowAppActivity : AppCompatActivity() {
    private lateinit var mPm: PackageManager
    /**
     * Weak handle to this activity, cleared in onDestroy before super.onDestroy runs.
     */
    var self: WeakReference<DisallowAppActivity> = WeakReference(this)


    /**
     * The full loaded app list. ItemFilter always searches this list rather than mFilteredData, so
     * an empty query brings back every app.
     */
    private val mPackages = ArrayList<AppPackage>()
    private val mFilter = ItemFilter()
    /**
     * Rows the adapter shows, indexed by adapter position. It is replaced wholesale on load and on
     * each filter result.
     */
    val mFilteredData = ArrayList<AppPackage>()

    /**
     * Packages marked as disallowed, compared by packageName rather than by object identity.
     * LoadApps.doInBackground replaces it with the stored list on a worker thread.
     */
    var listAppDisallow: MutableList<AppPackage> = mutableListOf<AppPackage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_country)
        mPm = packageManager

        setSupportActionBar(findViewById(R.id.toolbar))
        this.title = "Disallow Apps"
        findViewById<Toolbar>(R.id.toolbar).title = "Disallow Apps"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(getResColor(R.color.white))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_white_24dp)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        // The adapter is attached before loading, while it reports zero rows; LoadApps fills the
        // lists and then triggers a refresh.
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = Adapter()
        LoadApps().execute()


    }


    override fun onDestroy() {
        // The stored disallow list is wiped and rewritten from listAppDisallow when the screen is
        // destroyed, so taps made here are persisted only at that point, and an empty list clears
        // every stored entry. Until the apps are loaded, nothing can be tapped and listAppDisallow
        // may not hold the stored entries yet, so nothing is written.
        if (mPackages.isNotEmpty()) {
            VPNDB.getInstance().vpnDao().removeAllDisallow()
            VPNDB.getInstance().vpnDao().insertListAppDisallow(listAppDisallow)
        }
        self.clear()
        super.onDestroy()
    }

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        /**
         * Uses the loading row while mPackages is empty and the app row otherwise.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            if (mPackages.isEmpty())
                Holder(parent.inflate(R.layout.item_loading))
            else
                Holder(parent.inflate(R.layout.item_app_package))

        override fun getItemCount(): Int {
            return if (mPackages.isEmpty()) {
                0
            } else {
                mFilteredData.size
            }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val itemView = holder.itemView
            // A holder built from the loading layout has no iv_country view, so binding stops here
            // before it indexes mFilteredData.
            if (itemView.findViewById<CircleImageView>(R.id.iv_country) == null) {
                return
            }
            val ap = mFilteredData[position]


            holder.itemView.findViewById<CircleImageView>(R.id.iv_country)?.apply {
                setImageResource(0)
                setImageDrawable(mPm.getApplicationIcon(ap.packageName))
            }

            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_country)?.apply {
                text = ap.appName
            }

            holder.itemView.findViewById<AppCompatImageView>(R.id.ivCheckbox)?.apply {
                // Toggles the app. If no entry has this package name, the app is added; otherwise
                // every entry with that name is removed, which also drops any duplicates. Example:
                // list [a, b], tap b gives [a], tap b again gives [a, b]. notifyItemChanged then
                // rebinds the row so its icon updates.
                setOnClickListener { _ ->
                    if (listAppDisallow.indexOfFirst { it.packageName == mFilteredData[position].packageName } < 0) { //add new app
                        LogUtils.d("src/ui/java/ae/alrolin/fast/nowvpn", "adding to allowed apps" + packageName)
                        listAppDisallow.add(mFilteredData[position])

                    } else {//remove old app
                        LogUtils.d("src/ui/java/ae/alrolin/fast/nowvpn", "removing from allowed apps" + packageName)
                        listAppDisallow.removeAll { it.packageName == mFilteredData[position].packageName }

                    }
                    notifyItemChanged(position)
                }
            }

            holder.itemView.findViewById<AppCompatImageView>(R.id.ivCheckbox)?.apply {
                // Shows the ban icon when at least one entry matches the package name, and the
                // empty circle otherwise. It reads listAppDisallow afresh on every bind.
                val selections =
                    listAppDisallow.count { it.packageName == mFilteredData[position].packageName }
                setImageResource(if (selections > 0) R.drawable.ic_ban else R.drawable.ic_circle)
            }

        }

    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.allowed_apps, menu)
        val item = menu.findItem(R.id.app_search_widget)
        /**
         * The action view is cast to the AppCompat SearchView; search_src_text is its inner text
         * field, which is tinted white here.
         */
        val searchView = item.actionView as androidx.appcompat.widget.SearchView
        val searchText = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        searchText?.setTextColor(getResColor(R.color.white))
        searchView.setOnQueryTextListener(object :
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                mFilter.filter(query)
                return true
            }

            // Both submitting and each text change run the filter, so the list narrows as the user
            // types.
            override fun onQueryTextChange(newText: String): Boolean {
                mFilter.filter(newText)
                return true
            }

        })
        /**
         * Closing the search reruns the filter with an empty query, which every name contains, so
         * all apps return. Returning false leaves the SearchView's default close handling in
         * place.
         */
        searchView.setOnCloseListener {
            mFilter.filter("")
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    @SuppressLint("StaticFieldLeak")
    inner class LoadApps : AsyncTask<Void, Void, List<AppPackage>>() {
        override fun doInBackground(vararg params: Void?): List<AppPackage> {
            // The stored entries are loaded before the app scan, so the checkbox state reflects
            // saved choices once rows appear.
            listAppDisallow = VPNDB.getInstance().vpnDao().getListAppDisallow().toMutableList()
            return getListApps()
        }

        override fun onPostExecute(result: List<AppPackage>) {
            // The loading animation from the layout is stopped and removed from the view
            // hierarchy.
            animation?.cancelAnimation()
            animation?.let { rootView?.removeView(it) }

            mPackages.clear()
            mPackages.addAll(result)

            mFilteredData.clear()
            mFilteredData.addAll(result)

            // Both lists hold the same sorted result, so every app shows until a query is entered.
            // The adapter refresh is posted with a 200 ms delay.
            recyclerView?.postDelayed({
                recyclerView?.adapter?.notifyDataSetChanged()
            }, 200)

            super.onPostExecute(result)
        }

        private fun getListApps(): List<AppPackage> {
            val pm: PackageManager = this@DisallowAppActivity.packageManager
            // ACTION_MAIN with CATEGORY_LAUNCHER finds only apps that have a launcher activity.
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val pkgAppsList: List<ResolveInfo> = pm.queryIntentActivities(mainIntent, 0)
            val appList = arrayListOf<AppPackage>()
            for (info in pkgAppsList) {
                // Any exception while reading one app's details skips that app silently and the
                // loop goes on.
                try {
                    val packageName = info.activityInfo.packageName
                    val appInfo: ApplicationInfo =
                        pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)

                    // Apps not granted INTERNET are skipped, so only apps that can use the network
                    // are listed.
                    if (mPm.checkPermission(
                            Manifest.permission.INTERNET,
                            appInfo.packageName
                        ) != PackageManager.PERMISSION_GRANTED
                    )
                        continue

                    val name = pm.getApplicationLabel(appInfo) as String
                    val icon = appInfo.icon

                    // An app with several launcher activities is returned once per activity; this
                    // check keeps the first, so each package appears once.
                    if (appList.none { packageName == it.packageName })
                        appList.add(
                            AppPackage(
                                packageName, name,
                                icon
                            )
                        )
                    LogUtils.i("Check", "package = <$packageName> name = <$name>")
                } catch (e: Exception) {

                }
            }
            // Sorts by label with String's case-sensitive order, so for example "Zoom" sorts
            // before "alarm".
            if (appList.size > 1)
                appList.sortBy { it.appName }
            return appList
        }
    }

    inner class ItemFilter : Filter() {
        override fun performFiltering(cs: CharSequence): FilterResults {
            // Matches case-insensitively as a substring of either the package name or the label,
            // using the default locale on both sides. Example: query "Map" becomes "map" and
            // matches package "com.example.maps" or label "Maps".
            val query = cs.toString().lowercase(Locale.getDefault())

            val result = FilterResults()
            val newList = mPackages.filter {
                it.packageName.lowercase(Locale.getDefault()).contains(query)
                        || it.appName.lowercase(Locale.getDefault()).contains(query)
            }
            result.values = newList
            result.count = newList.size
            return result
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // mFilteredData is replaced on the UI thread, then the whole list is rebound, because
            // any row may have changed.
            runOnUiThread {
                mFilteredData.clear()
                mFilteredData.addAll(results.values as List<AppPackage>)
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
