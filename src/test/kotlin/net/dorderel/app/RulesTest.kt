/*
 * Checks the pure rules under the jobs one at a time. These cover link-state windows in LinkRules,
 * error classification in Errors, formatting and version order in Fmt, JSON parsing in Api, signed
 * server-list loading, DeviceReg registration and Crypto's Ed25519 check. Most cases call a
 * function directly with values on both sides of a limit. The server-list cases instead sign an
 * envelope here with a throwaway key and serve it from a loopback HttpServer. For one call, they
 * point the app's API base and signing-key properties at that server.
 */
package net.dorderel.app

import com.sun.net.httpserver.HttpServer
import com.wireguard.android.backend.BackendException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on. */
class RulesTest : AppTest() {
    /**
     * The arguments are: whether the tunnel is up, up since, last handshake, now, and optionally
     * the key's creation time, all in milliseconds.
     */
    @Test fun `LinkRules - fresh, stale, none within and past each grace window, new key`() {
        val now = 10_000_000L
        assertEquals(Link.DOWN, LinkRules.of(false, now - 1000, now - 1000, now))
        // A handshake stays fresh for 180 000 ms. At exactly 180 000 ms it still counts as
        // connected; one millisecond later it is NO_ANSWER.
        assertEquals(Link.CONNECTED, LinkRules.of(true, now - 500_000, now - 180_000, now))
        assertEquals(Link.NO_ANSWER, LinkRules.of(true, now - 500_000, now - 180_001, now))
        // Without a handshake there is a 20-second grace: 19 999 ms is still CONNECTING. A
        // handshake time of 0 counts as none, so 20 000 ms turns into NO_ANSWER.
        assertEquals(Link.CONNECTING, LinkRules.of(true, now - 19_999, null, now))
        assertEquals(Link.NO_ANSWER, LinkRules.of(true, now - 20_000, 0L, now))
        // A key created less than 600 000 ms ago stretches the grace to 90 seconds. The state is
        // CONNECTING up to 20 s, ACTIVATING up to 89 999 ms, then NO_ANSWER.
        val key = now - 599_999
        assertEquals(Link.CONNECTING, LinkRules.of(true, now - 19_999, null, now, key))
        assertEquals(Link.ACTIVATING, LinkRules.of(true, now - 89_999, null, now, key))
        assertEquals(Link.NO_ANSWER, LinkRules.of(true, now - 90_000, null, now, key))
        // At exactly 600 000 ms the key no longer counts as new, so 30 seconds without a handshake
        // is already NO_ANSWER.
        assertEquals(Link.NO_ANSWER, LinkRules.of(true, now - 30_000, null, now, now - 600_000))
        // A fresh handshake gives CONNECTED whatever the key's age.
        assertEquals(Link.CONNECTED, LinkRules.of(true, now - 30_000, now - 1_000, now, key))
    }

    @Test fun `Errors - statuses and messages, cause chains, backend reasons`() {
        fun http(status: Int, msg: String = "") = Errors.classifyHttp(status, msg)
        assertEquals(ErrKind.UNKNOWN_ACCOUNT, http(401).kind)
        assertEquals(ErrKind.EXPIRED, http(402).kind)
        // The device limit is read from the number in brackets in the 403 message. A leading
        // "trial" goes into the last field; otherwise that field is empty.
        assertEquals(ErrInfo(ErrKind.DEVICE_LIMIT, 403, 5, ""), http(403, "Device limit (5)"))
        assertEquals(ErrInfo(ErrKind.DEVICE_LIMIT, 403, 1, "trial"), http(403, "trial device limit (1)"))
        assertEquals(ErrKind.INVITE_REQUIRED, http(403, "invite required").kind)
        assertEquals(ErrKind.INVALID_INVITE, http(403, "invalid invite").kind)
        // An unrecognized 403 message falls back to plain HTTP. The codes read as the kind
        // followed by "http=" and the status.
        assertEquals(ErrKind.HTTP, http(403, "forbidden").kind)
        assertEquals(ErrKind.TOO_MANY_ACCOUNTS, http(429, "too many accounts today").kind)
        assertEquals(ErrKind.RATE_LIMIT, http(429).kind)
        assertEquals(ErrKind.PAYMENT_UNAVAILABLE, http(502, "payment provider down").kind)
        assertEquals("SERVER_DOWN http=502", http(502).code)
        assertEquals("HTTP http=404", http(404).code)

        // The cause chain is followed, so a wrapped UnknownHostException is still NO_INTERNET, and
        // its code uses the cause's simple class name.
        assertEquals("NO_INTERNET UnknownHostException", Errors.classify(RuntimeException(UnknownHostException())).code)
        assertEquals(ErrKind.TLS, Errors.classify(SSLHandshakeException("x")).kind)
        assertEquals(ErrKind.BAD_RESPONSE, Errors.classify(JSONException("x")).kind)
        assertEquals(ErrKind.UNKNOWN_ACCOUNT, Errors.classify(Exception(Api.ApiException(401, ""))).kind)
        assertEquals(ErrKind.LIST_EXPIRED, Errors.classify(Api.ListException(ErrKind.LIST_EXPIRED)).kind)
        assertEquals(ErrKind.VPN_DENIED, Errors.classify(BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)).kind)
        assertEquals("TUNNEL reason=TUN_CREATION_ERROR",
            Errors.classify(BackendException(BackendException.Reason.TUN_CREATION_ERROR)).code)
        assertEquals("UNKNOWN IllegalStateException", Errors.classify(IllegalStateException()).code)
        // Nested under eight wrappers, the cause is no longer reached, so the result is UNKNOWN.
        var deep: Throwable = UnknownHostException()
        repeat(8) { deep = RuntimeException(deep) }
        assertEquals(ErrKind.UNKNOWN, Errors.classify(deep).kind)

