/*
 * Serves one local video file, and optionally a thumbnail, over plain HTTP/1.1 to devices on the
 * LAN. start opens a socket on a free port; a daemon thread accepts connections and hands each one
 * to serve on its own daemon thread. resolveCastUri only works after start, because it builds the
 * URL from the live socket's port, and it swaps the shared volatile file and thumbnail that later
 * requests read. serve parses the request line and the Range header, then routes to sendContent,
 * which writes the status and headers and streams the chosen byte span. Every response closes its
 * connection.
 */
package com.altarel.rpplayer.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.altarel.rpplayer.MyApplication;
import com.altarel.rpplayer.library.entity.RealVideoInfo;
import com.altarel.rpplayer.library.provider.VideoProvider;
import com.altarel.rpplayer.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A small HTTP server on the phone: it hands the local video being cast, and its thumbnail, to a
 * Cast or DLNA receiver on the LAN. GET and HEAD, with one byte range (Range: bytes=a-b).
 */
public class VideoServer {

    private static final String TAG = "VideoServer";

    /**
     * Routing tests these with startsWith, so any path below the thumbnail prefix returns the
     * current thumbnail.
     */
    private static final String VIDEO_PATH = "/video/";
    private static final String THUMBNAIL_PATH = "/thumbnail/";

    private static VideoServer mInstance;

    /**
     * Non-null once start succeeded; start and resolveCastUri both test it to know whether the
     * server runs.
     */
    private ServerSocket mServerSocket;
    /**
     * Written by resolveCastUri and read once per request by connection threads; volatile so those
     * threads see the latest value.
     */
    private volatile File mVideoFile;
    /**
     * JPEG or library image bytes for the current file, null when it has none; only read together
     * with mThumbnailType.
     */
    private volatile byte[] mThumbnail;
    private volatile String mThumbnailType;
    private volatile String mThumbnailUri;

    /**
     * Opens a fresh stream for each response, so the in-memory thumbnail and the video file share
     * one send path.
     */
    private interface Content {
        InputStream open() throws IOException;
    }

    public static synchronized VideoServer getInstance() {
        if (mInstance == null) {
            mInstance = new VideoServer();
        }
        return mInstance;
    }

    /**
     * Listens on a free port, on every interface; does nothing while it already runs.
     */
    public synchronized void start() {
        if (mServerSocket != null) {
            return;
        }
        try {
            // Port 0 lets the system pick any free port; the chosen port is read back with
            // getLocalPort for logs and URLs.
            final ServerSocket server = new ServerSocket(0);
            mServerSocket = server;
            // Accepting runs on its own thread so start returns at once. As a daemon thread it
            // does not keep the process alive.
            Thread thread = new Thread(() -> acceptLoop(server), "video-server");
            thread.setDaemon(true);
            thread.start();
            LogUtil.i(TAG, "listening on port " + server.getLocalPort());
        } catch (IOException e) {
            // On failure mServerSocket stays null, so a later start tries again and resolveCastUri
            // keeps returning null.
            LogUtil.e(TAG, "cannot listen: " + e);
        }
    }

