// Stand-in for Seder's update feed, for tests and tries on this machine (loopback only).
// It serves /version.json and the APK from a folder it is given; the size and SHA-256 in version.json
// are computed from that APK on every request. Start:
//   java stubs/UpdateStub.java FOLDER VERSION_CODE VERSION_NAME [port]
// where FOLDER holds one .apk file; it prints "port N". Point the app at it with
// -Dseder.update.url=http://127.0.0.1:N/version.json.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateStub {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 3 ? Integer.parseInt(args[3]) : 0), 0);
        int port = s.getAddress().getPort();
        s.createContext("/", x -> serve(x, dir, args[1], args[2], port));
        s.start();
        System.out.println("port " + port);
    }

    static File apk(File dir) {
        File[] fs = dir.listFiles((d, n) -> n.endsWith(".apk"));
        return fs == null || fs.length == 0 ? null : fs[0];
    }

    static void serve(HttpExchange x, File dir, String code, String name, int port) {
        try {
            File apk = apk(dir);
            String path = x.getRequestURI().getPath();
            byte[] out;
            String type = "application/json";
            if (apk == null) out = null;
            else if (path.equals("/version.json")) {
                byte[] b = Files.readAllBytes(apk.toPath());
                out = ("{\"versionCode\":" + Integer.parseInt(code) + ",\"versionName\":\"" + name + "\",\"apk\":\"http://127.0.0.1:"
                        + port + "/" + apk.getName() + "\",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b))
                        + "\",\"size\":" + b.length + ",\"notes\":\"Version " + name + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/" + apk.getName())) {
                out = Files.readAllBytes(apk.toPath());
                type = "application/vnd.android.package-archive";
            } else out = null;
            if (out == null) { x.sendResponseHeaders(404, -1); return; }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }
}
