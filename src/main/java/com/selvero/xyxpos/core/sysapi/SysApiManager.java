package com.selvero.xyxpos.core.sysapi;

import android.content.Context;

import com.paydevice.sdk.sysapi.ISysApiCallback;
import com.paydevice.sdk.sysapi.SysApi;
import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Binds the vendor SysApi service once per process and hands it out while it is connected. Every
 * vendor callback is passed on to each listener; on connecting, the device SN that SysApi reports is
 * confirmed to DeviceIdentifierUtils.
 */
public final class SysApiManager {
    private static final String TAG = "SysApiManager";
    private static volatile SysApiManager instance;

    private final Context context;
    private final CopyOnWriteArraySet<ISysApiCallback> listeners = new CopyOnWriteArraySet<>();
    private SysApi sysApi;
    private boolean connected;

    private SysApiManager(Context context) {
        this.context = context;
    }

    public static SysApiManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SysApiManager.class) {
                if (instance == null) {
                    Context application = context.getApplicationContext();
                    instance = new SysApiManager(application == null ? context : application);
                }
            }
        }
        return instance;
    }

    /** Adds the listener (when not null) and starts the binding if it has not started yet. */
    public void bind(ISysApiCallback callback) {
        if (callback != null) {
            listeners.add(callback);
        }
        synchronized (this) {
            if (sysApi == null) {
                sysApi = new SysApi(context, dispatcher);
            }
        }
    }

    public void addListener(ISysApiCallback callback) {
        listeners.add(callback);
    }

    public void removeListener(ISysApiCallback callback) {
        listeners.remove(callback);
    }

    /** The service while it is connected, else null. */
    public synchronized SysApi getSysApi() {
        return connected ? sysApi : null;
    }

    public boolean isSysApiAvailable() {
        return getSysApi() != null;
    }

    /**
     * Binds if needed and waits up to timeoutMillis for the connection; null when it does not come.
     * An interrupt throws CancellationException with the interrupt flag kept.
     */
    public SysApi awaitSysApi(long timeoutMillis) {
        bind(null);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (this) {
            try {
                for (long left = timeoutMillis; !connected && left > 0; left = deadline - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CancellationException("Waiting for SysApi was interrupted");
            }
            return getSysApi();
        }
    }

    /**
     * Throws CancellationException when the current thread is interrupted or the cause (may be
     * null) is a cancellation or an interrupt.
     */
    public static void throwIfExecutionCancelled(Throwable cause) {
        boolean cancelled = cause instanceof CancellationException
                || cause instanceof InterruptedException
                || cause instanceof InterruptedIOException
                || cause instanceof ClosedByInterruptException;
        if (cancelled || Thread.currentThread().isInterrupted()) {
            if (cause instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            CancellationException cancellation = new CancellationException("Execution cancelled");
            cancellation.initCause(cause);
            throw cancellation;
        }
    }

    private void setConnected(boolean value) {
        synchronized (this) {
            connected = value;
            notifyAll();
        }
    }

    private final ISysApiCallback dispatcher = new ISysApiCallback() {
        @Override
        public void onConnectedCallback() {
            SysApi api;
            synchronized (SysApiManager.this) {
                api = sysApi;
            }
            try {
                DeviceIdentifierUtils.confirmDeviceSn(context, api.getSerialNumber());
            } catch (RuntimeException failure) {
                CoreLogger.e(TAG, "SysApi SN read failed", failure);
            }
            setConnected(true);
            for (ISysApiCallback listener : listeners) listener.onConnectedCallback();
        }

        @Override
        public void onDisconnectCallback() {
            setConnected(false);
            for (ISysApiCallback listener : listeners) listener.onDisconnectCallback();
        }

        @Override
        public void onSystemUpdateStatusChange(int status) {
            for (ISysApiCallback listener : listeners) listener.onSystemUpdateStatusChange(status);
        }

        @Override
        public void onSystemUpdateProgress(int percentage) {
            for (ISysApiCallback listener : listeners) listener.onSystemUpdateProgress(percentage);
        }

        @Override
        public void onSystemUpdateError(int errorCode) {
            for (ISysApiCallback listener : listeners) listener.onSystemUpdateError(errorCode);
        }

        @Override
        public void onAppInstallResult(int result) {
            for (ISysApiCallback listener : listeners) listener.onAppInstallResult(result);
        }

        @Override
        public void onAppUninstallResult(int result) {
            for (ISysApiCallback listener : listeners) listener.onAppUninstallResult(result);
        }
    };
}
