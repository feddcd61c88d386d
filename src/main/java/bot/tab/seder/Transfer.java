/*
 * Runs a small HTTP/1.1 server on a plain ServerSocket so a browser on the same network can list
 * storage roots and folders, download files with byte ranges, upload files and create folders.
 * route() starts one shared instance kept in RUNNING, stops it, or reports its state. The
 * constructor binds a port and starts a daemon thread running loop(), which hands each accepted
 * socket to a six-thread pool that calls serve(). serve() parses the request line and headers,
 * rejects paths outside the random key, then dispatches to FileMgr helpers, sendFile() or
 * receive(). Counters, lastEvent and lastUse are shared by pool threads through atomics and
 * volatile fields, and lastUse drives the idle shutdown in loop().
 */
package bot.tab.seder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Wi-Fi file transfer: open the shown address in any browser to list, download (with HTTP Range
 *  resume) and upload files. A random key in the address guards access; stops after 30 idle minutes. */
final class Transfer {
    /**
     * 30 minutes is 1,800,000 ms, which still fits in int arithmetic before widening to long.
     */
    static final long IDLE_MS = 30 * 60 * 1000;
    /**
     * The single instance route() reuses; it is cleared by the stop route, or by loop() on idle
     * timeout, but only while it still points at that instance.
     */
    static volatile Transfer RUNNING;

    final Core core;
    final ServerSocket serverSocket;
    final int port; final String key;
    final ExecutorService pool = Executors.newFixedThreadPool(6);
    volatile boolean stopped;
    /**
     * Refreshed on every request that passes the key check and on every chunk uploaded or
     * downloaded, then compared against IDLE_MS.
     */
    volatile long lastUse = System.currentTimeMillis();
    final AtomicInteger ups = new AtomicInteger(), downs = new AtomicInteger();
    final AtomicLong upBytes = new AtomicLong(), downBytes = new AtomicLong();
    volatile String lastEvent = "";

