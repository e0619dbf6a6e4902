/*
 * Stand-in DLNA media renderer (a TV) on loopback, for the app's cast jobs.
 * - SSDP: answers M-SEARCH on a UDP port of 127.0.0.1 chosen at start; point the app at it with
 *   -Ddlna.ssdp.target=<getSsdpTarget()>.
 * - HTTP on 127.0.0.1: the device description, AVTransport and RenderingControl SOAP control, and
 *   GENA SUBSCRIBE/UNSUBSCRIBE for AVTransport, whose subscribers get LastChange NOTIFYs.
 * - On SetAVTransportURI it reads the first bytes of the media, like a TV starting to buffer, when
 *   the URI's host is on this machine; getLastFetchStatus() tells the HTTP status.
 * Run alone: java dlna.DlnaRenderer [friendly name].
 */
package dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Acts as a UPnP MediaRenderer reachable only on loopback. After start(), an SSDP thread answers
 * M-SEARCH with the HTTP address of description.xml. The HTTP server passes SOAP control to
 * avTransport or renderingControl, which drive the shared Transport and record each action in
 * mActions. Each AVTransport change, and each 500 ms tick on which checkEnd() returns true, calls
 * lastChange(). That queues LastChange NOTIFYs for every GENA subscriber on the single notifier
 * thread, so one subscriber's events leave in order with rising SEQ numbers. stop() closes the
 * socket, the server and both executors; the getters expose state to tests.
 */
public class DlnaRenderer {

    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final long DEFAULT_DURATION_MS = 120_000;

    private final String mFriendlyName;
    private final String mUdn = "uuid:" + UUID.randomUUID();
    private final Transport mTransport = new Transport(DEFAULT_DURATION_MS);
    private final List<String> mActions = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> mSubscribers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mEventSeq = new ConcurrentHashMap<>();
    private final ExecutorService mNotifier = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService mClock = Executors.newSingleThreadScheduledExecutor();
    private volatile int mVolume = 20;
    private volatile int mLastFetchStatus = 0;
    private DatagramSocket mSsdp;
    private HttpServer mHttp;

    public DlnaRenderer(String friendlyName) {
        mFriendlyName = friendlyName;
    }

    public static void main(String[] args) throws IOException {
        DlnaRenderer renderer = new DlnaRenderer(args.length > 0 ? args[0] : "Living Room TV");
        renderer.start();
        System.out.println("DLNA renderer up: -Ddlna.ssdp.target=" + renderer.getSsdpTarget());
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // The description names SCPD documents at /<service>/scpd.xml, but no context here serves
        // them, so fetching one gets the HttpServer's 404; a UPnP device serves a service
        // description at each SCPDURL.
        mHttp.createContext("/description.xml", ex -> reply(ex, 200, description(), null));
        mHttp.createContext("/AVTransport/control", ex -> control(ex, AVT));
        mHttp.createContext("/RenderingControl/control", ex -> control(ex, RC));
        mHttp.createContext("/AVTransport/event", this::event);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();

        mSsdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread ssdp = new Thread(this::answerSearches, "dlna-renderer-ssdp");
        ssdp.setDaemon(true);
        ssdp.start();
        // The end of the media is noticed within half a second and sent as an event.
        mClock.scheduleWithFixedDelay(() -> {
            if (mTransport.checkEnd()) {
                lastChange();
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        mSsdp.close();
        mHttp.stop(0);
        mClock.shutdownNow();
        mNotifier.shutdownNow();
    }

    /**
     * "127.0.0.1:port" of the SSDP socket.
     */
    public String getSsdpTarget() {
        return "127.0.0.1:" + mSsdp.getLocalPort();
    }

    /**
     * Media length for the next and current media; it is 120 s unless set.
     */
    public void setMediaDurationMs(long ms) {
        mTransport.setDurationMs(ms);
    }

    /**
     * Every SOAP action received, in order, as "Action" or "Action arg=value" for the arguments that
     * matter (Seek target, URI).
     */
    public List<String> getActions() {
        synchronized (mActions) {
            return new ArrayList<>(mActions);
        }
    }

    public String getTransportState() {
        return mTransport.state();
    }

    public long getPositionMs() {
        return mTransport.positionMs();
    }

    public String getCurrentUri() {
        return mTransport.uri();
    }

    public String getCurrentMetadata() {
        return mTransport.metadata();
    }

    public int getSubscriberCount() {
        return mSubscribers.size();
    }

    /**
     * HTTP status of the last media read; 0 before any, -1 when it failed or the host is not local.
     */
    public int getLastFetchStatus() {
        return mLastFetchStatus;
    }

    // ---- SSDP ----

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!mSsdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                mSsdp.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                Map<String, String> head = headers(msg);
                // Only unicast M-SEARCH replies are sent, at once and without honouring MX; unlike
                // a UPnP device, this one never multicasts ssdp:alive or ssdp:byebye
                // announcements.
                if (!msg.startsWith("M-SEARCH") || !"\"ssdp:discover\"".equals(head.get("man"))) {
                    continue;
                }
                for (String st : matches(head.getOrDefault("st", ""))) {
                    String usn = st.equals(mUdn) ? mUdn : mUdn + "::" + st;
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + mHttp.getAddress().getPort() + "/description.xml\r\n"
                            + "SERVER: Linux/1.0 UPnP/1.0 dlna-standin/1.0\r\nST: " + st + "\r\nUSN: " + usn
                            + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    mSsdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // a broken packet is dropped
            }
        }
    }

    /**
     * The search targets this device answers for a given ST.
     */
    private List<String> matches(String st) {
        List<String> all = List.of("upnp:rootdevice", mUdn, DEVICE_TYPE, AVT, RC);
        if ("ssdp:all".equals(st)) {
            return all;
        }
        return all.contains(st) ? List.of(st) : List.of();
    }

    // ---- description ----

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + esc(mFriendlyName)
                + "</friendlyName><manufacturer>Stand-in</manufacturer><modelName>Loopback Renderer</modelName>"
                + "<modelNumber>1</modelNumber><UDN>" + mUdn + "</UDN><serviceList>"
                + service(AVT, "AVTransport", true) + service(RC, "RenderingControl", false)
                + "</serviceList></device></root>";
    }

