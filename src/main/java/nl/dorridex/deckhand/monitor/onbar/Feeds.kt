/*
 * Builds the data.json object for each local page from an outside source. Each feed goes through
 * the private fetch, which uses the page's `url` setting in place of the built-in address and
 * appends the query or path suffix. It allows 8000 ms for connecting and for reading, and throws
 * IOException when there is no 2xx answer. The sky feed makes no request and works only from the
 * clock and the configured place. The lat, lon, json and list helpers at the end are shared by the
 * feeds.
 */
package nl.dorridex.deckhand.monitor.onbar

import android.net.Uri
import android.text.Html
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.IOException
import java.util.Calendar
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.*

/** The local feeds, each giving its page's data.json. */
object Feeds {
    // verseReference picks one by day of year modulo the list size, so the reference changes
    // daily: day 33 gives 33 % 5 = 3, which is Isaiah 40:31.
    private val verses = listOf("John 3:16", "Psalm 23:1", "Romans 8:28", "Isaiah 40:31", "Micah 6:8")

    fun news(c: BarConfig): JSONObject {
        val items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(fetch(c, "https://feeds.nos.nl/nosnieuwsalgemeen").inputStream()).getElementsByTagName("item")
        val out = JSONArray()
        // Only the first 10 items are kept, and a feed with fewer items gives fewer.
        for (i in 0 until minOf(10, items.length)) {
            // A missing tag yields null, and org.json's put with a null value leaves the key out.
            fun text(tag: String) = (items.item(i) as Element).getElementsByTagName(tag).item(0)?.textContent
            out.put(JSONObject().put("title", text("title")).put("time", text("pubDate")))
        }
        return JSONObject().put("items", out)
    }

    fun weather(c: BarConfig): JSONObject {
        // A `url` setting replaces only the base address; the query with the place and fields is
        // still appended.
        val now = json(fetch(c, "https://api.open-meteo.com/v1/forecast", "?latitude=" + c.lat() + "&longitude=" + c.lon() +
            "&current=temperature_2m,weather_code,wind_speed_10m"))
            .getJSONObject("current")
        return JSONObject().put("temp", now.get("temperature_2m")).put("code", now.get("weather_code"))
            .put("wind", now.get("wind_speed_10m"))
    }

    /** The sun's altitude in degrees and the moon's phase (0..1 since new moon) at [now]. */
    fun sky(c: BarConfig, now: Long = System.currentTimeMillis()): JSONObject {
        val r = PI / 180
        val d = (now - 946_728_000_000L) / 86_400_000.0  // days since J2000.0
        // The Sun's mean anomaly g, ecliptic longitude l and obliquity e, all in radians, give its
        // declination.
        val g = (357.529 + 0.98560028 * d) * r
        val l = (280.459 + 0.98564736 * d + 1.915 * sin(g) + 0.020 * sin(2 * g)) * r
        val e = (23.439 - 0.00000036 * d) * r
        val dec = asin(sin(e) * sin(l))
        // This is the local hour angle: sidereal time at the configured longitude minus the Sun's
        // right ascension.
        val hour = (280.46061837 + 360.98564736629 * d + c.lon()) * r - atan2(cos(e) * sin(l), cos(l))
        val lat = c.lat() * r
        // The altitude comes from latitude, declination and hour angle, converted back to degrees.
        val alt = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hour)) / r
        // Days since the new moon of 2000-01-06 18:14 UTC, in synodic months.
        val phase = ((now - 947_182_440_000L) / 86_400_000.0 / 29.530588853).mod(1.0)
        return JSONObject().put("sunAlt", alt).put("moonPhase", phase)
    }

    fun flights(c: BarConfig): JSONObject {
        val lat = c.lat()
        val lon = c.lon()
        // The box reaches 1 degree of latitude and 1.5 of longitude each way, so the default place
        // gives 51.37..53.37 by 3.40..6.40.
        val states = json(fetch(c, "https://opensky-network.org/api/states/all",
            "?lamin=${lat - 1}&lomin=${lon - 1.5}&lamax=${lat + 1}&lomax=${lon + 1.5}")).optJSONArray("states")
        val planes = JSONArray()
        for (i in 0 until (states?.length() ?: 0)) {
            val s = states!!.getJSONArray(i)
            // Each state row holds longitude at index 5 and latitude at index 6, and rows lacking
            // either are skipped.
            if (s.isNull(5) || s.isNull(6)) continue
            // The callsign is trimmed, so "KL1 " becomes "KL1"; a null altitude leaves out the alt
            // key.
            planes.put(JSONObject().put("call", s.optString(1).trim()).put("lat", s.getDouble(6))
                .put("lon", s.getDouble(5)).put("alt", s.opt(7)))
        }
        // The zoom setting is truncated, so 9.7 becomes 9.
        return JSONObject().put("lat", lat).put("lon", lon).put("zoom", c.double("zoom", 9.0).toInt())
            .put("planes", planes)
    }

    fun verseReference(): String = verses[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % verses.size]

    fun verseFor(c: BarConfig): JSONObject {
        val ref = verseReference()
        // The reference is URL-encoded and appended as a path segment.
        val v = json(fetch(c, "https://bible-api.com/", Uri.encode(ref)))
        return JSONObject().put("reference", ref).put("text", v.getString("text").trim())
    }

    fun crypto(c: BarConfig): JSONObject {
        val cur = c.string("currency", "eur")
        val prices = json(fetch(c, "https://api.coingecko.com/api/v3/simple/price",
            "?ids=bitcoin,ethereum&vs_currencies=$cur&include_24hr_change=true"))
        val coins = JSONArray()
        // Every coin in the answer is listed. The currency code, eur by default, is both the price
        // key and the prefix of the change key.
        for (id in prices.keys()) {
            val p = prices.getJSONObject(id)
            coins.put(JSONObject().put("id", id).put("price", p.get(cur)).put("change", p.opt(cur + "_24h_change")))
        }
        return JSONObject().put("coins", coins)
    }
}

