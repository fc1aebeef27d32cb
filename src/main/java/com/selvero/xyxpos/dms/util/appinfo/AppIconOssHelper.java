/*
 * Produces a remote URL for an installed app's icon, stored in OSS under
 * dms/appIcon/<package>/icon.png. If the object already exists, the built URL is returned and any
 * leftover local copy is deleted; otherwise the icon is rendered to a PNG at the matching path
 * under the app's files directory, uploaded with a blocking call and then deleted. Every failure,
 * including an upload exception, yields an empty string. ensureOssReady is separate and reports an
 * initialization failure as false instead of throwing.
 */
package com.selvero.xyxpos.dms.util.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.dms.oss.AliyunOSSManager;
import com.selvero.xyxpos.dms.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用图标上传帮助类
 */
public class AppIconOssHelper {

    private static final String TAG = "AppIconOssHelper";
    private static final String OSS_APP_ICON_DIR = "dms/appIcon";
    private static final String LOCAL_APP_ICON_DIR = "dms/appIcon";
    private static final String ICON_FILE_NAME = "icon.png";
    private static final int DEFAULT_ICON_SIZE_PX = 96;

    /**
     * Returns false instead of propagating a RuntimeException from initialization, so callers can
     * skip icon reporting for this pass.
     */
    public static boolean ensureOssReady(Context context) {
        try {
            AliyunOSSManager.getInstance(context).ensureInitialized();
            return true;
        } catch (RuntimeException e) {
            CoreLogger.e(TAG, "OSS 初始化失败，应用图标本次不上报", e);
            return false;
        }
    }

    /**
     * 解析某个应用的图标远端地址：
     * 1. 远端已存在则直接返回地址，如果图标文件存在则销毁
     * 2. 远端不存在则先落本地，再上传 OSS
     */
    public static String resolveAppIconUrl(Context context, PackageManager packageManager, ApplicationInfo applicationInfo) {
        // Bad input returns "" rather than null, matching every failure path below.
        if (context == null || packageManager == null || applicationInfo == null
                || TextUtils.isEmpty(applicationInfo.packageName)) {
            return "";
        }

        String packageName = applicationInfo.packageName;
        String ossObjectKey = buildOssObjectKey(packageName);
        File localIconFile = getLocalIconFile(context, packageName);

        try {
            AliyunOSSManager ossManager = AliyunOSSManager.getInstance(context);
            String ossIconUrl = ossManager.buildFileUrl(ossObjectKey);
            if (ossManager.doesObjectExist(ossObjectKey)) {
                StorageUtils.deleteTemporaryFile(localIconFile, "应用图标远端已存在后清理");
                return ossIconUrl;
            }

            // A non-empty file left by an earlier failed upload is reused instead of redrawn; a
            // zero-length file is rewritten.
            if (!localIconFile.exists() || localIconFile.length() <= 0) {
                Drawable iconDrawable = packageManager.getApplicationIcon(applicationInfo);
                boolean saved = saveDrawableAsPng(iconDrawable, localIconFile);
                if (!saved) {
                    Log.w(TAG, "应用图标保存为空，跳过上传 packageName=" + packageName);
                    return "";
                }
            }

            // If the upload throws, the catch below skips the delete, so the local PNG stays for
            // the next attempt.
            String uploadedUrl = ossManager.uploadFileBlocking(localIconFile.getAbsolutePath(), ossObjectKey);
            StorageUtils.deleteTemporaryFile(localIconFile, "应用图标上传成功后清理");
            return uploadedUrl;
        } catch (Exception e) {
            Log.w(TAG, "应用图标处理失败 packageName=" + packageName, e);
            return "";
        }
    }

    /**
     * For "com.example.app" this yields dms/appIcon/com.example.app/icon.png; getLocalIconFile
     * mirrors the same relative path.
     */
    private static String buildOssObjectKey(String packageName) {
        return OSS_APP_ICON_DIR + "/" + packageName + "/" + ICON_FILE_NAME;
    }

    private static File getLocalIconFile(Context context, String packageName) {
        File baseDir = new File(context.getFilesDir(), LOCAL_APP_ICON_DIR);
        File appDir = new File(baseDir, packageName);
        return new File(appDir, ICON_FILE_NAME);
    }

    private static boolean saveDrawableAsPng(Drawable drawable, File targetFile) {
        if (drawable == null || targetFile == null) {
            return false;
        }

        File parent = targetFile.getParentFile();
        // Parent directories are created only when missing; a failed mkdirs aborts before any
        // stream is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "应用图标目录创建失败: " + parent.getAbsolutePath());
            return false;
        }

        Bitmap bitmap = drawableToBitmap(drawable);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            // PNG is lossless, so the quality argument of 100 has no effect; the result is
            // compress's own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception e) {
            Log.w(TAG, "应用图标保存失败: " + e.getMessage());
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * A BitmapDrawable holding a bitmap is returned as-is; any other drawable is drawn onto a new
     * ARGB_8888 bitmap.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap drawableBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (drawableBitmap != null) {
                return drawableBitmap;
            }
        }

        // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, fall back to 96
        // by 96 pixels.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_ICON_SIZE_PX;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_ICON_SIZE_PX;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
