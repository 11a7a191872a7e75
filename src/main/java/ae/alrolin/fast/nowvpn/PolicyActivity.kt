/*
 * Shows the privacy policy web page in a WebView under a toolbar whose close icon finishes the
 * activity.
 */
package ae.alrolin.fast.nowvpn

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_policy.*

class PolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        title = "Privacy Policy"
        toolbar.title = "Privacy Policy"
        toolbar.setTitleTextColor(ae.alrolin.fast.nowvpn.helper.getColor(R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // JavaScript is enabled before loading so that the page's scripts can run.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl("https://app.example/policy.html")
    }
}
