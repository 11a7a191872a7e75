package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.model.AppPackage
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class DisallowAppTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /** Installs a package with the given label, permission and number of launcher activities. */
    private fun install(pkg: String, label: String, internet: Boolean, launchers: Int) {
        // Only INTERNET counts for the list; CAMERA is the permission for apps that must be left
        // out. Either way it is marked granted.
        val pm = shadowOf(host.app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            requestedPermissions = arrayOf(if (internet) Manifest.permission.INTERNET else Manifest.permission.CAMERA)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        // Each listed app's icon is loaded, so every installed package gets one.
        pm.setApplicationIcon(pkg, ColorDrawable(Color.GRAY))
        // Zero launchers makes a package not launchable; two launchers check that an app is listed
        // once, not once per activity.
        repeat(launchers) {
            val activity = ComponentName(pkg, "$pkg.Main$it")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun open(): ActivityController<DisallowAppActivity> {
        // The host would give every app an icon; Robolectric only has the ones set.
        shadowOf(host.app.packageManager).setApplicationIcon(host.app.packageName, ColorDrawable(Color.GRAY))
        val controller = Robolectric.buildActivity(DisallowAppActivity::class.java).setup()
        // The app list loads in the background; the 200 ms let the posted list update reach the
        // rows.
        host.waitFor("app list") { controller.get().mFilteredData.isNotEmpty() }
        host.advance(200)
        return controller
    }

    private val DisallowAppActivity.rows: List<android.view.View>
        get() = findViewById<RecyclerView>(R.id.recyclerView).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun DisallowAppActivity.labels(): List<String> {
        // Time is advanced before reading so the latest adapter change is laid out.
        host.advance(50)
        return rows.map { it.findViewById<TextView>(R.id.tv_country).text.toString() }
    }

    private fun DisallowAppActivity.ticks(): Map<String, Int> {
        host.advance(50)
        return rows.associate {
            it.findViewById<TextView>(R.id.tv_country).text.toString() to
                shadowOf(it.findViewById<ImageView>(R.id.ivCheckbox).drawable).createdFromResId
        }
    }

    private fun DisallowAppActivity.tap(label: String) =
        rows.first { it.findViewById<TextView>(R.id.tv_country).text.toString() == label }
            .findViewById<ImageView>(R.id.ivCheckbox).performClick()

    /**
     * Camera lacks INTERNET and Sync has no launcher, so neither is listed; Maps has two launchers
     * and shows once.
     */
    private fun installApps() {
        install("com.example.navi", "Maps", internet = true, launchers = 2)
        install("org.video.call", "Zoom", internet = true, launchers = 1)
        install("net.clock", "alarm", internet = true, launchers = 1)
        install("com.example.camera", "Camera", internet = false, launchers = 1)
        install("com.example.sync", "Sync", internet = true, launchers = 0)
    }

    // The app itself is launchable and holds INTERNET too.
    private val all = listOf("Maps", "Now VPN", "Zoom", "alarm")

    @Test
    fun listsLaunchableInternetAppsOnceByLabel() {
        installApps()
        assertEquals(all, open().get().labels())
    }

    @Test
    fun searchFiltersByLabelOrPackageAndClosingShowsAll() {
        installApps()
        val activity = open().get()
        val item = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_search_widget)
        item.expandActionView()
        val search = item.actionView as SearchView
        // "mAP" matches the label "Maps" regardless of case; "CLOCK" below matches only the
        // package name net.clock.
        search.setQuery("mAP", false)
        host.waitFor("label match") { activity.labels() == listOf("Maps") }
        search.setQuery("CLOCK", false)
        host.waitFor("package match") { activity.labels() == listOf("alarm") }
        item.collapseActionView()
        host.waitFor("all apps") { activity.labels() == all }
    }

    @Test
    fun tickedAppsAreSavedOnCloseAndShownTickedOnReopen() {
        installApps()
        val controller = open()
        val activity = controller.get()
        assertEquals(all.associateWith { R.drawable.ic_circle }, activity.ticks())
        activity.tap("Maps")
        activity.tap("Zoom")
        assertEquals(R.drawable.ic_ban, activity.ticks()["Zoom"])
        // A second tap on the same row clears its tick.
        activity.tap("Zoom")
        val ticked = all.associateWith { if (it == "Maps") R.drawable.ic_ban else R.drawable.ic_circle }
        assertEquals(ticked, activity.ticks())

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // Only the ticked app's package is stored once the screen is destroyed.
        assertEquals(listOf("com.example.navi"), VPNDB.getInstance().vpnDao().getListAppDisallow().map { it.packageName })
        assertEquals(ticked, open().get().ticks())
    }

    @Test
    fun closingBeforeTheAppsAreLoadedKeepsTheStoredSelections() {
        VPNDB.getInstance().vpnDao().insertListAppDisallow(listOf(AppPackage("com.example.navi", "Maps", 0)))
        // The app load stays queued: the screen closes before it reads anything.
        ShadowPausedAsyncTask.overrideExecutor { }
        // Closing while nothing has loaded must not overwrite the stored row with an empty
        // selection.
        Robolectric.buildActivity(DisallowAppActivity::class.java).setup().pause().stop().destroy()
        assertEquals(listOf("com.example.navi"), VPNDB.getInstance().vpnDao().getListAppDisallow().map { it.packageName })
    }
}
