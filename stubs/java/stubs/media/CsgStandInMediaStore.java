/*
 * Stand-in for the device's MediaStore (authority "media"), which Robolectric, the host here, does
 * not provide: the collections the app writes its public files into (Downloads, Pictures, Movies),
 * each item a file under the app's files folder with its display name and MIME type. Register it
 * with Robolectric.setupContentProvider(CsgStandInMediaStore.class, "media").
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsgStandInMediaStore extends ContentProvider {

    /** One stored item: where it was inserted, its columns and its file. */
    private static final class Item {
        long id;
        Uri collection;
        String displayName;
        String mimeType;
        File file;
    }

    private final List<Item> items = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private File folder() {
        File folder = new File(getContext().getFilesDir(), "media-store");
        folder.mkdirs();
        return folder;
    }

    /** The item a content uri names (its last segment is the id), or null. */
    private Item find(Uri uri) {
        String last = uri.getLastPathSegment();
        for (Item item : items) {
            if (String.valueOf(item.id).equals(last)) return item;
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Item item = new Item();
        item.id = nextId++;
        item.collection = uri;
        item.displayName = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        item.mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        item.file = new File(folder(), item.id + "-" + item.displayName);
        items.add(item);
        return ContentUris.withAppendedId(uri, item.id);
    }

    /** Answers by item uri, or over a collection with "DISPLAY_NAME = ?" as the only selection. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        Item byId = find(uri);
        for (Item item : items) {
            boolean matches = byId != null ? item == byId
                    : item.collection.equals(uri) && (selection == null || item.displayName.equals(selectionArgs[0]));
            if (!matches) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: row[i] = item.id; break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = item.displayName; break;
                    case MediaStore.MediaColumns.MIME_TYPE: row[i] = item.mimeType; break;
                    case MediaStore.MediaColumns.SIZE: row[i] = item.file.length(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Item item = find(uri);
        if (item == null) throw new FileNotFoundException(uri.toString());
        try {
            item.file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Item item = find(uri);
        if (item == null) return 0;
        item.file.delete();
        items.remove(item);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        Item item = find(uri);
        return item == null ? null : item.mimeType;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
