package nl.dorridex.deckhand.monitor.onbar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** A built-in kiosk "site": serves bar <page>.js inside a shared shell on the
 *  ORIGIN host, backed by a local feed or, for pages without one, forwarded to
 *  the paired Mac. */
class LocalSite(private val ctx: Context, private val page: String, private val title: String) {

    /**
     * Intervals are in milliseconds. For example, 600_000 is 10 minutes and 3_600_000 is one hour.
     */
    private val feed: Feed? = when (page) {
        "news"    -> Feed(600_000) { Feeds.news(it) }
        "weather" -> Feed(900_000) { Feeds.weather(it) }
        "sky"     -> Feed(60_000)  { Feeds.sky(it) }
        "flights" -> Feed(10_000)  { Feeds.flights(it) }
        "verse"   -> Feed(3_600_000) { Feeds.verseFor(it) }
        "crypto"  -> Feed(120_000) { Feeds.crypto(it) }
        "tide"    -> Feed(600_000) { TideFeed.tide(it) }
        "earth"   -> Feed(60_000)  { EarthFeed.earth(it) }
        "teletekst" -> Feed(60_000) { TeletekstFeed.teletekst(it) }
        "status"  -> Feed(60_000)  { StatusFeed.statusFeed(it) }
        else      -> null  // unknown page → try the Mac
    }

    private val tileDir = File(ctx.cacheDir, "tiles-v3").apply { mkdirs() }
    /** Caps concurrent uncached tile fetches. */
    private val tileSlots = Semaphore(4)

    @Volatile private var config: BarConfig? = null
    /** Base URL of the paired Mac; null while unpaired. */
    @Volatile var macBase: String? = null
    /** In-memory config override as (stored raw it was made against, override raw).
     *  `cfg()` only applies it while the stored config is still that same raw, so a
     *  change to the stored config drops it. Cleared via [reloadConfig]. null = stored config. */
    @Volatile var liveConfig: Pair<String, String>? = null
    private var shellCache: String? = null

    /** Drops the cached config so the next cfg() call rebuilds it from whatever
     *  liveConfig (or the stored config) now says. */
    fun reloadConfig() {
        config = null
    }

    private fun cfg(): BarConfig {
        val defaultRaw = BarConfig.stored(ctx)
        val overridden = liveConfig
        // The override is used only while the stored config still equals the raw it was built
        // against. Once the stored config changes, the stored raw wins again.
        val effectiveRaw = if (overridden != null && overridden.first == defaultRaw) {
            overridden.second
        } else {
            defaultRaw
        }
        val c = config
        // The cached BarConfig is reused only while its raw matches the effective raw, so a
        // changed raw forces a rebuild even without reloadConfig.
        if (c != null && c.raw == effectiveRaw) return c
        return BarConfig.load(ctx, page, effectiveRaw).also { config = it }
    }

    fun handle(uri: Uri, method: String = "GET"): WebResourceResponse {
        // Empty segments are dropped, so "/news/" and "/news" both give ["news"].
        val parts = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
        return try {
            when {
                // The shell is matched before the feed check, so pages without a feed still get
                // their shell locally. Only their other paths are forwarded.
                parts == listOf(page) -> text(shell(), "text/html")
                feed == null -> forward(parts, uri.encodedQuery, method)
                parts == listOf(page, "data.json") -> {
                    val c = cfg()
                    // verse depends on its current reference as well as the config,
                    // so the cache key carries it.
                    val key = if (page == "verse") Feeds.verseReference() + c.raw else c.raw
                    text(feed.get(c, key).toString(), "application/json")
                }
                page == "flights" && parts.size == 5 && parts[1] == "tile" ->
                    tile(parts[2].toIntOrNull(), parts[3].toIntOrNull(),
                         parts[4].removeSuffix(".png").toIntOrNull())
                else -> notFound()
            }
        } catch (e: Exception) {
            // Any failure while handling, including a feed or asset error, is logged and answered
            // as 404.
            Log.w("DeckhandMonitor", "local ${uri.path} failed", e)
            notFound()
        }
    }

