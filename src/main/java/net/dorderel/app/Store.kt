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
        prefs.edit().putString("lastError", code).putLong("lastErrorAt", System.currentTimeMillis()).apply()
    }

    /** Keeps the verified server-list text. */
    fun cacheServers(text: String) = prefs.edit().putString("servers", text).apply()

    fun cachedServers(): String? = prefs.getString("servers", null)

    /** Forgets the account and this device's key and addresses; the server list, choices, update state and last error stay. */
    fun clear() {
        prefs.edit().apply {
            for (k in listOf("accountId", "idSaved", "privateKey", "publicKey", "keyCreated", "ip4", "ip6", "accountJson")) remove(k)
        }.apply()
    }

    private fun text() = object : ReadWriteProperty<Any, String?> {
        override fun getValue(thisRef: Any, property: KProperty<*>): String? = prefs.getString(property.name, null)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    private fun number() = object : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long = prefs.getLong(property.name, 0L)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) =
            prefs.edit().putLong(property.name, value).apply()
    }

    private fun flag() = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Boolean = prefs.getBoolean(property.name, false)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            prefs.edit().putBoolean(property.name, value).apply()
    }
}
