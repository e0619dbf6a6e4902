package com.altarel.rpplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.action.cloud.DevicesRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.pc.DeviceEntity;
import com.altarel.rpplayer.util.GsonUtil;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/**
 * The kept session: restored after a restart, signed calls carry it, logout tells the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    /** A new process: the singleton is made again and open() reads the saved session. */
    private static void restartProcess() throws Exception {
        Field instance = UserManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserManager.getInstance().open();
    }

    private static int codeOf(RPCoreRequest request) {
        AtomicInteger code = new AtomicInteger();
        request.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int status) {
                code.set(status);
            }

            @Override
            public void error(String msg, int status) {
                code.set(status);
            }
        });
        CloudTestSupport.waitFor("answer", () -> code.get() != 0);
        return code.get();
    }

    @Test
    public void savedSession_isRestoredAndSignsCalls_untilLogout() throws Exception {
        CloudTestSupport.signIn("free@example.com", "secret123");
        restartProcess();

        assertTrue(UserManager.getInstance().isLogin());
        assertEquals("u1001", UserManager.getInstance().getUser().getId());
        assertEquals(200, codeOf(new UserAccountInfoRequest()));

        AtomicInteger logouts = new AtomicInteger();
        UserManager.getInstance().setLoginNotification("test", new UserManager.LoginNotification() {
            @Override
            public void loginSuccess() {
            }

            @Override
            public void logout() {
                logouts.incrementAndGet();
            }
        });
        UserManager.getInstance().logout();
        assertEquals(1, logouts.get());

        restartProcess();
        assertNull(UserManager.getInstance().getUser());
        // Signed out, the account call is refused (an ErrorEntity answer).
        assertEquals(RPCoreRequest.HTTP_CODE_ERROR, codeOf(new UserAccountInfoRequest()));
    }

    @Test
    public void devices_listTheAccountsPcWithThePcStandInsAddress() {
        mServer.setPcPort(47001);
        CloudTestSupport.signIn("free@example.com", "secret123");

        AtomicReference<String> body = new AtomicReference<>();
        new DevicesRequest().fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                body.set(result);
            }

            @Override
            public void error(String msg, int code) {
                body.set(msg);
            }
        });
        CloudTestSupport.waitFor("devices", () -> body.get() != null);
        List<DeviceEntity> devices = GsonUtil.fromJson(body.get(), new TypeToken<List<DeviceEntity>>() {
        }.getType());

        assertEquals(2, devices.size());
        assertTrue(devices.get(0).isPCDevice());
        assertEquals(List.of("127.0.0.1:47001"), devices.get(0).getInterfaces());
        assertFalse(devices.get(1).isPCDevice());
    }
}
