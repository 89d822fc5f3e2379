package nl.dorridex.deckhand.monitor.onbar

import android.content.Context
import org.json.JSONObject

/** The bar config: the stored raw JSON and, loaded for one page, the settings under its name. */
class BarConfig(val raw: String, private val settings: JSONObject) {

    fun string(name: String, default: String): String = settings.optString(name, default)

    fun double(name: String, default: Double): Double = settings.optDouble(name, default)

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("bar", Context.MODE_PRIVATE)

        fun stored(ctx: Context): String = prefs(ctx).getString("config", null) ?: "{}"

        fun store(ctx: Context, raw: String) = prefs(ctx).edit().putString("config", raw).apply()

        fun load(ctx: Context, page: String, raw: String) =
            BarConfig(raw, JSONObject(raw).optJSONObject(page) ?: JSONObject())
    }
}
