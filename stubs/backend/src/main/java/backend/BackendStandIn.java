/*
 * Stand-in for the app's backend server, which is not part of this project. It serves the
 * endpoints of com.sydatro.app.data.api.ApiService on 127.0.0.1 (any free port) with in-memory
 * state, starting from seed data the run gives it (a JSON text or a file path). Answers are JSON
 * with the SerializedName keys of the app's models; a failed check answers success=false with an
 * error text. Tests drive what no endpoint can: payCheckout, recordGooglePurchase, verifyEmail,
 * and read what the app reported through fcmRegistrations and adRevenueRecords.
 *
 * Seed keys (all optional; seed.json in this module's resources is an example):
 * codes [{code, id, type "website"|"stream", website_id, website_name, domain, stream_id,
 * stream_name, stream_code, group_id, group_name, video_number, smartlink_urls, smartlink_id,
 * ads_count, session_duration_minutes, extra_time_enabled, extra_time_per_ad_seconds,
 * extra_time_max_seconds, rewarded_ad_minutes}], viewers [{id, email, password, name,
 * credit_balance, email_verified}], credit_packages [CreditPackage keys], premium [{content_type,
 * content_id, content_name, options [PremiumOption keys + minutes, absent = lifetime]}],
 * credit_value_eur, ad_settings {AdSettingsData keys}, tapjoy {tapjoy_enabled, tapjoy_sdk_key,
 * tapjoy_placement_name}, app_update {latest_version_code, latest_version_name, min_version_code,
 * min_version_name, download_url, play_store_url, release_notes}.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class BackendStandIn {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The app parses expires_at with this pattern in the device's time zone. */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * A premium option without minutes is lifetime; on a session that means this far ahead, within
     * the int seconds that the app counts down.
     */
    private static final long LIFETIME_MS = 50L * 365 * 24 * 3600 * 1000;

    private static final class Viewer {
        int id;
        String email;
        String password;
        String name;
        double balance;
        boolean verified;
        double totalPurchased;
        double totalSpent;
        final List<Map<String, Object>> transactions = new ArrayList<>();
    }

    private static final class Session {
        int id;
        boolean stream;
        JsonObject code;
        String visitorToken;
        String deviceId;
        Integer viewerId;
        String ip;
        long createdAt;
        Long unlockedAt;
        long expiresAt;
        boolean unlocked;
        int adsViewed;
        int extraSecondsUsed;
    }

    private static final class PremiumUnlock {
        int id;
        int viewerId;
        String contentType;
        int contentId;
        String duration;
        Long expiresAt;
    }

    private static final class Checkout {
        String id;
        Viewer viewer;
        JsonObject pkg;
        boolean paid;
    }

    private static final class Request {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        String auth;
        String remoteIp;
    }

    private final HttpServer server;
    private String seedError;

    // Seed
    private final List<JsonObject> codes = new ArrayList<>();
    private final List<Viewer> viewers = new ArrayList<>();
    private final List<JsonObject> packages = new ArrayList<>();
    private final List<JsonObject> premium = new ArrayList<>();
    private JsonObject adSettings = new JsonObject();
    private JsonObject tapjoy = new JsonObject();
    private JsonObject appUpdate = new JsonObject();
    private double creditValueEur = 0.10;

    // State
    private int nextId = 1000;
    private final Map<String, Viewer> authTokens = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<PremiumUnlock> unlocks = new ArrayList<>();
    private final Map<String, Checkout> checkouts = new LinkedHashMap<>();
    private final Map<String, String> googlePurchases = new HashMap<>();
    private final Set<String> processedGooglePurchases = new HashSet<>();
    private final List<Map<String, String>> fcmRegistrations = new ArrayList<>();
    private final List<Map<String, String>> adRevenueRecords = new ArrayList<>();

    private BackendStandIn(String seed) throws IOException {
        try {
            loadSeed(seed);
        } catch (Exception e) {
            seedError = "Seed could not be loaded: " + e;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1, any free port; seed is a JSON text or the path of a JSON file. */
    public static BackendStandIn start(String seed) throws IOException {
        return new BackendStandIn(seed);
    }

    /** Starts with the seed.json shipped in this module's resources. */
    public static BackendStandIn startDefault() throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/seed.json")) {
            return start(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The base URL with a trailing slash, e.g. http://127.0.0.1:41234/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Null when the seed loaded; otherwise the error every request answers with. */
    public synchronized String seedError() {
        return seedError;
    }

    /** Pays an open Stripe checkout: the viewer gets the package's credits and a transaction. */
    public synchronized boolean payCheckout(String checkoutId) {
        Checkout c = checkouts.get(checkoutId);
        if (c == null || c.paid) return false;
        c.paid = true;
        addPurchase(c.viewer, c.pkg);
        return true;
    }

    /** Records a Google Play purchase that purchase-google will then accept once. */
    public synchronized void recordGooglePurchase(String purchaseToken, String productId) {
        googlePurchases.put(purchaseToken, productId);
    }

    /** Marks the viewer's email as verified, as following the mailed link would. */
    public synchronized boolean verifyEmail(String email) {
        Viewer v = viewerByEmail(email);
        if (v == null) return false;
        v.verified = true;
        return true;
    }

    /** The fields of each register-fcm-token call, oldest first. */
    public synchronized List<Map<String, String>> fcmRegistrations() {
        return new ArrayList<>(fcmRegistrations);
    }

    /** The bodies of each record-ad-revenue call, oldest first. */
    public synchronized List<Map<String, String>> adRevenueRecords() {
        return new ArrayList<>(adRevenueRecords);
    }

    // ---- Seed ----

    private void loadSeed(String seed) throws IOException {
        String text = seed.trim().startsWith("{") ? seed : Files.readString(Path.of(seed.trim()));
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        for (JsonElement e : array(root, "codes")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.has("id")) c.addProperty("id", nextId++);
            codes.add(c);
        }
        for (JsonElement e : array(root, "viewers")) {
            JsonObject o = e.getAsJsonObject();
            Viewer v = new Viewer();
            v.id = o.has("id") ? o.get("id").getAsInt() : nextId++;
            v.email = str(o, "email");
            v.password = str(o, "password");
            v.name = str(o, "name");
            v.balance = dbl(o, "credit_balance");
            v.verified = bool(o, "email_verified");
            viewers.add(v);
        }
        for (JsonElement e : array(root, "credit_packages")) {
            JsonObject p = e.getAsJsonObject();
            if (!p.has("total_credits")) p.addProperty("total_credits", dbl(p, "credits") + dbl(p, "bonus_credits"));
            packages.add(p);
        }
        for (JsonElement e : array(root, "premium")) premium.add(e.getAsJsonObject());
        if (root.has("ad_settings")) adSettings = root.getAsJsonObject("ad_settings");
        if (root.has("tapjoy")) tapjoy = root.getAsJsonObject("tapjoy");
        if (root.has("app_update")) appUpdate = root.getAsJsonObject("app_update");
        if (root.has("credit_value_eur")) creditValueEur = dbl(root, "credit_value_eur");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int status = 200;
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            r.auth = exchange.getRequestHeaders().getFirst("Authorization");
            r.remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    r.params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
            } else {
                parseForm(body, r.params);
            }
            answer = route(r);
            if (answer == null) {
                status = 404;
                answer = fail("Unknown endpoint: " + r.method + " /" + r.path);
            }
        } catch (Exception e) {
            answer = fail("Bad request: " + e);
        }
        boolean html = answer instanceof String;
        byte[] bytes = (html ? (String) answer : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private synchronized Object route(Request r) {
        if (r.path.startsWith("checkout/") && r.method.equals("GET")) return checkoutPage(r.path.substring(9));
        if (seedError != null && r.path.startsWith("api/")) return fail(seedError);
        boolean post = r.method.equals("POST");
        switch (post ? r.path : "GET " + r.path) {
            case "api/verify-code.php": return verifyCode(r);
            case "api/complete-unlock.php": return completeUnlock(r);
            case "api/verify-stream-code.php": return verifyStreamCode(r);
            case "api/complete-stream-unlock.php": return completeStreamUnlock(r);
            case "api/get-my-sessions.php": return getMySessions(r);
            // The IP answered is the address this request came from; since the server listens only
            // on the loopback address, that is a local address rather than the public one a server
            // on the internet would see.
            case "GET api/get-my-ip.php": return ok("ip_address", r.remoteIp, "timestamp", time(now()));
            case "api/delete-session.php": return deleteSession(r);
            case "api/extend-session.php": return extendSession(r);
            case "GET api/viewer/check-premium.php": return checkPremium(r);
            case "GET api/premium/get-pricing.php": return getPricing(r);
            case "api/get-smartlinks.php": return getSmartlinks(r);
            // The token is only kept, with every other field of the request, for fcmRegistrations
            // to read back; no push message is ever sent to it.
            case "api/register-fcm-token.php": return record(fcmRegistrations, r, "Token registered");
            case "api/update-session-ip.php": return updateSessionIp(r);
            case "GET api/get-ad-settings.php": return ok("data", adSettings);
            case "GET api/check-update.php": return checkUpdate(r);
            case "api/viewer/login.php": return login(r);
            case "GET api/viewer/profile.php": return profile(r, false);
            case "api/viewer/profile.php": return profile(r, true);
            case "api/viewer/resend-verification.php": return resendVerification(r);
            // Revenue reports are kept as the raw request fields, neither checked nor summed, and
            // each call adds one record even when it repeats an earlier one.
            case "api/record-ad-revenue.php": return record(adRevenueRecords, r, "Revenue recorded");
            case "api/rewarded-ad-unlock.php": return rewardedAdUnlock(r);
            case "GET api/viewer/balance.php": return balance(r);
            case "GET api/viewer/tapjoy-settings.php": return tapjoySettings(r);
            case "api/viewer/purchase-stripe.php": return purchaseStripe(r);
            case "api/viewer/purchase-google.php": return purchaseGoogle(r);
            case "api/viewer/premium-unlock.php": return premiumUnlock(r);
            default: return null;
        }
    }

    // ---- Codes and unlocking ----

    private Object verifyCode(Request r) {
        JsonObject code = codeByText(r.params.get("code"), false);
        if (code == null) return fail("Invalid or unknown code");
        Session s = newSession(code, UUID.randomUUID().toString().replace("-", ""), null);
        Map<String, Object> m = content(code);
        m.put("code_id", code.get("id").getAsInt());
        m.put("visitor_token", s.visitorToken);
        return m;
    }

    private Object verifyStreamCode(Request r) {
        JsonObject code = codeByText(r.params.get("code"), true);
        if (code == null) return fail("Invalid or unknown stream code");
        String token = r.params.get("visitor_token");
        if (token == null || token.isEmpty()) token = UUID.randomUUID().toString().replace("-", "");
        Session s = null;
        for (Session x : sessions) {
            if (x.code == code && !x.unlocked && token.equals(x.visitorToken)) s = x;
        }
        if (s == null) s = newSession(code, token, r.params.get("device_id"));
        Map<String, Object> m = content(code);
        m.put("session_id", s.id);
        m.put("visitor_token", s.visitorToken);
        return m;
    }

    private Object completeUnlock(Request r) {
        JsonObject code = codeById(Integer.parseInt(r.params.get("code_id")));
        if (code == null || isStream(code)) return fail("Invalid code");
        Session s = pendingWebsiteSession(code);
        s.deviceId = r.params.get("device_id");
        String clientIp = r.params.get("client_ip");
        s.ip = clientIp == null || clientIp.isEmpty() ? r.remoteIp : clientIp;
        int extraAds = Integer.parseInt(r.params.get("extra_ads_viewed"));
        unlock(s, extraAds);
        return unlocked(s, extraAds);
    }

    private Object completeStreamUnlock(Request r) {
        Session s = ownedSession(Integer.parseInt(r.params.get("session_id")), "stream",
                r.params.get("visitor_token"), r.params.get("device_id"));
        if (s == null) return fail("Session not found");
        if (s.deviceId == null || s.deviceId.isEmpty()) s.deviceId = r.params.get("device_id");
        s.ip = r.remoteIp;
        int extraAds = Integer.parseInt(r.params.get("extra_ads_viewed"));
        unlock(s, extraAds);
        return unlocked(s, extraAds);
    }

    private Object rewardedAdUnlock(Request r) {
        String type = r.params.get("session_type");
        Session s;
        if ("website".equals(type)) {
            JsonObject code = codeById(Integer.parseInt(r.params.get("code_id")));
            if (code == null || isStream(code)) return fail("Invalid code");
            s = pendingWebsiteSession(code);
            s.deviceId = r.params.get("device_id");
        } else {
            s = sessionById(Integer.parseInt(r.params.get("session_id")), true);
            if (s == null) return fail("Session not found");
        }
        int minutes = num(s.code, "rewarded_ad_minutes", 0);
        if (minutes <= 0) return fail("Rewarded unlock is not available for this content");
        addTime(s, minutes * 60_000L);
        return ok("message", "Unlocked for " + minutes + " minutes", "session_id", s.id,
                "minutes_added", minutes, "expires_at", time(s.expiresAt));
    }

    private Object extendSession(Request r) {
        Session s = ownedSession(Integer.parseInt(r.params.get("session_id")), r.params.get("session_type"),
                r.params.get("visitor_token"), r.params.get("device_id"));
        if (s == null) return fail("Session not found");
        // The app extends with the rewarded ads of one unlock (rewarded_ads_per_unlock, 1-5) or an
        // interstitial: at least one ad, worth the content's rewarded minutes.
        int watched = Integer.parseInt(r.params.get("ads_watched"));
        if (watched < 1) return fail("Watch an ad to extend this session");
        int minutes = num(s.code, "rewarded_ad_minutes", 0);
        if (minutes <= 0) minutes = num(s.code, "session_duration_minutes", 60);
        s.adsViewed += watched;
        addTime(s, minutes * 60_000L);
        return ok("message", "Session extended by " + minutes + " minutes", "minutes_added", minutes,
                "expires_at", time(s.expiresAt));
    }

    private Object getSmartlinks(Request r) {
        Session s = ownedSession(Integer.parseInt(r.params.get("session_id")), r.params.get("session_type"),
                r.params.get("visitor_token"), null);
        if (s == null) return fail("Session not found");
        Map<String, Object> m = ok();
        smartlinks(s.code, m);
        return m;
    }

    /** The verify answer: the content's fields as ApiResponse names them. */
    private Map<String, Object> content(JsonObject code) {
        Map<String, Object> m = ok("message", "Code valid");
        if (isStream(code)) {
            int groupId = num(code, "group_id", 0);
            m.put("stream_id", num(code, "stream_id", 0));
            m.put("stream_name", str(code, "stream_name"));
            if (groupId > 0) m.put("group_id", groupId);
            m.put("content_type", groupId > 0 ? "group" : "stream");
        } else {
            m.put("website_id", num(code, "website_id", 0));
            m.put("website_name", str(code, "website_name"));
            m.put("website_domain", str(code, "domain"));
            m.put("content_type", "website");
        }
        m.put("group_name", str(code, "group_name"));
        smartlinks(code, m);
        m.put("ads_count", num(code, "ads_count", 5));
        m.put("ads_viewed", 0);
        m.put("session_duration_minutes", num(code, "session_duration_minutes", 60));
        m.put("extra_time_enabled", bool(code, "extra_time_enabled"));
        m.put("extra_time_per_ad_seconds", num(code, "extra_time_per_ad_seconds", 0));
        m.put("extra_time_max_seconds", num(code, "extra_time_max_seconds", 0));
        m.put("rewarded_ad_minutes", num(code, "rewarded_ad_minutes", 0));
        return m;
    }

    private static void smartlinks(JsonObject code, Map<String, Object> m) {
        List<String> urls = new ArrayList<>();
        for (JsonElement e : array(code, "smartlink_urls")) urls.add(e.getAsString());
        m.put("smartlink_url", urls.isEmpty() ? null : urls.get(0));
        m.put("smartlink_urls", urls);
        m.put("smartlink_id", num(code, "smartlink_id", 0));
    }

    private Map<String, Object> unlocked(Session s, int extraAds) {
        return ok("message", "Unlocked", "unlocked", true, "session_id", s.id, "visitor_token", s.visitorToken,
                "session_expires", time(s.expiresAt), "website_domain", str(s.code, "domain"),
                "extra_ads_viewed", extraAds);
    }

    /** Unlocks for the session's duration plus the extra time the extra ads earned. */
    private void unlock(Session s, int extraAds) {
        int extra = 0;
        if (bool(s.code, "extra_time_enabled")) {
            extra = extraAds * num(s.code, "extra_time_per_ad_seconds", 0);
            int max = num(s.code, "extra_time_max_seconds", 0);
            if (max > 0) extra = Math.min(extra, max);
        }
        long now = now();
        s.unlocked = true;
        s.unlockedAt = now;
        s.adsViewed = num(s.code, "ads_count", 5) + extraAds;
        s.extraSecondsUsed = extra;
        s.expiresAt = now + (num(s.code, "session_duration_minutes", 60) * 60L + extra) * 1000L;
    }

    /** Adds time from the later of now and the current expiry, unlocking a pending session. */
    private void addTime(Session s, long ms) {
        long now = now();
        if (!s.unlocked) s.unlockedAt = now;
        s.expiresAt = Math.max(s.unlocked ? s.expiresAt : now, now) + ms;
        s.unlocked = true;
    }

    private Session newSession(JsonObject code, String visitorToken, String deviceId) {
        Session s = new Session();
        s.id = nextId++;
        s.stream = isStream(code);
        s.code = code;
        s.visitorToken = visitorToken;
        s.deviceId = deviceId;
        s.createdAt = now();
        s.expiresAt = s.createdAt;
        sessions.add(s);
        return s;
    }

    /** The newest pending session of a website code (made by verify-code), else a new one. */
    private Session pendingWebsiteSession(JsonObject code) {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.code == code && !s.unlocked) return s;
        }
        return newSession(code, UUID.randomUUID().toString().replace("-", ""), null);
    }

    // ---- Sessions ----

    private Object getMySessions(Request r) {
        String token = r.params.get("visitor_token");
        String deviceId = r.params.get("device_id");
        int viewerId = Integer.parseInt(r.params.getOrDefault("viewer_id", "0"));
        List<Map<String, Object>> websites = new ArrayList<>();
        List<Map<String, Object>> streams = new ArrayList<>();
        long now = now();
        for (Session s : sessions) {
            boolean mine = same(s.visitorToken, token) || same(s.deviceId, deviceId)
                    || (viewerId > 0 && s.viewerId != null && s.viewerId == viewerId);
            if (!mine) continue;
            if (s.stream) streams.add(streamJson(s, now));
            else if (s.unlocked) websites.add(websiteJson(s, now));
        }
        return ok("visitor_token", token == null || token.isEmpty() ? null : token, "website_sessions", websites,
                "stream_sessions", streams, "total_sessions", websites.size() + streams.size(), "timestamp", time(now));
    }

    private Map<String, Object> websiteJson(Session s, long now) {
        int seconds = secondsRemaining(s, now);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("type", "website");
        m.put("viewer_id", s.viewerId);
        m.put("visitor_token", s.visitorToken);
        m.put("website_id", num(s.code, "website_id", 0));
        m.put("website_name", str(s.code, "website_name"));
        m.put("domain", str(s.code, "domain"));
        m.put("ads_count", num(s.code, "ads_count", 5));
        m.put("session_duration_minutes", num(s.code, "session_duration_minutes", 60));
        m.put("expires_at", time(s.expiresAt));
        m.put("created_at", time(s.createdAt));
        m.put("seconds_remaining", seconds);
        m.put("hours_remaining", Math.round(seconds / 36.0) / 100.0);
        m.put("status", seconds > 0 ? "active" : "expired");
        m.put("ip_address", s.ip);
        m.put("can_extend", true);
        extraTime(s, m);
        return m;
    }

    private Map<String, Object> streamJson(Session s, long now) {
        int seconds = secondsRemaining(s, now);
        Map<String, Object> m = new LinkedHashMap<>();
        int groupId = num(s.code, "group_id", 0);
        m.put("id", s.id);
        m.put("type", groupId > 0 ? "group" : "stream");
        m.put("viewer_id", s.viewerId);
        m.put("visitor_token", s.visitorToken);
        m.put("stream_code", s.code.has("stream_code") ? str(s.code, "stream_code") : str(s.code, "code"));
        m.put("stream_id", num(s.code, "stream_id", 0));
        m.put("group_id", groupId);
        m.put("unlock_code", str(s.code, "code"));
        m.put("stream_title", groupId > 0 && s.code.has("group_name") ? str(s.code, "group_name") : str(s.code, "stream_name"));
        m.put("video_number", num(s.code, "video_number", 1));
        m.put("is_unlocked", s.unlocked);
        m.put("unlocked_at", s.unlockedAt == null ? null : time(s.unlockedAt));
        m.put("expires_at", time(s.expiresAt));
        m.put("created_at", time(s.createdAt));
        m.put("ads_viewed", s.adsViewed);
        m.put("ads_required", num(s.code, "ads_count", 5));
        m.put("session_duration_minutes", num(s.code, "session_duration_minutes", 60));
        m.put("seconds_remaining", seconds);
        m.put("minutes_remaining", Math.round(seconds / 0.6) / 100.0);
        m.put("status", !s.unlocked ? "pending" : seconds > 0 ? "active" : "expired");
        m.put("ip_address", s.ip);
        m.put("can_extend", s.unlocked);
        extraTime(s, m);
        return m;
    }

    private static void extraTime(Session s, Map<String, Object> m) {
        int max = num(s.code, "extra_time_max_seconds", 0);
        m.put("extra_time_enabled", bool(s.code, "extra_time_enabled"));
        m.put("extra_time_per_ad", num(s.code, "extra_time_per_ad_seconds", 0));
        m.put("extra_time_max", max);
        m.put("total_extra_time_used", s.extraSecondsUsed);
        m.put("extra_time_remaining", max > 0 ? Math.max(0, max - s.extraSecondsUsed) : -1);
        m.put("rewarded_ad_minutes", num(s.code, "rewarded_ad_minutes", 0));
    }

    private static int secondsRemaining(Session s, long now) {
        return s.unlocked ? (int) Math.max(0, (s.expiresAt - now) / 1000) : 0;
    }

    private Object deleteSession(Request r) {
        Session s = ownedSession(Integer.parseInt(r.params.get("session_id")), r.params.get("session_type"),
                r.params.get("visitor_token"), r.params.get("device_id"));
        if (s == null) return fail("Session not found");
        sessions.remove(s);
        return ok("message", "Session deleted");
    }

    private Object updateSessionIp(Request r) {
        Session s = ownedSession(Integer.parseInt(r.params.get("session_id")), r.params.get("session_type"),
                r.params.get("visitor_token"), r.params.get("device_id"));
        if (s == null) return fail("Session not found");
        String ip = r.params.get("new_ip");
        if (ip == null || ip.isEmpty()) return fail("No IP address given");
        s.ip = ip;
        return ok("message", "IP address updated", "ip_address", ip);
    }

    /** A session of that type ("website", else stream) owned by the visitor token or device id. */
    private Session ownedSession(int id, String type, String token, String deviceId) {
        Session s = sessionById(id, !"website".equals(type));
        return s != null && (same(s.visitorToken, token) || same(s.deviceId, deviceId)) ? s : null;
    }

    private Session sessionById(int id, boolean stream) {
        for (Session s : sessions) {
            if (s.id == id && s.stream == stream) return s;
        }
        return null;
    }

    // ---- Premium ----

    private Object getPricing(Request r) {
        String type = r.params.get("content_type");
        int id = Integer.parseInt(r.params.get("content_id"));
        JsonObject p = premiumEntry(type, id);
        if (p == null) return fail("No premium pricing for this content");
        List<Map<String, Object>> options = new ArrayList<>();
        for (JsonElement e : array(p, "options")) {
            JsonObject o = e.getAsJsonObject();
            options.add(map("duration", str(o, "duration"), "label", str(o, "label"), "credits", dbl(o, "credits"),
                    "price_eur", dbl(o, "price_eur")));
        }
        return ok("premium_available", !options.isEmpty(), "content_name", str(p, "content_name"),
                "content_type", type, "content_id", id, "options", options, "credit_value_eur", creditValueEur);
    }

    private Object checkPremium(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        String type = r.params.get("content_type");
        int id = Integer.parseInt(r.params.get("content_id"));
        for (PremiumUnlock u : unlocks) {
            if (u.viewerId == v.id && u.contentType.equals(type) && u.contentId == id
                    && (u.expiresAt == null || u.expiresAt > now())) {
                return ok("has_premium", true, "unlock_id", u.id, "duration_type", u.duration,
                        "expires_at", u.expiresAt == null ? null : time(u.expiresAt));
            }
        }
        return ok("has_premium", false);
    }

    /**
     * Body: content_type, content_id, duration (an option of the content's pricing), optional
     * session_id of a session of that content type or, for a website, code_id. Spends the option's
     * credits and unlocks the content for the viewer; a session named gets the option's time and
     * becomes the viewer's.
     */
    private Object premiumUnlock(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        String type = r.params.get("content_type");
        int contentId = Integer.parseInt(r.params.get("content_id"));
        JsonObject p = premiumEntry(type, contentId);
        JsonObject option = null;
        for (JsonElement e : p == null ? new JsonArray() : array(p, "options")) {
            if (Objects.equals(str(e.getAsJsonObject(), "duration"), r.params.get("duration"))) option = e.getAsJsonObject();
        }
        if (option == null) return fail("No such premium option for this content");
        int sessionId = Integer.parseInt(r.params.getOrDefault("session_id", "0"));
        JsonObject code = codeById(Integer.parseInt(r.params.getOrDefault("code_id", "0")));
        Session s = sessionId > 0 ? sessionById(sessionId, !"website".equals(type))
                : code != null && !isStream(code) ? pendingWebsiteSession(code) : null;
        if (sessionId > 0 && s == null) return fail("Session not found");
        double credits = dbl(option, "credits");
        if (v.balance < credits) return fail("Not enough credits: " + credits + " needed, " + v.balance + " available");
        v.balance -= credits;
        v.totalSpent += credits;
        transaction(v, "spend", -credits, "Premium " + str(option, "label") + ": " + str(p, "content_name"));
        int minutes = num(option, "minutes", 0);
        long ms = minutes > 0 ? minutes * 60_000L : LIFETIME_MS;
        PremiumUnlock u = new PremiumUnlock();
        u.id = nextId++;
        u.viewerId = v.id;
        u.contentType = type;
        u.contentId = contentId;
        u.duration = str(option, "duration");
        u.expiresAt = minutes > 0 ? now() + ms : null;
        unlocks.add(u);
        if (s != null) {
            s.viewerId = v.id;
            addTime(s, ms);
        }
        Long expiresAt = s != null ? Long.valueOf(s.expiresAt) : u.expiresAt;
        return ok("message", "Premium unlocked: " + str(option, "label"), "unlock_id", u.id, "minutes_added", minutes,
                "expires_at", expiresAt == null ? null : time(expiresAt), "credit_balance", v.balance);
    }

    private JsonObject premiumEntry(String type, int id) {
        for (JsonObject p : premium) {
            if (Objects.equals(str(p, "content_type"), type) && num(p, "content_id", 0) == id) return p;
        }
        return null;
    }

    // ---- Viewers and credits ----

    private Object login(Request r) {
        Viewer v = viewerByEmail(r.params.get("email"));
        if (v == null || !Objects.equals(v.password, r.params.get("password"))) return fail("Invalid email or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        authTokens.put(token, v);
        Map<String, Object> m = viewerJson(v);
        m.put("message", "Login successful");
        m.put("auth_token", token);
        return m;
    }

    private Object profile(Request r, boolean update) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        if (update) {
            String name = r.params.get("name") == null ? "" : r.params.get("name").trim();
            if (name.isEmpty()) return fail("Name is required");
            v.name = name;
            Map<String, Object> m = viewerJson(v);
            m.put("email_changed", false);
            return m;
        }
        return viewerJson(v);
    }

    private Object resendVerification(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        if (v.verified) return ok("message", "Email is already verified");
        // No mail is sent: the answer only names the address, and a viewer becomes verified only
        // through verifyEmail, never through any link.
        return ok("message", "Verification email sent to " + v.email);
    }

    private Object balance(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        List<Map<String, Object>> recent = new ArrayList<>();
        for (int i = v.transactions.size() - 1; i >= 0 && recent.size() < 20; i--) recent.add(v.transactions.get(i));
        return ok("credit_balance", v.balance, "total_purchased", v.totalPurchased, "total_spent", v.totalSpent,
                "packages", packages, "recent_transactions", recent);
    }

    private Object tapjoySettings(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        // A seed without a key answers an empty one, as the model reads it (never null).
        return ok("tapjoy_enabled", bool(tapjoy, "tapjoy_enabled"),
                "tapjoy_sdk_key", Objects.requireNonNullElse(str(tapjoy, "tapjoy_sdk_key"), ""),
                "tapjoy_placement_name", tapjoy.has("tapjoy_placement_name") ? str(tapjoy, "tapjoy_placement_name") : "offerwall_unit",
                "user_id", v.id, "credit_balance", (int) Math.floor(v.balance));
    }

    private Object purchaseStripe(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        JsonObject pkg = null;
        for (JsonObject p : packages) {
            if (String.valueOf(num(p, "id", 0)).equals(r.params.get("package_id"))) pkg = p;
        }
        if (pkg == null) return fail("Unknown credit package");
        Checkout c = new Checkout();
        c.id = "cs_" + nextId++;
        c.viewer = v;
        c.pkg = pkg;
        checkouts.put(c.id, c);
        // The checkout URL points back at this server's own checkout page, not at a Stripe-hosted
        // one. Opening it pays nothing; credits arrive only when payCheckout is called with this
        // id.
        return ok("message", "Checkout created", "checkout_url", url() + "checkout/" + c.id, "session_id", c.id);
    }

    private String checkoutPage(String id) {
        Checkout c = checkouts.get(id);
        String text = c == null ? "Unknown checkout" : str(c.pkg, "name") + ": " + (c.paid ? "paid" : "awaiting payment");
        return "<!DOCTYPE html><html><body><h1>Checkout " + id + "</h1><p>" + text + "</p></body></html>";
    }

    private Object purchaseGoogle(Request r) {
        Viewer v = viewer(r);
        if (v == null) return fail("Not logged in: missing or invalid token");
        String token = r.params.get("purchase_token");
        String productId = r.params.get("product_id");
        // Google Play is not contacted. A token passes only if recordGooglePurchase stored it with
        // exactly this product id, and nothing acknowledges or consumes the purchase. A repeated
        // token is caught only by processedGooglePurchases below.
        if (token == null || productId == null || !productId.equals(googlePurchases.get(token))) {
            return fail("Purchase could not be verified with Google Play");
        }
        if (processedGooglePurchases.contains(token)) {
            return ok("message", "Purchase already processed", "credit_balance", v.balance, "credits_added", 0.0,
                    "already_processed", true);
        }
        JsonObject pkg = null;
        for (JsonObject p : packages) {
            if (productId.equals(str(p, "google_play_product_id"))) pkg = p;
        }
        if (pkg == null) return fail("Unknown product: " + productId);
        processedGooglePurchases.add(token);
        addPurchase(v, pkg);
        return ok("message", "Purchase completed", "credit_balance", v.balance, "credits_added", dbl(pkg, "total_credits"),
                "package_name", str(pkg, "name"));
    }

    private void addPurchase(Viewer v, JsonObject pkg) {
        double credits = dbl(pkg, "total_credits");
        v.balance += credits;
        v.totalPurchased += credits;
        transaction(v, "purchase", credits, "Purchased " + str(pkg, "name"));
    }

    private static void transaction(Viewer v, String type, double amount, String description) {
        v.transactions.add(map("type", type, "amount", amount, "description", description));
    }

    private Map<String, Object> viewerJson(Viewer v) {
        return ok("viewer_id", v.id, "email", v.email, "name", v.name, "credit_balance", v.balance,
                "email_verified", v.verified);
    }

    private Viewer viewer(Request r) {
        if (r.auth == null || !r.auth.startsWith("Bearer ")) return null;
        return authTokens.get(r.auth.substring(7).trim());
    }

    private Viewer viewerByEmail(String email) {
        for (Viewer v : viewers) {
            if (v.email != null && v.email.equalsIgnoreCase(email == null ? "" : email.trim())) return v;
        }
        return null;
    }

    // ---- App ----

    private Object checkUpdate(Request r) {
        int current = Integer.parseInt(r.params.get("current_version_code"));
        int latest = num(appUpdate, "latest_version_code", 0);
        return ok("update_available", current < latest, "latest_version_code", latest,
                "latest_version_name", str(appUpdate, "latest_version_name"),
                "download_url", str(appUpdate, "download_url"), "play_store_url", str(appUpdate, "play_store_url"),
                "force_update", current < num(appUpdate, "min_version_code", 0),
                "min_version_name", appUpdate.has("min_version_name") ? str(appUpdate, "min_version_name") : "1.0.0",
                "release_notes", str(appUpdate, "release_notes"));
    }

    private Object record(List<Map<String, String>> into, Request r, String message) {
        into.add(new LinkedHashMap<>(r.params));
        return ok("message", message);
    }

    // ---- Helpers ----

    private JsonObject codeByText(String text, boolean stream) {
        for (JsonObject c : codes) {
            if (Objects.equals(str(c, "code"), text) && isStream(c) == stream) return c;
        }
        return null;
    }

    private JsonObject codeById(int id) {
        for (JsonObject c : codes) {
            if (num(c, "id", 0) == id) return c;
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a != null && !a.isEmpty() && a.equals(b);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String time(long ms) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(ms));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> m = map("success", true);
        m.putAll(map(keysAndValues));
        return m;
    }

    private static Map<String, Object> fail(String error) {
        return map("success", false, "error", error);
    }

    /** A code's "type" is "website" (also legacy 4-character codes) or "stream". */
    private static boolean isStream(JsonObject code) {
        return "stream".equals(str(code, "type"));
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key, int def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : def;
    }

    private static double dbl(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0.0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
