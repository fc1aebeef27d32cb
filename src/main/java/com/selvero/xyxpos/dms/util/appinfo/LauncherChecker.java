/*
 * Looks up which package answers the HOME intent by default and compares a given package name
 * against it.
 */
package com.selvero.xyxpos.dms.util.appinfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class LauncherChecker {

    //获取当前默认 Launcher 包名
    public static String getDefaultLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolveInfo = context.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no resolvable HOME activity this returns null, and the comparisons below then yield
        // false.
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName;
        }
        return null;
    }

    // 判断某包名是否是默认 Launcher
    public static boolean isDefaultLauncher(Context context, String packageName) {
        // A null name is never the default launcher, and a null default never equals a non-null
        // name.
        if (packageName == null) return false;

        String defaultLauncher = getDefaultLauncherPackageName(context);
        return packageName.equals(defaultLauncher);
    }

    // 判断当前应用是否是默认 Launcher
    public static boolean isCurrentAppDefaultLauncher(Context context, String packageName) {
        // Passes the caller's package name through unchanged; the context's own package is not
        // used.
        return isDefaultLauncher(context, packageName);
    }
}
