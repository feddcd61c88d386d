// Stand-in for Seder's account server, for tests and tries on this machine (loopback only).
// It keeps the accounts it signs up in memory, checks their passwords and hands out tokens. The
// owner's account is there from the start, with a password nobody knows, so no one else can take it.
// Every plan it reports is free; it refuses every promo code. Start: java stubs/AccountStub.java [port]
// (0 or nothing picks a free port); it prints "port N" and serves until stopped. Point the app at it
// with -Dseder.acct.base=http://127.0.0.1:N.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountStub {
    record User(long id, String name, String email, String salt, String hash, long created) { }

    static final Map<String, User> USERS = new ConcurrentHashMap<>();
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    static final SecureRandom RND = new SecureRandom();

    public static void main(String[] args) throws Exception {
        byte[] secret = new byte[24];
        RND.nextBytes(secret);
        USERS.put("owner@mail.example", new User(1, "Owner", "owner@mail.example", "owner",
                hash("owner", HexFormat.of().formatHex(secret)), System.currentTimeMillis()));
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        s.createContext("/", AccountStub::serve);
        s.start();
        System.out.println("port " + s.getAddress().getPort());
    }

    static String field(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static String hash(String salt, String pw) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8)));
    }

    static String user(User u) {
        return "{\"id\":" + u.id + ",\"name\":" + q(u.name) + ",\"email\":" + q(u.email) + ",\"created_at\":" + u.created
                + ",\"plan\":\"free\",\"plan_name\":\"Free\",\"plan_source\":\"none\",\"forever\":false,\"trial\":false}";
    }

    static String signedIn(User u) {
        byte[] t = new byte[24];
        RND.nextBytes(t);
        String token = HexFormat.of().formatHex(t);
        TOKENS.put(token, u.email);
        return "{\"ok\":true,\"token\":" + q(token) + ",\"user\":" + user(u) + "}";
    }

    static void serve(HttpExchange x) {
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String email = auth == null ? null : TOKENS.get(auth.replaceFirst("^Bearer ", ""));
            User me = email == null ? null : USERS.get(email);
            int code = 200;
            String out;
            switch (path) {
                case "/api/signup": {
                    String mail = field(body, "email").trim().toLowerCase(), pw = field(body, "password");
                    if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { code = 422; out = "{\"ok\":false,\"error\":\"invalid_input\",\"fields\":{\"email\":\"invalid\"}}"; break; }
                    if (pw.length() < 8) { code = 422; out = "{\"ok\":false,\"error\":\"invalid_input\",\"fields\":{\"password\":\"min:8\"}}"; break; }
                    byte[] s = new byte[8];
                    RND.nextBytes(s);
                    String salt = HexFormat.of().formatHex(s);
                    User u = new User(USERS.size() + 1, field(body, "name"), mail, salt, hash(salt, pw), System.currentTimeMillis());
                    if (USERS.putIfAbsent(mail, u) != null) { code = 409; out = "{\"ok\":false,\"error\":\"email_taken\",\"message\":\"That email already has an account.\"}"; break; }
                    out = signedIn(u);
                    break;
                }
                case "/api/login": {
                    User u = USERS.get(field(body, "email").trim().toLowerCase());
                    if (u == null || !u.hash.equals(hash(u.salt, field(body, "password")))) {
                        code = 401;
                        out = "{\"ok\":false,\"error\":\"invalid_credentials\",\"message\":\"Wrong email or password.\"}";
                    } else out = signedIn(u);
                    break;
                }
                case "/api/forgot": out = "{\"ok\":true,\"message\":\"If that email has an account, a reset link is on its way.\"}"; break;
                case "/api/feedback": out = "{\"ok\":true,\"message\":\"Thank you!\"}"; break;
                case "/api/crash": out = "{\"ok\":true}"; break;
                case "/api/events": out = "{\"ok\":true}"; break;
                case "/api/config": out = "{\"ok\":true,\"unread_messages\":0}"; break;
                default:
                    if (me == null) { code = 401; out = "{\"ok\":false,\"error\":\"unauthorized\",\"message\":\"Please sign in.\"}"; break; }
                    switch (path) {
                        case "/api/logout": TOKENS.remove(auth.replaceFirst("^Bearer ", "")); out = "{\"ok\":true}"; break;
                        case "/api/me":
                            if (method.equals("DELETE")) {
                                if (!me.hash.equals(hash(me.salt, field(body, "password")))) { code = 403; out = "{\"ok\":false,\"error\":\"wrong_password\",\"message\":\"That password is not right.\"}"; break; }
                                USERS.remove(me.email);
                                TOKENS.values().removeIf(me.email::equals);
                                out = "{\"ok\":true,\"deleted\":true}";
                            } else out = "{\"ok\":true,\"user\":" + user(me) + "}";
                            break;
                        case "/api/password":
                            if (!me.hash.equals(hash(me.salt, field(body, "current_password")))) { code = 403; out = "{\"ok\":false,\"error\":\"wrong_password\",\"message\":\"That password is not right.\"}"; break; }
                            USERS.put(me.email, new User(me.id, me.name, me.email, me.salt, hash(me.salt, field(body, "new_password")), me.created));
                            out = "{\"ok\":true}";
                            break;
                        case "/api/redeem": code = 400; out = "{\"ok\":false,\"error\":\"invalid_code\",\"message\":\"That code is not valid.\"}"; break;
                        case "/api/heartbeat": out = "{\"ok\":true,\"user\":" + user(me) + ",\"unread_messages\":0}"; break;
                        case "/api/inbox": out = "{\"ok\":true,\"unread\":0,\"messages\":[]}"; break;
                        case "/api/inbox/read": out = "{\"ok\":true}"; break;
                        default: code = 404; out = "{\"ok\":false,\"error\":\"not_found\"}";
                    }
            }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }
}
