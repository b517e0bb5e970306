/*
 * Keeps an SQLite catalogue of imported zip archives and extracts each archive's file entries into
 * app-specific external storage. addZipFile copies the source URI to a temp file in the cache
 * directory and replaces any archive row with the same last path segment. It then inserts one
 * zipEntry row per file entry and writes that entry's bytes to contentDir, named by the row id in
 * hex. Deleting an archive removes both its rows and its files, and a failed import rolls back the
 * transaction and deletes the files written so far. Opening the database requires mounted external
 * storage.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class AssetDB extends SQLiteOpenHelper {

    private static final Logger logger = Logger.getLogger(AssetDB.class.getName());
    /**
     * Raising this version runs onUpgrade, which drops both tables and recreates them empty, so
     * every catalogued archive is discarded.
     */
    public static final int DB_VERSION = 3;
    /**
     * Holds extracted entry files, each named by its zipEntry row id in hex; for example, id 26 is
     * stored as 1a.
     */
    public final File contentDir;
    public final File archiveDir;
    final Context context;
    /**
     * A 16 KiB copy buffer shared by copyToFile and addZipFile; because both use one array, calls
     * on the same instance must not overlap across threads.
     */
    final byte[] buf = new byte[16 * 1024];
    SQLiteStatement insertArchiveStatement;

    public AssetDB(Context context) {
        // The database file sits in the app's external files root, so it depends on the same
        // mounted storage that onOpen checks.
        super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/assets.db", null, DB_VERSION);
        contentDir = context.getExternalFilesDir("content");
        archiveDir = context.getExternalFilesDir("archive");
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each archive row records the source's last path segment and the byte size of its local
        // copy; the unique index lets addZipFile find an earlier import of the same name and
        // replace it.
        db.execSQL("CREATE TABLE archive (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fileName TEXT,"
                + "size INTEGER);");
        db.execSQL("CREATE UNIQUE INDEX idx_fileName "
                + "on archive(fileName);");
        // Rows link to archive through archiveId; size holds the entry's uncompressed size from
        // the zip header, which can be -1 when the header does not give it.
        db.execSQL("CREATE TABLE zipEntry (_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "archiveId INTEGER,"
                + "entryName,"
                + "size INTEGER);");
        db.execSQL("CREATE INDEX idx_entryName "
                + "on zipEntry(archiveId, entryName);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, so getWritableDatabase, getReadableDatabase and checkCondition all
        // fail with IllegalStateException whenever external storage is not mounted.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new IllegalStateException("sdcard is not mounted.");
        } else {
            try {
                // mkdirs and createNewFile return false rather than throw when the target already
                // exists, so repeated opens leave existing folders and files as they are.
                contentDir.mkdirs();
                archiveDir.mkdirs();
                // A .nomedia file in the external files root tells the media scanner to skip the
                // extracted content.
                File nomedia = new File(context.getExternalFilesDir(null), ".nomedia");
                nomedia.createNewFile();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrade " + oldVersion + " to " + newVersion);
        // Drops zipEntry, then archive, and rebuilds through onCreate; no rows are migrated,
        // whatever the old version.
        db.execSQL("DROP TABLE zipEntry;");
        db.execSQL("DROP TABLE archive;");
        onCreate(db);
    }

    /**
     * Returns 1 when the archive had at least one entry row and 0 otherwise; the archive row is
     * deleted in both cases.
     */
    public int deleteArchive(long archiveId) {
        return deleteArchive(getWritableDatabase(), archiveId);
    }

    /**
     * Takes the caller's database so that addZipFile can run it inside its own open transaction.
     */
    private int deleteArchive(SQLiteDatabase db, long archiveId) {
        logger.info("deleteArchive");
        db.execSQL("DELETE FROM archive WHERE _id = ?", new Object[]{archiveId});
        Cursor cursor = null;
        try {

            cursor =
                    db.query("zipEntry",
                            new String[]{"_id"},
                            "archiveId = ?",
                            new String[]{Long.toString(archiveId)},
                            null,
                            null,
                            null);
            // An archive with no entries, or an unknown id, returns 0 here; the archive row delete
            // has already run by this point.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            do {
                long id = cursor.getLong(0);
                // Content files are named by the entry row id in hex, matching addZipFile; for
                // example, id 255 maps to ff.
                String hexId = Long.toHexString(cursor.getLong(0));
                File file = new File(contentDir, hexId);
                file.delete();
                db.delete("zipEntry", "_id = ?", new String[]{Long.toString(id)});
            } while (cursor.moveToNext());
        } finally {
            if(cursor != null) cursor.close();
        }
        return 1;
    }

    /**
     * Streams the URI's bytes through the shared buffer into a fresh temp file in the external
     * cache directory; the caller owns the returned file and must delete it.
     */
    private File copyToFile(Uri uri) throws IOException {
        logger.info("copyToFile");
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        final File tempDir = context.getExternalCacheDir();
        final File tempFile = File.createTempFile("archive", "tmp", tempDir);
        try {
            is = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            for (;;) {
                final int len = is.read(buf);
                if (len == -1) {
                    break;
                } else {
                    os.write(buf, 0, len);
                }
            }
            return tempFile;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Returns the new archive row id. Any IOException, such as an unreadable source or a malformed
     * zip, is logged and rethrown as IllegalArgumentException after cleanup.
     */
    public long addZipFile(Uri uri) {
        logger.info("addZipFile");
        final SQLiteDatabase db = getWritableDatabase();
        long archiveId = 0;
        List<File> fileList = new ArrayList<File>();
        BufferedOutputStream os = null;
        ZipFile zipFile = null;
        File tempFile = null;
        Cursor cursor = null;
        // Everything from the old-archive delete to the last entry insert runs in one transaction,
        // which is committed only if the extraction loop finishes.
        db.beginTransaction();
        try {
            tempFile = copyToFile(uri);
            // The archive is keyed by the URI's last segment, so a URI ending in /maps.zip gives
            // maps.zip, and importing that name again first removes the old rows and content
            // files.
            final String fileName = uri.getLastPathSegment();
            cursor =
                    db.query("archive",
                            new String[]{"_id", "fileName", "size"},
                            "fileName = ?",
                            new String[]{fileName},
                            null,
                            null,
                            null);
            if (cursor.moveToFirst()) {
                final long oldArchiveId = cursor.getLong(0);
                deleteArchive(db, oldArchiveId);
            }
            final ContentValues values = new ContentValues();
            values.put("fileName", fileName);
            values.put("size", tempFile.length());
            archiveId = db.insert("archive", null, values);
            //ファイルを展開する
            logger.info("open archive");
            logger.info("tempFile = " + tempFile.getAbsolutePath());
            // Entry names are decoded with the MS932 charset rather than the platform default.
            zipFile = new ZipFile(tempFile, "MS932");
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry ze = entries.nextElement();
                logger.info("entries.nextElement");
                // Directories get no row and no file; nested entries are stored flat, keyed only
                // by their id.
                if (ze.isDirectory()) {
                    logger.info("isDirectory");
                    continue;
                }
                values.clear();
                values.put("entryName", ze.getName());
                values.put("archiveId", archiveId);
                values.put("size", ze.getSize());
                // The row is inserted before its file is written because the file name comes from
                // the new row id.
                final long id = db.insert("zipEntry", null, values);
                final File contentFile = new File(contentDir, Long.toHexString(id));
                // Tracked so that the finally block can delete the file if the transaction is not
                // committed.
                fileList.add(contentFile);
                os = new BufferedOutputStream(new FileOutputStream(contentFile));
                InputStream is = zipFile.getInputStream(ze);
                for (;;) {
                    final int len = is.read(buf);
                    if (len == -1) {
                        break;
                    } else {
                        os.write(buf, 0, len);
                    }
                }
                is.close();
                os.close();
                os = null;
            }
            // Only marks the commit; endTransaction in the finally block performs it.
            db.setTransactionSuccessful();
            // files are kept once the transaction succeeds
            fileList.clear();
        } catch (IOException ex) {
            Logger.getLogger(AssetDB.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException(ex);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "error", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "error", ex);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Commits if setTransactionSuccessful ran and rolls back otherwise, including when an
            // unchecked exception escaped. fileList still holds entries only in the rollback case,
            // so the loop below removes just the files of a failed import.
            db.endTransaction();
            for (File file : fileList) {
                file.delete();
            }
            // The temp copy is removed whether the import succeeded or failed.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return archiveId;
    }

    /**
     * Returns true only when the database opens, which includes onOpen's storage check, and the
     * archive table accepts a statement; any exception is logged and yields false.
     */
    public boolean checkCondition() {
        try {
            getReadableDatabase().execSQL("SELECT _id FROM archive WHERE _id = -1");
            return true;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "checkCondition:false", ex);
            return false;
        }
    }
}
