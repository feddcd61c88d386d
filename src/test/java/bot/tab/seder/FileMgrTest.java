/*
 * Drives the file manager's routes through Phone.call against a phone root made in a temporary
 * folder. It checks listing, rename, move and new folders, then the guards that refuse protected
 * paths, paths outside the root and bad names. Last, it checks that the photo index notices a file
 * written after it was first read.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileMgrTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void listsRenamesAndMoves() throws Exception {
        File root = tmp.newFolder("phone");
        Phone.file(root, "Docs/b.txt", "b");
        Phone.file(root, "Docs/a.pdf", "a");
        new File(root, "Docs/Sub").mkdirs();
        Phone p = new Phone(root);
        // The listing is expected to put the folder Sub ahead of the two files, with the second
        // entry carrying kind "doc".
        List<?> items = (List<?>) p.call("/api/f/ls", "path", root + "/Docs").get("items");
        assertEquals("Sub", ((Map<?, ?>) items.get(0)).get("name"));
        assertEquals("doc", ((Map<?, ?>) items.get(1)).get("k"));
        assertEquals(true, p.call("/api/f/rename", "path", root + "/Docs/b.txt", "name", "c.txt").get("ok"));
        // move takes a list of paths and reports each one it moved, so one path gives a list of
        // size one; c.txt is the name the rename above gave b.txt.
        Map<String, Object> mv = p.call("/api/f/move", "paths", Arrays.asList(root + "/Docs/c.txt"), "dest", root + "/Docs/Sub");
        assertEquals(1, ((List<?>) mv.get("moved")).size());
        assertTrue(new File(root, "Docs/Sub/c.txt").isFile());
        assertEquals(true, p.call("/api/f/mkdir", "path", root.getPath(), "name", "New").get("ok"));
    }

    @Test public void guardsRefuseProtectedOutsideAndBadNames() throws Exception {
        File root = tmp.newFolder("phone");
        Phone.file(root, "Maaser/list.txt", "x");
        Phone p = new Phone(root);
        assertTrue(String.valueOf(p.call("/api/f/rename", "path", root + "/Maaser/list.txt", "name", "y.txt").get("error"))
                .contains("protected"));
        // The temporary folder's own root is the parent of the phone root, so it lies outside it.
        assertTrue(String.valueOf(p.call("/api/f/ls", "path", tmp.getRoot().getPath()).get("error")).contains("not on this phone"));
        // A name with a slash and the name ".." are both refused, so a new folder can't land
        // anywhere but inside the given path.
        assertTrue(String.valueOf(p.call("/api/f/mkdir", "path", root.getPath(), "name", "a/b").get("error")).contains("can't be used"));
        assertTrue(String.valueOf(p.call("/api/f/mkdir", "path", root.getPath(), "name", "..").get("error")).contains("can't be used"));
    }

    @Test public void indexSeesAFileAddedAfterItWasBuilt() throws Exception {
        File root = tmp.newFolder("phone");
        Phone.file(root, "DCIM/a.jpg", "1");
        Phone p = new Phone(root);
        // Totals come back as Long; the second call must count b.jpg without building a new Phone.
        assertEquals(1L, p.call("/api/cp/photos", "album", "").get("total"));
        Phone.file(root, "DCIM/b.jpg", "2");
        assertEquals(2L, p.call("/api/cp/photos", "album", "").get("total"));
    }
}
