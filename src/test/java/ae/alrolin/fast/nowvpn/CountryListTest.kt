package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.api.ApiService
import ae.alrolin.fast.nowvpn.database.VPNDB
import ae.alrolin.fast.nowvpn.model.Country
import ae.alrolin.fast.nowvpn.model.FBConfig
import android.content.Intent
import android.view.View.MeasureSpec
import com.google.gson.Gson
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

@RunWith(RobolectricTestRunner::class)
class CountryListTest {
    private val host = AppHost()
    private var homeController: ActivityController<HomeActivity>? = null
    private val dao get() = VPNDB.getInstance().vpnDao()

    @After
    fun tearDown() {
        // The home screen is destroyed before the host closes, so none of its work outlives the
        // test.
        homeController?.pause()?.stop()?.destroy()
        host.close()
    }

    private fun countries(vararg c: Country): String = Gson().toJson(c)

    private fun openList(intent: Intent? = null) = Robolectric.buildActivity(ListCountryActivity::class.java, intent).setup().get()

    /** The country names as the list's rows show them, top to bottom. */
    private fun shownNames(list: ListCountryActivity): List<String> {
        // Pending work is run first so the adapter holds the final data before the rows are built.
        host.pump()
        val rows = list.recyclerView
        // RecyclerView creates no child rows until it is measured and laid out; 1080x1920 gives
        // room for every row these tests use.
        rows.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        // Rows are read through their transformation method because the row shows the name
        // transformed (upper case here) while the text holds the stored name.
        return (0 until rows.childCount).map { rows.getChildAt(it).tv_country }
            .map { it.transformationMethod?.getTransformation(it.text, it)?.toString() ?: it.text.toString() }
    }

    /**
     * lastUpdateCountry is in epoch milliseconds: 14 minutes ago is now minus 840_000.
     */
    private fun storeCountryUpdate(minutesAgo: Long) =
        dao.updateFBConfig(FBConfig().apply { lastUpdateCountry = System.currentTimeMillis() - minutesAgo * 60_000 })

    @Test
    fun firstStartStoresTheFirebaseCountriesAndTheListShowsThemByScore() {
        host.file("fb/country.json", countries(Country("United States", "US", 1), Country("Germany", "DE", 5), Country("Japan", "JP", 9)))
        val before = System.currentTimeMillis()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { homeController = it }.get()
        // The countries are stored off the main thread, so the test polls the database.
        host.waitFor("stored countries") { dao.getListCountry().size == 3 }
        assertTrue(dao.getFBConfig()!!.lastUpdateCountry >= before)

        // With the Firebase file gone, the list can only show what the first start stored.
        File(host.data, "fb").deleteRecursively()
        home.btnSelectCountry.performClick()
        val list = openList(shadowOf(home).nextStartedActivityForResult.intent)
        // Highest score first: Japan 9, Germany 5, United States 1.
        assertEquals(listOf("JAPAN", "GERMANY", "UNITED STATES"), shownNames(list))
    }

    @Test
    fun countriesFallBackFromFirebaseToTheNextPlainServer() {
        host.file("bad/country04.json", "<html>maintenance</html>")
        host.file("srv/country04.json", countries(Country("Japan", "JP", 9)))
        // The failing server comes first, so the answer has to come from the fallback.
        HomeActivity.listServer = arrayListOf(host.backend.url("/bad"), host.backend.url("/srv"))
        HomeActivity.serverUrl = host.backend.url("/bad")

        var loaded: List<Country>? = null
        ApiService.shared().loadCountries { loaded = it }
        host.waitFor("countries") { loaded != null }
        assertEquals(listOf("JP"), loaded!!.map { it.code })
        assertFalse(HomeActivity.isUsingFirebase)
        // The server that gave a non-JSON answer is dropped from the list.
        assertEquals(listOf(host.backend.url("/srv")), HomeActivity.listServer)
    }

    @Test
    fun listShowsANoticeWhenNoServerGivesCountries() {
        val list = openList()
        // No file is served, so every server fails and the list screen shows the notice.
        host.waitFor("notice") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Can't load list country, please try later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(emptyList<String>(), shownNames(list))
    }

    @Test
    fun storedCountriesAreShownFor15MinutesThenReloaded() {
        host.file("fb/country.json", countries(Country("Japan", "JP", 9)))
        dao.addCountry(listOf(Country("Germany", "DE", 5)))
        // 14 minutes is inside the 15-minute window, so the stored Germany row is shown and
        // nothing is fetched.
        storeCountryUpdate(14)
        assertEquals(listOf("GERMANY"), shownNames(openList()))

        // 16 minutes is past the window, so opening the list fetches again and replaces the stored
        // rows.
        storeCountryUpdate(16)
        val before = System.currentTimeMillis()
        val list = openList()
        host.waitFor("reloaded countries") { dao.getListCountry().map { it.code } == listOf("JP") }
        assertEquals(listOf("JAPAN"), shownNames(list))
        assertTrue(dao.getFBConfig()!!.lastUpdateCountry >= before)
    }
}
