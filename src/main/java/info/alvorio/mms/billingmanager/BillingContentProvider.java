package info.alvorio.mms.billingmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

import info.alvorio.mms.assetmanager.FileUtils;
import info.alvorio.mms.assetmanager.MMSApplication;
import info.alvorio.mms.assetmanager.PreferencesActivity;
import info.alvorio.mms.assetmanager.ProductManager;
import info.alvorio.mms.crypt.CryptArchive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import alvorio.model.io.cache.CacheSettings;
import alvorio.model.io.cache.ModelCache;

public class BillingContentProvider extends ContentProvider {

    Logger logger = Logger.getLogger(BillingContentProvider.class.getName());

    static final File productDirectory = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");

    /**
     * Match codes are 1 for the billing collection, 2 for one billing row by _id, 3 for file and 4
     * for file/#. delete and query only handle 1 and 2, so the file codes and unmatched URIs reach
     * queryFile through query's default branch.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity projection map for the billing view, so callers can only request the listed column
     * names; SQLiteQueryBuilder rejects any other requested column.
     */
    private static final HashMap<String, String> billingProjection;
    private static final HashMap<String, String> fileProjection;

    /**
     * Assigned in onCreate; every query, insert and delete goes through it.
     */
    private BillingDatabaseHelper database;

    private net.robotmedia.billing.utils.AESObfuscator cipher;

    static {
	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	uriMatcher.addURI("info.alvorio.mms.billing","billing",1);
	uriMatcher.addURI("info.alvorio.mms.billing","billing/#",2);
	uriMatcher.addURI("info.alvorio.mms.billing","file",3);
	uriMatcher.addURI("info.alvorio.mms.billing","file/#",4);
	
	billingProjection = new HashMap<String,String>();
	billingProjection.put("_id","_id");
	billingProjection.put("productId","productId");
	billingProjection.put("version","version");
	billingProjection.put("serialNo","serialNo");
	billingProjection.put("downloadKey","downloadKey");
	billingProjection.put("extractKey","extractKey");
	billingProjection.put("name","name");
	
	fileProjection = new HashMap<String,String>();
	fileProjection.put("_id","_id");
	fileProjection.put("fileName","fileName");
	fileProjection.put("name","name");
	fileProjection.put("ext","ext");
	fileProjection.put("description","description");
    }
    
    /**
     * The password combines a fixed string with this installation's id, so stored key values
     * decode only with the same installation id.
     */
    private net.robotmedia.billing.utils.AESObfuscator createCipher() {
	String obfuscator = "OBFUSCATOR_PASSWORD_PLACEHOLDER" + net.robotmedia.billing.utils.Installation.id(getContext());
	return new net.robotmedia.billing.utils.AESObfuscator(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, obfuscator);        
    }

    /**
     * Any state other than MEDIA_MOUNTED throws, including a read-only mount.
     */
    private void checkStorageMounted() {
	String state = Environment.getExternalStorageState();
	if (!state.equals(Environment.MEDIA_MOUNTED)) {
	    throw new IllegalStateException("sdcard is not mounted.");
	}
    }

    /**
     * Expects a path of the form file/<productId>, which gives segments ["file", productId]. A
     * wrong shape, a product with no billing row, no matching product file or an archive that
     * fails to open each log a warning and return the empty cursor built from the requested
     * columns instead of throwing.
     */
    Cursor queryFile(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
	MatrixCursor cursor = new MatrixCursor(projection);
	List<String> segments = uri.getPathSegments();
	if (segments.size() < 2){
	    logger.warning("Invalid path " + uri );
	    return cursor;
	}

	if (!segments.get(0).equals("file")){
	    logger.warning("Invalid path " + uri );
	    return cursor;
	}
	final String productId = segments.get(1);
	logger.fine("productId = " + productId);
	SQLiteDatabase db = database.getReadableDatabase();
	Cursor res = null;
	String extractKey = null;
	try {
	    // The productId is bound as an argument, and only the first matching row's extractKey is
	    // used.
	    res = db.rawQuery("SELECT extractKey FROM billing WHERE productId = ?", 
		    new String[] { productId} );
	    if (res.moveToFirst()){
		extractKey = res.getString(0);
	    } else {
		logger.warning("Invalid path " + uri );
		return cursor;
	    }
	} finally{
	    if (res != null){
		res.close();
	    }
	}
	File productDirectory = MMSApplication.productDir;
	File productFile = null;
	// The first file whose name begins with productId is taken, and File.listFiles does not define
	// the order of the listing.
	for (File f : productDirectory.listFiles()){
	    if (f.getName().startsWith(productId)){
		productFile = f;
		break;
	    }
	}
	if (productFile == null){
	    logger.warning("Invalid path " + uri );
	    return cursor;	    
	}
	CryptArchive ze = null;
	try{
	    ze = new CryptArchive(productFile,"UTF-8", extractKey);
	} catch (IOException e){
	    logger.warning("Invalid path " + uri );
	    return cursor;
	}   
	for (Enumeration<ZipArchiveEntry> en = ze.getEntries(); en.hasMoreElements();){
	    ZipArchiveEntry entry = en.nextElement();
	}
	return cursor;
    }

