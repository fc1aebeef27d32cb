/*
 * Builds the app list for this device by walking every installed package and dropping three kinds:
 * disabled ones, system apps that have no ACTION_MAIN activity and no HOME activity, and packages
 * matching a fixed name list. Each kept app becomes an AppInfo with its label, version, run state,
 * launcher flags, APK size, install date and source. The run state comes from one set of package
 * names built before the loop from ActivityManager processes and services, ps output and /proc
 * cmdline files. When AppIconOssHelper.ensureOssReady succeeds, icon URLs are resolved afterwards
 * on a small thread pool, and each task writes its URL into an AppInfo already in the returned
 * list.
 */
package com.selvero.xyxpos.dms.util.appinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter;
import com.selvero.xyxpos.core.util.CoreFileSizeFormatter;
import com.selvero.xyxpos.dms.bean.appinfo.AppInfo;
import com.selvero.xyxpos.dms.bean.appinfo.AppSourceType;
import com.selvero.xyxpos.dms.bean.appinfo.RunStateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Filtered app information helper.
 * Collects installed apps, skipping disabled apps, hidden system services
 * and system apps without a visible activity.
 */
public class FilteredAppInfoHelper {

    private static final String TAG = "Launcher";
    /**
     * Upper bound on icon worker threads; the pool size is the smaller of this and the item count,
     * so 2 items give 2 threads and 10 items give 3.
     */
    private static final int APP_ICON_UPLOAD_THREAD_COUNT = 3;

