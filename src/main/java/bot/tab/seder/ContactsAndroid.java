/*
 * Reads Android contacts for a listing, exports chosen ones as vCards, merges duplicate contacts
 * and reverses such merges. list joins three provider queries: contacts, their phone and email
 * rows, and raw contacts, which hide contacts that have only messenger accounts. merge and undo
 * share one JSON ledger file. merge writes the ledger before it changes anything and rewrites it
 * after each group's inserts. undo reads that same file to delete the added rows and rebuild the
 * dropped raw contacts. rows, raws, have and key are the helpers that snapshot and compare data
 * rows.
 */
package bot.tab.seder;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Android contacts access: listing, vCard backup, merging of duplicates and its undo. */
final class ContactsAndroid {

    private ContactsAndroid() {}

    /**
     * Both permissions must be granted before perm reports "ok".
     */
    static final String R_ = "android.permission.READ_CONTACTS";
    static final String W_ = "android.permission.WRITE_CONTACTS";

    /** Data columns copied between raw contacts (everything but the row id). */
    static final String[] COLS = {"_id", "mimetype", "is_primary", "is_super_primary", "data1",
            "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10",
            "data11", "data12", "data13", "data14", "data15"};

    /**
     * Yields "ok" only when both read and write are granted, and "ask" when either is missing.
     */
    static String perm(Context c) {
        return c.checkSelfPermission(R_) == PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(W_) == PackageManager.PERMISSION_GRANTED ? "ok" : "ask";
    }

    /** A "messenger" account (WhatsApp etc.) : its contacts are ignored and never merged. */
    static boolean messenger(String acct) {
        // A null account type counts as a normal account, so its contacts stay visible.
        if (acct == null) return false;
        // The match is a lowercase substring test, so any account type that contains one of these
        // tokens anywhere is treated as a messenger.
        String a = acct.toLowerCase(Locale.ROOT);
        return a.contains("whatsapp") || a.contains("telegram") || a.contains("thoughtcrime")
                || a.contains("signal") || a.contains("viber") || a.contains("facebook")
                || a.contains("skype") || a.contains("duo") || a.contains("tachyon")
                || a.contains("imo") || a.contains("botim");
    }

    /**
     * The checks run in order, so a type containing "google" is labelled Google even if it also
     * contains "sim". Null, empty and unrecognised types all become "Phone".
     */
    static String acctLabel(String acct) {
        if (acct == null || acct.isEmpty()) return "Phone";
        String a = acct.toLowerCase(Locale.ROOT);
        if (a.contains("google")) return "Google";
        if (a.contains("sim") || a.contains("icc")) return "SIM";
        if (a.contains("samsung") || a.contains("sec.contact")) return "Phone";
        if (a.contains("local") || a.contains("phone")) return "Phone";
        return "Phone";
    }