    /**
     * Serves path (a local file) from now on, with a thumbnail: the given picture, or else the
     * library's thumbnail of the file.
     *
     * @return the file's URL on this phone's LAN address, null when the server does not run
     */
    public String resolveCastUri(String path, Bitmap thumbnail) {
        // The socket is read once, so the port used below belongs to the same socket that passed
        // the null check.
        ServerSocket server = mServerSocket;
        if (server == null || path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = Uri.parse(path).getPath();
        }
        File file = new File(path);
        // Takes effect for the next request at once; a request already in progress keeps the file
        // reference it read.
        mVideoFile = file;
        // Cleared before the new thumbnail is chosen, so the previous file's picture is never
        // served with this file.
        mThumbnail = null;
        if (thumbnail != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A given picture always wins over the library thumbnail and is re-encoded as JPEG at
            // quality 85.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
            mThumbnail = out.toByteArray();
            mThumbnailType = "image/jpeg";
        } else {
            File thumbFile = findLibraryThumbnail(path);
            if (thumbFile != null) {
                mThumbnail = readFile(thumbFile);
                mThumbnailType = contentType(thumbFile.getName(), "image/jpeg");
            }
        }
        String base = "http://" + getLocalIp() + ":" + server.getLocalPort();
        // Encoded for the URL path and decoded again in serve before comparing: "my clip.mp4"
        // becomes "my%20clip.mp4".
        String name = Uri.encode(file.getName());
        // The ".jpg" suffix is added whatever the image type; serve matches only the prefix, so
        // the suffix does not affect routing.
        mThumbnailUri = mThumbnail != null ? base + THUMBNAIL_PATH + name + ".jpg" : null;
        return base + VIDEO_PATH + name;
    }

    /**
     * @return the URL of the thumbnail served with the last resolved file, null when it has none
     */
    public String getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Looks the path up in the library and uses the first matching row's thumbnail path, only if
     * that file exists. Returns null without an application context, with no row, or with no
     * usable file.
     */
    private File findLibraryThumbnail(String path) {
        Context context = MyApplication.getInstance();
        if (context == null) {
            return null;
        }
        String thumbnail = null;
        Cursor cursor = VideoProvider.getInstance(context).queryByPath(path);
        if (cursor.moveToFirst()) {
            thumbnail = RealVideoInfo.parseFromCursor(cursor).getThumbnail();
        }
        cursor.close();
        if (thumbnail == null || !new File(thumbnail).isFile()) {
            return null;
        }
        return new File(thumbnail);
    }

