/*
 * Robolectric tests of the storage tools, each building a Phone over a temporary folder, often
 * with a second folder plugged in as a card, and checking both the answers and the files left on
 * disk: usage, sort, junk, eject preparation, manual and scheduled backups, screenshot tidying,
 * the tools run through Phone.tool, gathering the app's folders under Seder, and a Saf move on a
 * provider that cannot move.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StorageToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void usageSortJunkAndEject() throws Exception {
        File root = tmp.newFolder("phone");
        CleaningTest.old(root, "Download/a.pdf", "pdf", 40);
        CleaningTest.old(root, "Download/b.jpg", "jpg", 70);
        CleaningTest.old(root, "Download/c.tmp", "", 10);
        File card = tmp.newFolder("card");
        // The card is registered before the Phone is built, as Start does; @phone below names the
        // phone's own storage.
        Phone.card(card);
        Phone p = new Phone(root);
        assertTrue(Json.str(p.call("/api/v32/vol/usage", "path", "@phone")).contains("Documents"));
        Map<String, Object> prev = p.call("/api/v32/sort/preview", "source", "@phone", "mode", "type");
        assertTrue(String.valueOf(prev), Json.l(prev, "count", 0) >= 2);
        // Apply takes the count the preview reported; 99 does not match it and gets an error key
        // instead.
        assertTrue(p.call("/api/v32/sort/apply", "count", 99).containsKey("error"));
        Map<String, Object> applied = p.call("/api/v32/sort/apply", "count", prev.get("count"));
        assertFalse(String.valueOf(applied), new File(root, "Download/a.pdf").exists());
        assertTrue(Json.str(p.call("/api/v32/junk", "source", "@phone")).contains("c.tmp"));
        // The ternary turns a missing error key into true and an error into null, so this passes
        // only when eject preparation answers without an error.
        assertEquals(true, p.call("/api/v32/eject/prep", "path", card.getPath()).containsKey("error") ? null : true);
    }

    @Test public void backupToTheCardAndOnSchedule() throws Exception {
        File root = tmp.newFolder("phone");
        File photo = Phone.file(root, "DCIM/Camera/a.jpg", "photo");
        File card = tmp.newFolder("card");
        Phone.card(card);
        Phone p = new Phone(root);
        Map<String, Object> plan = p.call("/api/v32/backup/plan", "dest", card.getPath(), "what", Arrays.asList("photos"));
        // JSON numbers come back as Long, hence 1L; the single photo made above is the one new
        // file.
        assertEquals(String.valueOf(plan), 1L, plan.get("newFiles"));
        p.call("/api/v32/backup/start", "dest", card.getPath(), "what", Arrays.asList("photos"));
        Map<String, Object> st = p.call("/api/v32/backup/status");
        // The backup runs in the background: poll every 50 ms, at most 400 times (about 20
        // seconds), while the state is running.
        for (int i = 0; i < 400 && "running".equals(st.get("state")); i++) { Thread.sleep(50); st = p.call("/api/v32/backup/status"); }
        assertEquals(String.valueOf(st), "done", st.get("state"));
        // The copy keeps its path relative to the phone root, placed under Seder/Backup on the
        // card.
        File copy = new File(card, "Seder/Backup/DCIM/Camera/a.jpg");
        assertTrue(copy.isFile());
        assertEquals(0L, p.call("/api/v32/backup/plan", "dest", card.getPath(), "what", Arrays.asList("photos")).get("newFiles"));
        assertEquals(true, p.call("/api/v32/backup/cancel").get("ok"));

        // the scheduled backup, run by the periodic sweep
        Shadows.shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Phone.file(root, "DCIM/Camera/b.jpg", "new photo");
        // Turning the schedule on stores the destination and categories the periodic job then
        // uses; b.jpg was made after the manual backup, so only the sweep can copy it.
        assertEquals(true, p.call("/api/f/backup/set", "on", true, "dest", card.getPath(), "what", Arrays.asList("photos")).get("on"));
        assertEquals(true, p.call("/api/f/backup/get").get("on"));
        // The periodic job is run here in the test, and the next assertion expects the copy
        // finished by the time runJob returns.
        ComponentsTest.runJob(AutoJob.JOB_PERIODIC);
        assertTrue(new File(card, "Seder/Backup/DCIM/Camera/b.jpg").isFile());
    }

    @Test public void screenshotAutoTidy() throws Exception {
        File root = tmp.newFolder("phone");
        File shot = CleaningTest.old(root, "Pictures/Screenshots/Screenshot_old.png", "png", 20);
        File fresh = CleaningTest.old(root, "Pictures/Screenshots/Screenshot_new.png", "png", 1);
        Phone p = new Phone(root);
        // With a 14-day limit, the screenshot made with 20 is expected to be moved and the one
        // made with 1 to stay, as the asserts below check.
        assertEquals(true, p.call("/api/v33/shots/set", "on", true, "days", 14).get("on"));
        assertEquals(14L, p.call("/api/v33/shots/get").get("days"));
        assertTrue(Json.str(p.call("/api/v33/shots/preview")).contains("Screenshot_old.png"));
        Map<String, Object> run = p.call("/api/v33/shots/run");
        assertEquals(String.valueOf(run), 1L, run.get("moved"));
        assertFalse(shot.exists());
        assertTrue(fresh.exists());
        assertEquals(true, p.call("/api/v33/shots/seen").get("ok"));
    }

    @Test public void extraTools() throws Exception {
        File root = tmp.newFolder("phone");
        CleaningTest.old(root, "Download/old.zip", "zip", 200);
        CleaningTest.old(root, "WhatsApp/Media/WhatsApp Video/VID-1.mp4", "video", 200);
        CleaningTest.old(root, "Movies/long.mp4", "video", 20);
        CleaningTest.old(root, "DCIM/Camera/IMG_20240101_101010.jpg", "x", 30);
        File secret = CleaningTest.old(root, "Pictures/Private/a.jpg", "x", 30);
        Phone p = new Phone(root);
        // Phone.tool answers a map whose result key holds the tool's own answer and whose error
        // key, when present, holds a failure.
        Map<?, ?> dl = (Map<?, ?>) p.tool("olddl", "days", 90).get("result");
        assertTrue(String.valueOf(dl), Json.str(dl).contains("old.zip"));
        Map<?, ?> wa = (Map<?, ?>) p.tool("wa", "days", 90).get("result");
        assertTrue(String.valueOf(wa), Json.str(wa).contains("VID-1.mp4"));
        Map<?, ?> vids = (Map<?, ?>) p.tool("videos", "min", 1).get("result");
        assertTrue(String.valueOf(vids), Json.str(vids).contains("long.mp4"));
        Map<?, ?> hide = (Map<?, ?>) p.tool("hide").get("result");
        assertTrue(String.valueOf(hide), Json.str(hide).contains("Private"));
        assertTrue(Json.str(p.call("/api/jobs/list")).contains("Hide a folder"));
        p.tool("hideapply", "hide", Arrays.asList(secret.getParent()));
        // Applying hide drops a .nomedia file into the folder listed, here Private.
        assertTrue(new File(secret.getParentFile(), ".nomedia").exists());
        Map<?, ?> ren = (Map<?, ?>) p.tool("rename").get("result");
        assertTrue(String.valueOf(ren), Json.str(ren).contains("2024-01-01"));
        p.tool("renameapply", "paths", Arrays.asList(root + "/DCIM/Camera/IMG_20240101_101010.jpg"));
        assertFalse(new File(root, "DCIM/Camera/IMG_20240101_101010.jpg").exists());
        PhoneFeaturesTest.noisy(new File(root, "DCIM/Camera/sharp.jpg"), true, 5);
        Map<String, Object> blur = p.tool("blur");
        assertEquals(String.valueOf(blur), null, blur.get("error"));
        // blur must answer without an error and count exactly one photo.
        assertEquals(1L, ((Map<?, ?>) blur.get("result")).get("photos"));

        File card = tmp.newFolder("card");
        Phone.card(card);
        Map<?, ?> scan = (Map<?, ?>) p.tool("backupscan", "dest", card.getPath()).get("result");
        assertTrue(String.valueOf(scan), Json.l((Map<?, ?>) scan, "count", 0) == 4);
        Map<String, Object> done = p.tool("backup");
        assertTrue(String.valueOf(done), Json.l((Map<?, ?>) done.get("result"), "copied", 0) > 0);
        // This backup writes under Seder/Seder Backup on the card, apart from the Seder/Backup
        // folder the v32 backup uses.
        assertTrue(new File(card, "Seder/Seder Backup").isDirectory());
    }

    @Test public void sederHomeGathersItsFolders() throws Exception {
        File root = tmp.newFolder("phone");
        File made = Phone.file(root, "Pictures/Seder sorted/a.jpg", "x");
        Phone p = new Phone(root);
        List<String[]> moves = new ArrayList<>();
        moves.add(new String[]{root + "/Download/a.jpg", made.getPath()});
        // The undo record names Pictures/Seder sorted as a folder the app made, and the home check
        // below is expected to find Pictures because of it; the move's source path need not exist.
        p.activity.core.saveUndo("organize", moves, null, null, Arrays.asList(made.getParent()));
        Map<String, Object> check = p.call("/api/home/check");
        assertTrue(String.valueOf(check), Json.str(check).contains("Pictures"));
        Map<String, Object> prev = p.call("/api/home/preview");
        Map<String, Object> applied = p.call("/api/home/apply", "plan", prev.get("plan"));
        assertFalse(String.valueOf(applied), applied.containsKey("error"));
        File moved = new File(root, "Seder/Pictures/Seder sorted/a.jpg");
        // The gathering runs in the background, so poll for up to 20 seconds until the file lands
        // under Seder/Pictures with its folder path kept.
        for (int i = 0; i < 400 && !moved.isFile(); i++) Thread.sleep(50);
        assertTrue(moved.isFile());
        assertEquals(true, p.call("/api/home/dismiss").get("ok"));
    }

    /** A drive's documents, as a provider that renames, makes and deletes them, and answers a move
     *  with no document: it cannot move one. */
    public static class NoMoveDrive extends ContentProvider {
        /**
         * Static, since Robolectric builds the provider itself; the test sets it before
         * registering the provider.
         */
        static File top;
        /**
         * Document ids are card: followed by the path relative to top, so card:Docs/c.txt maps to
         * top/Docs/c.txt; uri does the reverse, with the +1 skipping the separator after top.
         */
        static File of(Uri u) { return new File(top, DocumentsContract.getDocumentId(u).substring("card:".length())); }
        static Uri uri(File f) { return DocumentsContract.buildDocumentUriUsingTree(TREE, "card:" + f.getPath().substring(top.getPath().length() + 1)); }
        /**
         * The tree's root document is card: with an empty path, which of resolves to top itself.
         */
        static final Uri TREE = DocumentsContract.buildTreeDocumentUri("drive", "card:");

        @Override public Bundle call(String method, String arg, Bundle in) {
            File f = of(in.getParcelable(DocumentsContract.EXTRA_URI, Uri.class));
            String name = in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            // Methods are matched by the end of their name; a move answers a bundle with no
            // EXTRA_URI, so the platform's moveDocument returns null for it.
            if (method.endsWith("moveDocument")) return out;
            if (method.endsWith("deleteDocument")) f.delete();
            else if (method.endsWith("renameDocument") && f.renameTo(new File(f.getParentFile(), name)))
                out.putParcelable(DocumentsContract.EXTRA_URI, uri(new File(f.getParentFile(), name)));
            else if (method.endsWith("createDocument")) {
                File made = new File(f, name);
                // Only a folder is made on disk here; a new file appears once openFile opens its
                // URI.
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(in.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) made.mkdir();
                out.putParcelable(DocumentsContract.EXTRA_URI, uri(made));
            }
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // parseMode turns w into write, create and truncate, so opening a new document's URI
            // for writing makes the file.
            return ParcelFileDescriptor.open(of(u), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void aDriveThatCannotMoveGetsACopy() throws Exception {
        NoMoveDrive.top = tmp.newFolder("card");
        File c = Phone.file(NoMoveDrive.top, "Docs/c.txt", "cc");
        // Registered under drive, the authority of TREE, so calls on the tree's URIs reach this
        // provider.
        Robolectric.setupContentProvider(NoMoveDrive.class, "drive");
        // The drive cannot move, so the assertions below expect Saf.move to end with the source
        // gone and the same bytes at the target; Kept did not exist before.
        new Saf(RuntimeEnvironment.getApplication().getContentResolver(), NoMoveDrive.TREE, NoMoveDrive.top)
                .move(c, new File(NoMoveDrive.top, "Kept/c.txt"));
        assertFalse(c.exists());
        assertEquals("cc", new String(java.nio.file.Files.readAllBytes(new File(NoMoveDrive.top, "Kept/c.txt").toPath())));
    }
}
