package net.dorderel.app

/**
 * Derives the live link state from the tunnel and handshake timestamps.
 * The handshake is checked against its freshness before anything else:
 * only a handshake inside the freshness window counts as connected.
 */
object LinkRules {
    const val NEW_KEY_WINDOW_MS = 600_000L
    const val NEW_KEY_GRACE_MS = 90_000L
    const val FIRST_HANDSHAKE_GRACE_MS = 20_000L
    const val HANDSHAKE_FRESH_MS = 180_000L

    fun of(
        up: Boolean, upSinceMs: Long, handshakeMs: Long?, nowMs: Long,
        keyCreatedMs: Long = 0,
    ): Link {
        // a key counts as new only when its creation time is known
        // (keyCreatedMs > 0) and lies within the new-key window
        val newKey = keyCreatedMs > 0 && nowMs - keyCreatedMs in 0 until NEW_KEY_WINDOW_MS
        val sinceMs = if (upSinceMs <= 0) 0L else nowMs - upSinceMs
        return when {
            !up -> Link.DOWN
            // A handshake inside the freshness window is the only
            // connected state.
            handshakeMs != null && handshakeMs > 0
                && nowMs - handshakeMs <= HANDSHAKE_FRESH_MS -> Link.CONNECTED
            // A handshake exists but is stale.
            handshakeMs != null && handshakeMs > 0 -> Link.NO_ANSWER
            // No handshake at all: a fresh key gets a longer grace
            // window; otherwise only the first-handshake grace applies
            // before reporting no answer.
            newKey && sinceMs < NEW_KEY_GRACE_MS ->
                if (sinceMs < FIRST_HANDSHAKE_GRACE_MS) Link.CONNECTING
                else Link.ACTIVATING
            sinceMs < FIRST_HANDSHAKE_GRACE_MS -> Link.CONNECTING
            else -> Link.NO_ANSWER
        }
    }
}
