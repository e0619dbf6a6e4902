/*
 * Stand-in for the desktop PC program on the LAN: plain HTTP on 127.0.0.1 and a free port, serving
 * the videos of one folder with the protocol of com.altarel.rpplayer.http.action.device: ping,
 * status, media list, thumbnails, playback/download URLs with a session id, the files themselves,
 * the "played" update and uploads from the phone.
 * One account is signed in on it; calls that carry another account (X-RPC-USER-ID) get 401.
 */
package pc;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class PcServer {

    private static final String[] VIDEO_EXTENSIONS = {
            "mp4", "mkv", "avi", "mov", "3gp", "wmv", "flv", "rm", "rmvb", "rmhd", "rv"};

    private final String mInstanceId;
    private final String mInstanceName;
    private final String mVersion;
    private final String mSignedInUserId;
    private final File mMediaDir;
    private final Gson mGson = new Gson();
    /** session id -> media id */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    /** media id -> last "played" time */
    private final Map<String, Long> mAccessDates = new ConcurrentHashMap<>();
    private volatile long mLastPlayed;
    private byte[] mThumbnail;
    private MockWebServer mServer;

    /**
     * @param signedInUserId the cloud user id of the account signed in on this PC
     * @param mediaDir       the folder served; null makes a temporary folder of sample files
     */
    public PcServer(String instanceId, String instanceName, String version, String signedInUserId,
                    File mediaDir) throws IOException {
        mInstanceId = instanceId;
        mInstanceName = instanceName;
        mVersion = version;
        mSignedInUserId = signedInUserId;
        mMediaDir = mediaDir != null ? mediaDir : makeSampleFolder();
    }

    public void start() throws IOException {
        mServer = new MockWebServer();
        mServer.setDispatcher(new PcDispatcher());
        mServer.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("stub.pc.port", String.valueOf(mServer.getPort()));
    }

    public void shutdown() throws IOException {
        if (mServer != null) {
            mServer.shutdown();
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getPort();
    }

    /** The LAN interface as the cloud device list names it. */
    public String getInterface() {
        return "127.0.0.1:" + getPort();
    }

    public File getMediaDir() {
        return mMediaDir;
    }

    /**
     * A folder of a few small video files in two sub-folders, added one day apart.
     */
    public static File makeSampleFolder() throws IOException {
        File dir = Files.createTempDirectory("pc-stand-in-media").toFile();
        String[] names = {
                "Movies/Beach Holiday.mp4", "Movies/City Lights.mkv", "Movies/Mountain Trip.rmvb",
                "Clips/Birthday Party.mp4", "Clips/Cat and Dog.avi"};
        long day = 24L * 60 * 60 * 1000;
        long base = System.currentTimeMillis() - names.length * day;
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("sample video " + names[i]).getBytes(StandardCharsets.UTF_8));
            file.setLastModified(base + i * day);
        }
        return dir;
    }

    private class PcDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            HttpUrl url = request.getRequestUrl();
            List<String> seg = url.pathSegments();
            String method = request.getMethod();
            try {
                if ("GET".equals(method) && url.encodedPath().equals("/rpc/ping")) {
                    if (!mInstanceId.equals(url.queryParameter("instance_id"))) {
                        return text(404, "not found");
                    }
                    return json(200, ping());
                }
                if ("GET".equals(method) && url.encodedPath().equals("/rpc/status")) {
                    JsonObject status = new JsonObject();
                    if (!isSignedIn(request)) {
                        status.addProperty("user_login", false);
                        return json(401, status);
                    }
                    status.addProperty("mod_date", modDate());
                    status.addProperty("user_login", true);
                    return json(200, status);
                }
                if ("GET".equals(method) && url.encodedPath().equals("/rpc/media_info")) {
                    if (!isSignedIn(request)) {
                        return text(401, "unauthorized");
                    }
                    JsonObject list = new JsonObject();
                    list.add("results", mGson.toJsonTree(mediaList(url.queryParameter("sort"))));
                    return json(200, list);
                }
                if ("POST".equals(method) && url.encodedPath().equals("/rpc/upload")) {
                    if (!isSignedIn(request)) {
                        return text(401, "unauthorized");
                    }
                    return upload(url.queryParameter("file_name"), request.getBody().readByteArray());
                }
                if (seg.size() == 4 && seg.get(0).equals("rpc") && seg.get(1).equals("media_info")) {
                    return mediaCall(request, method, findFile(seg.get(2)), seg.get(2), seg.get(3));
                }
                if ("GET".equals(method) && seg.size() == 3 && seg.get(0).equals("rpc") && seg.get(1).equals("file")) {
                    String id = seg.get(2);
                    File file = findFile(id);
                    if (file == null) {
                        return text(404, "not found");
                    }
                    if (!id.equals(mSessions.get(String.valueOf(url.queryParameter("sid"))))) {
                        return text(403, "invalid session");
                    }
                    return new MockResponse().setResponseCode(200)
                            .setHeader("Content-Type", contentType(file))
                            .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                }
                return text(404, "not found");
            } catch (IOException e) {
                return text(500, e.toString());
            }
        }
    }

    private MockResponse mediaCall(RecordedRequest request, String method, File file, String id,
                                   String action) throws IOException {
        if (file == null) {
            return text(404, "not found");
        }
        if ("GET".equals(method) && action.equals("thumbnail")) {
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(thumbnail()));
        }
        if (!isSignedIn(request)) {
            return text(401, "unauthorized");
        }
        if ("GET".equals(method) && action.equals("url")) {
            String sid = UUID.randomUUID().toString();
            mSessions.put(sid, id);
            JsonObject entity = new JsonObject();
            entity.addProperty("url", "/rpc/file/" + id + "?sid=" + sid);
            entity.addProperty("sid", sid);
            entity.addProperty("resume_offset", 0);
            return json(200, entity);
        }
        if ("POST".equals(method) && action.equals("played")) {
            long now = Math.max(System.currentTimeMillis(), mLastPlayed + 1);
            mAccessDates.put(id, now);
            mLastPlayed = now;
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("access_date", now);
            return json(200, result);
        }
        return text(404, "not found");
    }

    /** A phone video lands in "Uploads" (renamed on a clash) and joins the media list: 201 + its MediaInfo. */
    private MockResponse upload(String name, byte[] bytes) throws IOException {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")) {
            return text(400, "file_name is required");
        }
        File dir = new File(mMediaDir, "Uploads");
        dir.mkdirs();
        int dot = name.lastIndexOf('.');
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
        }
        Files.write(file.toPath(), bytes);
        return json(201, mediaInfo(file));
    }

    private boolean isSignedIn(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        return auth != null && !auth.isEmpty() && mSignedInUserId != null
                && mSignedInUserId.equals(request.getHeader("X-RPC-USER-ID"));
    }

    private JsonObject ping() {
        JsonObject ping = new JsonObject();
        ping.addProperty("instance_id", mInstanceId);
        ping.addProperty("instance_name", mInstanceName);
        ping.addProperty("version", mVersion);
        JsonArray libraries = new JsonArray();
        JsonObject library = new JsonObject();
        library.addProperty("base_url", "/rpc/media_info");
        libraries.add(library);
        ping.add("libraries", libraries);
        return ping;
    }

    /** Newest change of the folder: a file added, touched or removed, or a "played" update. */
    private long modDate() {
        long newest = Math.max(mMediaDir.lastModified(), mLastPlayed);
        for (File file : videoFiles()) {
            newest = Math.max(newest, Math.max(file.lastModified(), file.getParentFile().lastModified()));
        }
        return newest;
    }

    private List<JsonObject> mediaList(String sort) {
        List<JsonObject> list = new ArrayList<>();
        for (File file : videoFiles()) {
            list.add(mediaInfo(file));
        }
        Comparator<JsonObject> comparator;
        if ("add_date,desc".equals(sort)) {
            comparator = Comparator.comparingLong((JsonObject o) -> o.get("add_date").getAsLong()).reversed();
        } else if ("access_date,desc".equals(sort)) {
            comparator = Comparator.comparingLong((JsonObject o) -> o.get("access_date").getAsLong()).reversed();
        } else {
            comparator = Comparator.comparing((JsonObject o) -> o.get("title").getAsString());
        }
        list.sort(comparator);
        return list;
    }

    private JsonObject mediaInfo(File file) {
        String id = idOf(file);
        String rel = mMediaDir.toPath().relativize(file.toPath()).toString();
        String name = file.getName();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        item.addProperty("file_name", name);
        item.addProperty("file_path", "C:\\Videos\\" + rel.replace(File.separatorChar, '\\'));
        item.addProperty("image_url", "/rpc/media_info/" + id + "/thumbnail");
        item.addProperty("duration", 60000 + 1000 * file.length());
        item.addProperty("add_date", file.lastModified());
        item.addProperty("access_date", mAccessDates.getOrDefault(id, 0L));
        return item;
    }

    private List<File> videoFiles() {
        List<File> files = new ArrayList<>();
        collect(mMediaDir, files);
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (isVideo(child)) {
                out.add(child);
            }
        }
    }

    private static boolean isVideo(File file) {
        String ext = extension(file);
        for (String video : VIDEO_EXTENSIONS) {
            if (video.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private File findFile(String id) {
        for (File file : videoFiles()) {
            if (idOf(file).equals(id)) {
                return file;
            }
        }
        return null;
    }

    /** A stable id: CRC32 of the path inside the folder. */
    private String idOf(File file) {
        CRC32 crc = new CRC32();
        crc.update(mMediaDir.toPath().relativize(file.toPath()).toString().getBytes(StandardCharsets.UTF_8));
        return "v" + Long.toHexString(crc.getValue());
    }

    private static String contentType(File file) {
        switch (extension(file)) {
            case "mp4":
                return "video/mp4";
            case "mkv":
                return "video/x-matroska";
            case "avi":
                return "video/x-msvideo";
            default:
                return "application/octet-stream";
        }
    }

    private synchronized byte[] thumbnail() throws IOException {
        if (mThumbnail == null) {
            BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 9; y++) {
                    image.setRGB(x, y, Color.DARK_GRAY.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            mThumbnail = out.toByteArray();
        }
        return mThumbnail;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(mGson.toJson(body));
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    public static void main(String[] args) throws Exception {
        PcServer server = new PcServer(
                args.length > 0 ? args[0] : "pc-instance-1001",
                args.length > 1 ? args[1] : "Study PC",
                args.length > 2 ? args[2] : "2.5",
                args.length > 3 ? args[3] : "u1001",
                args.length > 4 ? new File(args[4]) : null);
        server.start();
        System.out.println("PC stand-in on http://" + server.getInterface() + " serving " + server.getMediaDir());
    }
}
