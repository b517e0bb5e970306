/*
 * Starts a product download from a link or from shared text. onCreate derives a file id from the
 * intent's data URI or its EXTRA_TEXT, cancels the notification tagged with that id, and checks
 * external storage. The download itself is a ProductDownloadTask launched by startDownload, which
 * both onResume and onPlusConnectionFailed may call. startFlag makes that launch one-time and is
 * saved and restored with instance state, so a recreated activity does not start the download
 * again. An AuthManager created in onCreate receives sign-in results and, when signed in, lets
 * writeMoment post a Plus moment for a product.
 */
package info.alvorio.mms.assetmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import info.alvorio.mms.assetmanager.common.AssetUtils;

import java.util.logging.Logger;

public class MMSStoreDownloadActivity extends
        SherlockFragmentActivity  implements
        ConnectionResultListener
{
    final static  Logger log = Logger.getLogger(MMSStoreDownloadActivity.class.getName());
    String fileId = null;
    String pendingId;
    ProductDownloadTask downloadTask;
    private AuthManager plusClient;
    /**
     * True until a download has started or storage was found unavailable; onResume and
     * onPlusConnectionFailed only start the download while it is true.
     */
    boolean startFlag = true;

    void startDownload()
    {
        // Cleared before launching, so a later onResume or connection failure does not start a
        // second task.
        startFlag = false;
        downloadTask = new ProductDownloadTask(this);
        downloadTask.execute(null,null,null);
    }

    @Override
    public void onPlusConnectionFailed(com.google.android.gms.common.api.GoogleApiClient result) {
        if ( startFlag )
            startDownload();
    }

    void clearNotification( String pFileId )
    {
        log.info("clearNotification " + pFileId);

        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification that was posted with this id as its tag and 0 as its numeric
        // id.
        mNotificationManager.cancel(pFileId,0);
    }

    void writeMoment(String id) {
        log.info("write moment " + id);
        // Nothing is written unless the user is signed in.
        if (plusClient.isSignedIn()) {
            com.google.android.gms.plus.model.moments.ItemScope target = new com.google.android.gms.plus.model.moments.ItemScope.Builder()
                    .setUrl("http://store.example/sp/product/" + id).build();
            String type;

            // Ids starting with "mms1" are posted as a buy activity, all others as an add
            // activity.
            if ( id.startsWith("mms1") )
                type = "http://schemas.google.com/BuyActivity";
            else
                type = "http://schemas.google.com/AddActivity";

            com.google.android.gms.plus.model.moments.Moment moment = new com.google.android.gms.plus.model.moments.Moment.Builder().setType(type).setTarget(target).build();
            com.google.android.gms.plus.Plus.MomentsApi.write(plusClient.getClient(), moment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        switch (requestCode) {
            case 0:
                // Request code 0 carries the sign-in result to the AuthManager; if the user did
                // not confirm, the activity cancels and closes.
                plusClient.handleActivityResult(requestCode, responseCode, intent);
                if ( responseCode != RESULT_OK ) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light);
        super.onCreate(savedInstanceState);

        plusClient = AuthManager.create(this, AuthScopes.DEFAULT_SCOPES);

        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            String myUrl = getIntent().getDataString();
            log.info("url = " + myUrl);
            
            // Extract the product ID
            if (myUrl.indexOf("photoProject") >= 0) {
                fileId = myUrl.substring(myUrl.indexOf("photoProject"));
            } else {
                fileId = AssetUtils.extractFileId(uri
                        .toString());
            }
        } else if (getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            String message = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            log.info("text = " + message);
            fileId = AssetUtils.extractFileId(message);
        }
        else {
            // With neither a data URI nor shared text there is nothing to download, so the
            // activity cancels and closes.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        log.info("fileId = " + fileId);

        // The fileId is null whenever no id could be extracted; the activity then cancels and
        // closes.
        if ( fileId == null ) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            clearNotification(fileId);
            // When storage is unavailable, startFlag is cleared so onResume never starts the
            // download, but the activity stays open.
            if ( ! StorageChecker.checkExternalStorage(this,true) ) {
                setResult(RESULT_CANCELED);
                startFlag = false;
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the one-time flag so a download that was already started is not repeated after
        // recreation.
        startFlag = savedInstanceState.getBoolean("startFlag");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( startFlag )
            startDownload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("startFlag", startFlag);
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
