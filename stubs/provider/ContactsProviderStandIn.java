/*
 * Stand-in for the phone's system contacts provider (authority com.android.contacts), which the host
 * here (Robolectric) lacks. It keeps contacts, raw contacts, data rows and groups in an in-memory SQLite
 * database and answers the URIs, projections, selections, inserts, updates, deletes and batches that
 * the app makes (../shared/contacts-provider.md), nothing more. The start command and the tests register
 * it for that authority; a phone brings its own.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, GROUPS = 3, GROUP_ID = 4, CONTACTS = 5;
    private static final String[] TABLES = {null, "raw_contacts", "view_data", "groups", "groups", "view_contacts"};
    private static final String NAME_ROW = "n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder data = new StringBuilder();
                for (int i = 1; i <= 15; i++) data.append(", data").append(i).append(" TEXT");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_last_updated_timestamp INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT" + data + ")");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, group_visible INTEGER, deleted INTEGER DEFAULT 0)");
                // The contact's display name is the name row's data1.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, (SELECT n.data1 FROM data n"
                        + " WHERE n.raw_contact_id = data.raw_contact_id AND " + NAME_ROW + ") AS display_name"
                        + " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id");
                db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.contact_last_updated_timestamp, (SELECT n.data1"
                        + " FROM data n JOIN raw_contacts r ON r._id = n.raw_contact_id WHERE r.contact_id = c._id AND " + NAME_ROW
                        + ") AS display_name FROM contacts c");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // SQLite has no LOCALIZED collation; the plain order stands in for it.
        if (sortOrder != null) sortOrder = sortOrder.replace(" COLLATE LOCALIZED", "");
        // For groups/# the id in the URI is ignored and only the selection filters, so an empty
        // selection returns every group; the system provider limits that URI to the one group.
        return db.query(TABLES[match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code == RAW_CONTACTS) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
            values = new ContentValues(values);
            values.put(ContactsContract.RawContacts.CONTACT_ID, db.insert("contacts", null, contact));
        }
        // Each raw contact gets a new contact of its own, whereas the system provider may join raw
        // contacts that look alike into one aggregate contact.
        long id = db.insert(code == DATA ? "data" : TABLES[code], null, values);
        if (id < 0) return null;
        if (code == DATA) touch("raw_contact_id = ?", new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == GROUP_ID) return db.update("groups", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        // The system provider also updates raw contacts and contacts, and groups by selection;
        // here those throw.
        if (code != DATA) throw new UnsupportedOperationException("update " + uri);
        touch(selection, selectionArgs);
        return db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == GROUP_ID) {
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.Groups.DELETED, 1);
            return db.update("groups", deleted, "_id = ? AND deleted = 0", new String[]{uri.getLastPathSegment()});
        }
        if (code == DATA) {
            touch(selection, selectionArgs);
            return db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
        }
        if (code != RAW_CONTACTS) throw new UnsupportedOperationException("delete " + uri);
        // Rows are removed at once, whereas the system provider, when an app deletes a raw contact
        // of a synced account, only sets its DELETED flag until the sync adapter removes it.
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
        int count = db.delete("raw_contacts", selection, selectionArgs);
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, while the system provider answers with MIME types such as those
        // of raw contacts or groups.
        return null;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("unknown uri " + uri);
        return code;
    }

    /** Marks the contacts whose data rows the selection picks as updated now. */
    private void touch(String selection, String[] selectionArgs) {
        ContentValues now = new ContentValues();
        now.put(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
        db.update("contacts", now, "_id IN (SELECT contact_id FROM view_data WHERE " + selection + ")", selectionArgs);
    }
}
