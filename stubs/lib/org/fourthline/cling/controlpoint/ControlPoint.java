// Small stand-in for the cling UPnP library, written from this app's calls (not cling's code).
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Searches for devices (SSDP M-SEARCH over UDP) and runs actions and subscriptions on its own threads.
 * The search goes to the address in the system property {@value #SSDP_TARGET_PROPERTY} ("host:port"),
 * by default the SSDP multicast group.
 */
public class ControlPoint {

    public static final String SSDP_TARGET_PROPERTY = "dlna.ssdp.target";
    private static final String SSDP_GROUP = "239.255.255.250:1900";
    private static final Logger LOG = Logger.getLogger(ControlPoint.class.getName());

    private final Registry mRegistry;
    private final ScheduledExecutorService mExecutor = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "UpnpControlPoint");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> mDescribing = ConcurrentHashMap.newKeySet();

    public ControlPoint(Registry registry) {
        mRegistry = registry;
    }

    /**
     * Searches for every device, answers allowed within 3 seconds.
     */
    public void search() {
        search("ssdp:all", 3);
    }

    public void search(UpnpHeader searchType, int mxSeconds) {
        search(searchType.getString(), mxSeconds);
    }

    public Future execute(ActionCallback callback) {
        return mExecutor.submit(callback);
    }

    public void execute(SubscriptionCallback callback) {
        callback.mExecutor = mExecutor;
        mExecutor.execute(callback);
    }

    public void shutdown() {
        mExecutor.shutdownNow();
    }

    private void search(String st, int mxSeconds) {
        // Reading the search target from a system property is this stub's own addition; cling
        // always sends its search to the SSDP multicast group.
        String target = System.getProperty(SSDP_TARGET_PROPERTY, SSDP_GROUP);
        // Unlike cling, which also registers and removes devices from their multicast alive and
        // byebye announcements, this stub learns of devices only from answers to this search.
        mExecutor.execute(() -> {
            int colon = target.lastIndexOf(':');
            InetSocketAddress to = new InetSocketAddress(target.substring(0, colon),
                    Integer.parseInt(target.substring(colon + 1)));
            byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
                    + mxSeconds + "\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(200);
                // UDP may drop a packet: the search is sent twice.
                socket.send(new DatagramPacket(msg, msg.length, to));
                socket.send(new DatagramPacket(msg, msg.length, to));
                long end = System.currentTimeMillis() + (Math.max(mxSeconds, 1) + 1) * 1000L;
                byte[] buf = new byte[2048];
                while (System.currentTimeMillis() < end && !mExecutor.isShutdown()) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    Map<String, String> head = Net.readHead(new java.io.ByteArrayInputStream(
                            packet.getData(), 0, packet.getLength()));
                    if (head.get(":start").contains(" 200")) {
                        mExecutor.execute(() -> found(head));
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOG.log(Level.WARNING, "search failed", e);
            }
        });
    }

    /**
     * A search answer: a known device only lives longer, a new one is described and registered.
     */
    private void found(Map<String, String> head) {
        String location = head.get("location");
        String usn = head.get("usn");
        if (location == null || usn == null) {
            return;
        }
        String udn = usn.contains("::") ? usn.substring(0, usn.indexOf("::")) : usn;
        int maxAge = 1800;
        String cache = head.get("cache-control");
        if (cache != null && cache.contains("max-age=")) {
            try {
                maxAge = Integer.parseInt(cache.substring(cache.indexOf("max-age=") + 8).trim().split("[^0-9]")[0]);
            } catch (NumberFormatException ignored) {
                // the default stays
            }
        }
        if (mRegistry.refresh(udn, maxAge) || !mDescribing.add(udn)) {
            return;
        }
        RemoteDevice pending = new RemoteDevice(udn, null, null, null);
        mRegistry.discoveryStarted(pending);
        try {
            mRegistry.addDevice(Net.describe(new URL(location), udn), maxAge);
        } catch (Exception e) {
            mRegistry.discoveryFailed(pending, e);
        } finally {
            mDescribing.remove(udn);
        }
    }
}
