/*
 * Turns the asynchronous, port-based calls of the native "rustdesk" library, reached through JNA,
 * into blocking calls. Each call takes a fresh port number, parks a CompletableFuture in the
 * shared pending map, invokes the native function with the port as its first argument, and waits
 * up to 10 seconds. The native side answers through the post callback registered in init, which
 * decodes a tagged object tree and completes that port's future. A few functions are instead
 * invoked directly and return an int status. Every entry point checks that it is not on the main
 * looper thread.
 */
package com.selvero.xyxpos.remote.rustdesk

import android.content.Context
import android.os.Looper
import com.sun.jna.Callback
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import ffi.FFI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

internal class RustDeskCore(context: Context) {
    private val library: NativeLibrary
    private var initialized = false
    init {
        check(Looper.myLooper() != Looper.getMainLooper()) { "RustDesk initialization requires worker thread" }
        FFI.load()
        library = NativeLibrary.getInstance("rustdesk")
        // Construction fails unless this native export returns 1, and that happens before the
        // result callback is registered.
        check(library.getFunction("dms_fixed_identity_policy_version").invokeInt(emptyArray()) == 1) {
            "RustDesk fixed identity policy is missing or incompatible"
        }
        // Native threads that call post are attached to the JVM as daemon threads named
        // RustDesk-result and detached after each callback.
        Native.setCallbackThreadInitializer(
            post,
            CallbackThreadInitializer(true, true, "RustDesk-result")
        )
        // This must happen before any call(); otherwise no future would be completed and every
        // call would time out after 10 seconds.
        library.getFunction("store_dart_post_cobject").invokeVoid(arrayOf(post))
    }

    fun version(): String = string(call("wire_main_get_version"))
    /**
     * The flag is set only after the native call succeeds, so a failed init can be retried; later
     * calls on the same instance do nothing.
     */
    fun initialize(appDirectory: String) {
        if (initialized) return
        call("wire_main_init", appDirectory, "")
        initialized = true
    }
    fun id(): String = string(call("wire_main_get_my_id"))
    fun bindFixedDeviceId(value: String) {
        check(Looper.myLooper() != Looper.getMainLooper()) { "RustDesk identity requires worker thread" }
        val expected = RustDeskHostIdentity.requireId(value)
        // Returns 1 on acceptance; reading the ID back afterwards confirms that the native side
        // actually uses it.
        val code = library.getFunction("dms_bind_fixed_device_id").invokeInt(arrayOf(expected))
        check(code == 1) { "RustDesk fixed device identity rejected; expected=$expected" }
        check(id() == expected) { "RustDesk fixed device identity was not applied; expected=$expected" }
    }
    fun connectionStatus(): String = string(call("wire_main_get_connect_status"))
    fun videoCounters(): String {
        // The 56 bytes hold the seven 64-bit counters that native code fills, one every 8 bytes
        // from offset 0 to 48.
        Memory(56).use { memory ->
            val code = library.getFunction("dms_video_counters")
                .invokeInt(arrayOf(memory, 7))
            check(code == 1)
            return JSONObject()
                .put("frames", memory.getLong(0))
                .put("encodedBytes", memory.getLong(8))
                .put("keyFrames", memory.getLong(16))
                .put("protobufBytes", memory.getLong(24))
                .put("codec", memory.getLong(32))
                .put("messages", memory.getLong(40))
                .put("keyFrameBytes", memory.getLong(48))
                .toString()
        }
    }
    fun option(name: String): String = string(call("wire_main_get_option", name))
    fun option(name: String, value: String) { call("wire_main_set_option", name, value) }
    fun close(connectionId: Int) { call("wire_cm_close_connection", connectionId) }
    fun answer(connectionId: Int, accept: Boolean) {
        // The native side takes the flag as a byte, 1 for accept and 0 for reject.
        call("wire_cm_login_res", connectionId, if (accept) 1.toByte() else 0.toByte())
    }
    fun clients(): String = string(call("wire_cm_get_clients_state"))
    fun temporaryPassword(): String = string(call("wire_main_get_temporary_password"))
    fun claimHomePassword(connectionId: Int, expectedPassword: String): Boolean =
        library.getFunction("dms_claim_home_password")
            .invokeInt(arrayOf(connectionId, expectedPassword)) == 1
    fun refreshTemporaryPassword(): String {
        call("wire_main_update_temporary_password")
        return temporaryPassword()
    }

