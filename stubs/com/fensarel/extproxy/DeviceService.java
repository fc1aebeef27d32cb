/*
 * Stand-in for the device ROM's ext_proxy service, device feature (pool code 1): plain fields for
 * what the device reports and what the SDK sets (identity, backlight, volume, time settings,
 * switches, autostart app), a list of the system screens asked for, screen power with per-package
 * status callbacks, a screenshot that writes a blank JPEG of the requested region, a boot
 * animation install that copies the zip, and the storage figures of the data partition.
 */
package com.fensarel.extproxy;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;

import com.fensarel.extmanager.device.IDevicesManager;
import com.fensarel.extmanager.device.callback.IScreenStatusCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DeviceService extends IDevicesManager.Stub {
    public String topPackage = "";
    public String topActivity = "";
    public int backlight;
    public int volume;
    public int projectId;
    public String sn;
    public String uuid;
    public String deviceName;
    public String hotspotSsid;
    public String hotspotPwd;
    public String projectionScreenCode;
    public String weather;
    public String deviceType = "";
    public String mac = "";
    public String systemVersion = "";
    public boolean screenOn = true;
    /** The system screens asked for, in order, e.g. "settings" or "fileManager:/sdcard". */
    public final List<String> openedScreens = new ArrayList<>();
    public String ntpService = "";
    public int year;
    public int month;
    public int day;
    public int hourOfDay;
    public int minute;
    public boolean use24HourFormat;
    public boolean autoTime;
    public String timeZone = TimeZone.getDefault().getID();
    public String timeType = "";
    public boolean adbEnabled;
    public boolean usbEnabled;
    public boolean verboseLog;
    public String bootApp = "";
    private final Map<String, IScreenStatusCallback> screenListeners = new HashMap<>();

    @Override
    public String getTopPackage() {
        return topPackage;
    }

    @Override
    public String getTopActivity() {
        return topActivity;
    }

    @Override
    public boolean screenShot(String saveFilePath, int rotate, int x, int y, int width, int height, int quality) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return false;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        // No pixels are read from the display: the JPEG comes from a new, empty bitmap of width by
        // height turned by rotate, so the file has the requested size but no screen content,
        // unlike a real screenshot.
        Bitmap region = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap shot = Bitmap.createBitmap(region, 0, 0, width, height, matrix, true);
        try (FileOutputStream out = new FileOutputStream(saveFilePath)) {
            return shot.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setBacklight(int value) {
        backlight = value;
    }

    /** Returns 0 once the zip is copied to savePath, 1 when it can't be. */
    @Override
    public int replaceBootLogoAnimation(String zipPath, String savePath) {
        try {
            Files.copy(new File(zipPath).toPath(), new File(savePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }

    @Override
    public int getProjectId() {
        return projectId;
    }

    @Override
    public String getSn() {
        return sn;
    }

    @Override
    public String getUuId() {
        return uuid;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String getHotspotSSid() {
        return hotspotSsid;
    }

    @Override
    public String getHotspotPwd() {
        return hotspotPwd;
    }

    @Override
    public String getProjectionScreenCode() {
        return projectionScreenCode;
    }

    @Override
    public String getWeather() {
        return weather;
    }

    @Override
    public void setScreenOn() throws RemoteException {
        setScreen(true);
    }

    @Override
    public void setScreenOff() throws RemoteException {
        setScreen(false);
    }

    private void setScreen(boolean on) throws RemoteException {
        if (screenOn != on) {
            screenOn = on;
            for (IScreenStatusCallback callback : screenListeners.values()) {
                callback.screenStatusListener(on);
            }
        }
    }

    @Override
    public boolean getScreenStatus() {
        return screenOn;
    }

    @Override
    public void registerScreenStatusChargeListener(String callPackage, IScreenStatusCallback callback) {
        screenListeners.put(callPackage, callback);
    }

    @Override
    public void unregisterScreenStatusChargeListener(String callPackage) {
        screenListeners.remove(callPackage);
    }

    @Override
    public void openSettings() {
        openedScreens.add("settings");
    }

    @Override
    public void openWhiteboard() {
        openedScreens.add("whiteboard");
    }

    @Override
    public void openFileManager(String path) {
        openedScreens.add("fileManager:" + path);
    }

    @Override
    public void openProjectionScreen() {
        openedScreens.add("projectionScreen");
    }

    @Override
    public void openMoreApp() {
        openedScreens.add("moreApp");
    }

    @Override
    public void openWelcomePage() {
        openedScreens.add("welcomePage");
    }

    @Override
    public void openHomePage() {
        openedScreens.add("homePage");
    }

    @Override
    public void openClearAPP(boolean isNowClear) {
        openedScreens.add(isNowClear ? "clearApp:now" : "clearApp:auto");
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getNTPService() {
        return ntpService;
    }

    /** An empty server name is refused. */
    @Override
    public boolean setNTPService(String ntpService) {
        if (ntpService == null || ntpService.isEmpty()) {
            return false;
        }
        this.ntpService = ntpService;
        return true;
    }

    @Override
    public boolean isADBEnable() {
        return adbEnabled;
    }

    @Override
    public void setADBEnable(boolean isEnable) {
        adbEnabled = isEnable;
    }

    @Override
    public void setDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public void setTime(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    @Override
    public void set24HourFormat(boolean isEnable) {
        use24HourFormat = isEnable;
    }

    @Override
    public boolean is24HourFormat() {
        return use24HourFormat;
    }

    @Override
    public boolean isAutoTime() {
        return autoTime;
    }

    @Override
    public void setAutoTime(boolean isAuto) {
        autoTime = isAuto;
    }

    @Override
    public String getCurrentTimeZone() {
        return timeZone;
    }

    @Override
    public void setTimeZone(String tz) {
        timeZone = tz;
    }

    @Override
    public String getTimeType() {
        return timeType;
    }

    @Override
    public void setTimeType(String type) {
        timeType = type;
    }

    @Override
    public boolean isUsbEnable() {
        return usbEnabled;
    }

    @Override
    public void setUsbEnable(boolean isEnable) {
        usbEnabled = isEnable;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public String getSystemVersion() {
        return systemVersion;
    }

    @Override
    public void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public void setBootApp(String appName) {
        bootApp = appName;
    }

    @Override
    public String getBootApp() {
        return bootApp;
    }

    @Override
    public long getSystemSpace() {
        return dataPartition().getTotalBytes();
    }

    @Override
    public long getUsedSpace() {
        StatFs data = dataPartition();
        return data.getTotalBytes() - data.getAvailableBytes();
    }

    @Override
    public long getSurplusSpace() {
        return dataPartition().getAvailableBytes();
    }

    @Override
    public void setLogVLevel() {
        verboseLog = true;
    }

    private static StatFs dataPartition() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }
}
