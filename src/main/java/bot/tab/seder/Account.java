package bot.tab.seder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/** Client for the account server: sign-in and sign-out, the local tier
    mirror, usage events, remote config and crash reports. The bearer
    token is kept on disk sealed with KeySeal, never in plain text.

    Everything is best-effort: a network failure is reported as
    "offline", never thrown. */
final class Account {
    /** The owner account: always the top tier, and isOwner() is true for it. */
    static final String OWNER = "owner@mail.example";

    /**
     * Trailing slashes are stripped because paths are appended starting with "/".
     */
    static String base() {
        String b = System.getProperty("seder.acct.base",
            "https://accounts.example");
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        // Never let a bearer token travel in cleartext: https, or loopback.
        try {
            URL u = new URL(b);
            String h = u.getHost();
            if (!"https".equals(u.getProtocol())
                && !("http".equals(u.getProtocol())
                     && ("127.0.0.1".equals(h) || "localhost".equals(h)))) {
                // A non-https scheme, or plain http to any host but loopback, falls back to the
                // default server. So does a malformed URL.
                return "https://accounts.example";
            }
        } catch (Exception e) { return "https://accounts.example"; }
        return b;
    }

    /** Demo mode: the email in the seder.acct.demo property stands in for
        a signed-in account, and state, heartbeat and config answer
        without the server. */
    static String demo() { return System.getProperty("seder.acct.demo"); }

    /* ── storage: one tiny JSON under the data dir ──────────────────── */

    static File file(File dataDir) { return new File(dataDir, "account.json"); }

    static synchronized Map<String, Object> load(File dataDir) {
        try {
            File f = file(dataDir);
            if (f.isFile()) {
                // A file that fails to parse, or holds something other than an object, reads as an
                // empty map.
                Object o = Json.parse(FileMgr.readText(f));
                if (o instanceof Map) return Tier.cast(o);
            }
        } catch (Exception ignored) {}
        // Each call returns a new map. Callers change it and pass it back to save().
        return new LinkedHashMap<String, Object>();
    }

    static synchronized void save(File dataDir, Map<String, Object> m) {
        // A failed write is ignored, so the change is lost without notice.
        try { FileMgr.writeText(file(dataDir), Json.str(m)); } catch (Exception ignored) {}
    }

    /** Stable per-install id, created on first use. */
    static String deviceId(File dataDir) {
        // The id survives sign-out because signOutLocal keeps device_id. It changes only if the
        // file goes.
        Map<String, Object> m = load(dataDir);
        String id = Json.s(m, "device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            m.put("device_id", id);
            save(dataDir, m);
        }
        return id;
    }

    static String token(Core core) {
        Map<String, Object> m = load(core.dataDir);
        String sealed = Json.s(m, "token", "");
        if (sealed.isEmpty()) return null;
        try {
            // "with" names what the token was sealed with, as stored by keep(). An entry without
            // it is opened as "app".
            byte[] raw = KeySeal.open(core, b64d(sealed), Json.s(m, "with", "app"));
            return new String(raw, "UTF-8");
        } catch (Exception e) {
            return null; // a wrong key / torn file is just "logged out"
        }
    }

    static void keep(Core core, String token, Map<String, Object> user) throws Exception {
        Map<String, Object> m = load(core.dataDir);
        // A null token or user leaves the stored one in place. Either way the latch and reason
        // below are cleared.
        if (token != null) {
            KeySeal.Sealed s = KeySeal.seal(core, token.getBytes("UTF-8"));
            m.put("token", b64e(s.data));
            m.put("with", s.with);
        }
        if (user != null) {
            m.put("user", slim(user));
            m.put("synced_at", System.currentTimeMillis());
        }
        // Storing a token or a user clears the "disabled" latch and the
        // reason for the last sign-out.
        m.remove("disabled");
        m.remove("signed_out_reason");
        save(core.dataDir, m);
    }

