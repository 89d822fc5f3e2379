package nl.dorridex.deckhand.monitor.onbar

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** A local feed: the last result is served while its key is unchanged and younger than [intervalMs]. */
class Feed(private val intervalMs: Long, private val fetch: (BarConfig) -> JSONObject) {
    private var key: String? = null
    private var at = 0L
    private var data: JSONObject? = null

    @Synchronized fun get(c: BarConfig, key: String): JSONObject {
        val d = data
        if (d != null && key == this.key && System.currentTimeMillis() - at < intervalMs) return d
        return fetch(c).also { data = it; this.key = key; at = System.currentTimeMillis() }
    }
}

const val USER_AGENT = "Deckhand-bar/2.4 (+https://vendor.example/)"

/** The body of a 2xx answer, else null. */
fun httpGet(url: String, timeoutMs: Int): ByteArray? = try {
    (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = timeoutMs; readTimeout = timeoutMs
        setRequestProperty("User-Agent", USER_AGENT)
        if (responseCode in 200..299) inputStream.use { it.readBytes() } else null
    }
} catch (e: java.io.IOException) {
    null
}
