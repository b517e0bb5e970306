/*
 * Builds the SQLite store for installed product metadata in a file the application supplies. It
 * holds product and file tables, each with an i18n table of per-language texts, linked by _id with
 * ON DELETE CASCADE. For each ISO language, two views give one row per product or per file, using
 * translated texts and falling back to the default columns. productViewName and fileViewName name
 * the views for the current locale. An upgrade from version 1 or 2 only drops views.
 */
package info.alvorio.mms.billingmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import info.alvorio.mms.assetmanager.MMSApplication;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

public class ProductDatabaseHelper extends SQLiteOpenHelper {

    private static final Logger logger = Logger.getLogger(ProductDatabaseHelper.class.getName());
    /**
     * 16384-byte buffer held by each helper instance.
     */
    final byte[] buffer = new byte[0x4000];
    final Context context;

    /**
     * For example "productView_ja" under a Japanese default locale. onCreate creates views only
     * for Locale.getISOLanguages(), so a default language outside that list has no view of this
     * name.
     */
    public static String productViewName() {
        logger.info("language = " + Locale.getDefault().getLanguage());
        return "productView_" + Locale.getDefault().getLanguage();
    }

    public static String fileViewName() {
        logger.info("language = " + Locale.getDefault().getLanguage());
        return "fileView_" + Locale.getDefault().getLanguage();
    }

    /**
     * The absolute path from getStorageDb is passed as the database name, so SQLiteOpenHelper
     * opens that file rather than one in the app's databases directory.
     */
    public ProductDatabaseHelper(Context context) {
        super(context, getDatabaseFile(context).getAbsolutePath(), null, 3);
        this.context = context;
    }

    private static File getDatabaseFile(Context context) {
        return ((MMSApplication) context.getApplicationContext()).getStorageDb();
    }

    void dropViews(SQLiteDatabase db, String language) {
        db.execSQL("DROP VIEW IF EXISTS productView_" + language + ";");
        db.execSQL("DROP VIEW IF EXISTS fileView_" + language + ";");
    }

    /**
     * Each CASE takes the i18n text when a row for the language exists and otherwise the default
     * column. With the unique (parent, language) indexes, each view yields one row per product or
     * file. fileView inner-joins product, so a file row whose product is missing is left out.
     */
    void createViews(SQLiteDatabase db, String language) {
        db.execSQL(
                "CREATE VIEW IF NOT EXISTS productView_" + language
                + " AS SELECT "
                + "t1._id AS _id, "
                + "CASE WHEN t2.name IS NULL THEN defaultName ELSE t2.name END AS name,"
                + "CASE WHEN t2.developerName IS NULL THEN defaultDeveloperName ELSE t2.developerName END AS developerName,"
                + "CASE WHEN t2.description IS NULL THEN defaultDescription ELSE t2.description END AS description,"
                + "t1.productId,t1.version,t1.serialNo "
                + "FROM product t1 LEFT OUTER JOIN producti18n t2 ON (t1._id = t2.productSerialId AND t2.language = '" + language + "');");
        db.execSQL(
                "CREATE VIEW IF NOT EXISTS fileView_" + language
                + " AS SELECT "
                + "t1._id AS _id, "
                + "CASE WHEN t2.name IS NULL THEN t1.defaultName ELSE t2.name END AS name,"
                + "CASE WHEN t2.description IS NULL THEN t1.defaultDescription ELSE t2.description END AS description,"
                + "productId,productSerialId,path,type "
                + "FROM file t1 JOIN product t3 ON (t1.productSerialId = t3._id) LEFT OUTER JOIN filei18n t2 ON (t1._id = t2.fileId AND t2.language = '" + language + "') "
                + "WHERE t1.productSerialId = t3._id;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE product ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "productId TEXT NOT NULL,"
                + "version TEXT NOT NULL,"
                + "serialNo INTEGER NOT NULL,"
                + "defaultName TEXT NOT NULL,"
                + "defaultDeveloperName TEXT NOT NULL,"
                + "defaultDescription TEXT NOT NULL"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX idx_product_id ON product(productid);");

        db.execSQL(
                "CREATE TABLE producti18n ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "productSerialId TEXT NOT NULL REFERENCES product(_id) ON DELETE CASCADE,"
                + "language TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "developerName TEXT NOT NULL,"
                + "description TEXT NOT NULL"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX idx_producti18n_language ON producti18n(productSerialId, language);");

        db.execSQL("CREATE TABLE file ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "productSerialId INTEGER NOT NULL REFERENCES product(_id) ON DELETE CASCADE,"
                + "path INTEGER NOT NULL,"
                + "type TEXT NOT NULL,"
                + "defaultName TEXT NOT NULL,"
                + "defaultDescription TEXT NOT NULL"
                + ");");
        // One file per path within a product; inserting the same (productSerialId, path) pair
        // again fails.
        db.execSQL("CREATE UNIQUE INDEX idx_file ON file(productSerialId, path);");

        db.execSQL(
                "CREATE TABLE filei18n ("
                + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "fileId INTEGER NOT NULL REFERENCES file(_id) ON DELETE CASCADE,"
                + "language TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "description TEXT NOT NULL"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX idx_filei18n_language ON filei18n(fileId, language);");

        for (String language : Locale.getISOLanguages()) {
            createViews(db, language);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only versions 1 and 2 are handled. The default language's views are dropped too, in case
        // that language is outside the ISO list. Tables and their rows are kept.
        if (oldVersion == 1 || oldVersion == 2) {
            for (String language : Locale.getISOLanguages()) {
                dropViews(db, language);
            }
            dropViews(db, Locale.getDefault().getLanguage());
        }
    }
}
