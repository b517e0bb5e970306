/*
 * Installs encrypted product archives into a local SQLite store and serves the product and file
 * rows, and the extracted music, through a content provider. An insert finds the product's archive
 * file and opens it with the key from the billing provider. It checks model licences, then reads
 * the archive manifest or builds one from the entry names, writes product, file and localized rows
 * in one transaction, and extracts configs and music before committing. Every query and write
 * first calls initDatabase, which builds dbHelper. Queries also copy bundled preset archives and
 * install them through insert. openFile serves music from the music directory and, when a file is
 * missing, extracts it on the handler thread.
 */
package info.alvorio.mms.billingmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.google.analytics.tracking.android.EasyTracker;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import info.alvorio.mms.assetmanager.FileUtils;
import info.alvorio.mms.assetmanager.MMSApplication;
import info.alvorio.mms.assetmanager.MMSTabActivitySingleInstance;
import info.alvorio.mms.assetmanager.ProductManager;
import info.alvorio.mms.assetmanager.R;
import info.alvorio.mms.assetmanager.common.AssetUtils;
import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.assetmanager.common.config.Scene;
import info.alvorio.mms.crypt.CryptArchive;
import info.alvorio.mms.model.FileEntry;
import info.alvorio.mms.model.Manifest;
import info.alvorio.mms.product.manifest.ManifestReader;
import info.alvorio.mms.model.ProductNode;
import info.alvorio.mms.watermark.LicenseReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

import alvorio.pmd.io.StreamSource;

public class MMSStorageContentProvider extends ContentProvider {

    /**
     * Read from MMSApplication.productDir once, when the class loads. Preset archives are copied
     * here and the path appears in error reports.
     */
    static final File contentDir = MMSApplication.productDir;
    /**
     * Match codes used by insert, query and delete: 1 is product, 2 is product/#, 3 is file and 4
     * is file/#.
     */
    private static final UriMatcher uriMatcher;
    private static final HashMap<String, String> productProjectionMap;
    private static final HashMap<String, String> fileProjectionMap;
    /**
     * initDatabase sets this to false after building a helper. Nothing in this class sets it back
     * to true.
     */
    public static boolean dbInitNeeded = true;
    /**
     * Built lazily by initDatabase, and rebuilt whenever the storage database file has vanished.
     * Every method must call initDatabase before using it.
     */
    private ProductDatabaseHelper dbHelper;
    Logger logger = Logger.getLogger(MMSStorageContentProvider.class.getName());
    /**
     * Bound in onCreate to the looper of the thread that creates the provider. openFile posts
     * extraction tasks to this looper.
     */
    Handler handler;

    /**
     * Resolves to musicDir/productId/fileName without normalizing the path, so callers pass the
     * result through isInMusicDir before reading or writing it.
     */
    private File getMusicFile(final String productId, final String fileName) {
        MMSApplication app = (MMSApplication) getContext().getApplicationContext();
        File file = new File(app.getMusicDir(), productId + "/" + fileName);
        logger.info("getMusicFile fileName = " + file.getPath());
        return file;
    }

