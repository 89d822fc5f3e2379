/*
 * Exercises LocalSite through handle, with loopback StandIn servers answering for the paired Mac
 * and the outside sources. Each site call also stores its config, so the page and its settings are
 * set together before any request. The tests cover page shells, forwarding to the Mac, each feed's
 * parsing, caching keyed on the config, the sky arithmetic, live config overrides, and tile toning
 * and caching.
 */
package nl.dorridex.deckhand.monitor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import nl.dorridex.deckhand.monitor.onbar.BarConfig
import nl.dorridex.deckhand.monitor.onbar.Feeds
import nl.dorridex.deckhand.monitor.onbar.LocalSite
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalSiteTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Storing overwrites the shared preference, so each call replaces any config an earlier test
     * stored.
     */
    private fun site(page: String, config: String = "{}") = LocalSite(ctx, page, page).also { BarConfig.store(ctx, config) }

    private fun LocalSite.get(path: String, method: String = "GET") = handle(Uri.parse(LocalSite.ORIGIN + path), method)

    @Test fun everyPageGetsItsShell() {
        for (p in "news weather sky flights verse crypto tide earth teletekst status music tasks climate teams monitor".split(" ")) {
            val r = site(p).get("/$p")
            // A body still holding {{ would mean a template placeholder was left unfilled.
            assertTrue(p, r.statusCode == 200 && !r.body().contains("{{"))
        }
    }

    @Test fun forwardRules() = StandIn().use { mac ->
        val s = site("music")
        // Forwarding answers 503 while no Mac base is set.
        assertEquals(503, s.get("/music/data.json").statusCode)
        s.macBase = mac.base
        // StandIn answers any POST with 200, so this 404 comes from LocalSite refusing the
        // command.
        assertEquals(404, s.get("/music/cmd/stop", "POST").statusCode)
        mac.serve("/music/data.json", "{}", "application/json; charset=utf-8")
        // The charset parameter is dropped from the forwarded content type.
        assertEquals("application/json", s.get("/music/data.json").mimeType)
        mac.serve("/music/art.jpg", ByteArray(2_100_000), "image/jpeg")
        // A 2,100,000-byte image from the Mac is refused with 502.
        assertEquals(502, s.get("/music/art.jpg").statusCode)
        s.macBase = "http://127.0.0.1:1"
        // Nothing listens on loopback port 1, so the failed connection gives 502.
        assertEquals(502, s.get("/music/data.json").statusCode)
    }

    @Test fun feedsBuildTheirDataFromTheirSources() = StandIn().use { src ->
        val cases = listOf(
            Triple("news", "<rss><item><title>A</title><pubDate>1</pubDate></item><item><title>B</title><pubDate>2</pubDate></item></rss>",
                """{"title":"B","time":"2"}]}"""),
            Triple("weather", """{"current":{"temperature_2m":4.5,"weather_code":3,"wind_speed_10m":12}}""", """{"temp":4.5,"code":3,"wind":12}"""),
            Triple("flights", """{"states":[["a","KL1 ","NL",0,0,4.8,52.3,900],["b","U2","GB",0,0,5,52,80]]}""", """{"call":"U2","lat":52,"lon":5,"alt":80}"""),
            Triple("verse", """{"text":"Amen\n"}""", """"text":"Amen"}"""),
            Triple("crypto", """{"btc":{"eur":9,"eur_24h_change":1},"eth":{"eur":3,"eur_24h_change":-2}}""", """{"id":"eth","price":3,"change":-2}"""),
            Triple("tide", """{"predictions":[{"t":"3:12","v":"1.2","type":"H"},{"t":"9:30","v":"0.1","type":"L"}]}""", """{"time":"9:30","level":0.1,"type":"L"}"""),
            Triple("earth", """{"features":[{"properties":{"mag":4,"place":"A","time":1}},{"properties":{"mag":2.6,"place":"B","time":2}}]}""", """{"mag":2.6,"place":"B","time":2}"""),
            Triple("teletekst", """{"content":"<b class=\"x\">NOS</b> &amp; 101\n&#65;&#x42;"}""", """{"lines":["NOS & 101","AB"]}"""),
            Triple("status", """{"status":{"description":"Ok"},"components":[{"name":"A","status":"up"},{"name":"B","status":"down","x":1}]}""",
                """"Ok","components":[{"name":"A","status":"up"},{"name":"B","status":"down"}]}"""))
        val config = JSONObject()
        for ((p, body) in cases) {
            // Each page's url setting points at its own path on the server. Query suffixes leave
            // that path unchanged, so only verse and teletekst add their suffix to the served
            // path. The server matches the encoded verse reference against the decoded path.
            config.put(p, JSONObject().put("url", "${src.base}/$p/"))
            src.serve("/$p/" + mapOf("verse" to Feeds.verseReference(), "teletekst" to "101")[p].orEmpty(), body)
        }
        // Each check matches one fragment of the served data.json, mostly its last entry.
        for ((p, _, out) in cases) assertTrue(p, site(p, config.toString()).get("/$p/data.json").body().contains(out))
    }

    /** The config for a status source [name] on this stand-in, which serves it. */
    private fun StandIn.status(name: String) = """{"status":{"url":"$base/$name"}}""".also { serve("/$name", """{"status":{"description":"$name"}}""") }

    private fun LocalSite.status() = get("/status/data.json").body()

    @Test fun feedsAreCachedPerConfigAndAFailedSourceIs404() = StandIn().use { src ->
        val s = site("status", src.status("Old"))
        // An absent components array gives an empty list.
        assertEquals("""{"status":"Old","components":[]}""", s.status())
        src.serve("/Old", """{"status":{"description":"New"}}""")
        // The source now answers New, but the unchanged config still gets the cached Old result.
        assertTrue(s.status().contains("Old"))
        BarConfig.store(ctx, src.status("New"))
        // Storing a different config changes the cache key and forces a new fetch.
        assertTrue(s.status().contains("New"))
        BarConfig.store(ctx, """{"status":{"url":"${src.base}/gone"}}""")
        // A source answering 404 makes the fetch throw, and the site answers 404.
        assertEquals(404, s.get("/status/data.json").statusCode)
    }

    @Test fun skyAtKnownInstants() {
        val amsterdam = BarConfig.load(ctx, "sky", "{}")
        val summer = Feeds.sky(amsterdam, 1_718_884_800_000L)  // 2024-06-20 12:00 UTC
        // At noon UTC near the June solstice the Sun is near its highest point, 90 − 52.37 + 23.44
        // ≈ 61.1 degrees. The result is a little lower because local noon at 4.90° E comes about
        // 20 minutes earlier.
        assertEquals(60.7, summer.getDouble("sunAlt"), 0.5)
        // 0.47 of a synodic month after new moon is close to full moon.
        assertEquals(0.47, summer.getDouble("moonPhase"), 0.02)
        val winter = Feeds.sky(amsterdam, 1_734_739_200_000L)  // 2024-12-21 00:00 UTC
        // At midnight near the December solstice the Sun is near its lowest point, 52.37 − 23.44 −
        // 90 ≈ −61.1 degrees.
        assertEquals(-60.9, winter.getDouble("sunAlt"), 0.5)
        assertEquals(0.67, winter.getDouble("moonPhase"), 0.02)
    }

    @Test fun liveConfigAppliesOnlyOverTheStoredRawItWasMadeAgainst() = StandIn().use { src ->
        val s = site("status", src.status("A"))
        // liveConfig pairs the stored raw it was made against with the raw to use in its place.
        s.liveConfig = src.status("A") to src.status("B")
        s.reloadConfig()
        assertTrue(s.status().contains("B"))
        BarConfig.store(ctx, src.status("C"))
        // Once the stored raw no longer equals the pair's first value, the stored config applies
        // again.
        assertTrue(s.status().contains("C"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun tilesAreTonedCachedAndKeptWhenTheSourceFails() {
        val png = ByteArrayOutputStream().also {
            // The PNG is a white 4×4 image, so any change to its red channel comes from the site.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val src = StandIn().apply { serve("/3/1/2.png", png, "image/png") }
        val s = site("flights", """{"flights":{"tiles":"${src.base}"}}""")
        // The source serves neither tile, and the site answers 404 for both.
        assertEquals(404, s.get("/flights/tile/3/8/2.png").statusCode)
        assertEquals(404, s.get("/flights/tile/1/0/0.png").statusCode)
        fun tile() = s.get("/flights/tile/3/1/2.png").data.readBytes()
        val tile = tile()
        // White's red channel of 255 comes back near 235, so served tiles are darkened.
        assertEquals(235.0, Color.red(BitmapFactory.decodeByteArray(tile, 0, tile.size).getPixel(0, 0)).toDouble(), 1.0)
        src.close()
        // With the source closed, the tile still comes from the cache file.
        assertArrayEquals(tile, tile())
        // Even with the cache file backdated, the failed refresh leaves the cached tile being
        // served.
        File(ctx.cacheDir, "tiles-v3/3-1-2.png").setLastModified(0)
        assertArrayEquals(tile, tile())
    }
}
