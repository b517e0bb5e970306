/*
 * Routes link clicks inside the asset store WebView by host. Store-command URLs start a paid
 * purchase, open a free download or show an update notice. Deep-link URLs go to
 * ParseDeepLinkActivity, and two site hosts stay in the WebView. Every other URL is handed to an
 * external viewer.
 */
package info.alvorio.mms.assetmanager;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AssetStoreWebViewClient extends WebViewClient {
    final AssetStoreActivity activity;

    AssetStoreWebViewClient(AssetStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        AssetStoreActivity.logger.info("shouldOverrideUrlLoading url = " + url);
        if ("assets.vendor.example".equals(uri.getAuthority())) {
            // Fewer than two path segments means there is no command plus product id, so the click
            // is swallowed; /installProduct/abc gives the segments installProduct and abc.
            if (uri.getPathSegments().size() < 2) {

                return true;
            } else {
                String cmd = uri.getPathSegments().get(0);
                // Stored before the command is checked, so even an unknown command overwrites the
                // activity's product id.
                activity.productId = uri.getLastPathSegment();
                if (cmd.equals("installProduct")) {
                    activity.getBillingManager().startPurchase(activity, activity.productId, 123, activity.getDataManager());
                } else if (cmd.equals("installFreeProduct")) {
                    Intent intent = new Intent(activity, MMSStoreDownloadActivity.class);
                    // For free products the id is appended to a Google Docs file URL, which
                    // MMSStoreDownloadActivity receives as its data.
                    intent.setData(Uri.parse("https://docs.google.com/file/d/" + activity.productId));
                    intent.setAction(Intent.ACTION_VIEW);
                    activity.startActivity(intent);
                } else {

                    // An unrecognised command shows the update-application message, and the true
                    // below still stops the WebView loading it.
                    Toast.makeText(activity, R.string.update_application_msg, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        } else if ("links.vendor.example".equals(uri.getAuthority())) {
            Intent intent = new Intent(activity, ParseDeepLinkActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            activity.startActivity(intent);
            return true;
        } else if ("www.vendor.example".equals(uri.getHost()) || "partner.example".equals(uri.getHost())) {
            // False lets the WebView load pages from these two hosts itself.
            return false;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);

            return true;
        }
    }
}
