/*
 * Captures, saves, deletes and blurs screenshots. A capture comes from the last activity's window
 * drawing cache, or from a reflective call that yields a 100×100 image. captureAndSaveAsPNG writes
 * a bitmap as a PNG under the app cache's screenshot directory and recycles that bitmap on each of
 * its return paths. discardScreenshot and cleanupStaleScreenshots delete files only inside that
 * same directory. getRoundedBlurredBitmapWithOverlay builds a new blurred, rounded and tinted copy
 * and leaves the source bitmap alone.
 */
package com.selvero.xyxpos.dms.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.dms.DMSApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

// 截图
public class ScreensHotUtil {

    private static final String TAG = "ScreensHotUtil";
    /**
     * Relative to the context cache dir; save, discard and cleanup all build the path from this
     * value, so they must keep agreeing on it.
     */
    private static final String SCREENSHOT_DIRECTORY = "dms/screenshots";

    /**
     * Looks up a static screenshot(int, int) method on android.view.Surface by reflection and
     * calls it with 100, 100. Any failure, such as a missing class or method or an invoke error,
     * is logged and yields null.
     */
    public static Bitmap captureSystem() {
        Bitmap bitmap = null;
        try {
            Class<?> surface = Class.forName("android.view.Surface");
            Method method = surface.getMethod("screenshot", int.class, int.class);
            // The receiver is null because the method is static.
            bitmap = (Bitmap) method.invoke(null, 100, 100);
        } catch (Exception e) {
            CoreLogger.e(TAG, "系统截图失败", e);
        }
        return bitmap;
    }

    public static Bitmap capture() {
        // Returns null when no activity has been recorded or it has no window, so callers must
        // handle null.
        Activity activity = DMSApplication.instance.getLastActivity();
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View view = activity.getWindow().getDecorView();
        // The drawing cache has to be enabled and built before getDrawingCache can return a
        // bitmap.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // Yields null when the cache could not be built.
        return view != null && view.getDrawingCache() != null ? Bitmap.createBitmap(view.getDrawingCache()) : null;
    }

    /**
     * Takes ownership of the bitmap and returns the saved file's absolute path, or null on any
     * failure.
     */
    public static String captureAndSaveAsPNG(Context context, Bitmap bitmap, String fileName) {
        // A blank or whitespace-only name counts as invalid, and the bitmap is still recycled
        // here.
        if (bitmap == null || bitmap.isRecycled() || context == null
                || fileName == null || fileName.trim().isEmpty()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return null;
        }

        File cacheDir = new File(context.getCacheDir(), SCREENSHOT_DIRECTORY);
        // mkdirs runs only when the directory is missing, and its failure aborts the save.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            CoreLogger.w(TAG, "截图目录创建失败");
            bitmap.recycle();
            return null;
        }

        // Any character outside letters, digits, underscore, dot and hyphen becomes "_". For
        // example " report 1/a " trims to "report 1/a" and becomes "report_1_a".
        String safeFileName = fileName.trim().replaceAll("[^a-zA-Z0-9_.-]", "_");
        // The random UUID keeps repeated names from overwriting each other, and the ".png" suffix
        // is what discardScreenshot later requires before it deletes a file.
        File imagePath = new File(cacheDir, safeFileName + "_" + UUID.randomUUID() + ".png");
        FileOutputStream fos = null;
        boolean saved = false;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality argument of 100 has no effect. A false result leaves
            // saved unset, so the finally block deletes the partial file and the method returns
            // null.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            if (saved) {
                fos.flush();
                // The finally block still runs after this return: it closes the stream and
                // recycles the bitmap once the path is built.
                return imagePath.getAbsolutePath();
            }
        } catch (IOException e) {
            CoreLogger.e(TAG, "截图保存失败", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeError) {
                    CoreLogger.e(TAG, "截图文件关闭失败", closeError);
                }
            }
            // This covers both a false compress result and an IOException, because saved stays
            // false in either case.
            if (!saved) {
                StorageUtils.deleteTemporaryFile(imagePath, "截图保存失败后清理");
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * Both paths are canonicalised, which resolves ".." segments and links before the check. For
     * example ".../screenshots/../x.png" becomes ".../dms/x.png", fails the prefix check and is
     * left alone. Adding the separator keeps a sibling folder such as "screenshots2" from
     * matching.
     */
    public static void discardScreenshot(Context context, String filePath) {
        if (context == null || filePath == null) {
            return;
        }
        try {
            File file = new File(filePath).getCanonicalFile();
            File root = new File(context.getCacheDir(), SCREENSHOT_DIRECTORY).getCanonicalFile();
            String rootPath = root.getPath();
            if (!file.getPath().startsWith(rootPath + File.separator) || !file.getName().endsWith(".png")) {
                return;
            }
            StorageUtils.deleteTemporaryFile(file, "截图缓存清理");
        } catch (IOException error) {
            CoreLogger.e(TAG, "截图路径校验失败", error);
        }
    }

    /**
     * A null context or a non-positive age returns 0 without touching the disk. Otherwise the
     * method returns whatever StorageUtils.deleteStaleFiles reports for the screenshot directory.
     */
    public static int cleanupStaleScreenshots(Context context, long olderThanMillis) {
        if (context == null || olderThanMillis <= 0) {
            return 0;
        }
        return StorageUtils.deleteStaleFiles(new File(context.getCacheDir(), SCREENSHOT_DIRECTORY), olderThanMillis, "过期截图缓存");
    }

    /**
     * Returns a new bitmap and never recycles the input. A null or recycled input, or any
     * exception along the way, gives null.
     */
    public static Bitmap getRoundedBlurredBitmapWithOverlay(Context context, Bitmap bitmap, int radiusDimenId, int alphaColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            // 创建单独的输出 Bitmap，避免直接修改原始图像
            Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // The radius is in pixels, and ScriptIntrinsicBlur accepts values up to 25.
            blurScript.setRadius(23.0f);
            Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, blurredBitmap);
            blurScript.setInput(tmpIn);
            blurScript.forEach(tmpOut);
            tmpOut.copyTo(blurredBitmap);
            tmpIn.destroy();
            tmpOut.destroy();
            blurScript.destroy();
            rs.destroy();
            Bitmap roundedBitmap = Bitmap.createBitmap(blurredBitmap.getWidth(), blurredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);
            // The dimension resource is resolved to whole pixels for the corner radius.
            float radius = context.getResources().getDimensionPixelSize(radiusDimenId);
            RectF rectF = new RectF(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
            Path path = new Path();
            path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
            // Both draws below are confined to the rounded rectangle. The corners outside it stay
            // transparent because a freshly created ARGB_8888 bitmap starts fully transparent.
            canvas.clipPath(path);
            Paint paint = new Paint();
            canvas.drawBitmap(blurredBitmap, 0, 0, paint);
            // The same paint, which fills by default, now paints alphaColor over the blurred
            // image. The colour's alpha sets how strongly it tints.
            paint.setColor(alphaColor);
            canvas.drawPath(path, paint);
            // Only the rounded result survives; the intermediate blurred bitmap is freed here.
            blurredBitmap.recycle();
            return roundedBitmap;
        } catch (Exception e) {
            CoreLogger.e(TAG, "截图模糊处理失败", e);
            return null;
        }
    }
}
