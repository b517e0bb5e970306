/*
 * Keeps a SQLite catalogue of imported zip archives and extracts their entries into the app's
 * external content directory. addZipFile copies the picked URI to a temp file and replaces any
 * archive with the same file name through deleteArchiveRows. It then inserts one archive row and
 * one zipEntry row per file entry, writing each entry's bytes to a file named after that row's id,
 * all inside one transaction. deleteArchive removes an archive row, its entry rows and their
 * extracted files. onOpen requires mounted external storage and creates the directories before the
 * helper hands out a database.
 */
package info.alvorio.mms.assetmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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

public class ArchiveDatabase extends SQLiteOpenHelper {

    private static final Logger logger = Logger.getLogger(ArchiveDatabase.class.getName());
    public final File contentDir;
    public final File archiveDir;
    /**
     * A 16 KiB copy buffer shared by the copy loop in copyToTempFile and the extraction loop in
     * addZipFile; each write uses only the count returned by the read just before it.
     */
    final byte[] buffer = new byte[16384];
    final Context context;

    public ArchiveDatabase(Context context) {
        // The database file sits in the root of the external files directory at schema version 3;
        // a lower stored version goes through onUpgrade.
        super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/assets.db", null, 3);
        contentDir = context.getExternalFilesDir("content");
        archiveDir = context.getExternalFilesDir("archive");
        this.context = context;
    }

