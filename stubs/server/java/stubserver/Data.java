// Stands in for the app's backend server (its data side): loads the JSON data set, writes it back on
// change, and builds the objects the app reads (companies, folders, attachments, meetings...) as one
// user may see them. Keys starting with "_" are the server's own and never leave it.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Mutating methods only set the dirty flag, and save() writes when that flag is set: it writes a
 * ".tmp" sibling, moves it over the data file, and clears the flag only if both steps succeed, so
 * a failed write is retried on the next save. Visibility comes from the user's "_Companies" map,
 * whose company ids map to capability arrays: a meeting needs the user among its "_Participants"
 * and a capability entry for its company, and attachments, folders, notes and tombstones build on
 * those checks. The builders nest: meeting() calls point(), ownFolder() and att(), and folder()
 * calls itself, adding per-user flags such as IsNewFeed from the user's "_Read" list. Relative
 * date strings matched by REL become epoch milliseconds in ms() and ISO text in resolve().
 */
final class Data {
    static final String SALT = "WERBVEFORVQgQ0RBIEFwcGxpY2";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
    // Relative dates in the data set ("+3d 09:00", "-20d", "-1h") keep it current: resolved when read or sent.
    static final Pattern REL = Pattern.compile("([+-]\\d+)([dh])(?: (\\d\\d):(\\d\\d))?");
    static final String[] DELETED = {"DeletedCompanies", "DeletedAttachments", "DeletedFolders", "DeletedNotes",
            "DeletedMeetings", "DeletedMeetingPoints", "DeletedInfoNews"};

    final Path file, dir;
    final JsonObject root;
    boolean dirty;

