/*
 * Robolectric tests of DMSPermissionActivity against a DmsServerStub. Each test logs in during
 * setUp, opens the screen with open(), which waits until the permission list shows at least seven
 * rows, and drives it through tap(). The tests then check view texts, stored preferences, the
 * server's device record or the activities started. tearDown stops services, tears the activity
 * down and then stops the server.
 */
package com.selvero.xyxpos.dms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.DmsTestSupport;
import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.OpenStatus;
import com.selvero.xyxpos.dms.bean.PermissionDetailBean;
import com.selvero.xyxpos.dms.permission.DmsPermissionRequests;
import com.selvero.xyxpos.dms.permission.DmsSystemPermission;
import com.selvero.xyxpos.dms.receiver.YourDeviceOwnerReceiver;
import com.selvero.xyxpos.dms.util.LibAppUtils;
import com.selvero.xyxpos.dms.util.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {
    /**
     * Tests read device records from it and make it refuse calls; tearDown stops it.
     */
    private DmsServerStub server;
    /**
     * Set only by open(), so every test has to call open() before tearDown uses it.
     */
    private ActivityController<DMSPermissionActivity> controller;
    private DMSPermissionActivity activity;

    @Before
    public void setUp() throws Exception {
        server = DmsTestSupport.server();
        DmsTestSupport.login();
    }

    @After
    public void tearDown() {
        DmsTestSupport.stopServices();
        // controller is null unless open() ran, so this line would throw in a test that skips
        // open(). The calls follow the lifecycle order: pause, stop, destroy.
        controller.pause().stop().destroy();
        server.stop();
    }

    private void open() {
        // setup() runs the activity through create, start, resume and visible; window focus is
        // then given as well.
        controller = Robolectric.buildActivity(DMSPermissionActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv_permission);
        // The rows arrive after setup, so this polls until the adapter is set and seven children
        // exist; row(1) in the tests depends on this.
        DmsTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 7);
    }

    private String text(int id) {
        // The cast assumes the id names a TextView; an id missing from the layout gives null and
        // throws here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        // getChildAt counts the laid-out child views, not adapter positions, and gives null past
        // the last child.
        return ((RecyclerView) activity.findViewById(R.id.rv_permission)).getChildAt(index);
    }

    /** A tap, spaced out from the last one so that the fast-click guard lets it through. */
    private static void tap(View view) throws InterruptedException {
        // Every tap costs over half a second of real time; the refusal test taps four times, so it
        // spends at least 2.2 s sleeping.
        Thread.sleep(550);
        view.performClick();
    }

    @Test
    public void mainScreenShowsStatusIdentityContactVersionAndServerPermissions() {
        open();
        // Expected states: client connection connected, push server disconnected, remote desktop
        // disabled.
        assertEquals(activity.getString(R.string.dms_status_connected), text(R.id.tv_server_client_connect_status));
        assertEquals(activity.getString(R.string.dms_status_disconnected), text(R.id.tv_push_server_status));
        assertFalse(text(R.id.tv_net_connect_status).isEmpty());
        assertEquals(activity.getString(R.string.dms_disabled), text(R.id.tv_rustdesk_status));
        assertEquals(DeviceIdentifierUtils.cachedDeviceSn(), text(R.id.tv_sn));
        assertEquals(LibAppUtils.getNetWorkWifiMac(), text(R.id.tv_mac));
        // These must match the partner name and phone that the server returns for the logged-in
        // device.
        assertEquals("Stand-in Partner Ltd.", text(R.id.tv_support_server_name));
        assertEquals("+1 555 0100", text(R.id.tv_support_tel));
        // contains() rather than equals(), so text around the version number still passes.
        assertTrue(text(R.id.tv_app_version).contains("1.0.1"));
        // Row 1 is the logs permission; its status starts as enabled.
        TextView title = row(1).findViewById(R.id.tv_permission_title);
        TextView status = row(1).findViewById(R.id.tv_open_status);
        assertEquals(activity.getString(R.string.dms_permission_logs_title), title.getText().toString());
        assertEquals(activity.getString(R.string.dms_enabled), status.getText().toString());
    }

    /**
     * Only the row and the confirm button go through tap(); the radio button is clicked directly.
     */
    private void changeLogRowToClosed() throws InterruptedException {
        tap(row(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_close).performClick();
        tap(dialog.findViewById(R.id.tv_check_confirm));
    }

    @Test
    public void permissionChangeReachesDeviceReportAndRollsBackWhenRefused() throws Exception {
        // Set before open() so the screen starts with remote maintenance on.
        SpUtil.getInstance().setRemoteMaintenanceEnabled(true);
        open();
        // The row's own bean, so its status can be read after the row is changed.
        PermissionDetailBean log = (PermissionDetailBean) row(1).getTag();
        String sn = DeviceIdentifierUtils.cachedDeviceSn();
        changeLogRowToClosed();
        // The report reaches the server asynchronously, so this polls the device record until
        // remoteLog turns false.
        DmsTestSupport.waitFor(() -> !server.device(sn).getBooleanValue("remoteLog"));
        assertEquals(OpenStatus.CLOSE_ALWAYS, log.getOpenStatus());

        // From here the server refuses deviceReport calls.
        server.refuse("deviceReport", true);
        tap(row(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rb_open).performClick();
        tap(dialog.findViewById(R.id.tv_check_confirm));
        // The bean shows OPEN_ALWAYS at once, before the report's answer arrives. After the
        // refusal it must go back to CLOSE_ALWAYS, and the server must still hold false.
        assertEquals(OpenStatus.OPEN_ALWAYS, log.getOpenStatus());
        DmsTestSupport.waitFor(() -> log.getOpenStatus() == OpenStatus.CLOSE_ALWAYS);
        assertFalse(server.device(sn).getBooleanValue("remoteLog"));
    }

    @Test
    public void remoteMaintenanceSwitchAsksForConsent() throws Exception {
        open();
        CompoundButton master = activity.findViewById(R.id.sb_set_inventory);
        // Nothing in this test enables remote maintenance first, so the switch starts off.
        assertFalse(master.isChecked());
        tap(master);
        // Cancelling the consent dialog must leave both the switch and the preference off.
        // Confirming it on the second try sets both.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_auth_cancel));
        assertFalse(master.isChecked());
        assertFalse(SpUtil.getInstance().isRemoteMaintenanceEnabled());

        tap(master);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_auth_confirm));
        assertTrue(master.isChecked());
        assertTrue(SpUtil.getInstance().isRemoteMaintenanceEnabled());
    }

    @Test
    public void titleTapAsksForDeviceAdmin() throws Exception {
        open();
        tap(activity.findViewById(R.id.tv_dms_title));
        // The title tap starts DeviceAdminRequestActivity from the application context; the intent
        // is taken from there.
        Intent page = nextStartedActivity();
        assertEquals(DeviceAdminRequestActivity.class.getName(), page.getComponent().getClassName());
        // Built from the captured intent, so it sees the same extras.
        DeviceAdminRequestActivity admin = Robolectric.buildActivity(DeviceAdminRequestActivity.class, page).setup().get();
        Intent prompt = shadowOf(admin).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.getAction());
        // The prompt must name YourDeviceOwnerReceiver as the admin component.
        ComponentName receiver = prompt.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(YourDeviceOwnerReceiver.class.getName(), receiver.getClassName());
        // Delivers RESULT_OK as if the system admin prompt returned, after which the page must
        // finish.
        shadowOf(admin).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(admin.isFinishing());
    }

    /** The answer reaching its waiter is CoreUiJobsTest's; here the queue opens the page over the screen. */
    @Test
    public void systemPermissionIsAskedThroughSystemPermissionActivity() {
        open();
        // BLUETOOTH must become a request for BLUETOOTH_CONNECT with request code 712, made by the
        // SystemPermissionActivity that the queue starts.
        DmsPermissionRequests.request(activity, DmsSystemPermission.BLUETOOTH);
        Intent page = nextStartedActivity();
        assertEquals(SystemPermissionActivity.class.getName(), page.getComponent().getClassName());
        SystemPermissionActivity host = Robolectric.buildActivity(SystemPermissionActivity.class, page).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        assertEquals(712, asked.requestCode);
    }

    private Intent nextStartedActivity() {
        // peek does not consume the intent, so waiting leaves it in place for
        // getNextStartedActivity to take.
        DmsTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