    private static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies the file in 8 KB reads until read reports the end.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.w(TAG, "cannot read thumbnail " + file + ": " + e);
            return null;
        }
    }

    /**
     * The Wi-Fi address receivers on the LAN reach the phone at; 127.0.0.1 without Wi-Fi.
     */
    private static String getLocalIp() {
        Context context = MyApplication.getInstance();
        int ip = 0;
        if (context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            if (info != null) {
                ip = info.getIpAddress();
            }
        }
        // WifiInfo reports 0 when there is no Wi-Fi address, which falls back to loopback.
        if (ip == 0) {
            return "127.0.0.1";
        }
        return String.format(Locale.US, "%d.%d.%d.%d",
                ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    private static String contentType(String name, String fallback) {
        // The guess comes from the file name's extension; an unknown extension gives null and the
        // fallback.
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : fallback;
    }

    /**
     * Each connection gets its own thread so a long video stream never blocks other requests. Any
     * accept failure, including a closed socket, ends the loop for good.
     */
    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "video-server-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                LogUtil.w(TAG, "accept failed: " + e);
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            // A client that stops sending for 30 seconds makes a read throw, which ends this
            // connection thread.
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            // An immediately closed connection yields null and gets no response.
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            // Headers are read up to the blank line. Only Range is kept, its name is matched
            // case-insensitively, and a later Range line replaces an earlier one.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            LogUtil.d(TAG, requestLine + (range != null ? " " + range : ""));
            // A blank request line splits to one empty part, which fails the checks below and gets
            // 405.
            String[] parts = requestLine.split(" ");
            boolean head = parts[0].equals("HEAD");
            if (parts.length < 2 || !(head || parts[0].equals("GET"))) {
                sendStatus(out, "405 Method Not Allowed");
                return;
            }
            String target = parts[1];
            // A query string is ignored, so "/video/a.mp4?x=1" matches like "/video/a.mp4".
            int query = target.indexOf('?');
            if (query >= 0) {
                target = target.substring(0, query);
            }
            // Both volatile fields are read once, so the routing test and the response use the
            // same values even if resolveCastUri runs meanwhile.
            File file = mVideoFile;
            byte[] thumbnail = mThumbnail;
            // The video branch also requires the decoded name to equal the current file's name, so
            // URLs for an earlier file get 404.
            if (target.startsWith(THUMBNAIL_PATH) && thumbnail != null) {
                sendContent(out, head, range, mThumbnailType, thumbnail.length,
                        () -> new ByteArrayInputStream(thumbnail));
            } else if (target.startsWith(VIDEO_PATH) && file != null && file.isFile()
                    && Uri.decode(target.substring(VIDEO_PATH.length())).equals(file.getName())) {
                sendContent(out, head, range, contentType(file.getName(), "application/octet-stream"),
                        file.length(), () -> new FileInputStream(file));
            } else {
                sendStatus(out, "404 Not Found");
            }
        } catch (IOException e) {
            // Client disconnects and read timeouts land here and only end this connection.
            LogUtil.d(TAG, "connection ended: " + e.getMessage());
        }
    }

    /**
     * The whole content (200), or the asked range of it (206); 416 for a range past its end.
     */
    private static void sendContent(OutputStream out, boolean head, String range, String type,
                                    long length, Content content) throws IOException {
        // start and end are inclusive byte positions, defaulting to the whole content. Only the
        // first range of a comma list is used. On 1000 bytes, "bytes=100-199" gives 100..199,
        // "bytes=-300" gives 700..999, "bytes=500-" gives 500..999, and "bytes=0-5000" is cut to
        // 0..999.
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // the last n bytes
                    start = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
                // A spec with no dash is not a range and falls through to a full 200 response.
                partial = dash >= 0;
            } catch (NumberFormatException e) {
                // Unparsable numbers fall back to the whole content with 200, not an error.
                partial = false;
                start = 0;
                end = length - 1;
            }
            // Examples on 1000 bytes: "bytes=1000-" (start at the end) and "bytes=5-2" (start
            // after end). With empty content any range gets 416, because start 0 is already not
            // below length 0.
            if (partial && (start >= length || start > end)) {
                writeHead(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length
                        + "\r\nContent-Length: 0");
                out.flush();
                return;
            }
        }
        // Empty content without a range gives count 0, so a 200 with Content-Length 0 and no body
        // is sent.
        long count = end - start + 1;
        String headers = "Content-Type: " + type + "\r\nContent-Length: " + count + "\r\nAccept-Ranges: bytes";
        if (partial) {
            writeHead(out, "206 Partial Content", headers + "\r\nContent-Range: bytes " + start + "-" + end + "/" + length);
        } else {
            writeHead(out, "200 OK", headers);
        }
        // HEAD gets the same headers as GET but no body.
        if (!head && count > 0) {
            try (InputStream in = content.open()) {
                long skipped = 0;
                // skip may move fewer bytes than asked, so it loops. A zero or negative result
                // means start cannot be reached, and the connection ends with an exception.
                while (skipped < start) {
                    long n = in.skip(start - skipped);
                    if (n <= 0) {
                        throw new IOException("cannot skip to " + start);
                    }
                    skipped += n;
                }
                byte[] buffer = new byte[64 * 1024];
                long left = count;
                while (left > 0) {
                    // Each read is capped by the bytes left, so exactly count bytes are sent; the
                    // int cast is exact because the cap is at most 65536.
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        // Stops when the source ends before count bytes have been read.
                        break;
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
        out.flush();
    }

    private static void sendStatus(OutputStream out, String status) throws IOException {
        writeHead(out, status, "Content-Length: 0");
        out.flush();
    }

    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        // Every response carries Connection: close, matching serve's one request per connection.
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "\r\nConnection: close\r\n\r\n";
        // ISO-8859-1 maps each header character to exactly one byte.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Reads one byte at a time, which stays cheap because the caller's stream is buffered. Each
     * byte becomes one char, and a trailing CR is dropped before LF. Returns null only at end of
     * stream with nothing read; a last line without LF is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