    Data(Path file) throws IOException {
        this.file = file.toAbsolutePath();
        dir = this.file.getParent();
        root = JsonParser.parseString(new String(Files.readAllBytes(this.file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void save() {
        if (!dirty) return;
        try {
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root)
                    .getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException e) {
            System.err.println("stub server: cannot write " + file + ": " + e);
        }
    }

    // ---- JSON helpers

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean b(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : "true".equalsIgnoreCase(p.getAsString());
    }

    static int i(JsonObject o, String k, int d) {
        try { return o.get(k).getAsInt(); } catch (Exception e) { return d; }
    }

    static JsonArray a(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject o(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject r = new JsonObject();
        for (int n = 0; n < kv.length; n += 2) put(r, (String) kv[n], kv[n + 1]);
        return r;
    }

    static void put(JsonObject r, String k, Object v) {
        if (v == null) return;
        r.add(k, v instanceof JsonElement ? (JsonElement) v : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
    }

    static List<String> strs(JsonArray arr) {
        List<String> r = new ArrayList<>();
        for (JsonElement e : arr) if (e.isJsonPrimitive()) r.add(e.getAsString());
        return r;
    }

    static JsonArray arrOf(List<String> l) {
        JsonArray r = new JsonArray();
        l.forEach(r::add);
        return r;
    }

    static boolean has(JsonArray arr, String v) {
        for (String x : strs(arr)) if (x.equalsIgnoreCase(v)) return true;
        return false;
    }

    static boolean eq(String x, String y) {
        return x != null && x.equalsIgnoreCase(y);
    }

    static boolean like(String text, String q) {
        return q.isEmpty() || text.toLowerCase().contains(q.toLowerCase());
    }

    static List<JsonObject> objs(JsonArray arr) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : arr) if (e.isJsonObject()) r.add(e.getAsJsonObject());
        return r;
    }

    /** Copy without the server's own "_" keys. */
    static JsonObject pub(JsonObject x) {
        JsonObject r = new JsonObject();
        if (x != null) for (Map.Entry<String, JsonElement> e : x.entrySet())
            if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue().deepCopy());
        return r;
    }

    // ---- dates

    static String now() { return ISO.format(Instant.now()); }

    static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    /** Milliseconds of an ISO date (with or without time, 'T' or ' '), of a relative date, MIN_VALUE if none. */
    static long ms(String v) {
        if (v == null || v.isEmpty()) return Long.MIN_VALUE;
        Matcher m = REL.matcher(v);
        if (m.matches()) {
            long day = m.group(2).equals("h") ? 3600000L : 86400000L, t = System.currentTimeMillis() + Long.parseLong(m.group(1)) * day;
            t -= Math.floorMod(t, day); // whole days (hours) keep a date the same all day (hour) long
            return m.group(3) == null ? t : t + Integer.parseInt(m.group(3)) * 3600000L + Integer.parseInt(m.group(4)) * 60000L;
        }
        try {
            String x = v.trim().replace(' ', 'T');
            if (x.length() == 10) x += "T00:00:00";
            return LocalDateTime.parse(x.length() > 19 ? x.substring(0, 19) : x).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    static JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(resolve(x.getValue()));
        else if (e.isJsonArray()) { JsonArray arr = e.getAsJsonArray(); for (int n = 0; n < arr.size(); n++) arr.set(n, resolve(arr.get(n))); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && REL.matcher(e.getAsString()).matches()) return new JsonPrimitive(iso(ms(e.getAsString())));
        return e;
    }

    // ---- crypto, files, PDF

    /** The app's password hash: Base64(HMAC-SHA256(key UTF-16LE(PID + "_" + salt), UTF-16LE(password))). */
    static String hash(String pid, String pwd) {
        return Base64.getEncoder().encodeToString(hmac((pid + "_" + SALT).getBytes(StandardCharsets.UTF_16LE), pwd.getBytes(StandardCharsets.UTF_16LE)));
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Path path(String rel) { return rel.isEmpty() ? null : dir.resolve(rel); }

    byte[] read(String rel) {
        try { return rel.isEmpty() ? null : Files.readAllBytes(path(rel)); } catch (IOException e) { return null; }
    }

    String write(String name, byte[] bytes) {
        try {
            Path p = dir.resolve("files").resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
            Files.createDirectories(p.getParent());
            Files.write(p, bytes);
            return dir.relativize(p).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unb64(String v) { return Base64.getMimeDecoder().decode(v); }

    static String b64(byte[] v) { return Base64.getEncoder().encodeToString(v); }

    /** A plain text PDF (Helvetica, A4, 50 lines a page, long lines wrapped). */
    static byte[] pdf(List<String> text) {
        List<String> lines = new ArrayList<>(), objs = new ArrayList<>();
        for (String t : text) {
            String l = t.replaceAll("[^\\x20-\\xFF]", "?");
            do { lines.add(l.substring(0, Math.min(90, l.length()))); l = l.substring(Math.min(90, l.length())); } while (!l.isEmpty());
        }
        int pages = Math.max(1, (lines.size() + 49) / 50);
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder c = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String l : lines.subList(p * 50, Math.min(lines.size(), p * 50 + 50)))
                c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            c.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
            objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int n = 0; n < objs.size(); n++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(n + 1).append(" 0 obj\n").append(objs.get(n)).append("\nendobj\n");
        }
        int at = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n").append(xref)
                .append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- store

    JsonObject settings() {
        JsonObject s = o(root, "Settings");
        if (s == null) root.add("Settings", s = new JsonObject());
        return s;
    }

    JsonArray col(String n) {
        JsonArray r = a(root, n);
        if (!root.has(n)) root.add(n, r);
        return r;
    }

    JsonObject find(String col, String key, String id) {
        if (id == null || id.isEmpty()) return null;
        for (JsonObject x : objs(col(col))) if (eq(s(x, key), id)) return x;
        return null;
    }

    List<JsonObject> all(String col, String key, String val) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject x : objs(col(col))) if (key == null || eq(s(x, key), val)) r.add(x);
        return r;
    }

    void remove(String col, JsonObject x) { col(col).remove(x); dirty = true; }

    JsonObject user(String pidOrName) {
        JsonObject u = find("Users", "PID", pidOrName);
        return u != null ? u : find("Users", "UserName", pidOrName);
    }

    static String pid(JsonObject u) { return s(u, "PID"); }

    /** Marks a meeting changed, so the next sync sends it again. */
    void touch(String mid) {
        JsonObject m = find("Meetings", "MID", mid);
        if (m != null) m.addProperty("ModifiedDate", now());
        dirty = true;
    }

    void tomb(String kind, JsonObject item, String cpid, String mid, String pid) {
        col("Tombstones").add(obj("Kind", kind, "Date", now(), "CPID", cpid, "MID", mid, "PID", pid, "Item", item));
        dirty = true;
    }

    /** Sends a mail/SMS: kept as a communication of the user (and printed), returns it. */
    JsonObject mail(JsonObject u, int type, String subject, String body) {
        JsonObject c = obj("ItemID", java.util.UUID.randomUUID().toString().toUpperCase(), "PID", pid(u), "CreationDate", now(),
                "MessageType", 1, "Status", 1, "CommunicationType", type, "TargetPID", pid(u), "TargetTitle", subject,
                "TargetFullName", s(u, "FirstName") + " " + s(u, "LastName"), "TargetDestination", s(u, "Email"),
                "MID_Subject", "", "messageSubject", subject, "messageBody", body);
        col("Communications").add(c);
        dirty = true;
        System.out.println("stub server mail to " + s(u, "UserName") + " <" + s(u, "Email") + ">: " + subject + " | " + body);
        return c;
    }

    // ---- what a user may see

    JsonArray caps(JsonObject u, String cpid) {
        JsonObject m = o(u, "_Companies");
        if (m != null) for (Map.Entry<String, JsonElement> e : m.entrySet()) if (eq(e.getKey(), cpid)) return e.getValue().getAsJsonArray();
        return null;
    }

    boolean can(JsonObject u, String cpid, String cap) {
        JsonArray c = caps(u, cpid);
        return c != null && has(c, cap);
    }

    static JsonObject part(JsonObject m, String pid) {
        for (JsonObject p : objs(a(m, "_Participants"))) if (eq(s(p, "PID"), pid)) return p;
        return null;
    }

    boolean seesMeeting(JsonObject u, JsonObject m) {
        return m != null && part(m, pid(u)) != null && caps(u, s(m, "CPID")) != null;
    }

    boolean seesIn(JsonObject u, JsonObject x, String midKey) {
        String mid = s(x, midKey);
        return mid.isEmpty() ? caps(u, s(x, "CPID")) != null : seesMeeting(u, find("Meetings", "MID", mid));
    }

    boolean seesAtt(JsonObject u, JsonObject a) {
        return a != null && !(i(a, "Status", 1) == 2 && !eq(s(a, "CreatorID"), pid(u))) && seesIn(u, a, "MeetingID");
    }

    boolean seesFolder(JsonObject u, JsonObject f) { return f != null && seesIn(u, f, "MID"); }

    boolean seesNote(JsonObject u, JsonObject n) {
        return eq(s(n, "PID"), pid(u)) || b(n, "IsPublic") && seesMeeting(u, find("Meetings", "MID", s(n, "MID")));
    }

    boolean seesTarget(JsonObject u, String table, String key) {
        switch (table) {
            case "Company": return caps(u, key) != null;
            case "Meeting": return seesMeeting(u, find("Meetings", "MID", key));
            case "Attachment": return seesAtt(u, find("Attachments", "ATID", key));
            case "AttachmentFolder": return seesFolder(u, find("Folders", "FID", key));
            default: return false;
        }
    }

    boolean isNew(JsonObject u, String id) { return !has(a(u, "_Read"), id); }

    // ---- objects as the app reads them

    JsonObject person(JsonObject u) {
        JsonObject r = pub(u);
        r.remove("MasterCode");
        r.remove("HomePageWidgetsPosition");
        return r;
    }

    JsonObject picture(JsonObject u) {
        String f = s(u, "_Picture");
        byte[] img = read(f);
        if (img == null) return null;
        String ext = f.substring(f.lastIndexOf('.') + 1);
        return obj("PPID", s(u, "PPID"), "FileName", s(u, "UserName"), "Extension", ext, "ContentType", "image/" + ext,
                "B64Image", b64(img), "IsNewFeed", false);
    }

    JsonObject att(JsonObject u, JsonObject a) {
        JsonObject r = pub(a), c = user(s(a, "CreatorID"));
        String atid = s(a, "ATID");
        if (c != null) { r.addProperty("CreatorFirstName", s(c, "FirstName")); r.addProperty("CreatorLastName", s(c, "LastName")); }
        byte[] f = read(s(a, "_File"));
        r.addProperty("FileSize", f == null ? 0 : f.length);
        if (!r.has("Capabilities")) r.add("Capabilities", a(settings(), "AttachmentCapabilities").deepCopy());
        r.addProperty("IsFavourite", has(a(u, "_Favourites"), atid));
        r.addProperty("IsNewFeed", isNew(u, atid));
        for (JsonObject sg : objs(a(a, "_Signers"))) if (eq(s(sg, "PID"), pid(u))) r.addProperty("UserSign", b(sg, "Signed") ? 2 : 1);
        return r;
    }

    JsonObject folder(JsonObject u, JsonObject f, int depth, boolean media) {
        JsonObject r = pub(f);
        String fid = s(f, "FID");
        r.addProperty("IsNewFeed", isNew(u, fid));
        if (depth > 0) {
            JsonArray fs = new JsonArray(), as = new JsonArray();
            // a meeting's folder holds its points' folders (the app drops stored subfolders its answer leaves out)
            for (JsonObject c : all("Folders", "ParentFID", fid))
                if (eq(s(c, "MID"), s(f, "MID")) && (s(f, "MPID").isEmpty() || eq(s(c, "MPID"), s(f, "MPID"))) && (!media || b(c, "MediaDir")) && seesFolder(u, c))
                    fs.add(folder(u, c, depth - 1, media));
            for (JsonObject x : all("Attachments", "FID", fid)) if (seesAtt(u, x)) as.add(att(u, x));
            r.add("AttachmentFolders", fs);
            r.add("Attachments", as);
        }
        return r;
    }

    /** The folder of a meeting or point; one without attachments if the data set has none. */
    /** A meeting's (agenda item's) own folder: the app lists the files whose folder id is the MID (MPID). */
    JsonObject ownFolder(JsonObject u, String key, String id, JsonObject owner) {
        JsonObject f = null;
        for (JsonObject x : all("Folders", key, id)) if (key.equals("MPID") || s(x, "MPID").isEmpty()) f = x;
        return f != null ? folder(u, f, 99, false) : obj("FID", id, "CPID", s(owner, "CPID"),
                "MID", s(owner, "MID"), "MPID", s(owner, "MPID"), "Name", s(owner, key.equals("MID") ? "Subject" : "Title"),
                "FolderType", key.equals("MID") ? 4 : 5, "AttachmentFolders", new JsonArray(), "Attachments", new JsonArray());
    }

    JsonObject company(JsonObject u, JsonObject c) {
        JsonObject r = pub(c);
        String cpid = s(c, "CPID");
        r.add("CurUserCapabilities", obj("Capabilities", caps(u, cpid).deepCopy()));
        r.add("RootFIDCapabilities", caps(u, cpid).deepCopy());
        JsonObject root = find("Folders", "FID", s(c, "RootFID"));
        JsonArray fs = new JsonArray();
        if (root != null) fs.add(folder(u, root, 99, false));
        r.add("AttachmentFolders", fs);
        r.addProperty("HasNewFeeds", hasNew(u, root));
        return r;
    }

    boolean hasNew(JsonObject u, JsonObject f) {
        if (f == null) return false;
        for (JsonObject x : all("Attachments", "FID", s(f, "FID"))) if (seesAtt(u, x) && isNew(u, s(x, "ATID"))) return true;
        for (JsonObject c : all("Folders", "ParentFID", s(f, "FID"))) if (s(c, "MID").isEmpty() && hasNew(u, c)) return true;
        return false;
    }

    JsonObject note(JsonObject u, JsonObject n, boolean content) {
        JsonObject r = pub(n), w = user(s(n, "PID"));
        r.addProperty("FirstName", s(w, "FirstName"));
        r.addProperty("LastName", s(w, "LastName"));
        r.addProperty("CreatorName", s(w, "FirstName") + " " + s(w, "LastName"));
        r.addProperty("PPID", s(w, "PPID"));
        r.addProperty("IsNewFeed", !eq(s(n, "PID"), pid(u)) && isNew(u, s(n, "NOTEID")));
        if (r.has("ImageFiles") && !r.get("ImageFiles").isJsonPrimitive()) r.addProperty("ImageFiles", r.get("ImageFiles").toString());
        if (!content) { r.remove("AudioFile"); r.remove("ImageFiles"); }
        return r;
    }

    JsonObject poll(JsonObject u, JsonObject q) {
        JsonObject r = pub(q);
        List<JsonObject> votes = objs(a(q, "_Votes"));
        long voters = votes.stream().map(v -> s(v, "PID").toUpperCase()).distinct().count();
        JsonArray dl = new JsonArray(), vl = new JsonArray();
        for (JsonObject d : objs(a(q, "DetailList"))) {
            JsonObject x = d.deepCopy();
            long n = votes.stream().filter(v -> eq(s(v, "PDID"), s(d, "PDID"))).count();
            x.addProperty("Percentage", voters == 0 ? "0" : String.valueOf(Math.round(100.0 * n / voters)));
            dl.add(x);
        }
        for (JsonObject v : votes) vl.add(obj("PID", s(v, "PID"), "PDID", s(v, "PDID")));
        r.add("DetailList", dl);
        r.add("VoteList", vl);
        r.addProperty("IsNewFeed", isNew(u, s(q, "PollID")));
        return r;
    }

    JsonObject point(JsonObject u, JsonObject p, boolean content) {
        JsonObject r = pub(p);
        String mpid = s(p, "MPID");
        r.addProperty("IsNewFeed", isNew(u, mpid));
        r.add("AttachmentFolders", ownFolder(u, "MPID", mpid, p));
        JsonArray notes = new JsonArray(), polls = new JsonArray(), sp = new JsonArray();
        for (JsonObject n : all("Notes", "MPID", mpid)) if (seesNote(u, n)) notes.add(note(u, n, content));
        for (JsonObject q : all("Polls", "MPID", mpid)) polls.add(poll(u, q));
        for (JsonObject x : objs(a(p, "Speakers"))) {
            JsonObject who = user(s(x, "PID")), y = who == null ? new JsonObject() : person(who);
            for (Map.Entry<String, JsonElement> e : x.entrySet()) y.add(e.getKey(), e.getValue().deepCopy());
            y.addProperty("MPID", mpid);
            y.addProperty("MID", s(p, "MID"));
            if (!y.has("MPPID")) y.addProperty("MPPID", mpid + "-" + s(x, "PID"));
            sp.add(y);
        }
        r.add("Notes", notes);
        r.add("Polls", polls);
        r.add("Speakers", sp);
        return r;
    }

    JsonObject meeting(JsonObject u, JsonObject m, boolean content) {
        JsonObject r = pub(m), me = part(m, pid(u));
        String mid = s(m, "MID");
        r.addProperty("CompanyName", s(find("Companies", "CPID", s(m, "CPID")), "CompanyName"));
        r.addProperty("UserCanAdmin", b(me, "Admin"));
        r.addProperty("IsNewFeed", isNew(u, mid));
        JsonArray ps = new JsonArray(), pts = new JsonArray();
        for (JsonObject p : objs(a(m, "_Participants"))) {
            JsonObject who = user(s(p, "PID")), x = who == null ? new JsonObject() : person(who);
            for (Map.Entry<String, JsonElement> e : p.entrySet()) if (!e.getKey().equals("Admin")) x.add(e.getKey(), e.getValue().deepCopy());
            x.addProperty("MID", mid);
            x.addProperty("MPID", mid + "-" + s(p, "PID")); // the participation's own id (Meeting2Principal reads it as M2PID)
            ps.add(x);
        }
        List<JsonObject> points = all("MeetingPoints", "MID", mid);
        points.sort(Comparator.comparingInt(p -> i(p, "AbsoluteIndex", 0)));
        for (JsonObject p : points) pts.add(point(u, p, content));
        r.add("Partecipants", ps);
        r.add("MeetingPoints", pts);
        r.add("AttachmentFolders", ownFolder(u, "MID", mid, m));
        JsonObject draft = find("Attachments", "ATID", s(m, "DraftATID")), fin = find("Attachments", "ATID", s(m, "FinalATID"));
        if (seesAtt(u, draft)) r.add("DraftReport", att(u, draft));
        if (seesAtt(u, fin)) r.add("FinalReport", att(u, fin));
        return r;
    }

    JsonObject lastMeeting(JsonObject u, JsonObject m) {
        return obj("MID", s(m, "MID"), "CPID", s(m, "CPID"), "Subject", s(m, "Subject"), "Descr", s(m, "Descr"),
                "LocationyName", s(m, "Location"), "CategoryName", s(m, "CategoryName"),
                "CompanyName", s(find("Companies", "CPID", s(m, "CPID")), "CompanyName"),
                "Presence", b(part(m, pid(u)), "Presence"), "IsNewFeed", isNew(u, s(m, "MID")), "StartDate", s(m, "StartDate"));
    }

    JsonObject conversation(JsonObject u, JsonObject c, boolean fill) {
        JsonObject r = pub(c), by = user(s(c, "CreatedBy"));
        boolean approver = can(u, s(c, "CPID"), "CanApproveDiscussionMessages");
        r.addProperty("CreatedByFirstName", s(by, "FirstName"));
        r.addProperty("CreatedByLastName", s(by, "LastName"));
        JsonArray ms = new JsonArray();
        int n = 0, fresh = 0;
        for (JsonObject m : objs(a(c, "Messages"))) {
            if (!b(m, "Accepted") && !approver && !eq(s(m, "CreatedBy"), pid(u))) continue;
            JsonObject w = user(s(m, "CreatedBy")), x = pub(m);
            x.addProperty("ConversationId", s(c, "Id"));
            x.addProperty("FirstName", s(w, "FirstName"));
            x.addProperty("LastName", s(w, "LastName"));
            x.addProperty("PPID", s(w, "PPID"));
            x.addProperty("ViewOrder", ++n);
            if (isNew(u, s(m, "Id")) && !eq(s(m, "CreatedBy"), pid(u))) fresh++;
            ms.add(x);
        }
        r.remove("Messages");
        if (fill) r.add("Messages", ms);
        r.addProperty("MessagesCount", n);
        r.addProperty("NotificationsCount", fresh);
        return r;
    }

    JsonObject deleted(JsonObject u, long since, String mid) {
        JsonObject r = new JsonObject();
        for (String k : DELETED) r.add(k, new JsonArray());
        for (JsonObject t : objs(col("Tombstones"))) {
            if (ms(s(t, "Date")) < since || mid != null && !eq(s(t, "MID"), mid)) continue;
            if (!s(t, "PID").isEmpty() && !eq(s(t, "PID"), pid(u))
                    || !s(t, "CPID").isEmpty() && !s(t, "Kind").equals("DeletedCompanies") && caps(u, s(t, "CPID")) == null) continue;
            r.getAsJsonArray(s(t, "Kind")).add(o(t, "Item").deepCopy());
        }
        return r;
    }
}
