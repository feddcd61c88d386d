// Stand-in for the map tile server behind Seder's photo map, for tests and tries on this machine
// (loopback only). It answers GET /Z/X/Y.png with a plain 256 px PNG of one colour, which differs
// from tile to tile. Start: java stubs/TileStub.java [port]; it prints "port N". Point the app at
// it with -Dseder.tiles=http://127.0.0.1:N/.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

public class TileStub {
    public static void main(String[] args) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        s.createContext("/", TileStub::serve);
        s.start();
        System.out.println("port " + s.getAddress().getPort());
    }

    static void serve(HttpExchange x) {
        try {
            String[] p = x.getRequestURI().getPath().replaceAll("^/|\\.png$", "").split("/");
            if (p.length != 3 || !String.join("", p).matches("\\d+")) { x.sendResponseHeaders(404, -1); return; }
            BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tile.createGraphics();
            g.setColor(new Color(Integer.parseInt(p[1]) * 40 % 256, Integer.parseInt(p[2]) * 40 % 256, 120 + Integer.parseInt(p[0]) * 6));
            g.fillRect(0, 0, 256, 256);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(tile, "png", png);
            x.getResponseHeaders().set("Content-Type", "image/png");
            x.sendResponseHeaders(200, png.size());
            png.writeTo(x.getResponseBody());
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }
}
