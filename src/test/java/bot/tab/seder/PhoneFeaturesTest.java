/*
 * Drives three phone features end to end through the Phone harness, sending JSON actions to the
 * page bridge and reading the decoded maps back. One test writes generated photos and expects the
 * "similar" tool to group only the look-alikes. One stands up a contacts provider and walks
 * through a scan, a refused unconfirmed merge, a confirmed merge and its undo. One looks up zip
 * codes for Shabbos times. Each test builds its own Phone over a fresh temporary folder, so no
 * storage carries between them.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PhoneFeaturesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A noisy photo that darkens to the right or to the left, with a little noise of its own. */
    static void noisy(File f, boolean toRight, long seed) throws Exception {
        BufferedImage im = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) {
            // With toRight, x=0 gives 400*200/400 = 200 and x=399 gives 1*200/400 = 0 in integer
            // math, so the base falls from left to right; nextInt(40) adds 0 to 39, so v stays at
            // most 239 and fits in one colour byte.
            int v = (toRight ? 400 - x : x) * 200 / 400 + r.nextInt(40);
            // The same v in red, green and blue makes a grey pixel.
            im.setRGB(x, y, v << 16 | v << 8 | v);
        }
        f.getParentFile().mkdirs();
        ImageIO.write(im, "jpg", f);
    }

    @Test public void lookAlikePhotosAreGrouped() throws Exception {
        File root = tmp.newFolder("phone");
        noisy(new File(root, "DCIM/Camera/IMG_20240101_101010.jpg"), true, 1);
        noisy(new File(root, "DCIM/Camera/IMG_20240101_101012.jpg"), true, 2);
        // The third photo ramps the other way, so only the first two should look alike; their
        // different seeds keep them from being byte-identical.
        noisy(new File(root, "DCIM/Camera/IMG_20240101_101014.jpg"), false, 3);
        Phone p = new Phone(root);
        Map<String, Object> s = p.tool("similar", "source", "@phone");
        List<?> groups = (List<?>) ((Map<?, ?>) s.get("result")).get("groups");
        assertEquals(String.valueOf(s), 1, groups.size());
        assertTrue(Json.str(groups).contains("101010") && Json.str(groups).contains("101012"));
        assertTrue(!Json.str(groups).contains("101014"));
    }

    @Test public void duplicateContactsScanMergeAndUndo() throws Exception {
        PhoneContacts book = Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        book.add("Dina Levy", "com.google", "+1 845 555 0101");
        book.add("Dina L", "local", "(845) 555-0101", "dina@example.com");
        book.add("Moshe", "com.google", "+1 212 555 0199");
        book.add("Dina WA", "com.whatsapp", "+1 845 555 0101");
        File root = tmp.newFolder("phone");
        Phone p = new Phone(root);
        // Before the contacts permissions are granted, the scan is expected to answer perm "ask"
        // rather than any data.
        assertEquals("ask", p.call("/api/v34/contacts/scan").get("perm"));
        Shadows.shadowOf(p.activity.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        Map<String, Object> scan = p.call("/api/v34/contacts/scan");
        // Four rows were added, but the scan is expected to report a total of three.
        assertEquals(3L, scan.get("total"));
        List<?> groups = (List<?>) scan.get("groups");
        assertEquals(1, groups.size());
        List<String> ids = new java.util.ArrayList<>();
        for (Object it : (List<?>) ((Map<?, ?>) groups.get(0)).get("items")) ids.add(String.valueOf(((Map<?, ?>) it).get("id")));
        // Without confirm true, the merge is refused with an error; the confirmed call below does
        // the work.
        assertTrue(p.call("/api/v34/contacts/merge", "groups", List.of(Json.obj("keep", ids.get(0), "ids", ids))).containsKey("error"));
        Map<String, Object> merged = p.call("/api/v34/contacts/merge", "confirm", true,
                "groups", List.of(Json.obj("keep", ids.get(0), "ids", ids)));
        assertEquals(String.valueOf(merged), 1L, merged.get("removed"));
        assertTrue(new File((String) merged.get("backup")).length() > 0);
        Map<String, Object> after = p.call("/api/v34/contacts/scan");
        assertEquals(2L, after.get("total"));
        // The email that only the second entry held is expected on the kept contact after the
        // merge, checked straight in the provider's Data table.
        assertEquals(1, book.query(android.provider.ContactsContract.Data.CONTENT_URI, null, "contact_id = ? AND data1 = ?",
                new String[]{ids.get(0), "dina@example.com"}, null).getCount());
        // Undo by the merge's id puts the removed contact back, so the scan total returns to
        // three.
        assertEquals(1L, p.call("/api/v34/contacts/undo", "id", merged.get("id")).get("restored"));
        assertEquals(3L, p.call("/api/v34/contacts/scan").get("total"));
    }

    @Test public void shabbosZipLookup() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        Map<String, Object> z = p.call("/api/v34/shabbos/zip", "zip", "10001");
        assertEquals("New York, NY", z.get("place"));
        assertEquals(40.75, ((Number) z.get("lat")).doubleValue(), 0.01);
        // A three-digit code is expected to fail with a "not found" error.
        assertTrue(String.valueOf(p.call("/api/v34/shabbos/zip", "zip", "123").get("error")).contains("not found"));
        assertEquals("Ferndale, NY", p.call("/api/v34/shabbos/set", "zip", "12734").get("place"));
    }
}
