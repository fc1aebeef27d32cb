/*
 * Client-side wrapper around a camera service whose binder comes from BinderPool under
 * BINDER_CAMERA. A single lazily made instance holds the proxy. The constructor tries the lookup
 * once, and every public method retries it while the proxy is null, then forwards the call. A
 * RemoteException is printed and the method returns a fallback (null, -1, false, an empty array or
 * an empty string), so callers cannot tell an absent service from a failed call. Some methods
 * check arguments before calling out, getManualList turns the service's strings into ManualModel
 * objects, and setControl maps a direction and press type to a code through three tables.
 */
package com.fensarel.extmanager.camera;

import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fensarel.extmanager.BinderPool;
import com.fensarel.extmanager.camera.model.ManualModel;
import com.fensarel.extmanager.util.MyLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Camera Manage
 */
public class TCameraManager {
    /**
     * Direction values double as indexes into the three code tables below, so left (0) picks the
     * first entry of each.
     */
    public static final int top = 1;
    public static final int left = 0;
    public static final int down = 3;
    public static final int right = 2;
    public static final int add = 4;
    public static final int reduce = 5;

    /**
     * Press types that setControl uses to choose between singleClick, longClickStart and
     * longClickStop.
     */
    public static final int single = 0;
    public static final int start = 1;
    public static final int stop = 2;

    private static final String TAG = "EXT-TCameraManager";
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile TCameraManager sInstance;
    /**
     * Null until a lookup succeeds, and set back to null when the service dies or linking fails;
     * each public method re-runs getService while it is null.
     */
    private ICameraManager mCameraManagerProxy;
    // Control codes, indexed by direction (left, top, right, down, add, reduce)
    private final int[] singleClick = {196866, 65794, 262402, 131330, 65795, 131331};
    /**
     * Same order as singleClick; this table serves type start and longClickStop serves type stop.
     */
    private final int[] longClickStart = {197122, 66050, 262658, 131586, 66051, 131587};
    private final int[] longClickStop = {197378, 66306, 262914, 131842, 66307, 131843};

    /**
     * The first lookup may find the service not ready yet; that is not fatal, since each call
     * retries.
     */
    private TCameraManager() {
        getService();
    }

