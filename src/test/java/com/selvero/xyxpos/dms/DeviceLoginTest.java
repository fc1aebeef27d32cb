/*
 * Tests device login against DmsServerStub through DmsTestSupport. setUp starts the server, then
 * registers this object on the default EventBus so that onLogin records any posted LoginBean.
 * tearDown unregisters, destroys the started services and stops the server. The tests cover three
 * cases: a successful login identified by the device SN, a refused token request that leaves the
 * app logged out, and a login response without a user id that is rejected without repeating its
 * token.
 */
package com.selvero.xyxpos.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selvero.stub.server.DmsServerStub;
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils;
import com.selvero.xyxpos.dms.bean.LoginBean;
import com.selvero.xyxpos.dms.retrofit.http.DmsDeviceLoginResponse;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest {
    private DmsServerStub server;
    private LoginBean posted;

    @Subscribe
    public void onLogin(LoginBean login) {
        // posted stays null unless a LoginBean arrives, and the refused-login test relies on that.
        posted = login;
    }

    @Before
    public void setUp() throws Exception {
        server = DmsTestSupport.server();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        DmsTestSupport.stopServices();
        server.stop();
    }

    @Test
    public void serviceLogsTheDeviceInWithItsSn() {
        DmsTestSupport.login();
        String sn = DeviceIdentifierUtils.cachedDeviceSn();
        assertNotNull(server.device(sn));
        // The token request must carry mobile=<sn> in its query and must have been answered with
        // status 200.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("oauth2/token")
                && r.query.contains("mobile=" + sn) && r.status == 200));
        DmsTestSupport.waitFor(() -> posted != null);
        // The app keeps the token with a "Bearer " prefix.
        assertEquals("Bearer " + posted.getAccess_token(), DMSApplication.instance.getAccessToken());
    }

    @Test
    public void refusedLoginLeavesTheDeviceLoggedOut() throws Exception {
        server.refuse("token", true);
        DmsTestSupport.startService();
        DmsTestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.path.endsWith("oauth2/token")));
        // The request is seen before the app handles the refusal, so this pause lets that handling
        // finish before the state is checked.
        Thread.sleep(500);
        assertFalse(DMSApplication.instance.isLogin);
        assertEquals(null, posted);
        assertEquals("", DMSApplication.instance.getAccessToken());
    }

    @Test
    public void aLoginResponseWithoutUserIdIsRefusedWithoutItsToken() {
        IOException refused = assertThrows(IOException.class,
                () -> DmsDeviceLoginResponse.parse("{\"access_token\":\"live-token\",\"token_type\":\"bearer\"}"));
        // The exception message must not echo the token value.
        assertFalse(refused.getMessage().contains("live-token"));
    }
}
