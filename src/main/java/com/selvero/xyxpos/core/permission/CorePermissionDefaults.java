package com.selvero.xyxpos.core.permission;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Permission sets shared by the core and the apps. */
public final class CorePermissionDefaults {
    private CorePermissionDefaults() {}

    /**
     * The runtime permissions for reading and writing public files. From Android R on, public file
     * access is the all-files special access instead, so the list is empty.
     */
    public static List<String> getPublicFileReadWritePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Collections.emptyList();
        return Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
