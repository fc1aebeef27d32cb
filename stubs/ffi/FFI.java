package ffi;

import com.sun.jna.NativeLibrary;

/**
 * Stand-in for the native core's loader: loads librustdesk (the core, or the stand-in that
 * stubs/native builds) through JNA, which RustDeskCore then binds.
 */
public final class FFI {

    private FFI() {
    }

    public static void load() {
        NativeLibrary.getInstance("rustdesk");
    }
}