    /**
     * Code 1 deletes the rows that match the caller's selection, and a null selection deletes
     * every billing row. Code 2 deletes the row whose _id is the second path segment, bound as an
     * argument. Observers of the given URI are notified and the deleted row count is returned.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	SQLiteDatabase db = database.getWritableDatabase();
	String id;
	int ret;
	switch (uriMatcher.match(uri)){
	case 1:
	    ret = db.delete("billing", selection, selectionArgs);
	    break;
	case 2:
	    id = uri.getPathSegments().get(1);
	    ret = db.delete("billing", 
		    "_id = ?" , new String[] {id});
	    break;
	default:
	    throw new IllegalArgumentException("Unknown URI " + uri);
	}
	getContext().getContentResolver().notifyChange(uri, null);
	return ret;
    }

    @Override
    public String getType(Uri uri) {
	return null;
    }

    /**
     * Only the billing collection URI is accepted, and the product list is read from the "json"
     * value. Each product gets its own transaction, so a failure rolls back only that product. The
     * URI passed in is returned, not a row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
	if (uriMatcher.match(uri) == 1){
	    String str = values.getAsString("json");
	    List<BillingProduct> list = ProductListParser.parse(str);
	    ArrayList<String> productIds = new ArrayList<String>();
	    for (BillingProduct p : list){
		SQLiteDatabase db = database.getWritableDatabase();
		db.beginTransaction();
		try{
		    // Deleting by productId before inserting makes the insert a replacement. A count of
		    // zero means the product is new on this device.
		    int deleted = db.delete( "billing",
			    "productId = ?"
			    , new String[] { p.getProductId()} 
			    );
		    if (deleted == 0 ){
			logger.warning("productId = " + p.getProductId() + " deletedRows = " + deleted);
			int serialNo = ProductManager.getSerialNo(p.getProductId());
			logger.warning("productId = " + p.getProductId() + " serialNo = " + serialNo + " " + p.getSerialNo());
			// Example: a locally stored serial number of 3 and an incoming 4 queues the product
			// for download, while an incoming 3 does not.
			if (p.getSerialNo() > serialNo){
			    // Keeps a productId that appears twice in the list from being queued twice.
			    if (!productIds.contains(p.getProductId())){
				productIds.add(p.getProductId());
			    }
			}
		    }
		    
		    Map<String,LocalizedName> map = p.getLanguages();
		    ContentValues v  = new ContentValues();
		    v.put("productId",p.getProductId());
		    v.put("version",p.getVersion());
		    v.put("serialNo",p.getSerialNo());
		    v.put("downloadKey",cipher.obfuscate(p.getDownloadKey()));
		    v.put("extractKey",cipher.obfuscate(p.getExtractKey()));
		    v.put("defaultName",p.getDefaultName());
		    // insertOrThrow makes a failed billing insert throw, so the catch runs and
		    // endTransaction rolls back the earlier delete. The name rows use insert, which
		    // returns -1 on failure instead of throwing, so a failed name row does not roll back.
		    long id = db.insertOrThrow("billing", null, v);
		    for (LocalizedName l : map.values()){
			v.clear();
			v.put("billingId",id);
			v.put("language", l.getLanguage());
			v.put("name",l.getName());
			db.insert("billingi18n", null, v);
		    }
		    // The commit happens in endTransaction in the finally block; notification follows
		    // immediately with the new row id.
		    db.setTransactionSuccessful();
		    Uri notifyUri = ContentUris.withAppendedId(BillingContract.billingUri, id);
		    getContext().getContentResolver().notifyChange(notifyUri, null);
		} catch (Throwable e){
		    logger.log(Level.INFO, "error", e);
		    // 失敗しているので再度のダウンロードは処理させない。
		    productIds.clear();
		} finally{
		    db.endTransaction();
		}

            // This runs inside the per-product loop, over every id collected so far. Services are
            // started only on API 14 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		for (String productId : productIds){
		    Intent intent= new Intent(getContext(),ProductDownloadService.class);
		    intent.putExtra("cmd","downloadProduct");
		    intent.putExtra("productId", productId);
		    getContext().startService(intent);
		}
	    }
		    // Collected ids are added to the saved download-product set whatever the API level.
		    Set<String> set = PreferencesActivity.getDownloadProducts(getContext());
		    for (String productId : productIds){
			set.add(productId);
		    }
		    PreferencesActivity.setDownloadProducts(getContext(),set);
	    }
	} else {
	    throw new IllegalArgumentException("Unknown Uri " + uri);
	}
	return uri;
    }


    @Override
    public boolean onCreate() {
	CacheSettings.cacheDirectory = getContext().getExternalCacheDir();
	database = new BillingDatabaseHelper(getContext());
	database.createBillingView(database.getWritableDatabase(), Locale.getDefault().getLanguage());
	cipher = createCipher();
	return true;
    }
    
    /**
     * Example: a path of /contents/p1/models/a.pmd gives prefixLen 8+1+1 = 10 and pathIndex 10+2+1
     * = 13. The substring is then models/a.pmd, resolved under productDir/p1.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
	checkStorageMounted();
	List<String> segments = uri.getPathSegments();
	// A path that is too short raises IllegalArgumentException, while a wrong first segment raises
	// FileNotFoundException.
	if (segments.size() < 3){
            throw new IllegalArgumentException("Unknown URI " + uri);
	}
	if (!segments.get(0).equals("contents")){
            throw new FileNotFoundException("Unknown URI " + uri);
	}
	try {
	    String productId = segments.get(1);
	    // contents/productId/
	    int prefixLen = (segments.get(0)).length() + 1 + 1;
	    int pathIndex = prefixLen + segments.get(1).length() + 1;
	    logger.fine("uri.getPath() = " + uri.getPath() + " " + segments.get(0));
	    String path = uri.getPath().substring(pathIndex);
	    File productModelDirectory = new File(MMSApplication.productDir,productId);
	    File file = new File(productModelDirectory,path);
	    // Compares canonical paths, so a relative path whose ".." segments resolve outside the
	    // product directory is refused.
	    if (!file.getCanonicalPath().startsWith(MMSApplication.productDir.getCanonicalPath() )){
		throw new FileNotFoundException("Unknown URI " + uri);
	    }
	    if (!file.exists()){
		throw new FileNotFoundException(file.getAbsolutePath());
	    }
	    // Files ending in .pmdcache1 are handed to ModelCache.prepare before the descriptor is
	    // opened.
	    if (file.getName().endsWith(".pmdcache1")){
		ModelCache.prepare(file);
	    }
	    return FileUtils.openParcelFileDescriptor(file);
	} catch (FileNotFoundException e){
	    throw e;
	} catch (IOException e){
	    logger.log(Level.WARNING, "opneFile error", e);
            throw new FileNotFoundException(uri.toString());
	}
    }

    /**
     * Codes 1 and 2 read the billing view; everything else is answered by queryFile. projection
     * must be non-null here, since it is iterated and used as the MatrixCursor's columns. An
     * undecodable key column throws IllegalAccessError.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	final SQLiteQueryBuilder builder;
	builder = new SQLiteQueryBuilder();
	builder.setTables(BillingDatabaseHelper.billingViewName());
	switch (uriMatcher.match(uri)){
	case 1:
	    builder.setProjectionMap(billingProjection);
	    break;
	case 2:
	    builder.setProjectionMap(billingProjection);
	    builder.appendWhere("_id = " + uri.getPathSegments().get(1));
	    break;
	default:
	    return queryFile(uri,projection, selection, selectionArgs, sortOrder);
	}
	SQLiteDatabase db = database.getReadableDatabase();
	// Rebuilding the view on every query makes the name column follow the current default
	// language.
	database.createBillingView(db, Locale.getDefault().getLanguage());
	// Result columns come back in projection order, so index i below matches projection[i].
	Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	for (String col : projection){
	    if ("downloadKey".equals(col)
		    ||"extractKey".equals(col)){
		break;
	    }
	}
	MatrixCursor c = new MatrixCursor(projection);
	try{
	    if (cursor.moveToFirst()){
		do {
		    ArrayList<Object> values = new ArrayList<Object>();
		    for (int i = 0 ; i < projection.length; i++){
			// _id is copied as a long, the keys decoded, and all other columns copied as strings.
			if (projection[i].equals("_id")){
			    values.add(cursor.getLong(i));
			} else if (projection[i].equals(("downloadKey"))
				|| projection[i].equals("extractKey")){
			    try{
				values.add(cipher.unobfuscate(cursor.getString(i)));
			    } catch (net.robotmedia.billing.utils.AESObfuscator.ValidationException e){
				throw new IllegalAccessError("unobfuscate error");
			    }
			} else {
			    values.add(cursor.getString(i));
			}
		    }
		    c.addRow(values);
		} while (cursor.moveToNext());
	    }
	} finally{
	    cursor.close();
	}
	cursor.close();
	// Registering the request URI lets notifyChange calls on it, such as those from delete, reach
	// this cursor's observers.
	c.setNotificationUri(getContext().getContentResolver(), uri);
	return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	// TODO: Implement this to handle requests to update one or more rows.
	throw new UnsupportedOperationException("Not supported yet.");
    }

}
