/*
 * Runs install and firmware commands end to end under Robolectric. Each test logs DMSActionService
 * in, hands it a PushBean, then pumps started services and the main looper through until() until
 * DmsServerStub has recorded the expected report, the device call log shows the expected SysApi
 * call, or the update journal in shared preferences holds the reply. device() gives each test its
 * own copy of the server's data and points ConfigUtil.BASE_URL at the running server; shutDown()
 * waits for the journal to finish sending before it tears everything down. Services live in one
 * map keyed by class name, which startService, until() and restart() all share.
 */
package com.selvero.xyxpos.dms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.sysapi.SysApiManager;
import com.selvero.xyxpos.dms.DMSApplication;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.DownloadStyle;
import com.selvero.xyxpos.dms.bean.ota.OtaUpdateBean;
import com.selvero.xyxpos.dms.bean.push.PushBean;
import com.selvero.xyxpos.dms.dialog.CheckVersionDialog;
import com.selvero.xyxpos.dms.retrofit.http.RetrofitFactory;
import com.selvero.xyxpos.dms.ui.FirmwareConsentActivity;
import com.selvero.xyxpos.dms.update.DownloadArtifactIdentity;
import com.selvero.xyxpos.dms.update.UpdateJob;
import com.selvero.xyxpos.dms.update.UpdateJournal;
import com.selvero.xyxpos.dms.util.ConfigUtil;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * Install and firmware commands through DMSActionService's hand-over and OtaOrApKDownloadService, against
 * the server stand-in and the SysApi stand-in. The test plays Android's part: services started are created
 * and started, FileDownloader's service is bound, a reboot is a new boot_count.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePipelineTest {
    /**
     * The package name written into apps/2.json and into the archive info from apkArchive(), so
     * installed() finds whatever the install produced.
     */
    private static final String APK_PACKAGE = "com.selvero.standin";
    private final DMSApplication app = (DMSApplication) RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class name, so a second start reuses the running service.
     * Insertion order is kept, so shutDown destroys the downloader's service first, because
     * device() registers it first.
     */
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    /** The download root is the device's /sdcard/dsm: what the test makes of it there goes at the end. */
    private final File made = !new File("/sdcard").exists() ? new File("/sdcard")
            : !new File("/sdcard/dsm").exists() ? new File("/sdcard/dsm") : null;
    private DmsServerStub server;
    private File data;
    /**
     * Raised on every startCommand, so each start delivered to a service carries a distinct id.
     */
    private int startId;

    @Before
    public void device() throws Exception {
        // A fresh temp copy per test lets write() change records and files without touching
        // stubs/server-data.
        data = Files.createTempDirectory("dms-updates").toFile();
        // Files.walk lists a directory before its entries, so createDirectories runs before any
        // file is copied into it. The root relativizes to an empty path, which resolves to data
        // itself.
        try (Stream<Path> files = Files.walk(new File("stubs/server-data").toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(new File("stubs/server-data").toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
        }
        write("files/standin.apk", "stand-in package");
        // APP commands in these tests name target 2. This record points at standin.apk with
        // versionCode 2, which the success test asserts on the installed package.
        write("apps/2.json", "{\"id\":\"2\",\"name\":\"Stand-in app\",\"packageName\":\"" + APK_PACKAGE
                + "\",\"versionName\":\"2.0\",\"versionCode\":2,\"file\":\"standin.apk\"}");
        server = new DmsServerStub(data, new File(data, "work"));
        // Port 0 lets the server take a free port, which port() reads back for BASE_URL and for
        // the firmware record URLs.
        server.start(0);
        ConfigUtil.BASE_URL = "https://dms-stub.test:" + server.port() + "/api/";
        RetrofitFactory.reset();
        ShadowEnvironment.addExternalDir("sdcard");
        // Gives block counts for /sdcard, so a free-space query under the download root has
        // figures to read.
        ShadowStatFs.registerStats("/sdcard", 1 << 20, 1 << 19, 1 << 19);
        // Notifications carry the firmware consent page in consent(); storage access covers the
        // /sdcard/dsm download root.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // reboot() raises this to 2, so a job waiting across a reboot can tell that the device
        // started again.
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 1);
        System.setProperty("sysapi.serial", "SN-UPDATES-1");
        // Progress goes to the main thread message by message: no batch is left behind when a test's looper goes.
        FileDownloader.disableAvoidDropFrame();
        // Created once and registered like any other service, but until() never destroys it even
        // if it stops itself.
        ServiceController<FileDownloadService.SeparateProcessService> downloads =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        services.put(FileDownloadService.SeparateProcessService.class.getName(), downloads);
        // Its service runs in its own process on a device; here both share one message flow, which the app's side reads.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        // Any bindService to this component gets this binder, so FileDownloader connects to the
        // service in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloads.get().onBind(new Intent()));
    }

    @After
    public void shutDown() throws Exception {
        // Waits until the journal's static sending flag clears, so no report is still in flight
        // when the server stops below.
        until(() -> !(Boolean) ReflectionHelpers.getStaticField(UpdateJournal.class, "sending"));
        FileDownloader.getImpl().unBindService();
        for (ServiceController<?> service : services.values()) service.destroy();
        // Clearing the singleton makes the next getInstance detect the SysApi service again from
        // that test's package state.
        ReflectionHelpers.setStaticField(SysApiManager.class, "instance", null);
        System.clearProperty("sysapi.serial");
        server.stop();
        delete(data);
        // made is set only when this run had to create /sdcard or /sdcard/dsm, so only a directory
        // the test created is removed.
        if (made != null) delete(made);
    }

    @Test
    public void remoteApkInstallIsDownloadedCheckedInstalledConfirmedAndReported() throws Exception {
        DMSActionService actions = loggedIn(true);
        // A set-up activity gives the progress dialog a screen to show on; the dialog is read back
        // from ShadowDialog afterwards.
        Robolectric.buildActivity(Activity.class).setup();
        actions.handleUpdateCommand(push("evt-apk", "APP", "APP_INSERT", "2"));
        // Must follow handleUpdateCommand, because the archive path comes from the active job's
        // command.
        String apk = apkArchive();

        // Both conditions must hold: the package is installed and the server got a SUCCESS report
        // for this event.
        until(() -> installed() != null && reported("updateRemoteOperation", "evt-apk", "SUCCESS"));
        assertEquals(2L, installed().getLongVersionCode());
        assertTrue(deviceLog().contains("sysapi installApp " + apk));
        until(() -> !new File(apk).exists()); // the package goes once installed
        // Acknowledged by the server, the result becomes the reply on /DMS/WEB/<SN> (sent once MQTT is up).
        until(() -> journal().contains("\"id\":\"evt-apk\",\"kind\":\"WEB\""));
        assertTrue(journal().contains("\"action\":\"APP_INSERT\""));
        CheckVersionDialog progress = (CheckVersionDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dms_install_complete), text(progress, R.id.tv_download_status));
        // Nothing is left to do: the update service stops.
        until(() -> !services.containsKey(OtaOrApKDownloadService.class.getName()));
    }

    @Test
    public void aDownloadThatFailsItsDigestIsReportedFailedAndRemoved() throws Exception {
        DMSActionService actions = loggedIn(true);
        actions.handleUpdateCommand(push("evt-bad", "APP", "APP_INSERT", "2"));
        String apk = apkArchive();
        // The update service has not run yet, because services start only inside until(). The
        // download therefore fetches these changed bytes.
        write("files/standin.apk", "stand-in PACKAGE"); // same size, other bytes than the record's digest

        until(() -> reported("updateRemoteOperation", "evt-bad", "FAIL"));
        assertFalse(new File(apk).exists());
        assertFalse(deviceLog().contains("installApp " + apk));
        assertTrue(journal().contains(app.getString(R.string.dms_download_file_verification_failed)));
    }

    @Test
    public void aCompulsoryFirmwareUpgradeEndsInSuccessOnceTheDeviceComesBackWithTheNewVersion() throws Exception {
        DMSActionService actions = loggedIn(true);
        actions.handleUpdateCommand(push("evt-fw", "DEVICE", "FIRMWARE_UPGRADE", "2"));

        // UpdateJournal.active(app) is read on every poll, so the path is the firmware file of the
        // job still in progress.
        until(() -> deviceLog().contains("sysapi systemUpgrade " + UpdateJournal.active(app).path));
        until(() -> firmwareStates("2").equals(List.of("INIT", "DOWNLOADING", "UPGRADING")));
        // Before the reboot the job stays active in INSTALLING; only the version seen after
        // restart settles it.
        assertEquals("INSTALLING", UpdateJournal.active(app).phase);

        // boot_count goes to 2 and the firmware version reads 2.0.0, after which the job must
        // report SUCCESS and leave the journal empty.
        reboot("2.0.0");
        until(() -> reported("updateRemoteOperation", "evt-fw", "SUCCESS"));
        assertEquals(List.of("INIT", "DOWNLOADING", "UPGRADING", "SUCCESS"), firmwareStates("2"));
        assertEquals(null, UpdateJournal.active(app));
    }

    @Test
    public void aFirmwareRecordWhoseDigestIsMd5IsRefused() throws Exception {
        byte[] zip = Files.readAllBytes(new File(data, "files/firmware-1.zip").toPath());
        // %032x pads to 32 hex digits, because BigInteger drops leading zero bytes of the digest.
        // Record 3 carries this MD5 as its sign, and the command must end in FAIL with no active
        // job.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        write("records/3.json", "{\"id\":\"3\",\"compulsion\":true,\"firmwareStore\":{\"id\":\"3\",\"name\":\"firmware-1.zip\","
                + "\"version\":\"1.0.2\",\"file\":\"https://dms-stub.test:" + server.port() + "/files/firmware-1.zip\","
                + "\"size\":\"" + zip.length + "\",\"sign\":\"" + md5 + "\"}}");
        DMSActionService actions = loggedIn(true);
        actions.handleUpdateCommand(push("evt-md5", "DEVICE", "FIRMWARE_UPGRADE", "3"));
        until(() -> reported("updateRemoteOperation", "evt-md5", "FAIL"));
        assertEquals(null, UpdateJournal.active(app));
    }

    @Test
    public void aFirmwareThatIsNotCompulsoryWaitsForConsentThenIsRefusedOrAccepted() throws Exception {
        DMSActionService actions = loggedIn(true);
        actions.handleUpdateCommand(push("evt-no", "DEVICE", "FIRMWARE_UPGRADE", "1"));
        // Record 1 is not compulsory, so the job waits for the consent page; Cancel ends it with
        // states INIT then FAIL.
        consent(app.getString(R.string.dms_cancel));
        until(() -> reported("updateRemoteOperation", "evt-no", "FAIL"));
        assertEquals(List.of("INIT", "FAIL"), firmwareStates("1"));

        actions.handleUpdateCommand(push("evt-yes", "DEVICE", "FIRMWARE_UPGRADE", "1"));
        consent(app.getString(R.string.dms_confirm));
        until(() -> deviceLog().contains("sysapi systemUpgrade " + UpdateJournal.active(app).path));
        // Reports for record 1 accumulate across both commands, so five rows mean INIT, FAIL from
        // the refusal and INIT, DOWNLOADING, UPGRADING from the acceptance.
        until(() -> firmwareStates("1").size() == 5);
        assertEquals(List.of("INIT", "FAIL", "INIT", "DOWNLOADING", "UPGRADING"), firmwareStates("1"));
    }

    @Test
    public void theProgressDialogFollowsTheDownloadStyleEvents() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        OtaUpdateBean info = new OtaUpdateBean();
        info.setFirmwareStore(new OtaUpdateBean.FirmwareStoreDTO());
        info.getFirmwareStore().setName("Stand-in app");
        // Only the store name is set on the bean; the dialog is read back as the latest one shown.
        assertTrue(CheckVersionDialog.showAutomaticDownload(screen, info, 2, true));
        CheckVersionDialog dialog = (CheckVersionDialog) ShadowDialog.getLatestDialog();
        View bar = dialog.findViewById(R.id.sb_progress);

        // Each post idles the main looper, so the dialog's subscriber has handled the event before
        // the asserts. Style 2 at 40 shows in progress with the bar at 40; style 0 with a message
        // shows it and the bottom buttons.
        post(new DownloadStyle(2, 40, 400, 1000));
        assertEquals(app.getString(R.string.dms_download_in_progress), text(dialog, R.id.tv_download_status));
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        post(new DownloadStyle(0, 0, 0, 0, "boom"));
        assertEquals("boom", text(dialog, R.id.tv_download_progress));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttomLinear).getVisibility());
        // Style 6 with its flag set shows the install-status check and hides the bar. Style 5
        // shows install complete, and the dialog closes within 1500 ms of looper time.
        post(new DownloadStyle(6, 100, 0, 0, "checking", true));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_check_install_status).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        post(new DownloadStyle(5, 100));
        assertEquals(app.getString(R.string.dms_install_complete), text(dialog, R.id.tv_download_status));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInterruptedJobIsTakenUpAgainWhenTheServiceStartsAfterARestart() throws Exception {
        DMSActionService actions = loggedIn(true);
        actions.handleUpdateCommand(push("evt-kill", "APP", "APP_INSERT", "2"));
        apkArchive();
        // Dropping the queued start intents means the update service is never created, so only the
        // job in the journal is left to resume it.
        shadowOf(app).clearStartedServices(); // the process dies before the update service runs

        restart();
        until(() -> reported("updateRemoteOperation", "evt-kill", "SUCCESS"));
        assertEquals(2L, installed().getLongVersionCode());
    }

    @Test
    public void theManualInstallStatusCheckAsksTheJournalAndEndsOnceTheInstallShows() throws Exception {
        DMSActionService actions = loggedIn(false); // no SysApi: the system's installer asks the user
        Robolectric.buildActivity(Activity.class).setup();
        actions.handleUpdateCommand(push("evt-check", "APP", "APP_INSERT", "2"));
        String apk = apkArchive();
        // A one-element array lets the polling lambda keep the dialog it found.
        CheckVersionDialog[] dialog = new CheckVersionDialog[1];
        until(() -> (dialog[0] = (CheckVersionDialog) ShadowDialog.getLatestDialog()) != null
                && dialog[0].findViewById(R.id.tv_check_install_status).getVisibility() == View.VISIBLE);
        // A tap before the package exists must leave the check pending.
        dialog[0].findViewById(R.id.tv_check_install_status).performClick();
        until(() -> app.getString(R.string.dms_install_check_pending).equals(text(dialog[0], R.id.tv_download_progress)));

        // The package recorded at the archive path is installed with a current lastUpdateTime; the
        // next tap must then find it and finish.
        PackageInfo done = app.getPackageManager().getPackageArchiveInfo(apk, 0);
        done.lastUpdateTime = System.currentTimeMillis();
        shadowOf(app.getPackageManager()).installPackage(done); // the user confirmed the system's install page
        dialog[0].findViewById(R.id.tv_check_install_status).performClick();
        until(() -> app.getString(R.string.dms_install_complete).equals(text(dialog[0], R.id.tv_download_status)));
        until(() -> reported("updateRemoteOperation", "evt-check", "SUCCESS"));
    }

    /** A started DMSActionService that has logged in; the SysApi service is installed or not. */
    private DMSActionService loggedIn(boolean sysApi) throws Exception {
        // Cleared first so SysApi detection sees the package state set up just below.
        ReflectionHelpers.setStaticField(SysApiManager.class, "instance", null);
        if (sysApi) {
            // Installing a package under the SysApi service's name is what makes the service count
            // as present.
            PackageInfo service = new PackageInfo();
            service.packageName = "com.paydevice.system.sysapiservice";
            shadowOf(app.getPackageManager()).installPackage(service);
        }
        // When the service is absent the wait is 0, so the no-SysApi case does not wait.
        SysApiManager.getInstance(app).awaitSysApi(sysApi ? 5000 : 0);
        startService(new Intent(app, DMSActionService.class));
        // Login runs asynchronously, so until() keeps pumping services and the looper until
        // isLogin is set.
        until(() -> app.isLogin);
        return (DMSActionService) services.get(DMSActionService.class.getName()).get();
    }

    /** The update service and the resident service go; the resident one starts again, as at boot. */
    private void restart() throws Exception {
        // Removing the controllers before destroying them keeps until() from polling dead
        // services; the next start builds new ones.
        for (String name : List.of(OtaOrApKDownloadService.class.getName(), DMSActionService.class.getName())) {
            ServiceController<?> service = services.remove(name);
            if (service != null) service.destroy();
        }
        startService(new Intent(app, DMSActionService.class));
    }

    private void reboot(String firmware) throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "boot_count", 2);
        ShadowSystemProperties.override("ro.fw.version", firmware);
        restart();
    }

    /** The archive the device reads at the path the active APK job downloads to; its path. */
    private String apkArchive() {
        UpdateJob job = UpdateJournal.active(app);
        // Mirrors the download location: /sdcard/dsm/apk, the job command's artifact key, then the
        // app name from apps/2.json with .apk. This only works while a job is active.
        String path = "/sdcard/dsm/apk/" + DownloadArtifactIdentity.key(job.command) + "/Stand-in app.apk";
        PackageInfo apk = new PackageInfo();
        apk.packageName = APK_PACKAGE;
        apk.setLongVersionCode(2);
        apk.applicationInfo = new ApplicationInfo();
        apk.applicationInfo.packageName = APK_PACKAGE;
        apk.signingInfo = new SigningInfo();
        shadowOf(apk.signingInfo).setSignatures(new Signature[] {new Signature("0a0b0c")});
        // Makes getPackageArchiveInfo on this path return versionCode 2 with one signature, which
        // the install step reads from the downloaded file.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, apk);
        return path;
    }

    private PackageInfo installed() {
        // Any lookup failure, such as the package not being installed, yields null, so polls can
        // test installed() != null.
        try {
            return app.getPackageManager().getPackageInfo(APK_PACKAGE, 0);
        } catch (Exception absent) {
            return null;
        }
    }

    /** Opens the consent page as the notification does and taps a button of its dialog. */
    private void consent(String button) throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(notifications).getNotification(2020) != null);
        // The page is opened from the intent saved in the notification's PendingIntent, as tapping
        // the notification would.
        Intent page = shadowOf(shadowOf(notifications).getNotification(2020).contentIntent).getSavedIntent();
        // Remembering the dialog shown before means the wait ends only on a new dialog that is
        // showing.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(FirmwareConsentActivity.class, page).setup();
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        // Clearing notifications makes a later consent() wait for a fresh notification rather than
        // reuse this one.
        notifications.cancelAll();
    }

    private static boolean click(View view, String label) {
        // Depth-first search that stops at the first TextView whose text equals the label. It
        // returns performClick's result, or false when nothing matches.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private static PushBean push(String eventId, String type, String action, String targetId) {
        PushBean push = new PushBean();
        push.setEventId(eventId);
        push.setType(type);
        push.setAction(action);
        push.setTargetId(targetId);
        return push;
    }

    private boolean reported(String endpoint, String id, String state) {
        // The id and the state must appear in the same report body; the id is matched as a regex
        // with anything around it.
        return server.reports(endpoint).stream().anyMatch(body -> JSON.toJSONString(body)
                .matches(".*\"id\":\"" + id + "\".*") && JSON.toJSONString(body).contains("\"state\":\"" + state + "\""));
    }

    private List<String> firmwareStates(String recordId) {
        List<String> states = new ArrayList<>();
        // Rows come in the order the server recorded them, so the list gives the state sequence of
        // one firmware record.
        for (Object row : server.reports("updateRecordInfo")) {
            if (recordId.equals(((com.alibaba.fastjson.JSONObject) row).getString("id"))) {
                states.add(((com.alibaba.fastjson.JSONObject) row).getString("state"));
            }
        }
        return states;
    }

    private String journal() {
        // Yields an empty string until the journal has written any reports, so contains() stays
        // false while polling.
        return app.getSharedPreferences("update_journal", Context.MODE_PRIVATE).getString("reports", "");
    }

    private static String deviceLog() {
        try {
            // DMS_DEVICE_LOG can redirect the file. A missing file reads as empty, so polls simply
            // keep waiting.
            String log = System.getenv("DMS_DEVICE_LOG");
            return new String(Files.readAllBytes(new File(log == null ? "target/device-calls.log" : log).toPath()),
                    StandardCharsets.UTF_8);
        } catch (java.io.IOException absent) {
            return "";
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what Android would (started services, the main looper) until done, 30 s at most. */
    private void until(BooleanSupplier done) throws Exception {
        // done is checked before each round, so a condition already true returns without pumping.
        // 1500 rounds of 10 ms looper time plus a 10 ms sleep set the limit.
        for (int round = 0; !done.getAsBoolean(); round++) {
            assertTrue("timed out", round < 1500);
            // A service that stopped itself is destroyed and dropped before queued starts are
            // delivered, so a start for it builds a new instance.
            services.entrySet().removeIf(service -> {
                boolean stopped = shadowOf((android.app.Service) service.getValue().get()).isStoppedBySelf()
                        && !service.getKey().equals(FileDownloadService.SeparateProcessService.class.getName());
                if (stopped) service.getValue().destroy();
                return stopped;
            });
            // getNextStartedService consumes the queue, so each start intent is delivered once.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                startService(started);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        // A new controller is created once; a service already running only gets another
        // startCommand with the new intent.
        if (service == null) {
            service = Robolectric.buildService((Class<android.app.Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void write(String name, String content) throws Exception {
        // Creates or truncates the file; its directory must already exist in the copied tree.
        Files.write(new File(data, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(File root) throws Exception {
        if (!root.exists()) return;
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // In reverse natural order a directory's entries come before the directory itself, so
            // each directory is empty when its turn comes. Failed deletes are ignored.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
