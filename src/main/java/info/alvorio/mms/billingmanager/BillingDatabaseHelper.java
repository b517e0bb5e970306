/*
 * Builds and versions the SQLite store behind the billing data. It holds a billing table with one
 * row per productId, a billingi18n table of per-language names, and one view per language that
 * shows the translated name or falls back to defaultName. Views are created for every ISO language
 * and for the device's current language, and billingViewName names the one to read. Any schema
 * older than version 8 is discarded and rebuilt.
 */
package info.alvorio.mms.billingmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;
import java.util.logging.Logger;

public class BillingDatabaseHelper extends SQLiteOpenHelper {

    private static final Logger logger = Logger.getLogger(BillingDatabaseHelper.class.getName());

    /**
     * Yields the view for the current default locale, for example "billingView_ja" on a device set
     * to Japanese.
     */
    public static String billingViewName() {
        logger.info("language = " + Locale.getDefault().getLanguage());
        return "billingView_" + Locale.getDefault().getLanguage();
    }

    public BillingDatabaseHelper(Context context) {
        super(context, "mmsbillig.db", null, 8);
    }

    /**
     * The LEFT OUTER JOIN keeps billing rows that have no translation. The unique (billingId,
     * language) index allows at most one match, so the view has exactly one row per billing row.
     */
    void createBillingView(SQLiteDatabase db, String language) {
        db.execSQL(
                "CREATE VIEW "
                + " IF NOT EXISTS billingView_" + language
                + " AS SELECT "
                + "t1._id AS _id, "
                + "CASE WHEN t2.name IS NULL THEN defaultName ELSE t2.name END AS name,"
                + "productId,version,serialNo,downloadKey,extractKey "
                + "FROM billing t1 LEFT OUTER JOIN billingi18n t2 ON (t1._id = t2.billingId AND t2.language = '" + language + "');");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE billing("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "productId TEXT,"
                + "version TEXT,"
                + "serialNo INTEGER,"
                + "downloadKey TEXT,"
                + "extractKey TEXT,"
                + "defaultName TEXT"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX idx_biling_product_id ON billing(productid);");

        db.execSQL(
                "CREATE TABLE billingi18n("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "billingId INTEGER REFERENCES billing(_id) ON DELETE CASCADE,"
                + "language TEXT,"
                + "name TEXT"
                + ");");

        db.execSQL("CREATE UNIQUE INDEX idx_biling_i18n_billing_id ON billingi18n(billingId, language);");
        for (String language : Locale.getISOLanguages()) {
            createBillingView(db, language);
        }
        // Covers a default language outside the ISO list; if the language is in the list, IF NOT
        // EXISTS makes this call do nothing.
        createBillingView(db, Locale.getDefault().getLanguage());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Views are dropped first because, if left in place, CREATE VIEW IF NOT EXISTS in onCreate
        // would keep their old definitions. Dropping the tables discards every stored billing row.
        if (oldVersion < 8) {
            for (String language : Locale.getISOLanguages()) {
                db.execSQL("DROP VIEW if exists billingView_" + language + ";");
            }
            db.execSQL("DROP TABLE if exists billingi18n ;");
            db.execSQL("DROP TABLE if exists billing ;");
            onCreate(db);
        }
    }
}
