/*
 * Keeps the block state in a private SharedPreferences file so the service can reread it whenever
 * it starts or restarts. start writes every field at once, and isActive combines the stored flag
 * with the end time, so an expired block reads as inactive. The count tracks blocked attempts, and
 * the listener carries events from the running service to whoever registered it.
 */
package expo.modules.appblocker

import android.content.Context
import android.content.SharedPreferences

/**
 * Aktif engelin kalıcı durumu (SharedPreferences üzerinde).
 */
object AppBlockerStore {
    private const val PREFS = "expo.modules.appblocker"
    private const val KEY_ACTIVE = "active"
    private const val KEY_UNTIL = "until"
    private const val KEY_ALLOWED = "allowed"
    private const val KEY_COUNT = "count"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * commit writes synchronously, so a service started right after this sees the new values. The
     * allowed list is copied into a set, and the count starts again at 0.
     */
    fun start(context: Context, allowed: Collection<String>, untilEpochMs: Long) {
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putLong(KEY_UNTIL, untilEpochMs)
            .putStringSet(KEY_ALLOWED, HashSet(allowed))
            .putInt(KEY_COUNT, 0)
            .commit()
    }

    fun markInactive(context: Context) {
        prefs(context).edit().putBoolean(KEY_ACTIVE, false).commit()
    }

    fun isActive(context: Context): Boolean {
        val p = prefs(context)
        // Both conditions must hold, so a flag left true after the end time still reads as
        // inactive.
        return p.getBoolean(KEY_ACTIVE, false) && p.getLong(KEY_UNTIL, 0L) > System.currentTimeMillis()
    }

    fun until(context: Context): Long = prefs(context).getLong(KEY_UNTIL, 0L)

    /**
     * A missing key gives an empty set, and toSet returns a copy separate from the set held by the
     * preferences.
     */
    fun allowed(context: Context): Set<String> = prefs(context).getStringSet(KEY_ALLOWED, null).orEmpty().toSet()

    fun count(context: Context): Int = prefs(context).getInt(KEY_COUNT, 0)

    fun incrementCount(context: Context): Int {
        val p = prefs(context)
        // The new value is returned at once even though the write with apply finishes later.
        val next = p.getInt(KEY_COUNT, 0) + 1
        p.edit().putInt(KEY_COUNT, next).apply() // apply: eşzamansız yazma
        return next
    }

    /** Çalışan hizmetin engel ve durum olaylarını alan dinleyici. */
    @Volatile
    var listener: Listener? = null

    /**
     * onBlocked is called from the poll thread. onStateChange is called from the service's
     * main-thread callbacks.
     */
    interface Listener {
        fun onBlocked(count: Int, packageName: String, label: String)
        fun onStateChange(blocking: Boolean)
    }
}
