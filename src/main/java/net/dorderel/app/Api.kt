/*
 * Talks to a JSON HTTP API through HttpURLConnection and turns the responses into immutable data
 * classes. Every endpoint call goes through request, which sends an optional bearer token and JSON
 * body, caps the response size, and turns 4xx/5xx replies into ApiException. The parse functions
 * build models from JSON, skipping entries that lack required fields. Account responses are stored
 * in Store before parsing. The server list is cached only after its Base64 payload passes an
 * Ed25519 check against SIGNING_KEY_B64, is not expired and yields at least one server. The
 * cached* functions parse that stored JSON again and give null on any failure.
 */
package net.dorderel.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/** Minimal client for the account and server-list API. */
object Api {
    // Each setting reads a system property when used (a stub server's, in tests); the default is the real one.
    val BASE: String get() = System.getProperty("dorderel.api.base", "https://app.vpn-service.example/api/v1")
    // Public Ed25519 key; the server list is verified against this key only.
    val SIGNING_KEY_B64: String get() = System.getProperty("dorderel.signing.key", "ADVbuSXxb7zqLWC2nlzyAcHX8OMfZfH7ppeTfXVsY24=")
    /**
     * Update checks read this separate address, with no bearer token, through the same request
     * helper.
     */
    val MANIFEST_URL: String get() = System.getProperty("dorderel.manifest.url", "https://vpn-service.example/dl/latest.json")

    /**
     * The cap is 2 * 1024 * 1024 = 2,097,152 bytes. The check runs after each chunk is written, so
     * up to one 8192-byte buffer more than this can be held before the IOException is thrown.
     */
    private const val MAX_BODY = 2 * 1024 * 1024

    /**
     * status is the HTTP code (400 or above); the message is the server's "error" field, or empty
     * when the body has none.
     */
    class ApiException(val status: Int, message: String) : Exception(message)

