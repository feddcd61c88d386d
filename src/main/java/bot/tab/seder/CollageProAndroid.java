package bot.tab.seder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Android-side image route of CollagePro — serves a decoded, long-edge-capped
 * PREVIEW as a JPEG.
 */
final class CollageProAndroid {

    /** The decoded, long-edge-capped PREVIEW of file {@code p} as a JPEG; 404 on any failure. */
    static WebResourceResponse image(Core core, Uri uri) {
        Map<String, String> hdr = new HashMap<>();
        hdr.put("Access-Control-Allow-Origin", "*");
        hdr.put("Cache-Control", "no-store");
        try {
            File f = Tools.readable(core, uri.getQueryParameter("p"));
            int cap;
            // Preview size from "s", default 2048 px, clamped to 64..4096.
            try { cap = Integer.parseInt(uri.getQueryParameter("s")); } catch (Exception e) { cap = 2048; }
            // For example, s = 10000 gives 4096, s = 10 gives 64, and a missing or non-numeric s
            // gives 2048.
            cap = Math.max(64, Math.min(4096, cap));
            Bitmap b = Thumbs.decode(f, cap);
            if (b == null) throw new IOException("no picture");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 95, bo);
            // The JPEG bytes are already in bo, so the bitmap can be freed before responding.
            b.recycle();
            return new WebResourceResponse("image/jpeg", null, 200, "OK", hdr,
                    new ByteArrayInputStream(bo.toByteArray()));
        } catch (Throwable t) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", hdr,
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}
