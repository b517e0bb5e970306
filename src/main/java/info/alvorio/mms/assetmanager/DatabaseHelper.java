/*
 * Creates and opens the configuration database, at schema version 2, in the file
 * MMSApplication.getConfigDb returns. A fresh database gets mmsconfig, with a unique index on
 * config_name, plus photoUploadQueue; upgrading from version 1 adds only photoUploadQueue. Each
 * open first checks that external storage is mounted and throws IllegalStateException if not.
 */
package info.alvorio.mms.assetmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.logging.Logger;

/**
 * MMSConfigProvider用のTableSQLiteOpenHelper
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Logger logger = Logger.getLogger(DatabaseHelper.class.getName());
    final byte[] buffer = new byte[16384];
    final Context context;
    public DatabaseHelper(Context context) {
        // An absolute path puts the database wherever getConfigDb points instead of the app's
        // private database folder; version 2 decides between onCreate and onUpgrade.
        super(context, getDatabaseFile(context).getAbsolutePath(), null, 2);
        this.context = context;
    }

    private static File getDatabaseFile(Context context){
        return ((MMSApplication)context.getApplicationContext()).getConfigDb();
    }


    /**
     * データベースの作成時に呼び出される
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSql =
                "CREATE TABLE mmsconfig ("
                        + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "config_type TEXT," //テーブルを定義する
                        + "config_name TEXT,"
                        + "description TEXT,"
                        + "config_data TEXT"
                        + ");";

        // This index makes a duplicate config_name insert fail with SQLiteConstraintException,
        // which ConfigDetailFragment reports to the user.
        String createIndexSql =
                "CREATE UNIQUE INDEX idx_mmsconfig_name on mmsconfig(config_name);";

        db.execSQL(createTableSql); //テーブルを作成

        db.execSQL(createIndexSql);//インデックスを作成

        // Must stay identical to the definition in onUpgrade, or new and upgraded installs end up
        // with different schemas.
        String createPhotoTableSql =
                "CREATE TABLE photoUploadQueue ("
                        + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "uri TEXT,"
                        + "description TEXT," //テーブルを定義する
                        + "config TEXT,"
                        + "accountName TEXT"
                        + ");";
        db.execSQL(createPhotoTableSql);
    }
    @Override
    public void onOpen(SQLiteDatabase db) {

        String state = Environment.getExternalStorageState();
        // Throwing here makes opening the database fail, so provider calls error out while storage
        // is unmounted.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IllegalStateException(
                    "sdcard is not mounted.");
        }
        ((MMSApplication)context.getApplicationContext()).getConfigDb();
        super.onOpen(db);
    }
    /**
     * データベースのバージョンが変更された時に呼ばれる
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("Upgrade " + oldVersion + " to " + newVersion);
        // Only 1 to 2 is handled: a version-1 database already has mmsconfig, so only the queue
        // table is added.
        if(oldVersion < 2){
            String createPhotoTableSql =
                    "CREATE TABLE photoUploadQueue ("
                            + "_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "uri TEXT,"
                            + "description TEXT," //テーブルを定義する
                            + "config TEXT,"
                            + "accountName TEXT"
                            + ");";
            db.execSQL(createPhotoTableSql);
        }
    }
}
