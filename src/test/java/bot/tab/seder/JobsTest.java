/*
 * Checks the job runner. The organize preview and apply run as jobs that Phone.waitJob follows to
 * "done", and a scan can be cancelled while it runs. An apply left half done by an ended process
 * is found through its saved plan and journal and finished once a new Phone starts. The journal
 * test writes those files through Jobs.of into the application's files folder, where the Phone
 * built after it is expected to find them.
 */
package bot.tab.seder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void organizeRunsAsJobsToDone() throws Exception {
        File root = tmp.newFolder("phone");
        Phone.file(root, "Download/a.jpg", "jpeg");
        Phone.file(root, "Download/b.pdf", "pdf");
        Phone p = new Phone(root);
        Map<String, Object> prev = p.call("/api/organize/preview");
        // The preview's moves are read from the first response, while waitJob confirms that its
        // job ended.
        assertEquals("done", p.waitJob((String) prev.get("job")).get("state"));
        List<Object> ids = new ArrayList<>();
        for (Object m : (List<?>) prev.get("moves")) ids.add(((Map<?, ?>) m).get("id"));
        assertEquals(2, ids.size());
        assertEquals(true, p.call("/api/organize/apply", "ids", ids).get("ok"));
        // The newest job is expected first in the list, so index 0 is the apply just started.
        Map<?, ?> apply = (Map<?, ?>) ((List<?>) p.call("/api/jobs/list").get("jobs")).get(0);
        assertEquals("org_apply", apply.get("kind"));
        Map<String, Object> done = p.waitJob((String) apply.get("id"));
        assertEquals("done", done.get("state"));
        // Both planned moves are counted, so moved is 2.
        assertEquals(2L, ((Map<?, ?>) done.get("result")).get("moved"));
        assertFalse(new File(root, "Download/a.jpg").exists());
    }

    @Test public void cancelStopsARunningScan() throws Exception {
        File root = tmp.newFolder("phone");
        for (int i = 0; i < 40; i++) Phone.file(root, "Download/f" + i + ".txt", "same");
        Phone p = new Phone(root);
        // SLOW_MS is a static shared by every test, so it is raised only around this scan, which
        // gives the cancel time to land while the forty files are still being read, and is reset
        // in finally even if an assert fails.
        Core.SLOW_MS = 100;
        try {
            String id = (String) p.call("/api/scan/start", "path", "@phone").get("job");
            assertEquals(true, p.call("/api/jobs/cancel", "id", id).get("ok"));
            assertEquals("cancelled", p.waitJob(id).get("state"));
        } finally { Core.SLOW_MS = 0; }
        // An unknown id reports ok as false rather than throwing.
        assertEquals(false, p.call("/api/jobs/cancel", "id", "nope").get("ok"));
    }

    @Test public void interruptedApplyGoesOnFromItsJournal() throws Exception {
        File root = tmp.newFolder("phone");
        File a = Phone.file(root, "in/a.txt", "a"), b = Phone.file(root, "in/b.txt", "b");
        File a2 = new File(root, "out/a.txt"), b2 = new File(root, "out/b.txt");
        // what a process that ended mid-move leaves behind: the plan, and a journal with one move
        Jobs jr = Jobs.of(RuntimeEnvironment.getApplication().getFilesDir());
        Jobs.Job j = jr.start("org_apply", "Organize", Json.obj("total", 2));
        List<Object> moves = new ArrayList<>();
        moves.add(Json.obj("from", a.getPath(), "to", a2.getPath()));
        moves.add(Json.obj("from", b.getPath(), "to", b2.getPath()));
        jr.savePlan(j, Json.obj("kind", "org_apply", "moves", moves));
        // intent is written before the move and journal after it, so the journal records that a to
        // a2 both began and finished, while b has no entry.
        Jobs.intent(jr.journalFile(j), a.getPath(), a2.getPath());
        Core.moveFile(a, a2, null);
        Jobs.journal(jr.journalFile(j), a.getPath(), a2.getPath());
        // Marking the job not live makes it count as interrupted, so exactly one is found.
        j.live = false;
        assertEquals(1, jr.interrupted().size());

        Phone p = new Phone(root);
        // Listing jobs on the fresh Phone is expected to start the resumed job, and waitJob then
        // follows it by the same id.
        p.call("/api/jobs/list");
        Map<String, Object> done = p.waitJob(j.id);
        assertEquals("done", done.get("state"));
        assertTrue(a2.isFile() && b2.isFile() && !b.exists());
        // moved counts a, moved before the stop, as well as b, so the total is 2.
        assertEquals(2L, ((Map<?, ?>) done.get("result")).get("moved"));
    }
}
