/*
 * Checks the host shell around the page: storage volumes and places, per-volume grants, system
 * screens the bridge opens, quitting, kept settings, and the trash with its PIN, undo, restore and
 * auto-empty timing. Each test builds a Phone over temporary folders, registering an SD card
 * before the Phone where the test needs one.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void drivesPlacesAndPhoneRequests() throws Exception {
        File root = tmp.newFolder("phone");
        new File(root, "DCIM").mkdirs();
        new File(root, "Download").mkdirs();
        Phone.file(root, "Download/a.pdf", "a");
        File card = tmp.newFolder("card");
        Phone.card(card);
        Phone p = new Phone(root);
        // raw is used here because /api/volumes answers with a JSON list, which the map cast in
        // call cannot take.
        List<?> vols = (List<?>) Json.parse(p.raw("/api/volumes", "{}"));
        assertEquals(2, vols.size());
        // The card comes second, after the primary storage.
        assertEquals(card.getPath(), ((Map<?, ?>) vols.get(1)).get("path"));
        assertTrue(p.raw("/api/places", "{}").contains("Download"));
        // Granting a mounted volume's path succeeds; a path that no volume has is refused as not
        // plugged in.
        assertEquals(true, p.call("/api/volume/grant", "path", card.getPath()).get("ok"));
        assertTrue(String.valueOf(p.call("/api/volume/grant", "path", "/nowhere").get("error")).contains("not plugged in"));
        p.call("/api/perm");
        // perm opens the all-files access settings screen, read back from the activity's started
        // intents.
        Intent asked = Shadows.shadowOf(p.activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        p.call("/api/reveal", "path", root + "/Download/a.pdf");
        Intent view = Shadows.shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the PDF MIME type.
        assertEquals("application/pdf", view.getType());
        p.call("/api/quit");
        // quit finishes the activity.
        assertTrue(p.activity.isFinishing());
    }

    @Test public void settingsAreKept() throws Exception {
        Phone p = new Phone(tmp.newFolder("phone"));
        p.call("/api/prefs/set", "weekly", true);
        assertEquals(true, p.call("/api/prefs/get").get("weekly"));
    }

    @Test public void autoEmptySwitchedOnKeepsTheTrashForThirtyDays() throws Exception {
        File root = tmp.newFolder("phone");
        File a = Phone.file(root, "Download/a.txt", "aaa");
        Phone p = new Phone(root);
        p.call("/api/prefs/set", "autoEmpty", false);
        p.call("/api/recycle", "paths", Arrays.asList(a.getPath()));
        Map<String, Long> times = Prefs.trashTimes(p.activity.core);   // trashed 40 days ago
        // Each recorded trash time is moved back 40 days; 40L keeps the math in long, since 40 ×
        // 86,400,000 = 3,456,000,000 would overflow int.
        times.replaceAll((path, t) -> t - 40L * 86_400_000);
        Prefs.saveTimes(p.activity.core, times);
        p.call("/api/prefs/set", "autoEmpty", true);
        // With auto-empty only just switched on, the 40-day-old item is expected to stay, and its
        // countdown shows the full 30 days.
        assertEquals(0L, p.call("/api/trash/autoempty").get("deleted"));
        assertTrue(Json.str(p.call("/api/v33/trash/list")).contains("\"daysLeft\":30"));
    }

    @Test public void trashPinUndoAndRestore() throws Exception {
        File root = tmp.newFolder("phone");
        File a = Phone.file(root, "Download/a.txt", "aaa"), b = Phone.file(root, "Download/b.txt", "bbbb");
        File card = tmp.newFolder("card"), c = Phone.file(card, "Docs/c.txt", "cc");
        Phone.card(card);
        Phone p = new Phone(root);
        // The third path does not exist, so it is reported under failed while the two real files
        // are recycled.
        Map<String, Object> r = p.call("/api/recycle", "paths", Arrays.asList(a.getPath(), b.getPath(), root + "/gone.txt"));
        assertEquals(2, ((List<?>) r.get("recycled")).size());
        assertEquals(1, ((List<?>) r.get("failed")).size());
        assertFalse(a.exists());
        assertEquals(2L, p.call("/api/trash/info").get("count"));
        // Undo with the id from the recycle answer restores both files.
        p.call("/api/undo", "id", r.get("undo"));
        assertTrue(a.isFile() && b.isFile());

        p.call("/api/recycle", "paths", Arrays.asList(a.getPath()));
        p.call("/api/pin/set", "pin", "1234");
        // Setting a PIN marks the trash info as locked.
        assertEquals(true, p.call("/api/trash/info").get("locked"));
        assertTrue(p.call("/api/trash/list", "pin", "9999").containsKey("error"));
        assertEquals(true, p.call("/api/pin/check", "pin", "1234").get("ok"));
        Map<String, Object> list = p.call("/api/v33/trash/list", "pin", "1234");
        assertTrue(Json.str(list).contains("a.txt"));
        p.call("/api/v33/trash/restore", "all", true, "pin", "1234");
        assertTrue(a.isFile());
        p.call("/api/recycle", "paths", Arrays.asList(b.getPath(), c.getPath()));
        // Emptying with a wrong PIN is refused.
        assertTrue(p.call("/api/trash/empty", "pin", "0000").containsKey("error"));
        assertEquals(2L, p.call("/api/trash/empty", "pin", "1234").get("deleted"));   // the card's trash too
        assertEquals(0L, ((Number) p.call("/api/trash/info", "pin", "1234").get("count")).longValue());
        p.call("/api/pin/clear", "pin", "1234");
        // Clearing the PIN drops the locked key from the trash info entirely.
        assertFalse(p.call("/api/trash/info").containsKey("locked"));
    }
}
