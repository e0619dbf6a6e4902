/*
 * Tests that a signed-in session survives a simulated process restart, and that logout clears it.
 * restartProcess nulls the UserManager singleton and calls open so the new instance reloads the
 * saved state. Signed calls to the test cloud server then succeed. After logout, the registered
 * listener fires once, a restart finds no user, and the same call fails with the error code.
 */
package com.altarel.rpplayer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.http.action.UserAccountInfoRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import cloud.CloudServer;

/**
 * The kept session: restored after a restart, signed calls carry it, logout tells the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private CloudServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets a running cloud server for sign-in and account calls.
        mServer = CloudTestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Logs out before stopping the server, so no saved session is left for the next test.
        UserManager.getInstance().logout();
        mServer.shutdown();
    }

    /** A new process: the singleton is made again and open() reads the saved session. */
    private static void restartProcess() throws Exception {
        Field instance = UserManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new manager, as a
        // new process would.
        instance.set(null, null);
        // open must be called on the new instance to load the saved session.
        UserManager.getInstance().open();
    }

    private static int codeOf(RPCoreRequest request) {
        // Zero means no answer yet; the wait ends only when either callback stores a non-zero
        // code.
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
        // Only the saved state remains after this; the in-memory instance from sign-in is gone.
        restartProcess();

        assertTrue(UserManager.getInstance().isLogin());
        assertEquals("u1001", UserManager.getInstance().getUser().getId());
        // The restored token must sign the account request for the server to answer 200.
        assertEquals(200, codeOf(new UserAccountInfoRequest()));

        AtomicInteger logouts = new AtomicInteger();
        // Registered under the key test; logout must call its logout method.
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
        // Exactly one notification for a single logout.
        assertEquals(1, logouts.get());

        restartProcess();
        // Logout must have cleared the saved session, so the restarted manager has no user.
        assertNull(UserManager.getInstance().getUser());
        // Signed out, the account call is refused (an ErrorEntity answer).
        assertEquals(RPCoreRequest.HTTP_CODE_ERROR, codeOf(new UserAccountInfoRequest()));
    }
}
