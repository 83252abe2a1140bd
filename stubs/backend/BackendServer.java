/*
 * Stand-in for the audiobook app's REST backend (the server behind ApiService, base path /book/api/)
 * and for the file host its book data points to (chapter audio, ebook, cover and avatar images).
 * The real backend is not available; this one keeps users, sessions (cookie "tk"), books, reviews,
 * book requests, bookmarks and listening records in memory and answers with the envelope the app
 * reads: {"status":{"code":0},"data":...}, or an HTTP error code with {"status":{"code":N,"message":...}}.
 * Credential fields (u, p, current_p, new_p, password) arrive RSA-encrypted (RSA/ECB/PKCS1Padding,
 * Base64) with the public key in the app's util/RsaEncryptor.kt; the matching private key is here only.
 * Google sign-in ("sign") takes the ID token's claims without checking its signature (no network here).
 * Password-recovery mail is not sent: the code is printed, appended to <dataDir>/outbox.log and
 * readable in-process with recoveryCode(email).
 * Seed data (genres, books with generated WAV chapters, PNG covers, an EPUB, users, reviews, ...) is
 * generated deterministically at start. JDK only.
 *
 * Run:   java stubs/backend/BackendServer.java <port> [dataDir]      (port 0 = any free port)
 * App:   SharedPreferences "com.sample.book2.prefs.app", key "host" = http://127.0.0.1:<port>/book/api/
 * Tests: int port = BackendServer.shared();   (or start(0) ... stop())
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class BackendServer {
    static final String PREFIX = "/book/api/";
    private static final String PRIVATE_KEY = ""
            + "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDbdvmLYd3Y1qxigKDrkF31ZdCommlkt/jjzmoW8AeijH8G5Xlz"
            + "XunDPDv8RAzpMuvSquJzvFXO4jxvZynlDeZuBv06u4VkUKi9MspAP8fOVRM2Bd39cgjohlzQFgZXJ+spGK2vKXNEBcP+WxuXA7+C"
            + "OcfgUPVBU6tjEQMuDI5WFZcvHRacVu5xVndf443vINiWHcR8NYx+dLk8u3xCc1o7tDkq4B2i+JDcr74WAOL7Anj93pIgrPDPgw2H"
            + "VnbX0/oUByOFkgDJj7Q5HMNptvQnE7IDixuWLIg3ya24jwKHqA6NxI52K/V5LPmKXeodynwzr/d7wKZRq+5xSlju70ITAgMBAAEC"
            + "ggEAN7bY/BsAxGMfSTRpZdP1Hm7WDW+B0QlpXH/S6/bMoWX0e443CmRuiNtaSR0HgA4m0wkByyrlR8ukVw3EE3u3Y3hPwiDH6OMX"
            + "K0zhDnWCpm1vnpfXttdDzrAJkOP+gRLHvtuegCjQM9UY4BJGC0zuycMcbGRxFsAEcvZnLcIPQmfpNaKlaMdRguPvJhD8RJPnqtKQ"
            + "7BE5VRWZnRUnLj4ryGUvm+Dj0x7SGVR1BENhUCkyzn2s4NScfcZ22z4Sdprc9UdQwFQus41+nfs4A07+HZpqsT5w2HinGiO3AGj5"
            + "/LsSJtnSngZVs0ZpXryyNbPThZPszMlGj3/yrSGXnVRw9QKBgQD7hHWi+vpwW6Mld5GXpiILsR59/h24qJJBGgagaOrtQD2lrBbn"
            + "tqwncdRq6JjiyNvXEiIPoyZ4coePJ9Sa+2i2Cj+8TuDLTlcYe1iyKdIxfYEMv3jNPhrY0e+7NqPXUsvgDrBVK+f1hgCF0URlWD0s"
            + "BCjRCGDnOVJ/gEiZsf1+5wKBgQDfYEai7k7NJ6xZXMoZGNrKi2U/mtdfiU4RJ99Ukck0S7rFXQEGCex8frCLPnLorx2byz9FFL2O"
            + "4EOr9CNtFIHMiJAgDACRB6mLuU5jZGwNFmV5ArifOBRmWgORF0elUlctyDidRtXHn9YZLx/EPJO36wip8bEbcXZtZNHxmcXZ9QKB"
            + "gDw0FZBgcOfKF4AVYcUh4A5aZAkWdXjI6NEqcKGe23TUpqzsR0NJh2WdqpG4gTfviiet0Hdbvw6fo3ERwKMkQIkqZN0nKEmhw9k5"
            + "VR64QfbUqropbrn5/qUdgzuVtZwJ1oEYIv8QFmK/o4pkb/GuMF5D1J1MWx2dq/CW/UnEv//LAoGAKtmxMzg77acarNnb+wyFjC1J"
            + "cvYlMrKIQ0o+0V5WFq4gWhQJSjtFHmy/OTb1nCVbrLNEo9/irTHgSXBAC4DPlYjs/PjQcwHhSGh33SE6iRguxxP6jrCXWTsTTBYH"
            + "LHOrPaEXGzSnde/3hkU/9skYHUP9GXy/2N/fNAUPMSWqirECgYEA9quZzhEbh9su9O0STIiy9RA3rvAu72gvlHDGhQrktqsU77QD"
            + "k0IjvWDdj8HcTKiqWFPaNSfFmit9rqu91/V+rfpdj8Jbsjpacr+4sm/fIaoe0pis/AjgEwwi1qGPu+S9I/NZTYxkVzeELn9lu6ZI"
            + "cIw2gJRs3jCxmO3uROTus3Q=";
    private static BackendServer current;

    // ---- static entry points ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : null;
        int bound = start(port, dir);
        System.out.println("BackendServer on http://127.0.0.1:" + bound + PREFIX + "  (files in " + current.files.getParentFile() + ")");
        System.out.println("App setting: SharedPreferences com.sample.book2.prefs.app, host = http://127.0.0.1:" + bound + PREFIX);
        System.out.println("Accounts: demo@example.com/demo1234, alice@example.com/password1, bob@example.com/password1");
    }

    /** Starts a server on 127.0.0.1 with files in a fresh temporary directory; returns the bound port. */
    public static int start(int port) throws IOException {
        return start(port, null);
    }

    public static synchronized int start(int port, File dataDir) throws IOException {
        stop();
        File dir = dataDir != null ? dataDir : Files.createTempDirectory("backend").toFile();
        BackendServer s = new BackendServer(dir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        s.http.start();
        current = s;
        return s.http.getAddress().getPort();
    }

    /**
     * The port of the running server, starting one on any free port if none runs. Tests share it:
     * the app reads its "host" setting once per process.
     */
    public static synchronized int shared() throws IOException {
        return current != null ? current.http.getAddress().getPort() : start(0);
    }

    public static synchronized void stop() {
        if (current != null) { current.http.stop(0); current = null; }
    }

    /** The last recovery code mailed to this address (the stand-in's outbox), or null. */
    public static String recoveryCode(String email) {
        BackendServer s = current;
        if (s == null) return null;
        synchronized (s) { return s.outbox.get(email.toLowerCase(Locale.ROOT)); }
    }

    /** Whether this FCM token was registered (POST fcm). */
    public static boolean hasDeviceToken(String token) {
        BackendServer s = current;
        if (s == null) return false;
        synchronized (s) { return s.deviceTokens.containsKey(token); }
    }

    // ---- state ----

    static class UserRec { String id, email, name, avatar, provider, hash, salt; boolean needInterest;
        List<String> interests = new ArrayList<>(); long listenedMs; LinkedHashMap<String, Long> listened = new LinkedHashMap<>(); }
    static class GenreRec { String id, name; }
    static class Chapter { long id; int index; String name, file, reader; int seconds; }
    static class BookRec { String id, title, author, description, ebook; List<String> genres; long updated; int views;
        List<Chapter> chapters = new ArrayList<>(); }
    static class ReviewRec { String id, bookId, userId, content; float rate; long created, updated; }
    static class Mark { String userId, bookId; long pos, idx, updated, lastListen = -1; }
    static class RequestRec { String id, title, description, userId; int state; long updated; Set<String> likes = new HashSet<>(); }
    static class CommentRec { String id, requestId, userId, content; long updated; }

    HttpServer http;
    final File files;
    final SecureRandom random = new SecureRandom();
    final PrivateKey privateKey;
    final Map<String, Integer> seq = new HashMap<>();
    final Map<String, UserRec> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();        // tk -> user id
    final Map<String, String> outbox = new HashMap<>();          // email -> last recovery code
    final Map<String, String> codes = new HashMap<>();           // recovery code -> user id
    final Map<String, String> resetTokens = new HashMap<>();     // reset token -> user id
    final List<GenreRec> genres = new ArrayList<>();
    final Map<String, BookRec> books = new LinkedHashMap<>();
    final List<ReviewRec> reviews = new ArrayList<>();
    final List<Mark> marks = new ArrayList<>();
    final Map<String, RequestRec> requests = new LinkedHashMap<>();
    final List<CommentRec> comments = new ArrayList<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final Map<String, String> deviceTokens = new LinkedHashMap<>(); // fcm token -> user id or ""

    BackendServer(File dir) throws IOException {
        files = new File(dir, "files");
        files.mkdirs();
        try {
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (Exception e) { throw new IOException(e); }
        seed();
    }

    static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    String id(String prefix) { return prefix + seq.merge(prefix, 1, Integer::sum); }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) { serveFile(ex, path.substring(7)); return; }
            if (!path.startsWith(PREFIX)) throw new ApiError(404, "Not found");
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object data;
            synchronized (this) { data = route(ex, ex.getRequestMethod(), path.substring(PREFIX.length()), raw); }
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("code", 0);
            send(ex, 200, envelope(status, data));
        } catch (ApiError e) {
            send(ex, e.code, envelope(err(e.code, e.getMessage()), null));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, envelope(err(500, "Server error: " + e), null));
        } finally {
            ex.close();
        }
    }

    static Map<String, Object> err(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    static String envelope(Map<String, Object> status, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("data", data);
        return Json.write(m);
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    void serveFile(HttpExchange ex, String name) throws IOException {
        File f = new File(files, URLDecoder.decode(name, "UTF-8"));
        if (name.contains("..") || name.contains("/") || !f.isFile()) { send(ex, 404, envelope(err(404, "No such file"), null)); return; }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("wav") ? "audio/wav" : ext.equals("epub") ? "application/epub+zip"
                : ext.equals("png") ? "image/png" : ext.startsWith("jp") ? "image/jpeg" : "application/octet-stream";
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
            else { from = Long.parseLong(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1])); }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return q;
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Matches "book/{}/reviews" against a path; the {} segments are added to vars. */
    static boolean match(String method, String path, String wantMethod, String pattern, List<String> vars) {
        if (!method.equals(wantMethod)) return false;
        String[] p = pattern.split("/"), s = path.split("/");
        if (p.length != s.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("{}")) found.add(dec(s[i]));
            else if (!p[i].equals(s[i])) return false;
        }
        vars.clear();
        vars.addAll(found);
        return true;
    }

    // ---- routes ----

    @SuppressWarnings("unchecked")
    Object route(HttpExchange ex, String m, String path, byte[] raw) throws Exception {
        List<String> v = new ArrayList<>();
        Map<String, String> q = query(ex);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + "/files/";
        boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
        Map<String, Object> body = raw.length == 0 || multipart ? new HashMap<>() : (Map<String, Object>) Json.parse(new String(raw, StandardCharsets.UTF_8));
        UserRec me = currentUser(ex);
        View w = new View(base, me);

        if (match(m, path, "POST", "user/login", v)) return login(ex, body, w);
        if (match(m, path, "POST", "user/signup", v)) return signup(body);
        if (match(m, path, "POST", "user/recover/email", v)) return recoverEmail(body);
        if (match(m, path, "POST", "user/recover/verify", v)) {
            String uid = codes.remove(str(body, "code", true));
            if (uid == null) throw new ApiError(400, "The code is wrong or has expired");
            String token = hex(24);
            resetTokens.put(token, uid);
            return token;
        }
        if (match(m, path, "POST", "user/recover/create", v)) {
            String uid = resetTokens.remove(str(body, "code", true));
            if (uid == null) throw new ApiError(400, "The reset request has expired, please start again");
            UserRec u = users.get(uid);
            setPassword(u, newPassword(cred(body.get("password"))));
            sessions.values().removeIf(uid::equals);
            return u.id;
        }
        if (match(m, path, "GET", "genres", v)) { List<Object> l = new ArrayList<>(); for (GenreRec g : genres) l.add(w.genre(g)); return l; }
        if (match(m, path, "GET", "homepage", v)) return home(w, intq(q, "limit", 9));
        if (match(m, path, "GET", "books", v)) return w.books(page(findBooks(q.get("genre"), q.get("query")), q));
        if (match(m, path, "GET", "book/{}", v)) return w.book(book(v.get(0)));
        if (match(m, path, "GET", "book/{}/related", v)) return w.books(page(related(book(v.get(0)), "true".equals(q.get("by-author"))), q));
        if (match(m, path, "POST", "book/{}/viewed", v)) { book(v.get(0)).views++; return "ok"; }
        if (match(m, path, "GET", "book/{}/reviews", v)) return w.reviews(page(reviewsOf(book(v.get(0)).id, false), q));
        if (match(m, path, "GET", "book/{}/reviews/teasing", v)) return w.reviews(page(reviewsOf(book(v.get(0)).id, true), q));
        if (match(m, path, "GET", "book/{}/review/me", v)) {
            String bid = book(v.get(0)).id;
            for (ReviewRec r : reviews) if (me != null && r.userId.equals(me.id) && r.bookId.equals(bid)) return w.review(r);
            // A signed-in caller without a review gets the "can_review" placeholder the app asks for
            // (ReviewViewHolder.bind hides the row on null for a signed-in user).
            if (me == null) return null;
            ReviewRec p = new ReviewRec();
            p.id = "can_review"; p.bookId = bid; p.userId = me.id; p.content = "";
            return w.review(p);
        }
        if (match(m, path, "GET", "user/profile/{}", v)) {
            UserRec u = users.get(v.get(0));
            if (u == null) throw new ApiError(404, "This user does not exist");
            return w.user(u);
        }
        if (match(m, path, "GET", "user/listened/{}", v)) {
            UserRec u = users.get(v.get(0));
            if (u == null) throw new ApiError(404, "This user does not exist");
            List<BookRec> l = new ArrayList<>();
            for (String bid : u.listened.keySet()) l.add(0, books.get(bid));
            return w.books(l);
        }
        if (match(m, path, "GET", "leaderboard/listener", v)) return leaderboard(w, 50);
        if (match(m, path, "GET", "request", v)) {
            int type = intq(q, "type", 0);
            List<RequestRec> l = new ArrayList<>();
            for (RequestRec r : requests.values()) if (type == 0 || r.state == type) l.add(r);
            l.sort((a, b) -> Long.compare(b.updated, a.updated));
            List<Object> out = new ArrayList<>();
            for (RequestRec r : page(l, q)) out.add(w.request(r));
            return out;
        }
        if (match(m, path, "GET", "request/{}", v)) return w.request(request(v.get(0)));
        if (match(m, path, "GET", "request/{}/comments", v)) {
            String rid = request(v.get(0)).id;
            List<CommentRec> l = new ArrayList<>();
            for (CommentRec c : comments) if (c.requestId.equals(rid)) l.add(0, c);
            List<Object> out = new ArrayList<>();
            for (CommentRec c : page(l, q)) out.add(w.comment(c));
            return out;
        }
        if (match(m, path, "PUT", "feedback", v)) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", id("f"));
            f.put("description", str(body, "description", true));
            f.put("type", num(body, "type", 0));
            f.put("book_id", body.get("book_id"));
            f.put("user_id", me == null ? null : me.id);
            f.put("device", ex.getRequestHeaders().getFirst("device"));
            feedback.add(f);
            return f.get("id");
        }
        if (match(m, path, "POST", "fcm", v)) {
            deviceTokens.put(str(body, "fcm_token", true), me == null ? "" : me.id);
            return "ok";
        }
        if (match(m, path, "DELETE", "user/logout", v)) {
            String tk = cookie(ex);
            if (tk != null) sessions.remove(tk);
            return "ok";
        }

        // Everything below needs a session.
        if (me == null) throw new ApiError(401, "Please log in first");
        if (match(m, path, "POST", "user/update/pass", v)) {
            if (!checkPassword(me, cred(body.get("current_p")))) throw new ApiError(400, "The current password is not correct");
            setPassword(me, newPassword(cred(body.get("new_p"))));
            return "ok";
        }
        if (match(m, path, "POST", "user/update/name", v)) {
            String n = str(body, "display_name", true).trim();
            if (n.isEmpty()) throw new ApiError(400, "Please enter a display name");
            me.name = n;
            return w.user(me);
        }
        if (match(m, path, "POST", "user/update/avatar", v)) {
            Object[] part = Multipart.firstFile(ex.getRequestHeaders().getFirst("Content-Type"), raw);
            if (part == null) throw new ApiError(400, "No image was uploaded");
            String fn = (String) part[0];
            String ext = fn.contains(".") ? fn.substring(fn.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "jpg";
            if (!ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
            me.avatar = "avatar-" + id(me.id + "-") + "." + ext;
            Files.write(new File(files, me.avatar).toPath(), (byte[]) part[1]);
            return w.user(me);
        }
        if (match(m, path, "POST", "user/interest", v)) {
            me.interests.clear();
            for (Object o : list(body, "genres")) for (GenreRec g : genres) if (g.name.equalsIgnoreCase(String.valueOf(o))) me.interests.add(g.name);
            me.needInterest = false;
            return "ok";
        }
        if (match(m, path, "GET", "user/bookmarks", v)) {
            List<Mark> l = new ArrayList<>();
            for (Mark k : marks) if (k.userId.equals(me.id)) l.add(k);
            l.sort((a, b) -> Long.compare(b.updated, a.updated));
            List<Object> out = new ArrayList<>();
            for (Mark k : page(l, q)) out.add(w.mark(k));
            return out;
        }
        if (match(m, path, "PUT", "book/{}/bookmark", v)) {
            track(me, book(v.get(0)), num(body, "current_pos", -1), num(body, "current_audio_index", -1),
                    num(body, "timestamp", System.currentTimeMillis()));
            return "ok";
        }
        if (match(m, path, "PUT", "book/{}/review", v)) {
            BookRec b = book(v.get(0));
            float rate = (float) dbl(body, "rate");
            if (rate < 1 || rate > 5) throw new ApiError(400, "Please choose a rating from 1 to 5 stars");
            return w.review(review(me, b, (String) body.get("id"), rate, str(body, "content", false)));
        }
        if (match(m, path, "DELETE", "book/{}/review/{}", v)) {
            ReviewRec r = null;
            for (ReviewRec x : reviews) if (x.id.equals(v.get(1)) && x.bookId.equals(v.get(0))) r = x;
            if (r == null) throw new ApiError(404, "This review does not exist");
            if (!r.userId.equals(me.id)) throw new ApiError(403, "You can only delete your own review");
            reviews.remove(r);
            return "ok";
        }
        if (match(m, path, "PUT", "request", v)) {
            String t = str(body, "title", true).trim();
            if (t.isEmpty()) throw new ApiError(400, "Please enter the book title");
            return addRequest(me, t, str(body, "description", false)).id;
        }
        if (match(m, path, "PUT", "request/{}/comment", v)) {
            String c = str(body, "content", true).trim();
            if (c.isEmpty()) throw new ApiError(400, "Please write a comment");
            return addComment(me, request(v.get(0)), c).id;
        }
        if (match(m, path, "POST", "request/{}/like", v)) { request(v.get(0)).likes.add(me.id); return "ok"; }
        if (match(m, path, "DELETE", "request/{}/like", v)) { request(v.get(0)).likes.remove(me.id); return "ok"; }
        if (match(m, path, "DELETE", "request/{}", v)) {
            RequestRec r = request(v.get(0));
            if (!r.userId.equals(me.id)) throw new ApiError(403, "You can only delete your own request");
            requests.remove(r.id);
            comments.removeIf(c -> c.requestId.equals(r.id));
            return "ok";
        }
        throw new ApiError(404, "Unknown endpoint " + m + " " + path);
    }

    // ---- users, sessions, credentials ----

    UserRec currentUser(HttpExchange ex) {
        String tk = cookie(ex);
        return tk == null ? null : users.get(sessions.get(tk));
    }

    static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String c : h.split(";")) {
                String t = c.trim();
                if (t.startsWith("tk=") && t.length() > 3) return t.substring(3);
            }
        return null;
    }

    Object login(HttpExchange ex, Map<String, Object> body, View w) {
        UserRec u;
        String sign = (String) body.get("sign");
        if (body.get("u") != null) {
            String email = cred(body.get("u")).trim().toLowerCase(Locale.ROOT);
            u = byEmail(email);
            if (u == null || !checkPassword(u, cred(body.get("p")))) throw new ApiError(401, "Wrong email or password");
        } else if (sign != null && !sign.isEmpty()) {
            Map<String, Object> claims = googleClaims(sign);
            String email = String.valueOf(claims.get("email")).toLowerCase(Locale.ROOT);
            u = byEmail(email);
            if (u == null) {
                u = addUser(email, claims.get("name") != null ? (String) claims.get("name") : email.split("@")[0], null, "google");
                u.needInterest = true;
            }
        } else throw new ApiError(400, "Please enter your email and password");
        String tk = hex(32);
        sessions.put(tk, u.id);
        ex.getResponseHeaders().add("Set-Cookie", "tk=" + tk + "; Path=/; HttpOnly; Max-Age=2592000");
        return new View(w.base, u).user(u);
    }

    /** Reads the claims of a Google ID token (a JWT). The signature is not checked: there is no network here. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> googleClaims(String token) {
        try {
            String[] parts = token.split("\\.");
            Map<String, Object> c = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (!String.valueOf(c.get("email")).contains("@")) throw new IllegalArgumentException("no email");
            return c;
        } catch (RuntimeException e) {
            throw new ApiError(401, "Google sign-in failed, please try again");
        }
    }

    Object signup(Map<String, Object> body) {
        String email = cred(body.get("u")).trim().toLowerCase(Locale.ROOT);
        String password = cred(body.get("p"));
        String name = str(body, "n", false).trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Please enter a valid email address");
        if (byEmail(email) != null) throw new ApiError(409, "An account with this email already exists");
        UserRec u = addUser(email, name.isEmpty() ? email.split("@")[0] : name, newPassword(password), (String) body.get("provider"));
        u.needInterest = true;
        return u.id;
    }

    Object recoverEmail(Map<String, Object> body) throws IOException {
        String email = str(body, "email", true).trim().toLowerCase(Locale.ROOT);
        UserRec u = byEmail(email);
        if (u == null) throw new ApiError(404, "No account uses this email");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.values().removeIf(u.id::equals);
        codes.put(code, u.id);
        outbox.put(email, code);
        String line = "to=" + email + " recovery code: " + code;
        System.out.println("[mail] " + line);
        Files.write(new File(files.getParentFile(), "outbox.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "We sent a code to " + email;
    }

    UserRec byEmail(String email) {
        for (UserRec u : users.values()) if (u.email.equals(email)) return u;
        return null;
    }

    UserRec addUser(String email, String name, String password, String provider) {
        UserRec u = new UserRec();
        u.id = id("u");
        u.email = email;
        u.name = name;
        u.provider = provider;
        if (password != null) setPassword(u, password);
        users.put(u.id, u);
        return u;
    }

    /** Decrypts an RSA-encrypted credential field. */
    String cred(Object value) {
        if (!(value instanceof String) || ((String) value).isEmpty()) throw new ApiError(400, "Please enter your email and password");
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(c.doFinal(Base64.getMimeDecoder().decode((String) value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiError(400, "Could not read the encrypted credentials");
        }
    }

    static String newPassword(String p) {
        if (p.length() < 6) throw new ApiError(400, "The password must have at least 6 characters");
        return p;
    }

    void setPassword(UserRec u, String password) {
        u.salt = hex(16);
        u.hash = pbkdf2(password, u.salt);
    }

    boolean checkPassword(UserRec u, String password) {
        return u.hash != null && java.security.MessageDigest.isEqual(u.hash.getBytes(StandardCharsets.UTF_8),
                pbkdf2(password, u.salt).getBytes(StandardCharsets.UTF_8));
    }

    static String pbkdf2(String password, String salt) {
        try {
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- catalogue, activity ----

    BookRec book(String id) {
        BookRec b = books.get(id);
        if (b == null) throw new ApiError(404, "This book does not exist");
        return b;
    }

    RequestRec request(String id) {
        RequestRec r = requests.get(id);
        if (r == null) throw new ApiError(404, "This request does not exist");
        return r;
    }

    List<BookRec> findBooks(String genre, String text) {
        List<BookRec> l = new ArrayList<>();
        for (BookRec b : books.values()) {
            boolean ok = true;
            if (genre != null && !genre.isEmpty()) {
                ok = false;
                for (GenreRec g : genres) if ((g.name.equalsIgnoreCase(genre) || g.id.equals(genre)) && b.genres.contains(g.name)) ok = true;
            }
            if (text != null && !text.trim().isEmpty()) {
                String t = text.trim().toLowerCase(Locale.ROOT);
                ok &= (b.title + "\n" + b.author + "\n" + b.description).toLowerCase(Locale.ROOT).contains(t);
            }
            if (ok) l.add(b);
        }
        l.sort((a, c) -> Long.compare(c.updated, a.updated));
        return l;
    }

    List<BookRec> related(BookRec b, boolean byAuthor) {
        List<BookRec> l = new ArrayList<>();
        for (BookRec o : books.values())
            if (o != b && (byAuthor ? o.author.equals(b.author) : overlap(o, b) > 0)) l.add(o);
        if (!byAuthor) l.sort((x, y) -> overlap(y, b) != overlap(x, b) ? overlap(y, b) - overlap(x, b) : y.views - x.views);
        return l;
    }

    static int overlap(BookRec a, BookRec b) {
        int n = 0;
        for (String g : a.genres) if (b.genres.contains(g)) n++;
        return n;
    }

    List<ReviewRec> reviewsOf(String bookId, boolean teasing) {
        List<ReviewRec> l = new ArrayList<>();
        for (ReviewRec r : reviews) if (r.bookId.equals(bookId)) l.add(r);
        l.sort((a, b) -> teasing && a.rate != b.rate ? Float.compare(b.rate, a.rate) : Long.compare(b.updated, a.updated));
        return l;
    }

    ReviewRec review(UserRec u, BookRec b, String reviewId, float rate, String content) {
        ReviewRec r = null;
        for (ReviewRec x : reviews) if (x.bookId.equals(b.id) && x.userId.equals(u.id)) r = x;
        if (reviewId != null && !reviewId.isEmpty() && (r == null || !r.id.equals(reviewId)))
            throw new ApiError(403, "You can only edit your own review");
        long now = System.currentTimeMillis();
        if (r == null) {
            r = new ReviewRec();
            r.id = id("rv");
            r.bookId = b.id;
            r.userId = u.id;
            r.created = now;
            reviews.add(r);
        }
        r.rate = rate;
        r.content = content;
        r.updated = now;
        return r;
    }

    /**
     * A bookmark / listening-position update. Updates older than the stored one are ignored. While
     * playing the app sends one every 10 s, so a gap of at most 30 s since the last one for this
     * book counts as listening time.
     */
    void track(UserRec u, BookRec b, long pos, long idx, long time) {
        Mark k = null;
        for (Mark x : marks) if (x.userId.equals(u.id) && x.bookId.equals(b.id)) k = x;
        if (k == null) { k = new Mark(); k.userId = u.id; k.bookId = b.id; k.updated = Long.MIN_VALUE; marks.add(k); }
        if (time < k.updated) return;
        k.pos = pos;
        k.idx = idx;
        k.updated = time;
        if (pos >= 0) {
            if (k.lastListen >= 0 && time - k.lastListen > 0 && time - k.lastListen <= 30000) u.listenedMs += time - k.lastListen;
            k.lastListen = time;
            u.listened.remove(b.id);
            u.listened.put(b.id, time);
        }
    }

    RequestRec addRequest(UserRec u, String title, String description) {
        RequestRec r = new RequestRec();
        r.id = id("r");
        r.title = title;
        r.description = description;
        r.userId = u.id;
        r.updated = System.currentTimeMillis();
        requests.put(r.id, r);
        return r;
    }

    CommentRec addComment(UserRec u, RequestRec r, String content) {
        CommentRec c = new CommentRec();
        c.id = id("c");
        c.requestId = r.id;
        c.userId = u.id;
        c.content = content;
        c.updated = System.currentTimeMillis();
        comments.add(c);
        r.updated = c.updated;
        return c;
    }

    List<Object> leaderboard(View w, int max) {
        List<UserRec> l = new ArrayList<>();
        for (UserRec u : users.values()) if (u.listenedMs > 0) l.add(u);
        l.sort((a, b) -> Long.compare(b.listenedMs, a.listenedMs));
        List<Object> out = new ArrayList<>();
        for (UserRec u : l.subList(0, Math.min(max, l.size()))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user", w.user(u));
            m.put("total_duration", u.listenedMs);
            m.put("book_listened", u.listened.size());
            m.put("position", out.size() + 1);
            out.add(m);
        }
        return out;
    }

    List<Object> home(View w, int limit) {
        List<Object> out = new ArrayList<>();
        List<BookRec> all = new ArrayList<>(books.values());
        BookRec qb = all.get((int) ((System.currentTimeMillis() / 86400000L) % all.size()));
        Map<String, Object> quote = new LinkedHashMap<>();
        quote.put("text", qb.description.split("(?<=\\.) ")[0]);
        quote.put("author", qb.author);
        quote.put("link", w.base + (qb.ebook != null ? qb.ebook : "cover-" + qb.id + ".png"));
        out.add(section("quote", "Quote of the day", 0, null, null, quote, null, null));
        List<Object> gl = new ArrayList<>();
        for (GenreRec g : genres) gl.add(w.genre(g));
        out.add(section("genres", "Genres", 1, null, gl, null, "more", null));
        List<Object> top = new ArrayList<>();
        for (Object o : leaderboard(w, 3)) top.add(((Map<?, ?>) o).get("user"));
        if (!top.isEmpty()) { Map<String, Object> s = section("listeners", "Top listeners", 400, null, null, null, null, null); s.put("users", top); out.add(s); }
        List<BookRec> viewed = new ArrayList<>(all);
        viewed.sort((a, b) -> b.views - a.views);
        out.add(section("most_viewed", "Most viewed", 300, w.books(viewed.subList(0, Math.min(limit, viewed.size()))), null, null, null, null));
        List<BookRec> fresh = findBooks(null, null);
        out.add(section("new", "New releases", 100, w.books(fresh.subList(0, Math.min(limit, fresh.size()))), null, null, null, null));
        for (GenreRec g : genres) {
            List<BookRec> l = findBooks(g.name, null);
            if (!l.isEmpty()) out.add(section("genre_" + g.id, g.name, 200, w.books(l.subList(0, Math.min(limit, l.size()))), null, null, "open_genre_detail", g.name));
        }
        return out;
    }

    static Map<String, Object> section(String id, String title, int type, Object books, Object genres, Object quote, String more, String value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item_id", id);
        m.put("title", title);
        m.put("view_type", type);
        m.put("books", books);
        m.put("genres", genres);
        m.put("quote", quote);
        m.put("action_more", more);
        m.put("value_more", value);
        return m;
    }

    static <T> List<T> page(List<T> l, Map<String, String> q) {
        int offset = Math.max(0, intq(q, "offset", 0)), limit = Math.max(0, Math.min(100, intq(q, "limit", 20)));
        return offset >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(offset, Math.min(l.size(), offset + limit)));
    }

    static int intq(Map<String, String> q, String k, int def) {
        try { return q.containsKey(k) ? Integer.parseInt(q.get(k)) : def; } catch (NumberFormatException e) { throw new ApiError(400, "Bad value for " + k); }
    }

    static String str(Map<String, Object> body, String k, boolean required) {
        Object o = body.get(k);
        if (o == null && required) throw new ApiError(400, "Missing " + k);
        return o == null ? "" : String.valueOf(o);
    }

    static long num(Map<String, Object> body, String k, long def) {
        Object o = body.get(k);
        return o instanceof Number ? ((Number) o).longValue() : def;
    }

    static double dbl(Map<String, Object> body, String k) {
        Object o = body.get(k);
        if (!(o instanceof Number)) throw new ApiError(400, "Missing " + k);
        return ((Number) o).doubleValue();
    }

    static List<?> list(Map<String, Object> body, String k) {
        Object o = body.get(k);
        if (!(o instanceof List)) throw new ApiError(400, "Missing " + k);
        return (List<?>) o;
    }

    /** Turns records into the JSON shapes of the app's models, for one caller. */
    class View {
        final String base;
        final UserRec me;
        View(String base, UserRec me) { this.base = base; this.me = me; }

        Map<String, Object> user(UserRec u) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", u.id);
            m.put("display_name", u.name);
            m.put("avatar", u.avatar == null ? null : base + u.avatar);
            m.put("username", u == me ? u.email : null);
            m.put("need_open_genre_interest", u == me && u.needInterest);
            return m;
        }

        Map<String, Object> genre(GenreRec g) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.id);
            m.put("name", g.name);
            m.put("image", base + "genre-" + g.id + ".png");
            return m;
        }

        List<Object> books(List<BookRec> l) {
            List<Object> out = new ArrayList<>();
            for (BookRec b : l) out.add(book(b));
            return out;
        }

        Map<String, Object> book(BookRec b) {
            Mark k = null;
            if (me != null) for (Mark x : marks) if (x.userId.equals(me.id) && x.bookId.equals(b.id)) k = x;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", b.id);
            m.put("title", b.title);
            m.put("author", b.author);
            m.put("image", base + "cover-" + b.id + ".png");
            m.put("description", b.description);
            m.put("bookmarked", k == null ? 0 : 1);
            m.put("listeningCurrentDuration", k == null ? -1 : k.pos);
            m.put("listeningAudioIndex", k == null ? -1 : k.idx);
            List<Object> audios = new ArrayList<>();
            int seconds = 0;
            for (Chapter c : b.chapters) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("id", c.id);
                a.put("index", c.index);
                a.put("bookId", b.id);
                a.put("name", c.name);
                a.put("audio", base + c.file);
                a.put("reader", c.reader);
                a.put("reader_id", "reader-" + c.reader.toLowerCase(Locale.ROOT).replace(' ', '-'));
                audios.add(a);
                seconds += c.seconds;
            }
            m.put("audios", audios);
            m.put("ebook", b.ebook == null ? null : base + b.ebook);
            m.put("ebookDownloads", new ArrayList<>());
            m.put("genres", b.genres);
            m.put("duration", seconds);
            m.put("updated", b.updated);
            List<ReviewRec> rs = reviewsOf(b.id, false);
            int[] stars = new int[6];
            double sum = 0;
            for (ReviewRec r : rs) { sum += r.rate; stars[Math.max(1, Math.min(5, Math.round(r.rate)))]++; }
            Map<String, Object> rating = new LinkedHashMap<>();
            rating.put("total", rs.size());
            rating.put("value", rs.isEmpty() ? 0.0 : Math.round(sum / rs.size() * 10) / 10.0);
            for (int i = 5; i >= 1; i--) rating.put("star_" + i, stars[i]);
            m.put("rating", rating);
            return m;
        }

        List<Object> reviews(List<ReviewRec> l) {
            List<Object> out = new ArrayList<>();
            for (ReviewRec r : l) out.add(review(r));
            return out;
        }

        Map<String, Object> review(ReviewRec r) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id);
            m.put("book_id", r.bookId);
            m.put("content", r.content);
            m.put("created", r.created);
            m.put("updated", r.updated);
            m.put("user", user(users.get(r.userId)));
            m.put("rate", r.rate);
            return m;
        }

        Map<String, Object> request(RequestRec r) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", r.id);
            m.put("title", r.title);
            m.put("description", r.description);
            m.put("state", r.state);
            m.put("like_count", r.likes.size());
            m.put("updated", r.updated);
            m.put("user", user(users.get(r.userId)));
            m.put("liked", me != null && r.likes.contains(me.id));
            return m;
        }

        Map<String, Object> comment(CommentRec c) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.id);
            m.put("content", c.content);
            m.put("user", user(users.get(c.userId)));
            m.put("updated", c.updated);
            return m;
        }

        Map<String, Object> mark(Mark k) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("book_id", k.bookId);
            m.put("current_pos", k.pos);
            m.put("current_audio_index", k.idx);
            m.put("updated", k.updated);
            return m;
        }
    }

    // ---- seed ----

    void seed() throws IOException {
        String[][] g = {{"Fiction", "4f6d7a"}, {"Mystery", "2e3440"}, {"Science Fiction", "3b6ea5"}, {"History", "a0522d"}, {"Poetry", "8e5b9a"}};
        for (String[] x : g) {
            GenreRec r = new GenreRec();
            r.id = id("g");
            r.name = x[0];
            genres.add(r);
            write("genre-" + r.id + ".png", Media.png(256, 256, Integer.parseInt(x[1], 16), false));
        }
        String[][] b = {
            {"The Lantern Keeper", "Mara Ellison", "Fiction,Mystery", "A keeper of an island lighthouse finds a logbook that predicts the storms. Each entry is written in her own hand."},
            {"Salt and Cinder", "Mara Ellison", "Fiction", "Two sisters inherit a failing bakery by the harbour. The town's oldest recipe hides a debt nobody remembers."},
            {"Orbit of Small Things", "Jonah Reyes", "Science Fiction", "A repair drone on a cargo station starts keeping a diary. Its owners are not pleased."},
            {"The Quiet Meridian", "Jonah Reyes", "Science Fiction,Mystery", "A navigator wakes early from cold sleep. The ship's clock says nobody else ever will."},
            {"Rivers of the Old Road", "Tomas Varga", "History", "How a trade road along three rivers shaped the towns that grew beside it. Told through ledgers, letters and songs."},
            {"Small Hours", "Ines Calloway", "Poetry,Fiction", "Short poems written between midnight and dawn. About kitchens, trains and the people still awake."},
        };
        long now = System.currentTimeMillis();
        for (int i = 0; i < b.length; i++) {
            BookRec r = new BookRec();
            r.id = id("b");
            r.title = b[i][0];
            r.author = b[i][1];
            r.genres = Arrays.asList(b[i][2].split(","));
            r.description = b[i][3];
            r.updated = now - (i + 1) * 86400000L;
            write("cover-" + r.id + ".png", Media.png(300, 450, 0x305070 + i * 0x1a2b13, true));
            int n = 2 + i % 2;
            for (int c = 0; c < n; c++) {
                Chapter ch = new Chapter();
                ch.index = c;
                ch.id = (i + 1) * 1000L + c;
                ch.name = "Chapter " + (c + 1);
                ch.reader = "Narrator " + (1 + (i + c) % 3);
                ch.seconds = 4 + (i + c) % 3;
                ch.file = r.id + "-ch" + String.format("%02d", c) + ".wav";
                write(ch.file, Media.wav(ch.seconds, 220 + 55 * i, c + 1));
                r.chapters.add(ch);
            }
            if (i % 3 == 0) {
                r.ebook = r.id + ".epub";
                write(r.ebook, Media.epub(r.id, r.title, r.author, r.description, n));
            }
            books.put(r.id, r);
        }
        UserRec demo = addUser("demo@example.com", "Demo Listener", "demo1234", null);
        UserRec alice = addUser("alice@example.com", "Alice Moreau", "password1", null);
        UserRec bob = addUser("bob@example.com", "Bob Lindqvist", "password1", null);
        for (UserRec u : Arrays.asList(alice, bob)) {
            u.avatar = "avatar-" + u.id + ".png";
            write(u.avatar, Media.png(128, 128, u == alice ? 0xc0504d : 0x4f81bd, false));
        }
        review(alice, books.get("b1"), null, 5, "Gripping from the first chapter. The narrator is excellent.");
        review(bob, books.get("b1"), null, 4, "A slow start but the ending pays off.");
        review(alice, books.get("b3"), null, 4, "Funny and oddly moving.");
        review(bob, books.get("b4"), null, 3, "Good idea, a little short.");
        for (int t = 0; t < 6; t++) track(alice, books.get("b1"), t * 10000L, 0, now - 3600000L + t * 10000L);
        for (int t = 0; t < 3; t++) track(bob, books.get("b3"), t * 10000L, 1, now - 7200000L + t * 10000L);
        track(demo, books.get("b1"), 4000, 1, now - 600000L);
        books.get("b1").views = 12;
        books.get("b3").views = 7;
        RequestRec r1 = addRequest(demo, "The Count of Monte Cristo", "The full unabridged edition, please.");
        RequestRec r2 = addRequest(alice, "Poems for long trains", "Any collection of travel poetry.");
        r2.likes.add(demo.id);
        addComment(bob, r1, "Yes! I would listen to this.");
        addComment(alice, r1, "Seconded.");
    }

    void write(String name, byte[] data) throws IOException {
        Files.write(new File(files, name).toPath(), data);
    }

    // ---- generated media ----

    static class Media {
        /** 16-bit mono 8 kHz PCM WAV: `beeps` short beeps (the chapter number), then a soft tone. */
        static byte[] wav(int seconds, int freq, int beeps) {
            int rate = 8000, n = rate * seconds;
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
              .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
              .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
            for (int i = 0; i < n; i++) {
                double t = (double) i / rate;
                int slot = (int) (t / 0.2);
                double amp = slot < beeps * 2 ? (slot % 2 == 0 ? 0.5 : 0) : 0.15;
                bb.putShort((short) (amp * 32767 * Math.sin(2 * Math.PI * (slot < beeps * 2 ? freq * 2 : freq) * t)));
            }
            return bb.array();
        }

        /** An RGB PNG: a solid colour, with a lighter band (covers) or a centred disc (genres, avatars). */
        static byte[] png(int w, int h, int rgb, boolean band) throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    boolean light = band ? (y > h * 0.6 && y < h * 0.8) : (Math.pow(x - w / 2.0, 2) + Math.pow(y - h / 2.0, 2) < Math.pow(w / 4.0, 2));
                    for (int s = 16; s >= 0; s -= 8) {
                        int c = (rgb >> s) & 0xff;
                        raw.write(light ? c + (255 - c) / 2 : c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) { raw.writeTo(d); }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }

        static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
            byte[] t = type.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(t);
            crc.update(data);
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
            out.write(t);
            out.write(data);
            out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }

        /** A minimal EPUB 2 with one XHTML file per chapter. */
        static byte[] epub(String id, String title, String author, String text, int chapters) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
                ZipEntry e = new ZipEntry("mimetype");
                e.setMethod(ZipEntry.STORED);
                e.setSize(mime.length);
                CRC32 crc = new CRC32();
                crc.update(mime);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(mime);
                put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
                StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
                for (int c = 1; c <= chapters; c++) {
                    manifest.append("<item id=\"c").append(c).append("\" href=\"c").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                    spine.append("<itemref idref=\"c").append(c).append("\"/>");
                    nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ").append(c)
                       .append("</text></navLabel><content src=\"c").append(c).append(".xhtml\"/></navPoint>");
                    StringBuilder body = new StringBuilder();
                    for (int p = 0; p < 6; p++) body.append("<p>").append(text).append("</p>");
                    put(zip, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + c
                            + "</title></head><body><h1>Chapter " + c + "</h1>" + body + "</body></html>");
                }
                put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                        + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:backend:" + id + "</dc:identifier><dc:title>" + title
                        + "</dc:title><dc:creator>" + author + "</dc:creator><dc:language>en</dc:language></metadata><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
                put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
                        + "<meta name=\"dtb:uid\" content=\"urn:backend:" + id + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
            }
            return bytes.toByteArray();
        }

        static void put(ZipOutputStream zip, String name, String text) throws IOException {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- multipart/form-data: the first part that carries a filename ----

    static class Multipart {
        static Object[] firstFile(String contentType, byte[] body) {
            int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (bi < 0) return null;
            String boundary = contentType.substring(bi + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int headStart = pos + delim.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                if (headEnd < 0) return null;
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
                if (next < 0) return null;
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                int fi = head.indexOf("filename=\"");
                if (fi >= 0) {
                    String fn = head.substring(fi + 10, head.indexOf('"', fi + 10));
                    return new Object[]{fn, Arrays.copyOfRange(body, headEnd + 4, next)};
                }
                pos = next + 2;
            }
            return null;
        }

        static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ---- a small JSON reader/writer (objects, arrays, strings, numbers, booleans, null) ----

    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            try {
                Object v = j.value();
                j.ws();
                if (j.i == text.length()) return v;
            } catch (IndexOutOfBoundsException | ClassCastException | NumberFormatException e) { /* malformed */ }
            throw new ApiError(400, "Malformed JSON");
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= s.length()) throw new ApiError(400, "Malformed JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws(); expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char x = s.charAt(i++);
                    if (x == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': b.append('\n'); break;
                            case 't': b.append('\t'); break;
                            case 'r': b.append('\r'); break;
                            case 'b': b.append('\b'); break;
                            case 'f': b.append('\f'); break;
                            case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: b.append(e);
                        }
                    } else b.append(x);
                }
                i++;
                return b.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            try {
                if (num.matches("-?\\d+")) return Long.parseLong(num);
                return Double.parseDouble(num);
            } catch (NumberFormatException e) { throw new ApiError(400, "Malformed JSON"); }
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new ApiError(400, "Malformed JSON");
            i++;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        static void write(StringBuilder b, Object o) {
            if (o == null) b.append("null");
            else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (o instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object x : (Collection<?>) o) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, x);
                }
                b.append(']');
            } else b.append(o);
        }
    }
}
