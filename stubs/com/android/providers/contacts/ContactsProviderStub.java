/*
 * Stand-in for the device's contacts provider, which Robolectric lacks: a ContentProvider for the
 * contacts authority holding the rows that its caller adds. It answers the queries the app makes:
 * the contacts, their raw contacts' VERSION, their phone numbers, one contact's LOOKUP_KEY and
 * _ID, and its photo (none).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactsProviderStub extends ContentProvider {
    private static final Pattern CONTACT_ID = Pattern.compile("contact_id\\s*=\\s*(\\S+)");

    private static class Row {
        String name;
        String version;
        List<String> numbers = new ArrayList<>();
    }

    private final Map<Long, Row> rows = new LinkedHashMap<>();

    public void addContact(long id, String name, String version, String... numbers) {
        Row row = new Row();
        row.name = name;
        row.version = version;
        for (String number : numbers) {
            row.numbers.add(number);
        }
        rows.put(id, row);
    }

    public void removeContact(long id) {
        rows.remove(id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The contact id of a "contact_id = ?" or "contact_id = 5" selection, or null for none.
     */
    private static Long selectedId(String selection, String[] args) {
        if (selection == null) {
            return null;
        }
        Matcher m = CONTACT_ID.matcher(selection);
        if (!m.find()) {
            return null;
        }
        return Long.parseLong("?".equals(m.group(1)) ? args[0] : m.group(1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        Long selected = selectedId(selection, selectionArgs);
        if (path.equals(java.util.Arrays.asList("contacts"))) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (Map.Entry<Long, Row> e : rows.entrySet()) {
                cursor.addRow(new Object[]{e.getKey(), e.getValue().name, e.getValue().numbers.isEmpty() ? "0" : "1"});
            }
            return cursor;
        } else if (path.size() == 2 && path.get(0).equals("contacts")) {
            long id = Long.parseLong(path.get(1));
            MatrixCursor cursor = new MatrixCursor(new String[]{Contacts.LOOKUP_KEY, Contacts._ID, Contacts.DISPLAY_NAME});
            if (rows.containsKey(id)) {
                cursor.addRow(new Object[]{"lookup" + id, id, rows.get(id).name});
            }
            return cursor;
        } else if (path.size() == 3 && path.get(2).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
            // Always an empty cursor here, whatever photo the contact has.
            return new MatrixCursor(new String[]{Contacts.Photo.PHOTO});
        } else if (uri.equals(RawContacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{RawContacts.CONTACT_ID, RawContacts.VERSION});
            for (Map.Entry<Long, Row> e : rows.entrySet()) {
                if (selected == null || selected.equals(e.getKey())) {
                    cursor.addRow(new Object[]{e.getKey(), e.getValue().version});
                }
            }
            return cursor;
        } else if (uri.equals(Phone.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DATA1});
            for (Map.Entry<Long, Row> e : rows.entrySet()) {
                if (selected == null || selected.equals(e.getKey())) {
                    for (String number : e.getValue().numbers) {
                        cursor.addRow(new Object[]{e.getKey(), number});
                    }
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, whereas the Android provider reports a MIME type for the URIs
        // it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw here, while the Android provider accepts inserts, updates and deletes.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
