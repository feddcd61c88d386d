/*
 * Carries out folder creation, file creation, moves and deletes on a drive through a granted
 * document tree. It turns each java.io.File path into a document id under the tree's root and
 * passes that id to DocumentsContract. Every call goes through idOf, so each path must lie at or
 * below the root given to the constructor. move tries a provider rename and move first, and for
 * files falls back to copyMove, which writes through create and removes the source with delete.
 */
package bot.tab.seder;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes to a storage volume through a document tree the user granted,
 * for paths the app cannot write to directly.
 */
final class Saf implements Core.DocWriter {
    final ContentResolver cr;
    final Uri tree;
    final String rootPath;
    /**
     * Document id of the granted tree's root; idOf builds every other id by appending a relative
     * path to it.
     */
    final String rootId;

    Saf(ContentResolver cr, Uri tree, File root) {
        this.cr = cr;
        this.tree = tree;
        rootPath = root.getPath();
        rootId = DocumentsContract.getTreeDocumentId(tree);
    }

    String idOf(File f) {
        String p = f.getPath();
        if (p.equals(rootPath)) return rootId;
        // The added slash stops a sibling such as rootPath + "2" from passing as inside the root.
        if (!p.startsWith(rootPath + "/")) throw new IllegalArgumentException("not on this drive: " + p);
        String rel = p.substring(rootPath.length() + 1);
        // For example, with root id "X:" the file rootPath + "/Music/a.mp3" maps to
        // "X:Music/a.mp3", and with root id "X:Seder" it maps to "X:Seder/Music/a.mp3".
        return rootId.endsWith(":") ? rootId + rel : rootId + "/" + rel;
    }

    Uri uri(File f) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, idOf(f));
    }

    @Override
    public void mkdirs(File dir) throws IOException {
        // Recursion ends at the root, at a null parent, or at a folder that is already present.
        if (dir == null || dir.getPath().equals(rootPath) || dir.isDirectory()) return;
        mkdirs(dir.getParentFile());
        // Checked again after the parents are made, so a folder that now exists is not created a
        // second time.
        if (dir.isDirectory()) return;
        Uri made;
        try {
            made = DocumentsContract.createDocument(
                cr, uri(dir.getParentFile()), "vnd.android.document/directory", dir.getName());
        } catch (Exception e) {
            throw new IOException("could not make folder " + dir.getName());
        }
        if (made == null) throw new IOException("could not make folder " + dir.getName());
    }

    @Override
    public void move(File from, File to) throws IOException {
        File srcDir = from.getParentFile();
        File dstDir = to.getParentFile();
        try {
            // Same folder: a rename is enough.
            if (srcDir.equals(dstDir)) {
                rename(from, to.getName());
                return;
            }
            // Name the item carries in srcDir before the provider move; it stays null when no
            // rename was needed.
            String tmp = null;
            File whole = from;
            if (!from.getName().equals(to.getName())) {
                // Give it its new name in its own folder first, or a
                // temporary one if that name is already taken there.
                String name = to.getName();
                if (new File(srcDir, name).exists()) {
                    name = ".seder-mv-" + System.nanoTime() + "-" + to.getName();
                }
                tmp = name;
                rename(from, name);
                whole = new File(srcDir, tmp);
            }
            // A provider that cannot move answers null: that goes to the copy below, as a throw does.
            if (DocumentsContract.moveDocument(cr, uri(whole), uri(srcDir), uri(dstDir)) == null)
                throw new UnsupportedOperationException("move refused");
            // Here the names differ only when a temporary name was used, and the item now sits in
            // dstDir under that name.
            if (!whole.getName().equals(to.getName())) rename(new File(dstDir, tmp), to.getName());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // The move call failed: a file is copied instead, a folder is
            // given back its old name and reported.
            File look = from.exists() ? from : findTemp(srcDir, to.getName());
            if (look.isDirectory()) {
                if (!look.equals(from)) {
                    try { rename(look, from.getName()); } catch (Exception ignore) {}
                }
                throw new IOException("this folder could not be moved");
            }
            copyMove(look, to);
        }
    }

    File findTemp(File dir, String name) {
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File k : kids) {
                // The first match wins. A temporary name for "a.txt" looks like
                // ".seder-mv-123-a.txt".
                if (k.getName().startsWith(".seder-mv-") && k.getName().endsWith("-" + name)) return k;
            }
        }
        return new File(dir, name);
    }

    void rename(File f, String name) throws IOException {
        Uri u;
        try { u = DocumentsContract.renameDocument(cr, uri(f), name); }
        catch (Exception e) { throw new IOException("could not rename " + f.getName()); }
        if (u == null) throw new IOException("could not rename " + f.getName());
    }

    void copyMove(File from, File to) throws IOException {
        // Open the read side first: if it fails, nothing has been written.
        if (!from.exists()) throw new IOException("file is gone");
        // The length is read before copying, and the count written must equal it. A source that
        // changes size during the copy is treated as incomplete.
        long want = from.length();
        InputStream in = new FileInputStream(from);
        OutputStream out;
        try { out = create(to); }
        catch (IOException e) { in.close(); throw e; }
        long done;
        try {
            byte[] buf = new byte[1 << 20];
            done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
            }
        } finally {
            in.close();
            out.close();
        }
        if (done != want) {
            // A partial copy is removed rather than left behind.
            delete(to);
            throw new IOException("copy was incomplete");
        }
        // The original is removed only after a full-length copy.
        if (!delete(from)) throw new IOException("copied, but the original could not be removed");
    }

    /** Creates the file and opens it for writing. */
    @Override
    public OutputStream create(File target) throws IOException {
        mkdirs(target.getParentFile());
        // An unknown extension falls back to application/octet-stream on the next line.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Core.extOf(target.getName()));
        Uri made;
        try {
            made = DocumentsContract.createDocument(
                cr, uri(target.getParentFile()), mime != null ? mime : "application/octet-stream", target.getName());
        } catch (Exception e) { throw new IOException("could not write " + target.getName()); }
        if (made == null) throw new IOException("could not write " + target.getName());
        // The caller owns the returned stream and must close it.
        OutputStream out = cr.openOutputStream(made, "w");
        if (out == null) throw new IOException("could not write " + target.getName());
        return out;
    }

    @Override
    public boolean delete(File target) {
        // Any failure, including a path outside the root, becomes false so that callers decide how
        // to report it.
        try { return DocumentsContract.deleteDocument(cr, uri(target)); }
        catch (Exception e) { return false; }
    }
}