    // plain HttpURLConnection — no OkHttp, no Retrofit, nothing third-party
    private fun request(
        method: String,
        url: String,
        bearer: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        /**
         * Everything is set before any I/O starts. The timeouts are in milliseconds: 15 s to
         * connect and 20 s for each read.
         */
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Dorderel-Android/0.2.2-beta")
            if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
            // doOutput must be set before outputStream is requested; bodyless GET and DELETE calls
            // never open the output stream.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            if (body != null) {
                // Kotlin's toByteArray encodes as UTF-8. Reading responseCode afterwards sends the
                // request and waits for the status.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // A 204 yields an empty object, so callers reading fields get defaults: removeDevice
            // ignores it, while ip() would throw JSONException("ip").
            if (code == 204) return JSONObject()
            // errorStream can be null when an error reply has no body; the ?: below then gives "".
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    if (out.size() > MAX_BODY) throw IOException("response too large")
                }
                out.toString("UTF-8")
            } ?: ""
            // A body that is not a JSON object becomes null here instead of throwing, so a 500
            // with a plain-text body still becomes ApiException with an empty message.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code >= 400) {
                throw ApiException(code, json?.optString("error", "") ?: "")
            }
            // A success body that is empty or not an object, such as an array, throws here.
            return json ?: throw JSONException("not a JSON object")
        } finally {
            // Runs on every exit, including the early 204 return and any exception.
            conn.disconnect()
        }
    }

    // ---- models -------------------------------------------------------------

    data class Device(val publicKey: String, val ip4: String, val ip6: String, val created: Long)

    /**
     * Kept only when account or iban is non-empty; otherwise Payment.bank is null.
     */
    data class Bank(val account: String, val iban: String, val bic: String, val name: String)

    // Payment details as delivered by the API's payment section.
    data class Payment(
        val prices: Map<String, Pair<Int, Int>>, // ISO currency -> month, year
        val methods: List<String>,
        val vs: String,
        val message: String,
        val bank: Bank?,
        val note: String,
        // Clamped to 1..120 when parsed.
        val maxMonths: Int = 1,
        // Top-up methods the server offers; empty when there are none.
        val topup: List<String> = emptyList(),
    ) {
        // No methods listed: everything except card.
        fun has(method: String): Boolean = if (methods.isEmpty()) method != "card" else method in methods
    }

    /**
     * expires is in seconds, as parseAccount compares it with currentTimeMillis / 1000.
     */
    data class Account(
        val id: String,
        val expires: Long,
        val active: Boolean,
        val trial: Boolean, // false when the field is absent
        val devices: List<Device>,
        val maxDevices: Int,
        val payment: Payment?,
    )

    /**
     * parseServers admits only a non-empty host and a port in 1..65535.
     */
    data class Endpoint(val host: String, val port: Int)

    data class Server(
        val name: String,
        val location: String,
        val country: String,
        val publicKey: String,
        val endpoints: List<Endpoint>,
        val dns: List<String>,
        val mtu: Int,
        val online: Boolean,
    )

    data class Update(val version: String, val url: String, val sha256: String, val notes: String)

    // ---- parsing ------------------------------------------------------------

    fun parseDevice(d: JSONObject): Device? {
        /**
         * optString gives "" for a missing key, so absent and empty keys both drop the device.
         */
        val pub = d.optString("public_key")
        val ip4 = d.optString("ip4")
        if (pub.isEmpty() || ip4.isEmpty()) return null
        return Device(pub, ip4, d.optString("ip6"), d.optLong("created"))
    }

    fun parsePayment(p: JSONObject): Payment {
        val prices = mutableMapOf<String, Pair<Int, Int>>()
        // Missing or empty currency means "CZK". Case is normalised:
        // {"currency":"eur","amount_month":5} stores key "EUR" with (5, 0), as the absent
        // amount_year reads 0.
        val cur = p.optString("currency", "CZK").ifEmpty { "CZK" }.uppercase()
        if (p.has("amount_month")) {
            prices[cur] = p.optInt("amount_month") to p.optInt("amount_year")
        }
        // A nested "eur" object writes the EUR entry after the top-level price, so it replaces
        // that entry when currency is also EUR.
        p.optJSONObject("eur")?.let { e -> prices["EUR"] = e.optInt("amount_month") to e.optInt("amount_year") }
        val methods = mutableListOf<String>()
        p.optJSONArray("methods")?.let { a ->
            for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotEmpty() }?.let(methods::add)
        }
        // A bank object with neither account nor iban is treated as no bank.
        val bank = p.optJSONObject("bank")?.let { Bank(it.optString("account"), it.optString("iban"), it.optString("bic"), it.optString("name")) }
            ?.takeIf { it.account.isNotEmpty() || it.iban.isNotEmpty() }
        val topup = mutableListOf<String>()
        p.optJSONArray("topup_methods")?.let { a ->
            for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotEmpty() }?.let(topup::add)
        }
        // max_months is clamped: 0 becomes 1 and 500 becomes 120. When the key is absent the value
        // is 1.
        return Payment(
            prices, methods, p.optString("variable_symbol"), p.optString("message"), bank,
            p.optString("note"), p.optInt("max_months", 1).coerceIn(1, 120), topup,
        )
    }

    /**
     * fallbackId supplies the id when the response has no id or an empty one.
     */
    fun parseAccount(j: JSONObject, fallbackId: String = ""): Account {
        val devices = ArrayList<Device>()
        j.optJSONArray("devices")?.let { a ->
            for (i in 0 until a.length()) {
                a.optJSONObject(i)?.let { d -> parseDevice(d)?.let(devices::add) }
            }
        }
        val expires = j.optLong("expires")
        // An explicit "active" wins. Otherwise the account is active only while expires is in the
        // future, so a missing expires (0) means inactive.
        val active = if (j.has("active")) j.optBoolean("active") else expires > System.currentTimeMillis() / 1000
        return Account(
            id = j.optString("id", fallbackId).ifEmpty { fallbackId },
            expires = expires,
            active = active,
            trial = j.optBoolean("trial"),
            devices = devices,
            maxDevices = j.optInt("max_devices", 5),
            payment = j.optJSONObject("payment")?.let(::parsePayment),
        )
    }

    fun parseUpdate(j: JSONObject): Update? {
        val a = j.optJSONObject("android") ?: return null
        val version = a.optString("version").trim()
        val url = a.optString("url").trim()
        if (version.isEmpty() || !url.startsWith("https://")) return null
        return Update(version, url, a.optString("sha256").trim(), a.optString("notes").trim())
    }

    fun parseServers(snap: JSONObject): List<Server> {
        val out = ArrayList<Server>()
        // A snapshot without a "servers" array yields an empty list; servers() treats that as
        // NO_SERVERS.
        val arr = snap.optJSONArray("servers") ?: return out
        for (i in 0 until arr.length()) {
            val s = arr.optJSONObject(i) ?: continue
            val epList = ArrayList<Endpoint>()
            s.optJSONArray("endpoints")?.let { ea ->
                for (k in 0 until ea.length()) {
                    val e = ea.optJSONObject(k) ?: continue
                    val host = e.optString("host")
                    val port = e.optInt("port")
                    // A missing port reads 0 and fails the range check, so that endpoint is
                    // skipped.
                    if (host.isNotEmpty() && port in 1..65535) epList.add(Endpoint(host, port))
                }
            }
            val dns = ArrayList<String>()
            s.optJSONArray("dns")?.let { da ->
                for (k in 0 until da.length()) {
                    da.optString(k)?.takeIf { it.isNotEmpty() }?.let(dns::add)
                }
            }
            val name = s.optString("name")
            val pub = s.optString("public_key")
            // A server needs a name, a public key and at least one valid endpoint; an empty dns
            // list is allowed.
            if (name.isEmpty() || pub.isEmpty() || epList.isEmpty()) continue
            out.add(
                Server(
                    name = name,
                    location = s.optString("location"),
                    country = s.optString("country"),
                    publicKey = pub,
                    endpoints = epList,
                    dns = dns,
                    mtu = s.optInt("mtu", 1420),
                    online = s.optBoolean("online", true),
                ),
            )
        }
        return out
    }

    // ---- endpoints ----------------------------------------------------------

    fun account(id: String): Account {
        // The account id itself is the bearer token.
        val j = request("GET", "$BASE/account", bearer = id)
        Store.accountJson = j.toString() // local cache, read back by cachedAccount()
        return parseAccount(j, id)
    }

    // Last account snapshot on this device. Guarded parse: a corrupt cache never
    // crashes the UI.
    fun cachedAccount(): Account? =
        runCatching { parseAccount(JSONObject(Store.accountJson ?: return null), Store.accountId ?: "") }.getOrNull()

    // invite: optional invite token sent with the signup; null or blank sends none.
    fun createAccount(invite: String?): Account {
        // Signup is sent without a bearer token. With no invite the body is {}.
        val j = request("POST", "$BASE/account", body = JSONObject().apply {
            if (!invite.isNullOrBlank()) put("invite", invite.trim())
        })
        Store.accountJson = j.toString()
        // No fallback id is given, so the id is "" if the response omits it.
        return parseAccount(j)
    }

    /**
     * The response must carry public_key and ip4, or JSONException("device") is thrown. replaces
     * is sent only when non-null.
     */
    fun addDevice(id: String, pub: String, replaces: String? = null): Device =
        parseDevice(request("POST", "$BASE/devices", bearer = id, body = JSONObject().put("public_key", pub).apply {
            if (replaces != null) put("replaces", replaces)
        }))
            ?: throw JSONException("device")

    fun removeDevice(id: String, pub: String) {
        // Percent-encodes characters such as '/', '+' and '=' so the key stays a single path
        // segment.
        val enc = URLEncoder.encode(pub, "UTF-8")
        request("DELETE", "$BASE/devices/$enc", bearer = id)
    }

    // months = null requests a top-up instead of a number of months;
    // card selects the card checkout endpoint.
    fun payLink(id: String, months: Int?, currency: String, card: Boolean): String {
        // For example, months = null sends {"currency":c,"topup":true}, while months = 3 sends
        // {"currency":c,"months":3}.
        val j = request("POST", "$BASE${if (card) "/pay-card" else "/pay"}", bearer = id, body = JSONObject()
            .put("currency", currency)
            .apply { if (months == null) put("topup", true) else put("months", months) })
        // Only an HTTPS checkout link is handed back to the caller.
        val link = j.optString("checkout_link")
        if (!link.startsWith("https://")) throw JSONException("checkout_link")
        return link
    }

    /**
     * A missing or empty "ip" field throws instead of returning "".
     */
    fun ip(): String = request("GET", "$BASE/ip").optString("ip").ifEmpty { throw JSONException("ip") }

    fun latestUpdate(): Update? = parseUpdate(request("GET", MANIFEST_URL))

    fun servers(): List<Server> {
        val envelope = request("GET", "$BASE/servers")
        val payload = envelope.optString("payload")
        val signature = envelope.optString("signature")
        val bytes = try {
            // An empty payload decodes to zero bytes without error and is rejected by the check
            // below.
            Base64.getMimeDecoder().decode(payload) // liberal: ignores any line breaks
        } catch (e: IllegalArgumentException) {
            throw ListException(ErrKind.SIGNATURE)
        }
        // The signature is checked over the decoded bytes, not the Base64 text, and must match
        // SIGNING_KEY_B64.
        if (payload.isEmpty() || !Crypto.verifyEd25519(SIGNING_KEY_B64, bytes, signature)) {
            throw ListException(ErrKind.SIGNATURE)
        }
        val text = String(bytes, Charsets.UTF_8)
        val snap = JSONObject(text)
        // valid_until is in seconds. If it is absent it reads 0, so the list counts as expired.
        if (snap.optLong("valid_until") < System.currentTimeMillis() / 1000) {
            throw ListException(ErrKind.LIST_EXPIRED)
        }
        val list = parseServers(snap)
        // An empty verified list is an error and is never cached, which keeps cachedServers from
        // returning it.
        if (list.isEmpty()) throw ListException(ErrKind.NO_SERVERS)
        // Only text that passed the signature, expiry and non-empty checks reaches the cache.
        Store.cacheServers(text) // caches the verified payload
        return list
    }

    // Last verified server list on this device; null if there is no usable cache.
    fun cachedServers(): List<Server>? = runCatching {
        // ifEmpty turns an empty parse into null. The inner return null exits when nothing is
        // stored.
        parseServers(JSONObject(Store.cachedServers() ?: return null)).ifEmpty { null }
    }.getOrNull()

    /** Server-list failure carrying a typed kind. */
    class ListException(val kind: ErrKind) : Exception(kind.name)
}
