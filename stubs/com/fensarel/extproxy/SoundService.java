/*
 * Stand-in for the device ROM's ext_proxy service, sound feature (pool code 4): a microphone mute
 * flag whose changes go to the registered classes, and a sound-direction (DOA) switch. The angles
 * that the device's microphone array would measure are handed in through reportAngle.
 */
package com.fensarel.extproxy;

import android.os.RemoteException;

import com.fensarel.extmanager.sound.ISoundManager;
import com.fensarel.extmanager.sound.callback.IMicrophoneCallback;
import com.fensarel.extmanager.sound.callback.ISoundAngleCallback;

import java.util.HashMap;
import java.util.Map;

public class SoundService extends ISoundManager.Stub {
    public boolean micMuted;
    public boolean doaEnabled;
    private final Map<String, IMicrophoneCallback> micListeners = new HashMap<>();
    private final Map<String, ISoundAngleCallback> angleListeners = new HashMap<>();

    @Override
    public void setMicMute() throws RemoteException {
        setMuted(true);
    }

    @Override
    public void setMicUnMute() throws RemoteException {
        setMuted(false);
    }

    private void setMuted(boolean muted) throws RemoteException {
        micMuted = muted;
        for (IMicrophoneCallback callback : micListeners.values()) {
            callback.microphoneChangeListener(!muted);
        }
    }

    @Override
    public void registerMicrophoneListener(String classname, IMicrophoneCallback callback) {
        micListeners.put(classname, callback);
    }

    @Override
    public void unregisterMicrophoneListener(String classname) {
        micListeners.remove(classname);
    }

    @Override
    public boolean setDeviceDoaCbEnable(boolean enable) {
        doaEnabled = enable;
        return true;
    }

    @Override
    public void registerAngleListener(String classname, ISoundAngleCallback callback) {
        angleListeners.put(classname, callback);
    }

    @Override
    public void unregisterAngleListener(String classname) {
        angleListeners.remove(classname);
    }

    /** A sound-source angle measured by the device; sent on while the DOA callbacks are on. */
    public void reportAngle(float angle) throws RemoteException {
        if (doaEnabled) {
            for (ISoundAngleCallback callback : angleListeners.values()) {
                callback.soundAngleChargeListener(angle);
            }
        }
    }
}
