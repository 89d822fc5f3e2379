/*
 * Shows the build's page in a full-screen WebView. Before building the LocalSite, it stores the
 * Mac pairing and bar config from the launch intent, so the site and its Mac base read the new
 * values. Requests to LocalSite.HOST are answered by that site, and all other requests return null
 * so the WebView loads them itself.
 */
package nl.dorridex.deckhand.monitor

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import nl.dorridex.deckhand.monitor.onbar.BarConfig
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import nl.dorridex.deckhand.monitor.onbar.MacLink

/** Shows the flavour's page; extras `mac` and `key` pair the Mac, `config` is the bar config. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key extra may be absent, and is then stored as null.
        intent.getStringExtra("mac")?.let { MacLink.pair(this, it, intent.getStringExtra("key")) }
        intent.getStringExtra("config")?.let { BarConfig.store(this, it) }
        val site = LocalSite(this, BuildConfig.PAGE, BuildConfig.TITLE)
        site.macBase = MacLink.base(this)
        val web = WebView(this)
        // The served pages need JavaScript.
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                if (request.url.host == LocalSite.HOST) site.handle(request.url, request.method) else null
        }
        setContentView(web)
        web.loadUrl(LocalSite.ORIGIN + "/" + BuildConfig.PAGE)
    }
}