    public static TCameraManager getInstance() {
        if (sInstance == null) {
            synchronized (TCameraManager.class) {
                if (sInstance == null) {
                    sInstance = new TCameraManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Does nothing while a proxy is held; a failed lookup only logs a warning and leaves the field
     * null.
     */
    private void getService() {
        if (null == mCameraManagerProxy) {
            mCameraManagerProxy = ICameraManager.Stub.asInterface(BinderPool.getInstance().queryBinder(BinderPool.BINDER_CAMERA));
            if (null == mCameraManagerProxy) {
                Log.w(TAG, "ext service has not init finish, ICameraManager is null");
            } else {
                try {
                    // The recipient clears the field so the first call after the service process
                    // dies resolves a new binder.
                    mCameraManagerProxy.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            MyLogUtils.w(TAG, "binderDied: ");
                            mCameraManagerProxy.asBinder().unlinkToDeath(this, 0);
                            mCameraManagerProxy = null;
                        }
                    }, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // Already dead: no recipient would clear it, so the next call looks it up
                    // again.
                    mCameraManagerProxy = null;
                }
            }
        }
    }

    /**
     * 获取当前摄像头ID
     *
     * @return 返回当前摄像头ID
     */
    public String getCameraId() {
        // Stays null when the service is unavailable or the remote call fails.
        String cameraId = null;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                cameraId = mCameraManagerProxy.getCameraId();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return cameraId;
    }

    /**
     * 设置声音追踪开关
     *
     * @param state 1-开,0-关
     * @return true成功, false失败
     */
    public boolean setAiDoaValue(int state) {
        // false covers both a failure reported by the service and no service at all.
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                return mCameraManagerProxy.setAiDoaValue(state);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前声音追踪开关的状态
     *
     * @return 1-开,0-关
     */
    public int getAiDoaValue() {
        // -1 lies outside the 1/0 states and marks that no value was read.
        int doaState = -1;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                doaState = mCameraManagerProxy.getAiDoaValue();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return doaState;
    }

    /**
     * 设置自动追踪开关
     *
     * @param state 1-开,0-关
     * @return true 成功, false 失败
     */
    public boolean setAiFrameValue(int state) {
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                return mCameraManagerProxy.setAiFrameValue(state);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前自动追踪开关的状态
     *
     * @return 1-开,0-关
     */
    public int getAiFrameValue() {
        // As in getAiDoaValue, -1 means the state could not be read.
        int frameState = -1;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                frameState = mCameraManagerProxy.getAiFrameValue();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return frameState;
    }

    /**
     * 获取当前所有摄像头列表
     *
     * @return 返回摄像头列表
     */
    public Map getCameras() {
        // Null when nothing could be fetched; otherwise the map is returned as the service sent
        // it.
        Map cameraList = null;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                cameraList = mCameraManagerProxy.getCameras();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return cameraList;
    }

    /**
     * 切换当前摄像设备
     *
     * @param cameraId 摄像头的ID
     */
    public void setCurrentCameraDevice(String cameraId) {
        // Gives no feedback; an unavailable service or a remote failure is dropped silently.
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                mCameraManagerProxy.setCurrentCameraDevice(cameraId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否内置摄像头
     *
     * @return true-内置,false-外置
     */
    public boolean isInnerCamera() {
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                return mCameraManagerProxy.isInnerCamera();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // false also when no service is reachable, so that case looks the same as an external
        // camera.
        return false;
    }

    /**
     * 设置手动追踪开关
     *
     * @param state 1-开,0-关
     * @return true 成功, false 失败
     */
    public boolean setManualFrameValue(int state) {
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                return mCameraManagerProxy.setManualFrameValue(state);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取手动追踪开关状态
     *
     * @return 1-开,0-关
     */
    public int getManualFrameValue() {
        // -1 means no state was read.
        int frameState = -1;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                frameState = mCameraManagerProxy.getManualFrameValue();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return frameState;
    }

    /**
     * 获取手动追踪列表
     *
     * @return 返回手动追踪列表
     */
    public List<ManualModel> getManualList() {
        // Stays null when the service is unavailable or returns a null or empty list; an empty
        // list is never returned.
        List<ManualModel> list = null;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                List<String> manualList = mCameraManagerProxy.getManualList();
                if (null != manualList && manualList.size() > 0) {
                    list = new ArrayList<>();
                    String[] parts;
                    for (String manual : manualList) {
                        // Fields are joined by "-,-": for "a-,-@null-,-b" the parts are a, @null
                        // and b, giving ManualModel("a", "", "b") because @null in the second
                        // field becomes an empty string.
                        parts = manual.split("-,-");
                        // Entries with fewer than three parts are skipped, and any parts past the
                        // third are ignored.
                        if (2 < parts.length) {
                            list.add(new ManualModel(parts[0], "@null".equals(parts[1]) ? "" : parts[1], parts[2]));
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取方向及系统状态
     *
     * @return 返回方向及系统状态
     */
    public boolean[] getDeviceState() {
        // Starts as an empty array, so an unavailable service or failed call does not return null.
        boolean[] deviceState = new boolean[0];
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                deviceState = mCameraManagerProxy.getDeviceState();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return deviceState;
    }

    public String addManual() {
        // Holds the id returned by the service, or null when none could be obtained.
        String id = null;
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                id = mCameraManagerProxy.addManual();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Like the other void calls, an absent service drops the request without notice.
     */
    public void updateManual() {
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                mCameraManagerProxy.updateManual();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void modifyManualName(String manual, String newName) {
        // The call goes out only when both strings are non-empty (null counts as empty) and
        // newName has at most 5 characters; a 6-character name is dropped without any error.
        if (!TextUtils.isEmpty(manual) && !TextUtils.isEmpty(newName) && 5 >= newName.length()) {
            try {
                if (null == mCameraManagerProxy) {
                    getService();
                }
                if (null != mCameraManagerProxy) {
                    mCameraManagerProxy.modifyManualName(manual, newName);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteManual(String id) {
        // A null or empty id is ignored without contacting the service.
        if (!TextUtils.isEmpty(id)) {
            try {
                if (null == mCameraManagerProxy) {
                    getService();
                }
                if (null != mCameraManagerProxy) {
                    mCameraManagerProxy.deleteManual(id);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setManual(String id) {
        // Same guard as deleteManual: a null or empty id sends nothing.
        if (!TextUtils.isEmpty(id)) {
            try {
                if (null == mCameraManagerProxy) {
                    getService();
                }
                if (null != mCameraManagerProxy) {
                    mCameraManagerProxy.setManual(id);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void resetManual() {
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                mCameraManagerProxy.resetManual();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getCurrentManual() {
        // Defaults to the empty string, unlike addManual's null, when no value is read.
        String id = "";
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                id = mCameraManagerProxy.getCurrentManual();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 控制运动
     */
    public void setControl(int control, int type) {
        // control is a direction constant and type a press type; for control top (1) and type
        // start the code sent is longClickStart[1]. A type other than single, start or stop sends
        // nothing, and a control outside 0 to 5 throws ArrayIndexOutOfBoundsException, which the
        // RemoteException handler does not catch.
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                switch (type) {
                    case single:
                        mCameraManagerProxy.setControl(singleClick[control]);
                        break;
                    case start:
                        mCameraManagerProxy.setControl(longClickStart[control]);
                        break;
                    case stop:
                        mCameraManagerProxy.setControl(longClickStop[control]);
                        break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 杀死当前摄像头
     */
    public void killCamera() {
        // With no service reachable the request is dropped without notice.
        try {
            if (null == mCameraManagerProxy) {
                getService();
            }
            if (null != mCameraManagerProxy) {
                mCameraManagerProxy.killCamera();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
