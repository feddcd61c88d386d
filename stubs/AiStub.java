// Stand-in for the image-edit service behind Seder's AI photo edit, for tests and tries on this
// machine (loopback only). It answers POST /v1/images/edits: it reads the "image" part of the
// multipart request and sends back that picture in grey, as the service's JSON with b64_json.
// A request without a key gets 401. Start: java stubs/AiStub.java [port]; it prints "port N".
// Point the app at it with -Dseder.ai.base=http://127.0.0.1:N.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.imageio.ImageIO;

public class AiStub {
    public static void main(String[] args) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        s.createContext("/v1/images/edits", AiStub::serve);
        s.start();
        System.out.println("port " + s.getAddress().getPort());
    }

    /** The bytes of the multipart part with the given name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        if (at < 0) return null;
        int start = text.indexOf("\r\n\r\n", at) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        return start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    static void serve(HttpExchange x) {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = x.getRequestBody().readAllBytes();
            int code = 200;
            String out;
            byte[] image = type.contains("boundary=") ? part(body, type.substring(type.indexOf("boundary=") + 9), "image") : null;
            BufferedImage in = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() < 12) {
                code = 401;
                out = "{\"error\":{\"message\":\"Incorrect API key provided.\"}}";
            } else if (in == null) {
                code = 400;
                out = "{\"error\":{\"message\":\"An image is required.\"}}";
            } else {
                BufferedImage grey = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < in.getHeight(); y++) for (int x0 = 0; x0 < in.getWidth(); x0++) {
                    int p = in.getRGB(x0, y), v = ((p >> 16 & 255) * 30 + (p >> 8 & 255) * 59 + (p & 255) * 11) / 100;
                    grey.setRGB(x0, y, v << 16 | v << 8 | v);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(grey, "png", png);
                out = "{\"created\":" + System.currentTimeMillis() / 1000 + ",\"data\":[{\"b64_json\":\""
                        + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}]}";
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
