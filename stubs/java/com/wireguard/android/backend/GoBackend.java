// Stand-in for the WireGuard tunnel library's GoBackend, the device part: the real one loads the
// native wg-go library and drives Android's VPN service, neither of which runs off a device.
// It keeps the tunnel's state and config as the real one would; no packets flow and no peer
// answers, so its statistics show no traffic and no handshake.
package com.wireguard.android.backend;

import android.content.Context;
import android.content.Intent;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

public final class GoBackend {
    private static volatile AlwaysOnCallback alwaysOnCallback;
    // One VPN per device, so the running tunnel is kept for the whole process.
    private static volatile Tunnel currentTunnel;
    private static volatile Config currentConfig;

    private final Context context;

    public GoBackend(final Context context) {
        this.context = context;
    }

    public static void setAlwaysOnCallback(final AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    public Tunnel.State getState(final Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        final Config config = currentConfig;
        if (currentTunnel != tunnel || config == null)
            return stats;
        for (final Peer peer : config.getPeers())
            stats.add(peer.getPublicKey(), 0, 0, 0);
        return stats;
    }

    public boolean isAlwaysOn() {
        return false;
    }

    public boolean isLockdownEnabled() {
        return false;
    }

    public Tunnel.State setState(final Tunnel tunnel, final Tunnel.State state, final Config config) throws Exception {
        final Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.UP) {
            if (config == null)
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            if (android.net.VpnService.prepare(context) != null)
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            currentConfig = config;
            currentTunnel = tunnel;
        } else if (original == Tunnel.State.UP) {
            currentTunnel = null;
            currentConfig = null;
        }
        if (state != original)
            tunnel.onStateChange(state);
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    public static class VpnService extends android.net.VpnService {
        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            // Started by the system (always-on VPN) while no tunnel is up.
            final AlwaysOnCallback cb = alwaysOnCallback;
            if (currentTunnel == null && cb != null)
                cb.alwaysOnTriggered();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
