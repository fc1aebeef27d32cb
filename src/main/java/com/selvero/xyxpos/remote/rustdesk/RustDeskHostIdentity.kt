/*
 * Rebuilds a TOML-style configuration text for one device. configuration writes a fresh id,
 * key_confirmed = false and the key lines from RustDeskDeviceKeys, then appends the existing text
 * minus the lines it replaces. The filter is a single stateful pass that tracks whether it is
 * still in the root table, inside a keys_confirmed table, or inside a multiline key_pair array
 * whose depth bracketBalance counts. requireId separately validates an ID string.
 */
package com.selvero.xyxpos.remote.rustdesk

import java.io.File

internal object RustDeskHostIdentity {
    /**
     * Matches a table header such as [a.b] or ["x"."y"] with an optional trailing comment; group 1
     * holds the dotted name.
     */
    private val TABLE = Regex(
        """\s*\[((?:[A-Za-z_][A-Za-z_0-9-]*|"[^"]+"|'[^']+')(?:\s*\.\s*(?:[A-Za-z_][A-Za-z_0-9-]*|"[^"]+"|'[^']+'))*)]\s*(?:#.*)?"""
    )
    private val IDENTITY_OR_CONFIRMATION = Regex(
        """\s*(?:id|enc_id|key_confirmed|keys_confirmed(?:\s*\.[^=]+)?)\s*=.*"""
    )
    private val KEY_PAIR = Regex("""\s*(?:key_pair|"key_pair"|'key_pair')\s*=.*""")

    fun requireId(value: String): String {
        // Accepts 1 to 19 digits without a leading zero that also fit in a Long. For example,
        // "9999999999999999999" matches the pattern but overflows, so it is rejected.
        require(value.matches(Regex("[1-9][0-9]{0,18}")) && value.toLongOrNull() != null) {
            "Confirmed backend device ID is invalid"
        }
        return value
    }

    fun configuration(existing: String, identity: RustDeskDeviceIdentity, secretFile: File): String {
        val keys = RustDeskDeviceKeys.forSn(identity.deviceSn, secretFile)
        var confirmedSection = false
        var rootTable = true
        var multilineKeyPair = 0
        // Drop root-level identity entries, any key_pair array and the keys_confirmed table
        val preserved = existing.lineSequence().filter { line ->
            if (multilineKeyPair > 0) {
                // Inside a key_pair array, each line adjusts the depth, and the line that brings
                // it back to 0 is still dropped.
                multilineKeyPair += bracketBalance(line)
                require(multilineKeyPair >= 0) { "Invalid RustDesk key_pair array" }
                return@filter false
            }
            if (rootTable && KEY_PAIR.matches(line)) {
                // Only the text after '=' is counted. For example, "key_pair = [" gives 1 and
                // starts skipping, while "key_pair = [1, 2]" gives 0, so only that line is
                // dropped.
                multilineKeyPair = bracketBalance(line.substringAfter('='))
                require(multilineKeyPair >= 0) { "Invalid RustDesk key_pair array" }
                return@filter false
            }
            val table = TABLE.matchEntire(line)?.groupValues?.get(1)
            if (table != null) {
                rootTable = false
                confirmedSection = table in setOf(
                    "keys_confirmed",
                    "\"keys_confirmed\"",
                    "'keys_confirmed'"
                )
            }
            // Keeps a line unless it lies in a keys_confirmed table or is a root-level id, enc_id
            // or key_confirmed/keys_confirmed entry. Other table headers are kept and end the root
            // table.
            !confirmedSection && !(rootTable && IDENTITY_OR_CONFIRMATION.matches(line))
        }.joinToString("\n")
        // An array still open at the end of the text throws instead of silently dropping
        // everything after it.
        require(multilineKeyPair == 0) { "Incomplete RustDesk key_pair array" }
        return buildString {
            append("id = \"").append(identity.id).append("\"\n")
            append("key_confirmed = false\n")
            append(keys.configuration())
            append('\n')
            append(preserved)
        }
    }

    /**
     * Brackets after the first '#' are ignored, but brackets inside quoted strings still count.
     */
    private fun bracketBalance(line: String): Int = line.substringBefore('#').sumOf { character ->
        when (character) {
            '[' -> 1
            ']' -> -1
            else -> 0
        }
    }
}
