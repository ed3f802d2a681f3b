package io.ellelio.pegel.update

import android.content.Context

/**
 * Remembers across the package replacement that the app updated itself, so the restarted app can
 * say so. Kept in its own small preferences file.
 */
object SelfUpdateMarker {
    private const val FILE = "self_update"
    private const val KEY = "pending"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Written synchronously (commit, not apply): the installer kills the process while replacing
     * the package, which could drop a write still in flight.
     */
    fun mark(context: Context) {
        prefs(context).edit().putBoolean(KEY, true).commit()
    }

    /** True exactly once after [mark]; clears the marker. */
    fun consume(context: Context): Boolean {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY, false)) return false
        prefs.edit().remove(KEY).apply()
        return true
    }
}