    /**
     * Deletes the archive row, then every zipEntry row whose archiveId matches, together with that
     * entry's extracted file. Returns 1 when at least one entry row was found and 0 when none was,
     * whether or not an archive row matched.
     */
    private int deleteArchiveRows(SQLiteDatabase db, long id) {
        logger.info("deleteArchive");
        db.execSQL("DELETE FROM archive WHERE _id = ?", new Object[]{id});
        Cursor c = null;
        try {
            c = db.query("zipEntry", new String[]{"_id"}, "archiveId = ?", new String[]{Long.toString(id)}, null, null, null);
            if (false == c.moveToFirst()) {
                return 0;
            }
            do {
                long entryId = c.getLong(0);
                // The file name is the row id in lowercase hex: id 255 maps to contentDir/ff, the
                // same name addZipFile gave the extracted file.
                String hexId = Long.toHexString(c.getLong(0));
                File f = new File(contentDir, hexId);
                // The boolean result is ignored, so a file that is already gone does not stop its
                // row from being deleted.
                f.delete();
                db.delete("zipEntry", "_id = ?", new String[]{Long.toString(entryId)});
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 1;
    }

    /**
     * This runs outside an explicit transaction, so each DELETE commits on its own.
     */
    public int deleteArchive(long id) {
        return deleteArchiveRows(getWritableDatabase(), id);
    }

    /**
     * Streams the content behind uri into a new file in the external cache directory and returns
     * it; addZipFile deletes that file in its finally block.
     */
    private File copyToTempFile(Uri uri) throws IOException {
        logger.info("copyToFile");
        BufferedInputStream in = null;
        File temp = File.createTempFile("archive", "tmp", context.getExternalCacheDir());

        BufferedOutputStream out = null;
        try {

            in = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
            out = new BufferedOutputStream(new FileOutputStream(temp));
            while (true) {

                int bufLen = in.read(buffer);
                if (bufLen == -1) {
                    break;
                }
                out.write(buffer, 0, bufLen);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return temp;
    }

    /**
     * Imports the zip behind uri and returns the new archive row id. An IOException is rethrown as
     * IllegalArgumentException, and on any failure the transaction is not marked successful, so
     * its inserts roll back.
     */
    public long addZipFile(Uri uri) {

        logger.info("addZipFile");
        SQLiteDatabase db = getWritableDatabase();
        File zipFile = null;
        ZipFile zip = null;
        BufferedOutputStream out = null;
        InputStream in = null;
        Cursor c = null;
        List<File> fileList = new ArrayList<File>();
        db.beginTransaction();
        try {
            try {

                zipFile = copyToTempFile(uri);
                // The last path segment is the replacement key: the unique index on fileName
                // allows one archive per name, so an older import with the same name is deleted
                // first.
                String zipFileName = uri.getLastPathSegment();
                c = db.query("archive", new String[]{"_id", "fileName", "size"}, "fileName = ?", new String[]{zipFileName}, null, null, null);
                if (c.moveToFirst()) {
                    deleteArchiveRows(db, c.getLong(0));
                }
                ContentValues values = new ContentValues();
                values.put("fileName", zipFileName);
                // The archive size is the byte length of the local temp copy.
                values.put("size", zipFile.length());
                long archiveId = db.insert("archive", null, values);
                logger.info("open archive");
                logger.info("tempFile = " + zipFile.getAbsolutePath());
                // The entries are read from the local temp copy, and their names are decoded with
                // the MS932 charset.
                zip = new ZipFile(zipFile, "MS932");
                Enumeration<ZipArchiveEntry> entries = zip.getEntries();
                while (entries.hasMoreElements()) {
                    ZipArchiveEntry entry = entries.nextElement();
                    logger.info("entries.nextElement");
                    // Directory entries get no row and no file, so extraction is flat and an
                    // entry's path survives only in entryName.
                    if (entry.isDirectory()) {
                        logger.info("isDirectory");
                        continue;
                    }
                    values.clear();
                    values.put("entryName", entry.getName());
                    values.put("archiveId", archiveId);
                    // Commons Compress reports -1 here when the zip records no uncompressed size,
                    // and that value is stored as is.
                    values.put("size", entry.getSize());
                    long id = db.insert("zipEntry", null, values);
                    // each entry is extracted to a file named by its row id in hex
                    File f = new File(contentDir, Long.toHexString(id));
                    // The file is registered before writing so the finally block can remove it,
                    // even half written, if the import fails.
                    fileList.add(f);
                    out = new BufferedOutputStream(new FileOutputStream(f));
                    in = zip.getInputStream(entry);
                    while (true) {
                        int bufLen = in.read(buffer);
                        if (bufLen == -1) {
                            break;
                        }
                        out.write(buffer, 0, bufLen);
                    }
                    in.close();
                    out.close();
                    // Clearing the field keeps the finally block from closing a stream that is
                    // already closed.
                    out = null;
                }
                db.setTransactionSuccessful();
                // Emptying the list keeps the finally block from deleting the files of a committed
                // import.
                fileList.clear();
                return archiveId;
            } catch (IOException ex) {
                Logger.getLogger(ArchiveDatabase.class.getName()).log(Level.SEVERE, null, ex);
                throw new IllegalArgumentException(ex);
            }
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "error", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.log(Level.WARNING, "error", e);
                }
            }
            if (c != null) {
                c.close();
            }
            // This commits if setTransactionSuccessful ran; otherwise it rolls back the inserts
            // and the replacement deletes.
            db.endTransaction();
            // files extracted before a failure are removed again
            for (File f : fileList) {
                FileUtils.deleteFile(f);
            }
            if (zipFile != null) {
                // The temp copy is removed after success and after failure alike.
                FileUtils.deleteFile(zipFile);
            }
        }
    }

    /**
     * Probes the database: the statement throws if the archive table is missing or the database
     * cannot be opened, including when onOpen rejects unmounted storage, and that case returns
     * false.
     */
    public boolean checkCondition() {
        boolean ok = true;
        try {
            SQLiteDatabase db = getReadableDatabase();
            db.execSQL("SELECT _id FROM archive WHERE _id = -1");
        } catch (Exception e) {
            logger.log(Level.WARNING, "checkCondition:false", e);
            ok = false;
        }
        return ok;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE archive (_id  INTEGER PRIMARY KEY AUTOINCREMENT,fileName TEXT,size INTEGER);");
        db.execSQL("CREATE UNIQUE INDEX idx_fileName on archive(fileName);");
        // With AUTOINCREMENT, ids are not reused, so a new entry's hex file name cannot match that
        // of a deleted entry.
        db.execSQL("CREATE TABLE zipEntry (_id  INTEGER PRIMARY KEY AUTOINCREMENT,archiveId INTEGER,entryName,size INTEGER);");
        // This index serves the archiveId lookup in deleteArchiveRows and lookups by archiveId
        // plus entryName.
        db.execSQL("CREATE INDEX idx_entryName on zipEntry(archiveId, entryName);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The check comes before anything else, so every getReadableDatabase or
        // getWritableDatabase call fails while external storage is unmounted.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IllegalStateException("sdcard is not mounted.");
        }

        try {
            contentDir.mkdirs();
            archiveDir.mkdirs();
            // A .nomedia file in the external files root tells the media scanner to skip the
            // extracted content; createNewFile only returns false when the file already exists.
            File f = new File(context.getExternalFilesDir(null), ".nomedia");
            f.createNewFile();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        super.onOpen(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrade "
                + oldVersion + " to "
                + newVersion);

        // Upgrading discards every row, while the extracted files in contentDir stay on disk.
        db.execSQL("DROP TABLE zipEntry;");
        db.execSQL("DROP TABLE archive;");
        onCreate(db);

    }
}
