/*
 * Tests the dialogs, notices and permission flows, each hosted on a plain Activity that
 * Robolectric builds. Most tests drive the UI through the helpers at the end: button() finds a
 * dialog button by its text, and views() collects the views of one type in tree order. Two tests
 * set DMSApplication.instance by hand and report a resumed activity to it, so failure notices are
 * started from that activity, and they clear the instance in finally. The permission test
 * registers this object on the EventBus to collect DmsPermissionResult events.
 */
package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher;
import com.selvero.xyxpos.dms.bean.RemoteStatus;
import com.selvero.xyxpos.dms.dialog.FirmwareConsentDialog;
import com.selvero.xyxpos.dms.dialog.RustDeskHomePasswordDialog;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureActivity;
import com.selvero.xyxpos.dms.notice.DmsTaskFailureNotices;
import com.selvero.xyxpos.dms.permission.DmsPermissionRequests;
import com.selvero.xyxpos.dms.permission.DmsPermissionResult;
import com.selvero.xyxpos.dms.permission.DmsSystemPermission;
import com.selvero.xyxpos.dms.ui.SystemPermissionActivity;
import com.selvero.xyxpos.dms.util.ConfigUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The jobs that run through the core dialogs, notices and permission checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreUiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with setup(), so it is created, started and resumed before any test uses it as a host.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Filled by onPermissionResult from EventBus posts.
     */
    private final List<DmsPermissionResult> results = new ArrayList<>();

    @Test
    public void firmwareConsentAnswersConfirmLaterAndCancel() {
        List<String> answers = new ArrayList<>();
        // Each call shows a new dialog; clicking confirm records confirm.
        button(consent(answers), app.getString(R.string.dms_confirm)).performClick();
        button(consent(answers), app.getString(R.string.later_upgrade)).performClick();
        Dialog dialog = consent(answers);
        button(dialog, app.getString(R.string.dms_cancel)).performClick();
        // The cancel button also dismisses the dialog, besides recording refuse.
        assertFalse(dialog.isShowing());
        consent(answers).cancel();
        // Runs pending main-looper work so that any posted callback lands before the check.
        ShadowLooper.idleMainLooper();
        // Dismissing with cancel() counts as later, not refuse, so the four answers end with
        // later.
        assertEquals(Arrays.asList("confirm", "later", "refuse", "later"), answers);
    }

    private Dialog consent(List<String> answers) {
        // The callbacks are passed in the order confirm, refuse, later, and each one records its
        // word.
        return FirmwareConsentDialog.show(activity, "2.0.1",
                () -> answers.add("confirm"), () -> answers.add("refuse"), () -> answers.add("later"));
    }

    @Test
    public void temporaryPasswordWindowOpensSecureAndWipesItsText() {
        new RustDeskHomePasswordDialog(activity).show("482913");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // FLAG_SECURE keeps the window's content out of screenshots and the recents thumbnail.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        TextView password = dialog.findViewById(R.id.rustdesk_home_password);
        assertEquals("482913", password.getText().toString());
        dialog.findViewById(R.id.rustdesk_password_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // After the window closes, the text view no longer holds the password.
        assertEquals("", password.getText().toString());
    }

    @Test
    public void failureNoticeIsShownForItsTimeThenTheNextFollows() {
        DMSApplication.instance = new DMSApplication();
        // The notices start their window from the activity reported as resumed here.
        DMSApplication.instance.onActivityResumed(activity);
        try {
            DmsTaskFailureNotices.result(app, "task-1", RemoteStatus.FAIL, "disk full");
            // Two failures in a row: the first one is shown, and the second waits behind it.
            DmsTaskFailureNotices.result(app, "task-2", RemoteStatus.FAIL, "no network");
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(activity).getNextStartedActivity();
            DmsTaskFailureActivity notice = Robolectric.buildActivity(DmsTaskFailureActivity.class, started).setup().get();
            // The first TextView in the notice window holds the reason.
            TextView text = views(notice.getWindow().getDecorView(), TextView.class).get(0);
            assertEquals(app.getString(R.string.dms_task_failed_reason, "disk full"), text.getText().toString());
            // After 3 s the same window shows the queued second reason; no second window opens.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            assertEquals(app.getString(R.string.dms_task_failed_reason, "no network"), text.getText().toString());
            assertFalse(notice.isFinishing());
            // Another 3 s with nothing queued, and the window finishes itself.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            assertTrue(notice.isFinishing());
        } finally {
            DMSApplication.instance = null;
        }
    }

    @Test
    public void aFailureQueuedBehindANoticeClosedEarlyIsShownByTheNextWindow() {
        DMSApplication.instance = new DMSApplication();
        DMSApplication.instance.onActivityResumed(activity);
        try {
            DmsTaskFailureNotices.result(app, "task-3", RemoteStatus.FAIL, "disk full");
            ShadowLooper.idleMainLooper();
            ActivityController<DmsTaskFailureActivity> first = Robolectric.buildActivity(
                    DmsTaskFailureActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            // The notice is now the resumed activity, so the next failure is queued behind it.
            DMSApplication.instance.onActivityResumed(first.get());
            DmsTaskFailureNotices.result(app, "task-4", RemoteStatus.FAIL, "no network");
            // At 1.5 s the first launch's 2 s are not yet over.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            // Back, before the first launch's 2 s are over; the next window opens after them.
            first.get().finish();
            first.pause();
            DMSApplication.instance.onActivityResumed(activity);
            first.stop().destroy();
            // 600 ms more passes the 2 s mark, and the queued failure opens a new window from the
            // host activity, which is resumed again.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            DmsTaskFailureActivity next = Robolectric.buildActivity(DmsTaskFailureActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(app.getString(R.string.dms_task_failed_reason, "no network"),
                    views(next.getWindow().getDecorView(), TextView.class).get(0).getText().toString());
        } finally {
            DMSApplication.instance = null;
        }
    }

    @Test
    public void aPermissionWhosePageExpiredUnseenIsAskedAgain() {
        // Posting the notification needs this permission in the test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Starts from no pending request for this permission.
        DmsPermissionRequests.cancel(DmsSystemPermission.BLUETOOTH);
        // No DMS screen is open: the page waits behind a notification, for two minutes.
        DmsPermissionRequests.request(app, DmsSystemPermission.BLUETOOTH);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(notifications).size());
        // Two minutes pass with the page unseen, and its notification is removed.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notifications).size());

        // The expired request no longer blocks a new one, so a fresh notification is posted.
        DmsPermissionRequests.request(app, DmsSystemPermission.BLUETOOTH);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void systemPermissionRequestDeniedThenGrantedReachesItsWaiter() {
        EventBus.getDefault().register(this);
        try {
            // A runtime request, denied in the system dialog.
            SystemPermissionActivity page = permissionPage().get();
            // The page asks for the permission at runtime with request code 712.
            assertEquals(712, shadowOf(page).getLastRequestedPermission().requestCode);
            page.onRequestPermissionsResult(712, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    new int[]{PackageManager.PERMISSION_DENIED});
            // A denial finishes the page and posts a result with granted false.
            assertTrue(page.isFinishing());

            // Asked again, it goes to the settings page, where the user grants it.
            ActivityController<SystemPermissionActivity> again = permissionPage();
            // On the second ask the page skips the system dialog and opens the app's details
            // settings.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    shadowOf(again.get()).getNextStartedActivity().getAction());
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            // Pausing and resuming stands for the return from settings; on resume the page sees
            // the grant.
            again.pause().resume();
            // Two results: the denial first, then the grant for BLUETOOTH.
            assertEquals(2, results.size());
            assertFalse(results.get(0).granted);
            assertTrue(results.get(1).granted);
            assertEquals(DmsSystemPermission.BLUETOOTH, results.get(1).permission);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    private ActivityController<SystemPermissionActivity> permissionPage() {
        // setup() runs create, start and resume, and the page acts on the permission extra in that
        // cycle.
        return Robolectric.buildActivity(SystemPermissionActivity.class,
                new Intent(app, SystemPermissionActivity.class).putExtra("permission", "BLUETOOTH")).setup();
    }

    /**
     * EventBus calls this for each posted DmsPermissionResult while this object is registered.
     */
    @Subscribe
    public void onPermissionResult(DmsPermissionResult result) {
        results.add(result);
    }

    @Test
    public void environmentDialogSavesSecureConfigAndRefusesInsecureUrl() {
        ConfigUtil.init(app);
        // Kept so the test can show that a refused save leaves the base URL unchanged.
        String before = ConfigUtil.BASE_URL;
        CoreHttpEnvConfigDialogLauncher.show(activity, "DMS", ConfigUtil.getDialogConfig(app),
                config -> ConfigUtil.saveDialogConfig(app, config));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first EditText is the base URL field.
        EditText base = views(dialog.getWindow().getDecorView(), EditText.class).get(0);
        base.setText("http://dms.example/api/");
        button(dialog, "Save").performClick();
        // http is refused: the field shows an error, the config is unchanged and the dialog stays
        // open.
        assertNotNull(base.getError());
        assertEquals(before, ConfigUtil.BASE_URL);
        assertTrue(dialog.isShowing());

        base.setText("https://dms.example/api/");
        button(dialog, "Save").performClick();
        assertEquals("https://dms.example/api/", ConfigUtil.BASE_URL);
        // A secure URL is saved through the callback, and the dialog closes.
        assertFalse(dialog.isShowing());
    }

    /**
     * Matches exact text with contentEquals because getText returns a CharSequence; throws
     * AssertionError when no button has the label.
     */
    static Button button(Dialog dialog, String label) {
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * Depth-first, parent before children, so index 0 is the first matching view in tree order.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
