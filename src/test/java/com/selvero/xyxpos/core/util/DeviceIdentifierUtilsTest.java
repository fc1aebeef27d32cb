/*
 * Tests how DeviceIdentifierUtils settles the device serial number. newProcess() clears the static
 * cachedSn, as a fresh start would, while any saved confirmation stays. The reset also runs before
 * and after each test and clears the SysApiManager singleton and the sysapi.serial property. One
 * test installs the service package and sets a serial, which awaitDeviceSn returns and
 * restoreConfirmedDeviceSn brings back after a restart. The other runs without the service: init
 * stores a fallback that survives restarts until confirmDeviceSn replaces it and notifies
 * listeners.
 */
package com.selvero.xyxpos.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.selvero.xyxpos.core.sysapi.SysApiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The device SN: confirmed by SysApi and restored on the next start, else a stable fallback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdentifierUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void forgetProcessState() {
        newProcess();
        // Drops the SysApiManager singleton, so each test builds a new one that sees the package
        // and property it set up.
        ReflectionHelpers.setStaticField(SysApiManager.class, "instance", null);
        System.clearProperty("sysapi.serial");
    }

    @Test
    public void theSnThatSysApiReportsIsConfirmedAndRestoredOnTheNextStart() {
        PackageInfo service = new PackageInfo();
        service.packageName = "com.paydevice.system.sysapiservice";
        // With this package installed, SysApiManager finds the service that this test expects to
        // report the serial.
        shadowOf(context.getPackageManager()).installPackage(service);
        System.setProperty("sysapi.serial", "PD2024-0001");

        // Waits up to 5000 ms; a non-null result means the service is available before the serial
        // is read.
        assertNotNull(SysApiManager.getInstance(context).awaitSysApi(5000));
        assertEquals("PD2024-0001", DeviceIdentifierUtils.awaitDeviceSn(context));

        newProcess();
        // After the simulated restart the in-memory cache is empty again.
        assertEquals("", DeviceIdentifierUtils.cachedDeviceSn());
        // Restoring returns the confirmed serial and fills the cache with it as well.
        assertEquals("PD2024-0001", DeviceIdentifierUtils.restoreConfirmedDeviceSn(context));
        assertEquals("PD2024-0001", DeviceIdentifierUtils.cachedDeviceSn());
    }

    @Test
    public void withoutSysApiTheFallbackIsStableUntilTheRealSnArrives() {
        // Nothing has been confirmed yet, so restoring gives the empty string.
        assertEquals("", DeviceIdentifierUtils.restoreConfirmedDeviceSn(context));
        DeviceIdentifierUtils.init(context);
        String fallback = DeviceIdentifierUtils.cachedDeviceSn();
        assertFalse(fallback.isEmpty());
        newProcess();
        // After a restart awaitDeviceSn gives back the same fallback, so the fallback outlives the
        // in-memory cache.
        assertEquals(fallback, DeviceIdentifierUtils.awaitDeviceSn(context));

        List<String> changes = new ArrayList<>();
        DeviceIdentifierUtils.DeviceSnChangedListener listener = (oldSn, newSn) -> changes.add(oldSn + ">" + newSn);
        DeviceIdentifierUtils.addDeviceSnChangedListener(listener);
        DeviceIdentifierUtils.confirmDeviceSn(context, "PD2024-0002");
        // The listener is removed before the main looper is idled, yet the change is still
        // recorded, because it was registered when confirmDeviceSn ran.
        DeviceIdentifierUtils.removeDeviceSnChangedListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PD2024-0002", DeviceIdentifierUtils.cachedDeviceSn());
        assertTrue(changes.toString(), changes.contains(fallback + ">PD2024-0002"));
    }

    private static void newProcess() {
        ReflectionHelpers.setStaticField(DeviceIdentifierUtils.class, "cachedSn", "");
    }
}
