package com.selvero.xyxpos.dms.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.selvero.xyxpos.remote.rustdesk.RustDeskCore;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostEndpoint;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostRuntime;
import com.selvero.xyxpos.remote.rustdesk.RustDeskHostService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's :rustdesk process in the start (the manifest puts the remote-desktop host there): its host service
 * is created under that process name and a pid of its own, and the app's binding reaches it, as Android would
 * start the process. When the host disposes itself and kills its process, the next run of keep() starts a new one.
 */
final class RustDeskProcess {
    private int pid = 4200;
    private boolean running;

    /** Starts the process when none runs. */
    void keep(Application app) {
        if (running && !ShadowProcess.wasKilled(pid)) {
            return;
        }
        // A new process: the endpoint unconfigured and the core not stopped, as a new process has them.
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "exiting", false);
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "client", null);
        ReflectionHelpers.setStaticField(RustDeskHostEndpoint.class, "epoch", "");
        RustDeskCore core = RustDeskHostRuntime.INSTANCE.getCore();
        if (core != null) {
            RustDeskHostRuntime.INSTANCE.getWorker().post(() -> core.option("stop-service", ""));
        }
        String main = Application.getProcessName();
        ShadowProcess.setPid(running ? ++pid : pid);
        ShadowApplication.setProcessName(app.getPackageName() + ":rustdesk");
        Intent bind = new Intent(app, RustDeskHostService.class);
        RustDeskHostService host = Robolectric.buildService(RustDeskHostService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, RustDeskHostService.class), host.onBind(bind));
        ShadowApplication.setProcessName(main);
        running = true;
    }
}
