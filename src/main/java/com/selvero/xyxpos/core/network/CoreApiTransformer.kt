package com.selvero.xyxpos.core.network

/** Reads the DMS response envelope {code, msg, ok, data}: success is code 0 with ok true. */
object CoreApiTransformer {
    fun isSuccess(code: Int, ok: Boolean): Boolean = code == 0 && ok
}
