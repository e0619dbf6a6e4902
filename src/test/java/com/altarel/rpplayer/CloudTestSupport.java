package com.altarel.rpplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.rpplayer.http.action.cloud.LoginRequest;
import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * Starts the cloud stand-in for a test and waits for the app's asynchronous answers.
 */
public final class CloudTestSupport {

    private CloudTestSupport() {
    }

    /**
     * The app reaches the stand-in only through the hosts file of the surefire argLine; without it
     * a test would resolve names on the network.
     */
    public static CloudServer startServer() throws Exception {
        assertNotNull("run with -Djdk.net.hosts.file=stubs/servers/hosts", System.getProperty("jdk.net.hosts.file"));
        CloudServer server = new CloudServer();
        server.start();
        return server;
    }

    /** Runs the main looper, its clock going with the time waited, until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Signs in through the app's LoginRequest and UserManager. */
    public static UserEntity signIn(String email, String password) {
        AtomicReference<String> body = new AtomicReference<>();
        new LoginRequest(email, password).fetchDataByPost(new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int code) {
                body.set(result);
            }

            @Override
            public void error(String msg, int code) {
                body.set("error " + code + " " + msg);
            }
        });
        waitFor("sign in", () -> body.get() != null);
        assertTrue(body.get(), body.get().startsWith("{"));
        UserEntity user = new Gson().fromJson(body.get(), UserEntity.class);
        UserManager.getInstance().loginSuccess(user, UserManager.UserType.SIGNIN_USER);
        return user;
    }
}
