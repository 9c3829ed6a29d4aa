package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad server, the tracking hosts and the analytics host (not the real server).
 * The SDK reaches it through the JVM proxy setting (http.proxyHost=127.0.0.1, http.proxyPort),
 * so every http:// request comes here whatever its host. It listens on 127.0.0.1 only.
 * - POST /v1/init/GAME: ACTIVE settings with the campaigns' videos, ttl and initTtl.
 * - GET /v1/delivery/GAME/get_campaigns: the campaigns of campaigns.json, their media pointing at
 *   /media/ and checkSum the MD5 of the video served.
 * - POST /v1/view/start: a new viewCode; POST /v1/view/complete: COMPLETE with the reward for a
 *   viewCode it issued and an OK status, else ERROR.
 * - on demand, get_campaigns answers after the SDK's timeouts and complete view fails with 500.
 * - GET /media/NAME: video bytes, or a solid PNG for a banner or thumbnail.
 * - anything else (trackers, analytics): 200.
 * Every request is kept as "METHOD host/path?query", and each body, for a run to read.
 */
public class AdServer {

    private static final byte[] VIDEO = "stand-in video bytes: the device's media engine plays them".getBytes(StandardCharsets.UTF_8);

    private final HttpServer mServer;
    private final JsonArray mCampaigns;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mBodies = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> mViewCodes = Collections.synchronizedSet(new HashSet<String>());
    private int mTtl = 45;
    private int mInitTtl = 120;
    private String mLatestSdkVersion = null;
    private boolean mCorruptVideo = false;
    private boolean mBrokenVideo = false;
    private boolean mSlowCampaigns = false;
    private boolean mFailComplete = false;

    public AdServer(int port) throws IOException {
        mCampaigns = JsonParser.parseReader(new InputStreamReader(AdServer.class.getResourceAsStream("campaigns.json"), StandardCharsets.UTF_8)).getAsJsonArray();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    public List<String> getBodies() {
        synchronized (mBodies) {
            return new ArrayList<String>(mBodies);
        }
    }

    public synchronized void setTtl(int ttl, int initTtl) {
        mTtl = ttl;
        mInitTtl = initTtl;
    }

    public synchronized void setLatestSdkVersion(String version) {
        mLatestSdkVersion = version;
    }

    /** Serves video bytes other than those whose MD5 get_campaigns announced. */
    public synchronized void setCorruptVideo(boolean corrupt) {
        mCorruptVideo = corrupt;
    }

    /** Cuts the connection halfway through the video. */
    public synchronized void setBrokenVideo(boolean broken) {
        mBrokenVideo = broken;
    }

    /** Answers get_campaigns only after 2.5 s, longer than the SDK waits for it. */
    public synchronized void setSlowCampaigns(boolean slow) {
        mSlowCampaigns = slow;
    }

    /** Answers complete view with a server error. */
    public synchronized void setFailComplete(boolean fail) {
        mFailComplete = fail;
    }

    private synchronized boolean isSlowCampaigns() {
        return mSlowCampaigns;
    }

    private synchronized boolean isFailComplete() {
        return mFailComplete;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        mRequests.add(exchange.getRequestMethod() + " " + host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        if (!body.isEmpty()) {
            mBodies.add(body);
        }
        try {
            if (path.startsWith("/v1/init/")) {
                sendJson(exchange, init());
            } else if (path.endsWith("/get_campaigns")) {
                if (isSlowCampaigns()) {
                    Thread.sleep(2500);
                }
                sendJson(exchange, campaigns("http://" + host));
            } else if (path.equals("/v1/view/start")) {
                sendJson(exchange, start());
            } else if (path.equals("/v1/view/complete") && isFailComplete()) {
                send(exchange, 500, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v1/view/complete")) {
                sendJson(exchange, complete(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("entity")));
            } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                sendVideo(exchange);
            } else if (path.startsWith("/media/")) {
                send(exchange, "image/png", png(path.endsWith("-banner.png") ? 0x1565C0 : 0x607D8B));
            } else {
                send(exchange, "text/plain", new byte[0]);
            }
        } catch (RuntimeException | InterruptedException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject init() {
        JsonObject settings = new JsonObject();
        settings.addProperty("status", "ACTIVE");
        settings.addProperty("ttl", mTtl);
        settings.addProperty("initTtl", mInitTtl);
        if (mLatestSdkVersion != null) {
            settings.addProperty("AndroidLatestSDKVersion", mLatestSdkVersion);
        }
        JsonArray videos = new JsonArray();
        for (JsonElement element : mCampaigns) {
            JsonObject video = new JsonObject();
            video.add("advertCode", element.getAsJsonObject().get("advertCode"));
            video.add("videoId", element.getAsJsonObject().get("videoId"));
            videos.add(video);
        }
        settings.add("videos", videos);
        return reply(200, "entity", settings);
    }

    private JsonObject campaigns(String base) {
        JsonArray entities = new JsonArray();
        for (JsonElement element : mCampaigns) {
            JsonObject campaign = element.getAsJsonObject().deepCopy();
            String name = campaign.get("advertCode").getAsString() + "-" + campaign.get("videoId").getAsString();
            campaign.addProperty("videoURL", base + "/media/" + name + ".mp4");
            campaign.addProperty("banner", base + "/media/" + name + "-banner.png");
            campaign.addProperty("thumbnailLink", base + "/media/" + name + "-thumbnail.png");
            campaign.addProperty("checkSum", md5(VIDEO));
            entities.add(campaign);
        }
        return reply(200, "entities", entities);
    }

    private JsonObject start() {
        String viewCode = "view-" + (mViewCodes.size() + 1);
        mViewCodes.add(viewCode);
        JsonObject entity = new JsonObject();
        entity.addProperty("viewCode", viewCode);
        entity.addProperty("networkCode", "network-1");
        JsonObject reply = reply(201, "entity", entity);
        reply.addProperty("error", "");
        return reply;
    }

    private JsonObject complete(JsonObject view) {
        JsonObject entity = new JsonObject();
        boolean valid = view.has("viewCode") && mViewCodes.contains(view.get("viewCode").getAsString())
                && "OK".equals(view.get("status").getAsString());
        entity.addProperty("status", valid ? "COMPLETE" : "ERROR");
        for (JsonElement element : mCampaigns) {
            if (element.getAsJsonObject().get("campaignCode").equals(view.get("campaignCode"))) {
                entity.add("rewardAmount", element.getAsJsonObject().get("rewardAmount"));
            }
        }
        return reply(201, "entity", entity);
    }

    private static JsonObject reply(int code, String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("data", data);
        return reply;
    }

    private void sendVideo(HttpExchange exchange) throws IOException {
        byte[] video = VIDEO;
        boolean broken;
        synchronized (this) {
            if (mCorruptVideo) {
                video = "bytes that do not match the checksum".getBytes(StandardCharsets.UTF_8);
            }
            broken = mBrokenVideo;
        }
        if (broken) {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(video, 0, video.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection cut halfway through the video");
        }
        send(exchange, "video/mp4", video);
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        send(exchange, 200, type, bytes);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
