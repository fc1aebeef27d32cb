/*
 * Tracks one pending request for public file access and announces it over EventBus. request posts
 * an event carrying false when access is missing, and resumeAfterGrant posts one carrying true
 * once access is available. compareAndSet on the shared flag lets each transition post only once,
 * even under concurrent calls.
 */
package com.selvero.xyxpos.dms.util;

import com.selvero.xyxpos.core.permission.CorePermissionManager;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.bean.RecoveryStoragePermissionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public final class RecoveryStoragePermission {
    private static final AtomicBoolean pending = new AtomicBoolean();

    private RecoveryStoragePermission() {
    }

    public static boolean isPending() {
        return pending.get();
    }

    public static void request() {
        if (!CorePermissionManager.canAccessPublicFiles(DMSApplication.instance)
                && pending.compareAndSet(false, true)) {
            EventBus.getDefault().post(new RecoveryStoragePermissionEvent(false));
        }
    }

    public static void resumeAfterGrant() {
        if (CorePermissionManager.canAccessPublicFiles(DMSApplication.instance)
                && pending.compareAndSet(true, false)) {
            EventBus.getDefault().post(new RecoveryStoragePermissionEvent(true));
        }
    }
}
