/*
 * Runs the remote-desktop host's owner side and its :rustdesk host side in one JVM, switching
 * ShadowProcess pid and process name to tell them apart. allowHost runs before every test. It
 * resets the two authorization providers and, only on the first run, creates and binds the host
 * service, supplies device identity and server config, and allows the host. Runtime and host state
 * carry over between tests, so the letter prefixes fix their order, and z_ disposes the host last.
 * settle() pumps the runtime's worker looper and the main looper so that hand-offs between them
 * finish. request() keeps the callback's outcome in success and detail.
 */
package com.selvero.xyxpos.remote.rustdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvero.xyxpos.dms.dialog.RustDeskHomePasswordDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Owner (main process) and host (:rustdesk) in one JVM, joined by the Messenger protocol, with the
 * native core's stand-in. One host lives through the whole class, as one host process would: the
 * tests run in name order and the last one disposes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RustDeskHostRuntimeTest {
    /**
     * Two distinct pids, so the owner part of setup and the host part see different process ids.
     */
    private static final int OWNER_PID = 4100;
    private static final int HOST_PID = 4200;
    /**
     * Static because JUnit makes a new test instance per method; this keeps the one host service
     * across all of them.
     */
    private static RustDeskHostService host;
    private Application app;
    /**
     * Instance fields start null in every test, which is why g_ can assert that launched was never
     * set.
     */
    private Intent launched;
    private Boolean success;
    private String detail;

    @Before
    public void allowHost() {
        app = RuntimeEnvironment.getApplication();
        // Reset each time because the runtime keeps providers between tests and g_ switches
        // unattended authorization on.
        RustDeskHostRuntime.setUnattendedAuthorizationProvider(() -> false);
        // Records the consent intent instead of showing it; tests build RustDeskHostActivity from
        // it themselves.
        RustDeskHostRuntime.setAuthorizationLauncher((context, intent) -> {
            launched = intent;
            return true;
        });
        if (host != null) return;
        // useDedicatedProcess runs with the owner's pid; everything after it runs as the host
        // process.
        ShadowProcess.setPid(OWNER_PID);
        RustDeskHostRuntime.useDedicatedProcess(app);
        // from here on the host's process
        ShadowProcess.setPid(HOST_PID);
        ShadowApplication.setProcessName(app.getPackageName() + ":rustdesk");
        host = Robolectric.buildService(RustDeskHostService.class).create().get();
        // Makes a bindService for RustDeskHostService connect to this host's binder in the same
        // JVM.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RustDeskHostService.class), host.onBind(new Intent()));
        RustDeskHostRuntime.setDeviceIdentityProvider(() -> new RustDeskDeviceIdentity("1001", "SN-1001"));
        RustDeskHostRuntime.setServerConfigProvider(
                () -> new RustDeskHostConfig("127.0.0.1:21116", "127.0.0.1:21117", "c2VydmVyLWtleQ=="));
        // Allowing the host and settling brings it to LISTENING before test a_ checks it.
        RustDeskHostRuntime.updatePermission(app, true);
        settle();
    }

    private static void settle() {
        // Each round idles the worker and then main, so a chain that goes worker, main, worker,
        // and so on completes if it has at most four hops per looper. A longer chain would be left
        // half done.
        for (int i = 0; i < 4; i++) {
            shadowOf(RustDeskHostRuntime.INSTANCE.getWorker().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RustDeskHostState state() {
        return RustDeskHostRuntime.INSTANCE.getState();
    }

    private void request(String event, long timeout) {
        // The callback gets the outcome and a reason, which e_ and f_ compare with string
        // resources.
        RustDeskHostRuntime.request(app, event, timeout, (ok, why) -> {
            success = ok;
            detail = why;
        });
        settle();
    }

    @Test
    public void a_allowingStartsTheHostOnline() throws Exception {
        assertTrue(RustDeskHostRuntime.INSTANCE.allowed());
        assertEquals(RustDeskHostPhase.LISTENING, state().getPhase());
        assertTrue(state().getOnline());
        assertEquals("1001", state().getId());
        // Its key pair is this device's own for its SN.
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "rustdesk.toml").toPath()),
                StandardCharsets.UTF_8);
        // The written config must contain the key configuration derived from the SN and the secret
        // file in filesDir.
        String keys = RustDeskDeviceKeys.Companion.forSn("SN-1001", new File(app.getFilesDir(), "rustdesk.secret"))
                .configuration();
        assertTrue(config.contains(keys));
        // Another device with the same SN has a secret of its own, so another key pair.
        File other = File.createTempFile("device", ".secret");
        assertNotEquals(keys, RustDeskDeviceKeys.Companion.forSn("SN-1001", other).configuration());
        other.delete();
    }

    @Test
    public void b_reconnectRegistersAgain() {
        RustDeskCore core = RustDeskHostRuntime.INSTANCE.getCore();
        // Clearing the rendezvous server and refreshing on the worker must drop registration
        // status to 0. reconnectRegistration must then bring the host back online.
        RustDeskHostRuntime.INSTANCE.getWorker().post(() -> {
            core.option("custom-rendezvous-server", "");
            host.refresh();
        });
        settle();
        assertEquals(Integer.valueOf(0), state().getRegistrationStatus());

        RustDeskHostRuntime.reconnectRegistration(app);
        settle();
        assertTrue(state().getOnline());
    }

    @Test
    public void c_revealedPasswordIsReplacedWhenHidden() {
        String[] shown = new String[2];
        RustDeskHostRuntime.revealHomePassword("first", password -> shown[0] = password);
        settle();
        // A revealed password is 8 characters long; the dialog must show it unchanged.
        assertEquals(8, shown[0].length());
        new RustDeskHomePasswordDialog(Robolectric.buildActivity(Activity.class).setup().get()).show(shown[0]);
        assertEquals(shown[0], ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(com.selvero.xyxpos.dms.R.id.rustdesk_home_password)).getText().toString());

        // Hiding under the key "first" and then revealing under "second" must give a password
        // different from the first one.
        RustDeskHostRuntime.hideHomePassword("first");
        RustDeskHostRuntime.revealHomePassword("second", password -> shown[1] = password);
        settle();
        assertNotNull(shown[1]);
        assertNotEquals(shown[0], shown[1]);
    }

    @Test
    public void d_acceptedCommandAndClientRequest() {
        // A 60 s timeout keeps the request open while the consent page is built from the captured
        // intent and accepted.
        request("Technician", 60_000L);
        String token = launched.getStringExtra("commandToken");
        assertTrue(RustDeskHostRuntime.isAuthorizationPending(token));
        RustDeskHostActivity page = Robolectric.buildActivity(RustDeskHostActivity.class, launched).setup().get();
        assertEquals(app.getString(R.string.rd_control_request, "Technician"),
                ((TextView) page.findViewById(R.id.rd_consent_request)).getText().toString());
        page.findViewById(R.id.rd_consent_accept).performClick();
        settle();
        assertEquals(Boolean.TRUE, success);
        // Accepting reports success, finishes the page and clears the pending token.
        assertTrue(page.isFinishing());
        assertFalse(RustDeskHostRuntime.isAuthorizationPending(token));

        // the technician's client asks the core; the overlay lets the local user accept it
        RustDeskInputService input = Robolectric.buildService(RustDeskInputService.class).create().get();
        input.onServiceConnected();
        RustDeskCore core = RustDeskHostRuntime.INSTANCE.getCore();
        RustDeskHostRuntime.INSTANCE.getWorker().post(() -> {
            // The value before the colon is a client id; the name after it, Alice, must appear in
            // the overlay's request text.
            core.option("stub-client", "987654321:Alice");
            host.refresh();
        });
        settle();
        View overlay = null;
        // Scans every window added for the one holding the request view. If none matches, overlay
        // stays null and the next assertion throws.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(input.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(R.id.rd_overlay_request) != null) overlay = window;
        }
        assertEquals(app.getString(R.string.rd_control_request, "Alice"),
                ((TextView) overlay.findViewById(R.id.rd_overlay_request)).getText().toString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.rd_overlay_credentials).getVisibility());
        overlay.findViewById(R.id.rd_overlay_accept).performClick();
        settle();
        // Accepting in the overlay moves the host to CAPTURING; stop returns it to LISTENING.
        assertEquals(RustDeskHostPhase.CAPTURING, state().getPhase());

        overlay.findViewById(R.id.rd_overlay_stop).performClick();
        settle();
        assertEquals(RustDeskHostPhase.LISTENING, state().getPhase());
    }

    @Test
    public void e_rejectedCommandFails() {
        request("Technician", 60_000L);
        Robolectric.buildActivity(RustDeskHostActivity.class, launched).setup().get()
                .findViewById(R.id.rd_consent_reject).performClick();
        settle();
        assertEquals(Boolean.FALSE, success);
        assertEquals(app.getString(R.string.rd_control_cancelled), detail);
    }

    @Test
    public void f_unansweredCommandTimesOut() {
        request("Technician", 5_000L);
        String token = launched.getStringExtra("commandToken");
        // The request's timeout is 5 s; advancing the main looper 6 s passes it. The request must
        // fail with the timeout text and its token must no longer be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertEquals(Boolean.FALSE, success);
        assertEquals(app.getString(R.string.rd_control_timeout), detail);
        assertFalse(RustDeskHostRuntime.isAuthorizationPending(token));
    }

    @Test
    public void g_unattendedCommandSkipsThePrompt() {
        // With unattended authorization on, the request succeeds without the launcher, so launched
        // stays null.
        RustDeskHostRuntime.setUnattendedAuthorizationProvider(() -> true);
        request("Technician", 60_000L);
        assertEquals(Boolean.TRUE, success);
        assertNull(launched);
    }

    @Test
    public void z_forbiddingDisposesTheHostUntilAllowedAgain() {
        // Forbidding disposes the host. The lines below reset the endpoint's static fields and
        // process name and rebind, as a new :rustdesk process would start.
        RustDeskHostRuntime.updatePermission(app, false);
        settle();
        // allowed again, as a new :rustdesk process: unconfigured, with the core's options kept
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "exiting", false);
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "client", null);
        ShadowApplication.setProcessName(app.getPackageName() + ":rustdesk");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RustDeskHostService.class), host.onBind(new Intent()));
        // Allowed again, the host must come back online with the core options it kept.
        RustDeskHostRuntime.updatePermission(app, true);
        settle();
        assertTrue(state().getOnline());

        RustDeskHostRuntime.updatePermission(app, false);
        settle();
        assertFalse(RustDeskHostRuntime.INSTANCE.allowed());
        assertEquals(RustDeskHostPhase.STOPPED, state().getPhase());
        String[] stopped = new String[1];
        RustDeskCore core = RustDeskHostRuntime.INSTANCE.getCore();
        // The core's stop-service option reads "Y" once the host is forbidden; it is read on the
        // worker like the other core calls here.
        RustDeskHostRuntime.INSTANCE.getWorker().post(() -> stopped[0] = core.option("stop-service"));
        settle();
        assertEquals("Y", stopped[0]);
    }
}
