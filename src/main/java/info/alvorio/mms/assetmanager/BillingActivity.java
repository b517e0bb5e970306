/*
 * Lists billed products and runs test purchases through the robotmedia BillingController. onCreate
 * registers this activity as the billing observer, checks billing support, binds the list to a
 * SimpleCursorAdapter and starts loader 0. The loader callbacks query BillingContract.billingUri
 * and swap each delivered cursor into the adapter. Three buttons pass this activity to listeners
 * that buy a test item, restore transactions and start the billing service. When launched with a
 * data URI, the activity requests its last path segment as a purchase once. onDestroy unregisters
 * the observer before teardown.
 */
package info.alvorio.mms.assetmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.billingmanager.BillingContract;
import info.alvorio.mms.billingmanager.BillingDatabaseHelper;

import java.util.logging.Logger;

/** This is the activity to control in-app billing. */
public class BillingActivity extends SherlockFragmentActivity 
    implements LoaderManager.LoaderCallbacks, net.robotmedia.billing.IBillingObserver {
    /** The Logger object. */ 
    private static final Logger logger = Logger.getLogger(BillingActivity.class.getName());
    
    BillingDatabaseHelper database;
    /** The ListView of the main screen. */
    ListView listView;
    /** The CursorAdapter of the ListView. */
    SimpleCursorAdapter adapter;
    int pageSize = 10;
    
    @Override
    public void onTransactionsRestored() {
        logger.info("onTransactionsRestored");
    }

    /**
     * Called from onLoadFinished. swapCursor installs the new cursor without closing the old one,
     * leaving that to the CursorLoader that owns both.
     */
    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        logger.info("onLoadFinished");
        adapter.swapCursor(cursor);
    }

    @Override
    public void onPurchaseIntent(String itemId, PendingIntent intent) {
        logger.info("onPurchaseIntent");
    }

    @Override
    public void onPurchaseStateChanged(String itemId, net.robotmedia.billing.model.Transaction.PurchaseState state) {
        logger.info("onPurchaseStateChanged " + itemId);
    }

    @Override
    public void onRequestPurchaseResponse(String itemId, net.robotmedia.billing.BillingRequest.ResponseCode response) {
        logger.info("onRequestPurchaseResponse " + itemId);
    }

    @Override
    public void onBillingChecked(boolean supported) {
        logger.info("onBillingChecked " + supported);
    }

    @Override
    public void onSubscriptionChecked(boolean supported) {
        logger.info("onSubscriptionChecked");
    }

    /**
     * The billing callbacks above only log.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("onCreate " + getIntent().getData());
        // A failed storage check returns before setContentView, so the observer is not registered,
        // no loader starts and the buttons stay unwired.
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }


        setTheme(R.style.Theme_Sherlock_Light);
        setContentView(R.layout.billing_main);
        
        Intent intent = getIntent();
        
        net.robotmedia.billing.BillingController.registerObserver((net.robotmedia.billing.IBillingObserver) this);
        net.robotmedia.billing.BillingController.checkBillingSupported((Context) this);

        listView = (ListView)findViewById(R.id.listView1);
        // The adapter starts with no cursor. The name column fills R.id.name in each billing_row,
        // and flag 0 leaves requerying to the loader rather than a content observer on the
        // adapter.
        adapter = new SimpleCursorAdapter(this, R.layout.billing_row, 
                null, new String[]{"name"}, 
                new int[]{R.id.name}, 0);
        listView.setAdapter(adapter);
        // Loader id 0 is the only loader, and the callbacks below ignore the id.
        getSupportLoaderManager().initLoader(0, null, this);
        
        final Button buyTestItemButton = (Button)findViewById(R.id.button1); 
        buyTestItemButton.setOnClickListener(new BuyTestItemListener(this));
        final Button restoreBillingButton = (Button)findViewById(R.id.button2); 
        restoreBillingButton.setOnClickListener(new RestoreBillingListener(this));

        final Button startBillingService = (Button)findViewById(R.id.button3); 
        startBillingService.setOnClickListener(new StartBillingServiceListener(this));
        
        // Runs only on a fresh launch; a recreated activity has saved state and skips this, so a
        // rotation does not request the same purchase again.
        if (intent.getData() != null && savedInstanceState == null) {
            logger.info("intent = " + intent.getData());
            String productId = intent.getData().getLastPathSegment();
            logger.info("productId = " + productId);
            net.robotmedia.billing.BillingController.requestPurchase(this, productId, false, null);
        }
    }
    
    /**
     * The projection includes _id, which CursorAdapter requires, along with every column a row may
     * show; rows arrive in ascending _id order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.info("onCreateLoader");
        Uri baseUri = BillingContract.billingUri;
        return new CursorLoader(this, baseUri, 
                new String[]{"_id", "productId", 
                    "version", "name",
                    "downloadKey", "extractKey"},
                null, null, " _id ASC");
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the database is closed and before super, mirroring the registration
        // in onCreate.
        net.robotmedia.billing.BillingController.unregisterObserver((net.robotmedia.billing.IBillingObserver) this);
        if(database != null) {
            database.close();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        logger.info("onLoaderReset");
        // Drops the adapter's reference to the cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
