/*
 * Serves two SQLite tables, configuration records and a photo upload queue, through a content
 * provider that recognises four URI patterns: each whole table, and a single row of either table
 * by numeric id. Every data method first calls ensureDatabase. That call builds the database
 * helper lazily, and rebuilds it when none exists or when the database file reported by the
 * application is missing. query also seeds a row named "default" before it reads. Every write
 * notifies observers of the requested URI, and query cursors watch that same URI, so observers see
 * each change.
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
import android.text.TextUtils;

import info.alvorio.mms.assetmanager.common.ConfigColumns;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MMSConfigProvider extends ContentProvider {
    private static final Logger logger = Logger.getLogger(MMSConfigProvider.class.getName());

    /**
     * Base for the row URIs that insert returns for the upload queue (match code 3), for example
     * photoUploadQueue/5.
     */
    public static final Uri PHOTO_UPLOAD_URI = Uri.parse("content://info.alvorio.mms.mmsconfig/photoUploadQueue");

    /**
     * Starts true and is cleared only when ensureDatabase creates a helper; nothing in this class
     * sets it back to true.
     */
    public static boolean pendingSetup = true;

    private DatabaseHelper dbHelper;

    /**
     * Match codes are 1 for the config table, 2 for one config row, 3 for the upload queue and 4
     * for one queue row; every switch below depends on these numbers.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Passed to SQLiteQueryBuilder, which rejects any requested column not present in the map.
     */
    private static final HashMap<String, String> configProjectionMap;

    private static final HashMap<String, String> uploadQueueProjectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("info.alvorio.mms.mmsconfig", "configs", 1);
        uriMatcher.addURI("info.alvorio.mms.mmsconfig", "configs/#", 2);
        uriMatcher.addURI("info.alvorio.mms.mmsconfig", "photoUploadQueue", 3);
        uriMatcher.addURI("info.alvorio.mms.mmsconfig", "photoUploadQueue/#", 4);

        configProjectionMap = new HashMap<>();
        configProjectionMap.put("_id", "_id");
        configProjectionMap.put("config_type", "config_type");
        configProjectionMap.put("config_name", "config_name");
        configProjectionMap.put("description", "description");
        configProjectionMap.put("config_data", "config_data");

        uploadQueueProjectionMap = new HashMap<>();
        uploadQueueProjectionMap.put("_id", "_id");
        uploadQueueProjectionMap.put("uri", "uri");
        uploadQueueProjectionMap.put("description", "description");
        uploadQueueProjectionMap.put("config", "config");
        uploadQueueProjectionMap.put("accountName", "accountName");
    }

    /**
     * Synchronized so that concurrent provider calls cannot each build a helper. An existing
     * helper is closed only when its file has disappeared, and errors from closing are ignored.
     * The new helper is stored in the application's dbHelpers map under the class's simple name,
     * held through a WeakReference so that the map alone does not keep it alive.
     */
    private synchronized void ensureDatabase() {
        final File dbPath = ((MMSApplication) getContext().getApplicationContext()).getConfigDb();
        // The existence check runs on every call, so a deleted database file causes a rebuild on
        // the next access.
        if (dbHelper == null || !dbPath.exists()) {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {
                }
                dbHelper = null;
            }
            
            dbHelper = new DatabaseHelper(getContext());
            // Opens the database straight away rather than waiting for the first real read or
            // write.
            dbHelper.getReadableDatabase();
            ((MMSApplication) getContext().getApplicationContext()).dbHelpers.put(MMSConfigProvider.class.getSimpleName(), new WeakReference<>(dbHelper));
            pendingSetup = false;
        }
    }

    /**
     * Adds a row named "default" when no row has that name. The row goes through the content
     * resolver to ConfigColumns.CONTENT_URI rather than into db directly, so it passes through the
     * insert path of the provider registered for that URI. Any exception is logged and swallowed,
     * so query carries on without the seed row.
     */
    private void ensureDefaultConfig() {
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            c = db.rawQuery("SELECT 1 FROM mmsconfig WHERE config_name = ?", new String[]{ "default" });
            // A count of zero means no default row exists; one or more matching rows leaves the
            // table untouched.
            if (c.getCount() == 0) {
                ContentValues values = new ContentValues();

                Uri uri = ConfigColumns.CONTENT_URI;
                values.put("config_name", "default");
                values.put("description", "default config");
                values.put("config_data", "{\"modelMotionList\":[{\"location\":{\"z\":-0.009999999776482582,\"y\":0,\"x\":0.029999999329447746},\"modelUri\":\"content:\\/\\/info.alvorio.mms.storage\\/archive\\/mms200015\\/model\\/lyra.pmd\",\"motionUri\":\"content:\\/\\/info.alvorio.mms.storage\\/archive\\/mms200015\\/DANCE\\/Lyra_DANCE.vmd\"}],\"directionalLightColor\":{\"blue\":0.6000000238418579,\"green\":0.6000000238418579,\"alpha\":1,\"red\":0.6000000238418579},\"ambientLightColor\":{\"blue\":0.699999988079071,\"green\":0.699999988079071,\"alpha\":1,\"red\":0.699999988079071},\"musicUri\":\"content:\\/\\/info.alvorio.mms.storage\\/archive\\/mms200015\\/DANCE\\/Lyra_DANCE.mp3\"}");
                values.put("config_type", "player1");
                getContext().getContentResolver().insert(uri, values);
            }

            // Closed and nulled on the success path so that the finally block does not close the
            // cursor twice.
            c.close();
            c = null;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Codes 2 and 4 take the row id from the second path segment and AND it with the caller's
     * selection. For example, configs/7 with selection "config_type=?" becomes "_id=7 AND
     * (config_type=?)", and selectionArgs still bind to the caller's placeholders. An unmatched
     * URI throws before any notification.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureDatabase();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete("mmsconfig", selection, selectionArgs);
                break;
            case 2:
                rowId = uri.getPathSegments().get(1);
                count = db.delete("mmsconfig", "_id=" + rowId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 3:
                count = db.delete("photoUploadQueue", selection, selectionArgs);
                break;
            case 4:
                rowId = uri.getPathSegments().get(1);
                count = db.delete("photoUploadQueue", "_id=" + rowId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is zero.
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Answers from the URI matcher alone, without opening the database; unknown URIs throw rather
     * than returning null.
     */
    public String getType(Uri uri) {
        String mimeType;
        logger.info("getType() ");
        switch (uriMatcher.match(uri)) {
            case 1:
                mimeType = "vnd.android.cursor.dir/info.alvorio.mms.mmsconfig";
                logger.info("getType() = " + mimeType);
                return mimeType;
            case 2:
                mimeType = "vnd.android.cursor.item/info.alvorio.mms.mmsconfig";
                logger.info("getType() = " + mimeType);
                return mimeType;
            case 3:
                return "vnd.android.cursor.dir/info.alvorio.mms.photoUploadQueue";
            case 4:
                return "vnd.android.cursor.item/info.alvorio.mms.photoUploadQueue";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only the table URIs (codes 1 and 3); single-row URIs throw. insertOrThrow raises
     * SQLException on constraint failures, and the rowId check turns any other non-positive id
     * into one too. The returned URI is built from a fixed base plus the new id, while the
     * notification goes to the requested URI.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        ensureDatabase();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        long rowId;
        String table;
        Uri contentUri;
        if (uriMatcher.match(uri) == 3) {
            table = "photoUploadQueue";
            contentUri = PHOTO_UPLOAD_URI;
        } else if (uriMatcher.match(uri) == 1) {
            table = "mmsconfig";
            contentUri = ConfigColumns.CONTENT_URI;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        rowId = db.insertOrThrow(table, null, initialValues);
        if (rowId > 0L) {
            Uri uri_ = ContentUris.withAppendedId(contentUri, rowId);
            this.getContext().getContentResolver().notifyChange(uri, null);
            return uri_;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * Does no database work here; opening is deferred to the first call that reaches
     * ensureDatabase.
     */
    public boolean onCreate() {
        return true;
    }

    /**
     * ensureDefaultConfig runs on every query, including queries against the upload queue. For
     * codes 2 and 4, the builder combines the appended _id filter with the caller's selection
     * using AND. sortOrder is passed through unchanged, so a null value leaves the row order to
     * SQLite.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.info("query " + uri.toString() + " " + selection);

        ensureDatabase();
        ensureDefaultConfig();
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Placeholder only: every matching case sets the table again, and unmatched URIs throw.
        qb.setTables("mmsconfig");
        
        switch (uriMatcher.match(uri)) {
            case     1:
                qb.setTables("mmsconfig");
                qb.setProjectionMap(configProjectionMap);
                break;
            case 2:
                qb.setTables("mmsconfig");
                qb.setProjectionMap(configProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case     3:
                qb.setTables("photoUploadQueue");
                qb.setProjectionMap(uploadQueueProjectionMap);
                break;
            case     4:
                qb.setTables("photoUploadQueue");
                qb.setProjectionMap(uploadQueueProjectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        Cursor c;
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Handles URIs and builds the id filter the same way delete does, then notifies observers of
     * the requested URI whatever the count.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureDatabase();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String segment;

        switch (uriMatcher.match(uri)) {
            case     1:
                count = db.update("mmsconfig", values, selection, selectionArgs);
                break;
            case 2:
                segment = uri.getPathSegments().get(1);
                count = db.update("mmsconfig", values, "_id=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case     3:
                count = db.update("photoUploadQueue", values, selection, selectionArgs);
                break;
            case     4:
                segment = uri.getPathSegments().get(1);
                count = db.update("photoUploadQueue", values, "_id=" + segment + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        logger.info("notifyChange " + uri);
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
