/*
 * Stops the tunnel, removes the device when possible, then clears Store; earlier failures never
 * block clearing.
 */
package net.dorderel.app

suspend fun logoutCoroutine(id: String?, pub: String?) {
    try {
        TunnelManager.down()
    } catch (_: Exception) {
    }
    if (id != null && pub != null) {
        try {
            Api.removeDevice(id, pub)
        } catch (_: Exception) {
            // best effort
        }
    }
    Store.clear()
}
