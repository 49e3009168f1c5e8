/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: a small
 * ContentProvider that the runs register. It answers the image queries LocalImageAdapter makes
 * (_id and _data of the files in Pictures/<bucket display name> of external storage, with ids that
 * stay the same for a file) and deletes by _id. It also answers what the platform and the camera
 * ask of it on the way: "scan_file" (the content URI of a file, which Android puts in place of a
 * camera intent's file:// output for apps targeting below SDK 30) and opening that URI to write.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized long idOf(File f) {
        Long id = ids.get(f.getAbsolutePath());
        if (id == null) {
            id = nextId++;
            ids.put(f.getAbsolutePath(), id);
        }
        return id;
    }

    /** Answers "bucket_display_name = ?": the files of that folder in the public pictures folder. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Unlike the platform media store, which applies selection and sortOrder, this ignores
        // both: the first argument is always the bucket name, and rows are sorted by path.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), selectionArgs[0]);
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = projection[i].equals(MediaStore.Images.ImageColumns._ID) ? (Object) idOf(f) : f.getAbsolutePath();
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    /** Answers "_id = ?": removes the image, and its file if it is still there. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Here too the selection is ignored, and the first argument is taken as the _id.
        long id = Long.parseLong(selectionArgs[0]);
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            if (e.getValue() == id) {
                ids.remove(e.getKey());
                new File(e.getKey()).delete();
                return 1;
            }
        }
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, idOf(new File(arg))));
        }
        return out;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            if (e.getValue() == id) {
                return ParcelFileDescriptor.open(new File(e.getKey()), ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
