/*
 * Routes of the cloud stand-in (see CloudServer): the users host (sign in / sign up, account,
 * devices, relay, plans and Alipay pre-orders), the media host (video list, playback / download
 * URLs, "played", the files and thumbnails) and the CDN's app/*.json. The paths, JSON keys and
 * error shapes are those the app's request classes build.
 */
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class CloudDispatcher extends Dispatcher {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");
    private static final Pattern MEDIA_URL = Pattern.compile("/v1/media_info/([^/]+)/url");
    private static final Pattern MEDIA_METADATA = Pattern.compile("/v1/media_info/([^/]+)/metadata");
    private static final Pattern MEDIA_ITEM = Pattern.compile("/v1/media_info/([^/]+)");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)/([^/]+)");
    private static final Pattern THUMBNAIL = Pattern.compile("/thumbnails/([^/]+)\\.png");
    private static final Pattern RELAY = Pattern.compile("/v1/users/me/devices/([^/]+)/relay");
    private static final Pattern PRE_ORDER = Pattern.compile("/v3/system/products/preorder/alipay/([^/]+)");
    private static final Pattern CDN_FILE = Pattern.compile("/app/([A-Za-z0-9._-]+)");
    private static final Pattern CDN_IMAGE = Pattern.compile("/app/images/([A-Za-z0-9._-]+\\.png)");
    private static final Pattern CDN_BUILD = Pattern.compile("/app/builds/([A-Za-z0-9._-]+)");
    private static final long DAY = 86_400_000L;

    private final JsonObject mData;
    private final File mFilesDir;
    private final String mClientId;
    private final String mSecret;
    private final SecureRandom mRandom = new SecureRandom();
    /** session token -> user id */
    private final Map<String, String> mSessions = new HashMap<>();
    /** order id -> {"user_id","plan_id"} */
    private final Map<String, JsonObject> mOrders = new HashMap<>();
    private final Set<String> mPaidUsers = new HashSet<>();
    private final Map<String, String> mVariables = new HashMap<>();
    private int mNextUserId = 2001;
    private int mNextOrderId = 1;
    private int mNextUploadId = 1;

    CloudDispatcher(String dataJson, File filesDir) throws IOException {
        mData = JsonParser.parseString(dataJson).getAsJsonObject();
        mFilesDir = filesDir;
        mClientId = mData.get("client_id").getAsString();
        mSecret = mData.get("client_secret").getAsString();
        for (JsonElement user : mData.getAsJsonArray("users")) {
            for (JsonElement item : user.getAsJsonObject().getAsJsonArray("media")) {
                ensureFile(item.getAsJsonObject().get("file_name").getAsString(), 64 * 1024);
            }
        }
    }

    // ---------------------------------------------------------------- test hooks

    /** A test's own call: from now on the account's Alipay payments count as received. */
    public synchronized void markPaid(String email) {
        JsonObject user = findUserByEmail(email);
        if (user != null) {
            mPaidUsers.add(user.get("id").getAsString());
        }
    }

    /** A test's own call: adds the device to the account, or replaces the one with its id. */
    public synchronized void putDevice(String email, JsonObject device) {
        JsonArray devices = findUserByEmail(email).getAsJsonArray("devices");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAsJsonObject().get("id").equals(device.get("id"))) {
                devices.set(i, device);
                return;
            }
        }
        devices.add(device);
    }

    /** The live account data (a copy), or null. */
    public synchronized JsonObject getUser(String email) {
        JsonObject user = findUserByEmail(email);
        return user == null ? null : user.deepCopy();
    }

    synchronized void setVariable(String name, String value) {
        mVariables.put(name, value);
    }

    // ---------------------------------------------------------------- routing

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return route(request);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | IllegalArgumentException e) {
            return error(400, "request", "invalid_parameter", "Bad request: " + e.getMessage());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return error(500, "server", "internal_error", e.toString());
        }
    }

    private MockResponse route(RecordedRequest request) throws IOException, GeneralSecurityException {
        String method = request.getMethod();
        String host = request.getHeader("Host");
        if (host == null) {
            return error(400, "request", "no_host", "Host header missing");
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String target = request.getPath();
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        Map<String, String> params = parseQuery(query);

        if (host.equals("cdn.example")) {
            return "GET".equals(method) ? cdn(path) : error(405, "request", "method_not_allowed", method + " " + path);
        }
        if (host.equals("download.vendor.example") && "GET".equals(method)
                && path.equals("/app/media/download-guide.mp4")) {
            // the onboarding's guide video (Constants.GUIDE_VIDEO_URL)
            ensureFile("download-guide.mp4", 64 * 1024);
            return fileResponse(new File(mFilesDir, "download-guide.mp4"), "video/mp4", request.getHeader("Range"));
        }
        boolean users = host.equals("users.cn-host.example") || host.equals("users-int.cn-host.example");
        boolean media = host.equals("media.cn-host.example") || host.equals("media-int.cn-host.example");
        if (!users && !media) {
            return error(404, "request", "unknown_host", "No service at " + host);
        }

        // The player, renderers and Glide fetch these with no headers.
        if (media && "GET".equals(method)) {
            Matcher m = FILE.matcher(path);
            if (m.matches()) {
                return mediaFile(m.group(1), params.get("key"), request.getHeader("Range"));
            }
            m = THUMBNAIL.matcher(path);
            if (m.matches()) {
                return findMediaItem(m.group(1)) == null
                        ? error(404, "request", "not_found", "No such video")
                        : bytes(200, "image/png", thumbnail(m.group(1).hashCode()));
            }
        }

        if (!checkSignature(request, method, host, path, query)) {
            return error(401, "auth", "bad_signature", "X-RPC-AUTHORIZATION does not match the request");
        }

        if (users) {
            if ("POST".equals(method) && path.equals("/v1/users/login")) {
                return login(json(request));
            }
            if ("POST".equals(method) && path.equals("/v1/users")) {
                return signUp(json(request));
            }
            if ("GET".equals(method) && path.equals("/v1/system/plans/type/alipay")) {
                return ok(200, list("plans", mData.getAsJsonArray("plans")));
            }
            if ("GET".equals(method) && (path.equals("/v3/system/products/alipay/")
                    || path.equals("/v3/system/products/alipay"))) {
                return ok(200, list("plans", mData.getAsJsonArray("products")));
            }
        }

        JsonObject user = sessionUser(request);
        if (user == null) {
            return error(401, "auth", "unauthorized", "Sign in required");
        }

        if (users) {
            return usersRoute(method, path, request, user);
        }
        return mediaRoute(method, path, params, host, request, user);
    }

    private MockResponse usersRoute(String method, String path, RecordedRequest request, JsonObject user)
            throws GeneralSecurityException, IOException {
        if (path.equals("/v1/users/me")) {
            if ("GET".equals(method)) {
                return ok(200, userJson(user, null));
            }
            if ("DELETE".equals(method)) {
                String id = user.get("id").getAsString();
                mData.getAsJsonArray("users").remove(user);
                mSessions.values().removeIf(id::equals);
                return new MockResponse().setResponseCode(204).setHeader("Date", httpDate());
            }
        }
        if ("GET".equals(method) && path.equals("/v1/users/me/devices")) {
            return ok(200, devices(user));
        }
        Matcher m = RELAY.matcher(path);
        if ("POST".equals(method) && m.matches()) {
            return relay(user, m.group(1));
        }
        if ("POST".equals(method) && path.equals("/v1/users/me/plans")) {
            return addPlan(user, json(request));
        }
        if ("POST".equals(method) && path.equals("/v1/users/me/one_time_products")) {
            return addProduct(user, json(request));
        }
        m = PRE_ORDER.matcher(path);
        if ("GET".equals(method) && m.matches()) {
            return preOrder(user, m.group(1));
        }
        return error(404, "request", "not_found", "No route " + method + " " + path);
    }

    private MockResponse mediaRoute(String method, String path, Map<String, String> params, String host,
                                    RecordedRequest request, JsonObject user) throws GeneralSecurityException,
            IOException {
        if ("GET".equals(method) && path.equals("/v2/media_info")) {
            return mediaList(user, params, host);
        }
        if ("POST".equals(method) && path.equals("/v1/media_info")) {
            return upload(user, params, request, host);
        }
        Matcher item = MEDIA_ITEM.matcher(path);
        if ("DELETE".equals(method) && item.matches()) {
            JsonObject found = findById(user.getAsJsonArray("media"), "media_id", item.group(1));
            if (found == null) {
                return error(404, "media", "not_found", "No such video");
            }
            user.getAsJsonArray("media").remove(found);
            return new MockResponse().setResponseCode(204).setHeader("Date", httpDate());
        }
        Matcher m = MEDIA_URL.matcher(path);
        if ("GET".equals(method) && m.matches()) {
            return mediaUrl(user, m.group(1), params, host);
        }
        m = MEDIA_METADATA.matcher(path);
        if ("POST".equals(method) && m.matches()) {
            return markPlayed(user, m.group(1), json(request), host);
        }
        return error(404, "request", "not_found", "No route " + method + " " + path);
    }

    // ---------------------------------------------------------------- signature and session

    /**
     * X-RPC-AUTHORIZATION = "<client id>:" + Base64(HMAC-SHA256(secret, string to sign)), the
     * string being method, host, path, query, Date header, client id and ("" or
     * "authorization:" + lower-case Authorization header), joined with "\n".
     */
    private boolean checkSignature(RecordedRequest request, String method, String host, String path,
                                   String query) throws GeneralSecurityException {
        String header = request.getHeader("X-RPC-AUTHORIZATION");
        String date = request.getHeader("Date");
        if (header == null || date == null || header.indexOf(':') <= 0) {
            return false;
        }
        String clientId = header.substring(0, header.indexOf(':'));
        if (!clientId.equals(mClientId)) {
            return false;
        }
        String authorization = request.getHeader("Authorization");
        String authPart = authorization == null || authorization.isEmpty()
                ? "" : "authorization:" + authorization.toLowerCase(Locale.ROOT);
        byte[] given = header.substring(header.indexOf(':') + 1).getBytes(StandardCharsets.US_ASCII);
        // The app signs its query() text as it is; OkHttp sends that unchanged unless it had to
        // %-encode characters, so the decoded form is tried too.
        String raw = String.join("\n", method, host, path, query, date, clientId, authPart);
        String decoded = String.join("\n", method, host, decode(path), decode(query), date, clientId, authPart);
        return MessageDigest.isEqual(Base64.getEncoder().encode(hmac(raw)), given)
                || MessageDigest.isEqual(Base64.getEncoder().encode(hmac(decoded)), given);
    }

    private JsonObject sessionUser(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String userId = mSessions.get(authorization.substring("Bearer ".length()));
        return userId == null ? null : findUserById(userId);
    }

    private String newSession(JsonObject user) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        mSessions.put(token.toString(), user.get("id").getAsString());
        return token.toString();
    }

    // ---------------------------------------------------------------- accounts

    private MockResponse login(JsonObject body) {
        String email = string(body, "email");
        String password = string(body, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return error(400, "request", "invalid_parameter", "E-mail and password are required");
        }
        JsonObject user = findUserByEmail(email);
        if (user == null || !password.equals(user.get("password").getAsString())) {
            return error(401, "auth", "invalid_credentials", "Incorrect e-mail or password");
        }
        MockResponse limit = registerPhone(user, string(body, "device_id"));
        if (limit != null) {
            return limit;
        }
        return ok(200, userJson(user, newSession(user)));
    }

    private MockResponse signUp(JsonObject body) {
        String email = string(body, "email").trim();
        String password = string(body, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return error(400, "request", "invalid_parameter", "Please enter a valid e-mail address");
        }
        if (password.length() < 6) {
            return error(400, "request", "invalid_parameter", "The password needs at least 6 characters");
        }
        if (findUserByEmail(email) != null) {
            JsonObject e = errorJson("request", "conflict", "This e-mail is already registered");
            e.addProperty("subcode", "email_exists");
            return ok(409, e);
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", "u" + mNextUserId++);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("max_devices", 5);
        user.add("phones", new JsonArray());
        user.add("plans", new JsonArray());
        user.add("one_time_products", new JsonArray());
        user.add("devices", new JsonArray());
        user.add("media", new JsonArray());
        mData.getAsJsonArray("users").add(user);
        registerPhone(user, string(body, "device_id"));
        return ok(201, userJson(user, newSession(user)));
    }

    /** Null when the phone may sign in; the device-limit error otherwise. */
    private MockResponse registerPhone(JsonObject user, String deviceId) {
        if (deviceId.isEmpty()) {
            return null;
        }
        JsonArray phones = user.getAsJsonArray("phones");
        for (JsonElement phone : phones) {
            if (deviceId.equals(phone.getAsJsonObject().get("id").getAsString())) {
                return null;
            }
        }
        int max = user.get("max_devices").getAsInt();
        if (phones.size() >= max) {
            JsonObject e = errorJson("auth", "forbidden",
                    "Maximum allowed devices reached (" + max + "). Sign out on another device first.");
            e.addProperty("subcode", "device_limit_exceeded");
            e.addProperty("value", String.valueOf(max));
            return ok(403, e);
        }
        JsonObject phone = new JsonObject();
        phone.addProperty("id", deviceId);
        phone.addProperty("device_type", "phone");
        phone.addProperty("name", "Android phone");
        phones.add(phone);
        return null;
    }

    private JsonObject userJson(JsonObject user, String token) {
        JsonObject out = new JsonObject();
        out.add("id", user.get("id"));
        out.add("email", user.get("email"));
        if (token != null) {
            out.addProperty("token", token);
        }
        out.add("plans", user.get("plans").deepCopy());
        out.add("one_time_products", user.get("one_time_products").deepCopy());
        return out;
    }

    private JsonArray devices(JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement element : user.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject().deepCopy();
            JsonArray interfaces = new JsonArray();
            if (device.has("interfaces")) {
                for (JsonElement address : device.getAsJsonArray("interfaces")) {
                    String resolved = resolve(address.getAsString());
                    if (resolved != null) {
                        interfaces.add(resolved);
                    }
                }
            }
            device.add("interfaces", interfaces);
            out.add(device);
        }
        for (JsonElement phone : user.getAsJsonArray("phones")) {
            out.add(phone.deepCopy());
        }
        return out;
    }

    /** "${name}" from setVariable or the system properties; null while one is unknown. */
    private String resolve(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = mVariables.containsKey(m.group(1))
                    ? mVariables.get(m.group(1)) : System.getProperty(m.group(1));
            if (value == null) {
                return null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private MockResponse relay(JsonObject user, String deviceId) {
        for (JsonElement element : user.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject();
            if (deviceId.equals(device.get("id").getAsString())) {
                JsonObject properties = device.getAsJsonObject("properties");
                if (properties == null || !properties.has("relay_access")
                        || !properties.get("relay_access").getAsBoolean()) {
                    return error(403, "device", "relay_not_allowed", "Relay access is off on this computer");
                }
                JsonObject out = new JsonObject();
                out.addProperty("device_id", deviceId);
                out.addProperty("status", "relay_requested");
                return ok(202, out);
            }
        }
        return error(404, "device", "not_found", "No such device");
    }

    // ---------------------------------------------------------------- billing

    private MockResponse preOrder(JsonObject user, String planId) throws GeneralSecurityException {
        if (findById(mData.getAsJsonArray("plans"), planId) == null
                && findById(mData.getAsJsonArray("products"), planId) == null) {
            return error(404, "billing", "invalid_plan", "No such plan");
        }
        String orderId = "ord-" + (mNextOrderId++);
        JsonObject order = new JsonObject();
        order.add("user_id", user.get("id"));
        order.addProperty("plan_id", planId);
        mOrders.put(orderId, order);

        JsonObject biz = new JsonObject();
        biz.addProperty("external_agreement_no", orderId);
        biz.addProperty("product_code", "GENERAL_WITHHOLDING");
        String params = "app_id=" + mData.get("alipay_app_id").getAsString()
                + "&method=alipay.user.agreement.page.sign"
                + "&charset=utf-8"
                + "&return_url=" + urlEncode(mData.get("alipay_return_url").getAsString())
                + "&biz_content=" + urlEncode(biz.toString());
        JsonObject out = new JsonObject();
        out.addProperty("order_id", orderId);
        out.addProperty("alipay_host", "https://users.cn-host.example/alipay/gateway.do");
        // The sign here is an HMAC-SHA256 of the parameters under the client secret. Alipay's
        // gateway checks an RSA signature (sign type RSA or RSA2) made with the merchant's private
        // key, so it would refuse these parameters.
        out.addProperty("alipay_sign", urlEncode(Base64.getEncoder().encodeToString(hmac(params))));
        out.addProperty("alipay_params", params);
        return ok(200, out);
    }

    private MockResponse addPlan(JsonObject user, JsonObject body) {
        JsonObject plan = findById(mData.getAsJsonArray("plans"), string(body, "plan_id"));
        if (plan == null) {
            return error(400, "billing", "invalid_plan", "No such plan");
        }
        MockResponse refused = checkPayment(user, body, plan);
        if (refused != null) {
            return refused;
        }
        JsonObject held = new JsonObject();
        held.add("plan_id", plan.get("id"));
        held.add("type", plan.get("type"));
        held.addProperty("expiry_date", System.currentTimeMillis() + plan.get("period_days").getAsLong() * DAY);
        user.getAsJsonArray("plans").add(held);
        JsonObject out = new JsonObject();
        out.add("plan_id", plan.get("id"));
        out.addProperty("status", "active");
        out.add("expiry_date", held.get("expiry_date"));
        return ok(201, out);
    }

    private MockResponse addProduct(JsonObject user, JsonObject body) {
        JsonObject product = findById(mData.getAsJsonArray("products"), string(body, "product_id"));
        if (product == null) {
            return error(400, "billing", "invalid_product", "No such product");
        }
        MockResponse refused = checkPayment(user, body, product);
        if (refused != null) {
            return refused;
        }
        JsonObject held = new JsonObject();
        held.add("product_id", product.get("id"));
        user.getAsJsonArray("one_time_products").add(held);
        JsonObject out = new JsonObject();
        out.add("product_id", product.get("id"));
        out.addProperty("status", "active");
        return ok(201, out);
    }

    /** The order must be this account's pre-order of that plan, and the payment received. */
    private MockResponse checkPayment(JsonObject user, JsonObject body, JsonObject plan) {
        JsonObject order = mOrders.get(string(body, "transaction_id"));
        if (order == null || !order.get("user_id").equals(user.get("id"))
                || !order.get("plan_id").equals(plan.get("id"))) {
            return error(400, "billing", "invalid_order", "No pre-order of this plan for this account");
        }
        if (!mPaidUsers.contains(user.get("id").getAsString())) {
            return error(402, "billing", "payment_required", "The payment for this order has not been received");
        }
        return null;
    }

    // ---------------------------------------------------------------- media

    private MockResponse mediaList(JsonObject user, Map<String, String> params, String host) {
        if (!"video".equals(params.get("media_type")) || !"my_media".equals(params.get("results"))) {
            return error(400, "request", "invalid_parameter", "media_type=video and results=my_media are required");
        }
        String[] sort = params.getOrDefault("sort", "add_date,desc").split(",");
        String field = sort[0];
        if (!field.equals("title") && !field.equals("add_date") && !field.equals("access_date")
                || sort.length > 2 || sort.length == 2 && !sort[1].equals("asc") && !sort[1].equals("desc")) {
            return error(400, "request", "invalid_parameter", "Unknown sort " + params.get("sort"));
        }
        boolean descending = sort.length == 2 && sort[1].equals("desc");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : user.getAsJsonArray("media")) {
            JsonObject item = element.getAsJsonObject();
            String type = item.get("media_type").getAsString();
            if (type.equals("video") || type.equals("hidden")) {
                items.add(item);
            }
        }
        Comparator<JsonObject> comparator = field.equals("title")
                ? Comparator.comparing((JsonObject o) -> o.get("title").getAsString().toLowerCase(Locale.ROOT))
                : Comparator.comparingLong((JsonObject o) -> o.get(field).getAsLong());
        if (descending) {
            comparator = comparator.reversed();
        }
        items.sort(comparator.thenComparing(o -> o.get("media_id").getAsString()));

        int start = params.containsKey("start") ? Integer.parseInt(params.get("start")) : 0;
        JsonArray results = new JsonArray();
        for (int i = Math.max(start, 0); i < items.size(); i++) {
            results.add(itemJson(items.get(i), host));
        }
        JsonObject out = new JsonObject();
        out.addProperty("start", start);
        out.add("results", results);
        return ok(200, out);
    }

    private MockResponse mediaUrl(JsonObject user, String mediaId, Map<String, String> params, String host)
            throws GeneralSecurityException {
        JsonObject item = findById(user.getAsJsonArray("media"), "media_id", mediaId);
        if (item == null) {
            return error(404, "media", "not_found", "No such video");
        }
        String delivery = params.get("delivery_type");
        boolean virtualCloud = "rpcloudt2d".equals(item.get("device_type").getAsString());
        if (delivery == null ? !virtualCloud : !delivery.equals("hls") && !delivery.equals("download")) {
            return error(400, "request", "invalid_parameter", "delivery_type must be hls or download");
        }
        // No transcoding here: every delivery answers the stored file.
        JsonObject out = new JsonObject();
        out.addProperty("url", "https://" + host + "/files/" + mediaId + "/"
                + urlEncode(item.get("file_name").getAsString()) + "?key=" + fileKey(mediaId));
        return ok(200, out);
    }

    /**
     * A phone video uploaded as the raw body; cloud storage is a premium feature.
     */
    private MockResponse upload(JsonObject user, Map<String, String> params, RecordedRequest request, String host)
            throws IOException {
        if (!isPremium(user)) {
            return error(403, "billing", "premium_required", "Uploading to the cloud needs Premium");
        }
        String fileName = params.getOrDefault("file_name", "").trim();
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")) {
            return error(400, "request", "invalid_parameter", "file_name is required");
        }
        String mediaId = "m-up-" + (mNextUploadId++);
        String stored = mediaId + "-" + fileName;
        Files.write(new File(mFilesDir, stored).toPath(), request.getBody().readByteArray());

        int dot = fileName.lastIndexOf('.');
        String format = dot > 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        JsonObject item = new JsonObject();
        item.addProperty("media_id", mediaId);
        item.addProperty("title", dot > 0 ? fileName.substring(0, dot) : fileName);
        item.addProperty("file_name", fileName);
        item.addProperty("duration", 0);
        item.addProperty("add_date", System.currentTimeMillis());
        item.addProperty("access_date", 0);
        item.addProperty("resume_offset", 0);
        item.addProperty("source", params.getOrDefault("source", ""));
        item.addProperty("source_id", params.getOrDefault("source_id", ""));
        item.addProperty("device_type", "cloud");
        item.addProperty("media_type", "video");
        item.addProperty("file_format", format);
        if (format.equals("mp4")) {
            item.addProperty("audio_format", "aac");
            item.addProperty("video_format", "h264");
        }
        item.addProperty("default_video", false);
        item.addProperty("stored_file", stored);
        user.getAsJsonArray("media").add(item);
        return ok(201, itemJson(item, host));
    }

    private static boolean isPremium(JsonObject user) {
        long now = System.currentTimeMillis();
        for (JsonElement element : user.getAsJsonArray("plans")) {
            JsonObject plan = element.getAsJsonObject();
            long expiry = plan.has("expiry_date") ? plan.get("expiry_date").getAsLong() : 0;
            if ("premium".equals(plan.get("type").getAsString()) && (expiry == 0 || expiry > now)) {
                return true;
            }
        }
        return false;
    }

    private MockResponse markPlayed(JsonObject user, String mediaId, JsonObject body, String host) {
        JsonObject item = findById(user.getAsJsonArray("media"), "media_id", mediaId);
        if (item == null) {
            return error(404, "media", "not_found", "No such video");
        }
        long accessDate = body.has("access_date") ? body.get("access_date").getAsLong() : 0;
        item.addProperty("access_date", accessDate > 0 ? accessDate : System.currentTimeMillis());
        item.addProperty("play_count", item.has("play_count") ? item.get("play_count").getAsInt() + 1 : 1);
        return ok(200, itemJson(item, host));
    }

    private MockResponse mediaFile(String mediaId, String key, String range) throws GeneralSecurityException,
            IOException {
        JsonObject item = findMediaItem(mediaId);
        if (item == null || key == null || !MessageDigest.isEqual(
                fileKey(mediaId).getBytes(StandardCharsets.US_ASCII), key.getBytes(StandardCharsets.US_ASCII))) {
            return error(403, "media", "forbidden", "Invalid or missing key");
        }
        String name = item.get("file_name").getAsString();
        String stored = item.has("stored_file") ? item.get("stored_file").getAsString() : name;
        return fileResponse(new File(mFilesDir, stored), name.endsWith(".mkv") ? "video/x-matroska" : "video/mp4",
                range);
    }

    private JsonObject itemJson(JsonObject item, String host) {
        JsonObject out = item.deepCopy();
        out.remove("play_count");
        out.remove("stored_file");
        out.addProperty("thumbnail", "https://" + host + "/thumbnails/" + item.get("media_id").getAsString() + ".png");
        return out;
    }

    private JsonObject findMediaItem(String mediaId) {
        for (JsonElement user : mData.getAsJsonArray("users")) {
            JsonObject item = findById(user.getAsJsonObject().getAsJsonArray("media"), "media_id", mediaId);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private String fileKey(String mediaId) throws GeneralSecurityException {
        StringBuilder key = new StringBuilder();
        byte[] mac = hmac("file:" + mediaId);
        for (int i = 0; i < 12; i++) {
            key.append(String.format("%02x", mac[i]));
        }
        return key.toString();
    }

    // ---------------------------------------------------------------- CDN

    private MockResponse cdn(String path) throws IOException {
        Matcher m = CDN_IMAGE.matcher(path);
        if (m.matches()) {
            return bytes(200, "image/png", thumbnail(m.group(1).hashCode()));
        }
        m = CDN_BUILD.matcher(path);
        if (m.matches()) {
            // The file served here is made by ensureFile, so it is an ASCII line and filler rather
            // than a ZIP archive. Android's package installer rejects it as unparseable, unlike a
            // real APK, which it can install.
            ensureFile(m.group(1), 128 * 1024);
            return fileResponse(new File(mFilesDir, m.group(1)), "application/vnd.android.package-archive", null);
        }
        m = CDN_FILE.matcher(path);
        JsonObject files = mData.getAsJsonObject("cdn");
        if (m.matches() && files.has(m.group(1))) {
            return ok(200, files.get(m.group(1)));
        }
        return new MockResponse().setResponseCode(404).setHeader("Date", httpDate())
                .setHeader("Content-Type", "text/plain").setBody("Not Found");
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject findUserByEmail(String email) {
        for (JsonElement element : mData.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findUserById(String id) {
        return findById(mData.getAsJsonArray("users"), "id", id);
    }

    private static JsonObject findById(JsonArray array, String id) {
        return findById(array, "id", id);
    }

    private static JsonObject findById(JsonArray array, String key, String id) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(id)) {
                return object;
            }
        }
        return null;
    }

    private static JsonObject list(String key, JsonArray source) {
        JsonArray array = new JsonArray();
        for (JsonElement element : source) {
            JsonObject copy = element.getAsJsonObject().deepCopy();
            copy.remove("period_days");
            array.add(copy);
        }
        JsonObject out = new JsonObject();
        out.add(key, array);
        return out;
    }

    private static JsonObject json(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    /** %XX sequences only ('+' stays). */
    private static String decode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] hmac(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String httpDate() {
        return DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    private static MockResponse ok(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Date", httpDate())
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(new Gson().toJson(body));
    }

    private static JsonObject errorJson(String type, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private static MockResponse error(int status, String type, String code, String message) {
        return ok(status, errorJson(type, code, message));
    }

    private static MockResponse bytes(int code, String contentType, byte[] data) {
        return new MockResponse().setResponseCode(code).setHeader("Date", httpDate())
                .setHeader("Content-Type", contentType).setBody(new Buffer().write(data));
    }

    /** The file, or the part a "bytes=a-" / "bytes=a-b" Range asks for. */
    private static MockResponse fileResponse(File file, String contentType, String range) throws IOException {
        if (!file.isFile()) {
            return error(404, "media", "not_found", "The file is missing");
        }
        byte[] data = Files.readAllBytes(file.toPath());
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            return bytes(200, contentType, data).setHeader("Accept-Ranges", "bytes");
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (from >= data.length || from > to) {
            return new MockResponse().setResponseCode(416).setHeader("Date", httpDate())
                    .setHeader("Content-Range", "bytes */" + data.length);
        }
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(data, (int) from, part, 0, part.length);
        return bytes(206, contentType, part).setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }

    /** A sample file of the given size when none is there. */
    private void ensureFile(String name, int size) throws IOException {
        File file = new File(mFilesDir, name);
        if (file.exists()) {
            return;
        }
        // The sample bytes are an ASCII line followed by filler, with none of the box structure an
        // MP4 file or the element structure a Matroska file begins with. A player given them, such
        // as Android's MediaPlayer, reports an error instead of decoding a picture, unlike a
        // stored video file of that format, which it can play.
        byte[] data = new byte[size];
        byte[] head = ("sample media " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < size; i++) {
            data[i] = i < head.length ? head[i] : (byte) (i * 31 + name.hashCode());
        }
        Files.write(file.toPath(), data);
    }

    /** A 16x16 PNG of one colour taken from seed. */
    private static byte[] thumbnail(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, (seed | 0x40) & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
