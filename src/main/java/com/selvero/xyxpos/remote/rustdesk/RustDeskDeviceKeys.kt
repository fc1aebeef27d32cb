package com.selvero.xyxpos.remote.rustdesk

import java.io.File
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

internal class RustDeskDeviceKeys private constructor(
    val secret: ByteArray,
    val publicKey: ByteArray
) {
    fun configuration(): String =
        "key_pair = [${secret.array()}, ${publicKey.array()}]"

    companion object {
        private const val DOMAIN = "DMS/RustDesk/Ed25519/SN/v1\u0000"

        /**
         * The SN's key pair on this device: a keyed hash of the SN under a random secret that is
         * made once and kept in [secretFile], so that the SN alone does not give the key.
         */
        fun forSn(sn: String, secretFile: File): RustDeskDeviceKeys {
            require(sn.isNotBlank() && '\u0000' !in sn) {
                "Confirmed device SN is missing or invalid"
            }
            if (secretFile.length() != 32L) {
                secretFile.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
            }
            val digest = Mac.getInstance("HmacSHA256")
                .apply { init(SecretKeySpec(secretFile.readBytes(), "HmacSHA256")) }
                .doFinal("$DOMAIN$sn".toByteArray(Charsets.UTF_8))
            return fromSeed(digest)
        }

        internal fun fromSeed(seed: ByteArray): RustDeskDeviceKeys {
            require(seed.size == 32) { "Ed25519 seed must contain 32 bytes" }
            val publicKey = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
            return RustDeskDeviceKeys(seed + publicKey, publicKey)
        }

        private fun ByteArray.array(): String = joinToString(prefix = "[", postfix = "]") {
            (it.toInt() and 0xff).toString()
        }
    }
}
