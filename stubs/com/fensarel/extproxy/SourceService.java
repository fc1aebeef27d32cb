/*
 * Stand-in for the device ROM's ext_proxy service, source feature (pool code 2): holds the default
 * and current input source, and tells every registered package when the current source changes.
 */
package com.fensarel.extproxy;

import android.os.RemoteException;

import com.fensarel.extmanager.source.ISourceManager;
import com.fensarel.extmanager.source.callback.ISourceChargeCallback;

import java.util.HashMap;
import java.util.Map;

public class SourceService extends ISourceManager.Stub {
    public int defaultSource;
    private int currentSource;
    private final Map<String, ISourceChargeCallback> listeners = new HashMap<>();

    @Override
    public int getDefaultSourceValue() {
        return defaultSource;
    }

    @Override
    public int getCurrentSourceValue() {
        return currentSource;
    }

    @Override
    public boolean setCurrentSource(int source) throws RemoteException {
        boolean changed = source != currentSource;
        currentSource = source;
        if (changed) {
            for (ISourceChargeCallback callback : listeners.values()) {
                callback.sourceCharge(true);
            }
        }
        return true;
    }

    @Override
    public void registerSourceChargeListener(String packageName, ISourceChargeCallback callback) {
        listeners.put(packageName, callback);
    }

    @Override
    public void unregisterSourceChargeListener(String packageName) {
        listeners.remove(packageName);
    }
}
