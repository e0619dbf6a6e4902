// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A GENA event subscription to a service. Running it opens a small HTTP listener for the device's
 * NOTIFY messages, subscribes, and renews at half the granted time; end() unsubscribes. The hooks
 * are called on the control point's or the listener's thread.
 */
public abstract class SubscriptionCallback implements Runnable {

    private static final int REQUESTED_SECONDS = 1800;

    protected final Service service;
    ScheduledExecutorService mExecutor;
    private GENASubscription mSubscription;
    private ServerSocket mListener;
    private ScheduledFuture<?> mRenewal;
    private volatile boolean mEnded;
    private boolean mFinished;

    protected SubscriptionCallback(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    protected abstract void established(GENASubscription subscription);

    protected abstract void failed(GENASubscription subscription, UpnpResponse response, Exception exception, String defaultMsg);

    /**
     * Unlike cling, whose ended hook also takes a CancelReason, this stub passes only the
     * subscription and the response, which is null after end() and after a renewal that threw.
     */
    protected abstract void ended(GENASubscription subscription, UpnpResponse response);

    /**
     * Unlike cling, this stub has no eventsMissed hook: the SEQ header of a NOTIFY is never
     * checked, so gaps between events go unreported.
     */
    protected abstract void eventReceived(GENASubscription subscription);

    @Override
    public synchronized void run() {
        if (mEnded) {
            return;
        }
        if (service == null || service.getEventSubURL() == null) {
            failed(null, null, null, "Service has no event URL");
            return;
        }
        try {
            InetAddress local = Net.localAddressFor(service.getEventSubURL());
            // Unlike cling, whose router takes every subscription's callbacks on one shared HTTP
            // server, each subscription here opens its own listener on an ephemeral port of the
            // local address that reaches the device.
            mListener = new ServerSocket(0, 8, local);
            Thread listener = new Thread(this::listen, "UpnpEventListener");
            listener.setDaemon(true);
            listener.start();
            String host = local instanceof Inet6Address ? "[" + local.getHostAddress() + "]" : local.getHostAddress();
            Map<String, String> answer = Net.request("SUBSCRIBE", service.getEventSubURL(),
                    "CALLBACK", "<http://" + host + ":" + mListener.getLocalPort() + "/event>",
                    "NT", "upnp:event", "TIMEOUT", "Second-" + REQUESTED_SECONDS);
            if (!"200".equals(answer.get(":status")) || answer.get("sid") == null) {
                closeListener();
                failed(null, new UpnpResponse(Integer.parseInt(answer.get(":status")), answer.get(":start")), null,
                        "Subscription refused: " + answer.get(":start"));
                return;
            }
            mSubscription = new GENASubscription(service, answer.get("sid"));
            long renewSeconds = Math.max(grantedSeconds(answer.get("timeout")) / 2, 10);
            mRenewal = mExecutor.scheduleWithFixedDelay(this::renew, renewSeconds, renewSeconds, TimeUnit.SECONDS);
            established(mSubscription);
        } catch (IOException | RuntimeException e) {
            closeListener();
            failed(mSubscription, null, e, "Subscription failed: " + e);
        }
    }

    /**
     * Stops the subscription without waiting: no more events, and the device is told in the background.
     */
    public void end() {
        mEnded = true;
        closeListener();
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.execute(this::finish);
        }
    }

    private synchronized void finish() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        closeListener();
        if (mRenewal != null) {
            mRenewal.cancel(false);
        }
        if (mSubscription == null) {
            return;
        }
        try {
            Net.request("UNSUBSCRIBE", service.getEventSubURL(), "SID", mSubscription.getSubscriptionId());
        } catch (IOException ignored) {
            // the device lets the subscription run out
        }
        ended(mSubscription, null);
    }

    private synchronized void renew() {
        if (mEnded) {
            return;
        }
        try {
            Map<String, String> answer = Net.request("SUBSCRIBE", service.getEventSubURL(),
                    "SID", mSubscription.getSubscriptionId(), "TIMEOUT", "Second-" + REQUESTED_SECONDS);
            if ("200".equals(answer.get(":status"))) {
                return;
            }
            lost(new UpnpResponse(Integer.parseInt(answer.get(":status")), answer.get(":start")));
        } catch (IOException | RuntimeException e) {
            lost(null);
        }
    }

    private void lost(UpnpResponse response) {
        mEnded = true;
        mFinished = true;
        closeListener();
        mRenewal.cancel(false);
        ended(mSubscription, response);
    }

    private static long grantedSeconds(String timeout) {
        try {
            return Long.parseLong(timeout.substring(timeout.indexOf('-') + 1).trim());
        } catch (RuntimeException e) {
            return REQUESTED_SECONDS;
        }
    }

    private void closeListener() {
        try {
            if (mListener != null) {
                mListener.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    /**
     * Accepts NOTIFY requests until the listener is closed; each evented variable of the body goes
     * into the subscription's current values before eventReceived.
     */
    private void listen() {
        ServerSocket server = mListener;
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(Net.TIMEOUT_MS);
                InputStream in = socket.getInputStream();
                Map<String, String> head = Net.readHead(in);
                int length = Integer.parseInt(head.getOrDefault("content-length", "0"));
                byte[] body = new byte[length];
                for (int n = 0; n < length; ) {
                    int r = in.read(body, n, length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                synchronized (this) {
                    boolean ours = mSubscription != null && !mEnded
                            && mSubscription.getSubscriptionId().equals(head.get("sid"));
                    socket.getOutputStream().write(((ours ? "HTTP/1.1 200 OK" : "HTTP/1.1 412 Precondition Failed")
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    if (!ours) {
                        continue;
                    }
                    for (Element property : Net.children(Net.parse(new String(body, StandardCharsets.UTF_8)).getDocumentElement())) {
                        for (Element variable : Net.children(property)) {
                            // Unlike cling, which converts each value to its state variable's
                            // type, this stub stores the raw element text under the variable's
                            // local name.
                            mSubscription.getCurrentValues().put(variable.getLocalName(), variable.getTextContent());
                        }
                    }
                    eventReceived(mSubscription);
                }
            } catch (Exception e) {
                // a broken message is dropped; a closed listener ends the loop
            }
        }
    }
}
