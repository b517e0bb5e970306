/*
 * Shows the asset store in a WebView and ties it to in-app billing. onCreate registers a billing
 * observer, then builds the WebView with a custom client and JavaScript enabled. It then picks a
 * page to load: the productId extra, else the last segment of the launching URI, else the default
 * product page. Billing results come back through onActivityResult, where the application's
 * BillingManager gets the first chance to claim them. onDestroy unregisters the observer from
 * onCreate, and onPause/onResume pass the lifecycle on to the WebView.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.core.BillingManager;
import info.alvorio.mms.core.PurchaseListener;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This is the activity to access the asset store.
 */
public class AssetStoreActivity extends SherlockFragmentActivity
    implements OnConnectionFailedListener {
    static final Logger logger = Logger.getLogger(AssetStoreActivity.class.getName());
    
    WebView webView;
    String productId;

    /**
     * Both accessors read objects held by the MMSApplication instance, so the cast relies on that
     * class being the running application.
     */
    final BillingManager getBillingManager() {
        MMSApplication application = (MMSApplication)getApplication();
        return application.billingManager;
    }
    final PurchaseListener getDataManager() {
        MMSApplication application = (MMSApplication)getApplication();
        return application.restoreObserver;
    }

    net.robotmedia.billing.IBillingObserver billingObserver;

    /**
     * A result the billing manager handles (it returns true) stops here; only the others reach the
     * default fragment-activity handling.
     */
    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        if(!getBillingManager().handleActivityResult(arg0, arg1, arg2)) {
            super.onActivityResult(arg0, arg1, arg2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the storage check fails, onCreate ends before the observer, WebView and sign-in
        // helper are set up, which is why onDestroy tests billingObserver for null.
        if(! StorageChecker.checkExternalStorage(this, true)) {
            return;
        }
        
        billingObserver = new AssetStoreBillingObserver(this, this);
        net.robotmedia.billing.BillingController.registerObserver(billingObserver);
        
        webView = new WebView(this);
        setContentView(webView);

        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());

        webView.setWebViewClient (new AssetStoreWebViewClient(this));
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Example: with no extra and a launching URI whose path ends in item42, productPage is
        // item42. It is loaded as the shopping page with productId=item42, after Uri.encode
        // escapes any reserved characters.
        String productPage = getIntent().getStringExtra("productId");
        if(productPage == null) {
            if(getIntent().getData() != null) {
                productPage = getIntent().getData().getLastPathSegment();
            }
        }
        if(productPage == null) {
            webView.loadUrl(MMSApplication.productPageUrl);
        } else {
            webView.loadUrl(MMSApplication.storeUrl + "/sp/shopping.html?productId=" + Uri.encode(productPage));
        }
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //noinspection deprecation
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        // savedInstanceState is null only on a fresh launch, so productId is taken from the URI
        // once and not again after recreation; a URI with any other authority leaves it null.
        if (getIntent().getData() != null && savedInstanceState == null) {
            logger.info("intent = " + getIntent().getData());
            Uri uri = getIntent().getData();
            if("assetmanager.example".equals(uri.getAuthority())) {
                productId = uri.getLastPathSegment();
                logger.info("productId = " + productId);
            }
        }
        
        signInHelper = AuthManager.create(this, AuthScopes.DEFAULT);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(billingObserver != null) {
            net.robotmedia.billing.BillingController.unregisterObserver(billingObserver);
            billingObserver = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // WebView.onPause is looked up and called by reflection; if either step throws, the stack
        // trace is printed and the pause goes on.
        try {
            Method m = WebView.class.getMethod("onPause");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same reflective call for onResume, with failures printed and ignored.
        try {
            Method m = WebView.class.getMethod("onResume");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so analytics records each visible period of the
        // screen.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    private AuthManager signInHelper;

    @Override
    public void onPlusConnectionFailed(com.google.android.gms.common.api.GoogleApiClient result) {
    }

}