    /**
     * Compares canonical paths. The music directory is resolved through its "." child and given a
     * trailing separator, so /x/music/ accepts /x/music/p1/a.mp3 but rejects /x/musicx/a.mp3 and
     * any path whose ".." segments leave the directory. Throws if a path cannot be canonicalized.
     */
    private boolean isInMusicDir(final File file) throws IOException {
        MMSApplication app = (MMSApplication) getContext().getApplicationContext();
        String base = new File(app.getMusicDir(), ".").getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Runs on every query. A preset is copied and installed when it has no product row, or when
     * ProductManager reports a serial number other than the expected one. It uses the same
     * instance lock as initDatabase. Any exception stops the remaining checks and becomes an error
     * notification, but the query itself goes on.
     */
    private synchronized void initPresetAssets() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor cur = db.rawQuery("SELECT productId FROM product WHERE productId = ?", new String[]{"mms200002"});
            // For example, a row for mms200002 with a serial number of 3 triggers a copy of asset
            // mms200002.1.mmsprd. copyPresetAsset installs it through insert, so the next query
            // finds a matching row and skips the copy.
            if (cur.getCount() == 0 || ProductManager.getSerialNo("mms200002") != 1) {
                copyPresetAsset("mms200002", 1);
            }
            cur.close();

            cur = db.rawQuery("SELECT productId FROM product WHERE productId = ?", new String[]{"mms200004"});
            if (cur.getCount() == 0 || ProductManager.getSerialNo("mms200004") != 1) {
                copyPresetAsset("mms200004", 1);
            }
            cur.close();

            cur = db.rawQuery("SELECT productId FROM product WHERE productId = ?", new String[]{"mms200005"});
            if (cur.getCount() == 0 || ProductManager.getSerialNo("mms200005") != 1) {
                copyPresetAsset("mms200005", 1);
            }
            cur.close();

            cur = db.rawQuery("SELECT productId FROM product WHERE productId = ?", new String[]{"mms200016"});
            // Each preset has its own expected serial number. The same number picks the asset file
            // name in copyPresetAsset.
            if (cur.getCount() == 0 || ProductManager.getSerialNo("mms200016") != 2) {
                copyPresetAsset("mms200016", 2);
            }
            cur.close();

            cur = db.rawQuery("SELECT productId FROM product WHERE productId = ?", new String[]{"mms200015"});
            if (cur.getCount() == 0 || ProductManager.getSerialNo("mms200015") != 5) {
                copyPresetAsset("mms200015", 5);
            }
            cur.close();

        } catch (Exception e) {
            // copyPresetAsset wraps its failures in a RuntimeException, so catching Exception here
            // also catches copy and install errors.
            EasyTracker.getTracker().sendException("initPresetAssets Error", e, true);
            // SDカードエラーの場合
            final Context context = getContext();
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Instantiate the Notification:
            int icon = R.drawable.smartgirl;
            CharSequence tickerText = getContext().getString(R.string.sdcard_error) + " " + e.getMessage();
            long when = System.currentTimeMillis();
            final Notification notification = new Notification(icon, tickerText, when);
            // Define the notification's message and PendingIntent:

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Music Girl ERROR");
            // The mail body carries contentDir, the free space reported by AssetUtils and the full
            // stack trace, so the report shows the storage state at the time of the failure.
            intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.copy_product_error) + "　contentDir = " + contentDir + "free space = " + AssetUtils.getFreeSpace() + " " + AssetUtils.stackTraceToString(e));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            CharSequence contentTitle = context.getString(R.string.app_name);
            CharSequence contentText = getContext().getString(R.string.sdcard_error);
            notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
            // The notification closes when it is tapped. Every error path uses the shared
            // ERROR_NOTIFICATION_ID, so a newer error replaces an older one.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            int nid = MMSApplication.ERROR_NOTIFICATION_ID;
            mNotificationManager.notify(nid, notification);

        }
    }

    /**
     * Looks only at non-directory entries whose lowercased name ends in ".pmd". A licence whose
     * product id starts with "mms1" needs a billing row for that id, or a BillingException stops
     * the install. Other ids pass. For example, a "Model.PMD" licensed to an "mms1" id that has no
     * billing row makes insert log a licence error and return null.
     */
    private void checkWatermark(final CryptArchive archive) throws BillingException {
        logger.info("checkWatermark");
        for (Enumeration<ZipArchiveEntry> e = archive.getEntries(); e.hasMoreElements();) {
            ZipArchiveEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                String fileName = entry.getName().toLowerCase();
                if (fileName.endsWith(".pmd")) {
                    InputStream in = null;
                    Cursor cursor = null;
                    try {
                        in = archive.getInputStream(entry);
                        LicenseReader reader = new LicenseReader(new StreamSource(in));
                        String productId = reader.read().getProductId();
                        if (productId.startsWith("mms1")) {
                            // Only the presence of a billing row is tested. The extractKey column
                            // itself is not read here.
                            cursor = getContext().getContentResolver().query(BillingContract.billingUri, new String[] {"extractKey"}, "productId = ?", new String[]{productId}, null);
                            if (!cursor.moveToFirst()) {
                                logger.warning("license error " + productId);
                                throw new BillingException(productId);
                            }
                        }
                    } catch (BillingException be) {
                        logger.log(Level.WARNING, "product check error", be);
                        // The exception is rethrown with the same message, so insert's
                        // BillingException handler can log which product failed.
                        throw new BillingException(be.message, be);
                    } catch (Throwable e2) {
                        logger.log(Level.WARNING, "product check error2", e2);
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads this product's file rows back from the file view, inside insert's open transaction, on
     * the same connection that wrote them. "mmsconfig" entries are parsed as JSON into a Scene and
     * saved through the config provider. "music" entries are extracted to the music directory.
     * Other types, such as model and motion, stay inside the archive.
     */
    private void saveProductFiles(final CryptArchive archive, final String productId) throws IOException, JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cur = null;
        try {
            // Columns come back in the order name, description, path, type, and the getString
            // indexes below depend on that order. The view is the one createViews built in
            // initDatabase.
            cur = db.rawQuery("select name, description, path, type FROM " + ProductDatabaseHelper.fileViewName() + " WHERE productId = ?", new String[]{productId});
            if (cur.moveToFirst()) {
                do {
                    String name = cur.getString(0);
                    String description = cur.getString(1);
                    String path = cur.getString(2);
                    String type = cur.getString(3);
                    if ("mmsconfig".equals(type)) {
                        String json = readConfigText(archive, productId, path);
                        JSONObject jobj = new JSONObject(json);
                        Scene config = new Scene(jobj);
                        // saveConfig returns null when its insert throws. Turning that into an
                        // IOException makes insert roll back the whole product.
                        if (saveConfig(config, name, description) == null) {
                            throw new IOException("Can't save config " + name);
                        }
                    } else if ("music".equals(type)) {
                        saveMusic(archive, productId, path);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Copies one archive entry to its music file. The entry is first written to a temporary file
     * in the target directory. The old file is deleted and the temporary one renamed into place,
     * so the target path never holds a half-written file. IOExceptions propagate to the caller.
     */
    void saveMusic(final CryptArchive archive, final String productId, final String path) throws IOException {
        BufferedOutputStream out = null;
        BufferedInputStream bin = null;
        logger.info("productId = " + productId);
        Uri.parse("http://hogehoge/" + path);
        File file = getMusicFile(productId, path);
        if (!isInMusicDir(file)) {
            throw new IOException("invalid path " + path);
        }
        logger.info("saveMusic fileName = " + file.getPath());
        File tmpFileDir = file.getParentFile();
        File tmpFile = null;
        try {
            // If a plain file sits where the directory should be, it is deleted so that mkdirs can
            // create the directory.
            if (tmpFileDir.isFile()) {
                tmpFileDir.delete();
            }
            if (!tmpFileDir.exists()) {
                tmpFileDir.mkdirs();
            }
            // Covers a failed mkdirs as well as a path that is still not a directory. The message
            // uses the storage error string.
            if (!tmpFileDir.isDirectory()) {
                throw new IOException(getContext().getString(R.string.sdcard_error));
            }
            // The temporary file is created in the same directory as the target, so the later
            // rename stays within one filesystem.
            tmpFile = File.createTempFile("mms", "tmp", tmpFileDir);
        } catch (IOException e) {
            // The directory path is added to the message so the storage error notification shows
            // which location failed.
            throw new IOException("tmpFileDir = " + tmpFileDir.getPath(), e);
        }

        logger.info("fileName2 = " + path);
        ZipArchiveEntry entry = archive.getEntry(path);
        try {
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            // A 512 KiB buffer. read returns -1 at the end of the entry, which ends the loop.
            byte[] buff = new byte[512 * 1024];
            bin = new BufferedInputStream(archive.getInputStream(entry));
            int size = 0;
            while (true) {
                size = bin.read(buff);
                if (size < 0) {
                    break;
                } else {
                    out.write(buff, 0, size);
                }
            }
            // Both streams are closed, which flushes the output, before the rename. They are then
            // set to null so the finally block does not close them a second time.
            bin.close();
            bin = null;
            out.close();
            out = null;
            FileUtils.deleteFile(file);
            FileUtils.renameFile(tmpFile, file);
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ex) {
                    Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (out != null) {
                out.close();
            }
            // Runs on every path, so a failed copy or rename leaves no temporary file behind.
            tmpFile.delete();
        }

        // Reached only after a successful copy, because every failure above throws first. The scan
        // makes the new file visible to media apps.
        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{file.getPath()}, null, null);
    }

    /**
     * Deletes the product's existing files, then copies the bundled asset pkg/<id>.<serial>.mmsprd
     * into contentDir. For example, ("mms200016", 2) reads "mms200016.2.mmsprd". The copy goes to
     * a temporary name made unique with the current time and is synced before it replaces the
     * destination. Any failure deletes the destination and is rethrown as a RuntimeException.
     */
    private void copyPresetAsset(final String productId, final int serialNo) throws IOException {
        MMSApplication app = (MMSApplication) getContext().getApplicationContext();
        app.getProductDir();
        ProductManager.deleteProductFiles(productId);

        String fileName = productId + "." + serialNo + ".mmsprd";
        InputStream is = getContext().getAssets().open("pkg/" + fileName);
        byte[] buff = new byte[512 * 1024];
        File dstFile = new File(contentDir, fileName);
        File tmpFile = new File(contentDir, productId + "tmpfile" + System.currentTimeMillis());
        int count = 0;
        if (tmpFile.exists()) {
            FileUtils.deleteFile(tmpFile);
        }
        FileOutputStream fout = null;
        try {
            try {
                fout = new FileOutputStream(tmpFile);
                while ((count = is.read(buff)) >= 0) {
                    fout.write(buff, 0, count);
                }
                is.close();
                is = null;
                // The sync puts the data on storage before the rename, so the destination never
                // points at unwritten content.
                fout.getFD().sync();
                fout.close();
                fout = null;

                if (dstFile.exists()) {
                    FileUtils.deleteFile(dstFile);
                }
                // Both existence checks catch storage that reports success but drops files, and
                // they turn it into a readable IOException.
                if (!tmpFile.exists()) {
                    throw new IOException("tmpFile is not exists. Please check your storage is valid." + tmpFile.getPath());
                }
                FileUtils.renameFile(tmpFile, dstFile);
                if (!dstFile.exists()) {
                    throw new IOException("File copy error.Please check your storage is valid." + dstFile.getPath());
                }
                ContentValues values = new ContentValues();
                values.put("productId", productId);
                values.put("serialNo", serialNo);
                // Goes through this provider's own insert, which finds the archive by productId
                // and installs it. Only productId and serialNo are supplied, so an archive without
                // a manifest gets null name, description and developer fields. insert reports
                // failure by returning null, not by throwing.
                insert(StorageContract.productUri, values);
            } catch (Exception e) {
                EasyTracker.getTracker().sendException("copyFile error", e, true);
                if (fout != null) {
                    fout.close();
                    fout = null;
                }
                FileUtils.deleteFile(dstFile);
                throw new RuntimeException(e);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (fout != null) {
                fout.close();
            }

        }
    }

    /**
     * Replaces any config with the same name by deleting it before inserting the new one. The
     * delete sits outside the try, so its exceptions reach the caller. Failures while building or
     * inserting the values are logged and give a null return.
     */
    public Uri saveConfig(final Scene config, final String name, final String description) {
        logger.info("saveConfig " + name + " " + description);
        getContext().getContentResolver().delete(ConfigColumns.CONTENT_URI, "config_name = ?", new String[]{name});
        Uri ret = null;
        try {
            ContentValues values = new ContentValues();
            values.put("config_name", name);
            values.put("description", description);
            // Every saved config is stored with the type "player1".
            values.put("config_type", "player1");

            String json = config.toJson().toString();
            logger.log(Level.INFO, "configData = {0}", json);
            values.put("config_data", json);

            ret = getContext().getContentResolver().insert(ConfigColumns.CONTENT_URI, values);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Can't save config.", e);
        }
        return ret;
    }

    /**
     * Decodes the entry as UTF-8 and joins its lines without separators, so line breaks are
     * dropped before saveProductFiles parses the text as JSON. The reader is closed even when
     * reading fails.
     */
    private String readConfigText(final CryptArchive archive, final String productId, final String path) throws IOException {
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(Uri.parse("content://info.alvorio.mms.billing/billing"), new String[] {"extractKey"}, "productId = ?", new String[]{productId}, null);
            if (cursor.moveToFirst()) {
                cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ZipArchiveEntry entry = archive.getEntry(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(archive.getInputStream(entry), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Builds a new helper when there is none or when the storage database file has been removed.
     * The old helper is closed and any error from that is ignored. Views are built for the current
     * locale language. The helper is registered in the application's dbHelpers map through a
     * WeakReference, so the map alone does not keep it alive.
     */
    private synchronized void initDatabase() {
        File storageDb = ((MMSApplication) getContext().getApplicationContext()).getStorageDb();
        if (dbHelper == null || !storageDb.exists()) {
            if (dbHelper != null) {
                try {
                    dbHelper.close();
                } catch (Exception e) {}
                dbHelper = null;
            }
            dbHelper = new ProductDatabaseHelper(getContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            dbHelper.createViews(db, Locale.getDefault().getLanguage());
            ((MMSApplication) getContext().getApplicationContext()).dbHelpers.put("MMSStorageContentProvider", new WeakReference(dbHelper));
            dbInitNeeded = false;
        }
    }

    /**
     * Android calls onCreate on the main thread, so the handler posts to the main looper. The
     * database is not opened here; that waits for the first call to initDatabase.
     */
    @Override
    public boolean onCreate() {
        handler = new Handler();
        return true;
    }

    /**
     * Returns null for every URI, so no MIME type is reported.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Handles only codes 1 and 2; any other URI throws IllegalArgumentException. On success it
     * commits and returns the given uri. Licence, JSON, zip and I/O failures end in a null return
     * after the transaction rolls back. All but the licence failure also post a notification.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        initDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                File file = null;
                Cursor cursor = null;
                CryptArchive archive = null;
                try {
                    // Opened first so the product row delete, all inserts and the file extraction
                    // commit or roll back together. endTransaction in the finally block rolls back
                    // unless setTransactionSuccessful was reached.
                    db.beginTransaction();
                    String productId = values.getAsString("productId");
                    int serialNo = 1;
                    // Only "mms" ids get a serial number from ProductManager and an analytics
                    // event. Every other id keeps 1, and that number is used only when the archive
                    // has no manifest.
                    if (productId.startsWith("mms")) {
                        serialNo = ProductManager.getSerialNo(productId);
                        EasyTracker.getTracker().sendEvent("storage", "install", productId, 0L);
                    }
                    cursor = getContext().getContentResolver().query(BillingContract.billingUri, new String[] {"extractKey"}, "productId = ?", new String[]{productId}, null);
                    // Stays null when the billing provider has no row for the product.
                    // CryptArchive receives the null key as it is.
                    String key = null;
                    if (cursor.moveToFirst()) {
                        key = cursor.getString(0);
                    }
                    logger.info("insert " + productId + " serialNo");
                    file = ProductManager.findProductFile(productId);
                    if (file != null) {
                        String charset = "UTF-8";
                        // The charset CryptArchive receives: UTF-8 for "mms" ids and MS932 for all
                        // other ids.
                        if (!productId.startsWith("mms")) {
                            charset = "MS932";
                        }
                        archive = new CryptArchive(file, charset, key);
                        checkWatermark(archive);
                        ZipArchiveEntry manifestEntry = archive.getEntry("MMSManifest.xml");
                        Manifest manifest;
                        // Without an MMSManifest.xml entry, a manifest is built with version
                        // "1.0", the serial number found above, and the name, description and
                        // developer taken from the inserted values.
                        if (manifestEntry == null) {
                            Enumeration<ZipArchiveEntry> e = archive.getEntries();
                            manifest = new Manifest();
                            manifest.setSerialNo(serialNo);
                            manifest.setVersion("1.0");
                            ProductNode productNode = new ProductNode();
                            productNode.setName(values.getAsString("name"));
                            productNode.setDescription(values.getAsString("description"));
                            productNode.setDeveloperName(values.getAsString("developerName"));
                            productNode.setLanguage("default");
                            while (e.hasMoreElements()) {
                                ZipArchiveEntry ae = e.nextElement();
                                if (!ae.isDirectory()) {
                                    // Each entry is classified by its lowercased extension, while
                                    // its path keeps the original case. For example,
                                    // "Songs/Theme.MP3" becomes type music with path
                                    // "Songs/Theme.MP3" and name "Theme.MP3". Other extensions are
                                    // skipped by the continue.
                                    String name = ae.getName().toLowerCase();
                                    FileEntry fileEntry = new FileEntry();
                                    fileEntry.setPath(ae.getName());
                                    if (name.endsWith(".pmd")) {
                                        fileEntry.setType("model");
                                    } else if (name.endsWith(".vmd")) {
                                        fileEntry.setType("motion");
                                    } else if (name.endsWith(".mp3")) {
                                        fileEntry.setType("music");
                                    } else if (name.endsWith(".mmsconfig")) {
                                        fileEntry.setType("mmsconfig");
                                    } else {
                                        continue;
                                    }
                                    fileEntry.setName(new File(ae.getName()).getName());
                                    fileEntry.setDescription("");
                                    // Keyed by path, so entries with the same path would collapse
                                    // into one file row.
                                    productNode.getFileMap().put(fileEntry.getPath(), fileEntry);
                                }
                            }
                            manifest.getProductMap().put("default", productNode);
                        } else {
                            InputStream in = archive.getInputStream(manifestEntry);
                            manifest = ManifestReader.read(in);
                            in.close();
                        }
                        // Clears any earlier row for this product id, so a reinstall leaves
                        // exactly one product row.
                        db.delete("product", "productId = ?", new String[]{productId});
                        ContentValues cv = new ContentValues();
                        ProductNode productNode = manifest.getProductMap().get("default");
                        cv.put("productId", productId);
                        cv.put("version", manifest.getVersion());
                        cv.put("serialNo", manifest.getSerialNo());
                        cv.put("defaultName", productNode.getName());
                        cv.put("defaultDeveloperName", productNode.getDeveloperName());
                        cv.put("defaultDescription", productNode.getDescription());
                        long productSerialId = db.insert("product", null, cv);
                        // SQLiteDatabase.insert returns -1 on failure. Throwing here sends the
                        // install to the storage error handler and rolls it back.
                        if (productSerialId == -1) {
                            throw new IOException("product insert failed. productId = " + productId);
                        }
                        // Maps each path to its new file row id, so the localized file rows below
                        // can point at the right file.
                        Map<String, Long> fileIdMap = new HashMap<String, Long>();
                        for (FileEntry fileEntry : productNode.getFileMap().values()) {
                            logger.info("insert file " + fileEntry);
                            cv.clear();
                            cv.put("productSerialId", productSerialId);
                            cv.put("path", fileEntry.getPath());
                            cv.put("type", fileEntry.getType());
                            cv.put("defaultName", fileEntry.getName());
                            cv.put("defaultDescription", fileEntry.getDescription());
                            long fileId = db.insert("file", null, cv);
                            fileIdMap.put(fileEntry.getPath(), fileId);
                        }
                        // Every product node other than "default" adds a producti18n row. Its
                        // files add filei18n rows, found by path in fileIdMap. A path that only a
                        // localized node lists gets a null fileId.
                        for (ProductNode pn : manifest.getProductMap().values()) {
                            if (!pn.getLanguage().equals("default")) {
                                logger.info("insert producti18n " + pn.getLanguage());
                                cv.clear();
                                cv.put("productSerialId", productSerialId);
                                cv.put("language", pn.getLanguage());
                                cv.put("name", pn.getName());
                                cv.put("developerName", pn.getDeveloperName());
                                cv.put("description", pn.getDescription());
                                db.insert("producti18n", null, cv);
                                for (FileEntry fileEntry : pn.getFileMap().values()) {
                                    logger.info("insert filei18n " + pn);
                                    cv.clear();
                                    cv.put("fileId", fileIdMap.get(fileEntry.getPath()));
                                    cv.put("language", pn.getLanguage());
                                    cv.put("name", fileEntry.getName());
                                    cv.put("description", fileEntry.getDescription());
                                    db.insert("filei18n", null, cv);
                                }
                            }
                        }
                        // Extraction runs inside the open transaction. A thrown failure skips
                        // setTransactionSuccessful, so the rows written above are rolled back.
                        saveProductFiles(archive, productId);
                        // Both product and file observers are notified, because query registers
                        // each cursor on its own URI.
                        getContext().getContentResolver().notifyChange(uri, null);
                        getContext().getContentResolver().notifyChange(StorageContract.fileUri, null);
                        db.setTransactionSuccessful();
                        return uri;
                    } else {
                        throw new IOException("file is not found.productId = " + productId);
                    }
                } catch (BillingException be) {
                    // A licence failure is only logged: no notification is posted, and insert
                    // returns null.
                    logger.warning("license error " + be.message);
                } catch (JSONException ex) {
                    EasyTracker.getTracker().sendException("insert error", ex, true);
                    Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ex);

                    final Context context = getContext();
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Instantiate the Notification:
                    int icon = R.drawable.smartgirl;
                    CharSequence tickerText = "This is not a valid zip file.";
                    long when = System.currentTimeMillis();
                    final Notification notification = new Notification(icon, tickerText, when);
                    // Define the notification's message and PendingIntent:

                    Intent mainIntent = new Intent(getContext(), MMSTabActivitySingleInstance.class);
                    mainIntent.setAction(Intent.ACTION_MAIN);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
                    CharSequence contentTitle = context.getString(R.string.app_name);
                    CharSequence contentText = "This is not a valid zip file.\nPlease select a valid zip file.";
                    notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    int nid = MMSApplication.ERROR_NOTIFICATION_ID;
                    mNotificationManager.notify(nid, notification);
                } catch (ZipException ze) {
                    EasyTracker.getTracker().sendException("insert error", ze, true);
                    Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ze);

                    final Context context = getContext();
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Instantiate the Notification:
                    int icon = R.drawable.smartgirl;
                    CharSequence tickerText = "This is not a valid zip file.";
                    long when = System.currentTimeMillis();
                    final Notification notification = new Notification(icon, tickerText, when);
                    // Define the notification's message and PendingIntent:

                    Intent mainIntent = new Intent(getContext(), MMSTabActivitySingleInstance.class);
                    mainIntent.setAction(Intent.ACTION_MAIN);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
                    CharSequence contentTitle = context.getString(R.string.app_name);
                    CharSequence contentText = "This is not a valid zip file.\nPlease select a valid zip file.";
                    notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    int nid = MMSApplication.ERROR_NOTIFICATION_ID;
                    mNotificationManager.notify(nid, notification);
                } catch (IOException e) {
                    // Covers storage errors and the "file is not found" error above. The
                    // notification opens a mail intent pre-filled with contentDir and the stack
                    // trace.
                    EasyTracker.getTracker().sendException("insert error", e, true);
                    Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, e);

                    // SDカードエラーの場合
                    final Context context = getContext();
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Instantiate the Notification:
                    int icon = R.drawable.smartgirl;
                    CharSequence tickerText = getContext().getString(R.string.sdcard_error) + " " + e.getMessage();
                    long when = System.currentTimeMillis();
                    final Notification notification = new Notification(icon, tickerText, when);
                    // Define the notification's message and PendingIntent:

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Music Girl ERROR");
                    intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.sdcard_error) + "\ncontentDir = " + contentDir + " " + AssetUtils.stackTraceToString(e));
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    CharSequence contentTitle = context.getString(R.string.app_name);
                    CharSequence contentText = getContext().getString(R.string.sdcard_error);
                    notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    int nid = MMSApplication.ERROR_NOTIFICATION_ID;
                    mNotificationManager.notify(nid, notification);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (archive != null) {
                        try {
                            archive.close();
                        } catch (IOException ex) {
                            Logger.getLogger(MMSStorageContentProvider.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    db.endTransaction();
                }
                // Reached only when the install did not return at the success point. The archive
                // file is therefore deleted after a failed or rejected install, while a successful
                // install keeps it.
                if (file != null) {
                    FileUtils.deleteFile(file);
                }
                return null;
        }
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    /**
     * Only "liberame.mp3" is served, straight from the bundled pkg/ assets. Every other name falls
     * back to the default ContentProvider behavior.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        if (!"liberame.mp3".equals(fileName)) {
            return super.openAssetFile(uri, mode);
        }
        try {
            return getContext().getAssets().openFd("pkg/" + fileName);
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd;
        String fileName;
        if (uri.getLastPathSegment().endsWith(".mp3")) {
            String productId = uri.getPathSegments().get(1);
            logger.info("productId = " + productId);
            fileName = uri.toString().substring(StorageContract.archiveUri.toString().length() + productId.length() + 1 + 1);
            File file = getMusicFile(productId, fileName);
            try {
                if (!isInMusicDir(file)) {
                    throw new FileNotFoundException(uri.toString());
                }
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw (FileNotFoundException) new FileNotFoundException(uri.toString()).initCause(e);
            }
            // A missing file is extracted by ProductFileTask on the handler's thread. When the
            // caller is already on that looper, the task runs inline, because posting it and then
            // waiting on get() would block forever. Any failure of the task becomes a
            // FileNotFoundException.
            if (!file.exists()) {
                FutureTask task = new FutureTask(new ProductFileTask(this, productId, uri, fileName, file));
                if (Looper.myLooper() == handler.getLooper()) {
                    task.run();
                } else {
                    handler.post(task);
                }
                try {
                    task.get();
                    // ファイルコピー完了
                } catch (Exception e) {
                    throw new FileNotFoundException(uri.toString());
                }
            }
            logger.info("openFile fileName = " + file.getPath());
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            pfd = super.openFile(uri, mode);
        }

        return pfd;
    }

    /**
     * An initDatabase failure is logged and the query returns null. Preset assets are checked
     * before every query. Codes 2 and 4 add an _id filter taken from the path, which the "#"
     * pattern limits to digits. Views are rebuilt for the current language each time, and the
     * cursor is registered on the URI so that insert and delete can notify it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        try {
            initDatabase();
        } catch (Exception e) {
            logger.log(Level.WARNING, "initDB error", e);
            return c;
        }
        initPresetAssets();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setProjectionMap(productProjectionMap);
                qb.setTables(ProductDatabaseHelper.productViewName());
                break;
            case 2:
                qb.setProjectionMap(productProjectionMap);
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                qb.setTables(ProductDatabaseHelper.productViewName());
                break;
            case 3:
                qb.setProjectionMap(fileProjectionMap);
                qb.setTables(ProductDatabaseHelper.fileViewName());
                break;
            case 4:
                qb.setProjectionMap(fileProjectionMap);
                qb.appendWhere("_id = " + uri.getPathSegments().get(1));
                qb.setTables(ProductDatabaseHelper.fileViewName());
                break;
            default:
                // No else -- if the URI doesn't match any of the known
                // patterns, throw an exception.
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dbHelper.createViews(db, Locale.getDefault().getLanguage());
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Deletes only product rows, and only for codes 1 and 2. For code 2 the id in the path is
     * added to the filter: selection "version = ?" with args ["1.0"] on product/7 becomes
     * "(version = ?) AND (_id = ?)" with args ["1.0","7"]. File observers are notified too. Files
     * on storage are left untouched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        initDatabase();
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (uriMatcher.match(uri) == 2) {
                    selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});
                }
                int ret = db.delete("product", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                getContext().getContentResolver().notifyChange(StorageContract.fileUri, null);
                return ret;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    /**
     * Always throws UnsupportedOperationException, after making sure the database exists.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        initDatabase();
        throw new UnsupportedOperationException("Not supported yet.");
    }

    static {
        // Every URI is matched under the authority "info.alvorio.mms.storage". Any other path
        // gives NO_MATCH, which the switch statements turn into IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("info.alvorio.mms.storage", "product", 1);
        uriMatcher.addURI("info.alvorio.mms.storage", "product/#", 2);
        uriMatcher.addURI("info.alvorio.mms.storage", "file", 3);
        uriMatcher.addURI("info.alvorio.mms.storage", "file/#", 4);

        // Identity mappings that limit which columns a query may request. SQLiteQueryBuilder
        // rejects a projection column that is not in the map.
        productProjectionMap = new HashMap<String, String>();
        productProjectionMap.put("_id", "_id");
        productProjectionMap.put("productId", "productId");
        productProjectionMap.put("version", "version");
        productProjectionMap.put("serialNo", "serialNo");
        productProjectionMap.put("name", "name");
        productProjectionMap.put("developerName", "developerName");
        productProjectionMap.put("description", "description");

        fileProjectionMap = new HashMap<String, String>();
        fileProjectionMap.put("_id", "_id");
        fileProjectionMap.put("productSerialId", "productSerialId");
        fileProjectionMap.put("productId", "productId");
        fileProjectionMap.put("path", "path");
        fileProjectionMap.put("name", "name");
        fileProjectionMap.put("type", "type");
        fileProjectionMap.put("name", "name");
        fileProjectionMap.put("description", "description");
    }
}
