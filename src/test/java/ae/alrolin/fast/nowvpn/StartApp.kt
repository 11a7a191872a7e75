package ae.alrolin.fast.nowvpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlinx.android.synthetic.main.activity_home2.*
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start: launches the app's launcher activity under Robolectric, as Android would,
 * against the stand-in backend serving stubs/data, prints what the home screen shows and draws it
 * into target/home.png. Not a test: surefire does not pick up this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun start() {
        // overwrite = true lets a rerun replace the files the last run left in host.data. The
        // relative path resolves against the working directory, so run this from the project root.
        File("stubs/data").copyRecursively(host.data, overwrite = true)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.packageName)
        // The !! fails with a NullPointerException when no activity in the package answers the
        // MAIN/LAUNCHER intent.
        val component = host.app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        // asSubclass fails with a ClassCastException unless the launcher is a HomeActivity, whose
        // views the lines below read.
        val home = Robolectric.buildActivity(Class.forName(component.name).asSubclass(HomeActivity::class.java), launch).setup().get()
        host.waitFor("the current IP line") { home.tvIP.text.isNotEmpty() }
        println("Launched ${component.name}")
        println("Title: ${home.toolbar.title ?: ""} | menu: ${(0 until home.toolbar.menu.size()).joinToString { home.toolbar.menu.getItem(it).title }}")
        for (view in listOf(home.tvStatus, home.tvIP, home.btnSelectCountry as TextView)) println("${home.resources.getResourceEntryName(view.id)}: ${view.text}")
        val root = home.window.decorView
        // createBitmap throws if the decor view has zero width or height, that is, if it was never
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the stream throws
        // FileNotFoundException.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drew the home screen into target/home.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // This must be set before runClasses creates the Robolectric runner.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // A failed run exits with 1 and a successful one with 0.
            exitProcess(if (JUnitCore.runClasses(StartApp::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
