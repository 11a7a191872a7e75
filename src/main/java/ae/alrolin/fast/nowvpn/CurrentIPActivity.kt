/*
 * Shows the device's public IP by loading an external lookup page into the WebView of the reused
 * policy layout, under a toolbar whose close icon ends the activity.
 */
package ae.alrolin.fast.nowvpn

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_policy.*

class CurrentIPActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        title = "Your current IP"
        toolbar.title = "Your current IP"
        toolbar.setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // JavaScript is switched on before loadUrl, so the page's scripts can run while it loads.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("https://www.whatismyip.com/")
    }
}
