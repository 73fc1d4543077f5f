/*
 * Brings the tunnel up for the chosen config and server through TunnelManager.
 */
package net.dorderel.app

import com.wireguard.config.Config

suspend fun connectTunnel(cfg: Config, s: Api.Server) = TunnelManager.up(cfg, s)
