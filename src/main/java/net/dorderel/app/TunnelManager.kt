/*
 * Wraps the WireGuard GoBackend as one app-wide tunnel. init must run first, because it sets the
 * application context and backend that every other call uses. A caller picks a server, builds a
 * Config from its keys, addresses, DNS and endpoint, then calls up, which records the server name,
 * key and start time before asking the backend to raise the tunnel. upFromStore follows the same
 * path from saved data when the system starts the tunnel as always-on. The backend reports changes
 * through the tunnel object's onStateChange, which updates state, starts or stops StatusService
 * and forwards the change to onState.
 */
package net.dorderel.app

import android.content.Context
import android.content.Intent
import android.os.Build
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import java.net.InetAddress

object TunnelManager {
    private lateinit var app: Context
    private lateinit var backend: GoBackend

    @Volatile var serverName: String? = null
        private set
    /**
     * stats uses this to find the current peer, so until the first up it has no key and reports no
     * handshake time.
     */
    @Volatile private var serverKey: String? = null  // publicKey aktuálního serveru
    @Volatile var upSince: Long = 0L  // kdy tunel naskočil (ms)
        private set
    @Volatile var state: Tunnel.State = Tunnel.State.DOWN
        private set
    /** Volá se při změně stavu tunelu. */
    @Volatile var onState: ((Tunnel.State) -> Unit)? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        backend = GoBackend(app)
        // tunel nastartovaný systémem (always-on) → stav z úložiště
        GoBackend.setAlwaysOnCallback(GoBackend.AlwaysOnCallback {
            // The work runs on its own thread so the callback returns at once, and any exception
            // goes to Errors.report instead of ending the thread.
            Thread { try { upFromStore() } catch (e: Exception) { Errors.report(e) } }
                .apply { name = "dorderel-always-on" }.start()
        })
    }

    private val tunnel: Tunnel = object : Tunnel {
        override fun getName(): String = "dorderel"
        override fun onStateChange(newState: Tunnel.State) {
            // Only a change from another state into UP resets upSince, so repeated UP reports keep
            // the earlier start time.
            if (newState == Tunnel.State.UP && state != Tunnel.State.UP) upSince = System.currentTimeMillis()
            state = newState
            // stavová služba běží jen při aktivním tunelu
            if (newState == Tunnel.State.UP) StatusService.start(app)
            else StatusService.stop(app)
            onState?.invoke(newState)
        }
    }

    /** Dialog systému s žádostí o VPN oprávnění; null = už povoleno. */
    fun prepareIntent(ctx: Context): Intent? = GoBackend.VpnService.prepare(ctx)

    /** Sestaví Config tunelové knihovny WireGuard z odpovědi serveru. */
    fun buildConfig(server: Api.Server, privateKey: String, ip4: String, ip6: String?): Config {
        val iface = Interface.Builder()
            .parsePrivateKey(privateKey)
            .setMtu(server.mtu)
            .addAddress(InetNetwork.parse("$ip4/32"))
        // IPv6 is optional: null or empty is skipped, and an address that fails to parse is
        // dropped, leaving an IPv4-only interface.
        if (!ip6.isNullOrEmpty()) try {
            iface.addAddress(InetNetwork.parse("$ip6/128"))
        } catch (_: Exception) { /* ip6 nejsou povinné */ }
        // Each DNS entry that fails to resolve is skipped on its own, so the others are still
        // added.
        server.dns.forEach { try { iface.addDnsServer(InetAddress.getByName(it)) } catch (_: Exception) {} }

        // If the endpoint list is empty, first() throws NoSuchElementException, and the exception
        // leaves buildConfig.
        val ep = server.endpoints.first()  // první endpoint; `default route` = vše přes tunel
        // A bare IPv6 host is bracketed so the port suffix can be told apart, e.g. 2001:db8::1
        // with port 51820 gives [2001:db8::1]:51820, while hostnames and IPv4 stay as they are.
        val host = if (ep.host.contains(":") && !ep.host.startsWith("[")) "[${ep.host}]" else ep.host
        val peer = Peer.Builder()
            .parsePublicKey(server.publicKey)
            .parseEndpoint("$host:${ep.port}")
            .parseAllowedIPs("0.0.0.0/0, ::/0")
            .setPersistentKeepalive(25)

        return Config.Builder().setInterface(iface.build()).addPeer(peer.build()).build()
    }

    // Výběr serveru: preferovaný, jinak první online, jinak první v seznamu
    fun pickServer(list: List<Api.Server>, preferred: String?): Api.Server? =
        list.firstOrNull { it.name == preferred }
            ?: list.firstOrNull { it.online }
            ?: list.firstOrNull()

    fun up(config: Config, server: Api.Server) {
        // These must be set before stats runs, since stats looks up the peer by serverKey.
        serverName = server.name; serverKey = server.publicKey
        upSince = System.currentTimeMillis()
        backend.setState(tunnel, Tunnel.State.UP, config)
    }

    fun down() {
        backend.setState(tunnel, Tunnel.State.DOWN, null)
    }

    /**
     * Any backend error is reported as DOWN instead of being thrown.
     */
    fun currentState(): Tunnel.State = try {
        backend.getState(tunnel)
    } catch (e: Exception) {
        Tunnel.State.DOWN
    }

    /** Naskočí tunel ze uložených dat (callback startu systémem). */
    fun upFromStore() {
        // If the key, IPv4 address, cached server list or a usable server is missing, this returns
        // without touching the tunnel.
        val pk = Store.privateKey ?: return
        val ip4 = Store.ip4 ?: return
        val servers = Api.cachedServers() ?: return
        val s = pickServer(servers, Store.server) ?: return
        up(buildConfig(s, pk, ip4, Store.ip6), s)
    }

    /** (alwaysOn, lockdown) ze systému; null bez běžícího tunelu, na API < 29
     *  nebo při chybě. */
    fun alwaysOn(): Pair<Boolean, Boolean>? {
        // state is the value last reported through onStateChange, not a live query of the backend.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || state != Tunnel.State.UP) return null
        return try {
            backend.isAlwaysOn to backend.isLockdownEnabled
        } catch (e: Exception) {
            null
        }
    }

    /** Souhrnný stav linky (viz [LinkRules]); složený z live tunelu + stats. */
    fun link(st: Stats? = stats()) = LinkRules.of(
        up = currentState() == Tunnel.State.UP,
        upSinceMs = upSince,
        handshakeMs = st?.handshakeEpochMs,
        nowMs = System.currentTimeMillis(),
        keyCreatedMs = Store.keyCreated,
    )

    data class Stats(val rx: Long, val tx: Long, val handshakeEpochMs: Long?)

    fun stats(): Stats? = try {
        val st = backend.getStatistics(tunnel)
        val peer = serverKey?.let { b64 ->
            try { st.peer(Key.fromBase64(b64)) } catch (e: Exception) { null }
        }
        // A handshake time of 0 or less counts as no handshake and becomes null.
        Stats(st.totalRx(), st.totalTx(), peer?.latestHandshakeEpochMillis?.takeIf { it > 0 })
    } catch (e: Exception) {
        null
    }
}