    private static String service(String type, String name, boolean evented) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId><SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>" + (evented ? "/" + name + "/event" : "")
                + "</eventSubURL></service>";
    }

    // ---- SOAP control ----

    private void control(HttpExchange ex, String serviceType) throws IOException {
        String action;
        Map<String, String> args = new LinkedHashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            Element body = firstChild(firstChild(parse(in.readAllBytes()), "Body"), null);
            action = body.getLocalName();
            if (!serviceType.equals(body.getNamespaceURI())) {
                fault(ex, 401, "Invalid Action");
                return;
            }
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(ex, 402, "Invalid Args");
            return;
        }
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        if (soapAction == null || !soapAction.replace("\"", "").equals(serviceType + "#" + action)) {
            fault(ex, 401, "Invalid Action");
            return;
        }
        mActions.add(action + (action.equals("Seek") ? " " + args.get("Target")
                : action.equals("SetAVTransportURI") ? " " + args.get("CurrentURI") : ""));
        Map<String, String> out = new LinkedHashMap<>();
        int error = serviceType.equals(AVT) ? avTransport(action, args, out) : renderingControl(action, args, out);
        if (error == 401) {
            fault(ex, 401, "Invalid Action");
        } else if (error != 0) {
            fault(ex, error, error == 701 ? "Transition not available" : error == 402 ? "Invalid Args" : "Illegal seek target");
        } else {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                    + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
                    .append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
            out.forEach((k, v) -> sb.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'));
            sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
            reply(ex, 200, sb.toString(), null);
        }
    }

    /**
     * @return 0, or the UPnP error code
     */
    private int avTransport(String action, Map<String, String> args, Map<String, String> out) {
        switch (action) {
            case "SetAVTransportURI":
                // as strict renderers do, metadata that is not well-formed XML is refused
                try {
                    String metadata = args.getOrDefault("CurrentURIMetaData", "");
                    if (!metadata.isEmpty()) {
                        parse(metadata.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    return 402;
                }
                mTransport.setUri(args.getOrDefault("CurrentURI", ""), args.getOrDefault("CurrentURIMetaData", ""));
                fetchMedia(mTransport.uri());
                break;
            case "Play":
                if (!mTransport.play()) {
                    return 701;
                }
                break;
            case "Pause":
                if (!mTransport.pause()) {
                    return 701;
                }
                break;
            case "Stop":
                mTransport.stop();
                break;
            case "Seek":
                // Seek here accepts only the REL_TIME unit; any other unit, or a target the
                // Transport refuses, gets 711.
                if (!"REL_TIME".equals(args.get("Unit")) || !mTransport.seek(Transport.parseTime(args.get("Target")))) {
                    return 711;
                }
                break;
            // SetPlayMode is accepted but its mode is not kept, unlike a renderer that stores and
            // reports the play mode.
            case "SetPlayMode":
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", mTransport.state());
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", "1");
                return 0;
            case "GetPositionInfo":
                String pos = Transport.time(mTransport.positionMs());
                out.put("Track", "1");
                out.put("TrackDuration", mTransport.duration());
                out.put("TrackMetaData", mTransport.metadata());
                out.put("TrackURI", mTransport.uri());
                out.put("RelTime", pos);
                out.put("AbsTime", pos);
                out.put("RelCount", "2147483647");
                out.put("AbsCount", "2147483647");
                return 0;
            default:
                return 401;
        }
        lastChange();
        return 0;
    }

    private int renderingControl(String action, Map<String, String> args, Map<String, String> out) {
        switch (action) {
            // One volume is kept for every channel and instance; the Channel argument is ignored.
            case "SetVolume":
                mVolume = Integer.parseInt(args.getOrDefault("DesiredVolume", "0").trim());
                return 0;
            case "GetVolume":
                out.put("CurrentVolume", String.valueOf(mVolume));
                return 0;
            // SetMute reports success without keeping any mute state, and GetMute is not handled,
            // so it gets 401.
            case "SetMute":
                return 0;
            default:
                return 401;
        }
    }

    private void fetchMedia(String uri) {
        mLastFetchStatus = 0;
        new Thread(() -> {
            try {
                URL url = new URL(uri);
                // Only media on this machine is read, and only its first 1024 bytes, where a TV
                // would go on streaming.
                if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                    mLastFetchStatus = -1;
                    return;
                }
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestProperty("Range", "bytes=0-1023");
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                int status = c.getResponseCode();
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    if (in != null) {
                        in.readNBytes(1024);
                    }
                }
                mLastFetchStatus = status;
            } catch (Exception e) {
                mLastFetchStatus = -1;
            }
        }, "dlna-renderer-fetch").start();
    }

    // ---- GENA ----

    private void event(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String sid = ex.getRequestHeaders().getFirst("SID");
        if ("SUBSCRIBE".equals(method) && sid == null) {
            String callback = ex.getRequestHeaders().getFirst("CALLBACK");
            if (callback == null || !"upnp:event".equals(ex.getRequestHeaders().getFirst("NT"))) {
                reply(ex, 412, "", null);
                return;
            }
            sid = "uuid:" + UUID.randomUUID();
            // Only the first callback URL survives: the pattern strips the leading '<' and
            // everything from the first '>', so "<a><b>" keeps "a". UPnP allows several callbacks,
            // tried in order.
            mSubscribers.put(sid, callback.replaceAll("^<|>.*$", ""));
            mEventSeq.put(sid, new AtomicInteger());
            reply(ex, 200, "", sid);
            // the first event carries the whole state
            String first = sid;
            mNotifier.execute(() -> notifySubscriber(first, lastChangeXml()));
        } else if ("SUBSCRIBE".equals(method)) {
            reply(ex, mSubscribers.containsKey(sid) ? 200 : 412, "", mSubscribers.containsKey(sid) ? sid : null);
        } else if ("UNSUBSCRIBE".equals(method)) {
            reply(ex, mSubscribers.remove(sid) != null ? 200 : 412, "", null);
        } else {
            reply(ex, 405, "", null);
        }
    }

    private void lastChange() {
        String xml = lastChangeXml();
        for (String sid : mSubscribers.keySet()) {
            mNotifier.execute(() -> notifySubscriber(sid, xml));
        }
    }

    private String lastChangeXml() {
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                + "<TransportState val=\"" + mTransport.state() + "\"/>"
                + "<CurrentMediaDuration val=\"" + mTransport.duration() + "\"/>"
                + "<RelativeTimePosition val=\"" + Transport.time(mTransport.positionMs()) + "\"/>"
                + "<AVTransportURI val=\"" + esc(mTransport.uri()) + "\"/>"
                + "</InstanceID></Event>";
    }

    /**
     * Sends one NOTIFY; only to callbacks on this machine.
     */
    private void notifySubscriber(String sid, String lastChange) {
        String callback = mSubscribers.get(sid);
        if (callback == null) {
            return;
        }
        try {
            URL url = new URL(callback);
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                return;
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset"
                    + " xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>" + esc(lastChange)
                    + "</LastChange></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
            int port = url.getPort() == -1 ? 80 : url.getPort();
            try (Socket socket = new Socket(url.getHost(), port)) {
                socket.setSoTimeout(5000);
                String head = "NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n"
                        + "HOST: " + url.getHost() + ":" + port + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                        + "NT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid + "\r\nSEQ: "
                        + mEventSeq.get(sid).getAndIncrement() + "\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
                socket.getInputStream().read();
            }
        } catch (Exception e) {
            // a subscriber that cannot be reached misses this event
        }
    }

    // ---- helpers ----

    private static void reply(HttpExchange ex, int status, String body, String sid) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        }
        if (sid != null) {
            ex.getResponseHeaders().set("SID", sid);
            // The timeout is always 1800 s, whatever the subscriber asked for. Subscriptions here
            // never expire, whereas a UPnP device drops one that is not renewed in time.
            ex.getResponseHeaders().set("TIMEOUT", "Second-1800");
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        reply(ex, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail>"
                + "</s:Fault></s:Body></s:Envelope>", null);
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * The first child element, with the given local name when one is given.
     */
    private static Element firstChild(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getLocalName()))) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("no element " + name);
    }

    private static Map<String, String> headers(String msg) {
        Map<String, String> head = new LinkedHashMap<>();
        for (String line : msg.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                head.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return head;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