    /** Every device contact except "messenger" ghosts, with phones and emails. */
    static List<Map<String, Object>> list(Context ctx) {
        // byId is a LinkedHashMap, so the output keeps the provider's contact order. Each entry
        // starts with account "Phone" until the raw-contact pass relabels it.
        ContentResolver cr = ctx.getContentResolver();
        Map<Long, Map<String, Object>> byId = new LinkedHashMap<>();
        try (Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                        ContactsContract.Contacts.STARRED},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                Map<String, Object> e = new LinkedHashMap<>();
                long id = c.getLong(0);
                e.put("id", String.valueOf(id));
                e.put("name", c.getString(1) == null ? "" : c.getString(1));
                e.put("phones", new ArrayList<String>());
                e.put("emails", new ArrayList<String>());
                e.put("photo", c.getString(2) != null);
                e.put("starred", c.getInt(3) != 0);
                e.put("account", "Phone");
                byId.put(id, e);
            }
        }
        // Phone.NUMBER is column data1, which also holds the email address, so a single query
        // fills both lists.
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + " IN (?,?)",
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null)) {
            while (c != null && c.moveToNext()) {
                // Rows whose contact was not in the first query, and blank values, are skipped.
                Map<String, Object> e = byId.get(c.getLong(0));
                String v = c.getString(2);
                if (e == null || v == null || v.trim().isEmpty()) continue;
                boolean ph = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(1));
                @SuppressWarnings("unchecked") List<String> l = (List<String>) e.get(ph ? "phones" : "emails");
                boolean dup = false;
                // A value counts as a duplicate if it equals an earlier one ignoring case, or if
                // both give the same non-empty V34.normPhone result. Only the first spelling is
                // kept, trimmed.
                for (String x : l) {
                    if (x.equalsIgnoreCase(v) || (!V34.normPhone(v).isEmpty()
                            && V34.normPhone(v).equals(V34.normPhone(x)))) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) l.add(v.trim());
            }
        }
        // visible collects contacts with at least one non-deleted, non-messenger raw contact.
        // Contacts backed only by messenger raws are left out of the result.
        Set<Long> visible = new HashSet<>();
        try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.RawContacts.ACCOUNT_TYPE},
                "deleted=0", null, null)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                String acct = c.getString(1);
                if (messenger(acct)) continue;
                visible.add(id);
                Map<String, Object> e = byId.get(id);
                if (e == null) continue;
                String label = acctLabel(acct);
                // Later raws overwrite the label, except that "Phone" never replaces "Google". For
                // example, raws labelled Google then Phone end as Google, while Google then SIM
                // end as SIM.
                if ("Google".equals(String.valueOf(e.get("account"))) && "Phone".equals(label)) continue;
                e.put("account", label);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : byId.entrySet())
            if (visible.contains(e.getKey())) out.add(e.getValue());
        return out;
    }

    /**
     * Any failure yields null, including an id that is not a number (the parse error is caught) or
     * a missing contact.
     */
    static String lookup(ContentResolver cr, String id) {
        try (Cursor c = cr.query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)),
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        return null;
    }

    /** Exports the given contacts as vCards into one file; returns how many were written. */
    static int backup(Context ctx, List<String> ids, File out) throws Exception {
        // n counts contacts whose vCard gave at least one byte; ids with no lookup key are skipped
        // without counting.
        ContentResolver cr = ctx.getContentResolver();
        int n = 0;
        out.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file, so each backup holds only this call's
        // vCards, written one after another.
        try (OutputStream os = new FileOutputStream(out)) {
            for (String id : ids) {
                String lk = lookup(cr, id);
                if (lk == null) continue;
                try (AssetFileDescriptor fd = cr.openAssetFileDescriptor(
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lk), "r");
                     InputStream in = fd.createInputStream()) {
                    byte[] buf = new byte[16384];
                    int r, total = 0;
                    // total counts chunks read, not bytes. It only tells whether anything came
                    // back.
                    while ((r = in.read(buf)) > 0) {
                        os.write(buf, 0, r);
                        total++;
                    }
                    if (total > 0) n++;
                } catch (FileNotFoundException ignored) {
                    // A contact with no vCard is skipped; a failed read or write stops the backup.
                }
            }
        }
        return n;
    }

    /**
     * Snapshots each data row of one raw contact as a map that undo can re-insert.
     */
    static List<Object> rows(ContentResolver cr, long rawId) {
        List<Object> rows = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, COLS,
                ContactsContract.Data.RAW_CONTACT_ID + "=?",
                new String[]{String.valueOf(rawId)}, null)) {
            while (c != null && c.moveToNext()) {
                Map<String, Object> m = new LinkedHashMap<>();
                // The loop starts at index 1 to skip _id, so re-inserted rows get fresh ids. Null
                // columns are left out of the map.
                for (int i = 1; i < COLS.length; i++) {
                    if (c.isNull(i)) continue;
                    // Blob columns such as photo bytes are stored Base64-encoded under the column
                    // name plus ":b64", and undo decodes them by that suffix.
                    if (c.getType(i) == Cursor.FIELD_TYPE_BLOB)
                        m.put(COLS[i] + ":b64", Base64.encodeToString(c.getBlob(i), Base64.NO_WRAP));
                    else
                        m.put(COLS[i], c.getString(i));
                }
                rows.add(m);
            }
        }
        return rows;
    }

    /**
     * Each entry is {raw id, account type, account name} for a non-deleted, non-messenger raw
     * contact of the contact.
     */
    static List<String[]> raws(ContentResolver cr, String contactId) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_NAME},
                ContactsContract.RawContacts.CONTACT_ID + "=? AND deleted=0",
                new String[]{contactId}, null)) {
            while (c != null && c.moveToNext()) {
                if (messenger(c.getString(1))) continue;
                out.add(new String[]{String.valueOf(c.getLong(0)), c.getString(1), c.getString(2)});
            }
        }
        return out;
    }

    /**
     * Builds the set of comparison keys for the contact's existing phones or emails. merge uses it
     * to avoid adding values the keep contact already has.
     */
    static Set<String> have(ContentResolver cr, String contactId, String mime) {
        Set<String> s = new HashSet<>();
        try (Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{contactId, mime}, null)) {
            while (c != null && c.moveToNext()) {
                String v = c.getString(0);
                if (v != null) s.add(key(mime, v));
            }
        }
        return s;
    }

    static String key(String mime, String v) {
        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
            String n = V34.normPhone(v);
            return n.isEmpty() ? v.replaceAll("\\s", "") : n;
        }
        return v.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Merges each drop contact into its keep contact (Google raw preferred), then deletes the drops.
     * The plan and the ids of added rows are written to the backup file for undo.
     */
    static Map<String, Object> merge(Context ctx, List<Map<String, Object>> groups, File backupFile,
                                     String backupName) throws Exception {
        ContentResolver cr = ctx.getContentResolver();

        // The first pass only reads, building the whole plan with full row snapshots before
        // anything is changed.
        List<Map<String, Object>> plan = new ArrayList<>();
        for (Map<String, Object> g : groups) {
            String keepId = String.valueOf(g.get("keep"));
            List<String[]> rk = raws(cr, keepId);
            // A keep contact with no usable raw contact skips its group entirely, so its drops are
            // neither planned nor deleted.
            if (rk.isEmpty()) continue;
            // The target defaults to the first raw; the first raw whose account type contains
            // "google" replaces it.
            String target = rk.get(0)[0];
            for (String[] r : rk)
                if (r[1] != null && r[1].toLowerCase(Locale.ROOT).contains("google")) {
                    target = r[0];
                    break;
                }
            List<Object> drop = new ArrayList<>();
            // Each raw contact of each drop becomes one ledger entry, so a contact with two raws
            // gives two entries sharing the same "contact" id.
            for (String d : Core.strList(g.get("drop")))
                for (String[] r : raws(cr, d))
                    drop.add(Json.obj("contact", d, "raw", r[0], "type", r[1], "name", r[2],
                            "rows", rows(cr, Long.parseLong(r[0]))));
            // The "added" list object stays in the plan, so ids appended to it during the second
            // pass show up when the ledger is rewritten.
            plan.add(Json.obj("keep", keepId, "target", target, "drop", drop, "added", new ArrayList<String>()));
        }

        Map<String, Object> ledger = Json.obj("backup", backupName, "when",
                System.currentTimeMillis(), "groups", plan);
        // The ledger is saved before any insert or delete, so undo has every snapshot even if the
        // merge then fails.
        Jobs.writeAtomic(backupFile, Json.str(ledger));

        int merged = 0, added = 0, dropped = 0;
        for (Object o : plan) {
            Map<String, Object> g = Tier.cast(o);
            String keepId = String.valueOf(g.get("keep"));
            long target = Long.parseLong(String.valueOf(g.get("target")));
            // The key sets are read once per group and then grow as rows are added. A value shared
            // by two drops is therefore inserted only once.
            Set<String> havePh = have(cr, keepId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            Set<String> haveEm = have(cr, keepId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            @SuppressWarnings("unchecked") List<String> addedIds = (List<String>) g.get("added");

            for (Object de : Tools.list(g.get("drop")))
                for (Object row : Tools.list(Tier.cast(de).get("rows"))) {
                    Map<String, Object> rmap = Tier.cast(row);
                    String mime = Json.s(rmap, "mimetype", "");
                    String data = Json.s(rmap, "data1", "");
                    // Rows with an empty data1 are skipped, and only phone and email rows are
                    // copied; names, photos and other kinds exist on the target only through the
                    // kept contact.
                    if (data.isEmpty()) continue;
                    boolean chan = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)
                            || ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime);
                    if (!chan) continue;
                    Set<String> seen = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)
                            ? havePh : haveEm;
                    // Set.add returns false for a key already present, which is how a duplicate is
                    // skipped.
                    if (!seen.add(key(mime, data))) continue;
                    ContentValues cv = new ContentValues();
                    cv.put(ContactsContract.Data.RAW_CONTACT_ID, target);
                    cv.put(ContactsContract.Data.MIMETYPE, mime);
                    cv.put("data1", data);
                    // Only data1, data2 and data3 are copied, which keeps the value, its type and
                    // its custom label.
                    if (rmap.get("data2") != null)
                        cv.put("data2", Json.s(rmap, "data2", ""));
                    if (rmap.get("data3") != null)
                        cv.put("data3", Json.s(rmap, "data3", ""));
                    // An insert that returns null is not recorded, so undo never tries to delete
                    // it.
                    Uri u = cr.insert(ContactsContract.Data.CONTENT_URI, cv);
                    if (u != null) {
                        addedIds.add(String.valueOf(ContentUris.parseId(u)));
                        added++;
                    }
                }
            // The added ids are saved before the drops are deleted, so a failure during deletion
            // still leaves undo able to remove them.
            Jobs.writeAtomic(backupFile, Json.str(ledger));

            // Each drop raw contact is deleted by id; dropped counts only deletes that removed
            // something.
            for (Object de : Tools.list(g.get("drop"))) {
                Map<String, Object> dm = Tier.cast(de);
                int n = cr.delete(ContentUris.withAppendedId(
                        ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(String.valueOf(dm.get("raw")))), null, null);
                if (n > 0) dropped++;
            }
            // merged counts every planned group, even one where no rows were added.
            merged++;
        }
        // "removed" counts distinct dropped contact ids, while "rawRemoved" counts deleted raw
        // contacts.
        Set<String> ids = new HashSet<>();
        for (Object o : plan)
            for (Object de : Tools.list(Tier.cast(o).get("drop")))
                ids.add(String.valueOf(Tier.cast(de).get("contact")));
        return Json.obj("groups", merged, "removed", ids.size(), "rawRemoved", dropped, "added", added);
    }

    /** Reverses every merge in a ledger : deletes the rows added to kept contacts and re-inserts the drops. */
    static Map<String, Object> undo(Context ctx, File backupFile) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // The ledger is read as UTF-8 text from the file merge wrote.
        Map<String, Object> ledger = Tier.cast(Json.parse(
                new String(Files.readAllBytes(backupFile.toPath()), "UTF-8")));
        Set<String> restored = new HashSet<>();
        int raws = 0, rows = 0;
        for (Object o : Tools.list(ledger.get("groups"))) {
            Map<String, Object> g = Tier.cast(o);
            // Rows that merge added to kept contacts are deleted first. A row already gone or an
            // unparsable id is ignored, and rows sums the counts the provider reports.
            for (Object id : Tools.list(g.get("added")))
                try {
                    rows += cr.delete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                            Long.parseLong(String.valueOf(id))), null, null);
                } catch (Exception ignored) {}
            // Each dropped raw contact is rebuilt as a new raw contact with a new id, in one
            // batch.
            for (Object de : Tools.list(g.get("drop"))) {
                Map<String, Object> dm = Tier.cast(de);
                ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<>();
                // Operation 0 creates the raw contact in its old account, and every data insert
                // back-references its id through RAW_CONTACT_ID.
                ops.add(android.content.ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                dm.get("type") == null ? null : dm.get("type").toString())
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                                dm.get("name") == null ? null : dm.get("name").toString())
                        .build());
                for (Object row : Tools.list(dm.get("rows"))) {
                    Map<String, Object> m = Tier.cast(row);
                    // Column names from the snapshot are written back as they are, and ":b64"
                    // columns are decoded back into blobs.
                    android.content.ContentProviderOperation.Builder b = android.content.ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    // photo rows are restored without their photo file id (data14)
                    boolean photo = android.provider.ContactsContract.CommonDataKinds.Photo
                            .CONTENT_ITEM_TYPE.equals(Json.s(m, "mimetype", ""));
                    for (Map.Entry<String, Object> en : m.entrySet()) {
                        String col = en.getKey();
                        if (photo && col.equals("data14"))
                            continue;
                        if (col.endsWith(":b64"))
                            b.withValue(col.substring(0, col.length() - 4),
                                    Base64.decode(String.valueOf(en.getValue()), Base64.NO_WRAP));
                        else
                            b.withValue(col, String.valueOf(en.getValue()));
                    }
                    ops.add(b.build());
                }
                // Success counts one raw contact and records its contact id once, even when that
                // contact had several raws.
                try {
                    cr.applyBatch(ContactsContract.AUTHORITY, ops);
                    raws++;
                    restored.add(String.valueOf(dm.get("contact")));
                } catch (Exception e) {
                    // retry with only the raw contact and its phone, email and name rows, without blobs
                    ArrayList<android.content.ContentProviderOperation> safe = new ArrayList<>();
                    safe.add(ops.get(0));
                    for (Object row : Tools.list(dm.get("rows"))) {
                        Map<String, Object> m = Tier.cast(row);
                        String mime = Json.s(m, "mimetype", "");
                        if (!ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)
                                && !ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)
                                && !ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime))
                            continue;
                        android.content.ContentProviderOperation.Builder b = android.content.ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                        for (Map.Entry<String, Object> en : m.entrySet())
                            if (!en.getKey().endsWith(":b64"))
                                b.withValue(en.getKey(), String.valueOf(en.getValue()));
                        safe.add(b.build());
                    }
                    try {
                        cr.applyBatch(ContactsContract.AUTHORITY, safe);
                        raws++;
                        restored.add(String.valueOf(dm.get("contact")));
                    } catch (Exception ignored) {}
                }
            }
        }
        // restored counts distinct original contact ids, rawRestored counts raw contacts rebuilt,
        // and removedAdded counts merge-added rows deleted.
        return Json.obj("restored", restored.size(), "rawRestored", raws, "removedAdded", rows);
    }
}