    public static List<AppInfo> getSystemSettingsApps(Context context) {
        List<AppInfo> list = new ArrayList<>();
        List<AppIconResolveItem> appIconResolveItems = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        // Disabled entries are included here so isAppEnabled can decide per package; the
        // launchable, running and launcher lookups are done once up front so each app in the loop
        // costs only a set lookup.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA | PackageManager.MATCH_DISABLED_COMPONENTS);
        Set<String> launchablePackages = getLaunchablePackages(context);
        Set<String> runningPackages = getRunningPackages(context);
        // Decided once per call; when false no icon items are queued, icons stay unset and the
        // logged icon count is 0.
        boolean ossReady = AppIconOssHelper.ensureOssReady(context);
        String launcherPackageName = LauncherChecker.getDefaultLauncherPackageName(context);

        for (ApplicationInfo app : apps) {
            try {
                String packageName = app.packageName;
                // Only the ENABLED and DEFAULT states pass, so any disabled state, including one
                // set by the user, drops the app.
                if (!isAppEnabled(context, packageName)) {
                    continue;
                }

                boolean systemApp = isSystemApp(app);
                boolean visibleInLauncher = launchablePackages.contains(packageName);
                // Only system apps are filtered here: one is kept if it is in the HOME-intent set
                // or has any ACTION_MAIN activity, while non-system apps always pass this step.
                if (systemApp && !visibleInLauncher && !hasVisibleActivity(context, packageName)) {
                    continue;
                }

                // Checked for every app that got this far, system or not, so a non-system package
                // matching the list is also dropped.
                if (isHiddenSystemService(packageName)) {
                    continue;
                }

                boolean isLauncher = TextUtils.equals(packageName, launcherPackageName);
                String appName = packageManager.getApplicationLabel(app).toString();
                // If the package can no longer be found, the catch below skips it and nothing is
                // added for it.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                String appVersion = packageInfo.versionName;
                long versionCode = getVersionCode(packageInfo);

                AppInfo appInfo = new AppInfo();
                appInfo.setName(appName);
                appInfo.setPackageName(packageName);
                appInfo.setAppVersion(appVersion);
                appInfo.setVersionCode(versionCode);
                appInfo.setRunState(RunStateType.fromObservation(runningPackages.contains(packageName),
                        Build.VERSION.SDK_INT).getState());
                appInfo.setSupportLauncher(visibleInLauncher);
                appInfo.setLauncher(isLauncher);
                appInfo.setSize(getInstalledPackageSize(app));
                // firstInstallTime is in epoch milliseconds; only the calendar date is kept.
                appInfo.setInstallDate(CoreDateTimeFormatter.format(new Date(packageInfo.firstInstallTime), "yyyy-MM-dd"));
                appInfo.setSource(getAppSource(packageName, systemApp).getSource());
                list.add(appInfo);
                if (ossReady) {
                    // Pairs the AppInfo that is already in the list with its ApplicationInfo, so
                    // the icon task writes into the same object the caller receives.
                    appIconResolveItems.add(new AppIconResolveItem(appInfo, app));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The failing package is skipped and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
        int noBlankIconCount = ossReady ? resolveAllAppIcons(context, packageManager, appIconResolveItems) : 0;
        Log.i(TAG, "应用列表采集完成，数量=" + list.size() + ", icon非空数量=" + noBlankIconCount + ", OSS就绪=" + ossReady);
        return list;
    }

    /**
     * Returns how many tasks produced a non-empty icon URL; null or empty input returns 0 before
     * any pool is created.
     */
    private static int resolveAllAppIcons(Context context,
                                          PackageManager packageManager,
                                          List<AppIconResolveItem> appIconResolveItems) {
        if (context == null || packageManager == null || appIconResolveItems == null || appIconResolveItems.isEmpty()) {
            return 0;
        }
        long startTimeMs = System.currentTimeMillis();
        int threadCount = Math.min(APP_ICON_UPLOAD_THREAD_COUNT, appIconResolveItems.size());
        Log.i(TAG, "应用图标开始处理，数量=" + appIconResolveItems.size() + ", 并发数=" + threadCount);
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        List<Future<Boolean>> futures = new ArrayList<>();
        // The tasks use the application context instead of the context passed by the caller.
        Context appContext = context.getApplicationContext();
        try {
            for (AppIconResolveItem item : appIconResolveItems) {
                futures.add(executorService.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        String iconUrl = AppIconOssHelper.resolveAppIconUrl(appContext, packageManager, item.applicationInfo);
                        // Runs on a worker thread; each task touches only its own AppInfo, and an
                        // empty or null URL is still written, replacing any earlier icon value.
                        item.appInfo.setIcon(iconUrl);
                        return !TextUtils.isEmpty(iconUrl);
                    }
                }));
            }
            int noBlankIconCount = 0;
            // Futures are awaited in submission order with no timeout, so this loop ends only
            // after the slowest task finishes or the thread is interrupted.
            for (Future<Boolean> future : futures) {
                try {
                    Boolean hasIcon = future.get();
                    if (Boolean.TRUE.equals(hasIcon)) {
                        noBlankIconCount++;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops counting; tasks not yet checked are
                    // cancelled by shutdownNow in the finally block, so their icons may stay unset
                    // and the count covers only futures checked so far.
                    Thread.currentThread().interrupt();
                    Log.w(TAG, "应用图标处理被中断，已完成数量=" + noBlankIconCount);
                    break;
                } catch (ExecutionException e) {
                    // A task that threw counts as having no icon, and the loop moves on to the
                    // next future.
                    Throwable cause = e.getCause();
                    Log.w(TAG, "应用图标任务失败: " + (cause != null ? cause.getMessage() : e.getMessage()));
                }
            }
            Log.i(TAG, "应用图标全部处理完成，成功数量=" + noBlankIconCount + ", 总数量=" + appIconResolveItems.size()
                    + ", costTime=" + (System.currentTimeMillis() - startTimeMs) + "ms");
            return noBlankIconCount;
        } finally {
            // On the normal path every future has completed and this only frees the threads; after
            // a break it also interrupts tasks still running.
            executorService.shutdownNow();
        }
    }

    /**
     * Judge the app source type by package name.
     *
     * @param context     context
     * @param packageName app package name
     * @return app source type
     */
    public static AppSourceType getAppSource(Context context, String packageName) {
        // A null context, an empty name or an unknown package are all reported as Source_THIRD.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return AppSourceType.Source_THIRD;
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return getAppSource(packageName, isSystemApp(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            return AppSourceType.Source_THIRD;
        }
    }

    /**
     * The name check comes first, so a system-flagged package whose name contains the literal is
     * reported as Source_ONESELF, not Source_SYSTEM.
     */
    private static AppSourceType getAppSource(String packageName, boolean systemApp) {
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.selvero")) {
            return AppSourceType.Source_ONESELF;
        }
        if (systemApp) {
            return AppSourceType.Source_SYSTEM;
        }
        return AppSourceType.Source_THIRD;
    }

    private static boolean isSystemApp(ApplicationInfo applicationInfo) {
        if (applicationInfo == null) {
            return false;
        }
        // An updated preinstalled app carries FLAG_UPDATED_SYSTEM_APP, so it still counts as a
        // system app.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    /**
     * Returns the union of four sources. ActivityManager process names are added as-is, so a name
     * like "pkg:remote" keeps its suffix, while the ps and /proc paths strip it; callers test
     * exact package names, so extra entries simply never match.
     */
    private static Set<String> getRunningPackages(Context context) {
        Set<String> runningPackages = new HashSet<>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return runningPackages;
        }

        // Each source has its own try, so a failure in one, such as a SecurityException, still
        // lets the others add their names.
        try {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(processInfo.processName)) {
                        runningPackages.add(processInfo.processName);
                    }
                    if (processInfo.pkgList != null) {
                        for (String pkg : processInfo.pkgList) {
                            if (!TextUtils.isEmpty(pkg)) {
                                runningPackages.add(pkg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取运行进程失败: " + e.getMessage());
        }

        try {
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                    if (serviceInfo == null || serviceInfo.service == null) {
                        continue;
                    }
                    String packageName = serviceInfo.service.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        runningPackages.add(packageName);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取运行服务失败: " + e.getMessage());
        }

        // Snapshot taken before ps and /proc run, so the two returned counts are only names those
        // steps newly added.
        int activityManagerCount = runningPackages.size();
        int psPackageCount = collectRunningPackagesFromPs(runningPackages);
        int procPackageCount = collectRunningPackagesFromProc(runningPackages);
        Log.i(TAG, "运行应用采集完成，ActivityManager数量=" + activityManagerCount
                + ", ps补充数量=" + psPackageCount
                + ", proc补充数量=" + procPackageCount
                + ", 总数量=" + runningPackages.size()
                + ", 包名=" + runningPackages);
        return runningPackages;
    }

    /**
     * Tries "ps -A -o NAME", one name per line, and falls back to plain "ps" (last column per
     * line) only on a non-zero exit or an exception. Names added by a failed first attempt stay in
     * the set, and the result counts only new names.
     */
    private static int collectRunningPackagesFromPs(Set<String> runningPackages) {
        int beforeCount = runningPackages.size();
        boolean collected = collectRunningPackagesFromPsCommand(runningPackages,
                "ps -A -o NAME", true);
        if (!collected) {
            collectRunningPackagesFromPsCommand(runningPackages, "ps", false);
        }
        return runningPackages.size() - beforeCount;
    }

    private static boolean collectRunningPackagesFromPsCommand(Set<String> runningPackages,
                                                               String command,
                                                               boolean processNameOnly) {
        Process process = null;
        try {
            // Runs through sh -c with stderr merged into stdout, so error text is parsed like
            // process lines and kept only if it passes addPackageFromProcessName.
            process = new ProcessBuilder("sh", "-c", command)
                    .redirectErrorStream(true)
                    .start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String processName = extractProcessNameFromPsLine(line, processNameOnly);
                    addPackageFromProcessName(runningPackages, processName);
                }
            }
            // Waiting only after the output has been read to the end keeps the child from blocking
            // on a full pipe.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.w(TAG, "运行应用 ps 命令失败 command=" + command + ", exitCode=" + exitCode);
                // Names read before a non-zero exit are already in the set; returning false only
                // triggers the fallback command.
                return false;
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "运行应用 ps 命令异常 command=" + command + ", error=" + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "运行应用 ps 命令被中断 command=" + command);
        } finally {
            if (process != null) {
                // Runs on every path, including exceptions, so no child process is left behind.
                process.destroy();
            }
        }
        return false;
    }

    private static String extractProcessNameFromPsLine(String line, boolean processNameOnly) {
        if (TextUtils.isEmpty(line)) {
            return "";
        }
        String trimmedLine = line.trim();
        // Skips header lines: "NAME" from the -o NAME form and lines starting with "USER " from
        // plain ps.
        if (TextUtils.isEmpty(trimmedLine)
                || "NAME".equalsIgnoreCase(trimmedLine)
                || trimmedLine.startsWith("USER ")) {
            return "";
        }
        if (processNameOnly) {
            return trimmedLine;
        }
        // Plain ps puts the name last, so "u0_a12 1234 567 ... com.example.app" yields
        // "com.example.app".
        String[] columns = trimmedLine.split("\\s+");
        return columns.length == 0 ? "" : columns[columns.length - 1];
    }

    /**
     * Each numeric directory under /proc is one PID; an unreadable or empty cmdline yields "" and
     * adds nothing, and an unreadable /proc adds nothing and returns 0.
     */
    private static int collectRunningPackagesFromProc(Set<String> runningPackages) {
        File procDir = new File("/proc");
        File[] files = procDir.listFiles();
        if (files == null) {
            Log.w(TAG, "无法读取 /proc，运行状态仅使用 ActivityManager 结果");
            return 0;
        }

        int beforeCount = runningPackages.size();
        for (File file : files) {
            if (file == null || !file.isDirectory() || !isNumeric(file.getName())) {
                continue;
            }

            String processName = readProcessName(new File(file, "cmdline"));
            addPackageFromProcessName(runningPackages, processName);
        }
        return runningPackages.size() - beforeCount;
    }

    private static String readProcessName(File cmdlineFile) {
        // Only the first 512 bytes are read; cmdline arguments are NUL-separated, so the text
        // before the first NUL is the process name, cut at 512 bytes if longer.
        byte[] buffer = new byte[512];
        try (FileInputStream inputStream = new FileInputStream(cmdlineFile)) {
            int length = inputStream.read(buffer);
            if (length <= 0) {
                return "";
            }
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, StandardCharsets.UTF_8).trim();
        } catch (IOException | SecurityException e) {
            return "";
        }
    }

