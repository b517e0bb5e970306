/*
 * Opens the SQLite file purchasestate.db at schema version 1 and creates the single purchaseState
 * table that PurchaseStore opens, uses and closes again on each call.
 */
package info.alvorio.mms.billingmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PurchaseDbHelper extends SQLiteOpenHelper {

    public PurchaseDbHelper(Context context) {
        super(context, "purchasestate.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id grows with each insert; PurchaseStore writes both text columns only as cipher
        // output.
        String sql = "CREATE TABLE purchaseState(_id INTEGER PRIMARY KEY AUTOINCREMENT,signedData TEXT,signature TEXT);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
