package com.selvero.xyxpos.remote.rustdesk

import java.security.MessageDigest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

internal class RustDeskDeviceKeys private constructor(
    val secret: ByteArray,
    val `public`: ByteArray
) {
    fun configuration(): String =
        "key_pair = [${secret.array()}, ${`public`.array()}]"

    companion object {
        private const val DOMAIN = "DMS/RustDesk/Ed25519/SN/v1\u0000"

        fun forSn(sn: String): RustDeskDeviceKeys {
            require(sn.isNotBlank() && '\u0000' !in sn) {
                "Confirmed device SN is missing or invalid"
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$DOMAIN$sn".toByteArray(Charsets.UTF_8))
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
