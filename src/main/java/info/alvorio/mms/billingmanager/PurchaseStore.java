/*
 * Keeps purchase records in the purchaseState table, passing each field through a cipher keyed by
 * this installation's id before it reaches the database and back on the way out. Every public
 * method builds a fresh cipher and PurchaseDbHelper and closes the helper in finally, so no
 * connection outlives a call. The methods are static synchronized on the class, so loads, saves
 * and deletes never overlap within a process. The stored signedData text serves as the key for
 * both the duplicate check and deletion.
 */
package info.alvorio.mms.billingmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PurchaseStore {
    private static final Logger logger = Logger.getLogger(PurchaseDbHelper.class.getName());

    /**
     * Returns every distinct stored pair, decoded; an empty table gives an empty list, and one row
     * that fails validation aborts the whole load with an unchecked SecurityException instead of
     * being skipped.
     */
    public synchronized static List<PurchaseRecord> loadPurchases(Context context) {

        net.robotmedia.billing.utils.AESObfuscator cipher = createCipher(context);

        Cursor cur = null;
        PurchaseDbHelper helper = null;
        List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        try {
            helper = new PurchaseDbHelper(context);
            // DISTINCT compares stored text, so two rows collapse only when their ciphered columns
            // are identical.
            cur = helper.getReadableDatabase().rawQuery("SELECT DISTINCT signedData,signature FROM purchaseState;", null);
            cur.moveToFirst();
            int count = cur.getCount();
            // Walks exactly getCount rows; with 0 rows the loop body never runs.
            for (int i = 0; i < count; i++) {
                String signedData = cipher.unobfuscate(cur.getString(0));
                String signature = cipher.unobfuscate(cur.getString(1));
                PurchaseRecord r = new PurchaseRecord(signedData, signature);
                cur.moveToNext();
                records.add(r);
            }
            return records;
        } catch (net.robotmedia.billing.utils.AESObfuscator.ValidationException e) {
            throw new SecurityException("unobfuscate failed.");
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Inserts the record only if no row holds the same ciphered signedData; an existing row is
     * left untouched, so a new signature for the same data is not written.
     */
    public synchronized static void savePurchase(Context context, PurchaseRecord record) {

        Cursor cur = null;
        PurchaseDbHelper helper = null;
        net.robotmedia.billing.utils.AESObfuscator cipher = createCipher(context);
        try {
            helper = new PurchaseDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            String signedData = cipher.obfuscate(record.getSignedData());
            String signature = cipher.obfuscate(record.getSignature());
            String sql = "SELECT COUNT(*) FROM purchaseState WHERE signedData = ? ORDER BY _id;";
            cur = db.rawQuery(sql,
                new String[] {signedData});
            cur.moveToFirst();
            int count = cur.getInt(0);
            logger.info("count = " + count);
            if (count == 0) {
                sql = "INSERT INTO purchaseState(signedData,signature) VALUES(?,?);";
                db.execSQL(sql, new String[] {signedData, signature});
                // The finally block still runs after this return and closes the cursor and helper.
                return;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Builds the cipher from a fixed salt and a device string made of a fixed prefix followed by
     * Installation.id, so load, save and delete in one installation share the same key material.
     */
    private static net.robotmedia.billing.utils.AESObfuscator createCipher(Context context) {
        // 20-byte obfuscator salt
        final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        }
        ;
        final String DEVICE_ID =
            (new StringBuilder("89vdf43snkjladfs")).append(net.robotmedia.billing.utils.Installation.id(context)).toString();
        return new net.robotmedia.billing.utils.AESObfuscator(SALT, DEVICE_ID);
    }

    /**
     * Removes every row whose stored signedData equals the record's ciphered signedData; the
     * signature plays no part.
     */
    public synchronized static void deletePurchase(Context context, PurchaseRecord record) {
        PurchaseDbHelper helper = null;
        try {
            net.robotmedia.billing.utils.AESObfuscator cipher = createCipher(context);
            helper = new PurchaseDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            String signedData = cipher.obfuscate(record.getSignedData());
            String sql = "DELETE FROM purchaseState WHERE signedData = ?;";
            db.execSQL(sql, new String[] {signedData});
        } finally {
            if (helper != null) {
                helper.close();
            }
        }
    }
}