    /**
     * For example, the first call on any instance uses port 1 and the next uses port 2, because
     * the counter lives in the companion. String arguments become native byte lists; other
     * arguments pass unchanged.
     */
    private fun call(name: String, vararg parameters: Any?): Any? {
        check(Looper.myLooper() != Looper.getMainLooper()) { "RustDesk calls require worker thread" }
        val function = library.getFunction(name)
        val port = ports.getAndIncrement()
        val future = CompletableFuture<Any?>()
        pending[port] = future
        try {
            function.invokeVoid(arrayOf(
                port,
                *parameters.map { if (it is String) utf8(it) else it }.toTypedArray()
            ))
            // A failure reported through post surfaces here as an ExecutionException, and a
            // missing answer surfaces as a TimeoutException.
            return future.get(10, TimeUnit.SECONDS)
        } finally {
            // The two-argument remove deletes only this call's own future; a post arriving later
            // finds no entry and is dropped.
            pending.remove(port, future)
        }
    }

    /**
     * The native allocator returns a list whose first field points at a buffer of bytes.size
     * bytes, and the UTF-8 bytes are copied into it without a terminator.
     */
    private fun utf8(value: String): Pointer {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val pointer = checkNotNull(library.getFunction("new_uint_8_list_0").invokePointer(arrayOf(bytes.size)))
        if (bytes.isNotEmpty()) pointer.getPointer(0).write(0, bytes, 0, bytes.size)
        return pointer
    }

    fun interface PostObject : Callback {
        fun invoke(port: Long, value: Pointer?): Byte
    }

    companion object {
        const val VERSION = "1.5.0"
        private val ports = AtomicLong(1)
        private val pending = ConcurrentHashMap<Long, CompletableFuture<Any?>>()

        /**
         * Each object holds an int type tag at offset 0 and its payload at offset 8; nesting is
         * capped at depth 16 and arrays at 10,000 elements.
         */
        private fun decode(pointer: Pointer?, depth: Int): Any? {
            checkNotNull(pointer) { "Null RustDesk object" }
            check(depth <= 16) { "Invalid RustDesk object depth" }
            return when (val type = pointer.getInt(0)) {
                0 -> null
                1 -> pointer.getByte(8) != 0.toByte()
                2 -> pointer.getInt(8)
                3 -> pointer.getLong(8)
                4 -> pointer.getDouble(8)
                5 -> pointer.getPointer(8).getString(0, "UTF-8")
                6 -> {
                    // On 64-bit the length is a long at offset 8 and the element-pointer array is
                    // at offset 16, so element i sits at i*8; on 32-bit they are at 8 and 12, with
                    // a stride of 4.
                    val length = if (Native.POINTER_SIZE == 8) {
                        pointer.getLong(8)
                    } else {
                        pointer.getInt(8).toLong()
                    }
                    check(length in 0..10_000) { "Invalid RustDesk array length=$length" }
                    val array = pointer.getPointer(Native.POINTER_SIZE + 8L)
                    (0 until length.toInt()).map {
                        decode(array.getPointer(it.toLong() * Native.POINTER_SIZE), depth + 1)
                    }
                }
                else -> error("Unsupported RustDesk result type=$type")
            }
        }

        /**
         * Null becomes an empty string; any other decoded value uses its toString, so an Int
         * result reads as digits.
         */
        private fun string(value: Any?): String = value?.toString() ?: ""

        // Completes the pending call for the port from a [status, value] envelope.
        private val post = PostObject { port, pointer ->
            pending[port]?.let { future ->
                runCatching {
                    // Any decode or cast failure inside runCatching fails the future instead of
                    // throwing into native code.
                    val envelope = decode(pointer, 0) as? List<*>
                        ?: error("Invalid RustDesk envelope")
                    check(envelope.size >= 2) { "Incomplete RustDesk envelope: $envelope" }
                    // For example, [0, "x"] completes with "x", while a nonzero status such as [1,
                    // "err"] fails the future with the whole envelope in the message.
                    if ((envelope[0] as Number).toInt() == 0) envelope[1]
                    else throw IllegalStateException("RustDesk native failure: $envelope")
                }.fold({ future.complete(it) }, { future.completeExceptionally(it) })
            }
            // The callback returns 1 whether or not a pending call matched the port.
            1
        }
    }
}
