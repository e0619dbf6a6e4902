/*
 * Tests the cloud request core's error reporting: an unresolvable host and a refused connection
 * each map to a distinct code. A POST that returns a null body must still be sent and accepted by
 * the test cloud server. codeOf starts a GET or POST and polls until either Executor method has
 * stored a non-zero status.
 */
package com.altarel.rpplayer.http.core;

import static org.junit.Assert.assertEquals;

import com.altarel.rpplayer.CloudTestSupport;
import com.altarel.rpplayer.http.action.cloud.DevicesRequest;
import com.altarel.rpplayer.http.action.cloud.StartRelayRequest;
import com.altarel.rpplayer.http.header.Pair;
import com.altarel.rpplayer.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cloud.CloudServer;
import okhttp3.RequestBody;

/**
 * Transport errors of the cloud request core, as the callers receive them, and a POST without a
 * body.
 */
@RunWith(RobolectricTestRunner.class)
public class RPCloudRequestTest {

    /** A host the hosts file does not know. */
    private static class UnknownHostRequest extends RPCloudRequest {
        /**
         * Request path only; the host comes from serverHost below.
         */
        @Override
        public String baseURL() {
            return "/users/me";
        }

        @Override
        public String query() {
            return null;
        }

        @Override
        public ServerHost serverHost() {
            // A dev host named users, which the host lookup cannot resolve, so the request fails
            // at name resolution.
            return new ServerHost(ServerHost.TYPE_DEV, "users");
        }

        @Override
        public List<Pair> preHeaders() {
            // No extra headers for this request.
            return null;
        }
    }

    /** The status or error code the request's caller gets, for a GET or a POST. */
    private static int codeOf(RPCloudRequest request, boolean post) {
        // Zero means no answer yet, so a callback that reported status 0 would never end the wait.
        AtomicInteger code = new AtomicInteger(0);
        RPCoreRequest.Executor executor = new RPCoreRequest.Executor() {
            @Override
            public void response(String result, int status) {
                code.set(status);
            }

            @Override
            public void error(String msg, int status) {
                code.set(status);
            }
        };
        if (post) {
            request.fetchDataByPost(executor);
        } else {
            request.fetchDataByGet(executor);
        }
        // Both response and error store their code, so any outcome ends the wait.
        CloudTestSupport.waitFor("an answer", () -> code.get() != 0);
        return code.get();
    }

    @Test
    public void unknownHost_isReportedAsUnknownHostError() {
        assertEquals(RPCoreRequest.HTTP_CODE_UNKNOWN_HOST_ERROR, codeOf(new UnknownHostRequest(), false));
    }

    @Test
    public void postWithoutABody_isSentAsThePostItIsSignedAs() throws Exception {
        CloudServer server = CloudTestSupport.startServer();
        try {
            CloudTestSupport.signIn("free@example.com", "secret123");
            // Overrides the body to null, while the request keeps the method and signature of a
            // POST.
            RPCloudRequest relay = new StartRelayRequest("pc-instance-1001") {
                @Override
                public RequestBody postBody() {
                    return null;
                }
            };
            // The server accepts the bodiless POST with 202.
            assertEquals(202, codeOf(relay, true));
        } finally {
            // Logs out and stops the server even on failure, so the session and port do not leak
            // into other tests.
            UserManager.getInstance().logout();
            server.shutdown();
        }
    }

    @Test
    public void refusedConnection_isReportedAsTimeoutError() {
        // No cloud server is listening on 127.0.0.1:443.
        assertEquals(RPCoreRequest.HTTP_CODE_TIMEOUT_ERROR, codeOf(new DevicesRequest(), false));
    }
}
