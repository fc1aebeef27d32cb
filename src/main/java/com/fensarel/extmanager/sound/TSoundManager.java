/*
 * Client-side singleton that forwards microphone mute control, direction-of-arrival callback
 * enabling and listener registration to a remote sound service reached through a binder taken from
 * BinderPool. The service proxy is looked up lazily: the constructor tries once, and every public
 * method tries again whenever the field is still null. A death recipient clears the field when the
 * service process dies, so the next call looks the service up again. Listener registration wraps
 * the caller's plain listener in a binder stub, so the service can call back into this process.
 * RemoteException is caught and printed rather than rethrown, so callers get no signal of failure
 * except the false result of setDeviceDoaCbEnable.
 */
package com.fensarel.extmanager.sound;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fensarel.extmanager.BinderPool;
import com.fensarel.extmanager.sound.callback.AngleChargeListener;
import com.fensarel.extmanager.sound.callback.IMicrophoneCallback;
import com.fensarel.extmanager.sound.callback.ISoundAngleCallback;
import com.fensarel.extmanager.sound.callback.MicrophoneListener;
import com.fensarel.extmanager.source.TSourceManager;
import com.fensarel.extmanager.util.MyLogUtils;

public class TSoundManager {

    private static final String TAG = "EXT-TSoundManager";
    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile TSoundManager sInstance;

    /**
     * Null until BinderPool returns the sound binder, and null again after that binder dies; each
     * public method checks it before use.
     */
    private ISoundManager mSoundManagerProxy;

    public static TSoundManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two instances.
        if (sInstance == null) {
            synchronized (TSourceManager.class) {
                if (sInstance == null) {
                    sInstance = new TSoundManager();
                }
            }
        }
        return sInstance;
    }

    private TSoundManager() {
        // May leave the proxy null if the service is not ready yet; that is not an error, because
        // later calls retry the lookup.
        getService();
    }

    private void getService() {
        if (mSoundManagerProxy == null) {
            // If BinderPool has no sound binder yet, the proxy stays null and the method returns;
            // the next public call tries again.
            mSoundManagerProxy = ISoundManager.Stub.asInterface(BinderPool.getInstance().queryBinder(BinderPool.BINDER_SOUND));
            if (mSoundManagerProxy == null) {
                Log.w(TAG, "ext service has not init finish, ISoundManager is null");
                return;
            }
            try {
                // The recipient lives on this proxy's binder; when the remote process dies it
                // unregisters itself and drops the proxy, which forces a fresh lookup.
                mSoundManagerProxy.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        MyLogUtils.w(TAG, "binderDied: ");
                        mSoundManagerProxy.asBinder().unlinkToDeath(this, 0);
                        mSoundManagerProxy = null;
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Already dead: no recipient would clear it, so the next call looks it up again.
                mSoundManagerProxy = null;
            }
        }
    }

    public void setMicMute() {
        try {
            if (mSoundManagerProxy == null) {
                getService();
            }
            // Read into a local once, so the null check and the call use the same proxy even if
            // binderDied clears the field in between.
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                soundManager.setMicMute();
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public void setMicUnMute() {
        try {
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                soundManager.setMicUnMute();
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public void registerMicrophoneListener(String classname, MicrophoneListener microphoneListener) {
        try {
            // TextUtils.isEmpty is true for both null and "", so either name is logged and the
            // call is dropped without contacting the service.
            if (TextUtils.isEmpty(classname)) {
                Log.d(TAG, "registerMicrophoneListener:the packageName is empty");
                return;
            }
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                // A new stub is made on each registration; the service calls it back across
                // processes. A null listener is accepted, and its callbacks then do nothing.
                soundManager.registerMicrophoneListener(classname, new IMicrophoneCallback.Stub() {
                    @Override
                    public void microphoneChangeListener(boolean enable) throws RemoteException {
                        if (microphoneListener != null) {
                            microphoneListener.microphoneChangeListener(enable);
                        }
                    }
                });
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public void unregisterMicrophoneListener(String classname) {
        try {
            if (TextUtils.isEmpty(classname)) {
                Log.d(TAG, "unregisterMicrophoneListener:the packageName is empty");
                return;
            }
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                // Removal is keyed only by the name, so the stub created at registration does not
                // need to be kept here.
                soundManager.unregisterMicrophoneListener(classname);
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public boolean setDeviceDoaCbEnable(boolean enable) {
        try {
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                // Passes on the service's answer; the method returns false both when no service is
                // found and when the call throws.
                return soundManager.setDeviceDoaCbEnable(enable);
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        return false;
    }

    public void registerAngleListener(String classname, AngleChargeListener angleChargeListener) {
        try {
            if (TextUtils.isEmpty(classname)) {
                Log.d(TAG, "registerAngleListener:the packageName is empty");
                return;
            }
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                // Same wrapping as for the microphone listener: the float angle from the service
                // is handed to the caller's listener, or ignored if that listener is null.
                soundManager.registerAngleListener(classname, new ISoundAngleCallback.Stub() {
                    @Override
                    public void soundAngleChargeListener(float angle) throws RemoteException {
                        if (angleChargeListener != null) {
                            angleChargeListener.soundAngleChargeListener(angle);
                        }
                    }
                });
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public void unregisterAngleListener(String classname) {
        try {
            if (TextUtils.isEmpty(classname)) {
                Log.d(TAG, "unregisterAngleListener:the packageName is empty");
                return;
            }
            if (mSoundManagerProxy == null) {
                getService();
            }
            ISoundManager soundManager = mSoundManagerProxy;
            if (soundManager != null) {
                soundManager.unregisterAngleListener(classname);
            }
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }
}
