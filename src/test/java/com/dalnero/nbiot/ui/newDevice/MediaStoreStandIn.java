/*
 * Content provider for MediaStore inserts and queries in tests. An insert creates an empty file
 * under the external storage directory, gives it the next numeric id and registers an output
 * stream for its Uri with Robolectric's resolver. A query for that Uri answers the file's absolute
 * path. The id-to-file map and the id counter are kept per provider instance.
 */
package com.dalnero.nbiot.ui.newDevice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for the phone's MediaStore provider (authority "media"), which Robolectric does
 * not have: insert makes the file RELATIVE_PATH/DISPLAY_NAME on the shared storage and lets the resolver
 * write it, query answers its path in the _data column.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Entries are only ever added by insert; delete never removes one.
     */
    private final Map<Long, File> files = new HashMap<>();
    /**
     * Ids start at 1 and grow by one per successful insert.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Both RELATIVE_PATH and DISPLAY_NAME must be present; new File with a null child throws
        // NullPointerException.
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            // If the file already exists, createNewFile returns false and the existing file is
            // reused; an IOException makes insert return null and uses up no id.
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        long id = nextId++;
        files.put(id, file);
        // For example, the first insert into a collection Uri returns that Uri with "/1" appended.
        Uri item = ContentUris.withAppendedId(uri, id);
        // ContentResolver.openOutputStream(item) writes the file (Robolectric's resolver takes registered streams)
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has the _data column; an id insert never gave yields an empty cursor.
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        File f = files.get(ContentUris.parseId(uri));
        if (f != null) c.addRow(new Object[]{f.getAbsolutePath()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports text/csv.
        return "text/csv";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated; zero rows are reported.
        return 0;
    }
}
