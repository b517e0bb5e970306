/*
 * Processes stored in-app purchase records on the IntentService worker thread. For each record it
 * verifies the purchase with the store server, either through a signed-in account session or by
 * posting the signed data directly. It then confirms the notification for the product and, when
 * the purchase state is 1, removes the product's files and rows. Replies from the direct check are
 * written into the billing provider. Failures are logged per record, so one bad record does not
 * stop the rest.
 */
package info.alvorio.mms.billingmanager;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import info.alvorio.mms.assetmanager.AuthScopes;
import info.alvorio.mms.assetmanager.MMSApplication;
import info.alvorio.mms.assetmanager.PreferencesActivity;
import app.server.LoginException;
import app.server.ServerClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSBillingService extends IntentService {

    private static final Logger logger = Logger.getLogger(MMSBillingService.class.getName());

    /**
     * Resolved once at class load, from the external storage directory as it is at that time.
     */
    static final File productDirectory = new File(Environment.getExternalStorageDirectory(), "info.alvorio.mms/product");

    public MMSBillingService() {
        super("MMSIntentService");
    }

    /**
     * Deletes every file in the application's product directory whose name starts with productId,
     * then the matching rows in the billing and storage providers. Any exception is logged and
     * ends the removal there, so the steps after it do not run.
     */
    private void deleteProduct(String productId) {
        try {
            File[] listFiles = MMSApplication.productDir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.getName().startsWith(productId)) {
                        file.delete();
                    }
                }
            }
            getContentResolver().delete(BillingContract.billingUri, "productId = ?", new String[]{productId});
            getContentResolver().delete(StorageContract.productUri, "productId = ?", new String[]{productId});
        } catch (Exception e) {
            logger.log(Level.WARNING, "delete failed.", e);
        }
    }

    /**
     * An empty account name means no account is signed in: the signed data goes straight to the
     * store and the sync flag is set. Otherwise the token itself is discarded; getToken serves to
     * raise the auth exceptions before the session is updated, logged in and used for
     * checkBilling.
     */
    private void verifyPurchase(String signedData, String signature) throws IOException {
        try {
            ServerClient client = new ServerClient();
            String accountName = PreferencesActivity.getGooglePlusAccount(this);
            logger.info("accountName = " + accountName);
            if ("".equals(accountName)) {
                sendBillingCheck(signedData, signature);
                logger.info("setSyncBillingOrder(true)");
                PreferencesActivity.setSyncBillingOrder(this, true);
            } else {
                GoogleAuthUtil.getToken(this, accountName, AuthScopes.SCOPE);
                logger.info("accessToken received");
                client.updateSession(this, accountName);
                client.login(this);

                client.checkBilling(this, signedData, signature);
            }
        } catch (LoginException e) {
            // A failed login falls back to the direct check. The auth exceptions below are only
            // logged, so the caller still confirms the notification. IOException propagates to the
            // caller.
            Logger.getLogger(MMSBillingService.class.getName()).log(Level.SEVERE, null, e);
            sendBillingCheck(signedData, signature);
        } catch (UserRecoverableAuthException e) {
            Logger.getLogger(MMSBillingService.class.getName()).log(Level.SEVERE, null, e);
        } catch (GoogleAuthException e) {
            Logger.getLogger(MMSBillingService.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Posts signedData, signature and the installation id as a form to the store's billing check.
     * Any status other than 200 throws IOException before anything is stored. The reply body, read
     * as UTF-8, is inserted under the "json" key.
     */
    private void sendBillingCheck(String signedData, String signature) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(MMSApplication.storeUrl + "/store/billingcheckV3");
        List<NameValuePair> namePairs = new ArrayList();

        namePairs.add(new BasicNameValuePair("signedData", signedData));
        namePairs.add(new BasicNameValuePair("signature", signature));
        namePairs.add(new BasicNameValuePair("id", net.robotmedia.billing.utils.Installation.id(this)));

        httpPost.setEntity(new UrlEncodedFormEntity(namePairs));
        HttpResponse response = httpClient.execute(httpPost);

        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("billingcheck error " + response.getStatusLine().getStatusCode());
        }

        String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
        ContentValues values = new ContentValues();
        values.put("json", responseText);
        getContentResolver().insert(BillingContract.billingUri, values);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<PurchaseRecord> loadPurchases = PurchaseStore.loadPurchases(this);
        logger.info("onHandleIntent");
        for (PurchaseRecord record : loadPurchases) {
            try {
                PurchaseStore.deletePurchase(this, record);
                verifyPurchase(record.getSignedData(), record.getSignature());
                // Parsed after verification, so an IOException from verification skips
                // confirmation and deletion for this record. A missing productId or purchaseState
                // key raises JSONException, which is also logged.
                JSONObject data = new JSONObject(record.getSignedData());
                String productId = data.getString("productId");
                logger.info("confirmNotifications productId " + productId);
                net.robotmedia.billing.BillingController.confirmNotifications(this, productId);
                int state = data.getInt("purchaseState");
                if (state == 1) {
                    logger.info("deleteProduct productId=" + productId);
                    deleteProduct(productId);
                }
            } catch (JSONException e) {
                Logger.getLogger(MMSBillingService.class.getName()).log(Level.SEVERE, null, e);
            } catch (IOException e) {
                Logger.getLogger(MMSBillingService.class.getName()).log(Level.SEVERE, null, e);
            }
        }
    }
}
