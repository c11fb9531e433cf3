// Stands in for the app's backend server: a small working replacement that answers the app's JSON
// commands at <base>/<Command> (JDK HTTP server, 127.0.0.1, port given at start), keeps its data in
// one JSON file (Data) and runs the share-server socket (ShareServer).
// Start: java -cp <classes>:gson-2.9.1.jar stubserver.StubServer <port|0> <data.json> [sharePort]
package stubserver;

import static stubserver.Data.a;
import static stubserver.Data.b;
import static stubserver.Data.eq;
import static stubserver.Data.has;
import static stubserver.Data.i;
import static stubserver.Data.like;
import static stubserver.Data.ms;
import static stubserver.Data.now;
import static stubserver.Data.o;
import static stubserver.Data.obj;
import static stubserver.Data.objs;
import static stubserver.Data.pid;
import static stubserver.Data.s;
import static stubserver.Data.strs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    // Error codes the app handles (CdaBaseActivity.handleErrorResponse); 3 falls to its generic message.
    static final int NO_USER = 0, BAD_PWD = 1, MISSING = 2, DENIED = 3, DISABLED = 5, LOCKED = 7, WIPED = 10, POLICY = 22,
            NO_FILE_ACCESS = 42, GONE = 40, CODE_EMPTY = 54, CODE_EXPIRED = 55, CODE_WRONG = 56, NOT_FOUND = 58, NO_CONTENT = 59;

    final Data d;
    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final ShareServer share;
    final boolean verbose;
    final Map<String, String> seen = new HashMap<>(), sessions = new HashMap<>();
    final Map<String, JsonObject> recording = new HashMap<>();

    private StubServer(int port, Path dataFile, int sharePort, boolean verbose) throws IOException {
        d = new Data(dataFile);
        this.verbose = verbose;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        share = new ShareServer(this, sharePort);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the data file; the share socket gets any free port. */
    public static StubServer start(int port, Path dataFile) throws IOException {
        return start(port, dataFile, 0);
    }

    public static StubServer start(int port, Path dataFile, int sharePort) throws IOException {
        return new StubServer(port, dataFile, sharePort, Boolean.getBoolean("stubserver.verbose"));
    }

    public int port() { return http.getAddress().getPort(); }

    /** Changes the data set (settings, users) as the server's administrator would, while it runs. */
    public void administer(java.util.function.Consumer<JsonObject> change) {
        synchronized (d) { change.accept(d.root); d.dirty = true; }
    }

    public int sharePort() { return share.port(); }

    /** The address to enter in the app (it appends "/ap" itself when missing). */
    public String baseUrl() { return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port() + "/ap"; }

    public void stop() {
        http.stop(0);
        share.close();
        pool.shutdownNow();
        synchronized (d) { d.save(); }
    }

    /** Body of the last mail/SMS the server sent the user (two-step codes, OTPs, recovery links), or null. */
    public String lastMail(String userName) {
        synchronized (d) {
            JsonObject u = d.user(userName);
            String r = null;
            for (JsonObject c : d.all("Communications", "PID", pid(u))) r = s(c, "messageBody");
            return u == null ? null : r;
        }
    }

    /** The stored record of the collection whose field key has the value, as JSON text, or null (what the app sent). */
    public String record(String collection, String key, String value) {
        synchronized (d) { JsonObject x = d.find(collection, key, value); return x == null ? null : x.toString(); }
    }

    /** When the user's app last reported the user online (UpdateUserStatus), or null. */
    public String seen(String pid) {
        synchronized (d) { return seen.get(pid); }
    }

    /** Closes every app's share-socket connection, as a restart of the share server does. */
    public void dropShareClients() {
        for (ShareServer.Conn c : share.conns) c.close();
    }

    /** The commands (JSON lines) that logged-in apps sent on the share socket, oldest first. */
    public List<String> shareMessages() {
        return new ArrayList<>(share.received);
    }

    /** The users whose apps are logged in on the share socket. */
    public List<String> shareUsers() {
        List<String> r = new ArrayList<>();
        for (ShareServer.Conn c : share.conns) r.add(c.pid);
        return r;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port|0> <data.json> [sharePort]");
            System.exit(2);
        }
        StubServer s = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0, true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub server listening: " + s.baseUrl() + "  share server port " + s.sharePort() + "  data " + s.d.file);
    }

    // ---- HTTP

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), cmd = path.substring(path.lastIndexOf('/') + 1);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim(), out;
            String type = "application/json; charset=utf-8";
            int status = 200;
            if (path.contains("/api/video/")) {
                byte[] bytes;
                synchronized (d) {
                    try {
                        bytes = video(ex, path.substring(path.indexOf("/api/video/") + 11));
                    } catch (Fail f) {
                        bytes = null;
                    }
                    d.save();
                }
                int code = bytes == null ? 404 : 200;
                if (verbose) System.out.println(path + " -> " + (bytes == null ? "404" : bytes.length + " bytes"));
                ex.getResponseHeaders().set("Content-Type", bytes == null ? "text/plain" : path.endsWith("_manifest") ? "application/dash+xml" : "video/mp4");
                if (bytes == null) bytes = "No such video.".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(code, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            } else if (cmd.equals("SurveyMobileViewer") || cmd.equals("SurveyActivation") || cmd.equals("ExternalAuthenticatorMediator")) {
                type = "text/html; charset=utf-8";
                synchronized (d) { out = page(cmd, text); d.save(); }
            } else {
                JsonObject r;
                synchronized (d) {
                    try {
                        r = run(cmd, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject(), ex);
                    } catch (Fail f) {
                        r = err(f.code, cmd, f.getMessage());
                    } catch (RuntimeException e) {
                        if (verbose) e.printStackTrace();
                        r = err(MISSING, cmd, String.valueOf(e));
                    }
                    d.save();
                }
                out = Data.resolve(r).toString();
                if (verbose && !cmd.equals("UpdateUserStatus"))
                    System.out.println(cmd + " -> " + (r.has("ERRORS") ? r.get("ERRORS") : "DATA " + out.length() + " chars"));
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    /**
     * A streamed video (MPEG-DASH): "<ATID>_manifest" is its manifest, "<ATID>/<segment>" a file the manifest names,
     * from the folder the attachment's _Stream gives. The user comes in the request's headers (userName, pwd or token, uuid).
     */
    byte[] video(HttpExchange ex, String name) {
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        JsonObject u = auth(obj("userName", h.getFirst("userName"), "pwd", h.getFirst("pwd"), "token", h.getFirst("token"), "uuid", h.getFirst("uuid")));
        int slash = name.indexOf('/');
        String file = name.endsWith("_manifest") ? "manifest.mpd" : slash < 0 ? "" : name.substring(slash + 1);
        JsonObject a = attOf(u, name.endsWith("_manifest") ? name.substring(0, name.length() - 9) : slash < 0 ? name : name.substring(0, slash));
        if (!b(a, "ForStreaming") || !b(a, "ReadyForStreaming") || s(a, "_Stream").isEmpty() || !file.matches("[A-Za-z0-9_.-]+")) throw fail(NOT_FOUND, "No stream");
        if (file.equals("manifest.mpd")) read(u, s(a, "ATID"));
        return d.read(s(a, "_Stream") + "/" + file);
    }

    static JsonObject ok(JsonObject data) { return obj("TYPE", "DATA", "DATA", data); }

    static JsonObject ok() { return ok(obj("STATUS", "OK")); }

    static JsonObject err(int code, String cmd, String msg) {
        String t = now();
        JsonObject e = obj("error_code", code, "command_name", cmd, "function_error", msg, "function_exception", "", "operation_date", t, "operation_date_utc", t);
        if (code == WIPED) e.addProperty("FORCE_ACTION", "DELETE_DEVICE");
        return obj("TYPE", "ERROR", "ERRORS", arr(e));
    }

    static JsonArray arr(JsonElement... xs) {
        JsonArray r = new JsonArray();
        for (JsonElement x : xs) r.add(x);
        return r;
    }

    static Fail fail(int code, String msg) { return new Fail(code, msg); }

    static String need(JsonObject b, String k) {
        String v = s(b, k);
        if (v.isEmpty()) throw fail(MISSING, "Missing field " + k);
        return v;
    }

    JsonObject S() { return d.settings(); }

    JsonObject flags() { JsonObject f = o(S(), "Flags"); return f == null ? new JsonObject() : f; }

    // ---- users, passwords, codes, tokens

    JsonObject auth(JsonObject b, boolean step) {
        String name = s(b, "userName"), token = s(b, "token");
        // A device the administrator marked for wiping is told to delete its local data.
        if (has(a(S(), "WipeDevices"), s(b, "uuid"))) throw fail(WIPED, "Device not enabled: local data to be deleted");
        if (!token.isEmpty()) {
            JsonObject u = tokenUser(token);
            if (u == null) u = idpUser(token);
            if (u == null) throw fail(NO_USER, "Token expired or not valid");
            return check(u);
        }
        if (name.isEmpty()) throw fail(NO_USER, "Missing field userName");
        JsonObject u = check(known(name));
        String pwd = s(b, "pwd"), h = s(b, "hashedPwd");
        if (pwd.isEmpty() && h.isEmpty()) throw fail(BAD_PWD, "Missing password");
        if (!(pwd.isEmpty() ? h : Data.hash(pid(u), pwd)).equals(s(u, "_HashedPwd"))) {
            int n = i(u, "_Failed", 0) + 1;
            u.addProperty("_Failed", n);
            if (n >= i(S(), "MaxFailedLogins", 5)) u.addProperty("_Locked", true);
            d.dirty = true;
            throw fail(BAD_PWD, "Wrong password");
        }
        if (u.remove("_Failed") != null) d.dirty = true;
        // With two-step login, a device may call other commands only once a login from it passed the code.
        if (b(u, "_TwoStepCode") && !step && !has(a(u, "_TrustedDevices"), s(b, "uuid"))) throw fail(CODE_EMPTY, "Two-step login needed on this device");
        return u;
    }

    JsonObject auth(JsonObject b) { return auth(b, false); }

    JsonObject known(String name) {
        JsonObject u = d.find("Users", "UserName", name);
        if (u == null) throw fail(NO_USER, "User not found");
        return u;
    }

    JsonObject check(JsonObject u) {
        if (!b(u, "IsEnabled")) throw fail(DISABLED, "User not enabled");
        if (b(u, "_Locked")) throw fail(LOCKED, "User locked out");
        return u;
    }

    /** Sends a six-digit code by mail (kind "login" or "otp"), valid 10 minutes. */
    String sendCode(JsonObject u, String kind) {
        String code = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
        u.add("_Code", obj("Code", code, "Kind", kind, "Expires", Data.iso(System.currentTimeMillis() + 600000)));
        d.mail(u, 6, kind.equals("otp") ? "Signature code" : "Access code", "Your code is " + code);
        return code;
    }

    void useCode(JsonObject u, String code, String kind) {
        JsonObject c = o(u, "_Code");
        if (code.isEmpty()) throw fail(CODE_EMPTY, "Code missing");
        if (c == null || !s(c, "Kind").equals(kind) || ms(s(c, "Expires")) < System.currentTimeMillis()) throw fail(CODE_EXPIRED, "Code expired");
        if (!s(c, "Code").equals(code.trim())) throw fail(CODE_WRONG, "Code wrong");
        u.remove("_Code");
        d.dirty = true;
    }

    /** A code from an authenticator app set up with the user's secret (TOTP: HMAC-SHA1, 30 s, 6 digits; one step of drift). */
    void useAppCode(JsonObject u, String code) {
        if (code.isEmpty()) throw fail(CODE_EMPTY, "Code missing");
        byte[] key = new byte[s(u, "_MFASecret").length() * 5 / 8];
        int bits = 0, n = 0, buf = 0;
        for (char c : s(u, "_MFASecret").toUpperCase().toCharArray()) {
            buf = buf << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key[n++] = (byte) (buf >> (bits -= 8));
        }
        long step = System.currentTimeMillis() / 30000;
        for (long t = step - 1; t <= step + 1; t++) {
            byte[] h;
            try {
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
                mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA1"));
                h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(t).array());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            int o = h[19] & 15, v = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff;
            if (String.format("%06d", v % 1000000).equals(code.trim())) return;
        }
        throw fail(CODE_WRONG, "Code wrong");
    }

    String policy(String p) {
        JsonObject r = o(S(), "PasswordPolicy");
        int run = 1, max = 1;
        for (int n = 1; n < p.length(); n++) max = Math.max(max, run = p.charAt(n) == p.charAt(n - 1) ? run + 1 : 1);
        if (p.length() < i(r, "MinLength", 1)) return "too short";
        if (i(r, "MaxRepeatingCharacters", 0) > 0 && max > i(r, "MaxRepeatingCharacters", 0)) return "too many repeated characters";
        if (b(r, "NeedLowercase") && !p.matches(".*[a-z].*")) return "needs a lowercase letter";
        if (b(r, "NeedUppercase") && !p.matches(".*[A-Z].*")) return "needs an uppercase letter";
        if (b(r, "NeedNumbers") && !p.matches(".*[0-9].*")) return "needs a number";
        if (b(r, "NeedSpecialChar") && p.matches("[A-Za-z0-9]*")) return "needs a special character";
        return null;
    }

    void setPassword(JsonObject u, String pwd) {
        String why = policy(pwd);
        if (why != null) throw fail(POLICY, "Password not compliant: " + why);
        u.addProperty("_HashedPwd", Data.hash(pid(u), pwd));
        u.addProperty("_PwdChanged", now());
        for (String k : new String[] {"_PwdExpires", "_Locked", "_Failed", "_Recovery"}) u.remove(k);
        u.addProperty("ForcePasswordChange", false);
        d.dirty = true;
    }

    byte[] secret() {
        if (s(S(), "_TokenSecret").isEmpty()) { S().addProperty("_TokenSecret", UUID.randomUUID().toString()); d.dirty = true; }
        return s(S(), "_TokenSecret").getBytes(StandardCharsets.UTF_8);
    }

    static String b64url(byte[] v) { return Base64.getUrlEncoder().withoutPadding().encodeToString(v); }

    String jwt(JsonObject u) {
        long t = System.currentTimeMillis() / 1000;
        String h = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)), p = b64url(obj("sub", pid(u),
                "unique_name", s(u, "UserName"), "iat", t, "exp", t + (S().has("TokenSeconds") ? i(S(), "TokenSeconds", 0) : 60L * i(S(), "TokenMinutes", 60))).toString().getBytes(StandardCharsets.UTF_8));
        return h + "." + p + "." + b64url(Data.hmac(secret(), (h + "." + p).getBytes(StandardCharsets.UTF_8)));
    }

    JsonObject tokenUser(String t) {
        try {
            String[] p = t.split("\\.");
            if (!p[2].equals(b64url(Data.hmac(secret(), (p[0] + "." + p[1]).getBytes(StandardCharsets.UTF_8))))) return null;
            JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return c.get("exp").getAsLong() * 1000 > System.currentTimeMillis() ? d.user(s(c, "sub")) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A user who signs on through an external identity provider (user's _External: the sign-on settings sent to the app,
     * and _Issuer): the provider's token must come from that issuer, name the user's ExternalUserName and not be expired.
     * The providers' signing keys cannot be had here, so their signature is not checked.
     */
    JsonObject idpUser(String t) {
        try {
            JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(t.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (c.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) return null;
            for (JsonObject u : d.all("Users", null, null)) {
                JsonObject x = o(u, "_External");
                if (x == null || !s(x, "_Issuer").equals(s(c, "iss"))) continue;
                for (String k : new String[] {"preferred_username", "upn", "unique_name", "email"})
                    if (s(x, "ExternalUserName").equalsIgnoreCase(s(c, k))) return u;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    JsonObject tokens(JsonObject u, JsonObject data) {
        if (b(S(), "IssueTokens")) {
            String refresh = UUID.randomUUID().toString();
            u.addProperty("_Refresh", refresh);
            d.dirty = true;
            data.addProperty("token", jwt(u));
            data.addProperty("refresh_token", refresh);
        }
        return data;
    }

    /** scheme://host:port of the share socket, on the host name the app used to reach this server. */
    String shareUrl(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) h = http.getAddress().getAddress().getHostAddress();
        else h = h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.replaceAll(":\\d+$", "");
        return "http://" + h + ":" + share.port();
    }

    String base(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host"), p = ex.getRequestURI().getPath();
        return "http://" + (h != null ? h : http.getAddress().getAddress().getHostAddress() + ":" + port()) + p.substring(0, p.lastIndexOf('/'));
    }

    JsonObject principalInfo(JsonObject u, HttpExchange ex) {
        JsonObject r = obj("PID", pid(u), "CDA_API_VERSION", s(S(), "CDA_API_VERSION"), "ShareServerUrl", shareUrl(ex),
                "DeviceKind", i(S(), "DeviceKind", 0), "usetwoStepCode", b(u, "_TwoStepCode"), "twoStepCodeMode", i(u, "_TwoStepMode", 0),
                "IdleTimer", i(S(), "IdleTimer", 0), "MainColor", s(S(), "MainColor"), "WHATSNEW_COLOR", s(S(), "WHATSNEW_COLOR"),
                "ENABLE_PASSWORD_RECOVERY", b(S(), "ENABLE_PASSWORD_RECOVERY"), "ENABLE_USER_PASSWORD_CHANGE", b(S(), "ENABLE_USER_PASSWORD_CHANGE"),
                "XMEET_DOMAIN", s(S(), "XMEET_DOMAIN"), "UseExternalAuthentication", false, "TOKEN_PROVIDER", "CDA");
        if (!s(u, "_Expires").isEmpty()) r.addProperty("ExpirationDate", s(u, "_Expires"));
        if (i(u, "_TwoStepMode", 0) == 1) r.addProperty("MFACode", s(u, "_MFASecret"));
        JsonObject ext = o(u, "_External");
        if (ext != null) {
            r.addProperty("UseExternalAuthentication", true);
            for (Map.Entry<String, JsonElement> e : ext.entrySet()) if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue());
        }
        JsonObject p = o(S(), "PasswordPolicy");
        if (p != null) for (Map.Entry<String, JsonElement> e : p.entrySet()) r.add(e.getKey(), e.getValue());
        return r;
    }

    JsonObject login(JsonObject b) {
        JsonObject u = auth(b, true);
        if (b(u, "_TwoStepCode")) {
            if (i(u, "_TwoStepMode", 0) == 1) useAppCode(u, s(b, "TwoStepCode"));
            else useCode(u, s(b, "TwoStepCode"), "login");
            if (!has(a(u, "_TrustedDevices"), s(b, "uuid"))) { if (!u.has("_TrustedDevices")) u.add("_TrustedDevices", new JsonArray()); u.getAsJsonArray("_TrustedDevices").add(s(b, "uuid")); }
        }
        JsonObject p = Data.pub(u);
        long exp = ms(s(u, "_PwdExpires"));
        if (exp != Long.MIN_VALUE) p.addProperty("PasswordExpired", exp < System.currentTimeMillis());
        JsonObject data = tokens(u, obj("Principal", p)), r = ok(data);
        if (exp != Long.MIN_VALUE) data.addProperty("PSW_DAY_TO_EXPIRE", Math.max(0, (exp - System.currentTimeMillis()) / 86400000L));
        r.addProperty("CDA_API_VERSION", s(S(), "CDA_API_VERSION"));
        for (Map.Entry<String, JsonElement> e : flags().entrySet()) { r.add(e.getKey(), e.getValue()); data.add(e.getKey(), e.getValue()); }
        d.col("Logins").add(obj("PID", pid(u), "Date", now(), "uuid", s(b, "uuid"), "deviceName", s(b, "deviceName"),
                "SafeDevice", b.has("SafeDevice") ? b(b, "SafeDevice") : null));
        d.dirty = true;
        return r;
    }

    // ---- lists used by several commands

    boolean seesNews(JsonObject u, JsonObject n) {
        return (s(n, "CPID").isEmpty() || d.caps(u, s(n, "CPID")) != null)
                && (s(n, "ExpirationDate").isEmpty() || ms(s(n, "ExpirationDate")) > System.currentTimeMillis());
    }

    List<JsonObject> sorted(List<JsonObject> xs, String dateKey, int max) {
        xs.sort(Comparator.comparingLong((JsonObject x) -> ms(s(x, dateKey))).reversed());
        return max > 0 && xs.size() > max ? xs.subList(0, max) : xs;
    }

    JsonArray latestAttachments(JsonObject u, int max) {
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject a : d.all("Attachments", null, null)) if (d.seesAtt(u, a)) xs.add(a);
        JsonArray r = new JsonArray();
        for (JsonObject a : sorted(xs, "ModifiedDate", max)) r.add(d.att(u, a));
        return r;
    }

    JsonArray latestMeetings(JsonObject u, int max) {
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject m : d.all("Meetings", null, null)) if (d.seesMeeting(u, m) && ms(s(m, "StartDate")) < System.currentTimeMillis()) xs.add(m);
        JsonArray r = new JsonArray();
        for (JsonObject m : sorted(xs, "StartDate", max)) r.add(d.lastMeeting(u, m));
        return r;
    }

    JsonArray latestNews(JsonObject u, int max) {
        List<JsonObject> xs = new ArrayList<>();
        for (JsonObject n : d.all("News", null, null)) if (seesNews(u, n)) xs.add(n);
        JsonArray r = new JsonArray();
        for (JsonObject n : sorted(xs, "CreatedOn", max)) { JsonObject x = Data.pub(n); x.addProperty("IsNewFeed", d.isNew(u, s(n, "INID"))); r.add(x); }
        return r;
    }

    JsonArray companies(JsonObject u) {
        JsonArray r = new JsonArray();
        for (JsonObject c : d.all("Companies", null, null)) if (d.caps(u, s(c, "CPID")) != null) r.add(d.company(u, c));
        return r;
    }

    /** The user's meetings within the startDate/endDate range that the app sends (the meeting list's From/To, the
     *  calendar's month, the current day from Home), all of them, as the app asks for a whole range again once it widens;
     *  the first sync (no LastSyncDate) brings them all, as Home's widgets read the stored meetings beyond the day.
     *  Without a range, those changed since LastSyncDate. */
    JsonArray meetings(JsonObject u, JsonObject b) {
        long since = ms(s(b, "LastSyncDate")), from = ms(s(b, "startDate")), to = ms(s(b, "endDate"));
        if (since != Long.MIN_VALUE) since -= 120000; // a little overlap: sending a meeting twice does no harm
        JsonArray r = new JsonArray();
        for (JsonObject m : d.all("Meetings", null, null))
            if (d.seesMeeting(u, m) && (since == Long.MIN_VALUE || (from == Long.MIN_VALUE ? ms(s(m, "ModifiedDate")) >= since
                    : ms(s(m, "EndDate")) >= from && ms(s(m, "StartDate")) <= to))) r.add(d.meeting(u, m, b(b, "returnNoteContent")));
        return r;
    }

    JsonArray pictures(JsonObject u, List<String> ppids) {
        JsonArray r = new JsonArray();
        for (JsonObject x : d.all("Users", null, null)) {
            JsonObject p = d.picture(x);
            if (p != null && (ppids == null || has(Data.arrOf(ppids), s(x, "PPID")))) r.add(p);
        }
        return r;
    }

    JsonObject logos() {
        JsonObject r = new JsonObject(), l = o(S(), "Logos");
        if (l != null) for (Map.Entry<String, JsonElement> e : l.entrySet()) {
            String f = e.getValue().getAsString();
            byte[] img = d.read(f);
            if (img != null) r.add(e.getKey(), obj("FileSource", Data.b64(img), "ItemName", f.substring(f.lastIndexOf('/') + 1),
                    "Extension", f.substring(f.lastIndexOf('.') + 1)));
        }
        return r;
    }

    JsonObject meetingOf(JsonObject u, String mid) {
        JsonObject m = d.find("Meetings", "MID", mid);
        if (m == null) throw fail(NOT_FOUND, "Meeting not found");
        if (!d.seesMeeting(u, m)) throw fail(DENIED, "Not a participant of this meeting");
        return m;
    }

    JsonObject attOf(JsonObject u, String atid) {
        JsonObject a = d.find("Attachments", "ATID", atid);
        if (a == null) throw fail(GONE, "Attachment not found");
        if (!d.seesAtt(u, a)) throw fail(NO_FILE_ACCESS, "No access to this attachment");
        return a;
    }

    void read(JsonObject u, String id) {
        if (id.isEmpty() || has(a(u, "_Read"), id)) return;
        if (!u.has("_Read")) u.add("_Read", new JsonArray());
        u.getAsJsonArray("_Read").add(id.toUpperCase());
        d.dirty = true;
    }

    /** The folder record of a meeting or point (a root folder with its owner's id), created when the data set has none. */
    String folderFor(JsonObject m, JsonObject p) {
        JsonObject owner = p != null ? p : m;
        String key = p != null ? "MPID" : "MID", id = s(owner, key);
        for (JsonObject f : d.all("Folders", key, id)) if (p != null || s(f, "MPID").isEmpty()) return s(f, "FID");
        JsonObject f = obj("FID", id, "CPID", s(m, "CPID"),
                "MID", s(m, "MID"), "MPID", p != null ? id : null, "Name", s(owner, p != null ? "Title" : "Subject"), "FolderType", p != null ? 5 : 4);
        d.col("Folders").add(f);
        d.dirty = true;
        return s(f, "FID");
    }

    static String shown(String date) { return Data.iso(ms(date)).replace('T', ' ').substring(0, 16) + " UTC"; }

    List<String> report(JsonObject u, JsonObject m, String mpid) {
        List<String> l = new ArrayList<>();
        l.add((mpid.isEmpty() ? "Meeting report: " : "Agenda item report: ") + s(m, "Subject"));
        l.add("Company: " + s(d.find("Companies", "CPID", s(m, "CPID")), "CompanyName") + "   Category: " + s(m, "CategoryName"));
        l.add("Start: " + shown(s(m, "StartDate")) + "   Location: " + s(m, "Location") + " " + s(m, "LocationCity"));
        l.add("Status: " + i(m, "Status", 0) + "   Report made " + shown(now()));
        if (mpid.isEmpty()) {
            l.add("");
            l.add("Participants:");
            for (JsonObject p : objs(a(m, "_Participants"))) {
                JsonObject w = d.user(s(p, "PID"));
                l.add("  " + s(w, "FirstName") + " " + s(w, "LastName") + "  " + s(p, "Position") + (b(p, "Presence") ? "  (present)" : ""));
            }
        }
        l.add("");
        l.add("Agenda:");
        List<JsonObject> pts = d.all("MeetingPoints", "MID", s(m, "MID"));
        pts.sort(Comparator.comparingInt(p -> i(p, "AbsoluteIndex", 0)));
        for (JsonObject p : pts) {
            if (!mpid.isEmpty() && !eq(s(p, "MPID"), mpid)) continue;
            l.add(s(p, "PointIndex") + ". " + s(p, "Title"));
            if (!s(p, "Description").isEmpty()) l.add("    " + s(p, "Description"));
            for (JsonObject sp : objs(a(p, "Speakers"))) { JsonObject w = d.user(s(sp, "PID")); l.add("    Speaker: " + s(w, "FirstName") + " " + s(w, "LastName")); }
            for (JsonObject n : d.all("Notes", "MPID", s(p, "MPID"))) if (d.seesNote(u, n)) l.add("    Note: " + s(n, "Description"));
            for (JsonObject q : d.all("Polls", "MPID", s(p, "MPID"))) {
                StringBuilder t = new StringBuilder("    Poll: " + s(q, "ShortDescr") + " -");
                for (JsonObject x : objs(a(d.poll(u, q), "DetailList"))) t.append(' ').append(s(x, "ShortDescr")).append(' ').append(s(x, "Percentage")).append('%');
                l.add(t.toString());
            }
        }
        return l;
    }

    JsonObject searchHit(JsonObject u, int type, String id, String name, String ext, JsonObject m, JsonObject a) {
        JsonObject c = d.find("Companies", "CPID", s(a != null ? a : m, "CPID")), w = a == null ? null : d.user(s(a, "CreatorID"));
        byte[] f = a == null ? null : d.read(s(a, "_File"));
        return obj("RecID", id, "RecType", type, "FileName", name, "Extension", ext, "FileSize", f == null ? 0 : f.length,
                "MeetingTitle", m == null ? null : s(m, "Subject"), "MeetingStartDate", m == null ? null : s(m, "StartDate"),
                "LocationName", m == null ? null : s(m, "Location"), "CompanyName", s(c, "CompanyName"),
                "Description", s(a != null ? a : m, a != null ? "Description" : "Descr"), "NavPath", s(c, "CompanyName") + (m != null ? " / " + s(m, "Subject") : ""),
                "AttachmentPublishByName", w == null ? null : s(w, "FirstName") + " " + s(w, "LastName"),
                "AttachmentPublishDate", a == null ? null : s(a, "ModifiedDate"), "IsNewFeed", d.isNew(u, id), "CountType", type, "Occurrence", 1);
    }

    // ---- the commands

    JsonObject run(String cmd, JsonObject b, HttpExchange ex) {
        JsonObject u;
        switch (cmd) {
            case "CheckDevice":
                return ok(obj("RETVAL", has(a(S(), "LockedDevices"), s(b, "uuid")) ? 1 : 0));
            case "GetPrincipalIDByUsername":
                return ok(principalInfo(check(known(need(b, "userName"))), ex));
            case "UserLogin":
                return login(b);
            case "SendTwoStepCode":
                sendCode(auth(b, true), "login");
                return ok();
            case "SendOTPViaSMS":
                sendCode(auth(b), "otp");
                return ok();
            case "RefreshAccessToken": {
                u = check(known(need(b, "userName")));
                if (s(u, "_Refresh").isEmpty() || !s(u, "_Refresh").equals(s(b, "refresh_token"))) throw fail(NO_USER, "Refresh token not valid");
                return ok(tokens(u, new JsonObject()));
            }
            case "UserLogout":
                u = auth(b);
                if (u.remove("_Refresh") != null) d.dirty = true;
                return ok();
            case "UpdateUserStatus":
                seen.put(pid(auth(b)), now());
                return ok(new JsonObject());
            case "RegisterAppleDeviceForPush": {
                u = auth(b);
                JsonObject dev = d.find("Devices", "deviceUuid", need(b, "deviceUuid"));
                if (dev != null) d.remove("Devices", dev);
                JsonObject x = b.deepCopy();
                for (String k : new String[] {"pwd", "hashedPwd", "token"}) x.remove(k);
                x.addProperty("PID", pid(u));
                x.addProperty("Registered", now());
                d.col("Devices").add(x);
                d.dirty = true;
                return ok();
            }
            case "PasswordRecoveryRequest": {
                u = check(known(need(b, "userName")));
                if (!b(S(), "ENABLE_PASSWORD_RECOVERY")) throw fail(DENIED, "Password recovery is not enabled");
                String id = UUID.randomUUID().toString().toUpperCase(), base = base(ex);
                u.add("_Recovery", obj("RequestID", id, "Expires", Data.iso(System.currentTimeMillis() + 3600000)));
                d.mail(u, 6, "Password recovery", "Open " + base.substring(0, base.lastIndexOf('/')) + "/PasswordRecovery?Server=" + base + "&RequestID=" + id + " to set a new password."
                        + (b(u, "_TwoStepCode") ? " Security code: " + sendCode(u, "login") : ""));
                return ok();
            }
            case "ChangePasswordAfterRecovery": {
                u = known(need(b, "userName"));
                JsonObject rec = o(u, "_Recovery");
                if (rec == null || !s(rec, "RequestID").equalsIgnoreCase(need(b, "RequestID")) || ms(s(rec, "Expires")) < System.currentTimeMillis())
                    throw fail(DENIED, "Recovery request not valid or expired");
                if (!need(b, "NewPassword").equals(s(b, "NewPasswordCheck"))) throw fail(POLICY, "The two passwords differ");
                if (b(u, "_TwoStepCode")) useCode(u, s(b, "SecurityCode"), "login");
                setPassword(u, s(b, "NewPassword"));
                return ok();
            }
            case "ChangePassword":
                u = auth(b);
                if (!b(S(), "ENABLE_USER_PASSWORD_CHANGE")) throw fail(DENIED, "Password change is not enabled");
                setPassword(u, need(b, "newPwd"));
                return ok();
            case "GetTimeZones":
                return ok(obj("TimeZones", a(S(), "TimeZones")));
            case "GetCultureInfos":
                return ok(obj("CultureInfo", a(S(), "CultureInfos")));
            case "GetLocalizedStrings": {
                auth(b);
                JsonObject all = o(S(), "LocalizedStrings"), lang = o(all, s(b, "CountryCode").split("-")[0].toLowerCase()), en = o(all, "en");
                JsonArray items = new JsonArray();
                for (String k : strs(a(b, "Keys"))) items.add(lang != null && lang.has(k) ? s(lang, k) : en != null && en.has(k) ? s(en, k) : k);
                return ok(obj("res", obj("items", items)));
            }

            // home and sync
            case "GetCompanies":
                return ok(obj("Companies", companies(auth(b))));
            case "GetCompaniesFeeds": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject c : d.all("Companies", null, null))
                    if (d.caps(u, s(c, "CPID")) != null) r.add(obj("CPID", s(c, "CPID"), "HasNewFeeds", d.hasNew(u, d.find("Folders", "FID", s(c, "RootFID")))));
                return ok(obj("Companies", r));
            }
            case "GetMeetings":
                return ok(obj("Meetings", meetings(auth(b), b)));
            case "GetMeetingsList":
                u = auth(b);
                return ok(obj("Companies", companies(u), "Meetings", meetings(u, b), "DeletedData", d.deleted(u, ms(s(b, "LastSyncDate")), null),
                        "ParticipantsPictures", pictures(u, null)));
            case "GetRecentHomeChanges": {
                u = auth(b);
                JsonObject r = b(b, "noLogo") ? new JsonObject() : logos();
                r.add("Attachments", latestAttachments(u, 5));
                r.add("LastUserMeetings", latestMeetings(u, 5));
                r.add("LastNews", latestNews(u, 5));
                return ok(r);
            }
            case "GetLatestAttachments":
                return ok(obj("Attachments", latestAttachments(auth(b), i(b, "maxRecords", 5))));
            case "GetLatestMeetings":
                return ok(obj("LastUserMeetings", latestMeetings(auth(b), i(b, "maxRecords", 5))));
            case "GetLatestNews":
                return ok(obj("LastNews", latestNews(auth(b), i(b, "maxRecords", 5))));
            case "GetLogos":
                auth(b);
                return ok(logos());
            case "GetDeletedData":
                u = auth(b);
                return ok(obj("DeletedData", d.deleted(u, ms(s(b, "LastSyncDate")), null)));
            case "GetPrincipalPictures":
                return ok(obj("ParticipantsPictures", pictures(auth(b), strs(a(b, "PPID")))));
            case "GetPendingInvites": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject v : d.all("Invites", "PID", pid(u))) {
                    JsonObject m = d.find("Meetings", "MID", s(v, "MID"));
                    if (!s(v, "_Answer").isEmpty() || m == null) continue;
                    JsonObject x = Data.pub(v);
                    x.addProperty("MeetingTitle", s(m, "Subject"));
                    x.addProperty("MeetingDescr", s(m, "Descr"));
                    x.addProperty("CompanyName", s(d.find("Companies", "CPID", s(m, "CPID")), "CompanyName"));
                    x.addProperty("Category", s(m, "CategoryName"));
                    x.addProperty("MeetingStatus", i(m, "Status", 0));
                    x.addProperty("MeetingDate", s(m, "StartDate"));
                    r.add(x);
                }
                return ok(obj("PendingInvites", r));
            }
            case "GetUserSurveys": {
                u = auth(b);
                JsonArray r = new JsonArray();
                long from = ms(s(b, "startDate")), to = ms(s(b, "endDate"));
                for (JsonObject v : d.all("Surveys", "PID", pid(u))) {
                    long due = ms(s(v, "DueDate"));
                    if (from != Long.MIN_VALUE && due < from || to != Long.MIN_VALUE && due > to) continue;
                    JsonObject x = Data.pub(v);
                    x.addProperty("CompanyName", s(d.find("Companies", "CPID", s(v, "CPID")), "CompanyName"));
                    x.addProperty("IsNewFeed", d.isNew(u, s(v, "SURHISTID")));
                    r.add(x);
                }
                return ok(obj("Surveys", r));
            }
            case "MarkAsRead":
                u = auth(b);
                for (JsonObject f : objs(a(b, "feedList"))) { for (String id : strs(a(f, "ObjectList"))) read(u, id); read(u, s(f, "MPID")); read(u, s(f, "MID")); }
                return ok();
            case "ArchiveMarkAsRead":
                u = auth(b);
                for (String id : strs(a(b, "feedList"))) read(u, id);
                return ok();
            case "InsertDocumentStatistics":
                u = auth(b);
                for (JsonObject st : objs(a(b, "AttachmentStats"))) {
                    st.addProperty("PID", pid(u));
                    st.addProperty("Received", now());
                    d.col("Statistics").add(st);
                    read(u, s(st, "ATID"));
                }
                d.dirty = true;
                return ok();

            // meetings
            case "GetMeetingsDetail": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (String mid : strs(a(b, "MID"))) { r.add(d.meeting(u, meetingOf(u, mid), b(b, "returnNoteContent"))); }
                JsonObject data = obj("Meetings", r);
                if (b(b, "returnDeletedItems") && r.size() == 1) data.add("DeletedData", d.deleted(u, Long.MIN_VALUE, s(r.get(0).getAsJsonObject(), "MID")));
                return ok(data);
            }
            case "GetMeetingByMID": {
                u = auth(b);
                JsonObject m = meetingOf(u, need(b, "MID"));
                return ok(obj("Meeting", d.meeting(u, m, true), "DeletedData", d.deleted(u, ms(s(b, "LastSyncDate")), s(m, "MID"))));
            }
            case "SetMeetingStatus": {
                u = auth(b);
                JsonObject m = meetingOf(u, need(b, "meetingID"));
                if (!b(Data.part(m, pid(u)), "Admin") && !d.can(u, s(m, "CPID"), "CanChangeMeetingStatus")) throw fail(DENIED, "Not allowed to change the meeting status");
                int st = i(b, "statusCode", -1);
                String t = now();
                if (st == -1) m.addProperty("PresenceCollect", b(b, "PresenceCollect"));
                else {
                    m.addProperty("Status", st);
                    if (st == 30) m.addProperty("OpeningDate", t);
                    if (st == 40) m.addProperty("ClosingDate", t);
                }
                d.touch(s(m, "MID"));
                return ok(obj("STATUS", "OK", "SERVER_TIME", t));
            }
            case "GetMeetingPresenceModes": {
                auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject p : objs(a(S(), "PresenceModes"))) if (s(p, "CatID").isEmpty() || eq(s(p, "CatID"), s(b, "CATID"))) r.add(p);
                return ok(obj("PresenceModes", r));
            }
            case "InsertPresence": {
                u = auth(b);
                JsonObject m = meetingOf(u, need(b, "meetingID")), p = Data.part(m, pid(u));
                String mode = s(b, "PresenceModeID");
                p.addProperty("Presence", !mode.isEmpty());
                p.addProperty("PresenceValue", mode.isEmpty() ? 0 : 1);
                p.addProperty("PresenceModeId", mode);
                p.addProperty("PresenceNote", s(b, "PresenceModeComment"));
                d.touch(s(m, "MID"));
                return ok();
            }
            case "PollVote": {
                u = auth(b);
                JsonObject q = d.find("Polls", "PollID", need(b, "PollID"));
                if (q == null) throw fail(NOT_FOUND, "Poll not found");
                JsonObject m = meetingOf(u, s(q, "MID"));
                List<String> votes = strs(a(b, "Votes"));
                int min = i(q, "MultipleItemMinNum", 0), max = i(q, "MultipleItemMaxNum", 0);
                boolean valid = i(q, "Status", 0) == 2 && i(m, "Status", 0) != 40 && !votes.isEmpty()
                        && (b(q, "CheckBox") ? (min <= 0 || votes.size() >= min) && (max <= 0 || votes.size() <= max) : votes.size() == 1);
                for (String v : votes) valid &= objs(a(q, "DetailList")).stream().anyMatch(x -> eq(s(x, "PDID"), v));
                JsonArray all = a(q, "_Votes"), keep = new JsonArray();
                for (JsonObject v : objs(all)) if (!eq(s(v, "PID"), pid(u))) keep.add(v);
                if (i(q, "PollType", 0) == 2 && keep.size() != all.size()) valid = false; // one vote only
                if (valid) {
                    for (String v : votes) keep.add(obj("PID", pid(u), "PDID", v.toUpperCase(), "Date", now()));
                    q.add("_Votes", keep);
                    d.touch(s(m, "MID"));
                }
                return ok(obj("result", valid));
            }
            case "GetReportMeeting": {
                u = auth(b);
                return ok(obj("ReportB64Data", Data.b64(Data.pdf(report(u, meetingOf(u, need(b, "MID")), s(b, "MPID"))))));
            }
            case "MeetingMinuteList": {
                u = auth(b);
                long from = ms(s(b, "FromDate")), to = ms(s(b, "ToDate"));
                List<String> cps = strs(a(b, "CompanyList"));
                JsonArray r = new JsonArray();
                for (JsonObject m : d.all("Meetings", null, null)) {
                    long st = ms(s(m, "StartDate"));
                    if (!d.seesMeeting(u, m) || s(m, "DraftATID").isEmpty() && s(m, "FinalATID").isEmpty() || from != Long.MIN_VALUE && st < from
                            || to != Long.MIN_VALUE && st > to + 86399999 || !cps.isEmpty() && !has(Data.arrOf(cps), s(m, "CPID"))
                            || !like(s(m, "Subject") + " " + s(m, "Descr"), s(b, "SearchText"))) continue;
                    r.add(obj("MID", s(m, "MID"), "CPID", s(m, "CPID"), "CatID", s(m, "CatID"), "Company", s(d.find("Companies", "CPID", s(m, "CPID")), "CompanyName"),
                            "Category", s(m, "CategoryName"), "MeetingSubject", s(m, "Subject"), "MeetingDescr", s(m, "Descr"), "DraftATID", s(m, "DraftATID"),
                            "FinalATID", s(m, "FinalATID"), "MeetingOpeningDate", s(m, "OpeningDate"), "MeetingClosingDate", s(m, "ClosingDate"),
                            "IsNewFeed", d.isNew(u, s(m, "FinalATID").isEmpty() ? s(m, "DraftATID") : s(m, "FinalATID"))));
                }
                return ok(obj("MinuteList", r));
            }
            case "AcceptInvite":
            case "MaybeInvite":
            case "RefuseInvite": {
                u = auth(b);
                JsonObject v = d.find("Invites", "InviteId", need(b, "InviteId"));
                if (v == null || !eq(s(v, "PID"), pid(u))) throw fail(NOT_FOUND, "Invite not found");
                v.addProperty("_Answer", cmd);
                v.addProperty("_AnsweredOn", now());
                JsonObject m = d.find("Meetings", "MID", s(v, "MID"));
                if (m != null) {
                    JsonObject p = Data.part(m, pid(u));
                    if (p == null) { if (!m.has("_Participants")) m.add("_Participants", new JsonArray()); m.getAsJsonArray("_Participants").add(p = obj("PID", pid(u))); }
                    p.addProperty("InviteStatus", cmd.startsWith("Accept") ? 2 : cmd.startsWith("Maybe") ? 1 : 3); // as the app reads them: 2 confirmed, 3 refused, else pending
                    d.touch(s(m, "MID"));
                }
                d.dirty = true;
                return ok();
            }
            case "RecordAudio": {
                u = auth(b);
                JsonObject m = meetingOf(u, need(b, "MID"));
                String mid = s(m, "MID"), srid = need(b, "SRID");
                if (!b(m, "SpeechToTextEnabled") || !b(flags(), "SpeechToTextEnabled")) throw fail(710, "Recording is not enabled for this meeting");
                JsonObject cur = recording.get(mid);
                if (cur != null && !eq(s(cur, "PID"), pid(u))) throw fail(702, "Another user is recording this meeting");
                if (cur != null && !eq(s(cur, "SRID"), srid) && !b(b, "IsRetry")) throw fail(701, "Already recording this meeting");
                JsonObject rec = d.find("Recordings", "SRID", srid);
                if (rec == null) d.col("Recordings").add(rec = obj("SRID", srid.toUpperCase(), "MID", mid, "PID", pid(u), "Started", now(), "Chunks", 0));
                if (b(b, "DeleteAudio")) {
                    d.remove("Recordings", rec);
                    recording.remove(mid);
                } else {
                    byte[] pcm = Data.unb64(s(b, "AudioBase64"));
                    try {
                        if (s(rec, "_File").isEmpty()) rec.addProperty("_File", d.write("audio-" + srid + ".pcm", new byte[0]));
                        Files.write(d.path(s(rec, "_File")), pcm, StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                    rec.addProperty("Chunks", i(rec, "Chunks", 0) + 1);
                    if (b(b, "IsLast")) { recording.remove(mid); rec.addProperty("Ended", now()); }
                    else recording.put(mid, obj("SRID", srid, "PID", pid(u)));
                }
                d.dirty = true;
                return ok(obj("result", true, "PacketId", s(b, "PacketId")));
            }
            case "AddAudioToMeetingPoint": {
                u = auth(b);
                JsonObject m = meetingOf(u, need(b, "MID")), rec = d.find("Recordings", "SRID", need(b, "SRID")), p = d.find("MeetingPoints", "MPID", need(b, "MPID"));
                if (rec == null || p == null || !eq(s(p, "MID"), s(m, "MID"))) throw fail(NOT_FOUND, "Recording or agenda item not found");
                rec.addProperty("MPID", s(p, "MPID"));
                d.touch(s(m, "MID"));
                return ok(obj("result", true));
            }

            // documents
            case "GetAttachmentByATID": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "ATID")), r;
                if (!has(a(d.att(u, a), "Capabilities"), "CanView") && i(d.find("Meetings", "MID", s(a, "MeetingID")), "Status", 0) != 10)
                    throw fail(NO_FILE_ACCESS, "No right to view this attachment");
                String hatid = s(b, "HATID"), ext;
                byte[] bytes;
                if (!hatid.isEmpty()) {
                    JsonObject v = d.find("Revisions", "HATID", hatid);
                    if (v == null || !eq(s(v, "PID"), pid(u))) throw fail(41, "Version not found");
                    r = Data.pub(v);
                    bytes = d.read(s(v, "_File"));
                    ext = "pdf";
                } else {
                    r = d.att(u, a);
                    bytes = d.read(s(a, "_File"));
                    ext = s(a, "Extension").toLowerCase();
                }
                if (bytes == null) throw fail(NO_CONTENT, "File content not available");
                if (b(b, "ConvertInPDF") && !ext.matches("pdf|png|jpe?g|gif|bmp|tiff?")) {
                    List<String> lines = new ArrayList<>();
                    if (ext.matches("txt|csv|log|md|xml|json|html?")) lines.addAll(List.of(new String(bytes, StandardCharsets.UTF_8).split("\r?\n")));
                    else lines.addAll(List.of(s(a, "Name") + "." + ext, "", "This " + ext + " file (" + bytes.length + " bytes) has no text the server can convert."));
                    bytes = Data.pdf(lines);
                }
                if (!s(b, "returnB64Content").matches("false|0")) r.addProperty("B64Content", Data.b64(bytes));
                read(u, s(a, "ATID"));
                return ok(obj("Attachment", r));
            }
            case "GetArchive": {
                u = auth(b);
                JsonObject f = d.find("Folders", "FID", need(b, "FID"));
                if (f == null) throw fail(NOT_FOUND, "Folder not found");
                if (!d.seesFolder(u, f)) throw fail(NO_FILE_ACCESS, "No access to this folder");
                read(u, s(f, "FID"));
                // Every folder listed comes with its content: the app replaces a stored folder's sub-folders and documents with the answer's.
                return ok(obj("FID", s(f, "FID"), "AttachmentFolders", arr(d.folder(u, f, 99, b(b, "Media")))));
            }
            case "GetFavouriteAttachments": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (String id : strs(a(u, "_Favourites"))) { JsonObject x = d.find("Attachments", "ATID", id); if (d.seesAtt(u, x)) r.add(d.att(u, x)); }
                return ok(obj("FavouriteAttachments", r));
            }
            case "InsertAttachmentFavourites": {
                u = auth(b);
                JsonArray fav = a(u, "_Favourites"), r = new JsonArray();
                List<String> ids = strs(fav);
                for (JsonObject f : objs(a(b, "Favourites"))) {
                    ids.removeIf(x -> eq(x, s(f, "ATID")));
                    if (b(f, "IsFavourite")) ids.add(s(f, "ATID").toUpperCase());
                }
                ids.forEach(r::add);
                u.add("_Favourites", r);
                d.dirty = true;
                return ok();
            }
            case "GetPersonalVersionAttachments": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject a : d.all("Attachments", null, null)) {
                    if (!d.seesAtt(u, a) || d.all("Revisions", "ATID", s(a, "ATID")).stream().noneMatch(v -> eq(s(v, "PID"), pid(u)))) continue;
                    if (!s(b, "MID").isEmpty() && !eq(s(a, "MeetingID"), s(b, "MID")) || !s(b, "CPID").isEmpty() && !eq(s(a, "CPID"), s(b, "CPID"))
                            || !s(b, "ATID").isEmpty() && !eq(s(a, "ATID"), s(b, "ATID")) && !eq(s(a, "MeetingID"), s(b, "ATID"))) continue;
                    JsonObject x = d.att(u, a);
                    JsonArray vs = new JsonArray();
                    for (JsonObject v : d.all("Revisions", "ATID", s(a, "ATID"))) if (eq(s(v, "PID"), pid(u))) vs.add(Data.pub(v));
                    x.add("Revisions", vs);
                    r.add(x);
                }
                return ok(obj("AttachmentList", r));
            }
            case "GetAttachmentRevisions": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "ATID"));
                JsonArray r = new JsonArray();
                for (JsonObject v : d.all("Revisions", "ATID", s(a, "ATID"))) if (eq(s(v, "PID"), pid(u))) r.add(Data.pub(v));
                return ok(obj("Revisions", r));
            }
            case "InsertAttachmentRevision": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "OriginalATID")), v = d.find("Revisions", "HATID", s(b, "RevisionATID"));
                if (v != null && !eq(s(v, "PID"), pid(u))) v = null;
                if (i(b, "Status", 1) == 0) {
                    if (v != null) { d.remove("Revisions", v); drop(s(v, "_File")); }
                    d.touch(s(a, "MeetingID"));
                    return ok(obj("ATID", s(a, "ATID"), "HATID", s(b, "RevisionATID"), "Status", 0));
                }
                byte[] bytes = Data.unb64(need(b, "B64Content"));
                String t = now();
                if (v == null) {
                    // the new revision keeps the id the app sent: the app finds its version again by the answer's HATID
                    String id = s(b, "RevisionATID").isEmpty() ? UUID.randomUUID().toString().toUpperCase() : s(b, "RevisionATID").toUpperCase();
                    d.col("Revisions").add(v = obj("HATID", id, "ATID", s(a, "ATID"), "PID", pid(u), "CreatorID", pid(u), "Name", s(a, "Name"),
                            "OriginalFileName", s(a, "Name") + "." + s(a, "Extension"), "Description", "", "Status", 1, "HPersonalVersion", true,
                            "CreationDate", t, "HCreationDate", t));
                }
                v.addProperty("_File", d.write("rev-" + s(v, "HATID") + ".pdf", bytes));
                v.addProperty("ModifiedDate", t);
                d.touch(s(a, "MeetingID"));
                return ok(Data.pub(v));
            }
            case "UploadAttachment": {
                u = auth(b);
                if (flags().has("UploadActive") && !b(flags(), "UploadActive")) throw fail(DENIED, "Uploads are not enabled");
                String atid = need(b, "ATID").toUpperCase(), name = need(b, "fullName"), mid = s(b, "meetingID"), fid, cpid;
                byte[] bytes = Data.unb64(need(b, "B64Content"));
                if (!mid.isEmpty()) {
                    JsonObject m = meetingOf(u, mid), p = d.find("MeetingPoints", "MPID", s(b, "meetingPointID"));
                    if (!b(m, "ClientCanUploadAttachment") && !b(Data.part(m, pid(u)), "Admin") && !d.can(u, s(m, "CPID"), "CanUploadMeetingAttachments"))
                        throw fail(DENIED, "Uploads are not allowed in this meeting");
                    fid = folderFor(m, p != null && eq(s(p, "MID"), mid) ? p : null);
                    cpid = s(m, "CPID");
                    mid = s(m, "MID");
                } else {
                    JsonObject f = d.find("Folders", "FID", need(b, "FID"));
                    if (f == null) throw fail(NOT_FOUND, "Folder not found");
                    if (!d.seesFolder(u, f) || !d.can(u, s(f, "CPID"), "CanUploadDocuments")) throw fail(NO_FILE_ACCESS, "No right to upload to this folder");
                    fid = s(f, "FID");
                    cpid = s(f, "CPID");
                    mid = null;
                }
                JsonObject old = d.find("Attachments", "ATID", atid);
                if (old != null) {
                    if (!eq(s(old, "CreatorID"), pid(u))) throw fail(NO_FILE_ACCESS, "Attachment belongs to another user");
                    d.remove("Attachments", old);
                }
                int dot = name.lastIndexOf('.');
                String ext = dot < 0 ? "" : name.substring(dot + 1), t = now();
                d.col("Attachments").add(obj("ATID", atid, "FID", fid, "CPID", cpid, "MeetingID", mid,
                        "MeetingPointID", mid == null || s(b, "meetingPointID").isEmpty() ? null : s(b, "meetingPointID").toUpperCase(),
                        "Name", dot < 0 ? name : name.substring(0, dot), "Extension", ext, "Description", s(b, "description"),
                        "Status", i(b, "status", 1), "AttachmentType", 90, "CreatorID", pid(u), "CreationDate", t, "ModifiedDate", t,
                        "ValidityType", 3, "ServeOffline", true, "_File", d.write(atid + "." + ext, bytes)));
                d.touch(mid);
                return ok(obj("ATID", atid));
            }
            case "DeleteAttachment": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "ATID")), m = d.find("Meetings", "MID", s(a, "MeetingID"));
                if (!eq(s(a, "CreatorID"), pid(u)) && !b(Data.part(m, pid(u)), "Admin")) throw fail(NO_FILE_ACCESS, "Only its author may delete this attachment");
                d.remove("Attachments", a);
                drop(s(a, "_File"));
                d.tomb("DeletedAttachments", obj("ATID", s(a, "ATID"), "FID", s(a, "FID")), s(a, "CPID"), s(a, "MeetingID"), null);
                d.touch(s(a, "MeetingID"));
                return ok(obj("result", 1));
            }
            case "GetPrincipalsVisibilityOnMID":
            case "GetPrincipalsVisibilityOnFID": {
                u = auth(b);
                List<JsonObject> who = new ArrayList<>();
                if (cmd.endsWith("MID")) for (JsonObject p : objs(a(meetingOf(u, need(b, "MID")), "_Participants"))) who.add(d.user(s(p, "PID")));
                else {
                    JsonObject f = d.find("Folders", "FID", need(b, "FID"));
                    if (!d.seesFolder(u, f)) throw fail(NO_FILE_ACCESS, "No access to this folder");
                    for (JsonObject x : d.all("Users", null, null)) if (d.caps(x, s(f, "CPID")) != null) who.add(x);
                }
                JsonArray r = new JsonArray();
                for (JsonObject x : who) {
                    if (x == null) continue;
                    JsonObject pic = d.picture(x);
                    r.add(obj("PID", pid(x), "FirstName", s(x, "FirstName"), "LastName", s(x, "LastName"), "PPID", s(x, "PPID"),
                            "PrincipalPicture", pic == null ? null : obj("B64Image", s(pic, "B64Image"))));
                }
                return ok(obj("Principals", r));
            }
            case "SearchText": {
                u = auth(b);
                String q = s(b, "searchedText");
                long from = ms(s(b, "fromDate")), to = ms(s(b, "toDate"));
                boolean desc = b(b, "searchinDescription"), tags = b(b, "searchInTags");
                JsonArray r = new JsonArray();
                for (JsonObject m : d.all("Meetings", null, null)) {
                    long st = ms(s(m, "StartDate"));
                    if (!d.seesMeeting(u, m) || from != Long.MIN_VALUE && st < from || to != Long.MIN_VALUE && st > to) continue;
                    if (b(b, "filterMeetings") && (like(s(m, "Subject"), q) || desc && like(s(m, "Descr"), q)))
                        r.add(searchHit(u, 0, s(m, "MID"), s(m, "Subject"), "", m, null));
                    String min = s(m, "FinalATID").isEmpty() ? s(m, "DraftATID") : s(m, "FinalATID");
                    JsonObject ma = d.find("Attachments", "ATID", min);
                    if (b(b, "filterMinutes") && d.seesAtt(u, ma) && (like(s(m, "Subject"), q) || like(s(ma, "Name"), q)))
                        r.add(searchHit(u, 2, min, s(ma, "Name"), s(ma, "Extension"), m, ma));
                }
                for (JsonObject a : d.all("Attachments", null, null)) {
                    JsonObject m = d.find("Meetings", "MID", s(a, "MeetingID"));
                    long t = ms(s(a, "ModifiedDate"));
                    if (!d.seesAtt(u, a) || !b(b, m == null ? "filterDocuments" : "filterMeetingsAttachments")
                            || from != Long.MIN_VALUE && t < from || to != Long.MIN_VALUE && t > to) continue;
                    boolean tagHit = tags && strs(a(a, "Tags")).stream().anyMatch(x -> like(x, q));
                    if (like(s(a, "Name"), q) || desc && like(s(a, "Description"), q) || tagHit)
                        r.add(searchHit(u, m == null ? 3 : 1, s(a, "ATID"), s(a, "Name"), s(a, "Extension"), m, a));
                }
                return ok(obj("SearchResults", r));
            }
            case "InsertMediaStatistics":
                u = auth(b);
                d.col("MediaStatistics").add(obj("PID", pid(u), "ATID", s(b, "ATID"), "HATID", s(b, "HATID"), "Ranges", a(b, "Ranges"), "Received", now()));
                d.dirty = true;
                return ok();

            // notes
            case "InsertUpdateMeetingNotes":
                u = auth(b);
                for (JsonObject n : objs(a(b, "Notes"))) {
                    String id = s(n, "NOTEID").toUpperCase(), mid = s(n, "MID");
                    if (id.isEmpty()) continue;
                    JsonObject old = d.find("Notes", "NOTEID", id);
                    if (old != null && !eq(s(old, "PID"), pid(u))) throw fail(DENIED, "Note belongs to another user");
                    if (!mid.isEmpty()) meetingOf(u, mid);
                    if (old != null) d.remove("Notes", old);
                    if (i(n, "Status", 1) == 0) d.tomb("DeletedNotes", obj("NOTEID", id), "", mid, pid(u));
                    else {
                        JsonObject x = n.deepCopy();
                        x.addProperty("NOTEID", id);
                        x.addProperty("PID", pid(u));
                        if (old != null) x.addProperty("CreationDate", s(old, "CreationDate"));
                        x.addProperty("ModifiedDate", now());
                        d.col("Notes").add(x);
                    }
                    d.touch(mid);
                }
                return ok();
            case "GetPersonalNotes": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject n : d.all("Notes", s(b, "ATID").isEmpty() ? "MID" : "ATID", s(b, "ATID").isEmpty() ? need(b, "MID") : s(b, "ATID")))
                    if (d.seesNote(u, n)) r.add(d.note(u, n, true));
                return ok(obj("PersonalNotes", r));
            }
            case "GetPersonalNoteByNoteID": {
                u = auth(b);
                JsonObject n = d.find("Notes", "NOTEID", need(b, "NOTEID"));
                if (n == null) throw fail(NOT_FOUND, "Note not found");
                if (!d.seesNote(u, n)) throw fail(DENIED, "Note of another user");
                read(u, s(n, "NOTEID"));
                return ok(obj("Note", d.note(u, n, true)));
            }

            // conversations, communications, profile, signatures
            case "GetConversations": {
                u = auth(b);
                String table = s(b, "TargetTableName"), key = s(b, "TargetTableKeyValue"), cid = s(b, "ConversationId");
                JsonArray types = a(b, "TargetConversationType"), r = new JsonArray();
                for (JsonObject c : d.all("Conversations", null, null)) {
                    if (!cid.isEmpty() && !eq(s(c, "Id"), cid) || !table.isEmpty() && !(eq(s(c, "TargetTableName"), table) && eq(s(c, "TargetTableKeyValue"), key))
                            || types.size() > 0 && !has(types, s(c, "Type")) || !seesConversation(u, c)) continue;
                    r.add(d.conversation(u, c, b(b, "FillMessages") || !cid.isEmpty()));
                    if (b(b, "FillMessages")) for (JsonObject m : objs(a(c, "Messages"))) read(u, s(m, "Id"));
                }
                return ok(obj("Conversations", r));
            }
            case "GetConversationsList": {
                u = auth(b);
                long from = ms(s(b, "FromDate")), to = ms(s(b, "ToDate"));
                JsonArray r = new JsonArray();
                for (JsonObject c : d.all("Conversations", null, null)) {
                    long t = ms(s(c, "LastUpdate").isEmpty() ? s(c, "CreatedOn") : s(c, "LastUpdate"));
                    JsonObject x = d.conversation(u, c, false);
                    if (!seesConversation(u, c) || from != Long.MIN_VALUE && t < from || to != Long.MIN_VALUE && t > to || !like(s(c, "Topic"), s(b, "Filter"))
                            || !s(b, "Company").isEmpty() && !eq(s(c, "CPID"), s(b, "Company")) || !has(a(b, "ConversationType"), s(c, "Type"))
                            || !has(a(b, "ConversationStatus"), String.valueOf(i(c, "State", 0))) || b(b, "OnlyNew") && i(x, "NotificationsCount", 0) == 0) continue;
                    r.add(x);
                }
                return ok(obj("Conversations", r));
            }
            case "InsertConversationMessage": {
                u = auth(b);
                String cid = need(b, "ConversationId").toUpperCase(), text = need(b, "Message"), t = now();
                JsonObject c = d.find("Conversations", "Id", cid);
                if (c == null) // topics are made on the device; the server learns one with its first message
                    d.col("Conversations").add(c = obj("Id", cid, "Type", 0, "State", 0, "Topic", text.length() > 60 ? text.substring(0, 60) : text,
                            "CreatedBy", pid(u), "CreatedOn", t, "Messages", new JsonArray()));
                else if (!seesConversation(u, c)) throw fail(DENIED, "No access to this conversation");
                String id = s(b, "MessageId").isEmpty() ? UUID.randomUUID().toString().toUpperCase() : s(b, "MessageId").toUpperCase();
                if (!c.has("Messages")) c.add("Messages", new JsonArray());
                if (objs(a(c, "Messages")).stream().noneMatch(m -> eq(s(m, "Id"), id))) {
                    boolean moderated = b(d.find("Companies", "CPID", s(c, "CPID")), "EnableDiscussionMessagesMod");
                    c.getAsJsonArray("Messages").add(obj("Id", id, "Message", text, "CreatedOn", t, "CreatedBy", pid(u),
                            "ReplyTo", s(b, "ReplyTo").isEmpty() ? null : s(b, "ReplyTo"), "Accepted", !moderated || d.can(u, s(c, "CPID"), "CanApproveDiscussionMessages")));
                    c.addProperty("UpdatedOn", t);
                    c.addProperty("UpdatedBy", pid(u));
                    c.addProperty("LastUpdate", t);
                    if (eq(s(c, "TargetTableName"), "Meeting")) d.touch(s(c, "TargetTableKeyValue"));
                    d.dirty = true;
                }
                return ok();
            }
            case "GetCommunications": {
                u = auth(b);
                long from = ms(s(b, "FromDate")), to = ms(s(b, "ToDate"));
                int cat = i(b, "Category", -1), size = i(b, "PageSize", 0), page = i(b, "PageNumber", 0);
                JsonArray services = a(b, "Services"), r = new JsonArray();
                List<JsonObject> xs = new ArrayList<>();
                for (JsonObject c : d.all("Communications", "PID", pid(u))) {
                    long t = ms(s(c, "CreationDate"));
                    if (from != Long.MIN_VALUE && t < from || to != Long.MIN_VALUE && t > to + 86399999 || cat >= 0 && i(c, "CommunicationType", 0) != cat
                            || services.size() > 0 && !has(services, s(c, "MessageType")) || !like(s(c, "TargetTitle") + " " + s(c, "MID_Subject"), s(b, "Filter"))) continue;
                    xs.add(c);
                }
                xs = sorted(xs, "CreationDate", 0);
                int start = size <= 0 ? 0 : Math.max(0, page - 1) * size;
                for (JsonObject c : xs.subList(Math.min(start, xs.size()), size <= 0 ? xs.size() : Math.min(xs.size(), start + size))) {
                    JsonObject x = Data.pub(c);
                    x.remove("messageBody");
                    x.remove("messageSubject");
                    x.addProperty("IsNewFeed", d.isNew(u, s(c, "ItemID")));
                    r.add(x);
                }
                return ok(obj("result", r));
            }
            case "GetCommunicationItemInfo": {
                u = auth(b);
                JsonObject c = d.find("Communications", "ItemID", need(b, "ItemId"));
                if (c == null || !eq(s(c, "PID"), pid(u))) throw fail(NOT_FOUND, "Communication not found");
                read(u, s(c, "ItemID"));
                return ok(obj("result", obj("messageBody", s(c, "messageBody"), "messageSubject", s(c, "messageSubject"))));
            }
            case "GetPrincipalDataByUsername": {
                u = auth(b);
                JsonObject p = o(u, "_Profile") == null ? new JsonObject() : o(u, "_Profile").deepCopy();
                for (String k : new String[] {"UserName", "FirstName", "LastName", "PID", "Email", "PEC", "Phone"}) p.addProperty(k, s(u, k));
                p.add("AllLanguages", a(S(), "Languages"));
                JsonObject pic = d.picture(u);
                if (pic != null) p.add("PrincipalPicture", pic);
                return ok(obj("Principal", p));
            }
            case "SetPrincipalDataByUsername": {
                u = auth(b);
                JsonObject p = o(u, "_Profile");
                if (p == null) u.add("_Profile", p = new JsonObject());
                if (p.has("ClientCanEditSecondaryData") && !b(p, "ClientCanEditSecondaryData")) throw fail(DENIED, "Profile data cannot be changed");
                for (String k : new String[] {"openDocLinkInAnotherWindow", "reuseSameWindowToOpenDocs", "cultureInfo", "countryCode", "timeZone",
                        "otherEmails", "otherPECs", "otherPhones"})
                    if (b.has(k)) p.add(Character.toUpperCase(k.charAt(0)) + k.substring(1), b.get(k));
                if (!s(b, "HomePageWidgetsPosition").isEmpty()) u.add("HomePageWidgetsPosition", JsonParser.parseString(s(b, "HomePageWidgetsPosition")));
                if (b(b, "pictureChanged") && !s(b, "b64Image").isEmpty()) {
                    String f = s(b, "fileName");
                    u.addProperty("_Picture", d.write("picture-" + pid(u) + f.substring(Math.max(0, f.lastIndexOf('.'))), Data.unb64(s(b, "b64Image"))));
                }
                d.dirty = true;
                return ok();
            }
            case "GetAttachmentsSignature": {
                // Signed true: every document I am to sign, signed or not (signature list); false: those still to sign (badge).
                u = auth(b);
                JsonArray r = new JsonArray();
                for (JsonObject a : d.all("Attachments", null, null))
                    if (b(a, "NeedSignature") && d.seesAtt(u, a) && objs(a(a, "_Signers")).stream().anyMatch(x -> eq(s(x, "PID"), pid(u)) && (b(b, "Signed") || !b(x, "Signed"))))
                        r.add(d.att(u, a));
                return ok(obj("Attachments", r));
            }
            case "GetAttachmentSignersDetail": {
                u = auth(b);
                JsonArray r = new JsonArray();
                for (String id : strs(a(b, "ATID"))) {
                    JsonObject a = attOf(u, id);
                    JsonArray det = new JsonArray();
                    for (JsonObject x : objs(a(a, "_Signers"))) {
                        JsonObject w = d.user(s(x, "PID")), y = x.deepCopy();
                        y.addProperty("Signed", b(x, "Signed"));
                        y.addProperty("FirstName", s(w, "FirstName"));
                        y.addProperty("LastName", s(w, "LastName"));
                        det.add(y);
                    }
                    r.add(obj("ATID", s(a, "ATID"), "Detail", det));
                }
                return ok(obj("res", r));
            }
            case "SignDocument": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "ATID")), me = null;
                for (JsonObject x : objs(a(a, "_Signers"))) if (eq(s(x, "PID"), pid(u))) me = x;
                if (!b(a, "NeedSignature") || me == null) throw fail(DENIED, "Nothing to sign for this user");
                if (b(flags(), "DIGITAL_SIGNATURE_OTP")) useCode(u, s(b, "OTP"), "otp");
                me.addProperty("Signed", true);
                me.addProperty("SignedDate", now());
                me.addProperty("SIID", UUID.randomUUID().toString().toUpperCase());
                a.addProperty("ModifiedDate", now());
                d.touch(s(a, "MeetingID"));
                return ok();
            }
            case "VerifySignature": {
                u = auth(b);
                JsonObject a = attOf(u, need(b, "ATID"));
                JsonArray det = new JsonArray();
                boolean all = true;
                for (JsonObject x : objs(a(a, "_Signers"))) {
                    JsonObject w = d.user(s(x, "PID"));
                    String who = s(w, "FirstName") + " " + s(w, "LastName");
                    all &= b(x, "Signed");
                    det.add(obj("Description", b(x, "Signed") ? "Signed by " + who + " on " + s(x, "SignedDate") : "Signature of " + who + " missing", "Type", b(x, "Signed") ? 1 : 2));
                }
                return ok(obj("verified", all && det.size() > 0, "details", det));
            }
            default:
                throw fail(MISSING, "Unknown command " + cmd);
        }
    }

    /** INIT of the share socket: [userName, hashedPwd, deviceId, deviceModel, pwd, accessToken] -> PID, or null. */
    String shareLogin(JsonArray p) {
        synchronized (d) {
            try {
                return pid(auth(obj("userName", ShareServer.s0(p, 0), "hashedPwd", ShareServer.s0(p, 1), "uuid", ShareServer.s0(p, 2),
                        "pwd", ShareServer.s0(p, 4), "token", ShareServer.s0(p, 5))));
            } catch (Fail f) {
                return null;
            } finally {
                d.save();
            }
        }
    }

    String meetingStatus(String mid) {
        synchronized (d) { return String.valueOf(i(d.find("Meetings", "MID", mid), "Status", 0)); }
    }

    /** Deletes a stored file that no attachment or version refers to any more. */
    void drop(String rel) {
        String all = d.col("Attachments").toString() + d.col("Revisions");
        try { if (!rel.isEmpty() && !all.contains("\"" + rel + "\"")) Files.deleteIfExists(d.path(rel)); } catch (IOException ignored) { }
    }

    boolean seesConversation(JsonObject u, JsonObject c) {
        String table = s(c, "TargetTableName");
        return table.isEmpty() ? eq(s(c, "CreatedBy"), pid(u)) || !s(c, "CPID").isEmpty() && d.caps(u, s(c, "CPID")) != null
                : d.seesTarget(u, table, s(c, "TargetTableKeyValue"));
    }

    // ---- web pages: survey viewer and the web portal the app opens in a WebView

    static Map<String, String> form(String text) {
        Map<String, String> r = new HashMap<>();
        for (String kv : text.split("&")) {
            int eqAt = kv.indexOf('=');
            if (eqAt > 0) r.put(kv.substring(0, eqAt), URLDecoder.decode(kv.substring(eqAt + 1), StandardCharsets.UTF_8));
        }
        return r;
    }

    static String esc(String v) { return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    String page(String cmd, String text) {
        Map<String, String> f = form(text);
        JsonObject u;
        try {
            String sid = f.getOrDefault("session", "");
            u = !sid.isEmpty() && sessions.containsKey(sid) ? d.user(sessions.get(sid))
                    : auth(obj("userName", f.get("userName"), "pwd", f.get("pwd"), "hashedPwd", f.get("hashedPwd"), "token", f.get("token"), "uuid", f.get("uuid")));
        } catch (Fail e) {
            return html("Access denied", "<p>" + esc(e.getMessage()) + "</p>");
        }
        if (cmd.equals("ExternalAuthenticatorMediator")) {
            StringBuilder l = new StringBuilder("<p>" + esc(s(u, "FirstName") + " " + s(u, "LastName")) + "</p><ul>");
            for (JsonObject m : d.all("Meetings", null, null))
                if (b(Data.part(m, pid(u)), "Admin")) l.append("<li>").append(esc(s(m, "Subject"))).append(" - ").append(shown(s(m, "StartDate"))).append(" - status ").append(i(m, "Status", 0)).append("</li>");
            return html("Meetings you manage", l + "</ul>");
        }
        JsonObject sv = d.find("Surveys", "SURHISTID", f.getOrDefault("SURHISTID", ""));
        if (sv == null || !eq(s(sv, "PID"), pid(u))) return html("Survey", "<p>Survey not found.</p>");
        List<JsonObject> qs = objs(a(sv, "_Questions"));
        if (cmd.equals("SurveyActivation")) {
            JsonObject ans = new JsonObject();
            for (int n = 0; n < qs.size(); n++) ans.addProperty(s(qs.get(n), "Q"), f.getOrDefault("q" + n, ""));
            sv.add("_Answers", ans);
            sv.addProperty("Status", 1);
            sv.addProperty("Step", 0);
            sv.addProperty("LastModify", now());
            d.dirty = true;
            return html(s(sv, "SurveyName"), "<p>Thank you, your answers were recorded.</p>");
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, pid(u));
        StringBuilder h = new StringBuilder("<form method=\"post\" action=\"SurveyActivation\"><input type=\"hidden\" name=\"session\" value=\"" + sid
                + "\"><input type=\"hidden\" name=\"SURHISTID\" value=\"" + esc(s(sv, "SURHISTID")) + "\">");
        for (int n = 0; n < qs.size(); n++) {
            h.append("<p>").append(esc(s(qs.get(n), "Q"))).append("</p>");
            for (String opt : strs(a(qs.get(n), "Options")))
                h.append("<label><input type=\"radio\" name=\"q").append(n).append("\" value=\"").append(esc(opt)).append("\"> ").append(esc(opt)).append("</label><br>");
        }
        return html(s(sv, "SurveyName"), h + "<p><button type=\"submit\">Send</button></p></form>");
    }
}