    private static void addPackageFromProcessName(Set<String> runningPackages, String processName) {
        // Names without a dot, such as "init" or kernel thread names, are dropped because they
        // cannot match a package name.
        if (TextUtils.isEmpty(processName) || !processName.contains(".")) {
            return;
        }

        // "com.example.app:remote" becomes "com.example.app"; a colon at index 0 is left alone.
        int separatorIndex = processName.indexOf(':');
        if (separatorIndex > 0) {
            processName = processName.substring(0, separatorIndex);
        }

        if (!TextUtils.isEmpty(processName)) {
            runningPackages.add(processName);
        }
    }

    private static boolean isNumeric(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the base APK and any split APKs, with a missing path counting as 0; for example a 10 MB
     * base plus a 2 MB split is formatted as 12 MB.
     */
    private static String getInstalledPackageSize(ApplicationInfo applicationInfo) {
        long sizeBytes = 0;
        sizeBytes += getFileSize(applicationInfo.sourceDir);

        if (applicationInfo.splitSourceDirs != null) {
            for (String splitSourceDir : applicationInfo.splitSourceDirs) {
                sizeBytes += getFileSize(splitSourceDir);
            }
        }

        return CoreFileSizeFormatter.format(sizeBytes);
    }

    private static long getFileSize(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        File file = new File(filePath);
        return file.exists() && file.isFile() ? file.length() : 0;
    }

    private static boolean isAppEnabled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        int enabledSetting = packageManager.getApplicationEnabledSetting(packageName);

        return enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }

