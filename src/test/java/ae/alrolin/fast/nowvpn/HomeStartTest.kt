package ae.alrolin.fast.nowvpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlinx.android.synthetic.main.activity_home2.*

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun launcherShowsConnectNowWithItsMenu() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Posted start-up work runs before the status text is read.
        host.pump()
        assertEquals("Connect now", home.tvStatus.text.toString())
        assertNotNull(home.toolbar.menu.findItem(R.id.action_ip))
        // Five items: IP, policy, rate, share and feedback.
        assertEquals(5, home.toolbar.menu.size())
    }
}
