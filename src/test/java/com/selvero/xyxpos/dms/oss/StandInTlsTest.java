package com.selvero.xyxpos.dms.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.selvero.stub.server.DmsServerStub;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test JVM reaches the management-server stand-in by its host names and trusts its certificate
 * (pom.xml: hosts file and trust store); the OSS SDK that AliyunOSSManager calls stores and finds objects
 * there. To be replaced by tests through RetrofitFactory and AliyunOSSManager once ConfigUtil compiles.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class StandInTlsTest {
    private final DmsServerStub server = new DmsServerStub(new File("stubs/server-data"), newFolder());

    @Before
    public void start() throws Exception {
        server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void httpsLoginAndOssPutAndHeadReachTheStandInOnly() throws Exception {
        String url = "https://dms-stub.test:" + server.port() + "/api/admin/oauth2/token?mobile=SN-1&grant_type=mobile&scope=server";
        try (Response login = new OkHttpClient().newCall(new Request.Builder().url(url).header("Authorization", "Basic x")
                .post(RequestBody.create(null, new byte[0])).build()).execute()) {
            assertEquals("1001", JSON.parseObject(login.body().string()).getString("user_id"));
        }

        File icon = new File(newFolder(), "icon.png");
        Files.write(icon.toPath(), new byte[] {1, 2, 3});
        OSSClient oss = new OSSClient(RuntimeEnvironment.getApplication(), "https://oss-stub.test:" + server.port(),
                new OSSPlainTextAKSKCredentialProvider("key-id", "secret"));
        assertFalse(oss.doesObjectExist("oss-xjp", "dms/appIcon/a/icon.png"));
        oss.putObject(new PutObjectRequest("oss-xjp", "dms/appIcon/a/icon.png", icon.getPath()));
        assertTrue(oss.doesObjectExist("oss-xjp", "dms/appIcon/a/icon.png"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(server.object("dms/appIcon/a/icon.png").toPath()));

        try {
            InetAddress.getByName("dms.vendor.example");
            fail("only the hosts file's names resolve");
        } catch (UnknownHostException expected) {
        }
    }

    private static File newFolder() {
        try {
            return Files.createTempDirectory("dms-stub").toFile();
        } catch (java.io.IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
