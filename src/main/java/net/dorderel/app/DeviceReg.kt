package net.dorderel.app

import com.wireguard.crypto.KeyPair

object DeviceReg {
    /** Whether the account lists this device's public key. */
    fun registered(a: Api.Account?): Boolean {
        val pub = Store.publicKey ?: return false
        // A missing local key or a null account counts as not registered.
        return a?.devices?.any { it.publicKey == pub } == true
    }

    /** Registers this device's key with the account if needed; returns whether the assigned addresses changed. */
    fun ensure(a: Api.Account): Boolean {
        var priv = Store.privateKey
        var pub = Store.publicKey
        // Generate a new key pair when either half is missing.
        if (priv.isNullOrEmpty() || pub.isNullOrEmpty()) { val kp = KeyPair(); priv = kp.privateKey.toBase64(); pub = kp.publicKey.toBase64(); Store.privateKey = priv; Store.publicKey = pub; Store.keyCreated = System.currentTimeMillis(); Store.ip4 = null; Store.ip6 = null }
        val mine = a.devices.find { it.publicKey == pub } ?: try { Api.addDevice(a.id, pub) } catch (e: Api.ApiException) {
            // Only one retry. A second 409 or any other error reaches the caller.
            if (e.status == 409) { // conflict: regenerate the key and retry once
                val kp = KeyPair(); priv = kp.privateKey.toBase64(); pub = kp.publicKey.toBase64(); Store.privateKey = priv; Store.publicKey = pub; Store.keyCreated = System.currentTimeMillis(); Store.ip4 = null; Store.ip6 = null
                Api.addDevice(a.id, pub)
            } else throw e
        }
        // Without a stored creation time, take the server's (in seconds).
        if (Store.keyCreated == 0L && mine.created > 0) {
            // Seconds to milliseconds: 1_500 s becomes 1_500_000 ms.
            Store.keyCreated = mine.created * 1000
        }
        // An empty ip6 from the server is stored as null, so a stored null compared with "" is not
        // a change.
        val ipChanged = Store.ip4 != mine.ip4 || Store.ip6 != mine.ip6.ifEmpty { null }
        Store.ip4 = mine.ip4; Store.ip6 = mine.ip6.ifEmpty { null }
        return ipChanged
    }
}
