/*
 * Wraps the ISourceManager service in a lazily created, process-wide singleton that callers use
 * without handling Binder errors. The service binder is fetched from BinderPool when the singleton
 * is constructed. It is fetched again on any later call made while the cached proxy is null, such
 * as before the service has started or after it died. A death recipient clears the cached proxy so
 * the next call resolves it again. Each public method swallows RemoteException; when the service
 * is unavailable or the call fails, the getters return -1 and setCurrentSource returns false.
 */
package com.fensarel.extmanager.source;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fensarel.extmanager.BinderPool;
import com.fensarel.extmanager.source.callback.ISourceChargeCallback;
import com.fensarel.extmanager.source.callback.SourceChargeListener;
import com.fensarel.extmanager.util.MyLogUtils;

public class TSourceManager {
    private final String TAG = "EXT-" + TSourceManager.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile TSourceManager sInstance;
    /**
     * Null means the proxy is not yet resolved or was dropped after the service died. Every public
     * method retries getService in that case.
     */
    private ISourceManager mSourceManagerProxy;

    private TSourceManager() {
        getService();
    }

    public static TSourceManager getInstance() {
        if (sInstance == null) {
            synchronized (TSourceManager.class) {
                if (sInstance == null) {
                    sInstance = new TSourceManager();
                }
            }
        }
        return sInstance;
    }

    private void getService() {
        if( mSourceManagerProxy == null ){
            // queryBinder can yield null while the service is still starting. asInterface then
            // returns null, and no death recipient is linked.
            mSourceManagerProxy = ISourceManager.Stub.asInterface(BinderPool.getInstance().queryBinder(BinderPool.BINDER_SOURCE));
            if(mSourceManagerProxy==null){
                Log.w(TAG,"ext service has not init finish, ISourceManager is null");
                return;
            }
            try {
                mSourceManagerProxy.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        MyLogUtils.w(TAG, "binderDied: ");
                        // Clearing the field makes the next public call look the service up again
                        // through getService.
                        mSourceManagerProxy.asBinder().unlinkToDeath(this, 0);
                        mSourceManagerProxy = null;
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Already dead: no recipient would clear it, so the next call looks it up again.
                mSourceManagerProxy = null;
            }
        }
    }

    public int getDefaultSourceValue(){
        try {
            if(mSourceManagerProxy == null){
                getService();
            }
            if( mSourceManagerProxy != null )
                return mSourceManagerProxy.getDefaultSourceValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached when no service could be resolved or the call threw RemoteException.
        return -1;
    }

    public int getCurrentSourceValue(){
        try {
            if(mSourceManagerProxy == null){
                getService();
            }
            if( mSourceManagerProxy != null )
                return mSourceManagerProxy.getCurrentSourceValue();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean setCurrentSource(int source){
        try {
            if(mSourceManagerProxy == null){
                getService();
            }
            if( mSourceManagerProxy != null )
                return mSourceManagerProxy.setCurrentSource(source);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void registerSourceChargeListener(String packageName,final SourceChargeListener sourceChargeListener){
        try {
            // A null or empty package name is rejected before any service lookup, because it is
            // the key for the registration.
            if(TextUtils.isEmpty(packageName)){
                Log.d(TAG,"registerSourceChargeListener:the packageName is empty");
                return;
            }
            if(mSourceManagerProxy == null)
                getService();
            if( mSourceManagerProxy != null )
                mSourceManagerProxy.registerSourceChargeListener(packageName, new ISourceChargeCallback.Stub() {
                    @Override
                    public void sourceCharge(boolean charge) throws RemoteException {
                        // A null listener is accepted; charge events are then dropped on this
                        // side.
                        if(sourceChargeListener != null)
                            sourceChargeListener.sourceCharge(charge);
                    }
                });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unregisterSourceChargeListener(String packageName){
        try {
            // Uses the same empty-name guard as registration, so nothing is sent for a null or
            // empty package name.
            if(TextUtils.isEmpty(packageName)){
                Log.d(TAG,"unregisterSourceChargeListener:the packageName is empty");
                return;
            }
            if(mSourceManagerProxy == null){
                getService();
            }
            if( mSourceManagerProxy != null )
                mSourceManagerProxy.unregisterSourceChargeListener(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
