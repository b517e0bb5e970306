/*
 * Exposes an archive table and a zip entry table, both held by AssetDB, and maps
 * "contents/<archive file name>/<entry path>" URIs to stored entry files. Every call first
 * requires external storage to be mounted. It then replaces the AssetDB helper when there is none
 * or when its checkCondition returns false. Adding and removing archives is delegated to AssetDB's
 * addZipFile and deleteArchive, while query and update work on the tables directly. Each change
 * notifies content observers.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class MMSContentProviderOld extends ContentProvider {
    
    Logger logger = Logger.getLogger(MMSContentProviderOld.class.getName());
    
    /**
     * Codes are 1 for archives, 2 for one archive, 3 for zipentries and 4 for one entry. Only
     * query and getType handle all four; update takes 1 and 2, delete only 2, and insert only 1.
     */
    private static final UriMatcher uriMatcher;
    private static final HashMap<String, String> archiveProjectionMap;
    private static final HashMap<String, String> zipEntryProjectionMap;

    private AssetDB dbHelper;
    
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("info.alvorio.mms.assetmanager", "archives", 1);
        uriMatcher.addURI("info.alvorio.mms.assetmanager", "archives/#", 2);
        uriMatcher.addURI("info.alvorio.mms.assetmanager", "zipentries", 3);
        uriMatcher.addURI("info.alvorio.mms.assetmanager", "zipentries/#", 4);

        archiveProjectionMap = new HashMap<String, String>();
        archiveProjectionMap.put("_id", "_id");
        archiveProjectionMap.put("fileName", "fileName");
        archiveProjectionMap.put("size", "size");

        zipEntryProjectionMap = new HashMap<String, String>();
        zipEntryProjectionMap.put("_id", "_id");
        zipEntryProjectionMap.put("archiveId", "archiveId");
        zipEntryProjectionMap.put("entryName", "entryName");
        zipEntryProjectionMap.put("size", "size");
    }

    /**
     * Throws IllegalStateException when storage is not mounted, so each data method fails before
     * touching the database.
     */
    private void ensureStorage() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IllegalStateException("sdcard is not mounted.");
        }

        if (dbHelper == null || ! dbHelper.checkCondition()) {
            dbHelper = new AssetDB(getContext());
        }
    }

    /**
     * Writes only to the archive table; zipentries URIs throw. For code 2, the path id is ANDed
     * with the caller's selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureStorage();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String segment;

        switch (uriMatcher.match(uri)) {
            case     1:
                count = db.update("archive", values, selection, selectionArgs);
                break;
            case 2:
                segment = uri.getPathSegments().get(1);
                count = db.update("archive", values, "_id=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Accepts only single-archive URIs; the id is parsed with Long.parseLong, and selection and
     * selectionArgs are ignored.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureStorage();
        // Opens the writable database before deleteArchive runs; the returned handle is not used
        // here.
        dbHelper.getWritableDatabase();

        int count;
        String rowId;
        switch (uriMatcher.match(uri)) {
            case 2:
                rowId = uri.getPathSegments().get(1);
                count = dbHelper.deleteArchive(Long.parseLong(rowId));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Unlike the other methods, returns null for unknown URIs instead of throwing, and does not
     * check storage.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (uriMatcher.match(uri)) {
            case 1:
                mimeType = "vnd.android.cursor.dir/vnd.info.alvorio.mms.assetmanager.archive";
                break;
            case 2:
                mimeType = "vnd.android.cursor.item/vnd.info.alvorio.mms.assetmanager.archive";
                break;
            case 3:
                mimeType = "vnd.android.cursor.dir/vnd.info.alvorio.mms.assetmanager.zipentry";
                break;
            case 4:
                mimeType = "vnd.android.cursor.item/vnd.info.alvorio.mms.assetmanager.zipentry";
                break;
            default:
                mimeType = null;
        }
        
        return mimeType;
    }

    /**
     * Copies the given values and reads only "fileName". That value is parsed as a URI and handed
     * to addZipFile, and every other column is ignored. The notification targets the new row's URI
     * under AssetManager.CONTENT_URI_ARCHIVE, whereas update and delete notify the request URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ensureStorage();
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String fileName = values.getAsString("fileName");
        Uri fileUri = Uri.parse(fileName);
        long rowId = dbHelper.addZipFile(fileUri);
        if (rowId > 0L) {
            Uri uri_ = ContentUris.withAppendedId(AssetManager.CONTENT_URI_ARCHIVE, rowId);
            this.getContext().getContentResolver().notifyChange(uri_, null);
            return uri_;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Returns false when storage is not mounted; ensureStorage still retries on later calls.
     */
    @Override
    public boolean onCreate() {
        if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logger.severe("sdcard is not mounted.");
            return false;
        }

        dbHelper = new AssetDB(getContext());
        return true;
    }

    /**
     * The builder starts on the archive table, and codes 3 and 4 switch it to zipEntry.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureStorage();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("archive");
        
        switch (uriMatcher.match(uri)) {
            case     1:
                qb.setProjectionMap(archiveProjectionMap);
                break;
            case 2:
                qb.setProjectionMap(archiveProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case     3:
                qb.setTables("zipEntry");
                qb.setProjectionMap(zipEntryProjectionMap);
                break;
            case     4:
                qb.setTables("zipEntry");
                qb.setProjectionMap(zipEntryProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        String orderBy;
        // An empty or null sortOrder defaults to "_id DESC", which lists the highest ids first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id DESC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c;
        c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ensureStorage();

        Cursor cursor = null;
        try {
            List<String> pathSegments = uri.getPathSegments();
            // At least three segments are needed: the "contents" prefix, the archive name, and one
            // entry path segment.
            if (pathSegments.size() < 3) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (pathSegments.get(0).equals("contents")) {
                String fileName = URLDecoder.decode(pathSegments.get(1));
                // Rejoins the remaining segments with "/" so that entries inside nested folders
                // resolve.
                String zipEntryName = TextUtils.join("/", pathSegments.subList(2, pathSegments.size()));
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery("SELECT _id FROM archive WHERE fileName = ?", new String[] { fileName });
                if (! cursor.moveToFirst()) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                long archiveId = cursor.getLong(0);

                cursor.close();
                cursor = null;
                cursor = db.rawQuery("SELECT _id FROM zipEntry WHERE archiveId = ? AND entryName = ?", new String[] { Long.toString(archiveId), zipEntryName });
                if (! cursor.moveToFirst()) {
                    throw new IllegalArgumentException("Unknown URI " + uri);
                }
                long zipEntryId = cursor.getLong(0);
                cursor.close();
                cursor = null;

                File entryFile = new File(dbHelper.contentDir, Long.toHexString(zipEntryId));

                return FileUtils.openParcelFileDescriptor(entryFile);
            }
            else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        finally {
            // Closes any cursor left open when a lookup throws partway through.
            if (cursor != null)
                cursor.close();
        }
    }
}
