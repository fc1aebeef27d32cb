package com.selvero.xyxpos.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device SN. The real SN comes from the vendor SysApi service, which confirms it through
 * {@link #confirmDeviceSn}; the confirmed SN is kept and restored on the next start. When no SN is
 * known in time, {@link #init} gives a stable fallback identifier instead. Values are never null;
 * "" means not yet known. Listeners hear of each change on the main thread.
 */
public final class DeviceIdentifierUtils {
    public interface DeviceSnChangedListener {
        void onDeviceSnChanged(String oldSn, String newSn);
    }

    /** How long awaitDeviceSn waits for the SysApi SN before it takes the fallback identifier. */
    private static final long AWAIT_SYSAPI_MILLIS = 3000L;
    private static final String PREFS = "core_device_identifier";
    private static final String KEY_CONFIRMED_SN = "confirmed_sn";
    private static final String KEY_FALLBACK_ID = "fallback_id";
    private static final Object LOCK = new Object();
    private static final CopyOnWriteArrayList<DeviceSnChangedListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static String cachedSn = "";

    private DeviceIdentifierUtils() {
    }

    /** The SN known now, without waiting; "" until one is known. */
    public static String cachedDeviceSn() {
        synchronized (LOCK) {
            return cachedSn;
        }
    }

    /** Restores the SN that SysApi confirmed on an earlier run into the cache; returns it or "". */
    public static String restoreConfirmedDeviceSn(Context context) {
        String confirmed = preferences(context).getString(KEY_CONFIRMED_SN, "");
        if (!TextUtils.isEmpty(confirmed)) {
            update(confirmed, false);
        }
        return confirmed;
    }

    /** Called when SysApi reports the SN: it is kept as confirmed and replaces any fallback. */
    public static void confirmDeviceSn(Context context, String sn) {
        if (TextUtils.isEmpty(sn)) {
            return;
        }
        preferences(context).edit().putString(KEY_CONFIRMED_SN, sn).apply();
        update(sn, true);
    }

    /** Fills an empty cache with the stable fallback identifier, made once and kept. */
    @SuppressLint("HardwareIds")
    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        String fallback = preferences.getString(KEY_FALLBACK_ID, "");
        if (TextUtils.isEmpty(fallback)) {
            fallback = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(fallback)) {
                fallback = UUID.randomUUID().toString().replace("-", "");
            }
            preferences.edit().putString(KEY_FALLBACK_ID, fallback).commit();
        }
        update(fallback, false);
    }

    /**
     * Blocks (on a worker thread) until an SN is known: the cached one, the restored one, or the one
     * SysApi confirms within 3 s; after that the fallback identifier. Never null. An interrupt
     * throws CancellationException.
     */
    public static String awaitDeviceSn(Context context) {
        if (TextUtils.isEmpty(cachedDeviceSn())) {
            restoreConfirmedDeviceSn(context);
        }
        long deadline = System.currentTimeMillis() + AWAIT_SYSAPI_MILLIS;
        synchronized (LOCK) {
            try {
                for (long left = AWAIT_SYSAPI_MILLIS; cachedSn.isEmpty() && left > 0;
                     left = deadline - System.currentTimeMillis()) {
                    LOCK.wait(left);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Waiting for the device SN was interrupted");
            }
        }
        if (TextUtils.isEmpty(cachedDeviceSn())) {
            init(context);
        }
        return cachedDeviceSn();
    }

    public static void addDeviceSnChangedListener(DeviceSnChangedListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void removeDeviceSnChangedListener(DeviceSnChangedListener listener) {
        LISTENERS.remove(listener);
    }

    /** Only a confirmed SN replaces a known value; anything else just fills an empty cache. */
    private static void update(String sn, boolean confirmed) {
        String old;
        synchronized (LOCK) {
            old = cachedSn;
            if (old.equals(sn) || (!confirmed && !old.isEmpty())) {
                return;
            }
            cachedSn = sn;
            LOCK.notifyAll();
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (DeviceSnChangedListener listener : LISTENERS) {
            main.post(() -> listener.onDeviceSnChanged(old, sn));
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