    /**
     * Collects packages that have an activity for MAIN with the HOME category; this set drives
     * both the system-app filter and supportLauncher.
     */
    private static Set<String> getLaunchablePackages(Context context) {
        Set<String> launchablePackages = new HashSet<>();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);

        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(launcherIntent, 0)) {
            launchablePackages.add(resolveInfo.activityInfo.packageName);
        }
        return launchablePackages;
    }

    /**
     * Matches any ACTION_MAIN activity in the package with no category filter; MATCH_ALL widens
     * the query beyond the default matching flags.
     */
    private static boolean hasVisibleActivity(Context context, String packageName) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setPackage(packageName);
        return !context.getPackageManager().queryIntentActivities(launchIntent, PackageManager.MATCH_ALL)
                .isEmpty();
    }

    /**
     * Prefix matches except one exact name; the last prefix ends with a dot, so only names under
     * that namespace match.
     */
    private static boolean isHiddenSystemService(String packageName) {
        return packageName.startsWith("com.android.systemui")
                || packageName.startsWith("com.android.server")
                || packageName.startsWith("com.android.os")
                || packageName.equals("com.google.android.gms")
                || packageName.startsWith("com.miui.system")
                || packageName.startsWith("com.huawei.hwid")
                || packageName.startsWith("com.oppo.");
    }

    private static long getVersionCode(PackageInfo packageInfo) {
        // From API 28 the long code also carries versionCodeMajor in its upper 32 bits; older
        // releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    /**
     * Holds one pending icon lookup: the AppInfo to fill and the ApplicationInfo used to look up
     * its icon.
     */
    private static class AppIconResolveItem {
        private final AppInfo appInfo;
        private final ApplicationInfo applicationInfo;

        private AppIconResolveItem(AppInfo appInfo, ApplicationInfo applicationInfo) {
            this.appInfo = appInfo;
            this.applicationInfo = applicationInfo;
        }
    }
}
