/*
 * Drives MainActivity under Robolectric with an intent that pairs it with a keyed StandIn server
 * and stores an empty config. The test then calls the WebView's client directly to check what the
 * page's requests get.
 */
package nl.dorridex.deckhand.monitor

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * The proxy answers getMethod with the method and every other call with the parsed URL; the client
 * shown calls only getMethod and getUrl.
 */
fun request(url: String, method: String = "GET") = Proxy.newProxyInstance(StandIn::class.java.classLoader,
    arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getMethod") method else Uri.parse(url) } as WebResourceRequest

/**
 * Reads the response stream to its end.
 */
fun WebResourceResponse.body() = String(data.readBytes())

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // This StandIn answers 403 to requests without the X-Deckhand-Key header, so getting the
    // Standup data shows the key reaches the Mac.
    @Test fun startsTheTeamsPageAndReachesTheMac() = StandIn("k3y").use { mac ->
        mac.serve("/teams/data.json", """{"meetings":[{"id":"00ff","title":"Standup"}],"contacts":[]}""")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("mac", mac.base).putExtra("key", "k3y").putExtra("config", "{}")
        val web = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The test build's page is teams, loaded from the local origin.
        assertEquals(LocalSite.ORIGIN + "/teams", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        fun get(path: String, method: String = "GET") = client.shouldInterceptRequest(web, request(LocalSite.ORIGIN + path, method))!!
        val shell = get("/teams").body()
        assertTrue(shell.contains("<title>Teams</title>") && shell.contains("post('join/"))
        assertTrue(get("/teams/data.json").body().contains("Standup"))
        assertEquals(200, get("/teams/join/0123456789abcdef", "POST").statusCode)
        assertEquals(200, get("/teams/call/0/video", "POST").statusCode)
        // Both POSTs reached the Mac in order, with their paths unchanged.
        assertEquals(listOf("/teams/join/0123456789abcdef", "/teams/call/0/video"), mac.posts)
        // Hosts other than LocalSite.HOST get null, which leaves the WebView to load them itself.
        assertEquals(null, client.shouldInterceptRequest(web, request("https://example.org/teams")))
    }
}