    Transfer(Core core, int preferred) throws IOException {
        this.core = core;
        ServerSocket s = null; IOException last = null;
        // Tries twenty consecutive ports, e.g. preferred 8686 tries 8686 through 8705; each failed
        // socket is closed, and if all fail the last bind error is thrown.
        for (int p = preferred; p < preferred + 20; p++) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                // Must be set before bind to take effect, letting a port still in TIME_WAIT from
                // an earlier server be bound again.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(p));
                s = ss; break;
            } catch (IOException e) { last = e; if (ss != null) ss.close(); }
        }
        if (s == null) throw last;
        serverSocket = s;
        this.port = serverSocket.getLocalPort();
        // random unguessable key in the address, new for every server
        Random r = new SecureRandom();
        StringBuilder k = new StringBuilder();
        // Six picks from a 31-character alphabet give 31^6 = 887,503,681 possible keys.
        for (int i = 0; i < 6; i++) k.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(r.nextInt(31)));
        key = k.toString();
        // Daemon, so the accept thread does not keep the JVM alive on its own.
        Thread t = new Thread(new Runnable() { public void run() { loop(); } }, "seder-transfer");
        t.setDaemon(true); t.start();
    }

    // ---------------- route ----------------

    /** routes: start(opts), stop, state */
    static Object route(Core core, String task, Map<String, Object> a) throws Exception {
        switch (task) {
            case "start": {
                Transfer t = RUNNING;
                // A live server is reused as is, so a different "port" option only matters when a
                // new server is created.
                if (t == null || t.stopped) {
                    t = new Transfer(core, (int) Json.l(a, "port", 8686));
                    RUNNING = t;
                }
                return t.state();
            }
            case "stop": {
                Transfer t = RUNNING;
                if (t != null) t.stop();
                RUNNING = null;
                return Json.obj("on", false);
            }
            case "state": {
                Transfer t = RUNNING;
                // Even when off, the address is reported so the caller can show it.
                if (t == null || t.stopped) return Json.obj("on", false, "ip", ip(core));
                return t.state();
            }
            default: throw new Core.UserError("Unknown request");
        }
    }

    /**
     * Returns the native Wi-Fi address when available; otherwise the first site-local IPv4 on an
     * up, non-loopback interface named wlan*, ap* or swlan*, else the first such address on any
     * interface, else null, including when enumeration throws.
     */
    static String ip(Core core) {
        FileMgr.Native nat = FileMgr.nat(core);
        String wifi = nat == null ? null : nat.wifiIp();
        if (wifi != null) return wifi;
        try {   // fallback: any non-loopback site-local IPv4, Wi-Fi-shaped names first
            String pick = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        String n = ni.getName().toLowerCase(Locale.ROOT);
                        if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("swlan"))
                            return a.getHostAddress();
                        if (pick == null) pick = a.getHostAddress();
                    }
                }
            }
            return pick;
        } catch (Exception e) { return null; }
    }

    Map<String, Object> state() {
        String ip = ip(core);
        // url is null whenever no address was found, and idleLeft is clamped so it never goes
        // below zero.
        return Json.obj("on", !stopped, "ip", ip, "port", port, "key", key,
            "url", ip == null ? null : "http://" + ip + ":" + port + "/" + key + "/",
            "ups", ups.get(), "downs", downs.get(),
            "upBytes", upBytes.get(), "downBytes", downBytes.get(),
            "last", lastEvent,
            "idleLeft", Math.max(0, IDLE_MS - (System.currentTimeMillis() - lastUse)));
    }

    /**
     * Closing the socket makes a blocked accept() throw so loop() can see stopped; shutdownNow
     * interrupts workers mid-transfer.
     */
    void stop() {
        stopped = true;
        try { serverSocket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }

    // ---------------- server ----------------

    void loop() {
        while (!stopped) {
            try {
                // The 5-second timeout wakes the loop regularly to recheck stopped and the idle
                // limit even with no traffic.
                serverSocket.setSoTimeout(5000);
                final Socket s = serverSocket.accept();
                pool.execute(new Runnable() {
                    public void run() {
                        // Any failure in a request is swallowed so one bad client cannot kill a
                        // pool thread, and the socket is closed either way.
                        try { serve(s); } catch (Throwable ignored) {}
                        try { s.close(); } catch (IOException ignored) {}
                    }
                });
            } catch (SocketTimeoutException te) {
                if (System.currentTimeMillis() - lastUse > IDLE_MS) {
                    stop();
                    if (RUNNING == this) RUNNING = null;
                }
            } catch (Exception e) {
                // Other accept errors, such as the socket closed by stop(), pause briefly to avoid
                // a busy spin; an interrupt ends the loop.
                if (!stopped) try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /**
     * Reads raw bytes up to LF, drops CR, and casts each byte to char, so non-ASCII bytes come out
     * as Latin-1 characters. Returns null only at end of stream with nothing read; partial text
     * before end of stream is returned. More than 16384 bytes, CRs included, throws.
     */
    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        int count = 0;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') sb.append((char) c);
            if (++count > 16384) throw new IOException("line too long");
        }
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Pairs with no '=' or an empty name are skipped, a repeated name keeps its last value, and
     * URLDecoder also turns '+' into a space.
     */
    static Map<String, String> query(String q) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        if (q == null) return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                  URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    void serve(Socket s) throws Exception {
        s.setSoTimeout(60000);
        BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 65536);
        OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
        String request = line(in);
        if (request == null) return;
        String[] rl = request.split(" ");
        // A request line without at least a method and a target closes the connection with no
        // response.
        if (rl.length < 2) return;
        String method = rl[0], target = rl[1];
        Map<String, String> head = new HashMap<String, String>();
        String hline;
        // Header names are lowercased so lookups such as "range" ignore case; lines without a
        // colon are ignored and duplicates keep the last value.
        while ((hline = line(in)) != null && !hline.isEmpty()) {
            int colon = hline.indexOf(':');
            if (colon > 0) head.put(hline.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                    hline.substring(colon + 1).trim());
        }
        // split path and query
        String path = target, qs = null;
        int q = target.indexOf('?');
        if (q >= 0) { path = target.substring(0, q); qs = target.substring(q + 1); }
        // URL key check (cheap wrong-path rejection; the address is the secret)
        String base = "/" + key;
        // Checked before lastUse is updated, so wrong-address requests do not extend the idle
        // timer. With key "abc234", "/abc234" redirects, "/abc234/api/ls" passes, and "/abc2345"
        // is refused because it neither equals the base nor starts with "/abc234/".
        if (!path.equals(base) && !path.startsWith(base + "/")) {
            send(out, 403, "text/plain; charset=utf-8",
                "Wrong address. Type the address shown in Seder exactly.".getBytes("UTF-8"));
            return;
        }
        if (path.equals(base)) {   // redirect to the trailing-slash page
            out.write(("HTTP/1.1 302 Found\r\nLocation: " + base + "/\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            out.flush();
            return;
        }
        lastUse = System.currentTimeMillis();
        // The remainder after "/key/", e.g. "/abc234/dl" gives "dl" and "/abc234/" gives the empty
        // string for the page.
        String rest = path.substring(base.length() + 1);
        Map<String, String> args = query(qs);
        try {
            if (method.equals("GET") && (rest.isEmpty())) {
                send(out, 200, "text/html; charset=utf-8", page());
            } else if (method.equals("GET") && rest.equals("api/roots")) {
                List<Object> roots = new ArrayList<Object>();
                for (Object[] r : FileMgr.storages(core))
                    roots.add(Json.obj("name", r[2], "path", ((File) r[1]).getPath()));
                send(out, 200, "application/json", Json.str(Json.obj("roots", roots)).getBytes("UTF-8"));
            } else if (method.equals("GET") && rest.equals("api/ls")) {
                Object result = FileMgr.ls(core, args.get("p"), "name", false, false);
                send(out, 200, "application/json", Json.str(result).getBytes("UTF-8"));
            } else if (method.equals("GET") && rest.equals("dl")) {
                File f = FileMgr.inside(core, args.get("p"));
                if (!f.isFile()) { send(out, 404, "text/plain", "Not found".getBytes()); return; }
                sendFile(out, f, head.get("range"), "1".equals(args.get("view")));
                // Counted only after sendFile returns, so range requests each count and a transfer
                // that throws is not counted.
                downs.incrementAndGet();
                lastEvent = "PC downloaded " + f.getName();
            } else if ((method.equals("PUT") || method.equals("POST")) && rest.equals("up")) {
                File dir = FileMgr.inside(core, args.get("d"));
                if (!dir.isDirectory()) throw new Core.UserError("That folder is gone");
                FileMgr.notInSeder(core, dir);
                String name = FileMgr.checkName(args.get("n"));
                // A missing Content-Length becomes -1 and is refused below; a non-numeric value
                // throws NumberFormatException, which is not a UserError, so the connection closes
                // with no response.
                long len = Long.parseLong(head.containsKey("content-length")
                    ? head.get("content-length") : "-1");
                if (len < 0) throw new Core.UserError("No file");
                // 20 << 20 is 20,971,520 bytes of headroom kept free beyond the upload size.
                if (len + (20 << 20) > dir.getUsableSpace()) throw new Core.UserError("Not enough space on the tablet");
                File dest = Core.uniquePath(new File(dir, name), new HashSet<>());
                // The body is read from the same buffered stream as the headers, so body bytes
                // already buffered during header parsing are not lost.
                receive(in, len, dest);
                ups.incrementAndGet();
                upBytes.addAndGet(len);
                lastEvent = "PC sent " + dest.getName();
                FileMgr.changed();
                // A failed media notification is ignored so the client still gets its success
                // reply.
                try { core.pf.mediaChanged(Collections.singletonList(dest.getPath())); }
                catch (Throwable ignored) {}
                send(out, 200, "application/json",
                    Json.str(Json.obj("ok", true, "name", dest.getName())).getBytes("UTF-8"));
            } else if (method.equals("POST") && rest.equals("mkdir")) {
                Object result = FileMgr.mkdir(core, args.get("d"), args.get("n"));
                send(out, 200, "application/json", Json.str(result).getBytes("UTF-8"));
            } else {
                send(out, 404, "text/plain", "Not found".getBytes());
            }
        } catch (Core.UserError e) {
            // Only UserError becomes a 400 JSON reply; any other exception propagates and ends the
            // connection without a response.
            send(out, 400, "application/json", Json.str(Json.obj("error", e.getMessage())).getBytes("UTF-8"));
        }
    }

    /** Stream an upload into `dest` through the document writer when there is one, else temp file + rename. */
    void receive(InputStream in, long len, File dest) throws IOException {
        Core.DocWriter writer = core.writerFor(dest);
        // Without a writer, data goes to a ".seder-part" file and is renamed at the end, so a
        // cut-off upload never sits under the final name.
        File target = writer != null ? dest : new File(dest.getParentFile(), dest.getName() + ".seder-part");
        OutputStream out = writer != null ? writer.create(target) : new FileOutputStream(target);
        long got = 0;
        try {
            byte[] buf = new byte[65536];
            while (got < len) {
                // Reads no more than the bytes still owed, so nothing past Content-Length is
                // consumed; the cast is safe since the minimum is at most 65536.
                int n = in.read(buf, 0, (int) Math.min(buf.length, len - got));
                if (n < 0) break;
                out.write(buf, 0, n);
                got += n;
                lastUse = System.currentTimeMillis();
            }
        } finally {
            // Closed before the length check so an incomplete file can be deleted.
            out.close();
        }
        if (got != len) {
            if (writer != null) writer.delete(target); else target.delete();
            throw new IOException("upload was cut off");
        }
        if (writer == null && !target.renameTo(dest)) { target.delete(); throw new IOException("could not save"); }
    }

    static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        // Any code other than 200 gets the reason text "Error"; Content-Length is taken from the
        // body bytes.
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(' ')
            .append(code == 200 ? "OK" : "Error").append("\r\n")
            .append("Content-Type: ").append(type).append("\r\n")
            .append("Content-Length: ").append(body.length).append("\r\n")
            .append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    static String mime(String name) {
        switch (Core.extOf(name)) {
            case "pdf": return "application/pdf";
            case "txt": return "text/plain; charset=utf-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    /** GET with Range support — resumable downloads. */
    void sendFile(OutputStream out, File f, String range, boolean inline) throws IOException {
        // For an empty file end starts at -1, which the reset below keeps, giving a zero-length
        // 200 response.
        long len = f.length(), start = 0, end = len - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            try {
                // "bytes=100-" gives start 100 and end len-1; "bytes=100-199" caps end at len-1. A
                // suffix form like "bytes=-500" fails to parse, leaving start 0 and sending the
                // whole file.
                String[] parts = range.substring(6).split("-");
                start = Long.parseLong(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) end = Math.min(Long.parseLong(parts[1]), len - 1);
                partial = true;
            } catch (Exception e) { end = len - 1; partial = false; }
        }
        // A reversed or out-of-file range falls back to the whole file with 200.
        if (start > end || start >= len) { start = 0; end = len - 1; partial = false; }
        // URLEncoder writes spaces as '+', which the filename* parameter would not read back as
        // spaces, so they become %20.
        String disp = URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n")
            .append("Content-Type: ").append(mime(f.getName())).append("\r\n")
            .append("Content-Length: ").append(end - start + 1).append("\r\n")
            .append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        // For example "bytes 100-199/1000" for a 100-byte slice of a 1000-byte file.
        if (partial) h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(len).append("\r\n");
        h.append("Content-Disposition: ").append(inline ? "inline" : "attachment").append("; filename*=UTF-8''").append(disp).append("\r\n\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(start);
            byte[] buf = new byte[65536];
            long rest = end - start + 1;
            while (rest > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, rest));
                if (n < 0) break;
                out.write(buf, 0, n);
                rest -= n;
                // Bytes are counted per chunk written, so an aborted download still adds what was
                // sent.
                downBytes.addAndGet(n);
                lastUse = System.currentTimeMillis();
            }
        } finally { raf.close(); }
        out.flush();
    }

    byte[] page() throws IOException {
        FileMgr.Native nat = FileMgr.nat(core);
        // Page bytes come from the native asset first, then transfer.html in the seder.assets
        // folder (default "assets"), then a one-line built-in page.
        byte[] b = nat == null ? null : nat.asset("transfer.html");
        if (b == null) {   // fallback: page from the assets folder on disk
            File f = new File(System.getProperty("seder.assets", "assets"), "transfer.html");
            if (f.isFile()) {
                b = new byte[(int) f.length()];
                DataInputStream d = new DataInputStream(new FileInputStream(f));
                d.readFully(b); d.close();
            }
        }
        return b == null ? "<!doctype html><title>Seder</title><p>Seder Wi-Fi transfer is on.</p>".getBytes("UTF-8") : b;
    }
}