        // report keeps the code and time in Store. message formats the status into
        // err_server_down.
        val info = Errors.report(Api.ApiException(503, ""))
        assertEquals("SERVER_DOWN http=503", Store.lastError)
        assertTrue(System.currentTimeMillis() - Store.lastErrorAt < 60_000)
        assertEquals(app.getString(R.string.err_server_down, 503), Errors.message(app, info))
    }

    @Test fun `Fmt - durations, bytes, prices, versions, ids`() {
        // Remaining time comes from seconds rounded up: 61 s gives 0 h 2 m, 90 000 s gives 25 h 0
        // m, and no time left gives null.
        assertNull(Fmt.remainingHm(100, 100))
        assertEquals(0L to 2L, Fmt.remainingHm(161, 100))
        assertEquals(25L to 0L, Fmt.remainingHm(100 + 90_000, 100))
        // Age in days and hours: a span of 26 hours in milliseconds gives 1 d 2 h. A start of 0,
        // or an end before the start, gives null.
        assertNull(Fmt.ageDh(0, 5))
        assertNull(Fmt.ageDh(10, 5))
        assertEquals(1L to 2L, Fmt.ageDh(1, 1 + 26 * 3_600_000L))

        // 1024 B becomes a whole KB. Decimals use the locale's separator, as in 1,5 MB for
        // Germany, and the price groups thousands for the locale.
        assertEquals("1023 B", Fmt.bytes(1023, Locale.US))
        assertEquals("1 KB", Fmt.bytes(1024, Locale.US))
        assertEquals("1,5 MB", Fmt.bytes(1_572_864, Locale.GERMANY))
        assertEquals("2.0 GB", Fmt.bytes(2_147_483_648, Locale.US))
        assertEquals("1,500 CZK", Fmt.price(1500, "CZK", Locale.US))

        // Numeric parts compare as numbers, so 0.2.10 is newer than 0.2.9, and a release is newer
        // than its own pre-release.
        assertTrue(Fmt.isNewer("0.2.10", "0.2.9"))
        assertTrue(Fmt.isNewer("0.3.0", "0.3.0-beta"))
        assertFalse(Fmt.isNewer("0.2.1", "0.2.2-beta"))
        // Within pre-releases, a numeric identifier ranks below an alphanumeric one, and a shorter
        // list ranks below a longer one with the same start. A leading v and build metadata after
        // + are ignored.
        assertTrue(Fmt.compareVersions("1.0.0-alpha.1", "1.0.0-alpha.beta") < 0)
        assertTrue(Fmt.compareVersions("1.0.0-alpha", "1.0.0-alpha.1") < 0)
        assertTrue(Fmt.compareVersions("1.0.0-beta.2", "1.0.0-beta.11") < 0)
        assertEquals(0, Fmt.compareVersions("v0.3", "0.3"))
        assertEquals(0, Fmt.compareVersions("1.0.0+build.5", "1.0.0"))

        // Normalizing lowercases the id and drops spaces and dashes. A valid id has 16 characters,
        // so 15 characters or an underscore are refused.
        assertEquals("abcd0123efgh4567", Fmt.normalizeId(" ABCD-0123 efgh-4567 "))
        assertTrue(Fmt.isValidId("abcd0123efgh4567"))
        assertFalse(Fmt.isValidId("abcd0123efgh456"))
        assertFalse(Fmt.isValidId("abcd0123efgh456_"))
        assertEquals("abcd 0123 efgh 4567", Fmt.groupId("abcd0123efgh4567"))
    }

    @Test fun `Api parsing - devices, payment, active, servers, updates`() {
        // Entries without a public key or ip4, and entries that are not objects, are dropped. The
        // second argument fills in the id when the JSON has none.
        val acc = Api.parseAccount(JSONObject("""{"expires": ${System.currentTimeMillis() / 1000 + 60}, "devices": [
            {"public_key": "k1", "ip4": "10.0.0.2", "ip6": "fc00::2", "created": 5},
            {"public_key": "k2"}, {"ip4": "10.0.0.3"}, "junk"]}"""), "fallback")
        assertEquals(listOf(Api.Device("k1", "10.0.0.2", "fc00::2", 5)), acc.devices)
        assertTrue(acc.active)
        assertFalse(acc.trial)
        assertEquals("fallback", acc.id)
        // maxDevices comes out as 5 when the JSON gives no limit. An expiry in the past, or an
        // explicit active false, makes the account inactive.
        assertEquals(5, acc.maxDevices)
        assertFalse(Api.parseAccount(JSONObject("""{"expires": 1}""")).active)
        assertFalse(Api.parseAccount(JSONObject("""{"expires": 9999999999, "active": false}""")).active)

        // The currency code is uppercased, and the nested per-currency block overrides the
        // top-level amounts, giving 6 and 60, not 5 and 50. max_months is clamped to 120, and an
        // incomplete bank block becomes null.
        val eur = Api.parsePayment(JSONObject("""{"currency": "eur", "amount_month": 5, "amount_year": 50,
            "eur": {"amount_month": 6, "amount_year": 60}, "max_months": 500, "bank": {"bic": "X"}}"""))
        assertEquals(mapOf("EUR" to (6 to 60)), eur.prices)
        assertEquals(120, eur.maxMonths)
        assertNull(eur.bank)
        // Without a methods list, bitcoin is offered and card is not. An explicit list offers only
        // what it names, and a missing currency counts as CZK.
        assertTrue(eur.has("bitcoin"))
        assertFalse(eur.has("card"))
        // max_months 0 is raised to 1 month.
        val czk = Api.parsePayment(JSONObject("""{"amount_month": 150, "max_months": 0, "methods": ["card"]}"""))
        assertEquals(mapOf("CZK" to (150 to 0)), czk.prices)
        assertEquals(1, czk.maxMonths)
        assertFalse(czk.has("bitcoin"))

        // Endpoints with port 0, with port above 65535 or without a host are dropped. A server
        // left with no endpoint, or with an empty name, is dropped too.
        val servers = Api.parseServers(JSONObject("""{"servers": [
            {"name": "a", "public_key": "p", "endpoints": [{"host": "h", "port": 0}, {"port": 1}, {"host": "h", "port": 51820}]},
            {"name": "b", "public_key": "p", "endpoints": [{"host": "h", "port": 65536}]},
            {"name": "", "public_key": "p", "endpoints": [{"host": "h", "port": 1}]}]}"""))
        assertEquals(listOf("a"), servers.map { it.name })
        assertEquals(listOf(Api.Endpoint("h", 51820)), servers[0].endpoints)
        // If the JSON has no such fields, mtu comes out as 1420 and online as true.
        assertEquals(1420, servers[0].mtu)
        assertTrue(servers[0].online)

        // An update is refused when its URL is not https or its version is blank.
        assertNull(Api.parseUpdate(JSONObject("""{"android": {"version": "1.0", "url": "http://x/a.apk"}}""")))
        assertNull(Api.parseUpdate(JSONObject("""{"android": {"version": " ", "url": "https://x/a.apk"}}""")))
        assertEquals("1.0", Api.parseUpdate(JSONObject("""{"android": {"version": "1.0", "url": "https://x/a.apk"}}"""))?.version)
    }

    /**
     * A fresh list-signing key for each test instance. The helper always derives the expected
     * public key from it.
     */
    private val listKey = ByteArray(Ed25519.SECRET_KEY_SIZE).also { Ed25519.generatePrivateKey(SecureRandom(), it) }

    /** Api.servers() against a list envelope signed here, served from a loopback server of the test's own. */
    private fun servers(validUntil: Long, list: String, signWith: ByteArray = listKey): Result<List<Api.Server>> {
        // valid_until is in epoch seconds, the same unit as the callers' later value.
        val payload = """{"valid_until": $validUntil, "servers": $list}""".toByteArray()
        val sig = ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(signWith, 0, payload, 0, payload.size, it, 0) }
        // The advertised key always comes from listKey, so signing with any other key makes
        // verification fail.
        val pub = ByteArray(Ed25519.PUBLIC_KEY_SIZE).also { Ed25519.generatePublicKey(listKey, 0, it, 0) }
        val body = JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(sig)).toString().toByteArray()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/servers") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }; ex.close() }
        http.start()
        // Both properties are saved first and put back in finally, along with stopping the server,
        // even when Api.servers() throws.
        val saved = listOf("dorderel.api.base", "dorderel.signing.key").associateWith { System.getProperty(it) }
        System.setProperty("dorderel.api.base", "http://127.0.0.1:${http.address.port}")
        System.setProperty("dorderel.signing.key", Base64.getEncoder().encodeToString(pub))
        try {
            // runCatching turns a thrown ListException into a failed Result the caller can
            // inspect.
            return runCatching { Api.servers() }
        } finally {
            saved.forEach { (k, v) -> System.setProperty(k, v) }
            http.stop(0)
        }
    }

    @Test fun `Api servers - bad signature, expired, empty list - nothing cached`() {
        val list = """[{"name": "a", "public_key": "p", "endpoints": [{"host": "h", "port": 1}]}]"""
        // later is 600 s ahead, so later - 1200 is 600 s in the past, which makes the list
        // expired.
        val later = System.currentTimeMillis() / 1000 + 600
        val other = ByteArray(Ed25519.SECRET_KEY_SIZE).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
        for ((result, kind) in listOf(
            servers(later, list, signWith = other) to ErrKind.SIGNATURE,
            servers(later - 1200, list) to ErrKind.LIST_EXPIRED,
            servers(later, "[]") to ErrKind.NO_SERVERS,
        )) {
            assertEquals(kind, (result.exceptionOrNull() as Api.ListException).kind)
            // A failed fetch never writes the cache. Only the final, valid fetch fills it, and
            // Api.cachedServers() reads it back.
            assertNull(Store.cachedServers())
        }
        assertEquals(listOf("a"), servers(later, list).getOrThrow().map { it.name })
        assertEquals(listOf("a"), Api.cachedServers()!!.map { it.name })
    }

    @Test fun `DeviceReg ensure - new key, 409 then one retry, changed addresses, other errors`() {
        val acc = Api.createAccount(INVITE)
        // ensure returns true when it registered or changed something. A second call with nothing
        // changed returns false. A differing stored ip4 registers again with the same key.
        assertTrue(DeviceReg.ensure(acc))
        val pub = Store.publicKey!!
        assertTrue(Store.ip4!!.isNotEmpty())
        assertFalse(DeviceReg.ensure(Api.account(acc.id)))
        Store.ip4 = "10.0.0.99"
        assertTrue(DeviceReg.ensure(Api.account(acc.id)))
        assertEquals(pub, Store.publicKey)

        // This key belongs to acc now: another account's registration gets 409 and retries with a new key.
        val other = Api.createAccount(INVITE)
        // The stub answers 409 because the key already belongs to acc. ensure then retries once
        // with a new key, and the other account ends up with exactly that key.
        assertTrue(DeviceReg.ensure(other))
        assertNotEquals(pub, Store.publicKey)
        assertEquals(listOf(Store.publicKey), Api.account(other.id).devices.map { it.publicKey })

        // A trial holds one device: with a new key the limit reaches the caller.
        Store.privateKey = null
        // Without a private key a new one is made, and the trial's one-device limit comes back to
        // the caller as a 403 ApiException.
        val e = runCatching { DeviceReg.ensure(Api.account(other.id)) }.exceptionOrNull() as Api.ApiException
        assertEquals(403, e.status)
    }

    @Test fun `Crypto verifyEd25519 - valid, tampered, wrong sizes, bad base64`() {
        val sk = ByteArray(32).also { Ed25519.generatePrivateKey(SecureRandom(), it) }
        val pk = ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }
        val msg = "list".toByteArray()
        val sig = ByteArray(64).also { Ed25519.sign(sk, 0, msg, 0, msg.size, it, 0) }
        val b64 = Base64.getEncoder()
        // A valid signature passes. A changed byte, a 31-byte key, a 63-byte signature or text
        // that is not base64 all return false rather than throw.
        assertTrue(Crypto.verifyEd25519(b64.encodeToString(pk), msg, b64.encodeToString(sig)))
        assertFalse(Crypto.verifyEd25519(b64.encodeToString(pk), "lisT".toByteArray(), b64.encodeToString(sig)))
        assertFalse(Crypto.verifyEd25519(b64.encodeToString(pk.copyOf(31)), msg, b64.encodeToString(sig)))
        assertFalse(Crypto.verifyEd25519(b64.encodeToString(pk), msg, b64.encodeToString(sig.copyOf(63))))
        assertFalse(Crypto.verifyEd25519("%%%", msg, b64.encodeToString(sig)))
    }
}
