// Stand-in for the phone's contacts provider, which Robolectric's host lacks: contacts, raw contacts
// and data rows in SQLite, with vCards, under the contacts authority. The tests compile it from here
// (pom.xml adds stubs/ to the test sources) and register it with Robolectric.setupContentProvider.
package bot.tab.seder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PhoneContacts extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT, starred INTEGER DEFAULT 0, lookup TEXT)");
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        StringBuilder cols = new StringBuilder();
        for (int i = 1; i <= 15; i++) cols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + cols + ")");
        db.execSQL("CREATE VIEW data_v AS SELECT data.*, raw_contacts.contact_id FROM data JOIN raw_contacts ON raw_contact_id = raw_contacts._id WHERE deleted = 0");
        db.execSQL("CREATE VIEW contacts_v AS SELECT * FROM contacts WHERE _id IN (SELECT contact_id FROM raw_contacts WHERE deleted = 0)");
        return true;
    }

    /** A contact with one raw contact in the given account, a name, and phone or email rows. */
    long add(String name, String account, String... phonesAndEmails) {
        ContentValues r = new ContentValues();
        r.put("account_type", account);
        long raw = ContentUris.parseId(insert(Uri.parse("content://com.android.contacts/raw_contacts"), r));
        db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                new Object[]{name, raw});
        for (String v : phonesAndEmails) {
            ContentValues d = new ContentValues();
            d.put("raw_contact_id", raw);
            d.put("mimetype", v.contains("@") ? "vnd.android.cursor.item/email_v2" : "vnd.android.cursor.item/phone_v2");
            d.put("data1", v);
            insert(Uri.parse("content://com.android.contacts/data"), d);
        }
        return raw;
    }

    String table(Uri u, boolean read) {
        List<String> s = u.getPathSegments();
        // Any first path segment other than contacts or raw_contacts reaches the data table here,
        // where the real provider rejects an unknown URI.
        switch (s.get(0)) {
            case "contacts": return read ? "contacts_v" : "contacts";
            case "raw_contacts": return "raw_contacts";
            default: return read ? "data_v" : "data";
        }
    }

    /** The selection, narrowed to the id at the end of u when it has one; idArgs gives its arguments. */
    static String byId(Uri u, String sel) {
        if (u.getPathSegments().size() < 2) return sel;
        return sel == null ? "_id = ?" : "(" + sel + ") AND _id = ?";
    }

    static String[] idArgs(Uri u, String[] args) {
        if (u.getPathSegments().size() < 2) return args;
        String[] out = Arrays.copyOf(args == null ? new String[0] : args, args == null ? 1 : args.length + 1);
        out[out.length - 1] = String.valueOf(ContentUris.parseId(u));
        return out;
    }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String order) {
        return db.query(table(u, true), proj, byId(u, sel), idArgs(u, args), null, null, order);
    }

    @Override public Uri insert(Uri u, ContentValues v) {
        if (table(u, false).equals("raw_contacts") && !v.containsKey("contact_id")) {
            long c = db.insert("contacts", "display_name", new ContentValues());
            db.execSQL("UPDATE contacts SET lookup = 'lk' || _id WHERE _id = ?", new Object[]{c});
            v.put("contact_id", c);
        }
        return ContentUris.withAppendedId(u, db.insert(table(u, false), null, v));
    }

    @Override public int delete(Uri u, String sel, String[] args) {
        if (table(u, false).equals("raw_contacts")) {
            ContentValues gone = new ContentValues();
            gone.put("deleted", 1);
            return db.update("raw_contacts", gone, byId(u, sel), idArgs(u, args));
        }
        return db.delete(table(u, false), byId(u, sel), idArgs(u, args));
    }

    @Override public int update(Uri u, ContentValues v, String sel, String[] args) {
        return db.update(table(u, false), v, byId(u, sel), idArgs(u, args));
    }

    /**
     * Every URI gets a null type in this stub, where the real contacts provider answers with the
     * contacts MIME types.
     */
    @Override public String getType(Uri u) { return null; }

    /** contacts/as_vcard/LOOKUP: the contact's name and phones as a vCard. */
    @Override public AssetFileDescriptor openAssetFile(Uri u, String mode) {
        try (Cursor c = db.rawQuery("SELECT display_name, (SELECT group_concat(data1, ';') FROM data_v WHERE contact_id = contacts._id)"
                + " FROM contacts WHERE lookup = ?", new String[]{u.getLastPathSegment()})) {
            if (!c.moveToFirst()) return null;
            File f = File.createTempFile("vcard", ".vcf");
            // The vCard here holds only FN plus every data1 value joined by semicolons under NOTE,
            // so phones and emails come as one note, unlike the real provider's TEL and EMAIL
            // lines.
            Files.write(f.toPath(), ("BEGIN:VCARD\nVERSION:3.0\nFN:" + c.getString(0) + "\nNOTE:" + c.getString(1)
                    + "\nEND:VCARD\n").getBytes(StandardCharsets.UTF_8));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
        } catch (Exception e) { return null; }
    }
}