object TideFeed {
    /**
     * Each predicted high or low becomes a time, a level and a type, and getDouble parses the
     * level string into a number. The station setting has a default.
     */
    fun tide(c: BarConfig): JSONObject = JSONObject().put("tides", list(json(fetch(c,
        "https://api.tidesandcurrents.noaa.gov/api/prod/datagetter", "?product=predictions&interval=hilo" +
            "&datum=MLLW&units=metric&time_zone=gmt&format=json&date=today&station=" + c.string("station", "8518750")))
        .optJSONArray("predictions")) { JSONObject().put("time", it.get("t")).put("level", it.getDouble("v")).put("type", it.get("type")) })
}

object EarthFeed {
    /**
     * Only the first 10 features are kept, each cut down to magnitude, place and time.
     */
    fun earth(c: BarConfig): JSONObject = JSONObject().put("quakes", list(json(fetch(c,
        "https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/2.5_day.geojson")).optJSONArray("features"), 10) {
        JSONObject(it.getJSONObject("properties"), arrayOf("mag", "place", "time"))
    })
}

object TeletekstFeed {
    fun teletekst(c: BarConfig): JSONObject {
        // The page setting, 101 by default, is appended to the base address.
        val content = json(fetch(c, "https://teletekst-data.nos.nl/json/", c.string("page", "101"))).getString("content")
        val tag = Regex("<[^>]*>")
        val entity = Regex("&#?\\w+;")
        // On each line, markup tags are removed and each entity is decoded, so &amp; becomes & and
        // &#65; becomes A.
        return JSONObject().put("lines", JSONArray(content.lines().map { line ->
            line.replace(tag, "").replace(entity) { Html.fromHtml(it.value, 0).toString() }
        }))
    }
}

object StatusFeed {
    fun statusFeed(c: BarConfig): JSONObject {
        val s = json(fetch(c, "https://www.githubstatus.com/api/v2/summary.json"))
        // Components keep only name and status, and a missing array gives an empty list.
        return JSONObject().put("status", s.getJSONObject("status").getString("description"))
            .put("components", list(s.optJSONArray("components")) { JSONObject(it, arrayOf("name", "status")) })
    }
}

/** The body from the page's setting `url` (else [default]) with [suffix]; a failed fetch throws. */
private fun fetch(c: BarConfig, default: String, suffix: String = "") =
    c.string("url", default).let { httpGet(it + suffix, 8000) ?: throw IOException("no answer from $it") }

/** The page's place, by default Amsterdam. */
private fun BarConfig.lat() = double("lat", 52.37)
private fun BarConfig.lon() = double("lon", 4.90)

/**
 * The bytes are decoded with the platform's default charset.
 */
private fun json(body: ByteArray) = JSONObject(String(body))

/**
 * A null array counts as empty, max caps the count, and pick maps each element in order.
 */
private fun list(a: JSONArray?, max: Int = Int.MAX_VALUE, pick: (JSONObject) -> JSONObject) =
    JSONArray().apply { for (i in 0 until minOf(max, a?.length() ?: 0)) put(pick(a!!.getJSONObject(i))) }