    /** The on-disk copy keeps only the user fields listed here. */
    static Map<String, Object> slim(Map<String, Object> u) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        String[] keep = {"id", "name", "email", "created_at", "plan", "plan_name",
                         "plan_source", "plan_expires_at", "forever", "discount",
                         "prices", "referral_code", "trial"};
        for (String k : keep) if (u.containsKey(k)) o.put(k, u.get(k));
        return o;
    }

    static void signOutLocal(Core core, String reason) {
        // A signed-out install keeps only the device id, the last email and
        // why it was signed out; the token and the user's plan go.
        Map<String, Object> m = load(core.dataDir);
        String device = Json.s(m, "device_id", "");
        // The email is read before the map is replaced below.
        Object lastEmail = m.get("user") instanceof Map ? Tier.cast(m.get("user")).get("email") : null;
        // Everything else goes with the fresh map, including unread, synced_at and offline_since.
        m = new LinkedHashMap<String, Object>();
        if (!device.isEmpty()) m.put("device_id", device);
        if (lastEmail != null) m.put("last_email", lastEmail); // for the sign-in prefill only
        // The reason is remembered so the sign-in screen can say why you are
        // signed out; "disabled" also sets a latch that keep() clears.
        if (reason != null) m.put("signed_out_reason", reason);
        if ("disabled".equals(reason)) m.put("disabled", true);
        save(core.dataDir, m);
        // The queue belongs to the sign-in, so it goes with it.
        sessionId = null;
        // The session id is cleared first, so nothing queued afterwards carries the old session.
        usageFile(core.dataDir).delete();
    }

    /* ── the local tier mirror ──────────────────────────────────────── */

    static final String[] RANK = {"free", "plus", "pro", "max"};

    static int rank(String plan) {
        // An unknown or null plan name ranks as 0, free.
        for (int i = 0; i < RANK.length; i++) if (RANK[i].equals(plan)) return i;
        return 0;
    }

    /** Signed out is free, signed in follows the stored plan, and a plan
        past its expiry that is not "forever" is free. The owner account
        is always max. */
    static int tier(File dataDir) {
        String d = demo();
        // Demo mode never reads the file: the owner email is tier 3 (max), any other email is tier
        // 0 (free).
        if (d != null) return OWNER.equalsIgnoreCase(d) ? 3 : 0;
        Map<String, Object> m = load(dataDir);
        // Signed in means a stored token and a user map. Either one alone is free.
        if (Json.s(m, "token", "").isEmpty() || !(m.get("user") instanceof Map)) return 0;
        Map<String, Object> u = Tier.cast(m.get("user"));
        if (OWNER.equalsIgnoreCase(Json.s(u, "email", ""))) return 3;
        // An expired paid plan is free.
        Object exp = u.get("plan_expires_at");
        // Expiry is epoch milliseconds. 0 or a missing or non-numeric value means no expiry, and
        // "forever" overrides a past date.
        if (exp instanceof Number && ((Number) exp).longValue() > 0
            && ((Number) exp).longValue() < System.currentTimeMillis()
            && !Json.b(u, "forever", false)) return 0;
        return rank(Json.s(u, "plan", "free"));
    }

    static boolean isOwner(File dataDir) {
        String d = demo();
        if (d != null) return OWNER.equalsIgnoreCase(d);
        Map<String, Object> m = load(dataDir);
        return m.get("user") instanceof Map && !Json.s(m, "token", "").isEmpty()
            && OWNER.equalsIgnoreCase(Json.s(Tier.cast(m.get("user")), "email", ""));
    }

    /* ── one network call ───────────────────────────────────────────── */

    static int timeoutMs() {
        // A missing or non-numeric property gives 12000 ms, used for both connect and read.
        return Integer.getInteger("seder.acct.timeout", 12000);
    }

    /**
     * When offline is set, status stays 0 and the body holds "error" and "message".
     */
    static final class Res { int status; Map<String, Object> body; boolean offline; String err; }

    /** One request, any status. Network failure is never an exception —
        callers branch on the offline flag. */
    static Res http(String method, String path, Map<String, Object> body, String token) {
        Res r = new Res();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base() + path).openConnection();
            c.setConnectTimeout(timeoutMs());
            c.setReadTimeout(timeoutMs());
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "SederFiles-Android");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] out = Json.str(body).getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }
            r.status = c.getResponseCode();
            InputStream is;
            // getErrorStream can return null, which reads as an empty body below.
            try {
                is = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            } catch (IOException e) {
                // No readable answer body: fall back to the error stream.
                is = c.getErrorStream();
            }
            String text = is == null ? "" : readAll(is);
            Object parsed = text.isEmpty() ? null : Json.parse(text);
            // A body that is JSON but not an object, such as an array, becomes an empty map.
            r.body = parsed instanceof Map ? Tier.cast(parsed) : new LinkedHashMap<String, Object>();
            // A 5xx without its own message gets a plain one.
            if (r.status >= 500 && !r.body.containsKey("message")) {
                r.body.put("message", "The account server has a problem right now. Try again in a minute.");
            }
        } catch (IOException e) {
            r.offline = true;
            r.err = e.getClass().getSimpleName();
            r.body = new LinkedHashMap<String, Object>();
            r.body.put("error", "offline");
            // The raw error name is kept on r.err; the user sees a plain line
            // instead of an exception class.
            r.body.put("message", "No internet connection. Connect to Wi-Fi or data and try again.");
        } catch (Exception e) {
            // Any other failure also means the server could not be reached.
            r.offline = true;
            r.err = String.valueOf(e);
            r.body = new LinkedHashMap<String, Object>();
            r.body.put("error", "offline");
            r.body.put("message", "Could not reach the account server. Try again.");
        } finally {
            if (c != null) c.disconnect();
        }
        return r;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int r;
        while ((r = in.read(b)) > 0) bo.write(b, 0, r);
        in.close();
        return bo.toString("UTF-8");
    }

    /** Unwrap a Res into its body, or throw a UserError carrying the
        server's error code and message. */
    static Map<String, Object> must(Res r) {
        // Success needs both a 2xx status and "ok": true in the body. A 2xx without it is still an
        // error.
        if (!r.offline && r.status >= 200 && r.status < 300 && Json.b(r.body, "ok", false)) {
            return r.body;
        }
        String err = Json.s(r.body, "error", r.offline ? "offline" : "error");
        String msg = Json.s(r.body, "message", "Something went wrong. Try again.");
        // Field errors are more useful than a generic line, so they replace
        // it when present.
        Object fields = r.body.get("fields");
        if (fields instanceof Map && !((Map<?, ?>) fields).isEmpty()) {
            Map<String, Object> f = Tier.cast(fields);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> e : f.entrySet()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(fieldWords(e.getKey(), String.valueOf(e.getValue())));
            }
            if (sb.length() > 0) msg = sb.toString();
        }
        // "Wait 9 minutes" is kinder than "too many requests".
        if (r.status == 429 && r.body.get("retry_after") instanceof Number) {
            long s = ((Number) r.body.get("retry_after")).longValue();
            // Integer minutes from 120 s up: 540 gives "Wait 9 minutes", 125 gives "2 minutes", 90
            // gives "90 seconds".
            msg = "Too many tries. Wait " + (s >= 120 ? (s / 60) + " minutes" : s + " seconds")
                + " and try again.";
        }
        // The message has the form "acct:<error code>:<message>", e.g. "acct:offline:No internet
        // connection. …".
        throw new Core.UserError("acct:" + err + ":" + msg);
    }

    /** Turns a server field error into a line a user can act on. */
    static String fieldWords(String field, String raw) {
        if ("email".equals(field)) return "Type a real email address.";
        if ("password".equals(field) || "new_password".equals(field))
            return raw.contains("min") ? "The password needs at least 8 characters."
                                       : "Check the password.";
        if ("name".equals(field)) return "Type your name.";
        if ("code".equals(field)) return "That code doesn't look right.";
        // Any other field is named as it stands, with underscores as spaces: "plan_code" gives
        // "Check plan code.".
        return "Check " + field.replace('_', ' ') + ".";
    }

    /* ── body builders ──────────────────────────────────────────────── */

    /** The device fields sent along with most requests, each cut to a
        fixed length. */
    static Map<String, Object> device(Core core) {
        Map<String, Object> b = new LinkedHashMap<String, Object>();
        String model = System.getProperty("device.name", ""), ver = "";
        try {
            // Reflection lets this run off Android too; there every lookup fails and the test
            // fallbacks below apply.
            Class<?> build = Class.forName("android.os.Build");
            String brand = String.valueOf(build.getField("MANUFACTURER").get(null));
            String m = String.valueOf(build.getField("MODEL").get(null));
            // A model that already starts with the brand, ignoring case, is kept. Otherwise brand
            // "samsung" and model "SM-G991B" give "Samsung SM-G991B".
            model = m.toLowerCase(Locale.ROOT).startsWith(brand.toLowerCase(Locale.ROOT))
                ? m : cap(brand) + " " + m;
            ver = String.valueOf(Class.forName("android.os.Build$VERSION").getField("RELEASE").get(null));
        } catch (Throwable ignored) {}
        if (model.isEmpty()) model = "Computer (test)";
        if (ver.isEmpty()) ver = System.getProperty("android.release", "test");
        b.put("device_model", cut(model, 80));
        b.put("android_version", cut(ver, 20));
        b.put("app_version", cut(core.pf != null ? core.pf.appVersionName() : "", 20));
        b.put("device_id", deviceId(core.dataDir));
        return b;
    }

    static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
    /**
     * null becomes "", and the text is trimmed before being cut.
     */
    static String cut(String s, int n) { s = s == null ? "" : s.trim(); return s.length() > n ? s.substring(0, n) : s; }

    /* ── the state the shell renders ────────────────────────────────── */

    /** Everything the shell shows about the account, in one call, with no
        network: the last snapshot stored on disk. */
    static Object state(Core core) {
        String d = demo();
        if (d != null) return Json.obj("signedIn", true,
            "user", Json.obj("name", "Demo owner", "email", d, "plan", "max",
                "plan_name", "Max", "plan_source", "owner", "plan_expires_at", null,
                "forever", true),
            "owner", OWNER.equalsIgnoreCase(d), "tier", RANK[tier(core.dataDir)], "demo", true);
        Map<String, Object> m = load(core.dataDir);
        boolean signedIn = !Json.s(m, "token", "").isEmpty() && m.get("user") instanceof Map;
        return Json.obj(
            "signedIn", signedIn,
            "user", signedIn ? m.get("user") : null,
            "owner", isOwner(core.dataDir),
            "tier", RANK[tier(core.dataDir)],
            "syncedAt", m.get("synced_at"),
            "offlineSince", m.get("offline_since"),
            // disabled/reason: why this device was signed out, if it was.
            "disabled", Json.b(m, "disabled", false),
            "reason", m.get("signed_out_reason"),
            // Pre-fills the sign-in screen after a sign-out.
            "lastEmail", m.get("last_email"),
            "server", base(),
            "unread", Json.l(m, "unread", 0),
            "session", sessionId != null);
    }

    /* ── signing in ─────────────────────────────────────────────────── */

    static Map<String, Object> authBody(Core core, Map<String, Object> in,
            String... extra) {
        Map<String, Object> b = device(core);
        // Only the listed input keys are copied next to the device fields, and a listed key with
        // the same name replaces the device field.
        for (String k : extra) if (in.containsKey(k)) b.put(k, in.get(k));
        return b;
    }

    /** Sign in or up. The password is sent in one request and not stored;
        only the returned token is kept, sealed. */
    static Object signin(Core core, String path, Map<String, Object> in, String... fields)
            throws Exception {
        Map<String, Object> r = must(http("POST", path, authBody(core, in, fields), null));
        String tok = Json.s(r, "token", "");
        // must() passed but there is no token, so nothing is stored and the user stays signed out.
        if (tok.isEmpty()) throw new Core.UserError("acct:server_error:The account server answered without a sign-in. Try again.");
        keep(core, tok, Tier.cast(r.get("user")));
        // A fresh sign-in never continues the previous session: clearing it makes sessionOpen
        // create a new id and queue an app_open.
        sessionId = null;
        sessionOpen(core);
        // Crash upload, heartbeat, flush and config run on a daemon thread, so the sign-in answer
        // does not wait for them.
        startup(core);
        return Json.obj("ok", true, "state", state(core),
            "welcome", r.get("welcome"), "referral", r.get("referral"),
            "trial", r.get("trial"));
    }

    /* ── heartbeat ──────────────────────────────────────────────────── */

    /** Reports the device and the open session and refreshes the stored
        user. A revoked token, a banned device or a disabled account signs
        this device out. */
    static Object heartbeat(Core core) throws Exception {
        if (demo() != null) return Json.obj("ok", true, "state", state(core));
        String tok = token(core);
        if (tok == null) return Json.obj("ok", false, "state", state(core));
        Map<String, Object> body = device(core);
        if (sessionId != null) body.put("session_id", sessionId);
        Res r = http("POST", "/api/heartbeat", body, tok);
        if (r.offline) {
            // Hold the tier you had. Remember WHEN we stopped being able to
            // check, so the shell can be honest about it.
            Map<String, Object> m = load(core.dataDir);
            // Only the first failed check is recorded, so later failures do not move the time. A
            // successful heartbeat removes it.
            if (!m.containsKey("offline_since")) {
                m.put("offline_since", System.currentTimeMillis());
                save(core.dataDir, m);
            }
            return Json.obj("ok", true, "offline", true, "state", state(core));
        }
        if (r.status == 401) {
            // The token is no longer valid: sign this device out and tell
            // the login screen why.
            signOutLocal(core, "expired");
            return Json.obj("ok", false, "signedOut", true, "state", state(core));
        }
        if (r.status == 403 && "device_banned".equals(Json.s(r.body, "error", ""))) {
            // The device is banned: sign out and pass the server's message on.
            signOutLocal(core, "banned");
            return Json.obj("ok", false, "banned", true,
                "message", Json.s(r.body, "message", ""), "state", state(core));
        }
        if (r.status == 403 && "account_disabled".equals(Json.s(r.body, "error", ""))) {
            // The account is disabled: sign out and latch "disabled" until the
            // next successful sign-in clears it.
            signOutLocal(core, "disabled");
            return Json.obj("ok", false, "disabled", true,
                "message", Json.s(r.body, "message", ""), "state", state(core));
        }
        // Only a 2xx that carries a user map gets this far. Anything else changes nothing on disk
        // and does not set offline_since.
        if (r.status < 200 || r.status >= 300 || !(r.body.get("user") instanceof Map)) {
            // A 5xx or anything unexpected: do nothing, keep what we know.
            return Json.obj("ok", true, "offline", true, "state", state(core));
        }
        // With a null token the stored token stays as it is. The user, synced_at and the cleared
        // latch are written.
        keep(core, null, Tier.cast(r.body.get("user")));
        // Reloaded because keep() saved its own copy of the map. Saving a map loaded earlier would
        // undo that write.
        Map<String, Object> m = load(core.dataDir);
        m.remove("offline_since");
        if (r.body.get("unread_messages") instanceof Number) {
            m.put("unread", ((Number) r.body.get("unread_messages")).intValue());
        }
        save(core.dataDir, m);
        Map<String, Object> out = Json.obj("ok", true, "state", state(core));
        // Only unread_messages is passed through from the heartbeat answer.
        for (String k : new String[]{"unread_messages"}) {
            if (r.body.containsKey(k)) out.put(k, r.body.get(k));
        }
        return out;
    }

    /** The stored token, or a UserError asking the user to sign in. */
    static String needToken(Core core) {
        String t = token(core);
        if (t == null) throw new Core.UserError("acct:unauthorized:Please sign in first.");
        return t;
    }

    /** An authenticated call. A 401 here means the token is no longer
        valid, so it is cleared and the user is told to sign in again. */
    static Map<String, Object> authed(Core core, String method, String path,
            Map<String, Object> body) {
        Res r = http(method, path, body, needToken(core));
        // Only a 401 whose error is "unauthorized" signs out here. heartbeat signs out on any 401.
        if (r.status == 401 && "unauthorized".equals(Json.s(r.body, "error", ""))) {
            signOutLocal(core, "expired");
        }
        // A banned device is signed out locally so the next open lands on
        // the sign-in screen.
        if (r.status == 403 && "device_banned".equals(Json.s(r.body, "error", ""))) {
            signOutLocal(core, "banned");
        }
        // must() still throws for the 401 or 403, so the caller gets the error after the local
        // sign-out.
        return must(r);
    }

    /** Dispatches an account action; the action name follows the first
        ten characters of the route. */
    static Object route(Core core, String route, Map<String, Object> in) throws Exception {
        // The action is the route minus its first ten characters, so "/api/acct/login" gives
        // "login". A route shorter than ten characters throws before any case is tried.
        switch (route.substring(10)) {
            case "config":
                return config(core, Json.b(in, "force", false));
            case "delete": {
                Map<String, Object> r = authed(core, "DELETE", "/api/me",
                    Json.obj("password", Json.s(in, "password", "")));
                // Reached only when the delete succeeded, because authed() throws otherwise.
                signOutLocal(core, "deleted");
                return Json.obj("ok", true, "deleted", Json.b(r, "deleted", true), "state", state(core));
            }
            case "forgot": {
                Res r = http("POST", "/api/forgot", Json.obj("email", Json.s(in, "email", "")), null);
                // Only "offline" is an error here (must() always throws for it). Any server
                // answer, even an error status, returns ok with the server's message or the
                // fallback.
                if (r.offline) must(r);
                return Json.obj("ok", true,
                    "message", Json.s(r.body, "message",
                        "Please contact the app owner (owner@mail.example) and he will reset your password."),
                    "contact", Json.s(r.body, "contact", OWNER));
            }
            case "session/close": {
                Object o = sessionClose(core);
                // The app_close is queued first, so the background flush can send it.
                async(new Runnable() { public void run() { flush(core); } });
                return o;
            }
            case "logout": {
                String t = token(core);
                // In demo mode there is no server session to end, so only the local sign-out runs.
                if (t != null && demo() == null) {
                    http("POST", "/api/logout", Json.obj(), t);
                }
                // Signed out here even when the server call failed.
                signOutLocal(core, "signed_out");
                return Json.obj("ok", true, "state", state(core));
            }
            case "redeem": {
                String code = Json.s(in, "code", "").trim();
                if (code.isEmpty()) throw new Core.UserError("acct:invalid_input:Type the code first.");
                Map<String, Object> r = authed(core, "POST", "/api/redeem", Json.obj("code", code));
                if (r.get("user") instanceof Map) keep(core, null, Tier.cast(r.get("user")));
                return Json.obj("ok", true, "message", Json.s(r, "message", "Code applied."),
                    "applied", r.get("applied"), "state", state(core), "plan", Tier.info(core.dataDir));
            }
            case "signup":
                return signin(core, "/api/signup", in, "name", "email", "password", "referral_code", "ref");
            case "session/open": {
                Object o = sessionOpen(core);
                startup(core);
                return o;
            }
            case "feedback": {
                Map<String, Object> body = device(core);
                String text = Json.s(in, "text", "").trim();
                // Fewer than 2 characters after trimming is refused; more than 4000 is cut.
                if (text.length() < 2) throw new Core.UserError("acct:invalid_input:Write a few words first.");
                body.put("text", text.length() > 4000 ? text.substring(0, 4000) : text);
                // Any kind other than "bug" is sent as "feedback".
                body.put("kind", "bug".equals(Json.s(in, "kind", "")) ? "bug" : "feedback");
                long rating = Json.l(in, "rating", 0L);
                // A rating outside 1..5 is left out rather than refused.
                if (rating >= 1 && rating <= 5) body.put("rating", rating);
                return Json.obj("ok", true, "message",
                    Json.s(must(http("POST", "/api/feedback", body,
                        signedIn(core.dataDir) ? token(core) : null)), "message", "Thank you!"));
            }
            case "me":
                keep(core, null, Tier.cast(authed(core, "GET", "/api/me", null).get("user")));
                return Json.obj("ok", true, "state", state(core));
            case "flush":
                return flush(core);
            case "inbox": {
                Map<String, Object> r = authed(core, "GET", "/api/inbox", null);
                if (r.get("unread") instanceof Number) {
                    setUnread(core.dataDir, ((Number) r.get("unread")).intValue());
                }
                return r;
            }
            case "login":
                return signin(core, "/api/login", in, "email", "password");
            case "state":
                return state(core);
            case "track": {
                int queuedCount = 0;
                Object events = in.get("events");
                if (events instanceof List) {
                    for (Object ev : (List<?>) events) {
                        // Sign-in is checked per event. Non-map events and rejected events are
                        // skipped and not counted.
                        if (ev instanceof Map && signedIn(core.dataDir) && queue(core.dataDir, Tier.cast(ev))) {
                            queuedCount++;
                        }
                    }
                }
                // From 50 queued events a background flush starts.
                if (queued(core.dataDir).size() >= 50) {
                    async(new Runnable() { public void run() { flush(core); } });
                }
                return Json.obj("ok", true, "queued", queuedCount);
            }
            case "heartbeat":
                return heartbeat(core);
            case "password":
                authed(core, "POST", "/api/password",
                    Json.obj("current_password", Json.s(in, "current_password", ""),
                        "new_password", Json.s(in, "new_password", "")));
                return Json.obj("ok", true, "message", "Password changed. Other phones and tablets were signed out.");
            case "crash/send":
                return sendCrash(core);
            case "inbox/read": {
                Map<String, Object> r = authed(core, "POST", "/api/inbox/read",
                    Json.b(in, "all", false) ? Json.obj("all", true) : Json.obj("ids", in.get("ids")));
                // The count is set to zero whether all messages or only some ids were marked.
                setUnread(core.dataDir, 0);
                return r;
            }
            default:
                throw new Core.UserError("Unknown account action");
        }
    }

    /* ── events ─────────────────────────────────────────────────────── */

    static File usageFile(File dataDir) { return new File(dataDir, "usage_queue.jsonl"); }

    static boolean signedIn(File dataDir) {
        // Demo mode never counts as signed in here, so it queues no events and sends no token.
        return demo() == null && !Json.s(load(dataDir), "token", "").isEmpty();
    }

    /** Queue one event. Only known types are accepted, and screen and
        feature events need a name that NAME allows. */
    static synchronized boolean queue(File dataDir, Map<String, Object> ev) {
        String type = Json.s(ev, "type", "");
        // String.matches needs the whole type to match, so "screen2" is rejected.
        if (!type.matches("app_open|app_close|screen|feature")) return false;
        if (("screen".equals(type) || "feature".equals(type))
            && !NAME.matcher(Json.s(ev, "name", "")).matches()) return false;
        // Only clean fields: this map is built here, field by field, from
        // the incoming event.
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("type", type);
        if (ev.containsKey("name")) out.put("name", Json.s(ev, "name", ""));
        out.put("started_at", Json.l(ev, "started_at", System.currentTimeMillis()));
        if (ev.containsKey("duration_ms"))
            out.put("duration_ms", Math.max(0, Math.min(43_200_000L, Json.l(ev, "duration_ms", 0))));
        // An event's own session_id wins, even an empty one, which leaves the event with no
        // session. Otherwise the open session is used.
        String sid = ev.containsKey("session_id") ? Json.s(ev, "session_id", "") : sessionId;
        if (sid != null && !sid.isEmpty()) out.put("session_id", sid);
        try {
            File f = usageFile(dataDir);
            // The file must not grow forever; past the cap new events are dropped.
            if (f.length() <= 600_000L) {
                try (Writer w = new OutputStreamWriter(
                        new FileOutputStream(f, true), "UTF-8")) {
                    w.write(Json.str(out));
                    w.write('\n');
                }
                return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /** Feature and screen names that may be queued. */
    static final Pattern NAME =
        Pattern.compile("[a-z0-9_]{1,30}(:[a-z0-9_]{1,30})?");

    static synchronized List<Object> queued(File dataDir) {
        List<Object> out = new ArrayList<Object>();
        File f = usageFile(dataDir);
        if (!f.isFile()) return out;
        try {
            for (String line : FileMgr.readText(f).split("\n")) {
                if (line.trim().isEmpty()) continue;
                try { out.add(Json.parse(line)); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Drop the first N queued events, after the server says it kept them. */
    static synchronized void dropFirst(File dataDir, int n) {
        List<Object> all = queued(dataDir);
        File f = usageFile(dataDir);
        try {
            // Dropping as many as or more than are queued removes the file.
            if (n >= all.size()) { f.delete(); return; }
            StringBuilder sb = new StringBuilder();
            // Rewriting from the parsed list also discards lines that failed to parse, so
            // positions stay in step with what queued() returns.
            for (Object o : all.subList(n, all.size())) sb.append(Json.str(o)).append('\n');
            FileMgr.writeText(f, sb.toString());
        } catch (IOException ignored) {}
    }

    /** Lock so only one flush runs at a time. */
    static final Object FLUSH = new Object();

    /** Send whatever is queued, up to 20 batches of 200. Signed out
        deletes the queue; offline is a quiet return. */
    static Map<String, Object> flush(Core core) {
        synchronized (FLUSH) { // two flushers would replay the same batch
        String token = signedIn(core.dataDir) ? token(core) : null;
        if (token == null) {
            // A queue that has no account to belong to is not kept.
            usageFile(core.dataDir).delete();
            return Json.obj("ok", true, "sent", 0, "signedIn", false);
        }
        int sent = 0;
        // At most 20 rounds of 200, so one flush sends at most 4000 events. The rest waits for the
        // next flush.
        for (int round = 0; round < 20; round++) {
            // The queue is read again each round because dropFirst rewrote it and new events may
            // have been appended since.
            List<Object> q = queued(core.dataDir);
            if (q.isEmpty()) break;
            List<Object> batch = new ArrayList<Object>(
                q.subList(0, Math.min(200, q.size())));
            Map<String, Object> dev = device(core);
            Map<String, Object> body = Json.obj(
                "app_version", dev.get("app_version"),
                "device_id", dev.get("device_id"),
                "events", batch);
            if (sessionId != null) body.put("session_id", sessionId);
            Res r = http("POST", "/api/events", body, token);
            // Offline, rate-limited or a server error: stop, the rest waits
            // for a later flush.
            if (r.offline || r.status == 429 || r.status >= 500) {
                // "waiting" counts the whole queue as read this round, including the batch that
                // was not sent.
                return Json.obj("ok", false, "sent", sent, "waiting", q.size());
            }
            if (r.status == 401) {
                signOutLocal(core, "expired");
                return Json.obj("ok", false, "signedOut", true);
            }
            if (r.status == 403 && "device_banned".equals(Json.s(r.body, "error", ""))) {
                // Banned: sign out and stop, do not loop.
                signOutLocal(core, "banned");
                return Json.obj("ok", false, "banned", true);
            }
            // Any answer not handled above, including other 4xx statuses, counts as delivered, and
            // the batch leaves the queue.
            dropFirst(core.dataDir, batch.size());
            sent += batch.size();
        }
        return Json.obj("ok", true, "sent", sent);
        } // synchronized (FLUSH)
    }

    /** Run off the caller's thread, on a daemon thread. */
    static void async(Runnable r) {
        Thread t = new Thread(new Runnable() { public void run() {
            try { r.run(); } catch (Throwable ignored) {} // background work must never crash the app
        } }, "seder-acct");
        // A daemon thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /* ── sessions and features ──────────────────────────────────────── */

    /** The open session, if any, and when it started (wall-clock). */
    static volatile String sessionId;
    static volatile long sessionStart;

    /** Open a session and queue its app_open, unless one is already open. */
    static synchronized Object sessionOpen(Core core) {
        if (!signedIn(core.dataDir)) return Json.obj("ok", false, "signedIn", false);
        if (sessionId == null) {
            // 32 hex characters: a random UUID without its dashes.
            sessionId = UUID.randomUUID().toString().replace("-", "");
            sessionStart = System.currentTimeMillis();
            Map<String, Object> ev = new LinkedHashMap<String, Object>();
            ev.put("type", "app_open");
            ev.put("session_id", sessionId);
            ev.put("started_at", sessionStart);
            queue(core.dataDir, ev);
        }
        return Json.obj("ok", true, "session_id", sessionId);
    }

    /** Close it and queue the duration with the event that carries one.
        Idempotent: a second close is a no-op rather than a second event. */
    static synchronized Object sessionClose(Core core) {
        if (sessionId == null) return Json.obj("ok", true, "open", false);
        Map<String, Object> ev = new LinkedHashMap<String, Object>();
        ev.put("type", "app_close");
        ev.put("session_id", sessionId);
        ev.put("started_at", sessionStart);
        // Wall-clock time, so a clock change can make it negative; queue() clamps it to 0..12 h.
        ev.put("duration_ms", System.currentTimeMillis() - sessionStart);
        queue(core.dataDir, ev);
        // Cleared after queueing so the event still carries the id. A second close returns early
        // above.
        sessionId = null;
        return Json.obj("ok", true, "closed", true);
    }

    /** The last feature counted and when, so repeats can be skipped. */
    static volatile String lastFeature = "";
    static volatile long lastFeatureAt;

    /** Routes that count as a use of a feature, and the name they count as. */
    static final Map<String, String> FEATURE = new HashMap<String, String>();
    static {
        FEATURE.put("/api/clean/apply",        "clean:run");
        FEATURE.put("/api/scan/start",         "duplicates:scan");
        FEATURE.put("/api/recycle",            "duplicates:delete");
        FEATURE.put("/api/v12/downloads/apply","clean:run");
        FEATURE.put("/api/organize/apply",     "clean:run");
        FEATURE.put("/api/empty/apply",        "clean:run");
        FEATURE.put("/api/m/play/start",       "music:play");
        FEATURE.put("/api/m/pl/add",           "music:playlist_add");
        FEATURE.put("/api/m/eq/set",           "music:eq");
        FEATURE.put("/api/m/play/sleep",       "music:sleep_timer");
        FEATURE.put("/api/f/edit/save",        "editor:save");
        FEATURE.put("/api/f/edit/ai/start",    "ai_edit:request");
        FEATURE.put("/api/undo",               "trash:restore");
        FEATURE.put("/api/f/share",            "file:share");
        FEATURE.put("/api/f/move",             "file:move");
        FEATURE.put("/api/acct/redeem",        "promo:redeem");
        FEATURE.put("/api/t/cut/save",         "video:cut");
        FEATURE.put("/api/t/collage/save",     "collage:save");
        FEATURE.put("/api/t/show/start",       "slideshow:export");
        FEATURE.put("/api/t/wallet/add",       "documents:add");
    }

    /** Counts a feature use for a route. Only the route and, for one
        route, the "tool" argument are looked at; nothing else of the
        request is queued. */
    static void seen(Core core, String route, Map<String, Object> body) {
        String name = FEATURE.get(route);
        // This route counts only when the tool is "wa".
        if (name == null && "/api/x/start".equals(route)
            && "wa".equals(Json.s(body, "tool", ""))) name = "whatsapp:clean";
        if (name == null) return;
        long now = System.currentTimeMillis();
        // A slider drag and an eq drag are not twenty uses. Three seconds
        // is under any human gap between two different things and over
        // any gap inside one.
        if (name.equals(lastFeature) && now - lastFeatureAt < 3000) return;
        // The last feature is recorded even when signed out, so the three-second skip applies
        // either way.
        lastFeature = name;
        lastFeatureAt = now;
        if (!signedIn(core.dataDir)) return;
        queue(core.dataDir, Json.obj("type", "feature", "name", name, "started_at", now));
        if (queued(core.dataDir).size() >= 50) async(new Runnable() {
            public void run() { flush(core); } });
    }

    /* ── remote config ──────────────────────────────────────────────────
       Cached in remote_config.json, separately from the account, so a
       sign-out does not lose it. */

    static File configFile(File dataDir) {
        return new File(dataDir, "remote_config.json");
    }

    /** Fetch when stale or forced. Returns the cache when the server
        cannot be asked, so callers never branch on freshness. */
    static Object config(Core core, boolean force) {
        Map<String, Object> cached = FileMgr.loadMap(configFile(core.dataDir));
        // A missing _at reads as 0, so such a cache is always stale.
        long at = Json.l(cached, "_at", 0);
        // Six hours.
        if (!force && !cached.isEmpty() && System.currentTimeMillis() - at < 21_600_000L) {
            return Json.obj("ok", true, "config", cached, "cached", true);
        }
        // Demo mode never fetches.
        if (demo() != null) return Json.obj("ok", true, "config", cached, "cached", true);
        int vc = core.pf == null ? 0 : core.pf.appVersionCode();
        // The token rides along when we have one.
        Res r = http("GET", "/api/config?version_code=" + vc, null,
            signedIn(core.dataDir) ? token(core) : null);
        // Only status 200 with "ok": true replaces the cache. Anything else returns the old cache,
        // even when it is empty.
        if (r.offline || r.status != 200 || !Json.b(r.body, "ok", false)) {
            return Json.obj("ok", true, "config", cached, "cached", true, "offline", true);
        }
        // The cached copy is the server body without "ok", plus the fetch time and version code.
        // If the write fails, the fresh copy is still returned.
        Map<String, Object> out = new LinkedHashMap<String, Object>(r.body);
        out.remove("ok");
        out.put("_at", System.currentTimeMillis());
        out.put("_vc", vc);
        try { FileMgr.writeText(configFile(core.dataDir), Json.str(out)); } catch (IOException ignored) {}
        if (r.body.get("unread_messages") instanceof Number) {
            setUnread(core.dataDir, ((Number) r.body.get("unread_messages")).intValue());
        }
        return Json.obj("ok", true, "config", out, "cached", false);
    }

    /** Stores the unread count, writing only when it changed. */
    static void setUnread(File dataDir, int n) {
        Map<String, Object> m = load(dataDir);
        // A missing count reads as -1, so the first value is always written.
        if (Json.l(m, "unread", -1) != n) { m.put("unread", n); save(dataDir, m); }
    }

    /* ── crash reporting ────────────────────────────────────────────── */

    static File crashFile(File dataDir) {
        return new File(dataDir, "crash.txt");
    }

    /** Replaces paths and file names in a stack before it leaves the
        device. */
    static String scrub(String s) {
        // A path runs from its prefix up to whitespace, a colon, ")", "]" or a quote:
        // "/storage/emulated/0/DCIM/a.jpg:12" becomes "<path>:12".
        return s
            .replaceAll("(/storage|/sdcard|/mnt|/data/user|/data/data|content:/)[^\\s:)\\]\"']*", "<path>")
            // Also catch a bare file name that the rule above had no prefix for.
            .replaceAll("(?i)[^\\s:/\\\\]+\\.(jpe?g|png|gif|webp|heic|mp4|mkv|mov|3gp|mp3|m4a|flac|ogg|opus|wav|pdf|docx?|xlsx?|pptx?|txt|zip|apk)\\b", "< file>");
    }

    /** Send the pending crash, if any. The file stays when the server
        cannot be reached or asks to wait. */
    static Object sendCrash(Core core) {
        File f = crashFile(core.dataDir);
        if (!f.isFile()) return Json.obj("ok", true, "sent", false);
        String raw;
        try { raw = FileMgr.readText(f); }
        catch (IOException e) { f.delete(); return Json.obj("ok", false); } // unreadable => gone, not tried again
        String stack = scrub(raw);
        // The cap of 16,000 characters applies after scrubbing.
        if (stack.length() > 16_000) stack = stack.substring(0, 16_000);
        Map<String, Object> body = device(core);
        body.put("stack", stack);
        // The first line, cut to 300 characters, serves as the short message.
        String first = stack.split("\n", 2)[0];
        body.put("message", first.length() > 300 ? first.substring(0, 300) : first);
        Res r = http("POST", "/api/crash", body,
            signedIn(core.dataDir) ? token(core) : null);
        if (r.offline || r.status >= 500 || r.status == 429) {
            return Json.obj("ok", false, "waiting", true);
        }
        // Any other answer deletes it too: a report the server refused
        // would be refused again on every retry.
        f.delete();
        // ok is true once the file is gone; "sent" tells whether the server accepted it.
        return Json.obj("ok", true, "sent", r.status < 300);
    }

    /* ── startup, off the caller's thread ───────────────────────────── */

    static void startup(Core core) {
        // The order matters: heartbeat runs before flush, so if heartbeat signs this device out,
        // flush finds no token and deletes the queue instead of sending it.
        async(new Runnable() { public void run() {
            // Open the session, then the network work in order; each step
            // tolerates failure.
            sessionOpen(core);
            try { sendCrash(core); } catch (Throwable ignored) {}
            try { heartbeat(core); } catch (Throwable ignored) {}
            flush(core);
            config(core, false);
        } });
    }

    /* ── byte helpers ───────────────────────────────────────────────── */

    static byte[] b64d(String s) { return Editor.unb64(s); }
    static String b64e(byte[] b) { return Editor.b64(b); }
}