    /** Same-origin forward of an allowlisted request to the paired Mac. Bodies are
     *  buffered in memory, refusing anything over MAX_FORWARD_BYTES. */
    private fun forward(parts: List<String>, query: String?, method: String): WebResourceResponse {
        // Only these Mac endpoints are forwarded; ids and arguments are checked by pattern.
        val ok = (method == "GET" && parts == listOf(page, "data.json") && page != "monitor") ||
            (method == "GET" && page == "monitor" && parts == listOf("monitor", "stats.json")) ||
            (method == "GET" && page == "music" && parts == listOf("music", "art.jpg")) ||
            (method == "POST" && page == "music" && parts.size == 3 &&
                parts[1] == "cmd" && parts[2] in setOf("play", "next", "previous")) ||
            (method == "POST" && page == "tasks" && parts.size == 3 && parts[1] == "done" &&
                parts[2].matches(Regex("^[0-9a-fA-F-]{36}$"))) ||
            (method == "POST" && page == "climate" && parts.size == 4 && parts[1] == "heat" &&
                parts[2].matches(Regex("^[0-9]{2}(\\.5)?$")) &&
                parts[3] in setOf("30", "60", "120", "240", "next")) ||
            (method == "POST" && page == "climate" && parts == listOf("climate", "schedule")) ||
            (method == "POST" && page == "teams" && parts.size == 3 && parts[1] == "join" &&
                parts[2].matches(Regex("^[0-9a-f]{16}$"))) ||
            (method == "POST" && page == "teams" && parts.size == 4 && parts[1] == "call" &&
                parts[2].matches(Regex("^[0-7]$")) && parts[3] in setOf("audio", "video", "chat"))
        if (!ok) return notFound()
        val base = macBase ?: return status(503, "Service Unavailable")
        // The query is appended in its already-encoded form.
        val target = base + "/" + parts.joinToString("/") + if (query.isNullOrEmpty()) "" else "?$query"
        return try {
            val c = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 6000
                requestMethod = method
                setRequestProperty("User-Agent", USER_AGENT)
                // Shared key, sent once the bar has one.
                MacLink.key(ctx)?.let { k -> setRequestProperty("X-Deckhand-Key", k) }
                if (method == "POST") {
                    setRequestProperty("X-Deckhand", "action")
                    doOutput = true
                    // POSTs carry an empty body, so the content length is fixed at 0 and the
                    // output stream is closed right away.
                    setFixedLengthStreamingMode(0)
                    outputStream.close()
                }
            }
            val code = c.responseCode
            // errorStream can be null, and in that case the body falls back to an empty array.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val body = stream?.use { ins ->
                val buf = ByteArrayOutputStream()
                val chunk = ByteArray(16_384)
                while (true) {
                    val n = ins.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                    // The limit is checked after each write, so the buffer can pass
                    // MAX_FORWARD_BYTES by up to one 16 KiB chunk before the response becomes a
                    // 502. Returning here also closes the stream through use.
                    if (buf.size() > MAX_FORWARD_BYTES) {
                        c.disconnect()
                        return status(502, "Bad Gateway")
                    }
                }
                buf.toByteArray()
            } ?: ByteArray(0)
            // Parameters are dropped from the content type, so "application/json; charset=utf-8"
            // becomes "application/json".
            val type = (c.contentType ?: "application/octet-stream").substringBefore(';').trim()
            c.disconnect()
            WebResourceResponse(type, "utf-8", code, if (code in 200..299) "OK" else "Error",
                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(body))
        } catch (e: Exception) {
            status(502, "Bad Gateway")
        }
    }

    private fun status(code: Int, reason: String) = WebResourceResponse(
        "text/plain", "utf-8", code, reason, mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(ByteArray(0)))

    private fun shell(): String {
        shellCache?.let { return it }
        // Only the shell.html branch gets the TITLE, WAIT and JS substitutions.
        val s = if (page == "monitor") asset("monitor.html") else asset("shell.html")
            .replace("{{TITLE}}", title)
            .replace("{{WAIT}}", if (feed != null) "Loading…" else "Waiting for the Mac…")
            .replace("\n{{JS}}\n", "\n" + asset("$page.js") + "\n")
        shellCache = s
        return s
    }

    /**
     * Stripping the trailing newline keeps the "\n{{JS}}\n" replacement from adding a blank line
     * around the script.
     */
    private fun asset(n: String) = ctx.assets.open(n).bufferedReader().use { it.readText() }.removeSuffix("\n")

    private fun text(body: String, type: String) = WebResourceResponse(
        type, "utf-8", 200, "OK", mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(body.toByteArray()))

    private fun notFound() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    private fun png(b: ByteArray) = WebResourceResponse(
        "image/png", null, 200, "OK", mapOf("Cache-Control" to "max-age=86400"),
        ByteArrayInputStream(b))

    /** Map tiles: fetched from the OpenStreetMap tile server, toned down and cached
     *  on device. A stale cached tile is served when no fetch slot frees up or the
     *  live fetch fails. */
    private fun tile(z: Int?, x: Int?, y: Int?): WebResourceResponse {
        // At zoom z each axis has 2^z tiles. For example, z=3 allows x and y from 0 to 7.
        if (z == null || x == null || y == null || z !in 2..17 || x < 0 || y < 0 ||
            x >= (1 shl z) || y >= (1 shl z)) return notFound()
        val f = File(tileDir, "$z-$x-$y.png")
        var stale: ByteArray? = null
        if (f.exists() && f.length() > 0) {
            val b = f.readBytes()
            if (System.currentTimeMillis() - f.lastModified() < TILE_MAX_AGE_MS) return png(b)
            stale = b
        }
        // This waits up to 2 s for one of the 4 slots. On timeout, a stale tile is served if one
        // exists, otherwise 404.
        if (!tileSlots.tryAcquire(2, TimeUnit.SECONDS)) {
            return stale?.let { png(it) } ?: notFound()
        }
        try {
            val raw = httpGet(cfg().string("tiles", "https://tile.openstreetmap.org") + "/$z/$x/$y.png", 8000)
                ?: return stale?.let { png(it) } ?: notFound()
            val toned = tone(raw) ?: return stale?.let { png(it) } ?: notFound()
            // Rewriting the file also resets lastModified, which restarts the 30-day freshness
            // window.
            f.writeBytes(toned)
            return png(toned)
        } finally {
            tileSlots.release()
        }
    }

    /** Slightly desaturates the tile bitmap and darkens it by a flat offset. */
    private fun tone(pngBytes: ByteArray): ByteArray? {
        val src = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.size) ?: return null
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val m = ColorMatrix().apply {
            setSaturation(0.80f)
            // The offset is on the 0–255 channel scale, so -20.4 darkens each colour channel by 8%
            // of full range. Alpha is left unchanged.
            postConcat(ColorMatrix(floatArrayOf(
                1f, 0f, 0f, 0f, -20.4f,
                0f, 1f, 0f, 0f, -20.4f,
                0f, 0f, 1f, 0f, -20.4f,
                0f, 0f, 0f, 1f, 0f)))
        }
        Canvas(out).drawBitmap(src, 0f, 0f,
            Paint().apply { colorFilter = ColorMatrixColorFilter(m) })
        // src is recycled only after drawing has finished, because the canvas reads from it.
        src.recycle()
        return ByteArrayOutputStream().let { bos ->
            out.compress(Bitmap.CompressFormat.PNG, 100, bos)
            out.recycle()
            bos.toByteArray()
        }
    }

    companion object {
        /** Max buffered bytes for a forwarded response. */
        private const val MAX_FORWARD_BYTES = 2_000_000
        /** A cached tile counts as fresh for 30 days; after that it is only served
         *  as a fallback. */
        private const val TILE_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

        /** The host this site is served on. */
        const val HOST = "deckhand.invalid"
        /** The bar's local origin. */
        const val ORIGIN = "https://" + HOST
    }
}
