package bot.tab.seder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One task per folder in a parallel crawl. All tasks share the pending counter and the latch, and
 * the latch opens when the last queued folder finishes.
 */
class Core$1Visit implements Runnable {
    final Core core;
    final AtomicInteger pending; final ExecutorService ex;
    final java.util.concurrent.atomic.AtomicBoolean cancel;
    final java.util.List dirsOut; final boolean skipSystem; final java.util.Set skipPaths;
    final Object lock; final Core.OnFile onFile; final java.util.concurrent.CountDownLatch done;
    final File dir; final int depth;
    Core$1Visit(Core core, File dir, int depth, AtomicInteger pending, ExecutorService ex,
         java.util.concurrent.atomic.AtomicBoolean cancel, java.util.List dirsOut, boolean skipSystem,
         java.util.Set skipPaths, Object lock, Core.OnFile onFile, java.util.concurrent.CountDownLatch done) {
        this.core = core;
        this.pending = pending; this.ex = ex; this.cancel = cancel; this.dirsOut = dirsOut;
        this.skipSystem = skipSystem; this.skipPaths = skipPaths; this.lock = lock;
        this.onFile = onFile; this.done = done; this.dir = dir; this.depth = depth;
    }
    void submit(File d, int dep) {
        // The count is raised before execute. Otherwise a child that finished first could take the
        // counter to zero while this folder is still being listed.
        pending.incrementAndGet();
        ex.execute(new Core$1Visit(core, d, dep, pending, ex, cancel, dirsOut, skipSystem,
                skipPaths, lock, onFile, done));
    }
    public void run() {
        try {
            // Cancelled, unreadable or vanished folders still pass through finally, so their count
            // is always dropped.
            if (cancel != null && cancel.get()) return;
            File[] kids = dir.listFiles();
            if (kids == null) return;
            // Only folders that could be listed are recorded. dirsOut is shared by every task,
            // hence the lock.
            if (dirsOut != null) { synchronized (dirsOut) { dirsOut.add(dir); } }
            java.util.List files = new java.util.ArrayList();
            for (File f : kids) {
                String nm = f.getName();
                if (f.isDirectory()) {
                    // never index Seder's own sorter/dedupe folders
                    if (nm.equals("Seder Trash") || nm.equals("Seder Duplicates")
                            || nm.equals("Seder Backup")) continue;
                    if (skipSystem && core.isSystemDir(f)) continue;
                    if (skipPaths != null && skipPaths.contains(f.getPath())) continue;
                    // Subfolders are queued up to depth 41. A folder at depth 41 is listed, but
                    // its subfolders are not queued.
                    if (depth <= 40) submit(f, depth + 1);
                } else if (f.isFile()) {
                    if (skipSystem && Core.isSystemFile(nm)) continue;
                    files.add(new Core.FileInfo(f));
                }
            }
            // ONE synchronized hand-off per folder instead of per file
            if (!files.isEmpty()) {
                // Files reach onFile under the shared lock, so the callback never runs on two
                // threads at once.
                synchronized (lock) {
                    for (int fi = 0; fi < files.size(); fi++)
                        onFile.file((Core.FileInfo) files.get(fi));
                }
            }
        } catch (Throwable t) { // a bad node must never wedge the crawl
        } finally {
            // This runs on every exit path, including early returns and swallowed errors. Without
            // it the latch would never open.
            if (pending.decrementAndGet() == 0) done.countDown();
        }
    }
}
