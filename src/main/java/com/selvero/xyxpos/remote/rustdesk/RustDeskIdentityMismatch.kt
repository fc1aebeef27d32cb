/*
 * Exception carrying the expected and actual host identity when they differ.
 */
package com.selvero.xyxpos.remote.rustdesk

internal class RustDeskIdentityMismatch(
    val expected: String,
    val actual: String,
) : IllegalStateException("RustDesk identity mismatch; expected=$expected actual=$actual")
