/*
 * Tests how device requests report transport and HTTP errors to their caller's Executor. A
 * signed-in user is set first. Each request is then sent to a loopback address: one port has
 * nothing listening, and one is a mock server that answers 412. get turns the callback into a
 * string that is compared with the expected code.
 */
package com.altarel.rpplayer.http.action.device;

import com.altarel.rpplayer.http.core.RPCoreRequest;
import com.altarel.rpplayer.http.pojo.UserEntity;
import com.altarel.rpplayer.http.pojo.pc.DeviceMediaInfo;
import com.altarel.rpplayer.http.pojo.pc.DevicePingEntity;
import com.altarel.rpplayer.manager.UserManager;
import com.altarel.rpplayer.util.GsonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceRequestTest {

    @Before
    public void signIn() {
        // A signed-in user is set before each test, as the device requests are made for a
        // logged-in session.
        UserEntity user = GsonUtil.fromJson("{\"id\":\"u1001\",\"email\":\"free@example.com\",\"token\":\"t1001\"}",
                UserEntity.class);
        UserManager.getInstance().loginSuccess(user, UserManager.UserType.SIGNIN_USER);
    }

    /** Calls fetchDataByGet and returns "response:<code>:<body>" or "error:<code>". */
    private static String get(RPDeviceRequest request) throws Exception {
        // The first callback completes the future; a later call from the other method would not
        // change the result.
        CompletableFuture<String> result = new CompletableFuture<>();
        request.fetchDataByGet(new RPCoreRequest.Executor() {
            @Override
            public void response(String body, int code) {
                result.complete("response:" + code + ":" + body);
            }

            @Override
            public void error(String msg, int code) {
                result.complete("error:" + code);
            }
        });
        // Throws TimeoutException after 20 s if neither callback fires.
        return result.get(20, TimeUnit.SECONDS);
    }

    private static DevicePingEntity pcAt(String ip) {
        // Only the id and name come from JSON; the address is set separately so each test can aim
        // the request at its own port.
        DevicePingEntity pc = GsonUtil.fromJson("{\"instance_id\":\"pc-x\",\"instance_name\":\"X\"}", DevicePingEntity.class);
        pc.setInstanceIp(ip);
        return pc;
    }

    @Test
    public void errorCodesAsTheCallersReadThem() throws Exception {
        DeviceMediaInfo.MediaInfo item = GsonUtil.fromJson("{\"id\":\"v1\"}", DeviceMediaInfo.MediaInfo.class);

        int closedPort;
        // Binding to port 0 gets a free port; closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A refused connection reaches the caller as the timeout error code.
        assertEquals("error:" + RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR,
                get(new FetchPlaybackURLRequest(pcAt("127.0.0.1:" + closedPort), item)));

        MockWebServer server = new MockWebServer();
        // The single queued answer; any further request to this server would get no response.
        server.enqueue(new MockResponse().setResponseCode(412));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            DevicePingEntity pc = pcAt("127.0.0.1:" + server.getPort());
            // A non-success status reaches the caller's error method with the status itself as the
            // code.
            assertEquals("error:412", get(new PCDownloadURLRequest(pc, item, true)));
        } finally {
            // Shut down in finally so the port is freed even when the assertion fails.
            server.shutdown();
        }
    }
}
