/*
 * Checks Ed25519 signatures from base64 input. It returns false rather than throwing on malformed
 * base64, on wrong lengths (a 32-byte key, a 64-byte signature) or on any other exception.
 */
package net.dorderel.app

import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519

object Crypto {
    /** Verifies an Ed25519 signature. Key and signature arrive base64-encoded. */
    fun verifyEd25519(publicKeyB64: String, message: ByteArray, signatureB64: String): Boolean = try {
        val key = Base64.getMimeDecoder().decode(publicKeyB64)
        val sig = Base64.getMimeDecoder().decode(signatureB64)
        if (key.size != 32 || sig.size != 64) false
        else Ed25519.verify(sig, 0, key, 0, message, 0, message.size)
    } catch (e: Exception) {
        false
    }
}
