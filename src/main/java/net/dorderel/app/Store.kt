package net.dorderel.app

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Local state of the app on this device, kept in SharedPreferences under each property's name. */
object Store {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("dorderel", Context.MODE_PRIVATE)
    }

    var accountId by text()
    var idSaved by flag()
    var privateKey by text()
    var publicKey by text()
    var keyCreated by number()
    var ip4 by text()
    var ip6 by text()
    var server by text()
    var currency by text()
    var accountJson by text()
    var updateJson by text()
    var lastUpdateCheck by number()
    var dismissedUpdate by text()
    var lastError by text()
        private set
    var lastErrorAt by number()
        private set

    /** Keeps the error code and the time it was recorded, for the diagnostics. */
    fun recordError(code: String) {
        lastError = code
        lastErrorAt = System.currentTimeMillis()
    }

    /** Keeps the verified server-list text. */
    fun cacheServers(text: String) = prefs.edit().putString("servers", text).apply()

    fun cachedServers(): String? = prefs.getString("servers", null)

    /** Forgets the account and this device's key and addresses; the server list, choices, update state and last error stay. */
    fun clear() {
        prefs.edit().apply {
            for (p in listOf(::accountId, ::idSaved, ::privateKey, ::publicKey, ::keyCreated, ::ip4, ::ip6, ::accountJson)) remove(p.name)
        }.apply()
    }

    /** A preference under the property's name, read and written with the given calls. */
    private fun <T> pref(
        read: SharedPreferences.(String) -> T,
        write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
    ) = object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T = prefs.read(property.name)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) =
            prefs.edit().write(property.name, value).apply()
    }

    private fun text() = pref({ getString(it, null) }, { k, v -> putString(k, v) })
    private fun number() = pref({ getLong(it, 0L) }, { k, v -> putLong(k, v) })
    private fun flag() = pref({ getBoolean(it, false) }, { k, v -> putBoolean(k, v) })
}
