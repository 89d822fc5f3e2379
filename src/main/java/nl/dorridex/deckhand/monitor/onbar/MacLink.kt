package nl.dorridex.deckhand.monitor.onbar

import android.content.Context

/** The pairing with the Mac: its base URL and the shared key, each null until set. */
object MacLink {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("mac", Context.MODE_PRIVATE)

    fun pair(ctx: Context, base: String, key: String?) =
        prefs(ctx).edit().putString("base", base).putString("key", key).apply()

    fun base(ctx: Context): String? = prefs(ctx).getString("base", null)

    fun key(ctx: Context): String? = prefs(ctx).getString("key", null)
}
